/*
 * Treats each of the eight bits of a data byte as a one-bit PCM channel and outputs how many are
 * set, scaled by a quarter of the volume. writeData latches the byte, getFrame stores the level
 * for getTimer to repeat, and resume2 clears all bits.
 */
package hal8999.u80.audio;

import hal8999.editor.AppUtil;

public final class Pcm8ChSource extends NullBoard {

    private int volume;
    private int bits;
    private int lastSample;

    public Pcm8ChSource(final int clock, final int[] registers) {
        AppUtil.logEntry("PPI", "1bit-8ch PCM (PB0-7)");
        setBank(0, registers[0]);
    }

    public final void writeData(final int data) {
        bits = data & 0xff;
    }

    public final void resume2() {
        bits = 0;
    }

    // each of the 8 channels at a quarter of the volume
    public final int getCycles() {
        // The multiply happens before the shift: 0xff at volume 16384 gives 8 * 16384 >>> 2 =
        // 32768.
        return Integer.bitCount(bits) * volume >>> 2;
    }

    public final int getFrame() {
        lastSample = Integer.bitCount(bits) * volume >>> 2;
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                // Volume doubles per step from 1024 at data 1 to 16384 at 5, and data 0 mutes.
                volume = data == 0 ? 0 : (16384 >>> (5 - data));
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "1bit-8ch PCM : Volume";
            default:
                return null;
        }
    }

}
