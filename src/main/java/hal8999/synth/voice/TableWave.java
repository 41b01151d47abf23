/*
 * Square wave source whose step comes from the caller's phase, giving a frequency that sweeps as
 * that phase advances.
 */
package hal8999.synth.voice;

public final class TableWave extends WaveSource
{

	private int[] table;

	private int phase;


	public TableWave(final int freq, final int base, final int rate)
	{
		final int min = computeStep(freq, base, rate);
		final int max = min * 10;

		table = new int[0x10000];

		table[0] = max;
		table[0x8000] = min;
		// Forms a triangle of steps: max at index 0, min at 0x8000, falling linearly and mirrored,
		// so index 0x4000 and index 0xC000 both hold the midpoint.
		for(int i=1; i<0x8000; i++) table[0x10000 - i] = table[i] = max - i * (max - min) / 0x8000;
	}

	public final void setRate(final int index, final int value)
	{}

	public final int nextSample(final int phaseIn)
	{
		final int y = (phase >>> 15) - 1;
		// Voice passes a 24-bit phase, and shifting it right by 8 gives an index within the
		// 65536-entry table; output is 0 or -1 from the top bit of the 16-bit phase.
		phase = (phase + table[phaseIn >>> 8]) & 0x0000ffff;
		return y;
	}

}
