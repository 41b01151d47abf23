package hal8999.device;

import hal8999.panel.Machine2;
import cpu.peripheral.DeviceSlot;
import hal8999.u80.memory.TkMemory;
import cpu.peripheral.port.PortControllerBase;

public class Controller
{
    public int rate;
    public PortControllerBase sinkA;
    public TkMemory sinkB;
    public T88Listener pipe;
    public DeviceSlot config;

    public void resume2() { }

    public int getCycles() { return 0; }

    public int getFrame() { return 0; }

    public int getTimer() { return 0; }

    public void setBank(int item, int data) { }

    public String describe(int item) { return null; }

    public final String getName2() {return "SYS : == NC ==";}

    public Controller(Machine2 cdrl, PortControllerBase mBus,
        TkMemory mDev, T88Listener streamer, DeviceSlot cfg)
    {
        rate = cdrl.soundParams[1];
        this.sinkA = mBus;
        this.sinkB = mDev;
        this.pipe = streamer;
        this.config = cfg;
    }
}
