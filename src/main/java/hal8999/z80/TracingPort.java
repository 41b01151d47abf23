/*
 * Debug wrapper port that forwards each access, records the last port and value, and ORs that
 * port's bits from readMask or writeMask into changes; port numbers must lie in 0..255.
 */
package hal8999.z80;

final class TracingPort extends PortAccess {

	private PortAccess inner;

	int lastIndex, lastValue;
	
	final int[] readMask = new int[256], writeMask = new int[256];

	int changes;

	final String[][] readNames = new String[256][], writeNames = new String[256][];

	TracingPort(PortAccess inner) {this.inner = inner;}

	protected final int read(final int index) {
		final int value = inner.read(index);
		this.lastIndex = index;
		this.lastValue = value;
		changes |= readMask[index];
		return value;
	}

	protected final void write(final int index, final int value) {
		inner.write(index, value);
		this.lastIndex = index;
		this.lastValue = value;
		changes |= writeMask[index];
	}

}
