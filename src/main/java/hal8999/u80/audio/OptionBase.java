/*
 * Default behaviour for option sound boards: every write call does nothing and every sample read
 * returns 0, so each subclass overrides only the calls its board uses. sendInit disables option
 * items 0x01 to 0x04 of an OptionList.
 */
package hal8999.u80.audio;

import hal8999.device.EmulatorControl;
import hal8999.editor.OptionList;

public class OptionBase implements EmulatorControl {

    public static final void sendInit(OptionList option) {
        option.disableItem(0x01);
        option.disableItem(0x02);
        option.disableItem(0x03);
        option.disableItem(0x04);
    }

    /**
     * The subclass constructors in this package reach this constructor implicitly.
     */
    OptionBase() {
    }

    /**
     * dip is ignored.
     */
    public OptionBase(final byte dip) {
    }

    public void writeControl(final int data) {
    }

    public void writeControlBits(final int value, final int controlMask) {
    }

    public void writeData(final int data) {
    }

    public void writeMode(final int data) {
    }

    public void writeRegister(final int reg, final int controlMask) {
    }

    public void writeFlags(final int flags) {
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
        return "OPT : == NC ==";
    }

}
