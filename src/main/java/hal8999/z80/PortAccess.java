/*
 * Abstract port I/O: read a value from a port, or write one.
 */
package hal8999.z80;

public abstract class PortAccess {
	protected abstract int read(final int port); // ポートからの取得

	protected abstract void write(final int port, final int value);  // ポートへの格納

}
