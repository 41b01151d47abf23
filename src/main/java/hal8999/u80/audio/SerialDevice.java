/*
 * Connects the CPU's serial bits to a SerialPort once per sample step. getCycles reads the port,
 * keeps bit 7 as the value that read() returns, passes the last written bit 7 to the port, and
 * returns the port's high byte plus the output level. write only latches the bit, so nothing
 * reaches the port until the next step. getFrame runs one step and remembers the result for
 * getTimer.
 */
package hal8999.u80.audio;

import cpu.peripheral.DeviceSlot;
import cpu.peripheral.SerialPort;
import cpu.peripheral.port.PortControllerBase;
import hal8999.device.BaseChannel;
import hal8999.device.Controller;
import hal8999.device.EmulatorControl;
import hal8999.device.T88Listener;
import hal8999.panel.Machine2;
import hal8999.u80.memory.TkMemory;

/**
 * The 8085 serial lines of the TK-85: SID (RIM bit 7) is fed from the tape player, SOD (SIM)
 * goes to the tape recorder and to the sound output. Each sample step moves one sample.
 */
public final class SerialDevice extends Controller implements EmulatorControl {

    private final SerialPort serialPort;
    private int sid;
    private int sod;
    private int level;
    private int lastSample;

    public SerialDevice(final Machine2 config, final PortControllerBase mBus, final TkMemory mDev,
            final T88Listener printerListener, final DeviceSlot slot, final SerialPort serialPort) {
        super(config, mBus, mDev, printerListener, slot);
        this.serialPort = serialPort;
        // The output level comes from the first patch-table entry before any sample step runs.
        setBank(0, config.patchTables[0][0][0]);
    }

    public final int read() {
        return sid;
    }

    public final void write(final int value) {
        sod = value & 0x80;
    }

    public final void resume2() {
        sid = 0;
        sod = 0;
    }

    public final int getCycles() {
        final int in = serialPort.read();
        sid = in & 0x80;
        serialPort.write(sod);
        // For example, a port value of 0x1280 with sod set and a level of 0x4000 gives 0x1200 +
        // 0x4000 = 0x5200; the low byte of the port value never reaches the sample.
        return (in & 0xff00) + (sod == 0 ? 0 : level);
    }

    public final int getFrame() {
        // Only getFrame advances the port; getTimer repeats its result without another read or
        // write.
        lastSample = getCycles();
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                // Only the high byte of the level the port reports is kept, which lines up with
                // the high byte taken from the port input in getCycles.
                level = serialPort.setLevel(data) & 0xff00;
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return BaseChannel.toVolumeLabel(serialPort.getMonitorName());
            default:
                return null;
        }
    }

}
