/*
 * Adapts the Ppi8255 at 0x7DFC-0x7DFF to the machine. getSize2, getIndex and getChecksum return
 * the KeyMatrix's port A, B and C values. setBlock passes a value to the display's mode bits only
 * when the low four mask bits are clear. setStep sends a value to the attached OptionBase and,
 * when present, to the Tk80Screen latch. sync sets the latch attribute bits to 0xF and the display
 * mode bits to 0x02, then clears the key matrix. attach must run before setStep, which
 * dereferences host.
 */
package hal8999.u80.memory;

import hal8999.device.EmulatorControl;
import cpu.peripheral.KeyMatrix;
import hal8999.u80.audio.OptionBase;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.Tk80Screen;

final class ControlPort implements EmulatorControl {

    private KeyMatrix keyMatrix;
    private BasicStationDisplay extMem;

    /** Optional. */
    private Tk80Screen controlLatch;

    private OptionBase host;

    ControlPort(KeyMatrix keyMatrix, BasicStationDisplay extMem, Tk80Screen controlLatch) {
        this.keyMatrix = keyMatrix;
        this.extMem = extMem;
        this.controlLatch = controlLatch;
    }

    final void attach(OptionBase host) {
        this.host = host;
    }

    public final void sync() {

        if (controlLatch != null) {
            controlLatch.setAttributeBits(0xf);
        }

        extMem.setModeBits(0x02);

        keyMatrix.clear();
    }

    public final void setSlot(int value) {
    }

    public final void setStep(int value) {
        host.writeFlags(value);
        if (controlLatch != null)
            controlLatch.setAttributeBits(value);
    }

    public final void setBlock(int value, int controlMask) {

        if ((controlMask & 0xf) == 0) {
            extMem.setModeBits(value);
        }
    }

    public final int getSize2() {
        return keyMatrix.readPortA();
    }

    public final int getIndex() {
        return keyMatrix.readPortB();
    }

    public final int getChecksum() {
        return keyMatrix.readPortC();
    }

}
