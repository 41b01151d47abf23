package hal8999.u80.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cpu.peripheral.KitFixture;
import hal8999.device.EmulatorControl;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The screens as Tk80Machine builds them: a kit program writes video RAM and the frame handed
 * to the screen shows it.
 */
public class ScreenBoardTest {
    private static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KitFixture kit;
    /** The frame buffer the screen was given. */
    private int[] frame;
    /** Frames the board has finished. */
    private volatile int frames;
    private final EmulatorControl screen = new EmulatorControl() {
        public void setPalette(int[] pixels, int color) {
            frame = pixels;
        }

        public void setMode(int color) {
            frames++;
        }
    };

    @Before
    public void setUp() {
        kit = new KitFixture(tmp.getRoot());
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    /** A font whose character 41h has the rows 18 24 42 7E 42 42 42 00, and FFh is solid. */
    private String font() throws Exception {
        int[] font = new int[2048];
        int[] a = {0x18, 0x24, 0x42, 0x7E, 0x42, 0x42, 0x42, 0x00};
        System.arraycopy(a, 0, font, 0x41 << 3, 8);
        for (int i = 0; i < 8; i++)
            font[0x7F8 + i] = 0xFF;
        return "FONT\t" + kit.file("font.bin", font);
    }

    /** The program, then MVI A,77h; STA 83F0h; JMP $. */
    private String rom(int... code) throws Exception {
        int[] all = new int[code.length + 8];
        System.arraycopy(code, 0, all, 0, code.length);
        int[] tail = {0x3E, 0x77, 0x32, 0xF0, 0x83, 0xC3, code.length + 5, 0x00};
        System.arraycopy(tail, 0, all, code.length, 8);
        return kit.file("p.rom", all);
    }

    private void run(String... lines) throws Exception {
        kit.build(lines);
        kit.machine.attach(kit.led, screen, null, false);
        assertEquals(0x77, kit.runUntil(0x83F0, 0x77));
        nextFrame();
    }

    /** Lets the kit run until the board has drawn a whole frame more. */
    private void nextFrame() throws InterruptedException {
        int n = frames + 2;
        assertTrue(kit.runUntil(() -> frames >= n));
    }

    private int pixel(int x, int y) {
        return frame[(y << 8) + x];
    }

    @Test
    public void tvd02ShowsTheCharacterWritten() throws Exception {
        // MVI A,41h; STA FE00h
        run("R_80\t" + rom(0x3E, 0x41, 0x32, 0x00, 0xFE), "ENHANCE\t8", font());
        assertEquals(BLACK, pixel(2, 0));
        assertEquals(WHITE, pixel(3, 0));
        assertEquals(WHITE, pixel(1, 2));
        assertEquals(BLACK, pixel(3, 8));
    }

    @Test
    public void tvd01BitLightsItsBlock() throws Exception {
        // MVI A,80h; STA 8000h
        run("R_80\t" + rom(0x3E, 0x80, 0x32, 0x00, 0x80), "ENHANCE\t6");
        assertEquals(WHITE, pixel(3, 5));
        assertEquals(BLACK, pixel(4, 0));
    }

    @Test
    public void tvInterfaceBitLightsItsDot() throws Exception {
        // XRA A; STA 8001h; MVI A,80h; STA 8000h
        run("R_80\t" + rom(0xAF, 0x32, 0x01, 0x80, 0x3E, 0x80, 0x32, 0x00, 0x80), "ENHANCE\t4");
        assertEquals(WHITE, pixel(0, 5));
        assertEquals(BLACK, pixel(1, 0));
        assertEquals(BLACK, pixel(9, 0));
    }

    @Test
    public void basicStationShowsTheFontRowOfEachLine() throws Exception {
        // MVI A,41h; STA 7E00h
        run("R_80\t" + rom(0x3E, 0x41, 0x32, 0x00, 0x7E), "R_BS\t" + kit.file("bs.rom", 0),
            font());
        assertEquals(BLACK, pixel(1, 1));
        assertEquals(WHITE, pixel(2, 1));
        assertEquals(WHITE, pixel(1, 3));
    }

    @Test
    public void bsModeBitOneClearReversesTheScreen() throws Exception {
        // PPI at 7DFCh mode 98h; PC lower nibble 0; MVI A,41h; STA 7E00h
        run("R_80\t" + rom(0x3E, 0x98, 0x32, 0xFF, 0x7D, 0xAF, 0x32, 0xFE, 0x7D, 0x3E, 0x41,
            0x32, 0x00, 0x7E), "R_BS\t" + kit.file("bs.rom", 0), font());
        assertEquals(WHITE, pixel(1, 1));
        assertEquals(BLACK, pixel(2, 1));
        assertEquals(WHITE, pixel(100, 100));
    }

    @Test
    public void colourBoardPaintsTheCellWithTheLatchedAttribute() throws Exception {
        // PPI at 7DFCh mode 98h; port B (attribute) 42h; MVI A,41h; STA 7E01h
        run("R_80\t" + rom(0x3E, 0x98, 0x32, 0xFF, 0x7D, 0x3E, 0x42, 0x32, 0xFD, 0x7D, 0x3E, 0x41,
            0x32, 0x01, 0x7E), "R_BS\t" + kit.file("bs.rom", 0), "ENHANCE\t2", font());
        assertEquals(0xFF0000FF, pixel(10, 1));
        assertEquals(0xFFFF0000, pixel(9, 1));
    }

    @Test
    public void colourFileReplacesThePalette() throws Exception {
        run("R_80\t" + rom(0x3E, 0x80, 0x32, 0x00, 0x80), "ENHANCE\t6");
        File rgb = tmp.newFile("green.rgb");
        Files.write(rgb.toPath(), "0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0x20\t0xFF\t0x40\n"
            .getBytes("UTF-8"));
        kit.machine.prepareFile(0, rgb);
        nextFrame();
        assertEquals(0xFF20FF40, pixel(0, 0));
        assertEquals(BLACK, pixel(4, 0));
    }

    /** White pixels of the first 64 lines outside cell 16 of the top row. */
    private int snow() {
        int n = 0;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 256; x++)
                if (pixel(x, y) == WHITE && (y >= 8 || x < 128 || x >= 136))
                    n++;
        return n;
    }

    @Test
    public void noiseShowsWritesDuringTheFetchUnlessHeld() throws Exception {
        // LXI H,7E10h; MVI A,FFh; MOV M,A; JMP 0005h
        kit.build("R_80\t" + kit.file("w.rom", 0x21, 0x10, 0x7E, 0x3E, 0xFF, 0x77, 0xC3, 0x05, 0x00),
            "R_BS\t" + kit.file("bs.rom", 0), font());
        kit.machine.attach(kit.led, screen, null, false);
        nextFrame();
        assertEquals(WHITE, pixel(128, 0));
        assertEquals(0, snow());
        assertTrue(kit.machine.toggleNoise());
        nextFrame();
        assertTrue(snow() > 0);
        assertTrue(kit.machine.toggleHold());
        nextFrame();
        assertEquals(0, snow());
    }
}
