/*
 * Gives the board a full 64K map in which each address reaches its own cell, reusing the TkMemory
 * loading sequence: initRom lays down the fill pattern and R_EX images, the BIOS images follow,
 * and the result is saved for power-on reset. Reads add ROM or RAM wait units and notify the
 * clock. Fetches record lastData for the ghost area at 0x300-0x3FF. Writes reach unprotected pages
 * 1-31 and 33-63, and always reach 0x8000-0x83FF.
 */
package hal8999.u80.memory;

import hal8999.device.CmuDumper;
import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;
import cpu.peripheral.Clock;

import java.util.Arrays;

public final class FullDecodeMemory extends TkMemory {

	public FullDecodeMemory(Machine2 config, int waitStates,
			int[] data, CmuDumper dumper, Clock mainClock) {
		super(data);
		/* One flag per 1K page; pages loaded from R_EX become write-protected. */
		protectedPages = new boolean[64];

		AppUtil.logEntry("Memory","FullDecode");
		// initRom loads R_EX only when protectedPages is non-null, so the allocation above has to
		// come first.
		initRom(config);
		loadBios(config,dumper,mainClock);
		backupMemory();
		setWaitStates(waitStates);
		reset(true);
	}


	protected final int readRaw(int index) {
		clock.onFetch();
		if (index<0x8000) {
			waitCycles += romWait;
			lastData = memory[index];
		} else {
			waitCycles += ramWait;
			lastData = memory[index];
		}
		return lastData;
	}

	protected final int read(int index) {
		clock.onAccess();
		if (index<0x8000) {
			waitCycles += romWait;
			// With no USR0 image, reads here return the last fetched byte and also store it in the
			// cell, so table views show what the CPU saw.
			if (index>=0x300 && index<0x400 && ghostMode) {
				return memory[index] = lastData;
			}
			return memory[index];
		} else {
			waitCycles += ramWait;
			return memory[index];
		}
	}

	protected final void write(int index, int dt) {
		clock.onAccess();
		waitCycles += ramWait;
		// index>>>10 is the 1K page 0-63, so 0x8400 gives 33. Unprotected pages 1-31 fall through
		// into the store at case 32, and page 32 itself is never checked.
		switch (index>>>10) {
		case 0:     // < ROM >
			return;
		case 1:     // < ROM EX >
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			if (protectedPages[index>>>10]) {
				return;
			}
		case 32:    // < RAM >
			memory[index] = dt;
			break;
		case 33:    // < RAM EX >
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
			if (protectedPages[index>>>10]) {
				return;
			}
			memory[index] = dt;
		}
	}

	public final int[] getRange(int first, int amount) {
		int[] out = Buffers.allocate(first,amount);
		System.arraycopy(memory,first,
			out,0,amount);
		return out;
	}

	/**
	 * Rows are {id, length, 1} and pair with getNames by position; the id picks the case in readAt
	 * and matches.
	 */
	public final int[][] getTables() {
		return new int[][] {
			{ 0, 0x10000, 1 },
			// ROM and user area below 0x8000
			{ 2,
				0x400, 1 },
			{ 4,
				0x7C00, 1 },
			// RAM and user area from 0x8000
			{ 3,
				0x400, 1 },
			{ 5,
				0x7C00, 1 },
		};
	}

	public final String[] getNames() {
		return new String[] {
			"TK-80  : Current Map",
			"TK-80  : ROM (0x0000-0x03FF)",
			"(user) : *** (0x0400-0x7FFF)",
			"TK-80  : RAM (0x8000-0x83FF)",
			"(user) : *** (0x8400-0xFFFF)"
		};
	}

	/**
	 * Returns the table's base address along with the copied data. Table 2 reaches the shared
	 * return 0, and unknown ids get a fixed fill.
	 */
	public final int readAt(int[] out, int tableId) {
		switch(tableId) {
		case 0:
			return copyAll(out,tableId==1);
		case 2:
			System.arraycopy(memory,0,
				out,0,out.length);
			break;
		case 4:
			System.arraycopy(memory,0x400,
			    out,0,out.length);
		    return 0x400;
		case 3:
			System.arraycopy(memory,0x8000,
				out,0,out.length);
			return 0x8000;
		case 5:
			System.arraycopy(memory,0x8400,
				out,0,out.length);
			return 0x8400;
		default:
			Arrays.fill(out,0xA5);
			break;
		}
		return 0;
	}

	protected final int copyAll(int[] out, boolean mask) {
		System.arraycopy(memory, 0,
			out, 0, out.length);
		return 0;
	}

	public final void writeAt(int[] in, int tableId) {
	}

	/**
	 * Copies src[start..] into memory at the table base plus start and returns false; table 0 goes
	 * through writeAll on the unfolded map.
	 */
	public final boolean matches(int tableId, int[] src, int start, int length) {
		switch (tableId) {
		case 0:
			return writeAll(src,start,length,
					tableId==1);
		case 2:
			System.arraycopy(src,start,
					memory,start,length);
			break;
		case 4:
			System.arraycopy(src,start,
					memory,start+0x400,length);
			break;
		case 3:
			System.arraycopy(src,start,
					memory,start+0x8000,length);
			break;
		case 5:
			System.arraycopy(src,start,
					memory,start+0x8400,length);
		}
		return false;
	}

	protected final boolean writeAll(int[] in, int start, int length, boolean ext) {
		// < out..limit: Buffer for whole map. >
		System.arraycopy(in, start,
			memory, start, length);
		return false;
	}

}
