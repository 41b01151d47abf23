/*
 * Fills the same role as the other controllers, but the PPI answers only at exact ports 0xf8 to
 * 0xfb, with no mirroring. A Clock takes the place of the dumper, and its wait state follows bit 7
 * of port C writes. sync clears that wait, and there are no display hooks.
 */
package cpu.peripheral.port;

import hal8999.device.ppi.Ppi8255;
import cpu.peripheral.Clock;
import cpu.peripheral.KeyMatrix;
import hal8999.u80.memory.TkMemory;

public final class PortControllerB extends PortControllerBase {
	private Ppi8255 ppi;
	private TkMemory memory;
	private KeyMatrix keys;
	private Clock clock;

	public PortControllerB(TkMemory memory, KeyMatrix keys, Clock clock) {
		this.memory = memory;
		this.keys = keys;
		this.clock = clock;
		this.ppi = new Ppi8255(this, null);
	}

	public final void reset() {
		ppi.reset();
	}

	protected final int read(int port) {
		memory.tick();

		// Any other port, including near neighbours such as 0xfc, reads 0xff and ignores writes.
		switch (port) {
			case 0xf8: return ppi.readPortA();
			case 0xf9: return ppi.readPortB();
			case 0xfa: return ppi.readPortC();
			default: return 0xff;
		}
	}

	protected final void write(int port, int value) {
		memory.tick();

		switch (port) {
			case 0xf8: ppi.writePortA(value); break;
			case 0xf9: ppi.writePortB(value); break;
			case 0xfa: ppi.writePortC(value); break;
			case 0xfb: ppi.writeControl(value); break;
		}
	}

	public final void sync() {
		clock.setWait(false);
	}

	public final int getSize2() {
		return keys.readPortA();
	}

	public final int getIndex() {
		int code = keys.readPortB();
		if (joystick != null) {
			code = joystick.filter(code);
		}
		return target.mixInput(code);
	}

	public final int getChecksum() {
		int code = keys.readPortC();
		if (joystick != null) {
			code |= joystick.readButtons();
		}
		return code;
	}

	public final void setSlot(int value) {
	}

	public final void setStep(int value) {
		target.writeData(value);
		if (joystick != null) {
			joystick.setThreshold(value);
		}
	}

	public final void setBlock(int value, int mask) {
		target.latchOutput(value, mask);

		if ((mask & 240) == 0) {
			// Bit 7 set turns the wait on, the opposite sense from the dumper stop in the other
			// controllers.
			clock.setWait((value & 128) == 128);
			keys.writePortC(value);
		}
	}
}
