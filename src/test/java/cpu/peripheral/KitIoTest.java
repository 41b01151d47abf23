package cpu.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hal8999.bas.CassetteStream;
import hal8999.device.EmulatorControl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keys, tape, interrupts and the RAM and page images of a kit, as its program sees them.
 */
public class KitIoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KitFixture kit;

    @Before
    public void setUp() throws Exception {
        kit = new KitFixture(tmp.getRoot());
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    /** The program at 0000h followed by the one at 0038h; the gap is NOPs. */
    private static int[] withHandler(int[] main, int at, int[] handler) {
        int[] all = new int[at + handler.length];
        System.arraycopy(main, 0, all, 0, main.length);
        System.arraycopy(handler, 0, all, at, handler.length);
        return all;
    }

    private File keymap(String lines) throws Exception {
        File f = tmp.newFile("test.key");
        Files.write(f.toPath(), ("//*encoding\tUTF-8\n" + lines).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void keypadKeyReachesTheProgramThroughThePpi() throws Exception {
        // PPI mode 92h; PC4 low selects row 0; loop: IN F8h; STA 83F8h
        kit.build("R_80\t" + kit.file("key.rom", 0x3E, 0x92, 0xD3, 0xFB, 0x3E, 0xEF, 0xD3, 0xFA,
            0xDB, 0xF8, 0x32, 0xF8, 0x83, 0xC3, 0x08, 0x00));
        // key code 48 is column bit 0 of row 0, key 49 sits in row 1
        kit.machine.mainFile(0, keymap("48\t0\t0x01\t-1\n49\t1\t0x02\t-1\n"));
        EmulatorControl keys = kit.machine.getMainDevice();
        keys.isEnabledAt(48);
        keys.isEnabledAt(49);
        assertEquals(0xFE, kit.runUntil(0x83F8, 0xFE));
        keys.isActive(48);
        assertEquals(0xFF, kit.runUntil(0x83F8, 0xFF));
    }

    @Test
    public void typerTextReachesTheBsKeyboard() throws Exception {
        // PPI at 7DFCh mode 98h; wait for PC7; LDA 7DFCh; STA 83F0h
        kit.build("R_80\t" + kit.file("kb.rom", 0x3E, 0x98, 0x32, 0xFF, 0x7D, 0x3A, 0xFE, 0x7D,
            0xE6, 0x80, 0xCA, 0x05, 0x00, 0x3A, 0xFC, 0x7D, 0x32, 0xF0, 0x83, 0xC3, 0x13, 0x00),
            "R_BS\t" + kit.file("bs.rom", 0));
        // what Typer.#CLP hands on from the clipboard
        kit.machine.mainSet("Z");
        assertEquals(0x5A, kit.runUntil(0x83F0, 0x5A));
    }

    @Test
    public void romajiKeyThatIsNoVowelAfterAPairIsTypedAsItself() throws Exception {
        // the program of typerTextReachesTheBsKeyboard
        kit.build("R_80\t" + kit.file("kb.rom", 0x3E, 0x98, 0x32, 0xFF, 0x7D, 0x3A, 0xFE, 0x7D,
            0xE6, 0x80, 0xCA, 0x05, 0x00, 0x3A, 0xFC, 0x7D, 0x32, 0xF0, 0x83, 0xC3, 0x13, 0x00),
            "R_BS\t" + kit.file("bs.rom", 0));
        // PC keys X, T and Y on the romaji rows of those letters
        kit.machine.mainFile(0,
            keymap("88\t0\t0x0058\t23\n84\t0\t0x0054\t19\n89\t0\t0x0059\t24\n"));
        EmulatorControl keys = kit.machine.getMainDevice();
        keys.isValid();
        // X then T wait for a vowel; Y is none
        for (int code : new int[] {88, 84, 89})
            keys.isEnabledAt(code);
        assertEquals(0x59, kit.runUntil(0x83F0, 0x59));
    }

    @Test
    public void byteRecordedThroughTheUsartPlaysBack() throws Exception {
        // 8251 at 7DF8h: mode, command 37h; wait TxRDY, send A5h; wait RxRDY, LDA 7DF8h; STA 83F0h
        kit.build("R_80\t" + kit.file("usart.rom", 0x3E, 0x4E, 0x32, 0xF9, 0x7D, 0x3E, 0x37, 0x32,
            0xF9, 0x7D, 0x3A, 0xF9, 0x7D, 0xE6, 0x01, 0xCA, 0x0A, 0x00, 0x3E, 0xA5, 0x32, 0xF8,
            0x7D, 0x3A, 0xF9, 0x7D, 0xE6, 0x02, 0xCA, 0x17, 0x00, 0x3A, 0xF8, 0x7D, 0x32, 0xF0,
            0x83, 0xC3, 0x25, 0x00), "R_BS\t" + kit.file("bs.rom", 0));
        File tape = new File(tmp.getRoot(), "rec.cmt");
        kit.machine.savePage(0, tape);
        kit.runUntil(() -> tape.length() > 0);
        assertArrayEquals(new byte[] {(byte) 0xA5}, Files.readAllBytes(tape.toPath()));
        kit.machine.openPage(0, tape, 1);
        assertEquals(0xA5, kit.runUntil(0x83F0, 0xA5));
    }

    @Test
    public void tk85TapeDropsAFrameWithA0StopBit() throws Exception {
        // channel 0 of the TK-85 decodes SOD samples (80h high); 0 bits are long cycles, 1 bits
        // twice as many short ones; frames of start bit, 8 data bits and stop bit (bit 9 below)
        kit.build("R_85\t" + kit.file("t.rom", 0x76));
        File tape = new File(tmp.getRoot(), "sod.cmt");
        kit.machine.savePage(0, tape);
        SerialPort sod = (SerialPort) kit.machine.devices[0];
        int rate = kit.config.soundParams[1], n = CassetteStream.bitsForSpeed(1);
        for (int frame : new int[] {0x0B4, 0x34A, 0x278})
            for (int bit = 0, word = frame << 2 | 3; bit < 12; bit++) {
                int one = word >>> bit & 1, half = one == 0 ? rate / 2400 : rate / 4800;
                for (int k = 0; k < (one + 1) * n * 2 * half; k++)
                    sod.write(k % (2 * half) < half ? 0 : 0x80);
            }
        sod.write(0);
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x3C}, Files.readAllBytes(tape.toPath()));
    }

    @Test
    public void paddleButtonsReachPortC() throws Exception {
        // PPI mode 91h; PB = 10h sets the threshold; loop: IN FAh; ANI 03h; STA 83F0h
        kit.build("R_80\t" + kit.file("pad.rom", 0x3E, 0x91, 0xD3, 0xFB, 0x3E, 0x10, 0xD3, 0xF9,
            0xDB, 0xFA, 0xE6, 0x03, 0x32, 0xF0, 0x83, 0xC3, 0x08, 0x00), "ENHANCE\t8");
        // x at the top of its range, y at the bottom
        kit.machine.attachJoystick(new EmulatorControl() {
            public int getValueAt(int axis) {
                return axis == 0 ? 0x3FF : 0;
            }
        }, 3);
        assertEquals(0x01, kit.runUntil(0x83F0, 0x01));
    }

    @Test
    public void interruptsReachTheCpu() throws Exception {
        // LXI SP; EI; MVI A,55h; STA; JMP $ / at 0038h (RST 7): MVI A,77h; STA; JMP $
        int[] ram = withHandler(new int[] {0x31, 0xF0, 0x83, 0xFB, 0x3E, 0x55, 0x32, 0xF8, 0x83,
            0xC3, 0x09, 0x00}, 0x38, new int[] {0x3E, 0x77, 0x32, 0xF8, 0x83, 0xC3, 0x3D, 0x00});
        String[] slots = {"R_80", "R_85"};
        for (String slot : slots) {
            kit.stop();
            kit = new KitFixture(tmp.newFolder());
            kit.build(slot + "\t" + kit.file("int.rom", ram));
            assertEquals(slot, 0x55, kit.runUntil(0x83F8, 0x55));
            kit.machine.interrupt();
            assertEquals(slot, 0x77, kit.runUntil(0x83F8, 0x77));
        }
        // COMPO BS/80 takes the INT through its priority controller; its RAM is 0200h-03FFh
        kit.stop();
        kit = new KitFixture(tmp.newFolder());
        kit.build("R_B8\t" + kit.file("int.rom", withHandler(new int[] {0x31, 0x00, 0x03, 0xFB,
            0x3E, 0x55, 0x32, 0x80, 0x03, 0xC3, 0x09, 0x00}, 0x38,
            new int[] {0x3E, 0x77, 0x32, 0x80, 0x03, 0xC3, 0x3D, 0x00})));
        assertEquals("COMPO BS/80", 0x55, kit.runUntil(0x0380, 0x55));
        kit.machine.interrupt();
        assertEquals("COMPO BS/80", 0x77, kit.runUntil(0x0380, 0x77));
    }

    @Test
    public void stepModeInterruptsTheProgram() throws Exception {
        // TK-80: with STEP on (MODE bit 0 clear) RST 7 follows the first instruction after EI
        kit.build("R_80\t" + kit.file("step.rom", withHandler(new int[] {0x31, 0xF0, 0x83, 0xFB,
            0xC3, 0x04, 0x00}, 0x38, new int[] {0x3E, 0x77, 0x32, 0xF8, 0x83, 0xC3, 0x3D, 0x00})),
            "MODE\t0xFFFFE");
        assertEquals(0x77, kit.runUntil(0x83F8, 0x77));

        // TK-85: SIM unmasks the step line, PC7 set arms the one-shot, which vectors to 003Ch
        kit.stop();
        kit = new KitFixture(tmp.newFolder());
        kit.build("R_85\t" + kit.file("step.rom", withHandler(new int[] {0x31, 0xF0, 0x83, 0x3E,
            0x92, 0xD3, 0xFB, 0x3E, 0x0E, 0x30, 0xFB, 0x3E, 0x0F, 0xD3, 0xFB, 0xC3, 0x0F, 0x00},
            0x3C, new int[] {0x3E, 0x75, 0x32, 0xF8, 0x83, 0xC3, 0x41, 0x00})), "MODE\t0xFFFFE");
        assertEquals(0x75, kit.runUntil(0x83F8, 0x75));
    }

    @Test
    public void ramImageSavesAndLoadsTheKitRam() throws Exception {
        kit.build("R_80\t" + kit.file("ram.rom", 0x3E, 0x5A, 0x32, 0xF8, 0x83, 0xC3, 0x05, 0x00));
        kit.runUntil(0x83F8, 0x5A);
        File image = new File(tmp.getRoot(), "ram.bin");
        assertEquals(image, kit.machine.saveRam(image));
        byte[] bytes = Files.readAllBytes(image.toPath());
        assertEquals(0x400, bytes.length);
        assertEquals(0x5A, bytes[0x3F8] & 0xFF);
        bytes[0x3F9] = 0x33;
        Files.write(image.toPath(), bytes);
        kit.machine.loadRam(image);
        assertEquals(0x33, kit.peek(0x83F9));
    }

    @Test
    public void initAndRexImagesLoadIntoTheirPages() throws Exception {
        int[] init = new int[512];
        init[0] = 0x11;
        int[] rex = new int[300];
        rex[0] = 0x22;
        // MVI A,5Ah; STA 1000h (R_EX: protected); STA 2001h (INIT page: RAM); JMP $
        kit.build("R_80\t" + kit.file("p.rom", 0x3E, 0x5A, 0x32, 0x00, 0x10, 0x32, 0x01, 0x20,
            0xC3, 0x08, 0x00), "ENHANCE\t2", "INIT:8\t" + kit.file("init.bin", init),
            "R_EX:4\t" + kit.file("rex.bin", rex));
        assertEquals(0x5A, kit.runUntil(0x2001, 0x5A));
        assertEquals(0x22, kit.peek(0x1000));
        assertEquals(0x11, kit.peek(0x2000));
    }
}
