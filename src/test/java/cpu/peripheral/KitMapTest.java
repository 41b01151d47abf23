package cpu.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each model the config selects: the program, written as bytes into the ROM slot the model boots
 * from, runs on the kit and leaves its result where the model has RAM or video RAM.
 */
public class KitMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KitFixture kit;

    @After
    public void tearDown() {
        if (kit != null)
            kit.stop();
    }

    /** MVI A,5Ah; STA vram; LDA vram; STA result; JMP $ */
    private static int[] copyThrough(int vram, int result) {
        return new int[] {0x3E, 0x5A, 0x32, vram & 0xFF, vram >>> 8, 0x3A, vram & 0xFF, vram >>> 8,
            0x32, result & 0xFF, result >>> 8, 0xC3, 0x0B, 0x00};
    }

    /** Builds the kit, runs it until the result byte reads 5Ah, and returns that byte. */
    private int run(int result, int[] program, String romKey, String... lines) throws Exception {
        if (kit != null)
            kit.stop();
        kit = new KitFixture(tmp.newFolder());
        String[] all = new String[lines.length + 1];
        all[0] = romKey + "\t" + kit.file("boot.rom", program);
        System.arraycopy(lines, 0, all, 1, lines.length);
        kit.build(all);
        return kit.runUntil(result, 0x5A);
    }

    @Test
    public void tk80MirrorsItsRamAndKeepsItsRom() throws Exception {
        // MVI A,5Ah; STA 87F8h; STA 0000h; JMP $
        assertEquals(0x5A, run(0x83F8,
            new int[] {0x3E, 0x5A, 0x32, 0xF8, 0x87, 0x32, 0x00, 0x00, 0xC3, 0x08, 0x00}, "R_80"));
        assertEquals(0x3E, kit.peek(0x0000));
    }

    @Test
    public void tk80FullDecodeKeepsUserRamApart() throws Exception {
        assertEquals(0x5A, run(0x87F8,
            new int[] {0x3E, 0x5A, 0x32, 0xF8, 0x87, 0x32, 0x00, 0x00, 0xC3, 0x08, 0x00}, "R_80",
            "ENHANCE\t2"));
        assertNotEquals(0x5A, kit.peek(0x83F8));
        assertEquals(0x3E, kit.peek(0x0000));
    }

    @Test
    public void tvBoardsShowTheProgramInTheirVideoRam() throws Exception {
        // TV interface and TVD-01 show the TK-80 RAM, TVD-02 has its own at FE00h
        int[][] boards = {{4, 0x8000}, {6, 0x8000}, {8, 0xFE00}};
        for (int[] board : boards) {
            assertEquals("ENHANCE " + board[0], 0x5A,
                run(0x83F0, copyThrough(board[1], 0x83F0), "R_80", "ENHANCE\t" + board[0]));
        }
        assertEquals("TK-85 with TVD-02", 0x5A,
            run(0x83F0, copyThrough(0xFE00, 0x83F0), "R_85", "ENHANCE\t4"));
    }

    @Test
    public void ledKitsBootFromTheirOwnRomSlot() throws Exception {
        String[] slots = {"R_8A", "R_8M", "R_85"};
        for (String slot : slots) {
            assertEquals(slot, 0x5A, run(0x83F8, copyThrough(0x83F0, 0x83F8), slot));
            assertEquals(slot, 0x3E, kit.peek(0x0000));
        }
    }

    @Test
    public void bsBoardsHaveVideoRamAt7E00() throws Exception {
        String bs = tmp.newFile("bs.rom").getPath();
        int[] program = copyThrough(0x7E00, 0x83F0);
        assertEquals("TK-80BS", 0x5A, run(0x83F0, program, "R_80", "R_BS\t" + bs));
        assertEquals("TK-85BS", 0x5A, run(0x83F0, program, "R_85", "R_BS\t" + bs));
        // COMPO BS/80: boot ROM 0000h-01FFh, system RAM 0200h-03FFh
        assertEquals("COMPO BS/80", 0x5A, run(0x0300, copyThrough(0x7E00, 0x0300), "R_B8"));
    }
}
