/*
 * Paces the emulated CPU against the host clock and routes sound-register traffic to four
 * channels: index 0 is the Controller and 1 to 3 are devices that setChannel builds from an option
 * number and a data table. advance turns executed cycles into per-sample ticks through a
 * fractional step table and also counts them for throttle. throttle sleeps in silentMsec pieces
 * and retunes how often it sleeps every 30 calls from real elapsed time. prepare must run first:
 * true resets tick state, false measures sleep granularity and seeds the throttle timing.
 * setController and all three channels must be set before flushAll or a tick reaches them, as
 * neither checks for null.
 */
package hal8999.device;

import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.u80.memory.TkMemory;
import hal8999.u80.audio.BasicSoundOption;
import hal8999.u80.audio.CmtInterfaceOption;
import hal8999.u80.audio.NullBoard;
import hal8999.u80.audio.OptionBase;
import hal8999.u80.audio.Pcm1BitSource;
import hal8999.u80.audio.Pcm2ChLrSource;
import hal8999.u80.audio.Pcm2ChSource;
import hal8999.u80.audio.Pcm8ChSource;
import hal8999.u80.audio.PrinterDevice;
import hal8999.u80.audio.SoundEffectorOption;
import hal8999.u80.audio.SoundGeneratorOption;
import hal8999.u80.audio.SpaceInvadersOption;
import cpu.peripheral.port.PortControllerBase;

public abstract class Pacer
{
    /**
     * Ordered from the highest level, 5, down to 0.
     */
    private static final String levelLabels[] = new String[] {
            "5 : #####", "4 : ####", "3 : ###", "2 : ##", "1 : #", "0 :"
            };
    /**
     * Case 0 gives the bar labels, case 1 the named levels built with a second argument of 0; any
     * other number returns null.
     */
    public static final OptionList levelLabel(int nLabel)
    {
        OptionList labelList = null;
        switch(nLabel)
        {
            case 0:
                labelList = new OptionList(levelLabels);
                break;

            case 1:
                labelList = new OptionList(new String[]
                        { "none", "Level 1", "Level 2", "Level 3", "Level 4",
                        "Level 5" }, 0);
                break;
        }
        return labelList;
    }

    // Measures the average real duration of one sleep of the given length
    private static final int measureDelay(int delay)
    {
        // Stays 0 if the sleep is interrupted, and the floor below turns that into 1.
        float avg = 0;
        try
        {
            int div = 10;
            long t1 = System.currentTimeMillis();
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            Thread.sleep(delay);
            long t2 = System.currentTimeMillis();
            // currentTimeMillis counts whole milliseconds, so a total under 100 ms is too coarse;
            // 50 sleeps are timed instead and div changed to match. For delay 1, ten sleeps taking
            // 12 ms lead to 50 sleeps taking perhaps 60 ms, an average of 1.2.
            if((t2 - t1) < 100)
            {
                div = 50;
                t1 = System.currentTimeMillis();
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);

                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);

                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);

                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);

                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                Thread.sleep(delay);
                t2 = System.currentTimeMillis();
            }
            // The cast below truncates, so 1.2 becomes 1; a ten-sleep run of 152 ms is kept as is
            // and gives 15.
            avg = (float)(t2 - t1) / div;
        }
        catch(InterruptedException iex)
        {
            AppUtil.exitOnException("SoundIF", iex);
        }
        // A floor of 1 means delay >= measured in throttle implies delay >= 1, so limit / delay
        // never divides by zero.
        if(avg < 1)
            avg = 1;
        return (int)avg;
    }

    /**
     * Output sample rate from soundParams[1]; divides the scaled clock to size the step table.
     */
    protected int rate;
    /**
     * Units of state needed for the next sample tick, loaded from steps in turn.
     */
    protected int nextStep;
    /**
     * Ten step lengths whose sum equals the truncated total of ten fractional steps, so rounding
     * error doesn't build up over the cycle.
     */
    protected int[] steps = new int[10];
    /**
     * Starts at 1 because the constructor already loads steps[0] into nextStep.
     */
    protected int stepIndex = 1;
    protected final int smoothMsec;
    private final int silentMsec;
    /**
     * Units accumulated toward the next tick; the remainder carries over after each tick.
     */
    protected int state;
    protected boolean enabled;
    protected Controller controller;
    protected EmulatorControl channelA;
    protected EmulatorControl channelB;
    protected EmulatorControl channelC;
    private int unitGap;
    private int maxGap;
    /**
     * Cycles counted by advance that no throttle sleep has paid for yet.
     */
    private int pendingCycles;
    /**
     * Real milliseconds one silentMsec sleep takes, as measured in prepare.
     */
    private int measured;
    private int limit;
    /**
     * Pending cycles that earn one sleep; a smaller value means more sleeping.
     */
    private int interval;
    /**
     * throttle calls since the last retune; a retune happens at 30.
     */
    private int counter;
    /**
     * Ring position of the oldest timestamp, the one written five retunes ago.
     */
    private int index;
    private long[] timeStamps = new long[5];
    /**
     * Sleep milliseconds credited to each ring slot since it was written, subtracted from the
     * elapsed time in throttle.
     */
    private int[] adjust = new int[5];
    private long now;

    public Pacer(AbstractConfig cfg)
    {
        int clock = cfg.clockFrequency;

        rate = cfg.soundParams[1];

        smoothMsec = cfg.smoothMsec;
        AppUtil.logEntry("SoundIF", "SMOOTH = " + smoothMsec + "msec");

        silentMsec = cfg.silentMsec;
        AppUtil.logEntry("SoundIF", "SILENT = " + silentMsec + "msec");

        // Step size is clock*64/rate units per sample; clock 4,000,000 and rate 44,100 give about
        // 5804.99.
        float stepSize = clock << 6;
        stepSize /= rate;

        float x = 0;
        int y = 0;
        // Each step is the gain in the truncated running total, so steps come out 5804 or 5805 and
        // ten of them add up to the truncated sum of ten step sizes.
        for(int i = 0; i < steps.length; i++)
        {
            x += stepSize;
            steps[i] = (int)(x - y);
            y = (int)x;
        }
        nextStep = steps[0];

        // clock*30/600 is clock/20, scaled by 64 like the step table; clock 4,000,000 gives
        // 200,000 and then 12,800,000, and maxGap is twice that.
        unitGap = clock * 30 / 600;
        unitGap = unitGap << 6;
        maxGap = unitGap << 1;
    }

    public final void setController(Controller controller)
    {
        this.controller = controller;
    }

    /**
     * Calls resume2 on the controller and all three channels before the subclass reset, so every
     * one must already be set.
     */
    public final void flushAll()
    {
        controller.resume2();
        channelA.resume2();
        channelB.resume2();
        channelC.resume2();

        reset();
    }
    protected abstract void reset();

    public abstract void exit();
    public abstract void waitIdle();
    public abstract boolean startOutput();

    public abstract int read(int data);

    public abstract void execute() throws InterruptedException;

    public final void prepare(boolean enabled)
    {
        if(enabled)
        {
            // Restarts tick counting from zero; steps and the step position are left as they are.
            reset();

            state = 0;
        }
        else
        {
            // Blocks the caller for 10 to 60 sleeps of silentMsec.
            measured = measureDelay(silentMsec);

            // throttle divides this by the lag it observes to get the new interval.
            limit = measured * unitGap;
            // Starts at the largest interval, the least sleeping, until the first retune.
            interval = maxGap;

            now = System.currentTimeMillis();
            // Seeds the ring as if retunes had come every 50 ms: slots 4 down to 0 get now, now-50
            // and so on down to now-200, so the first retune measures against 200 ms back.
            timeStamps[4] = now;
            for(int i = 4; i > 0;)
                timeStamps[i - 1] = timeStamps[i--] - 50L;
            pendingCycles = 0;
            counter = 0;
            index = 0;
        }
    }

    public final int advance(int cycles)
    {
        state += cycles;

        // One call can fire several ticks when cycles spans more than one step; each tick polls
        // getCycles on all four channels and moves to the next step length, wrapping after ten.
        while(state >= nextStep)
        {
            controller.getCycles();
            channelA.getCycles();
            channelB.getCycles();
            channelC.getCycles();

            state -= nextStep;
            nextStep = steps[stepIndex];
            stepIndex = (stepIndex + 1) % steps.length;
        }

        // Counted apart from state so throttle can drain it; the caller gets its own cycles back
        // unchanged.
        pendingCycles += cycles;
        return cycles;
    }

    public final void throttle(boolean flag)
            throws InterruptedException
    {
        // true skips both sleeping and the retune count.
        if(flag)
            return;
        // One silentMsec sleep per interval pending, with the rest carried over: interval
        // 1,600,000 and 4,000,000 pending give two sleeps and leave 800,000.
        while(pendingCycles >= interval)
        {
             Thread.sleep(silentMsec);
            pendingCycles -= interval;
        }
        if(++counter == 30)
        {
            now = System.currentTimeMillis();
            // n is the real time since this slot was written, five retunes ago, less the sleep
            // credited to it; n/5 is the mean per retune and delay is how far that mean falls
            // short of 50 ms.
            int n = (int)(now - timeStamps[index] - adjust[index]);
            int delay = (50 - n / 5);
            timeStamps[index] = now;
            adjust[index] = 0;
            index = (index + 1) % 5;
            // With n 210, the mean is 42 and delay 8; with measured 1 and limit 12,800,000 the
            // interval becomes 1,600,000. A delay shorter than one real sleep falls back to twice
            // unitGap, the same as maxGap.
            if(delay >= measured)
            {
                interval = limit / delay;
                // Credits the added sleep to every slot so later elapsed times leave it out.
                for(int i = 0; i < 5; i++)
                    adjust[i] += delay;
            }
            else
            {
                interval = (unitGap << 1);
            }
            counter = 0;
        }
    }
    
    public final boolean isEnabled() {return enabled;}

    public abstract void configure(int flags);

    public final void write(int item, int addr, int data)
    {
        // Item 0 goes to the controller and 1 to 3 to channels A to C; any other item is ignored.
        switch(item)
        {
            case 0:
                controller.setBank(addr, data);
                break;

            case 1:
                channelA.setBank(addr, data);
                break;

            case 2:
                channelB.setBank(addr, data);
                break;

            case 3:
                channelC.setBank(addr, data);
                break;
        }
    }

    public final String readText(int channel, int addr)
    {
        String result = null;
        // Same mapping as write; any other channel returns null.
        switch(channel)
        {
            case 0:
                result = controller.describe(addr);
                break;

            case 1:
                result = channelA.describe(addr);
                break;

            case 2:
                result = channelB.describe(addr);
                break;

            case 3:
                result = channelC.describe(addr);
                break;
        }
        return result;
    }

    public final String channelName(int channel)
    {
        String result = null;
        // Same mapping as write; any other channel returns null.
        switch(channel)
        {
            case 0:
                result = controller.getName2();
                break;

            case 1:
                result = channelA.getName2();
                break;

            case 2:
                result = channelB.getName2();
                break;

            case 3:
                result = channelC.getName2();
                break;
        }
        return result;
    }

    public final void setChannel(int channel, int nOpt, int[] data)
    {
        EmulatorControl device = null;
        Controller ctdrl = controller;
        // Channel 1 options are NullBoard types attached through the controller's port: 1 and 2
        // are the CMT interface in mode 0 or 1, 3 to 7 the 1-bit PCM source with variants 0 to 4,
        // and 8 to 10 the multi-channel PCM sources; any other number gives a plain NullBoard.
        if(channel == 1)
        {
            PortControllerBase port = ctdrl.port;
            NullBoard option;
            switch(nOpt)
            {
                case 1:
                    option = new CmtInterfaceOption(data, ctdrl.slot, 0);
                    break;

                case 2:
                    option = new CmtInterfaceOption(data, ctdrl.slot, 1);
                    break;

                case 3:
                    option = new Pcm1BitSource(ctdrl.rate, 0, data);
                    break;

                case 4:
                    option = new Pcm1BitSource(ctdrl.rate, 1, data);
                    break;

                case 5:
                    option = new Pcm1BitSource(ctdrl.rate, 2, data);
                    break;

                case 6:
                    option = new Pcm1BitSource(ctdrl.rate, 3, data);
                    break;

                case 7:
                    option = new Pcm1BitSource(ctdrl.rate, 4, data);
                    break;

                case 8:
                    option = new Pcm2ChSource(ctdrl.rate, data);
                    break;

                case 9:
                    option = new Pcm2ChLrSource(ctdrl.rate, data);
                    break;

                case 10:
                    option = new Pcm8ChSource(ctdrl.rate, data);
                    break;

                default:
                    option = new NullBoard((byte)0);
                    break;
            }
            device = port.attachTarget(option);
        }
        else
            if(channel == 2)
            {
                TkMemory mDev = ctdrl.memory;
                OptionBase option;
                switch(nOpt)
                {
                    case 1:
                        option = new BasicSoundOption(ctdrl.rate, data);
                        break;

                    case 2:
                        option = new SoundEffectorOption(ctdrl.rate, data);
                        break;

                    case 3:
                        option = new SoundGeneratorOption(ctdrl.rate, data);
                        break;

                    case 4:
                        option = new SpaceInvadersOption(ctdrl.rate, data);
                        break;

                    default:
                        option = new OptionBase((byte)0);
                        break;
                }
                device = mDev.asPeripheral(option);
            }
            else
            {
                // Every other channel number gets a printer device, and nOpt and data are unused.
                device = new PrinterDevice((byte)0);
            }
        // Only 1 to 3 are stored; for 0 or any other number the built device is dropped and the
        // controller stays in place.
        switch(channel)
        {
            case 1:
                channelA = device;
                break;

            case 2:
                channelB = device;
                break;

            case 3:
                channelC = device;
                break;
        }
    }
}
