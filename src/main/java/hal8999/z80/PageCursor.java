/*
 * Cursor over a device's paged data areas. The constructor compacts the device's table layout into
 * groups that have pages. select loads one page into a lazily created buffer through the device
 * and records its base address. The first time a page is selected, its contents are copied into a
 * snapshot exposed as original. tryWrite asks the device to accept the buffer, and formatValue
 * renders it in dump, hex or device-specific formats.
 */
package hal8999.z80;

import hal8999.device.EmulatorControl;

public final class PageCursor {

	// 自身の実装デバイス
	public EmulatorControl device;

	// デバイス固有データ領域のテーブル情報
	private int[][] layout; 

	// 各データ領域のタイトル名
	public String[] names; 

	// ページデータ(配列)
	public int[][] pages; 

	// ページデータ(ポインタ)
	public int[] page;

	// 各ページグループの先頭行のインデックス
	public int[] groupRows;

	// 現在ページの先頭アドレス
	public int baseAddress;

	// 各ページグループの先頭ページの通し番号
	private int[] groupBases; 

	// 現在ページのテーブル番号
	public int tableId; 

	// 現在ページの通し番号
	public int index; 

	// グループ内のページ番号
	public int offset; 

	// 現在のグループ番号
	public int group; 

	// メモリイメージの整合性管理状況
	public boolean stale = true; 

	PageCursor(EmulatorControl device) {
		this.device = device;

		// 内容の構築
		layout = device.getTables();
		names = device.getNames();

		// The first pass counts groups with a positive page count (layout column 2) and their
		// total pages, skipping rows with zero or negative counts. If no row has pages, groupRows
		// is empty and the initial select(0, 0) throws.
		int g, p, n;
		for(g=0, p=0, n=0; g < layout.length; g++) {
			if(layout[g][2] <= 0) continue;
			n++;
			p += layout[g][2];
		}
		pages = new int[p][];
		pristinePages = new int[p][];
		groupRows = new int[n];
		groupBases = new int[n];
		// The second pass maps compact group n to its layout row and to its first flat page index.
		// For example, counts {2,0,3} give groupRows {0,2}, groupBases {0,2} and five pages, so
		// flatIndex(1,1) is 3.
		for(g=0, p=0, n=0; g < layout.length; g++) {
			if(layout[g][2] <= 0) continue;
			groupRows[n] = g;
			groupBases[n] = p;
			p += layout[g][2];
			n++;
		}
		// 開始位置移動
		select(0, 0); 
	}

	public final int flatIndex(final int group, int offset) {
		return groupBases[group] + offset; 
	}

	public final int count(final int group) { 
		return layout[groupRows[group]][2]; 
	}

	public final void select(final int group, final int offset) {
		// Layout columns are used as follows: 0 is the table id of the group's first page, 1 is
		// the page length in ints, and 2 is the page count. offset is not checked against the
		// count.
		final int[] lay = layout[groupRows[group]];
		final int id = groupBases[group] + offset;
		this.group = group;
		this.offset = offset;
		index = id;
		tableId = lay[0] + offset;
		// 対象ページに変更
		// データ用バッファ生成
		if(pages[id] == null) pages[id] = new int[lay[1]];
		page = pages[id];
		// reload runs on every selection, passing page to device.readAt and taking its return
		// value as baseAddress; stale is cleared afterwards.
		reload();
		stale = false;
		// 初回選択時の内容を保持
		if(pristinePages[id] == null) {
			pristinePages[id] = new int[page.length];
			System.arraycopy(page, 0, pristinePages[id], 0, page.length);
		}
		original = pristinePages[id];
	}

	public int[] original; // 初回選択時のページ内容

	public final void reload() {
		baseAddress = device.readAt(page, tableId);
	}

	public final boolean tryWrite(int start, int length) {
		// stale is cleared only when the device reports a match; on false it keeps its previous
		// value.
		if(device.matches(tableId, page, start, length)) {
			stale = false;
			return true;
		}
		return false;
	}

	private int[][] pristinePages; 

	public final int lookup(int[] buffer, String line, int mode) {
		return device.parseValues(buffer, line, mode);
	}

	public final String formatValue(int start, int length, int mode) {
		// Modes 0-5 use Buffers formatters with fixed widths: dump columns for mode 0, 8 for mode
		// 3, and 16 for modes 4 and 5. Any other mode is passed to the device.
		switch(mode) {
		case 0:
			return Buffers.formatDump(page, start, baseAddress, length, Buffers.dumpColumns);
		case 1:
			return Buffers.formatIntelHex(page, start, baseAddress, length);
		case 2:
			return Buffers.formatMotorolaS(page, start, baseAddress, length);
		case 3:
			return Buffers.formatSumDump(page, start, baseAddress, length, 8);
		case 4:
			return Buffers.formatData(page, start, baseAddress, length, 16);
		case 5:
			return Buffers.formatDb(page, start, baseAddress, length, 16);
		default:		
			return device.formatValues(page, start, baseAddress, length, mode);
		}
	}

	public final String formatValue(int start, int length, int mode, int columns) {
		// Only modes 3-5 honour the caller's column count; other modes fall back to the
		// fixed-width overload.
		switch(mode) {
		case 3:
			return Buffers.formatSumDump(page, start, baseAddress, length, columns);
		case 4:
			return Buffers.formatData(page, start, baseAddress, length, columns);
		case 5:
			return Buffers.formatDb(page, start, baseAddress, length, columns);
		default:
			return formatValue(start, length, mode);
		}
	}

}
