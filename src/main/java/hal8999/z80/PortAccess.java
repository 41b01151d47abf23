package hal8999.z80;

public abstract class PortAccess {
	protected abstract int read(final int groupIndex); // ポートからの取得

	protected abstract void write(final int groupIndex, final int v);  // ポートへの格納

}
