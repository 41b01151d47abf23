/*
 * Models a map with 8K of ROM images at 0x0000-0x1FFF and one writable 1K RAM page at
 * 0x8000-0x83FF, addressed without folding. None of its access methods calls the clock and the
 * constructor never sets one, so accesses only add wait units for takeWaitCycles. Assembly for
 * sets 6 and 7 uses 8085 assemblers created on first use; other sets fall back to TkMemory.
 */
package hal8999.u80.memory;

import hal8999.asm.Intel8085Mnemonic;
import hal8999.asm.Intel8085Mnemonics;
import hal8999.z80.Buffers;
import hal8999.panel.Machine2;

import java.io.File;
import java.util.Arrays;

public final class Tk85Memory2 extends TkMemory {

	public Tk85Memory2(Machine2 config, int waitStates, int[] memory) {
		super(memory);
		initRom(config);
		// Slot 10 fills 0x0000-0x07FF and slot 1 fills 0x0800-0x1FFF over the initRom pattern.
		// R_EX is skipped because protectedPages stays null.
		loadImage("BIOS[R_85]",memory,
				0<<10,2<<10,config.slotPaths[10],config.slotOffsets[10]);
		loadImage("BIOS[USR0]", memory, 2<<10,6<<10,
				config.slotPaths[1],config.slotOffsets[1]);
		backupMemory();
		setWaitStates(waitStates);
		reset(true);
	}

	/**
	 * Counts one RAM wait; beginBatch does the same and endBatch adds nothing.
	 */
	public final void tick() {
		waitCycles += ramWait;
	}

	protected final int readRaw(int index) {
		if (index<0x8000) {
			waitCycles += romWait;
			return memory[index];
		} else {
			waitCycles += ramWait;
			return memory[index];
		}
	}

	protected final int read(int index) {
		if (index<0x8000) {
			waitCycles += romWait;
			return memory[index];
		} else {
			waitCycles += ramWait;
			return memory[index];
		}
	}

	/**
	 * Returns the stored cell directly and adds no wait units, where the base version returns 0.
	 */
	protected final int peek(int address) {
		return memory[address];
	}

	protected final void beginBatch() {
		waitCycles += ramWait;
	}

	/**
	 * Only 0x8000-0x83FF take data: 0x83FF is stored and 0x8400 is dropped, both after the RAM
	 * wait.
	 */
	protected final void write(int index, int dt) {
		waitCycles += ramWait;
		if (index<0x8000) {
			return;
		}
		if (index>0x83FF) {
			return;
		}
		memory[index] = dt;
	}

	protected final void endBatch() {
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
			"TK-85 : Current Map",
			"TK-85 : ROM",
			"TK-85 : RAM"
		};
	}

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

	public final void writeAt(int[] in, int tableId) {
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

    /**
     * Sets 6 and 7 assemble the file into buffer at bias, sharing their assembler with
     * parseValues. Any other set reaches the base version, which returns 0 for it.
     */
    public final int saveState(String label, int[] buffer, int bias, 
    		File file, int set) {
		switch (set) {
		case 6: 
			if (assembler==null) {
				assembler = new Intel8085Mnemonics();
			}
			return assembler.assembleFile(label,buffer,bias,file);  			
		case 7:
			if (altAssembler==null) {
				altAssembler = new Intel8085Mnemonic();
			}
			return altAssembler.assembleFile(label,buffer,bias,file);  
		default:
			return super.saveState(label,buffer,bias,file,set);
		}
	}

	/**
	 * Uses the same lazily created assemblers as saveState, one source line at a time; other sets
	 * return 0.
	 */
	public final int parseValues(int[] buf, String sourceLine, int set) {
		switch(set) {
		case 6: 
			if (assembler==null) {
				assembler = new Intel8085Mnemonics();
			}
			return assembler.assemble(buf,sourceLine);
		case 7:
			if (altAssembler==null) {
				altAssembler = new Intel8085Mnemonic();
			}
			return altAssembler.assemble(buf,sourceLine);
		default:
			return 0;
		}
	}

}
