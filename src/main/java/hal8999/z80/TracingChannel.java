/*
 * Debug wrapper channel that forwards every access to an inner channel, then logs the address and
 * value at pos and ORs per-address watch bits into changes.
 */
package hal8999.z80;

final class TracingChannel extends AbstractChannel {

	private AbstractChannel inner;

	/**
	 * The logs hold 16 entries, and pos advances on each access and on replay but is never reset
	 * here, so the owner must reset it before all 16 are used.
	 */
	final int[] addressLog = new int[0x10];
	final int[] dataLog = new int[0x10];
	int pos;

	/**
	 * Masks are indexed by 16-bit address, so offsets must lie in 0..0xFFFF; peek shares readMask
	 * with read.
	 */
	final int[] readRawMask = new int[0x10000];	
	final int[] readMask = new int[0x10000];
	final int[] writeMask = new int[0x10000];
	final int[] pcMask = new int[0x10000];

	int changes;

	TracingChannel(AbstractChannel inner) {this.inner = inner;}

	/**
	 * Returns logged values in access order, starting from pos.
	 */
	final int replay() {return dataLog[pos++];}

	protected final int readRaw(final int offset) {
		final int value = inner.readRaw(offset);
		// デバッグ用拡張処理
		addressLog[pos] = offset;
		dataLog[pos++] = value;
		changes |= readRawMask[offset];
		return value;
	}

	protected final int read(final int offset) {
		final int value = inner.read(offset);
		// デバッグ用拡張処理
		addressLog[pos] = offset;
		dataLog[pos++] = value;
		changes |= readMask[offset];
		return value;
	}

	protected final int peek(final int offset) {
		final int value = inner.peek(offset);
		// デバッグ用拡張処理
		addressLog[pos] = offset;
		dataLog[pos++] = value;
		changes |= readMask[offset];
		return value;
	}

	protected final void write(final int address, final int value) {
		inner.write(address, value);
		// デバッグ用拡張処理
		addressLog[pos] = address;
		dataLog[pos++] = value;
		changes |= writeMask[address];
	}

	protected final void beginBatch() {inner.beginBatch();}

	protected final void endBatch() {inner.endBatch();}

}
