/*
 * Drives one Voice from precomputed choices: four phase steps, two noise decay steps, two volume
 * tables and four TableWave sources. writeControl decodes an inverted control byte into envelope
 * type, enable, noise mode, noise decay and volume table. writeControlBits picks the wave and
 * phase step. setBank adjusts the volume, noise step, attack and release from indices 0..5.
 */
package hal8999.u80.audio;

import hal8999.synth.voice.TableWave;
import hal8999.synth.voice.Voice;
import hal8999.synth.voice.WaveSource;
import hal8999.editor.AppUtil;

public final class SoundGeneratorOption extends OptionBase {

    private Voice chip;

    private static final int[] resistorsA = {
        47000, 56400, 65800, 75200, 84600, 94000
    };

    private static final int[] resistorsB = {
        4700, 14100, 23500, 32900, 42300, 51700
    };

    /**
     * Reverses the three bits, so 1 becomes 4 and 3 becomes 6.
     */
    private static final int[] bitOrder = {
        0, 4, 2, 6, 1, 5, 3, 7
    };

    private WaveSource[] oscillators;
    private int[] rates;
    private int[][] slfTables;
    private int[] noiseRates;
    private int attackRate;
    private int decayRate;
    private int lastSample;

    public SoundGeneratorOption(final int clock, final int[] registers) {
        AppUtil.logEntry("OPT", "Sound Generator - SN76477 (PPI2@M02K:GrA)");

        // writeControlBits picks among these four steps by value bits 5 and 6.
        rates = new int[4];
        rates[0] = Voice.calcPhaseStep(5600, 47000, clock);
        rates[1] = Voice.calcPhaseStep(5600, 10000000, clock);
        rates[2] = Voice.calcPhaseStep(10000, 47000, clock);
        rates[3] = Voice.calcPhaseStep(10000, 10000000, clock);

        // Uses the same arguments that setBank(1) later passes to setNoiseStep.
        final int ns = Voice.calcEnvStep(resistorsA[registers[1]], 1000, 390, clock);

        noiseRates = new int[2];
        noiseRates[0] = Voice.calcDecayStep(470000, 470000, clock);
        noiseRates[1] = Voice.calcDecayStep(3000000, 470000, clock);

        attackRate = Voice.calcAttackStep(resistorsB[registers[2]], 10000000, clock);
        decayRate = Voice.calcReleaseStep(resistorsB[registers[3]], 10000000, clock);

        slfTables = new int[2][];
        slfTables[0] = Voice.buildVolumeTable(100);
        slfTables[1] = Voice.buildVolumeTable(60);

        oscillators = new WaveSource[4];
        oscillators[0] = new TableWave(100000, 100000, clock);
        oscillators[1] = new TableWave(68000, 100000, clock);
        oscillators[2] = new TableWave(100000, 10000, clock);
        oscillators[3] = new TableWave(68000, 10000, clock);

        // Starts on oscillators[3], rates[0], noiseRates[0] and slfTables[0] until writeControl or
        // writeControlBits changes them.
        chip = new Voice(
                rates[0], ns,
                noiseRates[0], attackRate, decayRate,
                oscillators[3], slfTables[0], clock, registers[0]);
    }

    public final void writeControl(final int data) {
        // Every field reads the inverted byte. Data 0xff gives envelope type 0, enabled, noise
        // mode 0, noiseRates[0] and slfTables[0]. Data 0x00 gives type 3, disabled, noise mode 7,
        // noiseRates[1] and slfTables[1].
        final int mod = ~data;
        chip.setEnvType(mod & 0x3);
        chip.setEnabled((mod & 0x4) == 0);
        chip.noiseMode = bitOrder[(mod >>> 3) & 0x7];
        chip.decayRate = noiseRates[(mod >>> 6) & 0x1];
        chip.volumeTable = slfTables[(mod >>> 7) & 0x1];
    }

    public final void writeControlBits(final int value, final int controlMask) {
        // Applied only when the upper four mask bits are all zero.
        if ((controlMask & 0xf0) == 0) {
            // Bit 4 adds 2 and bit 7 adds 1, so 0x90 picks oscillators[3]. Bits 5 and 6 pick the
            // phase step, so 0x40 gives rates[2].
            chip.wave = oscillators[((value & 0x10) >>> 3) | (value >>> 7)];
            chip.phaseStep = rates[(value & 0x60) >>> 5];
        }
    }

    public final void resume2() {
        chip.reset();
    }

    public final int getCycles() {
        return chip.nextSample();
    }

    public final int getFrame() {
        lastSample = chip.nextSample();
        return lastSample;
    }

    public final int getTimer() {
        return lastSample;
    }

    public final void setBank(final int pos, final int data) {

        switch (pos) {
            case 0:
                chip.setOutputShift(data);
                break;
            case 1:
                chip.setNoiseStep(resistorsA[data], 1000, 390);
                break;
            case 2:
                chip.setAttackRate(resistorsB[data], 10000000);
                break;
            case 3:
                chip.setReleaseRate(resistorsB[data], 10000000);
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "Sound Generator : Volume";
            case 1:
                return "Sound Generator : Noise freq.";
            case 2:
                return "Sound Generator : Attack";
            case 3:
                return "Sound Generator : Decay";
            default:
                return null;
        }
    }
}
