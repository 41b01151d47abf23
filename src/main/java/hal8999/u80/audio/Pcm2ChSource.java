/*
 * Mixes two port bits into one one-bit PCM level: latchOutput stores bit 1 plus bit 2 (0, 1 or 2),
 * and the getters scale that sum by a volume set from register 0. getFrame stores the scaled value
 * so that getTimer returns it again until the next getFrame.
 */
package hal8999.u80.audio;

import hal8999.editor.AppUtil;

public final class Pcm2ChSource extends NullBoard {

    private int volume;
    private int sample;
    private int lastSample;

    public Pcm2ChSource(final int clock, final int[] registers) {
        AppUtil.logEntry("PPI", "1bit-2ch PCM (PC1,2)");
        setBank(0, registers[0]);
    }

    public final void latchOutput(final int data, final int flags) {
        // Any nonzero low nibble in flags keeps the previous sample.
        if ((flags & 0xf) != 0) {
            return;
        }
        // PC1 and PC2 summed
        sample = ((data >>> 1) & 0x1) + ((data >>> 2) & 0x1);
    }

    public final void resume2() {
        sample = 0;
    }

    public final int getCycles() {
        return sample * volume;
    }

    public final int getFrame() {
        // With volume 16384 and both bits set, the stored sample is 32768.
        lastSample = sample * volume;
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                // Volume doubles per step: data 5 gives 16384, 3 gives 4096, and 0 mutes.
                volume = data == 0 ? 0 : (16384 >>> (5 - data));
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "1bit-2ch PCM : Volume";
            default:
                return null;
        }
    }

}
