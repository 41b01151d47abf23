/*
 * Emulates two square-wave tones that share one volume. Each tone is a 256-entry table that
 * fillWave fills, played by a 16-bit phase whose top 8 bits pick the entry. getCycles and getFrame
 * add the two entries and advance both phases, and getFrame also keeps the sum for getTimer.
 * setBank changes the volume, which refills both tables, or one tone's resistor value; writeFlags
 * starts or parks each tone, and resume2 parks both.
 */
package hal8999.u80.audio;

import hal8999.editor.AppUtil;

public final class BasicSoundOption extends OptionBase {

    /**
     * Indexed by the setBank(1) value 0..5 and added to 15000 to give tone 1's second resistor, so
     * 0 gives 115000 and 5 gives 15000.
     */
    private static final int[] freqOffsets1 = {
        100000, 80000, 60000, 40000, 20000, 0
    };
    private static final int[] freqOffsets2 = {
        50000, 40000, 30000, 20000, 10000, 0
    };

    // NE555 astable: high time and full period decide the duty cycle of the wave table
    private static final int fillWave(final int[] wave, final int v, final int r1, final int r2, final int cap, final int clock) {
        // w is the high time 0.693·(r1+r2)·cap and t is the full period, w plus 0.693·r2·cap, both
        // scaled down by 10^12. For tone 2 at setting 5 (r1 5600, r2 47000, cap 22000), w ≈
        // 0.000802 and t ≈ 0.001519, so d = 135 of 256 entries hold v. The result is the phase
        // step that wraps 65536 once every t·clock calls, which is 978 at clock 44100.
        double w = 0.693 * (r1 + r2) * cap;
        w /= 1000000000000d;
        double t = w + 0.693 * r2 * cap / 1000000000000d;

        int d = (int) (wave.length * w / t);
        for (int n = 0; n < d; n++) {
            wave[n] = v;
        }
        for (int n = d; n < wave.length; n++) {
            wave[n] = 0;
        }
        return (int) (65536 / (t * clock));
    }
    private int clock;
    private int[] wave1;
    private int[] wave2;
    private int freq1;
    private int freq2;
    private int volume;
    private int phase1;
    private int phase2;
    private int step1;
    private int step2;
    private int period1;
    private int period2;
    private int lastSample;

    public BasicSoundOption(final int clock, final int[] registers) {
        AppUtil.logEntry("OPT", "Sound BASIC - NE555 x2 (PPI@TKBS:PB6,7)");

        this.clock = clock;
        // Runs before the tables exist, so it only sets volume; setBank(1) and setBank(2) below
        // then fill the tables with that volume.
        setBank(0, registers[0]);

        wave1 = new int[256];
        wave2 = new int[256];

        setBank(1, registers[1]);
        setBank(2, registers[2]);

        // A parked phase of 65535 with step 0 keeps reading entry 255. fillWave always leaves that
        // entry at 0 because the high time is shorter than the period, so both tones start silent.
        phase1 = 65535;
        phase2 = 65535;
    }

    public final void writeFlags(final int data) {

        // A set bit restarts the tone from phase 0 at its period; a clear bit parks it silent. Bit
        // 6 drives tone 2 and bit 7 drives tone 1.
        if ((data & 0x40) == 0x40) {
            phase2 = 0;
            step2 = period2;
        } else {
            phase2 = 65535;
            step2 = 0;
        }

        if ((data & 0x80) == 0x80) {
            phase1 = 0;
            step1 = period1;
        } else {
            phase1 = 65535;
            step1 = 0;
        }
    }

    public final void resume2() {
        phase1 = 65535;
        phase2 = 65535;
        step1 = 0;
        step2 = 0;
    }

    public final int getCycles() {
        final int out = wave1[phase1 >>> 8] + wave2[phase2 >>> 8];

        phase1 = (phase1 + step1) & 65535;
        phase2 = (phase2 + step2) & 65535;

        return out;
    }

    public final int getFrame() {
        lastSample = wave1[phase1 >>> 8] + wave2[phase2 >>> 8];

        phase1 = (phase1 + step1) & 65535;
        phase2 = (phase2 + step2) & 65535;

        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {

        switch (pos) {
            case 0:
                // Setting 5 gives 16384, 1 gives 1024 and 0 mutes. The volume is written into the
                // table entries, so both tables are refilled.
                volume = data == 0 ? 0 : (16384 >>> (5 - data));
                if (wave1 == null) {
                    return;
                }

                period1 = fillWave(wave1, volume, 15000, freq1, 10000, clock);
                period2 = fillWave(wave2, volume, 5600, freq2, 22000, clock);
                // Only a running tone takes the new step at once; a parked one keeps step 0 until
                // writeFlags starts it.
                if (step1 != 0) {
                    step1 = period1;
                }
                if (step2 != 0) {
                    step2 = period2;
                }
                break;
            case 1:
                freq1 = 15000 + freqOffsets1[data];
                period1 = fillWave(wave1, volume, 15000, freq1, 10000, clock);
                if (step1 != 0) {
                    step1 = period1;
                }
                break;
            case 2:
                freq2 = 47000 + freqOffsets2[data];
                period2 = fillWave(wave2, volume, 5600, freq2, 22000, clock);
                if (step2 != 0) {
                    step2 = period2;
                }
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "Sound BASIC : Volume";
            case 1:
                return "Sound BASIC : VR1(freq.)";
            case 2:
                return "Sound BASIC : VR2(freq.)";
            default:
                return null;
        }
    }

}
