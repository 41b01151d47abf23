/*
 * Turns two port bits into separate left and right one-bit PCM levels: latchOutput takes bit 1 as
 * left and bit 2 as right, and the getters scale them by a volume that setBank derives from
 * register 0. getFrame and getTimer each give one channel alone, getCycles gives their sum, and
 * resume2 silences both.
 */
package hal8999.u80.audio;

import hal8999.editor.AppUtil;

public final class Pcm2ChLrSource extends NullBoard {

    private int volume;
    private int left;
    private int right;

    public Pcm2ChLrSource(final int clock, final int[] registers) {
        AppUtil.logEntry("PPI", "1bit-2ch PCM (PC1:L / PC2:R)");
        setBank(0, registers[0]);
    }

    public final void latchOutput(final int data, final int flags) {
        // Any nonzero low nibble in flags leaves both levels unchanged; only a write with those
        // four bits clear updates them.
        if ((flags & 0xf) != 0) {
            return;
        }
        left = (data >>> 1) & 0x1;
        right = (data >>> 2) & 0x1;
    }

    public final void resume2() {
        left = 0;
        right = 0;
    }

    public final int getCycles() {
        return (left + right) * volume;
    }

    public final int getFrame() {
        return left * volume;
    }

    public final int getTimer() {
        return right * volume;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                // Volume doubles per step: data 5 gives 16384, 4 gives 8192, 1 gives 1024, and 0
                // mutes.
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
