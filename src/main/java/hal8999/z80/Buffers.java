/*
 * Holds the debugger flags for up to two CPUs, plus static loaders and formatters for memory
 * images. The CPU thread calls hasWork, step and isDone while running, and onParked when parked.
 * UI actions such as checkParked, needsPause, debugStep and restart set the suspended, done,
 * breakRequest and resumed flags that those calls read. loadBreakFile fills the decoder's address
 * and port masks from a .dbg file, and the static methods convert between an int array and .bin,
 * Intel HEX, Motorola S and dump text, returning the range they loaded.
 */
package hal8999.z80;

import hal8999.asm.DumpConverter;
import hal8999.device.EmulatorControl;
import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * デバッガ本体と、メモリイメージの読み込み・書き出し。
 * The engine owns the CPU while it is debugged: Tk80Machine steps it through step()/isDone(),
 * Peripheral asks it whether the CPU thread is held (pause or break), and the monitor and tracer
 * windows listen to it (notifyChange = run, setLevel = break, release = pause, finish = memory
 * reloaded).
 */
public final class Buffers {

	/**
	 * Indexed by CPU id for the log lines written in onParked and restart.
	 */
	public static final String[] deviceNames = { "CPU #1", "CPU #2" };

	// Memory Dump の1行のバイト数
	static final int dumpColumns = 16;

	/**
	 * Slot 0 holds the constructor's CPU and slot 1 stays null here, so every loop over cpus skips
	 * null slots.
	 */
	private final AbstractProcessor[] cpus;
	private final EmulatorControl bus;
	private final String name;
	private final String label;
	private PageCursor memory;
	private final ArrayList<EmulatorControl> listeners = new ArrayList<EmulatorControl>();

	private final boolean[] debugModes = new boolean[2]; // 次の restart で適用するデバッグ状態
	private boolean restartPending;
	private boolean suspended; // CPU スレッドを止めたままにする (一時停止・ブレーク)
	private boolean done; // ブレークで実行ループを抜ける
	private boolean breakRequest; // 一時停止要求をデバッガの停止に変える
	private boolean resumed; // 再開を次の hasWork で通知する
	private boolean held; // 一時停止を通知済み
	/**
	 * Index of the CPU that debugStep and loadBreakFile act on; selectCpu only accepts a non-null
	 * slot.
	 */
	private int selected;
	private String status; // 読み込んだ .dbg

	public Buffers(AbstractProcessor cpu, EmulatorControl bus, String name, String label) {
		cpus = new AbstractProcessor[] { cpu, null };
		this.bus = bus;
		this.name = name;
		this.label = label;
		// 通常の入出力で開始する
		cpu.setLimit(-1);
	}

	/**
	 * A resume set by checkParked, debugStep or restart is reported to listeners once here, and it
	 * also clears held so that the next pause is reported again.
	 */
	public final boolean hasWork() {
		if (resumed) {
			resumed = false;
			held = false;
			for (EmulatorControl l : listeners) l.notifyChange();
		}
		// True while any CPU has useDecoder set.
		for (AbstractProcessor cpu : cpus)
			if (cpu != null && cpu.useDecoder) return true;
		return false;
	}

	public final int step() {
		final AbstractProcessor cpu = cpus[0];
		final int cycles = cpu.getCount();
		// getCount runs first, so the cycles are counted even when toggle then reports a stop; the
		// stop consumes the pause request and sets both done and suspended, so isDone ends the
		// loop and the thread stays held.
		if (cpu.toggle(breakRequest)) {
			breakRequest = false;
			done = suspended = true;
		}
		return cycles;
	}

	public final boolean isDone() {
		return done;
	}

	public final void finish() {
		// Marks the page view stale so it reads memory again after a reload.
		if (memory != null) memory.stale = true;
		for (EmulatorControl l : listeners) l.finish();
	}

	public final boolean reset() {
		done = false;
		// 停止中の CPU はリセット後の PC で停止し直す
		for (AbstractProcessor cpu : cpus)
			if (cpu != null && cpu.getPosition() >= 0) cpu.decoder.position = cpu.pc;
		finish();
		// Tells the caller whether the CPU remains held after the reset.
		return suspended;
	}

	public final boolean isSuspended() {
		return suspended;
	}

	public final void onParked() {
		final AbstractProcessor cpu = cpus[0];
		if (memory != null) memory.stale = true;
		// A pause that arrived while parked becomes a debugger stop through toggle(true), which
		// may or may not report a stop.
		if (breakRequest) {
			breakRequest = false;
			// デバッグ中の一時停止はその場での停止にする
			if (cpu.toggle(true)) done = true;
		}
		// A stop takes precedence: the status line and setLevel with the CPU command are reported.
		// Otherwise a suspension that has not yet been reported gets exactly one release; held
		// prevents repeats until hasWork clears it.
		if (done) {
			done = false;
			held = true;
			AppUtil.logStatusLine(9, deviceNames[cpu.getId()], label + cpu.getPath(), true);
			for (EmulatorControl l : listeners) l.setLevel(cpu.getCommand());
		} else if (suspended && !held) {
			held = true;
			for (EmulatorControl l : listeners) l.release();
		}
	}

	/**
	 * Pause/Run while the CPU thread is parked (an open menu): a running CPU stays held,
	 * a held one runs on.
	 */
	public final boolean checkParked() {
		// If not suspended, the CPU is held and the pause is reported at once (returns true). If
		// suspended, every CPU with useDecoder gets limit -1 and the resume is reported by the
		// next hasWork (returns false).
		if (!suspended) {
			suspended = held = true;
			for (EmulatorControl l : listeners) l.release();
			return true;
		}
		for (AbstractProcessor cpu : cpus)
			if (cpu != null && cpu.useDecoder) cpu.setLimit(-1);
		suspended = done = false;
		resumed = true;
		return false;
	}

	/** Pause while the CPU runs: hold it (a debugged CPU stops where it is). */
	public final boolean needsPause() {
		// Only a CPU with useDecoder gets a break request, which step or onParked turns into a
		// stop at the current instruction; otherwise the thread is only held.
		breakRequest = cpus[0].useDecoder;
		suspended = true;
		return true;
	}

	/**
	 * Debug.step=n: 0 = one instruction (a running CPU stops at the next one), 1 = up to the
	 * next instruction (over a CALL), 2 = up to the return address on the stack, 3 = up to the
	 * next break.
	 * @return the paused state
	 */
	public final boolean debugStep(int n) {
		final AbstractProcessor cpu = cpus[selected];
		// Without useDecoder, stepping does nothing and only the paused state is returned.
		if (!cpu.useDecoder) return suspended;
		// While running, only n == 0 acts, arming a stop at the next instruction with limit -2;
		// any other n is ignored.
		if (!suspended) {
			if (n == 0) cpu.setLimit(-2);
			return false;
		}
		int limit;
		switch (n) {
		case 0:
			limit = -2;
			break;
		case 1:
			// pc plus the value disassembleOne returns for the instruction at pc, wrapped to 16
			// bits: a 3-byte CALL at 0xFFFE gives limit 0x0001.
			limit = Disassembler8080.disassembleOne(new StringBuffer(), bus.getRange(cpu.pc, 3), 0, cpu.pc,
					false) + cpu.pc & 0xffff;
			break;
		case 2:
			final int[] top = bus.getRange(cpu.sp, 2);
			// The word at SP, low byte first: the bytes 0x34, 0x12 give 0x1234.
			limit = top[0] | top[1] << 8;
			break;
		default:
			limit = -1;
			break;
		}
		cpu.setLimit(limit);
		// Clearing both flags lets the thread run, and resumed has the next hasWork notify
		// listeners.
		suspended = done = false;
		resumed = true;
		return false;
	}

	/** The paused state ("Mixer="; the media's isReady is always false). */
	public final boolean accept(boolean hold) {
		return suspended;
	}

	/** Register trace of every debugged step. */
	public final void setEnabled(boolean enabled) {
		for (AbstractProcessor cpu : cpus)
			if (cpu != null) cpu.setEnabled2(enabled);
	}

	/**
	 * Loads the .dbg break file (null unloads it). Lines: NAME [hex address or from-to] [port
	 * names...], NAME being IM:0, IM:1, M1, MR, MW, PC, IN or OT; a memory name (MAIN=) and
	 * '//' comments are skipped.
	 * @return the file, or null when it was not accepted
	 */
	public final File loadBreakFile(File file) {
		// Breaks apply to the selected CPU's decoder.
		final String tag = name + "[DBG]";
		final AbstractProcessor cpu = cpus[selected];
		final Disassembler8080 d = cpu.decoder;
		// Old breaks are cleared first, so a null or failed load leaves none set.
		clearBreaks(d);
		status = null;
		if (file == null) {
			AppUtil.logRemoved(tag, null);
			cpu.commit();
			return null;
		}
		// A directory is refused and returns null with the breaks already cleared.
		if ((file = AppUtil.checkExistingFile(tag, file)).isDirectory()) return null;
		AppUtil.logInputFile(tag, file);
		BufferedReader reader = null;
		String line = null;
		int lineNo = 0;
		try {
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), AppUtil.readEncodingOrDefault(file)));
			while ((line = reader.readLine()) != null) {
				lineNo++;
				final StringTokenizer st = new StringTokenizer(line, " \t");
				if (!st.hasMoreTokens()) continue;
				final String key = st.nextToken();
				// Blank lines, // comments, and any token the bus finds as a name are skipped.
				if (key.startsWith("//") || bus.findName(key) >= 0) continue;
				int from = -1, to = -1;
				if (st.hasMoreTokens()) {
					final String range = st.nextToken();
					final int p = range.indexOf('-');
					// A 'from-to' range is split at '-', and a single address sets both ends:
					// 'C000-C0FF' marks 256 addresses, '8000' marks one; both are read as hex.
					from = Integer.parseInt(p < 0 ? range : range.substring(0, p), 16);
					to = p < 0 ? from : Integer.parseInt(range.substring(p + 1), 16);
				}
				// lookup maps the key to a type; port types (6 and up) are limited to 0xFF and the
				// rest to 0xFFFF, and a reversed range is rejected.
				final int type = cpu.lookup(key, from);
				if (type < 0 || from > to || to > (type >= 6 ? 0xff : 0xffff))
					throw new AppException(tag, "Illegal Line", "Line(" + lineNo + ") : " + line);
				// Each type owns one bit, 1 << type, so types that share a mask array stay apart.
				final int bit = 1 << type;
				switch (type) {
				case 0:
				case 1:
					// Interrupt breaks take no address; only the bit in interruptMask is set.
					d.interruptMask |= bit;
					break;
				case 2:
					mark(d.codeReader.readRawMask, from, to, bit);
					break;
				case 3:
					mark(d.codeReader.readMask, from, to, bit);
					break;
				case 4:
					mark(d.codeReader.writeMask, from, to, bit);
					break;
				case 5:
					mark(d.codeReader.pcMask, from, to, bit);
					break;
				default:
					// Type 6 marks port reads and any higher type marks port writes; the remaining
					// tokens name the ports of the range for table type - 6 (0 for read, 1 for
					// write).
					mark(type == 6 ? d.portReader.readMask : d.portReader.writeMask, from, to, bit);
					if (st.hasMoreTokens()) {
						final String[] names = new String[st.countTokens()];
						for (int i = 0; i < names.length; i++) names[i] = st.nextToken();
						cpu.setLabelsAt(type - 6, from, to, names);
					}
					break;
				}
			}
		} catch (IOException e) {
			AppUtil.warnException(tag, e);
			file = null;
		} catch (NumberFormatException e) {
			// Bad hex is reported together with the line number and text it came from.
			AppUtil.warnException(tag, new AppException(tag, e, "Line(" + lineNo + ") : " + line));
			file = null;
		} catch (AppException e) {
			AppUtil.warnException(tag, e);
			file = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					AppUtil.exitOnException(tag, e);
				}
			}
		}
		// Any failure clears the partial marks, so a file is applied fully or not at all; status
		// keeps only the name of a file that loaded.
		if (file == null) clearBreaks(d);
		else status = file.getName();
		cpu.commit();
		return file;
	}

	private static void clearBreaks(Disassembler8080 d) {
		Arrays.fill(d.codeReader.readRawMask, 0);
		Arrays.fill(d.codeReader.readMask, 0);
		Arrays.fill(d.codeReader.writeMask, 0);
		Arrays.fill(d.codeReader.pcMask, 0);
		Arrays.fill(d.portReader.readMask, 0);
		Arrays.fill(d.portReader.writeMask, 0);
		Arrays.fill(d.portReader.readNames, null);
		Arrays.fill(d.portReader.writeNames, null);
		d.interruptMask = 0;
	}

	private static void mark(int[] mask, int from, int to, int bit) {
		// Inclusive at both ends, and bits are OR-ed, so overlapping lines add together.
		for (int i = from; i <= to; i++) mask[i] |= bit;
	}

	public final String getStatus() {
		return status;
	}

	/** Switches the debugger of CPU type; restart() applies it while the CPU thread is parked. */
	public final boolean toggle(int type, boolean flag) {
		// Out-of-range or empty slots are refused with false.
		if (type >= cpus.length || cpus[type] == null) return false;
		debugModes[type] = flag;
		// A restart is flagged only when the wanted mode differs from isBusy; if the choice is
		// switched back before restart, restart simply finds nothing to change.
		if (flag != cpus[type].isBusy()) restartPending = true;
		return flag;
	}

	public final boolean isRestartPending() {
		return restartPending;
	}

	public final void restart() {
		restartPending = false;
		for (int i = 0; i < cpus.length; i++) {
			final AbstractProcessor cpu = cpus[i];
			// CPUs already in the wanted mode are left alone.
			if (cpu == null || cpu.isBusy() == debugModes[i]) continue;
			AppUtil.logToggle(deviceNames[i] + "[DEBUG]", debugModes[i]);
			cpu.setDebug(debugModes[i]);
			// The limit returns to -1 in both directions.
			cpu.setLimit(-1);
			// Turning the debugger off also releases a held CPU and reports the resume through the
			// next hasWork.
			if (!debugModes[i] && suspended) {
				// デバッガを外すと停止も解く
				suspended = done = false;
				resumed = true;
			}
		}
	}

	public final void selectCpu(int index) {
		// Invalid or empty indexes leave the selection unchanged.
		if (index >= 0 && index < cpus.length && cpus[index] != null) selected = index;
	}

	public final void setNames(int index, String[] names) {
		if (index < cpus.length && cpus[index] != null) cpus[index].setLabels(names);
	}

	public final void addListener(EmulatorControl listener) {
		listeners.add(listener);
	}

	public final EmulatorControl getCpu(int index) {
		// Returns null for an index past the array.
		return index < cpus.length ? cpus[index] : null;
	}

	public final PageCursor getMemory() {
		// The page view is created on first use and reused; finish and onParked mark it stale.
		if (memory == null) memory = new PageCursor(bus);
		return memory;
	}

	/**
	 * Loads length bytes of the file at path into mem[offset..], after skipping skip bytes. A
	 * missing file leaves mem as it is and is reported under a tag; a null tag reads quietly.
	 * @return true when the file was read
	 */
	public static boolean loadImage(String tag, int[] mem, int offset, int length, String path, long skip) {
		if (path == null) return false;
		// A null tag skips the existence check and logging, so a missing file just returns false.
		final File file = tag == null ? new File(path).getAbsoluteFile()
				: AppUtil.checkExistingFile(tag, new File(path).getAbsoluteFile());
		if (!file.isFile()) return false;
		if (tag != null) AppUtil.logInputFile(tag, file);
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// skip may move fewer bytes than asked, so the loop repeats until everything is
			// skipped or a call makes no progress.
			for (long n; skip > 0 && (n = in.skip(skip)) > 0;) skip -= n;
			// A short file stops early without error and still returns true, and entries of mem
			// past the data keep their old values.
			for (int i = 0, c; i < length && (c = in.read()) >= 0; i++) mem[offset + i] = c;
		} catch (IOException e) {
			AppUtil.warnException(tag, e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					AppUtil.exitOnException(tag, e);
				}
			}
		}
		return true;
	}

	public static int[] allocate(int address, int count) {
		return new int[count];
	}

	/** .bin: the file's bytes from data[0]. @return start | length << 16 */
	public static int loadBin(String tag, int[] data, int base, File file) {
		if ((file = AppUtil.checkExistingFile(tag, file)).isDirectory()) return 0;
		AppUtil.logInputFile(tag, file);
		InputStream in = null;
		int n = 0;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// Bytes go into data from index 0 regardless of base; bytes beyond data.length stop
			// the read with a warning and keep what fit.
			for (int c; (c = in.read()) >= 0; n++) {
				if (n == data.length) {
					AppUtil.warn(tag, "Out of Range");
					break;
				}
				data[n] = c;
			}
		} catch (IOException e) {
			AppUtil.warnException(tag, e);
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					AppUtil.exitOnException(tag, e);
				}
			}
		}
		// The range is 0 to n - 1, so an empty file passes an end of -1.
		return AppUtil.encodeRange(tag, 0, n - 1);
	}

	/** Intel HEX. @return start | length << 16 of data[] (the file's addresses less base) */
	public static int loadIntelHex(String tag, int[] data, int base, File file) {
		return loadRecords(tag, data, base, file, ':');
	}

	/** Motorola S. @return start | length << 16 */
	public static int loadMotorolaS(String tag, int[] data, int base, File file) {
		return loadRecords(tag, data, base, file, 'S');
	}

	/** Hex dump (.dmp) as read by DumpConverter. @return start | length << 16 */
	public static int loadDump(String tag, int[] data, int base, File file) {
		if ((file = AppUtil.checkExistingFile(tag, file)).isDirectory()) return 0;
		AppUtil.logInputFile(tag, file);
		final int[] codes = new int[0x10000];
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			DumpConverter.convertDump(codes, reader);
		} catch (IOException e) {
			AppUtil.warnException(tag, e);
			return 0;
		} catch (AppException e) {
			AppUtil.warnException(tag, e);
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					AppUtil.exitOnException(tag, e);
				}
			}
		}
		// range holds the lowest index, the highest index, and the count of bytes that fell
		// outside data; the lowest starts at 0xFFFF so the first store lowers it.
		final int[] range = { 0xffff, 0, 0 };
		for (int a = 0; a < codes.length; a++)
			if (codes[a] >= 0) store(data, a - base, codes[a], range);
		if (range[2] != 0) AppUtil.warn(tag, "Out of Range");
		return AppUtil.encodeRange(tag, range[0], range[1]);
	}

	private static void store(int[] data, int index, int value, int[] range) {
		// Out-of-range bytes are counted rather than stored, and they do not widen the range.
		if (index < 0 || index >= data.length) {
			range[2]++;
			return;
		}
		data[index] = value;
		if (range[0] > index) range[0] = index;
		if (range[1] < index) range[1] = index;
	}

	private static int loadRecords(String tag, int[] data, int base, File file, char mark) {
		if ((file = AppUtil.checkExistingFile(tag, file)).isDirectory()) return 0;
		AppUtil.logInputFile(tag, file);
		final int[] range = { 0xffff, 0, 0 };
		BufferedReader reader = null;
		String line = null;
		int lineNo = 0;
		try {
			reader = new BufferedReader(new FileReader(file));
			read: while ((line = reader.readLine()) != null) {
				lineNo++;
				final String s = line.trim();
				if (s.length() == 0) continue;
				// Intel lines are a ':' plus hex pairs, so their length is odd; S lines are 'S', a
				// type digit and hex pairs, so their length is even.
				if (s.charAt(0) != mark || (s.length() & 1) != (mark == ':' ? 1 : 0))
					throw new AppException(tag, "Illegal Format", "Line(" + lineNo + ") : " + line);
				final int skip = mark == ':' ? 1 : 2;
				final int[] b = new int[(s.length() - skip) >> 1];
				int sum = 0;
				for (int i = 0; i < b.length; i++)
					sum += b[i] = Integer.parseInt(s.substring(skip + i * 2, skip + i * 2 + 2), 16);
				int address, from, to;
				if (mark == ':') {
					// :LL AAAA TT data.. CC (合計が0)
					if (b.length < 5 || b[0] + 5 != b.length || (sum & 0xff) != 0)
						throw new AppException(tag, "Check Sum Error", "Line(" + lineNo + ") : " + line);
					// Record type 1 ends the file, and types other than 0 carry no data and are
					// skipped.
					if (b[3] == 1) break read;
					if (b[3] != 0) continue;
					// For example, ':0300300002337A1E' has 3 data bytes at 0x0030 in b[4..6], and
					// its bytes add to 0x100, whose low byte is 0.
					address = b[1] << 8 | b[2];
					from = 4;
					to = 4 + b[0];
				} else {
					// Sn LL address data.. CC (合計が0xFF)
					final int type = s.charAt(1) - '0';
					if (b.length < 2 || b[0] + 1 != b.length || (sum & 0xff) != 0xff)
						throw new AppException(tag, "Check Sum Error", "Line(" + lineNo + ") : " + line);
					// S7 to S9 end the file; only S1 to S3 carry data, with 2, 3 or 4 address
					// bytes.
					if (type >= 7 && type <= 9) break read;
					if (type < 1 || type > 3) continue;
					address = 0;
					// The address bytes follow the count byte b[0], big-endian: an S1 record reads
					// b[1] and b[2].
					for (int i = 1; i <= type + 1; i++) address = address << 8 | b[i];
					from = type + 2;
					// The last byte is the checksum, and the exclusive end leaves it out.
					to = b.length - 1;
				}
				// Each data byte goes to the next address, rebased by base.
				for (int i = from; i < to; i++) store(data, address++ - base, b[i], range);
			}
		} catch (IOException e) {
			AppUtil.warnException(tag, e);
			return 0;
		} catch (NumberFormatException e) {
			AppUtil.warnException(tag, new AppException(tag, e, "Line(" + lineNo + ") : " + line));
			return 0;
		} catch (AppException e) {
			AppUtil.warnException(tag, e);
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					AppUtil.exitOnException(tag, e);
				}
			}
		}
		if (range[2] != 0) AppUtil.warn(tag, "Out of Range");
		return AppUtil.encodeRange(tag, range[0], range[1]);
	}

	/** Memory dump: address and columns bytes a line. */
	public static String formatDump(int[] d, int start, int base, int length, int columns) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i += columns) {
			// base + start labels the first line, so the dump shows bus addresses while indexes
			// into d begin at start.
			sb.append(AppUtil.toHexBytes(base + start + i, 2)).append(" :");
			// The last line stops at length and may be short.
			for (int j = i; j < i + columns && j < length; j++) sb.append(' ').append(AppUtil.toHexBytes(d[start + j], 1));
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Intel HEX, 16 bytes a record. */
	public static String formatIntelHex(int[] d, int start, int base, int length) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i += 16) {
			final int n = Math.min(16, length - i), address = base + start + i & 0xffff;
			// The sum starts with the count and both address bytes; record type 00 adds nothing.
			int sum = n + (address >>> 8) + address;
			sb.append(':').append(AppUtil.toHexBytes(n, 1)).append(AppUtil.toHexBytes(address, 2)).append("00");
			for (int j = 0; j < n; j++) {
				sum += d[start + i + j];
				sb.append(AppUtil.toHexBytes(d[start + i + j], 1));
			}
			// The negated sum, written as one byte, makes the record add to 0 modulo 256: a sum of
			// 0xE2 gives 0x1E.
			sb.append(AppUtil.toHexBytes(-sum, 1)).append('\n');
		}
		// Every output ends with the type-01 end record.
		return sb.append(":00000001FF\n").toString();
	}

	/** Motorola S1 records, 16 bytes a record. */
	public static String formatMotorolaS(int[] d, int start, int base, int length) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i += 16) {
			final int n = Math.min(16, length - i), address = base + start + i & 0xffff;
			// The count byte is n + 3, covering two address bytes and the checksum.
			int sum = n + 3 + (address >>> 8) + address;
			sb.append("S1").append(AppUtil.toHexBytes(n + 3, 1)).append(AppUtil.toHexBytes(address, 2));
			for (int j = 0; j < n; j++) {
				sum += d[start + i + j];
				sb.append(AppUtil.toHexBytes(d[start + i + j], 1));
			}
			// The one's complement makes the record add to 0xFF, as loadRecords checks.
			sb.append(AppUtil.toHexBytes(~sum, 1)).append('\n');
		}
		// Every output ends with an S9 end record.
		return sb.append("S9030000FC\n").toString();
	}

	/**
	 * Hex dump with a sum column, as DumpConverter reads it: 16 columns sum the data only (I/O
	 * style), other widths add the address bytes (ASCII style).
	 */
	public static String formatSumDump(int[] d, int start, int base, int length, int columns) {
		final StringBuffer sb = new StringBuffer("ADRS :");
		for (int j = 0; j < columns; j++) sb.append(" +").append(AppUtil.toHexDigits(j, 1));
		sb.append(" : SUM\n").append(AppUtil.repeatChar('-', 6 + columns * 3 + 5)).append('\n');
		for (int i = 0; i < length; i += columns) {
			final int address = base + start + i & 0xffff;
			// With 16 columns only the data is summed; otherwise both address bytes are added
			// first, so 0x8010 contributes 0x80 + 0x10 to the printed low byte.
			int sum = columns == 16 ? 0 : (address >>> 8) + address;
			sb.append(AppUtil.toHexBytes(address, 2)).append(" :");
			for (int j = i; j < i + columns && j < length; j++) {
				sum += d[start + j];
				sb.append(' ').append(AppUtil.toHexBytes(d[start + j], 1));
			}
			sb.append(" : ").append(AppUtil.toHexBytes(sum, 1)).append('\n');
		}
		return sb.toString();
	}

	/** BASIC DATA lines, decimal. */
	public static String formatData(int[] d, int start, int base, int length, int columns) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i += columns) {
			sb.append("DATA ");
			// Values are printed in decimal and separated by commas, with no address.
			for (int j = i; j < i + columns && j < length; j++) sb.append(j > i ? "," : "").append(d[start + j]);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Assembler DB lines after an ORG. */
	public static String formatDb(int[] d, int start, int base, int length, int columns) {
		// ORG gets the bus address of the first byte, wrapped to 16 bits.
		final StringBuffer sb = new StringBuffer("\tORG\t").append(number(base + start & 0xffff, 2)).append('\n');
		for (int i = 0; i < length; i += columns) {
			sb.append("\tDB\t");
			for (int j = i; j < i + columns && j < length; j++) sb.append(j > i ? "," : "").append(number(d[start + j], 1));
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String number(int value, int bytes) {
		final String s = AppUtil.toHexBytes(value, bytes);
		// A leading 0 keeps a hex number that starts with A to F from being read as a name: FF
		// becomes 0FFH, while 12 becomes 12H.
		return (s.charAt(0) > '9' ? "0" : "") + s + "H";
	}
}
