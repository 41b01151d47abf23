package hal8999.z80;

public abstract class AbstractChannel {
	protected static final boolean decodeRecord(final String tablePath, final int[] buffer, final int metaIndex, final int fileIndex, final String previous, final long marked) {
		return Buffers.checkRecord(tablePath, buffer, metaIndex, fileIndex, previous, marked);
	}

	protected abstract int readRaw(final int offset);

	protected abstract int read(final int offset);

	protected abstract int peek(final int offset);

	protected abstract void write(final int dest, final int width);

	protected abstract void beginBatch();

	protected abstract void endBatch();
}
