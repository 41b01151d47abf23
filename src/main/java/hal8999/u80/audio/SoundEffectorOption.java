/*
 * Drives one Voice from six settings, each an index 0..5 into a component table. The voice's main
 * wave is chosen by writeFlags bit 0: either the Oscillator, which reports its pattern gate back
 * through setGate, or a fixed TableWave. writeFlags also sets the noise mode, envelope type, gate
 * mode and Oscillator pattern. getFrame keeps the last sample for getTimer.
 */
package hal8999.u80.audio;

import hal8999.synth.voice.TableWave;
import hal8999.synth.voice.Voice;
import hal8999.synth.voice.WaveSource;
import hal8999.editor.AppUtil;

public final class SoundEffectorOption extends OptionBase {

    private static final int[] slfOhms = {
        560000, 600000, 640000, 680000, 720000, 760000
    };
    private static final int[] tempoOhms = {
        1000, 201000, 401000, 601000, 801000, 1001000
    };
    private static final int[] vr2Ohms = {
        25, 50, 75, 100, 125, 150
    };
    private static final int[] vr3Ohms = {
        0, 10, 20, 30, 40, 50
    };
    private Voice chip;
    private WaveSource[] oscillators;
    private int gateMode;
    private int lastSample;

    public SoundEffectorOption(final int clock, final int[] registers) {
        AppUtil.logEntry("OPT", "Sound Effector - SN76477 (PPI@TKBS:PB0-5)");

        oscillators = new WaveSource[2];
        // The Oscillator gets this before chip exists. Its constructor never calls setGate; only
        // nextSample does, and that runs after construction.
        oscillators[0] = new Oscillator(clock, this, vr2Ohms[registers[1]], vr3Ohms[registers[2]], vr3Ohms[registers[3]]);
        oscillators[1] = new TableWave(750000, 1500, clock);

        chip = new Voice(
                // SLF
                slfOhms[registers[5]], 5600,
                // Noise
                300000, 1000000, 500,
                // One-shot
                tempoOhms[registers[4]], 1000000,
                2200000,
                // main
                oscillators[0], clock, registers[0]);

        setBank(1, registers[1]);
        setBank(2, registers[2]);
        setBank(3, registers[3]);
    }

    public final void writeFlags(final int flags) {
        chip.wave = oscillators[flags & 0x1];
        // Bits 1 and 2 stay in place, so noiseMode is 0, 2, 4 or 6.
        chip.noiseMode = flags & 0x6;
        chip.setEnvType((flags & 0x8) == 0 ? 2 : 1);
        // Bits 3 and 4 decide gating. Both clear disables the voice and any set bit enables it
        // now. Only bit 3 alone (0x8) lets the Oscillator pattern switch the voice afterwards.
        gateMode = flags & 0x18;
        chip.setEnabled(gateMode != 0);

        // Bit 5 picks pattern row 0 or 1.
        oscillators[0].setRate(0, (flags & 0x20) >>> 5);
    }

    public final void setGate(final boolean on) {
        // Called by the Oscillator on each pattern step, and ignored in every other gate mode.
        if (gateMode == 0x8) {
            chip.setEnabled(on);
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
                // Positions 1 to 3 set the Oscillator: 1 sets its step timing, and 2 and 3 set its
                // two pattern frequencies.
                oscillators[0].setRate(1, vr2Ohms[data]);
                break;
            case 2:
                oscillators[0].setRate(2, vr3Ohms[data]);
                break;
            case 3:
                oscillators[0].setRate(3, vr3Ohms[data]);
                break;
            case 4:
                chip.setDecayRate(tempoOhms[data], 2200000);
                break;
            case 5:
                chip.setFrequency(slfOhms[data], 5600);
                break;
        }
    }

    public final String describe(final int pos) {
        switch (pos) {
            case 0:
                return "Sound Effector : Volume";
            case 1:
                return "Sound Effector : VR1(Tempo)";
            case 2:
                return "Sound Effector : VR2(freq.1)";
            case 3:
                return "Sound Effector : VR3(freq.2)";
            case 4:
                return "Sound Effector : VR4(One-shot)";
            case 5:
                return "Sound Effector : VR5(SLF)";
            default:
                return null;
        }
    }
}
