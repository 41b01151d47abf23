/*
 * Bridges a byte link to guest data, control and status registers. delay serves both as a call
 * counter and as a gate: getStatus advances it, and while it is zero writeData drops bytes and
 * readData returns 0xff.
 */
package cpu.peripheral;

import hal8999.device.EmulatorControl;
import hal8999.panel.Machine2;

public final class SerialLink implements EmulatorControl {
	private EmulatorControl link;
	private int status;
	int delay;
	int started;
	private int control;
	private int period;

	public SerialLink(Machine2 config, EmulatorControl link) {
		this.link = link;
		link.bind(this);
		setPeriod(config.delay.value);
	}

	public final void writeData(int value) {
		if (delay == 0) {
			return;
		}

		link.write(value);
	}

	public final void writeControl(int value) {
		// The first control write after construction or a reset is swallowed, and setting bit 6
		// re-arms that.
		if (started == 0) {
			started = 1;
			return;
		}

		if ((value & 64) == 64) {
			delay = 0;
			started = 0;
		}

		control = value;
	}

	public final int readData() {
		if (link.isEmpty()) {
			return 0xff;
		} else if ((control & 4) == 0) {
			return 0;
		} else if (delay == 0) {
			return 0xff;
		}

		return link.read();
	}

	public final int getStatus() {
		if (status == 0) {
			return 0;
		} else if (delay++ % period == 0) {
			return status | 4;
		} else {
			return 0;
		}
	}

	public final int setPeriod(int value) {
		// A value of -1 would make period zero, and the modulo in getStatus would then throw.
		period = value + 1;
		return value;
	}

	public final void pause() {
		status &= 0xfd;
	}

	public final void setPaused(boolean enabled) {
		if (enabled) {
			status &= 0xfd;
		} else {
			status |= 2;
		}
	}

	public final void step() {
		status &= 254;
	}

	public final void rewind() {
		status |= 1;
	}

	public final void onClose() {
		delay = 0;
	}
}
