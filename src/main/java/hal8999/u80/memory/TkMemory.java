/*
 * Emulates the memory of a board with one 1K ROM page and one 1K RAM page; addressMask folds every
 * address onto them, so each page repeats across its 32K half. Construction loads a fill pattern
 * and images, snapshots them for power-on reset and sets wait states. CPU reads, fetches and
 * writes then notify the clock and add wait units, which takeWaitCycles hands out and clears. Tool
 * methods expose the map as tables, load and save the RAM page, and pass source text to assemblers
 * created on first use.
 */
package hal8999.u80.memory;

import hal8999.device.CmuDumper;
import hal8999.device.EmulatorControl;
import hal8999.asm.Assembler;
import hal8999.asm.Intel8080Mnemonic;
import hal8999.asm.Intel8080Mnemonics;
import hal8999.z80.AbstractChannel;
import hal8999.z80.Buffers;
import hal8999.z80.Disassembler8080;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;
import cpu.peripheral.Clock;
import hal8999.u80.audio.OptionBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class TkMemory extends AbstractChannel implements EmulatorControl {

	int[] memory;
	int[] initialMemory;
	boolean[] protectedPages;
	/**
	 * 0x83FF keeps bit 15 and bits 0-9, so 0x1234 folds to 0x0234 and 0xC567 to 0x8167. ramEnd
	 * bounds loadRam and saveRam.
	 */
	private int addressMask, ramEnd;
	/**
	 * Each access costs 0 or 0x40 units; waitCycles sums them until takeWaitCycles or reset clears
	 * it.
	 */
	int ramWait, romWait, waitCycles;
	Clock clock;

	protected Assembler assembler, altAssembler;
	/**
	 * ghostMode is set when no USR0 image exists; lastData is the last byte fetched through
	 * readRaw.
	 */
	boolean ghostMode;
	int lastData;
	CmuDumper bus;

	/**
	 * Each non-null path is the image for the 1K page at its array index and may span the
	 * following pages. Covered pages are flagged in reserved when that array is given.
	 */
	private static final void loadSegments(String logHeader, int[] memory,
			boolean[] reserved, String[] paths, long[] offsets) {
		int size;
		if (paths==null) {
			return;
		}
		for (int index=0,
				start,pageCount,length; index<paths.length; index++) {
			/* Skip empty slots. */
			if (paths[index]==null) {
				continue;
			}
			size = (int)(new File(paths[index]).length() - offsets[index]);
			if (size<0) {
				continue;
			}
			start = index<<10;
			// Rounds up to whole pages: 2500 bytes gives 3 pages, loaded as 3072 bytes. At index
			// 62 of 64 slots, that is cut to 2.
			pageCount=(size>>>10)+(size % 1024>0 ? 1 : 0);
			if (index+pageCount>paths.length) {
				/* Clamp to the remaining slots. */
				pageCount=paths.length-index;
			}
			length=pageCount<<10;
			if (pageCount>1) {
				AppUtil.logEntry(logHeader+'['
						+AppUtil.padLeftZeros(index,2)+"-"
						+AppUtil.padLeftZeros(index+pageCount-1,2)+']',
					paths[index]);
			} else {
				AppUtil.logEntry(logHeader+'['+"   "
					+AppUtil.padLeftZeros(index,2)+']',
					paths[index]);
				// A file with nothing after its offset still reserves its page but loads nothing.
				if (pageCount==0) {
					if (reserved!=null) {
						reserved[index] = true;
					}
					continue;
				}
			}
			if (reserved!=null) {
				for (int i=0; i<pageCount; i++) {
					/* Mark every slot covered by this file. */
					reserved[index+i] = true;
				}
			}
			loadImage(logHeader,memory,
				start,length,paths[index],offsets[index]);
		}
	}

	/**
	 * Every image must load before backupMemory, because reset(true) copies that backup over
	 * memory.
	 */
	public TkMemory(Machine2 config, int waitStates,
			int[] data, CmuDumper dumper, Clock clock) {
		this(data);
		initRom(config);
		loadBios(config,dumper,clock);
		backupMemory();
		addressMask = 0x83FF;
		setWaitStates(waitStates);
		reset(true);
	}

	/**
	 * Leaves addressMask at 0; the three subclasses here override every method that masks.
	 */
	TkMemory(int[] data) {
		memory = data;
		ramEnd = 0x8400;
	}


	/* Loads the base image, then overlays an alternating fill pattern every
	   128 bytes, keeping only the image bits selected by a mask chosen from
	   address bits 8-9. Afterwards the INIT and R_EX images are loaded. */
	final void initRom(Machine2 config) {
		int phase, memIndex, blockEnd;
		loadImage(null,memory,0,0x10000,config.slotPaths[2],config.slotOffsets[2]);
		phase = 0x69;
		memIndex = 0;
		int[] masks = { 0x55, 0x5A, 0xA5, 0xAA };
		// Blocks at 0x000 and 0x080 both use mask 0x55, since bits 8-9 are 0, with phases 0x69 and
		// 0x96; the block at 0x100 uses 0x5A.
		for ( int mask, complement;
				memIndex<0x10000; phase^=0xFF ) {
			mask = masks[(memIndex & 0x300)>>>8];
			complement = mask ^ 0xFF;
			blockEnd = memIndex + 0x80;
			while (memIndex<blockEnd) {
				memory[memIndex + 0] = (memory[memIndex + 0] & mask) | phase;
				memory[memIndex + 1] = (memory[memIndex + 1] & complement) | (phase^0xFF);
				memIndex += 2;
			}
		}
		// R_EX loads after INIT, so it wins where their pages overlap.
		loadSegments("INIT",memory,null,config.initFiles,config.initOffsets);
		if (protectedPages!=null) {
			loadSegments("R_EX",memory,protectedPages,config.extFiles,config.extOffsets);
		}
	}

	/**
	 * Slot 0 fills 0x0000-0x02FF and slot 1 fills 0x0300-0x03FF; the dumper and clock kept here
	 * serve later accesses.
	 */
	final void loadBios(Machine2 config,
			CmuDumper dumper, Clock clock) {
		this.bus = dumper;
		this.clock = clock;
		loadImage("BIOS[R_80]",memory,
			0,0x300,config.slotPaths[0],config.slotOffsets[0]);
		loadImage("BIOS[USR0]",memory,
			0x300,0x100,config.slotPaths[1],config.slotOffsets[1]);
		ghostMode = config.slotPaths[1]==null;
		if (ghostMode) {
			AppUtil.logEntry("Memory","[USR0]  =  "+"* G H O S T *");
		}
	}

	final void backupMemory() {
		if (initialMemory==null) {
			initialMemory = new int[0x10000];
		}
        System.arraycopy(memory,0,
            initialMemory,0,0x10000);
	}

	/**
	 * reset(false) keeps memory and only clears the wait count.
	 */
	public void reset(boolean powerOn) {
		if (powerOn) {
			/* Restore the image saved by backupMemory(). */
			System.arraycopy(initialMemory,0,
				memory,0,0x10000);
		}
		waitCycles = 0;
	}

	public void tick() {
		clock.onAccess();
		waitCycles += ramWait;
	}

	public final void setWaitStates(int set) {
		// With set=4 the ROM bit alone would give romWait 0, but the OR below restores 0x40
		// because bit 1 is clear. set=6 gives 0 for both, and the log shows 0x40 as 1.
		this.ramWait = (set&0x002)==0x002 ? 0 : 0x40;
		// ROM reads wait at least as long as RAM reads.
		romWait = (set&0x004)==0x004 ? 0 : 0x40;
		romWait |= ramWait;
		AppUtil.logEntry("Memory","ReadWAIT@ROM="+(romWait>>>6)
				+", ReadWAIT@RAM="+(ramWait>>>6));
	}

	public boolean hasSnapshot() {
		return false;
	}

	public EmulatorControl asPeripheral(OptionBase option) {
		return option;
	}


    /**
     * Reads one byte per cell into 0x8000 up to ramEnd. Past end of file, read() gives -1, so &255
     * fills the rest with 0xFF. A directory returns at once, and on an I/O error the cells read so
     * far stay.
     */
    public final File loadRam(File file) {
    	BufferedInputStream dynamicIn;
    	File path;
    	if ((path=AppUtil.checkExistingFile("RAM(1K)", file)).
    			isDirectory()) {
    		return path;
    	}
        AppUtil.logInputFile("RAM(1K)", path);
        dynamicIn = null;
        try {
            dynamicIn = new BufferedInputStream(
                new FileInputStream(path));
            for (int i = 0x8000;
					i < ramEnd; ++i) {
                memory[i] = dynamicIn.read() & 255;
            }
        } catch (IOException e) {
	        AppUtil.warnException("Memory[TRACE]", e);
        } finally {
            if (dynamicIn != null) {
                try {
                    dynamicIn.close();
                } catch (IOException e) {
                    AppUtil.exitOnException("Memory[TRACE]",e);
                }
            }
        }
        return path;
    }

    /**
     * Writes the same 1K, one byte per cell, replacing the file; a directory writes nothing.
     */
    public final File saveRam(File file) {
    	File path;
    	BufferedOutputStream dynamicOut;
    	if ((path=AppUtil.prepareWritableFile("RAM(1K)", file)).
    			isDirectory()) {
    		return path;
    	}
    	AppUtil.logOpened("RAM(1K)", path);
        dynamicOut = null;
        try {
            dynamicOut = new BufferedOutputStream(
                new FileOutputStream(path,false));
            for (int i = 0x8000;
                    i < ramEnd; ++i) {
                dynamicOut.write(memory[i]);
            }
        } catch (IOException e) {
            AppUtil.warnException("RAM(1K)",e);
        } finally {
            if (dynamicOut != null) {
                try {
                    dynamicOut.flush();
                    dynamicOut.close();
                } catch (IOException e) {
                    AppUtil.exitOnException("RAM(1K)",e);
                }
            }
        }
        return path;
    }

    protected int readRaw(int index) {
		clock.onFetch();
		if (index<0x8000) {
			waitCycles += romWait;
			lastData = memory[index & addressMask];
		} else {
			waitCycles += ramWait;
			lastData = memory[index & addressMask];
		}
		return lastData;
	}

    /**
     * With ghostMode on, a read of 0x300-0x3FF returns bus.scramble(lastData) and stores it in
     * that cell; otherwise the folded cell is returned.
     */
    protected int read(int index) {
		clock.onAccess();
		if (index<0x8000) {
			waitCycles += romWait;
			index &= addressMask;
			if (index>=0x300 && index<0x400 && ghostMode) {
				return memory[index] = bus.scramble(lastData);
			}
			return memory[index];
		} else {
			waitCycles += ramWait;
			return memory[index & addressMask];
		}
	}

	protected int peek(int index) {
		return 0;
	}

	protected void beginBatch() {
		clock.onFetch();
		waitCycles += ramWait;
	}

	/**
	 * Writes below 0x8000 are dropped after counting the wait; 0xC567 stores to 0x8167.
	 */
	protected void write(int index, int dt) {
		clock.onAccess();
		waitCycles += ramWait;
		if (index<0x8000) {
			return;
		}
		index &= addressMask;
		memory[index] = dt;
	}

	protected void endBatch() {
		clock.onAccess();
	}

	/**
	 * Two calls in a row give the sum and then 0.
	 */
	public final int takeWaitCycles() {
		int cycles = waitCycles;
		waitCycles = 0;
		return cycles;
	}

	public final int findName(String key) {
		return key.startsWith("MAIN=") ? 0xF : -1;
	}

	/**
	 * Copies as many cells as Buffers.allocate gave, not amount, through addressMask, so 0x8400
	 * reads cell 0x8000.
	 */
	public int[] getRange(int first, int amount) {
		int i, end, amountBefore32k;
		int[] out = Buffers.allocate(first,amount);
		end = first + out.length;
		i = 0;
		if (first<0x8000) {
			amountBefore32k = end>0x8000
				? 0x8000 : end;
			while (first<amountBefore32k) {
				out[i++] = memory[first++ & addressMask];
			}
			if (end<=0x8000) {
			   return out;
			}
		}
		while (first<end) {
			  out[i++] = memory[first++ & addressMask];
		}
		return out;
	}

	public int[][] getTables() {
		return new int[][] { { 0, 0x10000, 1 },
			{ 2, 0x400, 1 },
			{ 3, 0x400, 1 },
		};
	}

	public String[] getNames() {
		return new String[] {
			"TK-80 : Current Map",
			"TK-80 : ROM",
			"TK-80 : RAM"
		};
	}

	/**
	 * Tables 2 and 3 copy out.length cells from 0x0000 or 0x8000 and return that base. Table 0
	 * returns the mirrored map, and unknown ids get a fixed fill.
	 */
	public int readAt(int[] out, int tableId) {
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
		}
		return 0;
	}

	/**
	 * out needs at least 0x10000 cells; out[0x8400] receives memory[0x8000].
	 */
	protected int copyAll(int[] out, boolean expand) {
		/* Mirrors the 1K ROM over the lower half and the 1K RAM over the upper half. */
		int j;
		for (j = 0;
				j < 0x8000; j += 0x400) {
			System.arraycopy(memory,0,
					out,j,0x400);
		}
		for (j = 0x8000;
				j < 0x10000; j += 0x400) {
			System.arraycopy(memory,0x8000,
					out,j,0x400);
		}
		return 0;
	}

	/**
	 * Table 0 gives an editable 64K view with real cells at 0x0000-0x03FF and 0x8000-0x83FF, which
	 * writeAll can take back. Other ids leave in untouched.
	 */
	public void writeAt(int[] in, int tableId) {
		switch (tableId) {
		case 0:
			/* Unmapped cells are marked with -1. */
			System.arraycopy(memory,0,
				in,0,0x400);
			Arrays.fill(in,0x400,0x8000,-1);
			System.arraycopy(memory,0x8000,
				in,0x8000,0x400);
			Arrays.fill(in,0x8400,0x10000,-1);
		}
	}

	/**
	 * Tables 2 and 3 store src[start..] at the same offset in the ROM or RAM page, even below
	 * 0x8000 where write drops data.
	 */
	public boolean matches(int tableId, int[] src, int start, int length) {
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

	/**
	 * Negative cells are skipped, so writeAt's -1 marks leave memory alone. Because addresses
	 * fold, a later address wins: in[0x0400] overwrites the cell in[0] set. in is then refreshed
	 * with the mirrored view.
	 */
	boolean writeAll(int[] in, int start, int length, boolean ext) {
		// < start, length: Buffer for whole map; negative cells are skipped. >
		int end = start + length,
				dim = 0x8000,
				value;
		if (start<dim) {
			dim = end>dim ? dim : end;
			while (start<dim) {
				if (((value=in[start])>=0)) {
					memory[start & addressMask] = value;
				}
				start++;
			}
		}
		if (end>dim) {
			dim = end;
			while (start<dim) {
				if ((value=in[start])>=0) {
					memory[start & addressMask] = value;
				}
				start++;
			}
		}
		copyAll(in,ext);
		return true;
	}

	/**
	 * The count is b-a, cut to n when a+n<=b: a=0x100 and b=0x180 give 0x20 for n=0x20 and 0x80
	 * for n=0x100. With a null array, only the count is returned.
	 */
	protected static final int copyRange(int[] src,int a,int b,int[] dst,int y,int n) {
		int remains;
		if ((remains=b-a)<=0) {
			return 0;
		}
		if (a+n<=b) {
			remains = n;
		}
		if (src==null || dst==null) {
			return remains;
		}
		System.arraycopy(src,a,
			dst,y,remains);
		return remains;
	}


    /**
     * Sets 6 and 7 assemble a file into buffer at bias, using 8080 assemblers shared with
     * parseValues; other sets return 0.
     */
    public int saveState(String label, int[] buffer, int bias,
    		File file, int set) {
		switch (set) {
		case 6: 
			if (assembler==null) {
				assembler = new Intel8080Mnemonics();	
			}
			return assembler.assembleFile(label,buffer,bias,file);  			
		case 7: 
			if (altAssembler==null) {
				altAssembler = new Intel8080Mnemonic();
			}
			return altAssembler.assembleFile(label,buffer,bias,file);  
		default:
			return 0;
		}
	}

	/**
	 * Set 6 returns a header line, then one disassembled instruction per line; each disassembleOne
	 * call returns the next offset. Other sets return null.
	 */
	public final String formatValues(int[] src, int offset, int address, int length, int set) {
		switch (set) {
		case 6:
			int end = offset + length;
			StringBuffer line;
			(line = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;")).append("\n");
			while (offset<end) {
				offset = Disassembler8080.disassembleOne(line,src,offset,address,true);
				line.append("\n");
			}
			return line.toString();
		}
		return null;
	}

	public int parseValues(int[] buf, String sourceLine, int set) {
		switch(set) {
		case 6: 
			if (assembler==null) {
				assembler = new Intel8080Mnemonics();
			}
			return assembler.assemble(buf,sourceLine);
		case 7: 
			if (altAssembler==null) {
				altAssembler = new Intel8080Mnemonic();
			}
			return altAssembler.assemble(buf,sourceLine);
		default:
			return 0;
		}
	}


}
