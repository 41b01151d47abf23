package hal8999.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cpu.peripheral.KitFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The LED panel as the kit drives it: the LED RAM 83F8h-83FFh is fetched digit by digit and
 * shown as segment tiles.
 */
public class LedPanelTest {
    private static final int[] DIGITS = {0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KitFixture kit;
    private DisplayPanel panel;

    @Before
    public void setUp() throws Exception {
        kit = new KitFixture(tmp.getRoot());
        // LXI H,83F8h; then MVI M,d for each digit, INX H between; JMP $
        int[] rom = new int[3 + DIGITS.length * 3 + 3];
        rom[0] = 0x21;
        rom[1] = 0xF8;
        rom[2] = 0x83;
        int p = 3;
        for (int d : DIGITS) {
            rom[p++] = 0x36;
            rom[p++] = d;
            rom[p++] = 0x23;
        }
        rom[p] = 0xC3;
        rom[p + 1] = p;
        kit.build("R_80\t" + kit.file("led.rom", rom));
        panel = new DisplayPanel(kit.config);
        kit.machine.attach(panel, kit.screen, null, false);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    /** How many digits the panel shows on the scanned tiles, or -1 when a digit is wrong. */
    private int scanned() {
        int scanned = 0;
        for (int i = 0; i < DIGITS.length && scanned >= 0; i++) {
            if (panel.shownValues[i] == DIGITS[i] << 3)
                scanned++;
            else if (panel.shownValues[i] != DIGITS[i])
                scanned = -1;
        }
        return scanned;
    }

    @Test
    public void staticDriveShowsTheLedRam() throws Exception {
        kit.runUntil(() -> scanned() == 0);
        assertArrayEquals(DIGITS, panel.shownValues);
    }

    @Test
    public void dynamicDriveShowsTheScannedDigitFromTheOtherTiles() throws Exception {
        kit.machine.setLedMode(1);
        kit.runUntil(() -> scanned() == 1);
        assertEquals(1, scanned());
    }
}
