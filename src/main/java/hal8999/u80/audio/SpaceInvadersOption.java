/*
 * Mixes two Voices and a square-wave beeper into one sample. chip1's main wave is a RampGenerator
 * or a TableWave, and chip2's is a RampWave or a TableWave. writeData sets chip1's envelope, wave,
 * noise and enable and can restart the ramp; writeMode does the same for chip2; writeRegister
 * picks the beeper pitch. getCycles adds both voice samples, subtracts the beeper's phase bit 15
 * shifted right by shift, and advances the beeper phase. setBank maps twelve positions into volume
 * shifts and component tables.
 */
package hal8999.u80.audio;

import hal8999.synth.voice.RampWave;
import hal8999.synth.voice.TableWave;
import hal8999.synth.voice.Voice;
import hal8999.synth.voice.WaveSource;
import hal8999.editor.AppUtil;

public final class SpaceInvadersOption extends OptionBase {

    private static final int[] slfTableA = {
        1004700, 804700, 604700, 404700, 204700, 4700
    };
    private static final int[] slfTableB = {
        504700, 404700, 304700, 204700, 104700, 4700
    };
    private static final int[] oneShotTable = {
        4700, 104700, 204700, 304700, 404700, 504700
    };
    private static final int[] slfTableC = {
        1004700, 804700, 604700, 404700, 204700, 4700
    };
    private static final int[] oneShotTable2 = {
        4700, 204700, 404700, 604700, 804700, 1004700
    };
    private static final int[] speedTable = {
        0, 20, 40, 60, 80, 100
    };
    private static final int[] curveTable = {
        50, 75, 100, 125, 150, 175
    };
    private static final int[] freqTable = {
        0, 10, 20, 30, 40, 50
    };
    /**
     * Swaps bits 0 and 1 of the 3-bit noise field, so 1 and 2 trade places, as do 5 and 6.
     */
    private static final int[] bitOrder = {
        0, 2, 1, 3, 4, 6, 5, 7
    };
    /**
     * Swaps envelope types 1 and 2.
     */
    private static final int[] modeTable = {
        0, 2, 1, 3
    };
    private Voice chip1;
    private Voice chip2;
    private WaveSource[] oscillators1;
    private WaveSource[] oscillators2;
    /**
     * A fixed noise resistor used by both the constructor and setBank(7).
     */
    private int ohms;
    private int phase;
    private int step;
    /**
     * The right shift applied to the beeper bit: 16 mutes it, and 0 gives the full 32768.
     */
    private int shift;
    private int step1;
    private int step2;
    private int step3;
    private int step4;
    private int lastSample;

    public SpaceInvadersOption(final int clock, final int[] registers) {
        AppUtil.logEntry("OPT", "Space Invaders Sound - SN76477 x2 (PPI@TKBS:7DF0-3)");

        oscillators1 = new WaveSource[2];
        // The arguments map speedTable to the ramp limit, curveTable to the sweep step and
        // freqTable to rampLimit, matching setBank positions 4, 3 and 5.
        oscillators1[0] = new RampGenerator(
                clock, speedTable[registers[4]], curveTable[registers[3]], freqTable[registers[5]]);
        oscillators1[1] = new TableWave(750000, 1500, clock);
        ohms = 47000;
        chip1 = new Voice(
                // SLF
                slfTableA[registers[6]], 47000,
                // Noise
                ohms, slfTableB[registers[7]], 300,
                // One-shot
                oneShotTable[registers[8]], 10000000,
                300000,
                // main
                oscillators1[0], clock, registers[0]);

        oscillators2 = new WaveSource[2];
        oscillators2[0] = new RampWave(clock, speedTable[registers[10]]);
        oscillators2[1] = new TableWave(750000, 1000, clock);
        chip2 = new Voice(
                // SLF
                slfTableC[registers[9]], 100000,
                // Noise
                100000, 1000000, 470,
                // One-shot
                oneShotTable2[registers[11]], 2200000,
                1000000,
                // main
                oscillators2[0], clock, registers[1]);

        // Beeper phase steps for the four writeRegister pitches. At clock 44100, step1 is 97,
        // which wraps the 16-bit phase about every 676 samples.
        step1 = (int) (4286054.4 / clock);
        step2 = (int) (4046192.64 / clock);
        step3 = (int) (3604480 / (double) clock);
        step4 = (int) (3211264 / (double) clock);

        // Sets the beeper shift from the stored setting; without this call shift stays 0, which is
        // full volume.
        setBank(2, registers[2]);
    }

    public final void writeData(final int data) {
        // RampGenerator.setRate(0) reads only bit 3, so a write with bit 3 set restarts chip1's
        // sweep.
        oscillators1[0].setRate(0, data);
        chip1.setEnvType(modeTable[data & 0x3]);
        chip1.wave = oscillators1[(data >>> 2) & 0x1];
        chip1.noiseMode = bitOrder[(data >>> 4) & 0x7];
        chip1.setEnabled((data & 0x80) == 0);
    }

    /**
     * Uses the same bit layout as writeData, but bit 3 is not read here.
     */
    public final void writeMode(final int data) {
        chip2.setEnvType(modeTable[data & 0x3]);
        chip2.wave = oscillators2[(data >>> 2) & 0x1];
        chip2.noiseMode = bitOrder[(data >>> 4) & 0x7];
        chip2.setEnabled((data & 0x80) == 0);
    }

    public final void writeRegister(final int reg, final int controlMask) {
        // Applies only when the low four mask bits are all zero.
        if ((controlMask & 0xf) == 0) {
            // Each selecting value has exactly one of the low four bits clear: 0x7 gives step1
            // through 0xe, which gives step4. Switching between pitches keeps the current phase.
            // Any other value, such as 0xf, stops the beeper at phase 0, whose bit 15 is clear, so
            // nothing is subtracted.
            switch (reg & 0xf) {
                case 0x7:
                    step = step1;
                    break;
                case 0xb:
                    step = step2;
                    break;
                case 0xd:
                    step = step3;
                    break;
                case 0xe:
                    step = step4;
                    break;
                default:
                    phase = 0;
                    step = 0;
                    break;
            }
        }
    }

    public final void resume2() {
        chip1.reset();
        chip2.reset();
    }

    public final int getCycles() {
        // With shift 1, the beeper subtracts 16384 during the upper half of each phase cycle and 0
        // during the lower half.
        final int out = chip1.nextSample() + chip2.nextSample() - ((phase & 0x8000) >>> shift);
        phase = (phase + step) & 65535;
        return out;
    }

    public final int getFrame() {
        // Runs the same step as getCycles, so each call advances both voices and the beeper once.
        lastSample = getCycles();
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {
        switch (pos) {
            case 0:
                chip1.setOutputShift(data);
                break;
            case 1:
                chip2.setOutputShift(data);
                break;
            case 2:
                // Setting 0 gives shift 16, which clears the 0x8000 bit entirely; setting 5 gives
                // 0, and 1 gives shift 4, which is 2048.
                shift = data == 0 ? 16 : (5 - data);
                break;
            // 76477#1
            case 3:
                // Positions 3 to 5 set chip1's RampGenerator: 3 sets the sweep step, 4 the ramp
                // limit and 5 rampLimit.
                oscillators1[0].setRate(1, curveTable[data]);
                break;
            case 4:
                oscillators1[0].setRate(2, speedTable[data]);
                break;
            case 5:
                oscillators1[0].setRate(3, freqTable[data]);
                break;
            case 6:
                chip1.setFrequency(slfTableA[data], 47000);
                break;
            case 7:
                chip1.setNoiseStep(ohms, slfTableB[data], 300);
                break;
            case 8:
                chip1.setDecayRate(oneShotTable[data], 2200000);
                break;
            // 76477#2
            case 9:
                chip2.setFrequency(slfTableC[data], 100000);
                break;
            case 10:
                oscillators2[0].setRate(0, speedTable[data]);
                break;
            case 11:
                chip2.setDecayRate(oneShotTable2[data], 2200000);
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "Space Invaders : 76477#1 Volume";
            case 1:
                return "Space Invaders : 76477#2 Volume";
            case 2:
                return "Space Invaders : BEEPER Volume";
            case 3:
                return "Space Invaders : 76477#1 VR1(speed)";
            case 4:
                return "Space Invaders : 76477#1 VR2(freq.)";
            case 5:
                return "Space Invaders : 76477#1 VR3(curve)";
            case 6:
                return "Space Invaders : 76477#1 SLF freq.";
            case 7:
                return "Space Invaders : 76477#1 Noise freq.";
            case 8:
                return "Space Invaders : 76477#1 One-shot";
            case 9:
                return "Space Invaders : 76477#2 SLF freq.";
            case 10:
                return "Space Invaders : 76477#2 Ext freq.";
            case 11:
                return "Space Invaders : 76477#2 One-shot";
            default:
                return null;
        }
    }
}
