/*
 * Adapter for the Ppi8255 at 0x7C00-0x7C03 that drives only palette entry 9 of the optional
 * Tk80Screen. sync sets that entry to 0x00, and setBlock copies the value in when the low four
 * mask bits are clear. Every call checks the latch for null, and getSize2, getIndex and
 * getChecksum return 0.
 */
package hal8999.u80.memory;

import hal8999.device.EmulatorControl;
import hal8999.u80.audio.OptionBase;
import hal8999.u80.display.Tk80Screen;

final class KeyPort implements EmulatorControl {

    private Tk80Screen latch;
    private OptionBase host;

    KeyPort(Tk80Screen latch) {
        this.latch = latch;
    }

    final void attach(OptionBase host) {
        this.host = host;
    }

    public final void sync() {
        if (latch != null) {
            latch.setPaletteEntry(9, 0x00);
        }
    }

    public final void setSlot(int key) {
    }

    public final void setStep(int mode) {
    }

    public final void setBlock(int value, int controlMask) {
        if ((controlMask & 0xf) == 0) {
            if (latch != null) {
                latch.setPaletteEntry(9, value);
            }
        }
    }

    public final int getSize2() {
        return 0;
    }

    public final int getIndex() {
        return 0;
    }

    public final int getChecksum() {
        return 0;
    }

}
