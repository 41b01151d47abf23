/*
 * Adapter for the Ppi8255 at 0x7DF0-0x7DF3 that forwards setSlot, setStep and setBlock to the
 * host's writeData, writeMode and writeRegister. getSize2, getIndex and getChecksum return 0. Each
 * forwarding call dereferences host, so attach must come first.
 */
package hal8999.u80.memory;

import hal8999.device.EmulatorControl;
import hal8999.u80.audio.OptionBase;

final class VideoPort implements EmulatorControl {

    private OptionBase host;

    final void attach(OptionBase host) {
        this.host = host;
    }

    public final void sync() {
    }

    public final void setSlot(int value) {
        host.writeData(value);
    }

    public final void setStep(int value) {
        host.writeMode(value);
    }

    public final void setBlock(int value, int controlMask) {
        host.writeRegister(value, controlMask);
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
