/*
 * Exposes a VolumeCapture as an emulator input: asking for the given channel index returns the
 * left level, and any other index returns the right level.
 */
package hal8999.panel;

import hal8999.device.EmulatorControl;

final class VolumeChannel implements EmulatorControl
{
    private VolumeCapture volume;
    private int channel;

    VolumeChannel(VolumeCapture volume, int channel)
    {
        this.volume = volume;
        this.channel = channel;
    }

    public final int getValueAt(int v)
    {
        if (v == channel)
        {
            return volume.getLeftLevel();
        }
        else return volume.getRightLevel();
    }
}
