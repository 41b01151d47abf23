/*
 * Square wave source whose output is -1 for the upper half of a 16-bit phase cycle and 0 for the
 * lower half; the duty value sets the step rate, not the on/off ratio.
 */
package hal8999.synth.voice;

public final class RampWave extends WaveSource
{

	private int startLevel;

	private int endLevel;

	private int phase;

	private int stepSize;


	public RampWave(final int rate, final int duty)
	{
		startLevel = computeStep(750000, 1000, rate);
		endLevel = 10 * startLevel;
		setRate(0, duty);
	}

	public final void setRate(final int index, final int value)
	{
		switch(index)
		{
		case 0:
			// value is a percentage between startLevel and ten times startLevel; with startLevel
			// 100, a value of 50 gives 100 + 900 * 50 / 100 = 550.
			stepSize = startLevel + ((endLevel - startLevel) * value / 100);
			break;

		default:
			break;
		}
	}

	public final int nextSample(final int phaseIn)
	{
		// phaseIn is ignored; the top bit of the 16-bit phase gives 1 or 0, so the result is 0 or
		// -1.
		final int y = (phase >>> 15) - 1;
		phase = (phase + stepSize) & 0x0000ffff;
		return y;
	}

}
