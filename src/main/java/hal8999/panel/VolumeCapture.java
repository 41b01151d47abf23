/*
 * Records stereo 16-bit signed big-endian audio at 44.1 kHz on its own thread and publishes a peak
 * level per channel after each read. run opens the line and reads until another thread calls
 * stopCapture, which closes the line and ends the loop. Levels are read with getLeftLevel and
 * getRightLevel and range from 0 to 1023.
 */
package hal8999.panel;

import hal8999.editor.AppUtil;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public final class VolumeCapture implements Runnable
{
    private int sampleRate = 44100;
    private TargetDataLine line;
    private int leftLevel, rightLevel;

    public final void stopCapture()
    {
        // line is null until run has obtained it, so an early stop does nothing.
        if (line != null)
        {
            line.stop();
            // Closing makes isOpen false, which ends the read loop in run.
            line.close();
        }
    }

    public final int getLeftLevel()
    {
        return leftLevel;
    }
    public final int getRightLevel()
    {
        return rightLevel;
    }

    public final void run()
    {
        AppUtil.logEntry("Volume Capture", "start");
        try
        {
            AudioFormat audioFormat = new AudioFormat(sampleRate, 16, 2, true, true);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
            line = (TargetDataLine)AudioSystem.getLine(info);
            // 20 * 44100 / 1000 = 882, passed to open as the buffer size in bytes; the array below
            // uses whatever size the line actually granted.
            int bufferSize = 20 * sampleRate / 1000;
            line.open(audioFormat, bufferSize);
            byte[] buffer = new byte[line.getBufferSize()];
            line.start();
            while (line.isOpen())
            {
                int numBytesRead;
                // bufferSize is reset to the full array length, so every read asks to fill the
                // whole buffer.
                if ((numBytesRead = line.read(buffer, 0, bufferSize = buffer.length)) > 0)
                {
                    int maxLeft = 0, maxRight = 0;
                    // only the last 256 bytes (64 stereo frames) are scanned for peaks
                    int ii = numBytesRead - (numBytesRead < 256 ? numBytesRead : 256);
                    // Walks back from the last byte in 4-byte frames: bytes i-3 and i-2 form the
                    // left sample and bytes i-1 and i the right one.
                    int i = numBytesRead - 1;
                    while (i > ii)
                    {
                        int amp = buffer[i - 3] << 8 | (buffer[i - 2] & 0xff);
                        // Flipping every bit gives -amp - 1, so -32768 becomes 32767 and the peak
                        // stays within 0 to 32767.
                        if (amp < 0) amp ^= 0xffffffff;
                        if (amp > maxLeft) maxLeft = amp;
                        amp = buffer[i - 1] << 8 | (buffer[i] & 0xff);
                        if (amp < 0) amp ^= 0xffffffff;
                        if (amp > maxRight) maxRight = amp;
                        i -= 4;
                    }
                    // Shifting right by 5 scales 0 to 32767 down to 0 to 1023.
                    leftLevel = maxLeft >>> 5;
                    rightLevel = maxRight >>> 5;
                }
            }
        }
        catch (LineUnavailableException lue)
        {
            // If no capture line is available, a warning is logged, the thread ends and both
            // levels stay at 0.
            AppUtil.warnException(null, lue);
        }
        finally
        {
            AppUtil.logEntry("Volume Capture", "stop");
        }
    }
}
