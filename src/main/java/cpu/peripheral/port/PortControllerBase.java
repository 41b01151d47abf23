/*
 * Common base for the port controllers. It holds the attached target board and the optional
 * joystick, which subclasses read directly.
 */
package cpu.peripheral.port;

import hal8999.device.EmulatorControl;
import hal8999.z80.PortAccess;
import cpu.peripheral.JoystickPort;
import hal8999.u80.audio.NullBoard;

public abstract class PortControllerBase extends PortAccess implements EmulatorControl {
	NullBoard target;
	JoystickPort joystick;

	public abstract void reset();

	public final EmulatorControl attachTarget(NullBoard chip) {
		this.target = chip;
		return chip;
	}

	/**
	 * JoystickPort.attach passes itself here, or null to detach.
	 */
	public final void setJoystick(JoystickPort joystick) {
		this.joystick = joystick;
	}
}
