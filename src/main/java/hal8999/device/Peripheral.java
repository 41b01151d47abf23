/*
 * Runs the emulation on a thread of its own and gives the window thread calls that first park that
 * thread before touching shared state. waitIdle clears idle and polls until the emulation thread,
 * inside prepareStop, sets parked; setWait and resume set idle again, and prepareStop returns once
 * idle and all channels are ready. Channel options are kept as tables per channel and option,
 * handed to Pacer.setChannel when an option is selected and written through to the live device.
 * Debug and trace settings are bit masks in which a clear bit marks an enabled feature.
 */
package hal8999.device;

import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;

import java.io.File;

public abstract class Peripheral implements Runnable
{
    public static final void logState(EmulatorControl device)
    {
        AppUtil.logStatusLine(9, Buffers.deviceNames[device.getId()],
                device.getPath(), true);
    }

    private boolean clearOnReset;
    protected boolean paused;
    protected int level;
    public KeymapLoader mainDevice;
    public BaseChannel[] devices;
    private T88Dumper printerState;
    public VideoConfig media;
    protected EmulatorControl chanA;
    protected EmulatorControl chanB;
    protected Pacer pacer;
    private int[][][] tables;
    /**
     * Chosen option per channel, where -1 means none yet; -1 is no valid table index, so
     * writeTable and readTable need a selectChannel for that channel first.
     */
    private int[] selected = { 0, -1, -1, -1 };
    /**
     * Slots 1 to 3 are false only while that channel is being switched; slot 0 holds all three
     * together and is what prepareStop waits on.
     */
    private boolean[] ready;
    private int debugFlags;
    private int traceFlags;
    protected Buffers engine;
    private Thread thread;
    // set and read by the window's thread and the emulator's
    protected volatile boolean active, idle;
    /**
     * Set only while the emulation thread is inside prepareStop; waitIdle polls it.
     */
    private volatile boolean parked;
    /**
     * Extra sleep prepareStop takes after it sees the release, before it checks again and leaves.
     */
    private int waitMs;

    /**
     * Must run before setPrinterPaper or getPrinterPaperName, which read printerState without a
     * null check.
     */
    protected final T88Dumper createPrinterState() {
        return printerState = new T88Dumper();
    }

    public Peripheral(AbstractConfig cfg, Pacer pacer)
    {
        clearOnReset = cfg.clearOnReset;
        paused = false;
        level = cfg.doublerLevel.value;
        this.pacer = pacer;
        tables = cfg.patchTables;
        ready = new boolean[] { true, true, true, true };
        debugFlags = cfg.debugFlags.value;
        traceFlags = cfg.traceLevel.value;
        idle = true;
        waitMs = 10;
    }

    public final void attach(EmulatorControl first, EmulatorControl second, boolean running)
    {
        // The media's index goes to the first device as its speed while running and as its volume
        // otherwise.
        if(running)
            first.setSpeed(media.selectIndex(running));
        else
            first.setVolume(media.selectIndex(running));
        chanA = first;
        chanB = second;
    }

    public final boolean reset() { return restart(clearOnReset); }

    public final boolean restart(boolean clear)
    {
        // Does nothing and returns false when no emulation is active; otherwise onReset and
        // engine.reset run while the thread is parked.
        if(!active)
            return false;
        waitIdle();
        onReset(clear);
        return engine.reset();
    }
    protected abstract void onReset(boolean clear);

    public final void exit()
    {
        waitIdle();
        // Setting idle after parking lets prepareStop's wait end once the channels are ready; with
        // active false, the thread is polled every 10 ms until it has finished.
        active = false;
        idle = true;
        try
        {
            while(isRunning())
                Thread.sleep(10);
        }
        catch(InterruptedException iex)
        {
            AppUtil.exitOnException(null, iex);
        }
        finally
        {
            // Runs even when the wait is interrupted, so the channels are always dropped and
            // release is called.
            chanA = null;
            chanB = null;
            release();
        }
    }
    protected abstract void release();

    public final void waitIdle()
    {
        // Without an active emulation there is no thread to park.
        if(!active)
            return;
        idle = false;
        try
        {
            // Polls with no timeout, so it blocks until the emulation thread enters prepareStop;
            // while the thread is already parked it returns at once.
            while(!parked)
                Thread.sleep(10);
        }
        catch(InterruptedException iex)
        {
            AppUtil.exitOnException(null, iex);
        }
    }

    public final void resume() { setWait(10); }

    public final void setWait(int ms)
    {
        waitMs = ms;
        // Leaves idle alone while inactive or while the engine is suspended, so a parked thread
        // stays parked.
        if(!active || engine.isSuspended())
            return;
        if(!idle)
        {
            idle = true;
        }
    }

    protected final void prepareStop()
            throws InterruptedException
    {
        if(devices != null)
        {
            // Each non-null device is closed before the thread parks.
            for(int i = 0; i < devices.length; i++)
                if(devices[i] != null)
                    devices[i].close();
        }
        if(printerState != null)
        {
            T88Dumper p = printerState;
        }

        // From here, callers blocked in waitIdle go on.
        parked = true;
        engine.onParked();
        // Stay parked until resumed and all channels are ready
        do
        {
            // idle and ready[0] must hold both before and after the waitMs sleep, so a release
            // that a new waitIdle or a channel switch takes back within that time is not acted on.
            if(idle && ready[0])
            {
                Thread.sleep(waitMs);
                if(idle && ready[0])
                    break;
            }
            Thread.sleep(10);
        }
        while(true);
        parked = false;
    }

    public final boolean checkReady()
    {
        // While parked, a failed engine check makes the caller return false without waiting.
        if(parked && !engine.checkParked())
            return false;
        // a pause while parked (an open menu) keeps the thread parked once the menu closes
        if(parked || engine.needsPause())
        {
            waitIdle();
        }
        return true;
    }

    public final boolean debugStep(int item) { return engine.debugStep(item); }

    public final int setRate(int rate)
    {
        waitIdle();
        level = rate;
        return rate;
    }
    public final boolean togglePaused()
    {
        waitIdle();
        paused = !paused;
        return paused;
    }
    public final boolean toggleClearOnReset()
    {
        clearOnReset = !clearOnReset;
        return clearOnReset;
    }

    public final File prepareFile(int index, File path)
    {
        waitIdle();
        File dataFile = media.resolveFile(index, path);
        // While no emulation runs, the first channel's volume is refreshed from the media's index
        // at once.
        if(!active)
        {
            if(chanA != null)
                chanA.setVolume(media.selectIndex(active));
        }
        return dataFile;
    }
    public final int setMode(int n)
    {
        waitIdle();
        media.setPaletteIndex(n);
        if(!active)
        {
            if(chanA != null)
                chanA.setVolume(media.selectIndex(active));
        }
        return n;
    }
    public final boolean toggleNoise() { return media.toggleNoise(); }
    public final void takeScreenShot(File dir) { media.takeScreenShot(dir); }

    public final void takeScreenShots(File dir, int burst, int mixer)
    {
        media.takeScreenShots(dir, burst, mixer);
    }

    public final void clearBuffer()
    {
        media.onStop();
    }

    public final boolean isFull()
    {
        waitIdle();
        return engine.accept(media.isReady());
    }

    public final void clearCache(int item)
    {
        media.onStart();
    }

    public final String getMediaName() { return media.getLabel(); }
    public final EmulatorControl getMainDevice() { return mainDevice; }
    public final void startMain() { mainDevice.reset(true); }

    public final File mainFile(int kind, File path)
    {
        waitIdle();
        return mainDevice.loadKeymap(kind, path);
    }

    public final String getMainTitle() { return mainDevice.getFileName(); }
    public final File mainOutput(File ref)
    {
        waitIdle();
        return mainDevice.loadKeyboard(ref);
    }

    public final void mainSet(String text)
    {
        waitIdle();
        mainDevice.loadFromString(text);
    }

    public final void setMainLevel(int bankSize) { mainDevice.initBuffer(bankSize); }

    public final boolean toggleAutoBlaster() { return mainDevice.toggleAutoBlaster(); }
    public final boolean enableAutoBlaster(int rate) { return mainDevice.enableAutoBlaster(rate); }

    public final String getPageName(int index, boolean isRecording)
    {
        return devices[index].getLabel(isRecording);
    }
    public final File openPage(int index, File path, int title)
    {
        waitIdle();
        return devices[index].loadPlayer(path, title);
    }
    public final File savePage(int index, File path)
    {
        waitIdle();
        return devices[index].loadRecording(path);
    }
    public final String getPageTitle(int index, boolean isRecording)
    {
        return devices[index].getFileName(isRecording);
    }
    public final String[] getPageList(int index)
    {
        return devices[index].getTitleNames();
    }
    public final String getKeymap(int item, int tag)
    {
        String keyMap = null;
        switch(tag)
        {
            case 0:
                keyMap = devices[item].getKeymapName();
                break;

            case 1:
                keyMap = devices[item].getPanelName();
                break;
        }
        return keyMap;
    }

    public final void seekPage(int index, int title)
    {
        waitIdle();
        devices[index].seek(title);
    }

    public final void togglePageStopped(int index)
    {
        devices[index].toggleStopped();
    }
    public final boolean togglePagePauseMode(int index) { return devices[index].togglePauseMode(); }

    public final File setPrinterPaper(File ref)
    {
        waitIdle();
        T88Dumper p = printerState;

        // null clears the paper, logging the removal only when a paper was set.
        if(ref == null)
        {
            if(p.label != null)
            {
                AppUtil.logRemoved("PRINTER[Paper]", null);
                p.label = null;
            }
            return null;
        }
        // Cleared first so that a directory result leaves no paper set.
        p.label = null;
        ref = AppUtil.prepareWritableFile("PRINTER[Paper]", ref);
        // A directory is returned to the caller without becoming the paper.
        if(ref.isDirectory())
        {
            return ref;
        }
        p.label = ref.getPath();

        AppUtil.logRemoved("PRINTER[Paper]", p.label);

        return ref;
    }
    public final String getPrinterPaperName()
    {
        T88Dumper p = printerState;

        // Only the file-name part of the stored path is returned.
        return p.label == null? null : new File(p.label).getName();
    }

    public final boolean selectChannel(int channel, int id)
    {
        // -1 or the id already selected changes nothing and returns true; false means a switch was
        // made.
        if(id == -1)
            return true;
        else
            if(id == selected[channel])
                return true;
        waitIdle();
        // Both flags drop while Pacer rebuilds the device so prepareStop can't let the thread go
        // mid-switch; ready[0] is then recomputed from all three channels.
        ready[0] = ready[channel] = false;
        selected[channel] = id;
        pacer.setChannel(channel, id, tables[channel][id]);

        ready[channel] = true;
        ready[0] = (ready[1] && ready[2] && ready[3]);
        return false;
    }

    public final void writeTable(int channel, int addr, int data)
    {
        // The stored table and the live device change together, so switching back to this option
        // later rebuilds it with the written value; for channel 0 Pacer sends the write to the
        // controller.
        tables[channel][selected[channel]][addr] = data;
        pacer.write(channel, addr, data);
    }

    public final int readTable(int channel, int addr)
    {
        return tables[channel][selected[channel]][addr];
    }
    public final String getText(int channel, int count) {
        return pacer.readText(channel, count);
    }
    public final String pickText(int item, String text)
    {
        // A null text falls back to the channel's name from Pacer.
        return text != null? text : pacer.channelName(item);
    }

    public final void configure(int flags)
    {
        pacer.configure(flags);
    }

    public static boolean isDebug()
    {
        return false;
    }

    public final boolean toggleFlag(int flag)
    {
        int mask = 1 << flag;
        // activate ends true when the bit is set, meaning the feature is off and this call turns
        // it on; debugFlags 0b10 and flag 1 give mask 2 and activate true, and if applyToggle
        // agrees the bit clears to 0.
        boolean activate = ((debugFlags ^ mask) & mask) != 0;
        activate = !activate;

        // Flags other than 0 and 1 skip the engine and only flip their bit.
        switch(flag)
        {
            case 0:
                activate = applyToggle(0, activate);
                break;

            case 1:
                activate = applyToggle(1, activate);
        }

        if(activate)
            debugFlags = debugFlags & (~ mask);
        else
            debugFlags = debugFlags | mask;
        return activate;
    }

    public final boolean toggleStatus(int flag)
    {
        int mask = 1 << flag;
        boolean activate = ((traceFlags ^ mask) & mask) != 0;
        activate = !activate;

        // applyFlag's answer decides the bit; for types above 1 it is always false, so those bits
        // always end up set.
        if(activate = applyFlag(flag, activate))
            traceFlags = traceFlags & (~ mask);
        else
        traceFlags = traceFlags | mask;
        return activate;
    }
    private boolean applyFlag(int type, boolean flag)
    {
        // Types 0 and 1 reach the main device's trace and the engine; any other type returns
        // false.
        switch(type)
        {
            case 0:
                mainDevice.setTrace(flag);

                break;

            case 1:
                engine.setEnabled(flag);

                break;

            default:
                flag = false;

                break;
        }
        return flag;
    }

    public final void applyAllFlags()
    {
        // Walks bits 7 down to 0 and reapplies each clear bit as enabled; set bits are not turned
        // off here, and only types 0 and 1 have any effect.
        int mask = 0x80;
        int type = 7;
        do
        {
            if((traceFlags & mask) == 0)
                applyFlag(type, true);
            mask = mask >>> 1;
        }
        while(--type >= 0);
    }
    
    public abstract void onOpen();
    public abstract void onClose();
    public abstract File loadIntelHex(File ref);
    public abstract File loadMotorolaS(File ref);
    public final File loadBreakFile(File file) { return engine.loadBreakFile(file); }
    public final String getStatus() { return engine.getStatus(); }
    
    private boolean applyToggle(int type, boolean flag)
    {
        flag = engine.toggle(type, flag);
        // A toggle that needs a restart is applied while the thread is parked.
        if(engine.isRestartPending())
        {
            waitIdle();
            engine.restart();
        }
        return flag;
    }

    public final void setBuffer(int display)
    {
        engine.selectCpu(display);
    }

    public final Buffers getEngine() { return engine; }
    public final void setNames(String[] first, String[] second)
    {
        engine.setNames(0, first);
        engine.setNames(1, second);
    }

    private boolean isRunning() {
        return thread == null? false : thread.isAlive();
    }

    /**
     * At most one live thread; a finished thread is replaced by a new one on the next call.
     */
    public final void start() { if(isRunning()) return; thread = new Thread(this); thread.start(); }
    public final void run() { execute(); }
    protected abstract void execute();
}
