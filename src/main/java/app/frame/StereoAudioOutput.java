/*
 * Stereo variant of AudioOutput that emits four bytes per frame. The first sample sums getFrame()
 * and the second sums getTimer() over the controller and the three channels, each clamped and
 * written high byte first. Only read differs; buffering and line handling are inherited.
 */
package app.frame;

import hal8999.device.AbstractConfig;

public final class StereoAudioOutput extends AudioOutput
{
    StereoAudioOutput(AbstractConfig config)
    {
        super(config);
    }

    public final int read(int cycles)
    {
        for (state += cycles; state >= nextStep; ) {
            int frame = controller.getFrame() + channelA.getFrame() + channelB.getFrame() + channelC.getFrame();

            /* 32768 is written as 0x8000, the 16-bit pattern of -32768 */
            if (frame < -32768)
                frame = 32768;
            else if (frame > 32767)
                frame = 32767;

            buffer[bufferPos]   = (byte)(frame >>> 8);
            buffer[bufferPos+1] = (byte) frame;

            // Second channel's sample, stored in bytes 2 and 3 after the first.
            frame = controller.getTimer() + channelA.getTimer() + channelB.getTimer() + channelC.getTimer();

            if (frame < -32768)
                frame = 32768;
            else if (frame > 32767)
                frame = 32767;

            buffer[bufferPos+2] = (byte)(frame >>> 8);
            buffer[bufferPos+3] = (byte) frame;

            bufferPos += 4;
            state -= nextStep;

            nextStep = steps[stepIndex];
            stepIndex = ++stepIndex % steps.length;
        }
        return cycles;
    }
}
