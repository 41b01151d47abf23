/*
 * An empty PPI board: every EmulatorControl call is ignored, sample reads return 0, mixInput
 * passes input through, and describe labels nothing.
 */
package hal8999.u80.audio;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;

public class NullBoard implements EmulatorControl {

    /**
     * Subclasses such as CmtInterfaceOption reach this constructor implicitly, so they skip the
     * Null Board log entry.
     */
    NullBoard() {
    }

    /**
     * dip is ignored.
     */
    public NullBoard(final byte dip) {
        AppUtil.logEntry("PPI", "== Null Board ==");
    }

    public void writeData(final int data) {
    }

    public void latchOutput(final int data, final int flags) {
    }

    public int mixInput(final int input) {
        return input;
    }

    public void resume2() {
    }

    public int getCycles() {
        return 0;
    }

    public int getFrame() {
        return 0;
    }

    public int getTimer() {
        return 0;
    }

    public void setBank(final int pos, final int data) {
    }

    public String describe(final int pos) {
        return null;
    }

    public final String getName2() {
        return "PPI : == NC ==";
    }

}
