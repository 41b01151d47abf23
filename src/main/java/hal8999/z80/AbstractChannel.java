/*
 * Abstract memory access channel: subclasses supply raw, normal and peek reads, writes, and batch
 * begin/end hooks, while loadImage forwards image loading to Buffers.
 */
package hal8999.z80;

public abstract class AbstractChannel {
	protected static final boolean loadImage(final String tag, final int[] mem, final int offset, final int length, final String path, final long skip) {
		return Buffers.loadImage(tag, mem, offset, length, path, skip);
	}

	protected abstract int readRaw(final int offset);

	protected abstract int read(final int offset);

	protected abstract int peek(final int offset);

	protected abstract void write(final int address, final int value);

	protected abstract void beginBatch();

	protected abstract void endBatch();
}
