/*
 * Emulates a 64 KB address map in a flat int array, decoding every access by 1 KB block (address
 * >>> 10) to charge ROM or RAM wait cycles and to drop writes to ROM or protected blocks.
 * Addresses 0x7C00-0x7DFF are routed to four Ppi8255 instances and a serial link, and
 * 0x7E00-0x7FFF to the display. The constructor loads the boot, user, BASIC and monitor images,
 * fills the I/O window with 0xFF and calls backupMemory. It then wires each PPI to its port
 * handler and maps the chosen BASIC level into 0xE000-0xEFFF, and reset and the level toggle reuse
 * that mapping. Port reads are cached in the memory array and port writes in writeShadow, so the
 * region views (getTables, getNames, readAt, copyAll) show both directions of the I/O window
 * without touching devices.
 */
package hal8999.u80.memory;

import hal8999.device.EmulatorControl;
import hal8999.device.ppi.Ppi8255;
import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;
import cpu.peripheral.KeyMatrix;
import cpu.peripheral.SerialLink;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.Tk80Screen;
import hal8999.u80.audio.OptionBase;

import java.util.Arrays;

public final class Tk80bsMemory extends TkMemory {

	/**
	 * Display device that takes every read and write at 0x7E00-0x7FFF in place of the memory
	 * array.
	 */
	private BasicStationDisplay extMemory;
	private SerialLink pio;
	/**
	 * Each PPI sits on four consecutive addresses (port A, B, C, then control): ppiA at 0x7C00,
	 * ppiB at 0x7C04, ppiC at 0x7C30, ppiD at 0x7C3C.
	 */
	private Ppi8255 ppiA, ppiB, ppiC, ppiD;
	private KeyPort keyPort;
	private SoundPort soundPort;
	private VideoPort videoPort;
	private ControlPort controlPort;
	/**
	 * Last value written to each I/O address, indexed by full address (a write to 0x7C05 lands in
	 * writeShadow[0x7C05]), hence the 65536 size; cleared on cold reset.
	 */
	private int[] writeShadow;
	/**
	 * True while 0xE000-0xEFFF holds basic2Rom; when basic2Rom is null it is fixed by whether a
	 * USR1 image path was configured.
	 */
	private boolean level2Basic;
	/**
	 * Stays null unless a BAS2 image path is configured, and only then can the BASIC level be
	 * switched.
	 */
	private int[] basic2Rom;

	public Tk80bsMemory(Machine2 config, int waitStates, int[] ram, KeyMatrix keyMatrix, SerialLink pio, BasicStationDisplay disp, Tk80Screen controlLatch) {
		super(ram);
		// One flag per 1 KB block (64 x 1024 = 65536), indexed by address >>> 10; write() checks
		// it for blocks 1-30, 32 and 40-51.
		this.protectedPages = new boolean[64];

		initRom(config);

        // Placement: boot image 512 entries at 0x0000; USR1, BAS1 and the BS image 4 KB each at
        // 0xD000, 0xE000 and 0xF000.
        loadImage("BIOS[R_B8]", memory, 0, 512, config.slotPaths[8], config.slotOffsets[8]);
        loadImage("BIOS[USR1]", memory, 53248, 4096, config.slotPaths[4], config.slotOffsets[4]);
        loadImage("BIOS[BAS1]", memory, 57344, 4096, config.slotPaths[5], config.slotOffsets[5]);
        if (config.slotPaths[6] != null) {
            basic2Rom = new int[4096];
            loadImage("BIOS[BAS2]", basic2Rom, 0, 4096, config.slotPaths[6], config.slotOffsets[6]);
            // Switch bit 0x8 clear selects level 2.
            this.level2Basic = (config.switches.value & 0x8) == 0x0;
        } else {
        	// Without a BAS2 image the switch item is disabled and bit 0x8 is forced to match the
        	// fixed level, e.g. value 0x0A becomes 0x02 when a USR1 path exists.
        	config.switches.disableItem(3);
        	this.level2Basic = config.slotPaths[4] != null;
        	int c = config.switches.value;
        	if (level2Basic) {
        		config.switches.applyMask(c & ~0x8);
        	} else {
        		config.switches.applyMask(c | 0x8);
        	}
			AppUtil.logEntry("BasicStation", level2Basic ? "L2 BASIC (FIX)" : "L1 BASIC (FIX)");
        }
        loadImage("BIOS[R_BS]", memory, 61440, 4096, config.slotPaths[7], config.slotOffsets[7]);
		writeShadow = new int[65536];
		// Addresses in the I/O window with no device, and 0x7C3A/0x7C3B, read as 0xFF until a port
		// read caches a value there.
		for(int i=0x7C00; i<0x7E00; i++) {
			memory[i] = 0xFF;
		}
		// Runs only after every image and the 0xFF fill are in place; setBasicLevel's level-1
		// branch restores 0xE000-0xEFFF from initialMemory.
		backupMemory();
		
		this.pio = pio;
		this.extMemory = disp;
		// The key port and the control port share controlLatch.
		keyPort = new KeyPort(controlLatch);
		ppiA  = new Ppi8255(keyPort, null);
		soundPort = new SoundPort();
		ppiB  = new Ppi8255(soundPort, null);
		videoPort = new VideoPort();
		ppiC  = new Ppi8255(videoPort, null);
		controlPort = new ControlPort(keyMatrix, disp, controlLatch);
		ppiD  = new Ppi8255(controlPort, null);
		this.setWaitStates(waitStates);
		super.reset(true);
		setBasicLevel(level2Basic);
	}
	
	@Override
	public void reset(boolean cold) {
		// A warm reset only resets the PPIs; a cold reset also clears writeShadow and copies the
		// selected BASIC image into 0xE000-0xEFFF again.
		super.reset(cold);
		ppiA.reset();
		ppiB.reset();
		ppiC.reset();
		ppiD.reset();
		if (cold) {
			Arrays.fill(writeShadow, 0);
			setBasicLevel(this.level2Basic);
		}
	}

	@Override
	public void tick() {
		// Each tick is charged as one RAM access.
		this.waitCycles += this.ramWait;
	}

	@Override
	public boolean hasSnapshot() {
		// Flips the BASIC level on each call and returns the new one; without a BAS2 image nothing
		// changes and the fixed level is returned.
		return setBasicLevel(!level2Basic);
	}

	// Maps the level 1 or level 2 BASIC ROM into 0xE000-0xEFFF
	private boolean setBasicLevel(boolean l2) {
		if (basic2Rom == null) {
			return level2Basic;
		}
		this.level2Basic = l2;
		int i;
		if (level2Basic) {
			for(i=0xE000; i<0xF000; i++) {
				// i & 0xFFF turns the address into an offset in basic2Rom, e.g. 0xE123 copies
				// basic2Rom[0x123].
				memory[i] = basic2Rom[i & 0xFFF];
			}
		} else {
			for(i=0xE000; i<0xF000; i++) {
				memory[i] = initialMemory[i];
			}
		}
		AppUtil.logEntry("BasicStation", level2Basic ? "L2 BASIC" : "L1 BASIC");
		return level2Basic;
	}
	
	@Override
	public EmulatorControl asPeripheral(OptionBase opts) {
		// All four port handlers get the same options object, which is also returned as the
		// peripheral control.
		keyPort.attach(opts);
		soundPort.attach(opts);
		videoPort .attach(opts);
		controlPort.attach(opts);
		return opts;
	}

	@Override
	protected int readRaw(int add) {
		// Block number from the address, e.g. 0x7C31 >>> 10 = 31 (I/O) and 0xD000 >>> 10 = 52;
		// blocks 0-31 cost romWait, blocks 32-63 cost ramWait.
		switch(add >>> 10) {
		case 0:
			this.waitCycles += this.romWait;
			return this.memory[add];//0x0000-0x03FF
		case 1:case 2:case 3:case 4:case 5:case 6:case 7:
		case 8:case 9:case 10:case 11:case 12:case 13:case 14:
		case 15:case 16:case 17:case 18:case 19:case 20:case 21:
		case 22:case 23:case 24:case 25:case 26:case 27:case 28:
		case 29:case 30://0x400-0x7BFF
			this.waitCycles += this.romWait;
			return this.memory[add];
		case 31://0x7C00-0x7FFF IO
			this.waitCycles += this.romWait;
			// The display area bypasses the memory array entirely.
			if (add >= 0x7E00) {
				return this.extMemory.read(add);
			}
			switch(add) {
				case 0x7C00:
					// Each port value read is also stored in memory[add], so full-map views show
					// the last value read without calling the device again.
					return this.memory[add] = ppiA.readPortA();
				case 0x7C01:
					return this.memory[add] = ppiA.readPortB();
				case 0x7C02:
					return this.memory[add] = ppiA.readPortC();
				case 0x7C04:
					return this.memory[add] = ppiB.readPortA();
				case 0x7C05:
					return this.memory[add] = ppiB.readPortB();
				case 0x7C06:
					return this.memory[add] = ppiB.readPortC();
				case 0x7C30:
					return this.memory[add] = ppiC.readPortA();
				case 0x7C31:
					return this.memory[add] = ppiC.readPortB();
				case 0x7C32:
					return this.memory[add] = ppiC.readPortC();
				case 0x7C38:
					return this.memory[add] = pio.readData();
				case 0x7C39:
					return this.memory[add] = pio.getStatus();
				// No device here; the cached memory value (0xFF unless set by matches or writeAll)
				// is returned.
				case 0x7C3A:
					return this.memory[add];
				case 0x7C3B:
					return this.memory[add];
				case 0x7C3C:
					return this.memory[add] = ppiD.readPortA();
				case 0x7C3D:
					return this.memory[add] = ppiD.readPortB();
				case 0x7C3E:
					return this.memory[add] = ppiD.readPortC();
				// Control-register addresses and unlisted ones return the cached memory value.
				case 0x7C3F:
				default:
			}
			return this.memory[add];
		case 32://0x8000-0x83FF
			this.waitCycles += this.ramWait;
			return this.memory[add];
		case 33://0x8400-0x9FFF RAM
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			this.waitCycles += this.ramWait;
			return this.memory[add];
		case 40://0xA000-0xCFFF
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
			this.waitCycles += this.ramWait;
			return this.memory[add];
		case 52:case 53:case 54:case 55:case 56:case 57:
		case 58:case 59:case 60:case 61:case 62:case 63:
			this.waitCycles += this.ramWait;
			return this.memory[add];
		default:
			return this.memory[add];
		}
	}

	@Override
	protected int read(int add) {
		// Same decoding, wait charges and port caching as readRaw.
		switch(add >>> 10) {
		case 0:
			this.waitCycles += this.romWait;
			return this.memory[add];//0x0000-0x03FF
		case 1:case 2:case 3:case 4:case 5:case 6:case 7:
		case 8:case 9:case 10:case 11:case 12:case 13:case 14:
		case 15:case 16:case 17:case 18:case 19:case 20:case 21:
		case 22:case 23:case 24:case 25:case 26:case 27:case 28:
		case 29:case 30://0x400-0x7BFF
			this.waitCycles += this.romWait;
			return this.memory[add];
		case 31://0x7C00-0x7FFF IO
			this.waitCycles += this.romWait;
			if (add >= 0x7E00) {
				return this.extMemory.read(add);
			}
			switch(add) {
				case 0x7C00:
					return this.memory[add] = ppiA.readPortA();
				case 0x7C01:
					return this.memory[add] = ppiA.readPortB();
				case 0x7C02:
					return this.memory[add] = ppiA.readPortC();
				case 0x7C04:
					return this.memory[add] = ppiB.readPortA();
				case 0x7C05:
					return this.memory[add] = ppiB.readPortB();
				case 0x7C06:
					return this.memory[add] = ppiB.readPortC();
				case 0x7C30:
					return this.memory[add] = ppiC.readPortA();
				case 0x7C31:
					return this.memory[add] = ppiC.readPortB();
				case 0x7C32:
					return this.memory[add] = ppiC.readPortC();
				case 0x7C38:
					return this.memory[add] = pio.readData();
				case 0x7C39:
					return this.memory[add] = pio.getStatus();
				case 0x7C3A:
					return this.memory[add];
				case 0x7C3B:
					return this.memory[add];
				case 0x7C3C:
					return this.memory[add] = ppiD.readPortA();
				case 0x7C3D:
					return this.memory[add] = ppiD.readPortB();
				case 0x7C3E:
					return this.memory[add] = ppiD.readPortC();
				case 0x7C3F:
				default:
			}
			return this.memory[add];
		case 32://0x8000-0x83FF
			this.waitCycles += this.ramWait;
			return this.memory[add];
		case 33://0x8400-0x9FFF RAM
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			this.waitCycles += this.ramWait;
			return this.memory[add];
		case 40://0xA000-0xCFFF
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
			this.waitCycles += this.ramWait;
			return this.memory[add];
		case 52:case 53:case 54:case 55:case 56:case 57:
		case 58:case 59:case 60:case 61:case 62:case 63:
			this.waitCycles += this.ramWait;
			return this.memory[add];
		default:
			return this.memory[add];
		}
	}

	@Override
	protected void write(int add, int dat) {
		// The RAM wait is charged before decoding, so writes that are dropped still cost time.
		this.waitCycles += this.ramWait;
		int block = add >>> 10;
		switch(block) {
		case 0://0x0000-0x01FF BOOT ROM, 0x0200-0x03FF SYSTEM RAM
			// The first 512 entries hold the boot image and ignore writes; 0x0200-0x03FF is
			// writable.
			if (add >= 0x200) {
				this.memory[add] = dat;
			}
			return;
		case 1:case 2:case 3:case 4:case 5:case 6:case 7:
		case 8:case 9:case 10:case 11:case 12:case 13:case 14:
		case 15:case 16:case 17:case 18:case 19:case 20:case 21:
		case 22:case 23:case 24:case 25:case 26:case 27:case 28:
		case 29:case 30://0x400-0x7BFF
			// Stored only if this 1 KB block is not flagged in protectedPages.
			if (!protectedPages[block]) {
				this.memory[add] = dat;
			}
			return;
		case 31://0x7C00-0x7FFF IO
			if (add >= 0x7E00) {
				extMemory.write(add, dat);
			} else {
				switch(add) {
				case 0x7C00:
					// Every write in 0x7C00-0x7DFF is recorded in writeShadow before reaching the
					// device; memory[add] is left alone, so reads keep returning the last cached
					// read.
					ppiA.writePortA(writeShadow[add] = dat);
					break;
				case 0x7C01:
					ppiA.writePortB(writeShadow[add] = dat);
					break;
				case 0x7C02:
					ppiA.writePortC(writeShadow[add] = dat);
					break;
				case 0x7C03:
					ppiA.writeControl(writeShadow[add] = dat);
					break;
				case 0x7C04:
					ppiB.writePortA(writeShadow[add] = dat);
					break;
				case 0x7C05:
					ppiB.writePortB(writeShadow[add] = dat);
					break;
				case 0x7C06:
					ppiB.writePortC(writeShadow[add] = dat);
					break;
				case 0x7C07:
					ppiB.writeControl(writeShadow[add] = dat);
					break;
				case 0x7C30:
					ppiC.writePortA(writeShadow[add] = dat);
					break;
				case 0x7C31:
					ppiC.writePortB(writeShadow[add] = dat);
					break;
				case 0x7C32:
					ppiC.writePortC(writeShadow[add] = dat);
					break;
				case 0x7C33:
					ppiC.writeControl(writeShadow[add] = dat);
					break;
				case 0x7C38:
					pio.writeData(writeShadow[add] = dat);
					break;
				case 0x7C39:
					pio.writeControl(writeShadow[add] = dat);
					break;
				// No device at 0x7C3A/0x7C3B; the value is only recorded.
				case 0x7C3A:
					writeShadow[add] = dat;
					return;
				case 0x7C3B:
					writeShadow[add] = dat;
					return;
				case 0x7C3C:
					ppiD.writePortA(writeShadow[add] = dat);
					break;
				case 0x7C3D:
					ppiD.writePortB(writeShadow[add] = dat);
					break;
				case 0x7C3E:
					ppiD.writePortC(writeShadow[add] = dat);
					break;
				case 0x7C3F:
					ppiD.writeControl(writeShadow[add] = dat);
					break;
				default:
					writeShadow[add] = dat;
				}
			}
			return;
		case 32://0x8000-0x83FF
			if (!protectedPages[block]) {
				this.memory[add] = dat;
			}
			return;
		case 33://0x8400-0x9FFF RAM
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			// 0x8400-0x9FFF is always writable and never checks protectedPages.
			this.memory[add] = dat;
			return;
		case 40:case 41:case 42:case 43:case 44:case 45:
		case 46:case 47:case 48:case 49://0xA000-0xCFFF
		case 50:
		case 51:
			if (!protectedPages[block]) {
				this.memory[add] = dat;
			}
			return;
		case 52:case 53:case 54:case 55:case 56:case 57:
		// 0xD000-0xFFFF holds the USR1, BASIC and BS images, so writes are dropped.
		case 58:case 59:case 60:case 61:case 62:case 63://0xD000-0xFFFF ROM
			return;
		default:
			return;
		}
	}

	@Override
	protected void beginBatch() {
		// A batch start is charged as one RAM access.
		this.waitCycles += this.ramWait;
	}

	@Override
	protected void endBatch() {
	}

	@Override
	public int[] getRange(int add, int len) {
		// Copies straight from the memory array with no wait cycles or device calls, so I/O
		// addresses give cached values; add + len past 0x10000 makes arraycopy throw.
		int[] dat = Buffers.allocate(add, len);
		System.arraycopy(this.memory, add, dat, 0, len);
		return dat;
	}

	@Override
	public int[][] getTables() {
		// Each row matches the name at the same position in getNames: first value is the region
		// index for readAt and matches, second the length, e.g. "SYSTEM" at position 3 is {11,
		// 0x200}, which readAt maps to base 0x0200.
		return new int[][] {
				{0, 0x10000, 1}, {1, 0x10000, 1},
				{2,    0x200, 1}, {11,  0x200, 1}, {4, 0x7800, 1},
				{7,    0x200, 1}, { 8,  0x200, 1}, {6,  0x200, 1}, {3, 0x400, 1},
				{9,   0x1C00, 1}, {5, 0x3000, 1}, {10, 0x3000, 1}};
	}

	@Override
	public String[] getNames() {
		return new String[] {
				"COMPO BS: Current Map (Read)", "COMPO BS: Current Map (Write)",
				"BOOT    : ROM (0x0000-0x01FF)", "SYSTEM  : RAM (0x0200-0x03FF)", "(user)  : *** (0x0400-0x7BFF)",
				"TK-80BS : I/O (Read)", "TK-80BS : I/O (Write)", "TK-80BS : VRAM", "(user)  : *** (0x8000-0x83FF)",
				"TK-80BS : RAM (0x8400-0x9FFF)", "(user)  : *** (0xA000-0xCFFF)", "TK-80BS : ROM (0xD000-0xFFFF)"};
	}

	@Override
	public int readAt(int[] holder, int index) {
		int base;
		switch(index) {
		case 0: case 1:
			// Full 64 KB map; index 1 overlays the write shadow on the I/O window.
			return copyAll(holder, index == 1);
		case 2:
			base = 0x0000;
			break;
		case 3:
			base = 0x8000;
			break;
		case 4:
			base = 0x0400;
			break;
		case 5:
			base = 0xA000;
			break;
		case 6:
			// The display region is read from the memory array, not through extMemory.read.
			base = 0x7E00;
			break;
		case 7:
			base = 0x7C00;
			break;
		case 8://WRITE
			base = 0x7C00;
			// The I/O write view comes from writeShadow, not from the memory array.
			System.arraycopy(writeShadow, base, holder, 0, holder.length);
			return base;
		case 9:
			base = 0x8400;
			break;
		case 10:
			base = 0xD000;
			break;
		case 11:
			base = 0x0200;
			break;
		default:
			// Unknown indexes give a holder filled with 0xA5 and base 0.
			Arrays.fill(holder, 0xA5);
			return 0;
		}
		// holder.length decides how much is copied, so callers size it from getTables; the region
		// base is returned.
		System.arraycopy(this.memory, base, holder, 0, holder.length);
		return base;
	}

	@Override
	protected int copyAll(int[] holder, boolean writeShadow) {
		// The boolean parameter shadows the field, so the array is reached through this.
		System.arraycopy(this.memory, 0, holder, 0, holder.length);
		if (writeShadow) {
			// Overlays the 0x200 entries of 0x7C00-0x7DFF with the last written values.
			System.arraycopy(this.writeShadow, 0x7C00, holder, 0x7C00, 0x200);
		}
		return 0;
	}

	@Override
	public void writeAt(int[] holder, int index) {
	}

	@Override
	public boolean matches(int index, int[] data, int start, int length) {
		// Copies data[start..start+length) into memory at the region base plus start, using the
		// same offset on both sides, and returns false for every index; e.g. index 9 with start
		// 0x10 lands at 0x8410.
		switch(index) {
		case 2:
			System.arraycopy(data, start, this.memory, start, length);
			return false;
		case 3:
			System.arraycopy(data, start, this.memory, start + 0x8000, length);
			return false;
		case 4:
			System.arraycopy(data, start, this.memory, start + 0x0400, length);
			return false;
		case 5:
			System.arraycopy(data, start, this.memory, start + 0xA000, length);
			return false;
		case 6:
			System.arraycopy(data, start, this.memory, start + 0x7E00, length);
			return false;
		// The I/O read and write views are not copied back, so PPI and serial state stay
		// unchanged.
		case 7: case 8://WRITE
			return false;
		case 9:
			System.arraycopy(data, start, this.memory, start + 0x8400, length);
			return false;
		case 10:
			System.arraycopy(data, start, this.memory, start + 0xD000, length);
			return false;
		case 0: case 1:
			return writeAll(data, start, length, index == 1);
		case 11:
			System.arraycopy(data, start, this.memory, start + 0x0200, length);
			return false;
		default:
		}
		return false;
	}

	@Override
	protected boolean writeAll(int[] data, int start, int length, boolean overwrite) {
		int pos = 0;
		// Copies in three stages around the I/O window; each stage advances start and shrinks
		// length by the count copyRange returns, and stops when nothing is left.
		if (start < 0x7C00) {
			pos = copyRange(data, start, 0x7C00, this.memory, start, length);
			start += pos;
			length -= pos;
			if (length == 0) {
				return false;
			}
		}
		// the I/O area is skipped
		if (start < 0x7E00) {
			// With null arrays nothing is copied here; the count only moves start past the I/O
			// window.
			pos = copyRange(null, start, 0x7E00, null, start, length);
			start += pos;
			length -= pos;
			if (length == 0) {
				return false;
			}
		}
		// The remaining entries, including the display area, are copied into memory at their own
		// offsets.
		System.arraycopy(data, start, this.memory, start, length);
		return false;
	}
}
