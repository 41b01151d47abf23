/*
 * Records, at construction, where each parameter name occurs in a macro body, so that expand can
 * later splice argument values in at those spots; parts holds the parameter names followed by the
 * body text as its last element.
 */
package hal8999.asm;

final class MacroBody {
  private String name;
  private String[] parts;
  private int[] refs;
  private StringBuffer buffer;

  MacroBody(String name, String[] parts) {
    this.name = name;
    this.parts = parts;
    int[] refList = new int[22];
    buffer = new StringBuffer();
    String text = parts[parts.length - 1];
    int i = 0;
    int j = text.length();
    int count = 0;
    do {
      if(i >= j)
        break;
      i = Assembler.skipChars(text, i, j, " \t,()~!*/%+-&^|<>=?:");
      int k = Assembler.scanToChar(text, i, j, " \t,;()~!*/%+-&^|<>=?:");
      if(k == i)
        break;
      String token;
      // A quoted token of two or more characters is compared without its quotes, and i moves past
      // the opening quote, so expansion keeps the quotes.
      if(k - i > 1 && (text.charAt(i) == '\'' && text.charAt(k - 1) == '\'' || text.charAt(i) == '"' && text.charAt(k - 1) == '"')) {
        token = text.substring(++i, k - 1);
      } else {
        token = text.substring(i, k);
      }
      for(int p = 0; p < parts.length - 1; p++) {
        if(!token.equals(parts[p]))
          continue;
        if(count == refList.length) {
          int[] oldRefs = refList;
          refList = new int[refList.length << 1];
          System.arraycopy(oldRefs, 0, refList, 0, oldRefs.length);
        }
        // Packs the offset into the high bits and the parameter index into the low 8 bits: a name
        // at offset 5 for parameter 2 is stored as 5 << 8 | 2 = 1282.
        refList[count++] = i << 8 | p;
        break;
      }

      i = k;
    } while(true);
    refs = new int[count];
    System.arraycopy(refList, 0, refs, 0, count);
  }

  final boolean match(String name, int argCount) {
    return name.equals(this.name) && argCount == parts.length - 1;
  }

  final String expand(String[] values) {
    buffer.delete(0, buffer.length());
    buffer.append(parts[parts.length - 1]);
    // Splicing from the last reference back to the first changes only text after the offsets still
    // to be used, so those offsets stay valid.
    for(int i = refs.length - 1; i >= 0; i--) {
      int j = refs[i] >>> 8;
      int k = refs[i] & 255;
      buffer.replace(j, j + parts[k].length(), values[k]);
    }

    return buffer.toString();
  }
}
