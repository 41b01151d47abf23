/*
 * Connects the emulated tape interface to a DeviceSlot. latchOutput keeps the save bit. Each
 * getCycles or getFrame call reads one value from the port, keeps its bit 0 as the load bit, and
 * returns its upper byte plus port.decodeBit of the save bit. mixInput puts the load bit into bit
 * 0 of the input while the port is ready.
 */
package hal8999.u80.audio;

import hal8999.device.BaseChannel;
import hal8999.editor.AppUtil;
import cpu.peripheral.DeviceSlot;

public final class CmtInterfaceOption extends NullBoard {

    private DeviceSlot port;
    private int outputBit;
    private int inputBit;
    private int mode;
    private int lastSample;

    public CmtInterfaceOption(final int[] registers, final DeviceSlot port, final int mode) {
        this.port = port;
        this.port.drain();
        this.mode = mode;
        // mode only changes the log text here; it is also passed to setLevel.
        if (mode == 0) {
            AppUtil.logEntry("PPI", "CMT IF (PB0:load / PC0:save) - Tone Burst");
        } else {
            AppUtil.logEntry("PPI", "CMT IF (PB0:load / PC0:save) - [ IC-0006 ]");
        }

        port.showPlayback();
        port.showRecorded();

        setBank(0, registers[0]);
    }

    public final void latchOutput(final int data, final int flags) {
        // The save bit changes only when the low four flag bits are all zero.
        if ((flags & 0xf) != 0) {
            return;
        }
        outputBit = data & 0x1;
    }

    public final int mixInput(final int input) {
        if (this.port.isReady()) {
            // The 0xfe mask also drops any bits above bit 7 of input.
            return (input & 0xfe) | inputBit;
        }
        return input;
    }

    public final int getCycles() {
        final int out = port.read();
        inputBit = out & 0x1;
        // The low byte of the port value is replaced by the decoded save level.
        return (out & 0xff00) + port.decodeBit(outputBit);
    }

    public final int getFrame() {
        final int out = port.read();
        inputBit = out & 0x1;
        lastSample = (out & 0xff00) + port.decodeBit(outputBit);
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                this.port.setLevel(data, mode);
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                // no label (the entry stays hidden) for a slot that is no tape channel (TK-85BS)
                return this.port.getMonitorName() == null ? null
                        : BaseChannel.toVolumeLabel(this.port.getMonitorName());
            default:
                return null;
        }
    }

}
