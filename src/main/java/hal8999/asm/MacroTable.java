/*
 * Stores macro definitions and looks them up. define validates a name and its parameters and
 * rejects one whose argument counts could clash with a same-named macro. It then raises level and
 * places the definition at index count, where addLine feeds it body lines. matches picks the first
 * stored macro that fits a call and records its index in foundIndex.
 */
package hal8999.asm;

import hal8999.editor.AppException;

final class MacroTable {
  MacroDef[] defs;
  int count;
  int level;
  int foundIndex;

  MacroTable() {
    defs = new MacroDef[16];
    clear();
  }

  final void clear() {
    count = 0;
    level = 0;
  }

  final void define(String s, String[] args) throws AppException {
    if(level > count)
      fail(new AppException("Syntax Error"));
    if(s.startsWith("."))
      fail(new AppException("Invalid Macro Name"));
    if(s.endsWith(":"))
      fail(new AppException("Invalid Macro Name"));
    int restIdx = -1;
    try {
      if(args.length > 16)
        throw new AppException("Too Many Parameters");
      String[] arr = args;
      int l = arr.length;
      int asteriskIdx = -1;
      for(int j = 0; j < l; j++) {
        String param;
        // A leading * marks the single rest parameter; it is stripped in place, so the caller's
        // args array afterwards holds the bare name.
        if((param = arr[j]).startsWith("*")) {
          if(asteriskIdx != -1)
            throw new AppException("Duplicate Parameter");
          arr[j] = param = param.substring(1);
          asteriskIdx = j;
        }
        if(SymbolTable.isInvalidName(param))
          throw new AppException("Invalid Parameter");
        for(int k = j + 1; k < l; k++) {
          if(!arr[k].equals(param))
            continue;
          throw new AppException("Duplicate Parameter");
        }

      }

      restIdx = asteriskIdx;
    }
    catch(AppException e) {
      fail(e);
    }
    int newCount = args.length;
    for(int i = 0; i < count; i++) {
      if(defs[i] != null) {
        MacroDef macro = defs[i];
        // Two rest forms always clash, and a rest form clashes with a fixed form of at least its
        // own count: fixed (a, b) clashes with (*a, b) but not with (a, b, *c).
        if(s.equals(macro.name) && (restIdx != -1 && macro.restIndex != -1 || restIdx != -1 && macro.restIndex == -1 && newCount <= macro.params.length || restIdx == -1 && macro.restIndex != -1 && newCount >= macro.params.length || restIdx == -1 && macro.restIndex == -1 && newCount == macro.params.length)) {
          fail(new AppException("Redefined Macro"));
        }
      }
    }

    level++;
    push(new MacroDef(s, args, restIdx));
  }

  /**
   * A failure still raises level and fills the slot at count with null, leaving the same busy
   * state as a successful define; the searches skip null slots.
   */
  private void fail(AppException e) throws AppException {
    level++;
    push(null);
    throw e;
  }

  /**
   * Writes the slot at count without advancing count, so the loops over indices below count in
   * define and matches do not see it.
   */
  final void push(MacroDef m) {
    if(count == defs.length) {
      MacroDef[] oldDefs = defs;
      defs = new MacroDef[oldDefs.length << 1];
      System.arraycopy(oldDefs, 0, defs, 0, oldDefs.length);
    }
    defs[count] = m;
  }

  final void addLine(String s) {
    level++;
    defs[count].add(s);
  }

  final boolean isBusy() {
    return level > count;
  }

  final boolean matches(String mnem, String line, int pos) {
    if(mnem.endsWith(":"))
      return false;
    int paramCount = Assembler.countOperands(line, pos);
    for(int idx = 0; idx < count; idx++) {
      if(defs[idx] != null) {
        MacroDef m = defs[idx];
        if(mnem.equals(m.name) && (paramCount == m.params.length || m.restIndex != -1 && paramCount > m.params.length)) {
          foundIndex = idx;
          return true;
        }
      }
    }

    return false;
  }
}
