/*
 * Stores the lines of a macro or repeat block and, when parameter names are known, where each name
 * occurs in each line, so expandLines can substitute arguments into every stored line. One
 * constructor takes a name, its parameters and the index of a rest parameter; another takes only a
 * repeat count; the third uses the first operand as the single parameter and the remaining
 * operands as values, with repeatCount set to their number. Lines are stored in the order add
 * receives them.
 */
package hal8999.asm;

final class MacroDef {
  String name;
  String[] params;
  String[] lines;
  int restIndex;
  int lineCount;
  int repeatCount;
  String[] values;
  private int[] tokenRefs;
  int[][] lineRefs;
  StringBuffer buffer;

  private MacroDef() {
    this.restIndex = -1;
    lines = new String[16];
    lineCount = 0;
  }

  MacroDef(String name, String[] params, int restIndex) {
    this();
    this.name = name;
    this.params = params;
    this.restIndex = restIndex;
  }

  MacroDef(int repeatCount) {
    this();
    this.repeatCount = repeatCount;
  }

  MacroDef(String[] operands) {
    this();
    params = new String[]{operands[0]};
    repeatCount = operands.length - 1;
    values = new String[repeatCount];
    System.arraycopy(operands, 1, values, 0, values.length);
  }

  final void add(String s) {
    // lines and lineRefs grow together by doubling, so lineRefs[i] keeps describing lines[i].
    if(lineCount == lines.length) {
      String[] oldLines = lines;
      lines = new String[oldLines.length << 1];
      System.arraycopy(oldLines, 0, lines, 0, oldLines.length);
      if(lineRefs != null) {
        int[][] oldRefs = lineRefs;
        lineRefs = new int[lines.length][];
        for(int i = 0; i < oldRefs.length; i++) {
          lineRefs[i] = oldRefs[i];
        }
      }
    }
    // Without parameters no references are recorded, and lineRefs, tokenRefs and buffer stay
    // unallocated.
    if(params != null) {
      if(lineRefs == null) {
        lineRefs = new int[lines.length][];
        tokenRefs = new int[22];
        buffer = new StringBuffer();
      }
      int tokenCount = 0;
      int startIdx = 0;
      int stopIdx = s.length();
      do {
        if(startIdx >= stopIdx)
          break;
        startIdx = Assembler.skipChars(s, startIdx, stopIdx, " \t,()~!*/%+-&^|<>=?:");
        int nextStart = Assembler.scanToChar(s, startIdx, stopIdx, " \t,;()~!*/%+-&^|<>=?:");
        if(nextStart == startIdx)
          break;
        String token;
        if(nextStart - startIdx > 1 &&
           (s.charAt(startIdx) == '\'' && s.charAt(nextStart - 1) == '\'' ||
            s.charAt(startIdx) == '"' && s.charAt(nextStart - 1) == '"')) {
          // Quoted tokens are matched without their quotes, and startIdx moves past the opening
          // quote so the quotes survive substitution.
          token = s.substring(++startIdx, nextStart - 1);
        } else {
          token = s.substring(startIdx, nextStart);
        }
        for(int p = 0; p < params.length; p++) {
          if(!token.equals(params[p]))
            continue;
          if(tokenCount == tokenRefs.length) {
            int[] oldRefs = tokenRefs;
            tokenRefs = new int[oldRefs.length << 1];
            System.arraycopy(oldRefs, 0, tokenRefs, 0, oldRefs.length);
          }
          // Same packing as the offset << 8 | index form: offset 7 of parameter 1 is stored as
          // 1793.
          tokenRefs[tokenCount++] = startIdx << 8 | p;
          break;
        }

        startIdx = nextStart;
      } while(true);
      lineRefs[lineCount] = new int[tokenCount];
      System.arraycopy(tokenRefs, 0, lineRefs[lineCount], 0, tokenCount);
    }
    lines[lineCount++] = s;
  }

  final String[] expandLines(String[] args) {
    // A rest parameter absorbs the surplus arguments, joined by commas: with params (a, b, c),
    // restIndex 1 and args (1, 2, 3, 4), extra is 1, b becomes "2,3" and c takes 4.
    if(restIndex != -1 && args.length != params.length) {
      int extra = args.length - params.length;
      String[] oldArgs = args;
      args = new String[params.length];
      int idx;
      for(idx = 0; idx <= restIndex; idx++)
        args[idx] = oldArgs[idx];

      for(int i1 = 1; i1 <= extra; i1++) {
        idx = restIndex;
        args[idx] = new StringBuffer().append(args[idx]).append(",").append(oldArgs[restIndex + i1]).toString();
      }

      for(idx = restIndex + 1; idx < args.length; idx++)
        args[idx] = oldArgs[idx + extra];

    }
    String[] expanded = new String[lineCount];
    for(int i = 0; i < lineCount; i++) {
      buffer.delete(0, buffer.length());
      buffer.append(lines[i]);
      int[] refs = lineRefs[i];
      // Replacing from the last reference to the first keeps the stored offsets of earlier
      // references valid while the text length changes.
      for(int j = refs.length - 1; j >= 0; j--) {
        int pos = refs[j] >>> 8;
        int p = refs[j] & 255;
        buffer.replace(pos, pos + params[p].length(), args[p]);
      }

      expanded[i] = buffer.toString();
    }

    return expanded;
  }
}
