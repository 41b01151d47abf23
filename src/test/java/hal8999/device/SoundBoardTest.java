package hal8999.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cpu.peripheral.KitFixture;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sound boards as Pacer builds them from the PPI, OPT and SYS lists, driven through their
 * ports by a kit program: the sound is on after the program starts and off after RST 7.
 */
public class SoundBoardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KitFixture kit;

    @After
    public void tearDown() {
        if (kit != null)
            kit.stop();
    }

    /** LXI SP; on; EI; MVI A,55h; STA 83F0h; JMP $ / at 0038h: off; MVI A,77h; STA 83F0h; JMP $ */
    private static int[] program(int[] on, int[] off) {
        int[] rom = new int[0x38 + off.length + 8];
        int[] head = {0x31, 0xE0, 0x83};
        System.arraycopy(head, 0, rom, 0, 3);
        System.arraycopy(on, 0, rom, 3, on.length);
        int p = 3 + on.length;
        int[] mark = {0xFB, 0x3E, 0x55, 0x32, 0xF0, 0x83, 0xC3, p + 6, 0x00};
        System.arraycopy(mark, 0, rom, p, mark.length);
        System.arraycopy(off, 0, rom, 0x38, off.length);
        p = 0x38 + off.length;
        int[] tail = {0x3E, 0x77, 0x32, 0xF0, 0x83, 0xC3, p + 5, 0x00};
        System.arraycopy(tail, 0, rom, p, 8);
        return rom;
    }

    /** OUT port,value for each pair. */
    private static int[] out(int... pairs) {
        int[] code = new int[pairs.length * 2];
        for (int i = 0; i < pairs.length; i += 2) {
            code[i * 2] = 0x3E;
            code[i * 2 + 1] = pairs[i + 1];
            code[i * 2 + 2] = 0xD3;
            code[i * 2 + 3] = pairs[i];
        }
        return code;
    }

    /** STA address,value for each pair. */
    private static int[] sta(int... pairs) {
        int[] code = new int[pairs.length / 2 * 5];
        for (int i = 0, k = 0; i < pairs.length; i += 2, k += 5) {
            code[k] = 0x3E;
            code[k + 1] = pairs[i + 1];
            code[k + 2] = 0x32;
            code[k + 3] = pairs[i] & 0xFF;
            code[k + 4] = pairs[i] >>> 8;
        }
        return code;
    }

    private EmulatorControl channel(int n) {
        Pacer pacer = kit.machine.pacer;
        return n == 0 ? (EmulatorControl) pacer.controller : n == 1 ? pacer.channelA : pacer.channelB;
    }

    /** Peak of 2000 mono samples of channel n. */
    private int mono(int n) {
        int peak = 0;
        for (int i = 0; i < 2000; i++)
            peak = Math.max(peak, Math.abs(channel(n).getCycles()));
        return peak;
    }

    /** Peaks of 2000 stereo samples of channel n: {left, right}. */
    private int[] stereo(int n) {
        int[] peak = new int[2];
        for (int i = 0; i < 2000; i++) {
            peak[0] = Math.max(peak[0], Math.abs(channel(n).getFrame()));
            peak[1] = Math.max(peak[1], Math.abs(channel(n).getTimer()));
        }
        return peak;
    }

    /**
     * Builds the kit with the program in slot (a line without a TAB gets a one-byte image), runs
     * the on part and returns channel n's {mono, left, right} peaks.
     */
    private int[] on(int n, String slot, int[] rom, String... lines) throws Exception {
        kit = new KitFixture(tmp.newFolder());
        String[] all = new String[lines.length + 1];
        all[0] = slot + "\t" + kit.file("s.rom", rom);
        for (int i = 0; i < lines.length; i++)
            all[i + 1] = lines[i].indexOf('\t') < 0 ? lines[i] + "\t" + kit.file(lines[i], 0) : lines[i];
        kit.build(all);
        assertEquals(0x55, kit.runUntil(0x83F0, 0x55));
        int[] s = stereo(n);
        return new int[] {mono(n), s[0], s[1]};
    }

    /** Runs the off part; returns channel n's mono peak. */
    private int off(int n) throws Exception {
        kit.machine.interrupt();
        assertEquals(0x77, kit.runUntil(0x83F0, 0x77));
        return mono(n);
    }

    @Test
    public void ppiPcmBoardsFollowTheirPortBits() throws Exception {
        // PPI mode 80h, then the bits of each board: 1 bit (PC0), 2 ch (PC1+PC2), 8 ch (PB0-7);
        // the other 1-bit items differ only in the bit (PC4 below), 2 ch L/R has its own test
        int[][] boards = {{3, 0xFA, 0x01}, {8, 0xFA, 0x06}, {10, 0xF9, 0xFF}};
        for (int[] b : boards) {
            int[] peak = on(1, "R_80", program(out(0xFB, 0x80, b[1], b[2]), out(b[1], 0)),
                "OPTION\t-ppi=" + b[0]);
            assertTrue("PPI " + b[0], peak[0] > 0 && peak[1] > 0 && peak[2] > 0);
            assertEquals("PPI " + b[0], 0, off(1));
            kit.stop();
        }
    }

    @Test
    public void leftRightBoardSplitsPc1AndPc2() throws Exception {
        int[] peak = on(1, "R_80", program(out(0xFB, 0x80, 0xFA, 0x02), out(0xFA, 0x04)),
            "OPTION\t-ppi=9");
        assertTrue(peak[1] > 0);
        assertEquals(0, peak[2]);
        kit.machine.interrupt();
        assertEquals(0x77, kit.runUntil(0x83F0, 0x77));
        int[] s = stereo(1);
        assertEquals(0, s[0]);
        assertTrue(s[1] > 0);
    }

    @Test
    public void pcmBitOfAnInputGroupIsIgnored() throws Exception {
        // mode 81h makes PC4-7 outputs and PC0-3 inputs: PC0 stays silent, PC4 sounds
        int[] code = out(0xFB, 0x81, 0xFA, 0x11);
        assertEquals(0, on(1, "R_80", program(code, out(0xFA, 0)), "OPTION\t-ppi=3")[0]);
        kit.stop();
        assertNotEquals(0, on(1, "R_80", program(code, out(0xFA, 0)), "OPTION\t-ppi=7")[0]);
    }

    @Test
    public void cmtInterfaceSendsItsToneWhileRecording() throws Exception {
        // tone burst: PC0=1 gives the tone and PC0=0 silence; IC-0006: both give a tone
        for (int item = 1; item <= 2; item++) {
            kit = new KitFixture(tmp.newFolder());
            kit.build("R_80\t" + kit.file("s.rom", program(out(0xFB, 0x80, 0xFA, 0x01),
                out(0xFA, 0))), "OPTION\t-ppi=" + item);
            kit.machine.savePage(0, new File(kit.dir, "rec.cmt"));
            assertEquals("CMT " + item, 0x55, kit.runUntil(0x83F0, 0x55));
            assertTrue("CMT " + item, mono(1) > 0);
            assertEquals("CMT " + item, item == 1, off(1) == 0);
            kit.stop();
        }
    }

    @Test
    public void optBoardsFollowTheirPortBits() throws Exception {
        // Sound BASIC and Sound Effector: PPI at 7DFCh port B; Sound Generator: PPI at 7C04h
        // port A; Space Invaders: PPI at 7DF0h port A
        int[][][] code = {
            {sta(0x7DFF, 0x98, 0x7DFD, 0xC0), sta(0x7DFD, 0x00)},
            {sta(0x7DFF, 0x98, 0x7DFD, 0x18), sta(0x7DFD, 0x00)},
            {sta(0x7C07, 0x80, 0x7C04, 0xFE), sta(0x7C04, 0xFA)},
            {sta(0x7DF3, 0x80, 0x7DF0, 0x02), sta(0x7DF0, 0x82)}};
        for (int item = 1; item <= 4; item++) {
            int[] peak = on(2, "R_80", program(code[item - 1][0], code[item - 1][1]),
                "R_BS", "OPTION\t-opt=" + item);
            assertTrue("OPT " + item, peak[0] > 0 && peak[1] > 0 && peak[2] > 0);
            assertEquals("OPT " + item, 0, off(2));
            kit.stop();
        }
    }

    @Test
    public void soundGeneratorPortCPicksItsSlfRate() throws Exception {
        // port A DEh: the SLF square alone; port C bits 5-6 pick the rate, 40h a slower one than 00h
        int[] edges = new int[2];
        for (int i = 0; i < 2; i++) {
            on(2, "R_80", program(sta(0x7C07, 0x80, 0x7C04, 0xDE, 0x7C06, i * 0x40),
                sta(0x7C04, 0xFA)), "R_BS", "OPTION\t-opt=3");
            for (int k = 0, last = 0, v; k < 2000; k++, last = v)
                edges[i] += (v = channel(2).getCycles()) != last ? 1 : 0;
            kit.stop();
        }
        assertTrue(edges[0] + " " + edges[1], edges[1] > 0 && edges[1] < edges[0]);
    }

    @Test
    public void sodOfTheTk85SoundsOnTheSystemChannel() throws Exception {
        // MVI A,0C0h; SIM (SOD=1) / MVI A,40h; SIM (SOD=0)
        int[] peak = on(0, "R_85", program(new int[] {0x3E, 0xC0, 0x30},
            new int[] {0x3E, 0x40, 0x30}));
        assertTrue(peak[0] > 0 && peak[1] > 0 && peak[2] > 0);
        assertEquals(0, off(0));
    }
}
