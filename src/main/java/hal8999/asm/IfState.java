/*
 * Keeps an integer state code per nesting level in states, always read and written at index level;
 * clear resets level, matched and closed and marks level 0 with code 0, which isActive reports.
 */
package hal8999.asm;

final class IfState {
  int level;
  int[] states;
  boolean matched;
  boolean closed;

  IfState() {
    level = 0;
    states = new int[16];
    matched = false;
    closed = false;
    clear();
  }

  final void clear() {
    level = 0;
    matched = false;
    closed = false;
    states[level] = 0;
  }

  final boolean isTop() {
    return level == 0;
  }

  final boolean isActive() {
    return states[level] == 0;
  }

  final boolean isTrueBranch() {
    return states[level] == 1;
  }

  final boolean isDoneBranch() {
    return states[level] == 3;
  }

  /**
   * True for codes 2 and 3, so both the code that setActive(false) stores and the code
   * isDoneBranch tests count as skipped.
   */
  final boolean isSkipped() {
    return states[level] > 1;
  }

  final void setActive(boolean active) {
    states[level] = active ? 0 : 2;
  }

  final void setState(int state) {
    states[level] = state;
  }
}
