/*
 * Emulates a paddle controller attached to a port controller, chosen by menu index. attach reads
 * that item's row in itemConfigs and does one of three things: it detaches, it installs the
 * paddles for threshold reads only, or it builds a period table and arms the timer. tick then
 * counts emulated ticks down and flips one input line each time the paddle-dependent period runs
 * out. filter splices that line into key-port data, and readButtons compares both paddles against
 * the threshold stored by setThreshold.
 */
package cpu.peripheral;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import cpu.peripheral.port.PortControllerBase;

public final class JoystickPort {
	/**
	 * The index order here matches itemConfigs and the index passed to attach.
	 */
	private static final String itemNames[] = {
		"== No Item ==",
		"Paddle x1 (PB2) [I/O:1979.9]",
		"Paddle x1 (PB7) [ASCII:1979.4]",
		"Paddle x2 (PB0-4,PC0-1) [マイコン応用プログラム集]"
	};
	//                        LOW    HIGH   MOVE   BIT
	private static final int itemConfigs[][] = {
		{ -1,    -1,    -1 },
		{ 0x1980, 0x28000, 0x00000, 2 },
		{ 0x8000, 0x70000, 0x00000, 7 },
		{ -1,    -1,    0x00000, -1 }
	};
	private int selectedItem;
	private EmulatorControl input;
	private int pressedBits;
	private int lineMask;
	/**
	 * A negative value means there is no timed line, so tick does nothing.
	 */
	private int counter = -1;
	private int table[];
	private int threshold;

	public static final OptionList createMenu() {
		return new OptionList(itemNames, 0);
	}

	public final void exit() {
		input = null;
	}

	public final int tick(int ticks) {
		if (counter < 0) {
			return ticks;
		} else if ((counter -= ticks) > 0) {
			return ticks;
		} else {
			// Toggle the line bit each time the paddle-dependent period elapses.
			pressedBits ^= lineMask;
			// Adding to the overshoot, rather than assigning, keeps the average period exact. The
			// paddle value must lie in 0..1023 to index the table.
			counter += table[input.getValueAt(0)];
			return ticks;
		}
	}

	public final void attach(PortControllerBase target, EmulatorControl paddles, int index) {
		if (index != selectedItem) {
			if (index != 0) {
				AppUtil.logRemoved("Joystick[DEV]", itemNames[index]);
			} else {
				AppUtil.logRemoved("Joystick[DEV]", null);
			}
		}

		selectedItem = index;
		input = paddles;

		int config[];
		if ((config = itemConfigs[index])[2] == -1) {
			pressedBits = 0;
			counter = -1;
			target.setJoystick(null);
			return;
		}

		// No timed line bit: the paddles are only read through readButtons().
		int lineBit;
		if ((lineBit = config[3]) == -1) {
			lineMask = 0;
			pressedBits = 0;
			counter = -1;
			target.setJoystick(this);
			return;
		}

		if (table == null) {
			table = new int[1024];
		}
		// Spreads LOW..HIGH linearly over 1024 entries. For item 2 the step is (0x70000 - 0x8000)
		// / 1024 = 416, so entry i is 32768 + 416 * i.
		int values[] = table;
		int low = config[0];
		double step = (double)(config[1] - low) / values.length;
		for (int i = 0; i < values.length; i++) {
			values[i] = (int)(low + step * i);
		}
		lineMask = 1 << lineBit;
		pressedBits = 0;
		// Zero makes the first tick toggle the line at once.
		counter = 0;
		target.setJoystick(this);
	}

	public final int filter(int code) {
		// For example, lineMask 0x04, pressedBits 0 and code 0xFF give 0xFB.
		return (code & ~lineMask) | pressedBits;
	}

	public final void setThreshold(int value) {
		threshold = value & 31;
	}

	public final int readButtons() {
		if (lineMask != 0) {
			return 0;
		}

		// Shifting by 5 maps 0..1023 to 0..31, the range of threshold. A value of 600 gives 18,
		// which is below a threshold of 20, so bit 0 stays clear.
		int x = input.getValueAt(0) >>> 5;
		int y = input.getValueAt(1) >>> 5;
		return (x < threshold ? 0 : 1) | (y < threshold ? 0 : 2);
	}
}
