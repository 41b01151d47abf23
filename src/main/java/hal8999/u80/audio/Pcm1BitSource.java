/*
 * Plays one bit of port C as 1-bit sound: latchOutput takes that bit from each written byte, and
 * getCycles and getFrame give the volume while it is 1 and 0 otherwise; getFrame keeps its sample
 * for getTimer.
 */
package hal8999.u80.audio;

import hal8999.editor.AppUtil;

public final class Pcm1BitSource extends NullBoard {

    private final int bit;
    private int volume;
    private int level;
    private int lastSample;

    public Pcm1BitSource(final int clock, final int bit, final int[] registers) {
        AppUtil.logEntry("PPI", "1bit-1ch PCM (PC" + bit + ")");
        this.bit = bit;
        setBank(0, registers[0]);
    }

    public final void latchOutput(final int data, final int flags) {
        // only while the PC group holding the bit is an output
        if ((flags & (bit < 4 ? 0x0f : 0xf0)) != 0) {
            return;
        }
        level = (data >>> bit) & 0x1;
    }

    public final void resume2() {
        // Clears the level, so output stays 0 until the next latch.
        level = 0;
    }

    public final int getCycles() {
        return level == 0 ? 0 : volume;
    }

    public final int getFrame() {
        lastSample = level == 0 ? 0 : volume;
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                // Each step of data doubles the volume: 5 gives 16384, 3 gives 4096, 0 silence.
                volume = data == 0 ? 0 : (16384 >>> (5 - data));
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "1bit-1ch PCM : Volume";
            default:
                return null;
        }
    }

}
