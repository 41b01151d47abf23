/*
 * Serves a 64 KiB full-decode map from one int array for a TK-80. Addresses 0xFE00-0xFFFF are
 * routed to a TvdDisplay for reads and writes. Fetches call clock.onFetch and record lastData
 * except in the display window, while data accesses call clock.onAccess. Reads below 0x8000 add
 * romWait and others add ramWait. With ghostMode on, reads in 0x0300-0x03FF return
 * bus.scramble(lastData). Writes are dropped on page 0, stored on page 32, sent to the display
 * above 0xFDFF, and otherwise stored unless protectedPages marks the page. readAt and matches move
 * the getTables regions through the array directly, VRAM included.
 */
package hal8999.u80.memory;

import hal8999.device.CmuDumper;
import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;
import cpu.peripheral.Clock;
import hal8999.u80.display.TvdDisplay;

import java.util.Arrays;

/**
 * память TK-80 с полной разводкой и TVD-02 (VRAM с 0xFE00)
 */
public final class Tvd02Memory
          extends 			TkMemory
{
    public Tvd02Memory(
           Machine2         config
        ,  int              waits
        ,  int[]            memory
        ,  CmuDumper        dumper
        ,  TvdDisplay     display
        ,  Clock            clock
    ){
        super(memory);

        // One flag per 1 KiB page index from addr >>> 10, 64 in all.
        protectedPages = new boolean[64];

        AppUtil.logEntry(
            "Memory", "FullDecode + TVD-02"
        );

        initRom               (config);
        loadBios              (config, dumper , clock           );
        backupMemory          (    );

        // Must be assigned before any access at 0xFE00 or above, since readRaw, read and write
        // dereference it there.
        displayMemory = display;

        setWaitStates         (waits             );
        reset                 (true              );
    }

    @Override
    protected final
                int  readRaw        (int addr)
    {
        // Fetches reach the clock through onFetch, data accesses through onAccess.
        clock.onFetch();

        if (addr < 0x8000) {
            waitCycles += romWait;
            return lastData = memory[addr];

        } else {
            waitCycles += ramWait;
            if (addr >= 0xFE00) {
                // A fetch from the display window returns without updating lastData, so lastData
                // keeps the previous fetch from the array.
                return displayMemory.read(addr);
            }
            return lastData = memory[addr];
        }
    }

    @Override
    protected final
                int  read           (int addr)
    {
        clock.onAccess();

        if (addr < 0x8000) {
            waitCycles += romWait;
            // When ghostMode is on and addr is in 0x0300-0x03FF, the result is
            // bus.scramble(lastData). It is also stored into memory[addr], replacing that value in
            // the array.
            if (ghostMode && addr >= 0x300 && addr < 0x400) {
                return memory[addr] = this.bus.scramble(lastData);
            }
            return memory[addr];

        } else {
            waitCycles += ramWait;
            if (addr >= 0xFE00) {
                // 0xFE00-0xFFFF is read from the display after ramWait is charged.
                return displayMemory.read(addr);
            }
            return memory[addr];
        }
    }

    @Override
    protected final
                void write         (int addr, int data)
    {
        clock.onAccess();
        waitCycles += ramWait;

// Example: 0xFE10 >>> 10 = 63, 0x8000 >>> 10 = 32, 0x0000 >>> 10 = 0.
int page = addr >>> 10;

switch (page) {
    case  0:
    {
        return;
    }

// TK-80 RAM
    case 32:
    {
        // Page 32 (0x8000-0x83FF) stores without a protectedPages check.
        memory[addr] = data; return;
    }

// RAM
    default:
    {
        // Pages 1-31 and 33-62 reach here, so 0x0400-0x7FFF is writable unless protected. page >
        // 63 only arises for addr of 0x10000 or more.
        if (page > 63 || protectedPages[page]) {
            return;
        }
        memory[addr] = data; return;
    }

// Video
    case 63:
    {
        // Although listed after default, case 63 is still chosen for page 63. Its upper half,
        // 0xFE00-0xFFFF, goes to the display regardless of protectedPages.
        if (addr >= 0xFE00) {
            displayMemory.write(addr, data);
            return;
        } else
        if (protectedPages[page]) {
            return;
        }
        // 0xFC00-0xFDFF stores into the array when page 63 is not protected.
        memory[addr] = data;
        return;
    }
}
    }

    @Override
    public final
        int[] getRange(int addr, int size)
    {
        // arraycopy throws if addr + size passes the end of the array; the window is read from the
        // array, not from displayMemory.
        final int[]   data = Buffers.allocate(addr, size);
        System.arraycopy(memory, addr, data, 0, size);
        return data;
    }

    @Override
    public final
    int[][]  getTables()
    {
        // Each row pairs an id handled by readAt and matches with a size. For example, 0x7C00 =
        // 0x8000 - 0x0400, 0x7A00 = 0xFE00 - 0x8400, and 0x0200 covers the 512-byte window at
        // 0xFE00.
        return( new int[][]{
                new int[]{0 , 0x10000       , 1},
                new int[]{2 , 0x0400        , 1},
                new int[]{4 , 0x7C00        , 1},
                new int[]{3 ,   0x0400      , 1},
                new int[]{5 , 0x7A00        , 1},
                new int[]{6 ,   0x0200      , 1},
            });
    }

    @Override
    public final
    String[] getNames()
    {
        return( new String[]{
                    "TK-80  : Current Map"
                ,   "TK-80  : ROM (0x0000-0x03FF)"
                ,   "(user) : *** (0x0400-0x7FFF)"
                ,   "TK-80  : RAM (0x8000-0x83FF)"
                ,   "(user) : *** (0x8400-0xFDFF)"
                ,   "TVD-02 : VRAM"
            });
    }

    @Override
    public final
    int readAt(int[] data, int memID)
    {
        // Each case copies data.length entries from a fixed base and returns that base.
        switch (memID) {
            case 0 :
            {   // current map
                // copyAll ignores its flag and copies from address 0.
                return copyAll(data, memID == 1);}

            case 2 :
            {   // ROM
                System.arraycopy(
                    memory, 0, data, 0, data.length
                );
               return 0x0;}

            case 3 :
            {   // TK-80 RAM
                System.arraycopy(
                    memory, 0x8000, data, 0, data.length
                );
                return 0x8000;}

            case 4 :
            {   // user area
                System.arraycopy(
                    memory, 0x0400, data, 0, data.length
                );
                return 0x400;}

            case 5: {
                System.arraycopy(
                    memory, 0x8400, data, 0, data.length
                );
                return 0x8400;
            }

            case 6 :
            {   // VRAM
                // Id 6 copies from the array at 0xFE00, while CPU reads in that range are answered
                // by displayMemory.
                System.arraycopy(
                    memory, 0xFE00, data, 0, data.length
                );
                return 0xFE00;}
        }

        // An unknown id fills the buffer with 0xA5 and returns 0.
        Arrays.fill(data, 0xA5); return( 0 );
    }

    @Override
    protected final
    int
    copyAll(int[] data, boolean isRAM0)
    {   // копируем ВСЮ память
        System.arraycopy(memory, 0, data, 0, data.length); return 0;
    }

    @Override
    public final
    void
    writeAt(int[] data, int memID)
    {   // тут нечего записывать
    }

    @Override
    public final
    boolean
    matches(int memID, int[] data, int start, int length)
    {
        // Each case writes length entries from data[start] into the array at the id's base plus
        // start, and every path returns false.
        switch (memID) {
            case 0 :
            {   // current map
                return writeAll(data, start, length, memID == 1);}

            case 2 :
            {   // ROM
                System.arraycopy(
                    data, start, memory, start, length
                );
               return false;}

            case 3:
            {   // TK-80 RAM
                System.arraycopy(
                    data, start, memory, start + 0x8000, length
                );
                return false;}

            case 4 :
            {   // user area
                System.arraycopy(
                    data, start, memory, start + 0x0400, length
                );
                return false;}

            case 5: {
                System.arraycopy(
                    data, start, memory, start + 0x8400, length
                );
                return false;}

            case 6 :
            {   // VRAM
                // Id 6 stores into the array at 0xFE00 + start, not through displayMemory.
                System.arraycopy(
                    data, start, memory, start + 0xFE00, length
                );
                return false;}
        }

        return false;
    }

    @Override
    protected final
    boolean
    writeAll(int[] data, int start, int length, boolean isRAM0)
    {   // запись в полную карту памяти
        // The same index is used on both sides, so data must be a full-map image.
        System.arraycopy(data, start, memory, start, length);
        return( false );
    }


// *****************************************************************************
// видео-RAM
    private
                TvdDisplay     displayMemory;
}
