/*
 * Streams emulator sound to a Java Sound SourceDataLine as 16-bit signed big-endian PCM. create
 * picks a silent, mono or stereo instance from config.soundParams: index 0 sizes the line buffer
 * in milliseconds and 0 means silent, index 1 is logged as the rate, and index 2 is the channel
 * count. read turns elapsed cycles into samples in buffer. execute then writes that buffer to the
 * line and rewinds bufferPos, so the two must alternate often enough that read never runs past the
 * end of buffer. startOutput opens and starts the line, while waitIdle and exit stop it.
 */
package app.frame;

import hal8999.device.AbstractConfig;
import hal8999.device.Pacer;
import hal8999.editor.AppUtil;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioOutput extends Pacer
{
    private AudioFormat format;
    private SourceDataLine line;
    private int bufferSize;
    private int threshold;
    private boolean throttled;

    protected byte[] buffer;
    protected int bufferPos;


    public static final Pacer create(AbstractConfig config)
    {
        // Any channel count other than 1 or 2 is forced to mono, and the corrected value is
        // written back into config.
        if (config.soundParams[2] != 1 && config.soundParams[2] != 2)
            config.soundParams[2] = 1;

        if (config.soundParams[0] == 0) {
            AppUtil.logEntry("SoundIF", config.soundParams[1] + "Hz / -silent");
            return new AudioOutput(config);
        }

        if (config.soundParams[2] == 1) {
            AppUtil.logEntry("SoundIF", config.soundParams[1] + "Hz / MONO");
            return new AudioOutput(config);
        }

        AppUtil.logEntry("SoundIF", config.soundParams[1] + "Hz / STEREO");
        return new StereoAudioOutput(config);
    }

    AudioOutput(AbstractConfig config)
    {
        super(config);

        if (config.soundParams[0] == 0)
            return;

        int ch, bytesPerFrame;

        ch = config.soundParams[2];
        bytesPerFrame = ch << 1;

        format = new AudioFormat(rate, 16, ch, true, true);
        // Bytes needed for soundParams[0] milliseconds of audio. For example, stereo (4 bytes per
        // frame) at 44100 Hz with 100 gives 4 * 44100 * 100 / 1000 = 17640, and open later
        // replaces this with the size the line actually grants.
        bufferSize = bytesPerFrame * rate * config.soundParams[0] / 1000;

        // The threshold is taken from the requested size here and is not recomputed after open
        // changes bufferSize until configure is called again.
        configure(config.smoothing.value);

        // When the line opens, the sample buffer holds rate / 300 frames, so mono at 44100 Hz
        // gives 44100 * 4 / 600 = 294 bytes. If opening fails, enabled stays false and buffer
        // stays null.
        if ( (enabled = open()) )
            buffer = new byte[rate * (bytesPerFrame << 1) / 600];
    }

    private boolean open()
    {
        // A line closed by exit is kept and reopened here rather than fetched again.
        if (line != null && line.isOpen())
            return true;

        try {
            if (line == null)
                line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));

            line.open(format, bufferSize);
            bufferSize = line.getBufferSize();
        } catch (LineUnavailableException e) {
            AppUtil.warnException("SoundIF", e);
            // With line null, the methods that test it simply return.
            line = null;
        }
        return (line != null);
    }

    protected final void reset()
    {
        if (line == null)
            return;
        line.flush();
        bufferPos = 0;
    }

    public final void exit()
    {
        if (line == null)
            return;

        line.stop();
        line.flush();
        line.close();
    }

    public final void waitIdle()
    {
        if (line == null)
            return;

        line.stop();
    }

    public final boolean startOutput()
    {
        if (line == null)
            return false;

        if (open())
            line.start();
        else
            line = null;
        return line != null;
    }

    public int read(int cycles)  /*mono*/
    {
        // state accumulates cycles, and each time it reaches nextStep one frame is emitted and
        // that many cycles are consumed, with nextStep cycling through steps. For example, with
        // state 10, nextStep 80 and cycles 150, state becomes 160, one frame leaves 80, and a
        // second frame follows only if the next step is at most 80.
        for (state += cycles; state >= nextStep; ) {
            int frame = controller.getCycles() + channelA.getCycles() + channelB.getCycles() + channelC.getCycles();

            /* 32768 is written as 0x8000, the 16-bit pattern of -32768 */
            if (frame < -32768)
                frame = 32768;
            else if (frame > 32767)
                frame = 32767;

            // High byte first, matching the big-endian format.
            buffer[bufferPos]   = (byte)(frame >>> 8);
            buffer[bufferPos+1] = (byte) frame;
            bufferPos += 2;
            state -= nextStep;

            nextStep = steps[stepIndex];
            stepIndex = ++stepIndex % steps.length;
        }
        return cycles;
    }

    public final void execute() throws InterruptedException
    {
        // available() is the free space in the line, so at or below threshold the line is nearly
        // full and the thread sleeps smoothMsec before writing.
        if (throttled && line.available() <= threshold)
            Thread.sleep(smoothMsec);
        
        line.write(buffer, 0, bufferPos);
        bufferPos = 0;
    }

    public final void configure(int level)
    {
        // level counts tenths of the line buffer, so level 3 with 17640 bytes gives 5292, and
        // level 0 turns throttling off.
        threshold = bufferSize * level / 10;
        throttled = level > 0;
    }
}
