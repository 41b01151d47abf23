/*
 * A square-wave source gated by an eight-step pattern. Every reload+1 samples, nextSample takes
 * the next pattern entry: -1 closes the owner's gate, and an index switches the phase step to
 * freqs[index] and opens the gate. The output is -1 for the first half of each 16-bit phase cycle
 * and 0 for the second.
 */
package hal8999.u80.audio;

import hal8999.synth.voice.WaveSource;

public final class Oscillator extends WaveSource {

    private int phase;
    private int baseFreq;
    private int maxFreq;
    private int phaseStep;
    private int clock;

    // -1 gates the sound off, otherwise an index into freqs
    private static final int[][] patterns = {
        {0, -1, 0, -1, 0, -1, 0, -1},
        {0, 1, 0, -1, 0, -1, 0, -1}
    };
    private SoundEffectorOption owner;
    private int[] freqs;
    private int timer;
    private int reload;
    private int counter;
    private int mode;

    public Oscillator(final int mainClock, final SoundEffectorOption option, final int ohms1, final int ohms2, final int ohms3) {
        super();
        baseFreq = computeStep(750000, 1500, mainClock);
        maxFreq = baseFreq * 10;

        freqs = new int[2];
        owner = option;
        clock = mainClock;

        setRate(1, ohms1);
        setRate(2, ohms2);
        setRate(3, ohms3);
    }

    public final void setRate(final int pos, final int value) {
        switch (pos) {
            case 0:
                // Selects the pattern row, and only rows 0 and 1 exist.
                mode = value;
                break;
            case 1:
                // A value of 50 at clock 44100 gives 2205 samples between pattern steps.
                reload = value * clock / 1000;
                break;
            case 2:
            case 3:
                // Maps 0..100 linearly from baseFreq up to ten times baseFreq; 50 gives 5.5 times
                // baseFreq, truncated.
                freqs[pos - 2] = baseFreq + (value * (maxFreq - baseFreq) / 100);
                break;
        }
    }

    public final int nextSample(final int unused) {
        if (timer == 0) {
            final int freqIndex = patterns[mode][counter];
            counter = (counter + 1) & 0x7;
            // Closing the gate keeps the previous phase step.
            if (freqIndex == -1) {
                owner.setGate(false);
            } else {
                phaseStep = freqs[freqIndex];
                owner.setGate(true);
            }
            timer = reload;
        } else {
            timer--;
        }

        final int out = (phase >>> 15) - 1;
        phase = (phase + phaseStep) & 0xffff;
        return out;
    }
}
