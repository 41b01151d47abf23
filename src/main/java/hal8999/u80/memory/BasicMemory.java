/*
 * Emulates a 64 KB address space held in an int array, routing each access by its 1 KB bank
 * (address >>> 10) to plain memory, to four Ppi8255 instances and a SerialLink in the
 * 0x7C00-0x7DFF window, or to the BasicStationDisplay at 0x7E00-0x7FFF. The constructor loads the
 * ROM images and picks which BASIC image sits at 0xE000-0xEFFF. It then fills the I/O window with
 * 0xFF, calls backupMemory, and wires each Ppi8255 to a port adapter that forwards to the
 * OptionBase given later to asPeripheral. Device reads copy the value into memory, while I/O
 * writes land only in writeShadow. readAt, matches, copyAll and writeAll serve the eleven views
 * listed by getNames and sized by getTables.
 */
package hal8999.u80.memory;

import hal8999.device.CmuDumper;
import hal8999.device.EmulatorControl;
import hal8999.device.ppi.Ppi8255;
import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;
import cpu.peripheral.Clock;
import cpu.peripheral.KeyMatrix;
import cpu.peripheral.SerialLink;
import hal8999.u80.audio.OptionBase;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.Tk80Screen;

import java.util.Arrays;

/**
 * TK-80BS memory map: ROM images at 0xD000-0xFFFF with a switchable L1/L2 BASIC ROM at 0xE000-0xEFFF,
 * and the I/O area at 0x7C00-0x7DFF followed by the video RAM at 0x7E00-0x7FFF.
 */
public final class BasicMemory extends TkMemory {

    /** 0x7E00-0x7FFF. */
    private BasicStationDisplay extMem;

    /** 0x7DF8-0x7DF9. */
    private SerialLink ioDevice;

    /** 0x7C00-0x7C03. */
    private Ppi8255 ppiA;

    /** 0x7C04-0x7C07. */
    private Ppi8255 ppiB;

    /** 0x7DF0-0x7DF3. */
    private Ppi8255 ppiC;

    /** 0x7DFC-0x7DFF. */
    private Ppi8255 ppiD;

    /** Ports of ppiA. */
    private KeyPort keyPort;

    /** Ports of ppiB. */
    private SoundPort soundPort;

    /** Ports of ppiC. */
    private VideoPort videoPort;

    /** Ports of ppiD. */
    private ControlPort controlPort;

    /** Values last written to the I/O area 0x7C00-0x7DFF. */
    private int[] writeShadow;

    /** true while the L2 BASIC ROM is mapped. */
    private boolean basicLevelL2;

    /** L2 BASIC ROM image, or null if none is configured. */
    private int[] basicRomL2;

    /**
     * <p>Create mainboard.
     * @param config Machine definition.
     * @param waitStates
     * @param memory initial RAM image.
     * @param keyMatrix
     * @param dumper
     * @param ioDevice device at 0x7DF8-0x7DF9.
     * @param extMem device at 0x7E00-0x7FFF.
     * @param controlLatch Control latch.
     * @param clock System clock.
     */
    public BasicMemory(Machine2 config, int waitStates, int[] memory,
            KeyMatrix keyMatrix, CmuDumper dumper, SerialLink ioDevice, BasicStationDisplay extMem,
            Tk80Screen controlLatch, Clock clock) {

        super(memory);
        // One flag per 1 KB bank, indexed by address >>> 10 in write; all start false, so write
        // skips a bank only once its flag is set.
        protectedPages = new boolean[64];

        initRom(config);
        loadBios(config, dumper, clock);

        // Slots 4 to 7 fill 0x1000 bytes each: slot 4 at 0xD000, slot 5 at 0xE000, slot 6 into a
        // separate buffer and slot 7 at 0xF000.
        loadImage("BIOS[USR1]", this.memory, 0xD000, 0x1000, config.slotPaths[4], config.slotOffsets[4]);

        loadImage("BIOS[BAS1]", this.memory, 0xE000, 0x1000, config.slotPaths[5], config.slotOffsets[5]);

        if (config.slotPaths[6] != null) {
            // L2 BIOS exists.
            basicRomL2 = new int[0x1000];
            // The L2 image goes into its own buffer at offset 0, so setBasic can swap it into
            // 0xE000-0xEFFF without losing the slot 5 image kept in memory.
            loadImage("BIOS[BAS2]", basicRomL2, 0, 0x1000, config.slotPaths[6], config.slotOffsets[6]);
            // Example: a switch value of 0x05 has bit 3 clear and maps L2; 0x0D has it set and
            // keeps L1.
            basicLevelL2 = (config.switches.value & 0x08) == 0; // bit 3 clear selects L2 BASIC.
        }
        else {
            // No L2 BIOS: pick the level by the presence of USR1 and fix the control word to it.
            config.switches.disableItem(3);
            // Item 3 is disabled so the level cannot be changed, and bit 3 of the control word is
            // forced to match: 0x0F becomes 0x07 when USR1 exists and stays 0x0F when it does not.
            // Since basicRomL2 stays null here, setBasic never remaps 0xE000, so the flag only
            // labels the level.
            if (config.slotPaths[4] != null) {
                basicLevelL2 = true;
                int controlWord = config.switches.value;
                config.switches.applyMask(controlWord & ~0x0008);
            }
            else {
                basicLevelL2 = false;
                int controlWord = config.switches.value;
                config.switches.applyMask(controlWord | 0x0008);
            }
            AppUtil.logEntry("BasicStation", basicLevelL2 ? "L2 BASIC (FIX)" : "L1 BASIC (FIX)");
        }

        loadImage("BIOS[R_BS]", this.memory, 0xF000, 0x1000, config.slotPaths[7], config.slotOffsets[7]);

        // Sized for the full 64 KB and indexed by absolute address, though only 0x7C00-0x7DFF is
        // written.
        writeShadow = new int[0x10000];
        // The I/O window reads 0xFF in memory before backupMemory runs, so the snapshot and any
        // register that has not been read yet show 0xFF.
        for (int i = 0x7c00; i < 0x7e00; i++)
            this.memory[i] = 0xff;
        backupMemory();

        this.ioDevice = ioDevice;
        this.extMem = extMem;
        this.keyPort = new KeyPort(controlLatch);
        // Each Ppi8255 gets its own port adapter; the adapters forward to an OptionBase only after
        // asPeripheral attaches one.
        this.ppiA = new Ppi8255(2, keyPort, null);
        this.soundPort = new SoundPort();
        this.ppiB = new Ppi8255(3, soundPort, null);
        this.videoPort = new VideoPort();
        this.ppiC = new Ppi8255(1, videoPort, null);
        this.controlPort = new ControlPort(keyMatrix, extMem, controlLatch);
        this.ppiD = new Ppi8255(0, controlPort, null);
        setWaitStates(waitStates);
        // super.reset is called directly here, so the Ppi8255 resets and writeShadow clearing in
        // this class's override do not run during construction; setBasic then maps the chosen
        // BASIC image last.
        super.reset(true);
        setBasic(basicLevelL2);
    }

    @Override
    public final void reset(boolean clear) {
        super.reset(clear);
        // The four Ppi8255s reset on every reset, whether or not clear is set.
        this.ppiA.reset();
        this.ppiB.reset();
        this.ppiC.reset();
        this.ppiD.reset();
        if (clear) {
            Arrays.fill(writeShadow, 0);
            // Re-applies the current level, so a level toggled through hasSnapshot survives a
            // clearing reset instead of returning to the configured one.
            setBasic(basicLevelL2);
        }
    }

    /** Toggles between the L1 and L2 BASIC ROM. */
    @Override
    public final boolean hasSnapshot() {
        // Flips between L1 and L2 and returns the new level, or returns the unchanged level when
        // no L2 image exists.
        return setBasic(!basicLevelL2);
    }

    /**
     * L1/L2 BASIC ROM switch/switch back.
     * @param l2
     */
    private boolean setBasic(boolean l2) {
        // No L2? L1
        if (basicRomL2 == null)
            return basicLevelL2;

        // Only reached when an L2 image exists, so the flag and the mapped bytes always change
        // together.
        basicLevelL2 = l2;
        if (basicLevelL2) {
            // addr & 0x0fff turns the absolute address into a buffer index: 0xE123 reads
            // basicRomL2[0x123].
            for (int addr = 0xe000; addr < 0xf000; addr++)
                memory[addr] = basicRomL2[addr & 0x0fff];
        } else {
            // L1 restores the bytes that initialMemory holds for 0xE000-0xEFFF.
            for (int addr = 0xe000; addr < 0xf000; addr++)
                memory[addr] = initialMemory[addr];
        }

        // Show current BASIC type.
        AppUtil.logEntry("BasicStation", basicLevelL2 ? "L2 BASIC" : "L1 BASIC");
        return basicLevelL2;
    }

    @Override
    public final EmulatorControl asPeripheral(OptionBase option) {
        // The same option is attached to all four adapters. Until this runs, their host field is
        // null, and SoundPort, VideoPort and ControlPort dereference it when called.
        keyPort.attach(option);
        soundPort.attach(option);
        videoPort.attach(option);
        controlPort.attach(option);
        return option;
    }

    @Override
    protected final int readRaw(int address) {

        // Uses clock.onFetch, while read uses clock.onAccess; both paths share the same address
        // map.
        clock.onFetch();

        // Example: 0x7C02 >>> 10 is 31, the I/O and video bank; 0xD000 >>> 10 is 52.
        switch (address >>> 10) {

        // 0x0000-0x7BFF
        case 0:
        case 1:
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
            // Banks 0-30 all add romWait, including the RAM range 0x0400-0x7BFF; lastData records
            // the byte for bus.scramble in read.
            waitCycles += romWait;
            return lastData = memory[address];

        // 0x7C00-0x7FFF: I/O area and video RAM.
        case 31:

            waitCycles += romWait;

            // Video RAM is served by extMem alone; the memory array at 0x7E00-0x7FFF is neither
            // read nor updated on this path.
            if (address >= 0x7E00) {
                return lastData = extMem.read(address);
            }

            // Each device register read stores its value in memory, so view 7 in readAt shows the
            // I/O window as last read.
            switch (address) {

            case 0x7C00:
                return memory[address] = lastData = ppiA.readPortA();
            case 0x7C01:
                return memory[address] = lastData = ppiA.readPortB();
            case 0x7C02:
                return memory[address] = lastData = ppiA.readPortC();

            case 0x7C04:
                return memory[address] = lastData = ppiB.readPortA();
            case 0x7C05:
                return memory[address] = lastData = ppiB.readPortB();
            case 0x7C06:
                return memory[address] = lastData = ppiB.readPortC();

            case 0x7DF0:
                return memory[address] = lastData = ppiC.readPortA();
            case 0x7DF1:
                return memory[address] = lastData = ppiC.readPortB();
            case 0x7DF2:
                return memory[address] = lastData = ppiC.readPortC();

            case 0x7DF8:
                return memory[address] = lastData = ioDevice.readData();
            case 0x7DF9:
                return memory[address] = lastData = ioDevice.getStatus();
            case 0x7DFA:
            case 0x7DFB:
                return lastData = memory[address];

            case 0x7DFC:
                return memory[address] = lastData = ppiD.readPortA();
            case 0x7DFD:
                return memory[address] = lastData = ppiD.readPortB();
            case 0x7DFE:
                return memory[address] = lastData = ppiD.readPortC();
            }

            // Control register addresses (0x7C03, 0x7C07, 0x7DF3, 0x7DFF) and unmapped window
            // addresses return whatever memory holds, 0xFF after construction.
            return lastData = memory[address];

        // 0x8000-0x9FFF
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
            // Banks 32-63 all add ramWait, including the ROM at 0xD000-0xFFFF.
            waitCycles += ramWait;
            return lastData = memory[address];

        // 0xA000-0xCFFF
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
            waitCycles += ramWait;
            return lastData = memory[address];

        // 0xD000-0xFFFF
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
            waitCycles += ramWait;
            return lastData = memory[address];

        default:
            return lastData = memory[address];

        }
    }

    @Override
    protected final int read(int address) {

        // Same map as readRaw, but this path leaves lastData unchanged.
        clock.onAccess();

        switch (address >>> 10) {

        // 0x0000-0x03FF
        case 0:

            waitCycles += romWait;

            // 0x0300-0x03FF is answered by the bus while ghost mode is on.
            if (address >= (1024 - 256) && address < 1024 && ghostMode) {
                return memory[address] = bus.scramble(lastData);
            }

            return memory[address];

        // 0x0400-0x7BFF
        case 1:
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

            // Banks 1-30 read straight from memory with romWait.
            waitCycles += romWait;
            return memory[address];

        // 0x7C00-0x7FFF: I/O area and video RAM.
        case 31:

            // Device reads here also store into memory, keeping the last-read view in step with
            // read as well as readRaw.
            waitCycles += romWait;

            if (address >= 0x7E00) {
                return extMem.read(address);
            }

            switch (address) {

            case 0x7C00:
                return memory[address] = ppiA.readPortA();
            case 0x7C01:
                return memory[address] = ppiA.readPortB();
            case 0x7C02:
                return memory[address] = ppiA.readPortC();

            case 0x7C04:
                return memory[address] = ppiB.readPortA();
            case 0x7C05:
                return memory[address] = ppiB.readPortB();
            case 0x7C06:
                return memory[address] = ppiB.readPortC();

            case 0x7DF0:
                return memory[address] = ppiC.readPortA();
            case 0x7DF1:
                return memory[address] = ppiC.readPortB();
            case 0x7DF2:
                return memory[address] = ppiC.readPortC();

            case 0x7DF8:
                return memory[address] = ioDevice.readData();
            case 0x7DF9:
                return memory[address] = ioDevice.getStatus();
            case 0x7DFA:
            case 0x7DFB:
                return memory[address];

            case 0x7DFC:
                return memory[address] = ppiD.readPortA();
            case 0x7DFD:
                return memory[address] = ppiD.readPortB();
            case 0x7DFE:
                return memory[address] = ppiD.readPortC();
            }

            return memory[address];

        // 0x8000-0x9FFF
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:

            waitCycles += ramWait;
            return memory[address];

        // 0xA000-0xCFFF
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

            waitCycles += ramWait;
            return memory[address];

        // 0xD000-0xFFFF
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

            waitCycles += ramWait;
            return memory[address];

        default:
            return memory[address];

        }
    }

    /**
     * Write memory.
     * @param address total RAM address.
     * @param lo low byte.
     */
    @Override
    protected final void write(int address, int lo) {

        // Every write adds ramWait, even one that is then ignored.
        clock.onAccess();
        waitCycles += ramWait;

        int bank;
        switch (bank = address >>> 10) {

        // 0x0000-0x03FF, read only.
        case 0:
            // Bank 0 is never written through this path; only matches view 2 or writeAll can
            // change it.
            return;

        // 0x0400-0x7BFF
        case 1:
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

            // A protected bank silently drops the write.
            if (protectedPages[bank]) {
                return;
            }
            memory[address] = lo;
            return;

        // 0x7C00-0x7FFF: I/O area and video RAM.
        case 31:

            // Video RAM writes go only to extMem; the memory array at 0x7E00 is left as it was.
            if (address >= 0x7E00) {
                extMem.write(address, lo);
                return;
            }

            switch (address) {

            // For each register, the shadow is updated before the device sees the value, and
            // memory itself is untouched, so the read and write views stay separate.
            case 0x7C00:
                writeShadow[address] = lo;
                ppiA.writePortA(lo);
                return;
            case 0x7C01:
                writeShadow[address] = lo;
                ppiA.writePortB(lo);
                return;
            case 0x7C02:
                writeShadow[address] = lo;
                ppiA.writePortC(lo);
                return;
            case 0x7C03:
                writeShadow[address] = lo;
                ppiA.writeControl(lo);
                return;

            case 0x7C04:
                writeShadow[address] = lo;
                ppiB.writePortA(lo);
                return;
            case 0x7C05:
                writeShadow[address] = lo;
                ppiB.writePortB(lo);
                return;
            case 0x7C06:
                writeShadow[address] = lo;
                ppiB.writePortC(lo);
                return;
            case 0x7C07:
                writeShadow[address] = lo;
                ppiB.writeControl(lo);
                return;

            case 0x7DF0:
                writeShadow[address] = lo;
                ppiC.writePortA(lo);
                return;
            case 0x7DF1:
                writeShadow[address] = lo;
                ppiC.writePortB(lo);
                return;
            case 0x7DF2:
                writeShadow[address] = lo;
                ppiC.writePortC(lo);
                return;
            case 0x7DF3:
                writeShadow[address] = lo;
                ppiC.writeControl(lo);
                return;

            case 0x7DF8:
                writeShadow[address] = lo;
                ioDevice.writeData(lo);
                return;
            case 0x7DF9:
                writeShadow[address] = lo;
                ioDevice.writeControl(lo);
                return;
            // These two addresses have no device behind them and are kept only in the shadow.
            case 0x7DFA:
            case 0x7DFB:
                writeShadow[address] = lo;
                return;

            case 0x7DFC:
                writeShadow[address] = lo;
                ppiD.writePortA(lo);
                return;
            case 0x7DFD:
                writeShadow[address] = lo;
                ppiD.writePortB(lo);
                return;
            case 0x7DFE:
                writeShadow[address] = lo;
                ppiD.writePortC(lo);
                return;
            case 0x7DFF:
                writeShadow[address] = lo;
                ppiD.writeControl(lo);
                return;

            default:
                // Just write shadow layer.
                writeShadow[address] = lo;
            }

            return;

        // 0x8000-0x9FFF
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:

            // Banks 32-39 (0x8000-0x9FFF) take every write without checking protectedPages.
            memory[address] = lo;
            return;

        // 0xA000-0xCFFF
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

            // Banks 40-51 honour protectedPages like banks 1-30.
            if (protectedPages[bank]) {
                return;
            }
            memory[address] = lo;
            return;

        // 0xD000-0xFFFF, read only.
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
            return;

        default:
            return;
        }
    }

    @Override
    public final int[] getRange(int address, int length) {
        // Copies straight from memory with no device access or wait cycles, so I/O and video
        // addresses show memory contents.
        int[] bytes = Buffers.allocate(address, length);
        System.arraycopy(memory, address, bytes, 0, length);
        return bytes;
    }

    @Override
    public final String[] getNames() {
        // Entry i of this list is described by row i of getTables.
        return new String[] {
                "TK-80BS : Current Map (Read)",
                "TK-80BS : Current Map (Write)",
                "TK-80   : ROM (0x0000-0x03FF)",
                "(user)  : *** (0x0400-0x7BFF)",
                "TK-80BS : I/O (Read)",
                "TK-80BS : I/O (Write)",
                "TK-80BS : VRAM",
                "TK-80   : RAM (0x8000-0x83FF)",
                "TK-80BS : RAM (0x8400-0x9FFF)",
                "(user)  : *** (0xA000-0xCFFF)",
                "TK-80BS : ROM (0xD000-0xFFFF)",
        };
    }

    @Override
    public final int[][] getTables() {
        // In each row, the first value is the readAt or matches selector for the same-index name,
        // and the second is its length: 30 * 1024 is 0x7800, exactly 0x0400-0x7BFF, and 512 covers
        // the 0x7C00-0x7DFF window or the 0x7E00 video RAM.
        return new int[][] {
                { 0, 65536, 1 },
                { 1, 65536, 1 },
                { 2, 1024, 1 },
                { 4, 30 * 1024, 1 },
                { 7, 512, 1 },
                { 8, 512, 1 },
                { 6, 512, 1 },
                { 3, 1024, 1 },
                { 9, 7 * 1024, 1 },
                { 5, 12 * 1024, 1 },
                { 10, 12 * 1024, 1 } };
    }

    @Override
    public final int readAt(int[] dest, int what) {
        // Each view copies dest.length values from its base and returns that base address, so the
        // caller sizes dest from the getTables length.
        switch (what) {
        case 0:
        case 1:
            // View 0 is memory as last read; view 1 overlays the I/O window with writeShadow.
            return copyAll(dest, what == 1);
        case 2:
            System.arraycopy(memory, 0, dest, 0, dest.length);
            return 0;
        case 3:
            System.arraycopy(memory, 0x8000, dest, 0, dest.length);
            return 0x8000;
        case 4:
            System.arraycopy(memory, 0x0400, dest, 0, dest.length);
            return 0x0400;
        case 5:
            System.arraycopy(memory, 0xA000, dest, 0, dest.length);
            return 0xA000;
        case 6:
            // Video RAM.
            System.arraycopy(memory, 0x7E00, dest, 0, dest.length);
            return 0x7E00;
        case 7:
            // I/O area as last read.
            System.arraycopy(memory, 0x7c00, dest, 0, dest.length);
            return 0x7c00;
        case 8:
            // I/O area as last written.
            System.arraycopy(writeShadow, 0x7c00, dest, 0, dest.length);
            return 0x7c00;
        case 9:
            System.arraycopy(memory, 0x8400, dest, 0, dest.length);
            return 0x8400;
        case 10:
            System.arraycopy(memory, 0xD000, dest, 0, dest.length);
            return 0xD000;
        default:
            // An unknown selector fills dest with 0xA5 and reports base 0.
            Arrays.fill(dest, 0xA5);
            return 0;
        }
    }

    @Override
    protected final int copyAll(int[] dest, boolean dual) {
        System.arraycopy(memory, 0, dest, 0, dest.length);
        // Only the 0x200 values at 0x7C00-0x7DFF are replaced, so the rest of dest is identical
        // for both views.
        if (dual)
            System.arraycopy(writeShadow, 0x7c00, dest, 0x7c00, 0x200);
        return 0;
    }

    @Override
    public final void writeAt(int[] dest, int what) {
    }

    @Override
    public final boolean matches(int what, int[] source, int start, int length) {
        // start is both the source index and the offset within the view: view 3 with start 0x10
        // writes memory[0x8010]. Every case returns false. View 2 writes bank 0, which write never
        // allows.
        switch (what) {
        case 0:
        case 1:
            return writeAll(source, start, length, what == 1);
        case 2:
            System.arraycopy(source, start, memory, start, length);
            return false;
        case 3:
            System.arraycopy(source, start, memory, start + 0x8000, length);
            return false;
        case 4:
            System.arraycopy(source, start, memory, start + 0x0400, length);
            return false;
        case 5:
            System.arraycopy(source, start, memory, start + 0xa000, length);
            return false;
        case 6:
            // Video RAM.
            System.arraycopy(source, start, memory, start + 0x7e00, length);
            return false;
        case 7:
        case 8:
            // I/O views are read only.
            return false;
        case 9:
            System.arraycopy(source, start, memory, start + 0x8400, length);
            return false;
        case 10:
            System.arraycopy(source, start, memory, start + 0xd000, length);
            return false;
        default:
            return false;
        }
    }

    @Override
    protected final boolean writeAll(int[] source, int start, int length, boolean dual) {
        // Copies only the part below 0x7C00 and advances start and length by the count copyRange
        // reports, returning once nothing remains.
        if (start < 0x7c00) {
            int size = copyRange(source, start, 0x7c00, memory, start, length);
            if ((length -= size) == 0) {
                return false;
            }
            start += size;
        }
        // Skip the I/O area.
        if (start < 0x7e00) {
            // Null arrays make this call only count the I/O window, so start moves past 0x7DFF
            // without touching device register bytes.
            int size = copyRange(null, start, 0x7e00, null, start, length);
            if ((length -= size) == 0) {
                return false;
            }
            start += size;
        }
        // Whatever remains from 0x7E00 up is copied unchanged into memory, including the video
        // range.
        System.arraycopy(source, start, memory, start, length);
        return false;
    }
}
