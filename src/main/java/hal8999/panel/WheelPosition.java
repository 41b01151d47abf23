/*
 * Feeds the pointer position of a WheelControl to the emulator, turns on its tracking, and returns
 * X for the given channel index and Y otherwise.
 */
package hal8999.panel;

import hal8999.device.EmulatorControl;

final class WheelPosition implements EmulatorControl
{
    private WheelControl dial;
    private int channel;

    WheelPosition(WheelControl dial, int channel)
    {
        this.dial = dial;
        this.channel = channel;
        dial.setTracking(true);
    }

    public final int getValueAt(int v)
    {
        if (v == channel) return dial.getScaledX();
        else return dial.getScaledY();
    }
}
