/*
 * Sets a WheelControl's wheel step and reports its clamped wheel value for every index asked.
 */
package hal8999.panel;

import hal8999.device.EmulatorControl;

final class WheelValue implements EmulatorControl
{
    private WheelControl wheel;

    WheelValue(WheelControl wc, int stepBase, int stepScale)
    {
        wheel = wc;
        wc.setWheelStep(stepBase, stepScale);
    }

    public final int getValueAt(int v)
    {
        return wheel.getWheelValue();
    }
}
