/*
 * Models an interrupt request line with a pending flag, an enable flag and a bit set of requests,
 * each bit mapped to a fixed vector in priorities. interrupt raises bit 0. checkInterrupt reports
 * whether a request is both pending and enabled, and acknowledgeInterrupt then clears the lowest
 * set bit and returns its vector. In step mode every check re-arms the request.
 */
package cpu.peripheral;

import hal8999.editor.AppUtil;

public final class PriorityInterrupts extends Clock {
	private static final int bitMasks[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
	private static final int priorities[] = { 255, 247, 239, 231, 223, 215, 207, 199 };
	private boolean stepMode;
	private boolean pending;
	private boolean enabled;
	private int pendingBits;

	protected PriorityInterrupts() {
	}

	public PriorityInterrupts(int mode) {
		setStepMode(mode);
		reset();
	}

	public final void setStepMode(int mode) {
		// Step mode is on when bit 0 of mode is clear.
		boolean step = (mode & 0x01) == 0;
		AppUtil.logToggle("StepMode", step);
		stepMode = step;

		// Forget the previous request when switching out of step mode.
		if (!step) {
			pendingBits &= ~bitMasks[0];
			pending = pendingBits != 0;
		}
	}

	public final void setInterruptEnabled(boolean mask) {
	}

	public final void disable() {
		enabled = false;
	}

	public final void enable() {
		enabled = true;
	}

	public final void reset() {
		pending = false;
		pendingBits = 0;
		enabled = true;
	}

	public final void interrupt() {
		pending = true;
		pendingBits |= bitMasks[0];
	}

	public final boolean checkInterrupt() {
		boolean result = pending && enabled;
		// Outside step mode a check consumes the flag even while disabled, though the request bits
		// remain set.
		pending = stepMode;
		if (stepMode) {
			pendingBits |= bitMasks[0];
		}
		return result;
	}

	public final int acknowledgeInterrupt() {
		int index = 0;
		// Finds the lowest set bit. With no bit set the scan ends at 7, which clears bit 7 and
		// returns 199.
		for (int value = pendingBits; index < 7; index++, value >>>= 1) {
			if ((value & 1) == 1) {
				break;
			}
		}

		pendingBits &= ~bitMasks[index];
		pending = pendingBits != 0;
		return priorities[index];
	}

	public final int getPendingVector() {
		int index = 0;
		for (int value = pendingBits; index < 7; index++, value >>>= 1) {
			if ((value & 1) == 1) {
				break;
			}
		}

		return priorities[index];
	}
}
