/*
 * Models a map with ROM images at 0x0000-0x03FF and from 0x0800, plus one writable 1K RAM page at
 * 0x8000-0x83FF, addressed in full without folding. Each access notifies the clock given here and
 * adds ROM or RAM wait units. Tool tables expose the whole map, 8K from 0x0000 and the RAM page.
 */
package hal8999.u80.memory;

import hal8999.z80.Buffers;
import hal8999.panel.Machine2;
import cpu.peripheral.Clock;

import java.util.Arrays;

public final class Tk80aMemory extends TkMemory {

	public Tk80aMemory(Machine2 config, int waitStates, int[] memory, Clock plainClock) {
		super(memory);
		initRom(config);
		// loadBios, which stores the clock in the other maps, is not run here, so the clock is set
		// directly.
		this.clock = plainClock;
		// Slot 9 fills 0x0000-0x03FF, then slot 1 fills 7K from 0x0800. Both overwrite the pattern
		// initRom left, and backupMemory must follow them.
		loadImage("BIOS[R_8A]",memory,
			0<<10,1<<10,config.slotPaths[9],config.slotOffsets[9]);
		loadImage("BIOS[USR0]", memory,
			2<<10,7<<10,config.slotPaths[1],config.slotOffsets[1]);
		backupMemory();
		setWaitStates(waitStates);
		reset(true);
	}

	protected final int readRaw(int index) {
		clock.onFetch();
		if (index<0x8000) {
			waitCycles += romWait;
			return memory[index];
		} else {
			waitCycles += ramWait;
			return memory[index];
		}
	}

	protected final int read(int index) {
		clock.onAccess();
		if (index<0x8000) {
			waitCycles += romWait;
			return memory[index];
		} else {
			waitCycles += ramWait;
			return memory[index];
		}
	}

	/**
	 * Only 0x8000-0x83FF store data; 0x0100 or 0x8400 is dropped but still costs a RAM wait.
	 */
	protected final void write(int index, int dt) {
		clock.onAccess();
		waitCycles += ramWait;
		if (index<0x8000) {
			return;
		}
		if (index>0x83FF) {
			return;
		}
		memory[index] = dt;
	}

	public final int[] getRange(int first, int amount) {
		int[] out = Buffers.allocate(first,amount);
		System.arraycopy(memory,first,
			out,0,amount);
		return out;
	}

	public final int[][] getTables() {
		return new int[][] {
			{ 0, 0x10000, 1 },
			// ROM
			{ 2,
				0x2000, 1 },
			// RAM
			{ 3,
				0x400, 1 },
		};
	}

	public final String[] getNames() {
		return new String[] {
			"TK-80A : Current Map",
			"TK-80A : ROM",
			"TK-80A : RAM"
		};
	}

	/**
	 * Same tables as the base class, but the data is unfolded; table 3 returns base 0x8000.
	 */
	public final int readAt(int[] out, int tableId) {
		switch(tableId) {
		case 0:
			return copyAll(out,tableId==1);
		case 2:
			System.arraycopy(memory,0,
				out,0,out.length);
			break;
		case 3:
			System.arraycopy(memory,0x8000,
				out,0,out.length);
			return 0x8000;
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

	public final boolean matches(int tableId, int[] src, int start, int length) {
		switch (tableId) {
		case 0:
			return writeAll(src,start,length,
					tableId==1);
		case 2:
			System.arraycopy(src,start,
					memory,start,length);
			break;
		case 3:
			System.arraycopy(src,start,
					memory,start+0x8000,length);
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
