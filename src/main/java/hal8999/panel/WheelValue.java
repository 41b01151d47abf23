package hal8999.panel;

import hal8999.device.EmulatorControl;

final class WheelValue implements EmulatorControl
{
    private WheelControl wheel;

    WheelValue(WheelControl wc, int position, int rotation)
    {
        wheel = wc;
        wc.setWheelStep(position, rotation);
    }

    public final int getValueAt(int v)
    {
        return wheel.getWheelValue();
    }
}
