/*
 * Controller variant with mirrored PPI decoding and a dumper but no display hooks. Reads mix
 * key-matrix data with the joystick line and buttons, and writes pass to the target. A port C
 * write with a clear upper mask nibble stops the dumper when bit 7 is clear and updates the key
 * matrix. attachTarget must come before getIndex, setStep or setBlock.
 */
package cpu.peripheral.port;

import hal8999.device.CmuDumper;
import hal8999.device.ppi.Ppi8255;
import cpu.peripheral.KeyMatrix;
import hal8999.u80.memory.TkMemory;

public final class PortControllerC extends PortControllerBase {
	private Ppi8255 ppi;
	private TkMemory memory;
	private KeyMatrix keys;
	private CmuDumper dumper;

	public PortControllerC(TkMemory memory, KeyMatrix keys, CmuDumper dumper) {
		this.memory = memory;
		this.keys = keys;
		this.dumper = dumper;
		this.ppi = new Ppi8255(this, null);
	}

	public final void reset() {
		ppi.reset();
	}

	protected final int read(int port) {
		memory.tick();

		// Any port with bit 2 set, such as 0x04 to 0x07, reads 0xff, and register 3 also reads
		// 0xff.
		if ((port & 4) == 0) {
			switch (port & 3) {
				case 0: return ppi.readPortA();
				case 1: return ppi.readPortB();
				case 2: return ppi.readPortC();
				default: return 0xff;
			}
		} else {
			return 0xff;
		}
	}

	protected final void write(int port, int value) {
		memory.tick();

		if ((port & 4) == 0) {
			switch (port & 3) {
				case 0: ppi.writePortA(value); break;
				case 1: ppi.writePortB(value); break;
				case 2: ppi.writePortC(value); break;
				case 3: ppi.writeControl(value); break;
			}
		}
	}

	public final void sync() {
		dumper.reset();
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

	/**
	 * Buttons are OR-ed in, so they can only set bits of the key code, never clear them.
	 */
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
		// The joystick keeps only the low five bits as its threshold.
		if (joystick != null) {
			joystick.setThreshold(value);
		}
	}

	public final void setBlock(int value, int mask) {
		target.latchOutput(value, mask);

		if ((mask & 240) == 0) {
			dumper.setStopped((value & 128) == 0);
			keys.writePortC(value);
		}
	}
}
