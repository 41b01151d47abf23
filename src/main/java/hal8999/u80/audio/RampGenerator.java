/*
 * A square wave whose pitch sweeps along a 65536-entry ramp. rampPos moves by rampStep each sample
 * and stops at 4194303, and rampPos >>> 6 picks the ramp entry used as the phase step. The last
 * entry is forced to 0, so the phase freezes once the sweep ends. setRate(0) with bit 3 set
 * restarts the sweep.
 */
package hal8999.u80.audio;

import hal8999.synth.voice.WaveSource;

public final class RampGenerator extends WaveSource {

    private int phase;
    private int baseFreq;
    private int maxFreq;
    private int rampStep;
    private int rampPos;
    private int clock;
    private int[] ramp;
    private int limit;
    private int rampLimit;

    private static void fillRamp(final int[] ramp, final int f, final int t) {
        int d = t - f;
        for (int n = 0; n < ramp.length; n++) {
            // Entry 0 holds t, and later entries fall toward f.
            ramp[n] = f + ((ramp.length - n) * d / ramp.length);
        }
        ramp[ramp.length - 1] = 0;
    }

    public RampGenerator(final int mainClock, final int speed, final int freq, final int d) {
        baseFreq = computeStep(750000, 1500, mainClock);
        maxFreq = baseFreq * 10;

        clock = mainClock;
        ramp = new int[65536];

        rampLimit = d;
        setRate(2, speed);
        setRate(1, freq);
    }

    public final void setRate(final int pos, final int value) {
        switch (pos) {
            case 0:
                if ((value & 0x8) == 0x8) {
                    rampPos = 0;
                }
                break;
            case 1:
                // A value of 100 at clock 44100 gives 4410 samples and a step of 951, so a full
                // sweep over 4194304 takes about 4410 samples.
                rampStep = (1024 * 256 * 16) / (value * clock / 1000);
                break;
            case 2:
                limit = value;
                fillRamp(ramp, baseFreq,
                        baseFreq + (limit * (maxFreq - baseFreq) / 100));
                break;
            case 3:
                rampLimit = value;
                fillRamp(ramp, baseFreq,
                        baseFreq + (limit * (maxFreq - baseFreq) / 100));
                break;
        }
    }

    public final int nextSample(final int unused) {
        final int out = (phase >>> 15) - 1;
        phase = (phase + ramp[rampPos >>> 6]) & 65535;
        // At the cap rampPos stays put, so index 65535 and its 0 step are read from then on.
        if (rampPos < ((1024 * 4096) - 1)) {
            rampPos += rampStep;
            if (rampPos > ((1024 * 4096) - 1)) {
                rampPos = (1024 * 4096) - 1;
            }
        }

        return out;
    }
}
