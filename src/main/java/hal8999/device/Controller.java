/*
 * Holds the sample rate and the port, memory, printer listener and slot that Pacer uses as channel
 * 0 and reads when it builds devices for channels 1 and 2; its per-sample and register hooks do
 * nothing and return 0 or null.
 */
package hal8999.device;

import hal8999.panel.Machine2;
import cpu.peripheral.DeviceSlot;
import hal8999.u80.memory.TkMemory;
import cpu.peripheral.port.PortControllerBase;

public class Controller
{
    public int rate;
    public PortControllerBase port;
    public TkMemory memory;
    public T88Listener printerListener;
    public DeviceSlot slot;

    public void resume2() { }

    public int getCycles() { return 0; }

    public int getFrame() { return 0; }

    public int getTimer() { return 0; }

    public void setBank(int item, int data) { }

    public String describe(int item) { return null; }

    public final String getName2() {return "SYS : == NC ==";}

    public Controller(Machine2 config, PortControllerBase port,
        TkMemory memory, T88Listener printerListener, DeviceSlot slot)
    {
        // Same soundParams index that Pacer takes as its own rate, so options built from this rate
        // match the pacing.
        rate = config.soundParams[1];
        this.port = port;
        this.memory = memory;
        this.printerListener = printerListener;
        this.slot = slot;
    }
}
