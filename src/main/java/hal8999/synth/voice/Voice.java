/*
 * Produces one synthesizer channel, one integer per sample. nextSample combines the WaveSource
 * output, a square from the top bit of a 24-bit phase and a 15-bit shift-register noise bit as
 * noiseMode selects; each is 0 or -1, so the mix acts as a gate. The gate masks an entry of
 * volumeTable picked by the envelope level (0 to 0x200000), the key-on mask masks the result, and
 * outputShift scales it. envType decides how the envelope step changes: types 0 and 3 retrigger on
 * wave edges, type 2 holds after key-on then releases, and type 1 stays at full level.
 */
package hal8999.synth.voice;

public final class Voice
{

	public static final int calcPhaseStep(final int freq, final int clock, final int rate)
	{
		// Phase steps are sized for the 24-bit phase accumulator; WaveSource.computeStep uses the
		// same formula for a 16-bit phase.
		return (int)(0.64 / (freq * (clock / 1E12)) * 0x1000000 / rate);
	}

	public static final int calcEnvStep(final int base, final int offset, final int clock, final int rate)
	{
		return (int)(1.28 / ((offset + base) * (clock / 1E12)) * 0x10000 / rate);
	}

	public static final int calcDecayStep(final int base, final int clock, final int rate)
	{
		return (int)(0.8 * base * (clock / 1E12) * rate);
	}

	public static final int calcReleaseStep(final int base, final int clock, final int rate)
	{
		// Release is negative and three times the attack step, so the level falls three times as
		// fast as it rises.
		return -3 * calcAttackStep(base, clock, rate);
	}

	public static final int calcAttackStep(final int base, final int clock, final int rate)
	{
		return (int)(0x200000 / (base * (clock / 1E12) * rate));
	}

	/**
	 * Make volume table.
	 */
	public static final int[] buildVolumeTable(final int min)
	{
		// The table has 257 entries because envLevel shifted right by 13 spans 0 to 256. With min
		// 100 the top entry is 256 * 100 * 32768 / 25600 = 32768.
		final int[] vols = new int[256 + 1];
		for(int i=0; i<vols.length; i++) vols[i] = (i * min << 15) / 0x6400;
		
		return vols;
	}

	private int noiseReg;

	private int clockAccum;

	private int holdCounter;

	private int envType;

	private int envStep;

	private int lastBit;

	private int outputShift;

	private int enableMask;

	private int phase;

	private int envLevel;

	private int sampleRate;

	public int phaseStep;

	private int clockStep;

	public int noiseMode;

	public int decayRate;

	private int attackRate;

	private int releaseRate;

	public int[] volumeTable;

	public WaveSource wave;


	/**
	 * Derives every step from rates and clocks. Steps depend on sampleRate, so it must be stored
	 * first.
	 */
	public Voice(
			final int freq, final int clock, final int noiseBase, final int noiseOffset, final int noiseClock,
			final int decay, final int envClock, final int release,
			final WaveSource wtOsc,
			final int rate, final int volume)
	{ 
		sampleRate = rate;

		setFrequency(freq, clock);
		setNoiseStep(noiseBase, noiseOffset, noiseClock);
		setDecayRate(decay, 2200000);
		setAttackRate(1000, envClock);
		setReleaseRate(release, envClock);

		wave = wtOsc;
		volumeTable = buildVolumeTable(100);

		reset();
		setOutputShift(volume);
	}

	/**
	 * Takes precomputed steps and a shared volume table as given.
	 */
	public Voice(
			final int step, final int noise, final int decay, final int attack, final int release,
			final WaveSource wtOsc, final int[] volTable,
			final int rate, final int volume)
	{
		sampleRate = rate;

		phaseStep = step;
		clockStep = noise;
		decayRate = decay;
		attackRate = attack;
		releaseRate = release;

		wave = wtOsc;
		volumeTable = volTable;

		reset();
		setOutputShift(volume);
	}

	public final void reset()
	{
		// Mode 7 falls into the default case, so the voice is silent until a mode is set; the
		// noise register is seeded with all 15 bits set.
		noiseMode = 7;
		noiseReg = 0x7fff;
	}

	public final void setFrequency(final int freq, final int clock)
	{
		phaseStep = calcPhaseStep(freq, clock, sampleRate);
	}

	public final void setNoiseStep(final int base, final int offset, final int clock)
	{
		clockStep = calcEnvStep(base, offset, clock, sampleRate);
	}

	public final void setDecayRate(final int base, final int clock)
	{
		decayRate = calcDecayStep(base, 2200000, sampleRate);
	}

	public final void setAttackRate(final int base, final int clock)
	{
		attackRate = calcAttackStep(base, clock, sampleRate);
	}

	public final void setReleaseRate(final int base, final int clock)
	{
		releaseRate = calcReleaseStep(base, clock, sampleRate);
	}

	/**
	 * Only type 1 is set up here: it stops the envelope at full level.
	 */
	public final void setEnvType(final int type)
	{
		envType = type;
		if(type != 1) return;
		envStep = 0;
		envLevel = 0x200000;
	}

	/**
	 * Key on / off.
	 */
	public final void setEnabled(final boolean value)
	{
		// Only a fresh key-on for type 2 starts the attack and loads the hold count, measured in
		// samples; repeated key-ons while held are ignored.
		if(envType == 2 && value && enableMask == 0)
		{
			holdCounter = decayRate;
			envStep = attackRate;
		}
		enableMask = value ? -1 : 0;
	}

	public final int nextSample()
	{
		final int sample = wave.nextSample(phase);
		final int noiz = noiseReg & 1;
		int noiseOut;
		// combine wave, square and noise by mode
		switch(noiseMode)
		{
		case 0:
			noiseOut = sample;
			break;

		case 1:
			noiseOut = (phase >>> 23) - 1;
			break;

		case 2:
			noiseOut = -noiz;
			break;

		case 3:
			noiseOut = sample & -noiz;
			break;

		case 4:
			noiseOut = -noiz & ((phase >>> 23) - 1);
			break;

		case 5:
			noiseOut = sample & -noiz & ((phase >>> 23) - 1);
			break;

		case 6:
			noiseOut = sample & ((phase >>> 23) - 1);
			break;

		default:
			noiseOut = 0;
			break;
		}
		// The volume is read before the envelope advances, so a level change is heard one sample
		// later.
		final int volume = volumeTable[envLevel >>> 13];

		// step up
		phase = (phase + phaseStep) & 0x00ffffff;
		envLevel += envStep;
		// The level is clamped to 0 to 0x200000, and the step is cleared at either limit so the
		// level rests there.
		if(envLevel < 0)
		{
			envLevel = 0;
			envStep = 0;
		}
		else if(envLevel > 0x200000)
		{
			envLevel = 0x200000;
			envStep = 0;
		}

		// lastBit's low bit tracks the last wave level, so toggle is 1 exactly when the wave
		// changed between -1 and 0.
		final int toggle = (lastBit ^ sample) & 1;

		switch(envType)
		{
		case 0:
			if(toggle != 0) // 0->1 or 1->0
				envStep = sample == -1 ? attackRate : releaseRate;
			break;

		case 2:
			if(holdCounter != 0 && --holdCounter == 0)
				envStep = releaseRate;
			break;

		case 3:
			// lastBit counts edges modulo 4, so type 3 reacts only to the first two of every four
			// edges.
			if(toggle != 0 && lastBit <= 1)
				envStep = sample == -1 ? attackRate : releaseRate;
			break;

		default:
			break;
		}

		if(toggle == 1)
			lastBit = lastBit + 1 & 3;

		// clockAccum carries a 16-bit fraction, and at most one noise shift happens per sample.
		clockAccum += clockStep;
		if(clockAccum >= 0x10000)
		{
			// rotate
			noiseReg = (noiseReg >>> 1) | (((noiseReg << 13) ^ (noiz << 14)) & 0x4000);
			clockAccum &= 0xffff;
		}

		return (noiseOut & enableMask & volume) >> outputShift;
	}

	public final void setOutputShift(final int amp)
	{
		// Amp 0 shifts by 16, which silences output since volumes are at most 32768; amp 1 to 6
		// shifts by 5 down to 0.
		outputShift = (amp == 0) ? 16 : (6 - amp);
	}

}
