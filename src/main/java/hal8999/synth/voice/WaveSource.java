/*
 * Base for the oscillators that Voice reads once per sample; nextSample gets the voice's phase and
 * returns 0 or -1 in the shown subclasses.
 */
package hal8999.synth.voice;

public abstract class WaveSource
{

	public static final int computeStep(final int freq, final int clock, final int rate)
	{
		// Returns 0.64 / (freq * clock / 1e12) * 65536 / rate, truncated, as a step for a 16-bit
		// phase.
		return (int)(0.64 / (freq * (clock / 1E12)) * 0x10000 / rate);
	}

	public abstract void setRate(final int index, final int value);

	public abstract int nextSample(final int phase);

}
