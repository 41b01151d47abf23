package hal8999.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cpu.peripheral.KitFixture;
import app.frame.KeyboardDialog;
import app.frame.VirtualKeyboard;
import hal8999.u80.memory.TkMemory;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window as u80 builds it: Machine2 from a config file, new Machine, setVisible,
 * startEmulation.
 */
public class MachineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Machine machine;

    /** PPI mode 92h, PC4 low selects keypad row 0; loop: IN F8h; STA 83F8h. */
    private static final int[] KEY_PROGRAM = {0x3E, 0x92, 0xD3, 0xFB, 0x3E, 0xEF, 0xD3, 0xFA,
        0xDB, 0xF8, 0x32, 0xF8, 0x83, 0xC3, 0x08, 0x00};

    private Machine open(String... lines) throws Exception {
        KitFixture kit = new KitFixture(tmp.getRoot());
        // dump and screen-shot folders in the temporary folder, not in the working directory
        StringBuilder text = new StringBuilder("//*encoding\tUTF-8\nSOUND\t0\n-DMP\t")
            .append(tmp.getRoot()).append("\n-PNG\t").append(tmp.getRoot()).append('\n');
        for (String line : lines)
            text.append(line).append('\n');
        File cfg = new File(tmp.getRoot(), "u80.cfg");
        Files.write(cfg.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Machine2 config = KitFixture.start(cfg);
        EventQueue.invokeAndWait(() -> {
            machine = new Machine(config);
            machine.setVisible(true);
        });
        machine.startEmulation();
        return machine;
    }

    private String rom(int... bytes) throws Exception {
        return new KitFixture(tmp.getRoot()).file("kit.rom", bytes);
    }

    @After
    public void tearDown() throws Exception {
        if (machine != null)
            EventQueue.invokeAndWait(() -> {
                machine.quit();
                machine.dispose();
            });
    }

    /** Sends a command as a menu item does, past the window's 125 ms debounce. */
    private void command(String command) throws Exception {
        Thread.sleep(130);
        EventQueue.invokeAndWait(() -> machine.actionPerformed(
            new ActionEvent(machine, ActionEvent.ACTION_PERFORMED, command)));
    }

    /**
     * Opens the menu titled title as a mouse press on its title does, and chooses the item that
     * sends command as a click on it does (the menu closes, then the item acts).
     */
    private void choose(String title, String command) throws Exception {
        Thread.sleep(130);
        EventQueue.invokeAndWait(() -> {
            JMenuBar bar = machine.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu menu = bar.getMenu(i);
                if (!menu.getText().equals(title))
                    continue;
                menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
                assertTrue(title, menu.isPopupMenuVisible());
                for (Component c : menu.getMenuComponents())
                    if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand()))
                        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1,
                            false, MouseEvent.BUTTON1));
                assertFalse(title, menu.isPopupMenuVisible());
            }
        });
    }

    private int peek(int address) {
        return ((TkMemory) machine.core.getEngine().getMemory().device).getRange(address, 1)[0];
    }

    /**
     * Reads the first LED digit's RAM byte, holding the kit for each read, until it is value or
     * three seconds have passed; returns the last byte read. A resumed kit takes some 20 ms to
     * leave its pause, so the reads are 100 ms apart.
     */
    private int led(int value) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        int now;
        do {
            Thread.sleep(100);
            machine.core.waitIdle();
            now = peek(0x83F8);
            machine.core.resume();
        } while (now != value && System.currentTimeMillis() < end);
        return now;
    }

    private static void collect(MenuElement element, Set<String> commands) {
        if (element instanceof JMenuItem && !(element instanceof JMenu))
            commands.add(((JMenuItem) element).getActionCommand());
        for (MenuElement child : element.getSubElements())
            collect(child, commands);
    }

    @Test
    public void windowOpensWithTheKitsMenus() throws Exception {
        // -escape hands the console labels to the core while the window is built
        open("R_80\t" + rom(0x76), "OPTION\t-escape");
        Set<String> commands = new HashSet<>();
        collect(machine.getJMenuBar(), commands);
        assertTrue(machine.isShowing());
        assertEquals("TK-80", machine.getTitle());
        assertTrue(machine.romItem.isSelected());
        for (String c : new String[] {"RESET", "Pause", "Boost", "Doubler=0", "SW:0", "RAM.load",
                "+CMT:1", "CMT:1", "CMT:2", "+KEY", "VKEY", "LED=1", "LED.flip", "PPI=1",
                "Debug:0", "Trace:0", "Util:6", "Util:7", "+About", "Exit"})
            assertTrue(c, commands.contains(c));
    }

    @Test
    public void resetRunsTheRomProgramIntoTheLedRam() throws Exception {
        // MVI A,5Ah; STA 83F8h; JMP $ - the kit waits for RESET without -power
        open("R_80\t" + rom(0x3E, 0x5A, 0x32, 0xF8, 0x83, 0xC3, 0x05, 0x00));
        assertEquals("Power ON", machine.resetItem.getText());
        command("RESET");
        assertEquals("RESET", machine.resetItem.getText());
        assertEquals(0x5A, led(0x5A));
    }

    @Test
    public void keyPressOnTheWindowReachesTheProgramUnlessPausedFromTheMenu() throws Exception {
        File keys = tmp.newFile("test.key");
        Files.write(keys.toPath(), "48\t0\t0x01\t-1\n".getBytes(StandardCharsets.UTF_8));
        open("R_80\t" + rom(KEY_PROGRAM), "-KEY\t" + keys.getPath(), "OPTION\t-power");
        KeyEvent zero = new KeyEvent(machine, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_0, '0');
        // the program runs and no key is down
        assertEquals(0xFF, led(0xFF));
        EventQueue.invokeAndWait(() -> machine.keyPressed(zero));
        assertEquals(0xFE, led(0xFE));
        EventQueue.invokeAndWait(() -> machine.keyReleased(zero));
        assertEquals(0xFF, led(0xFF));
        // the open menu parks the core; Pause keeps it held after the menu has closed
        choose("System", "Pause");
        assertTrue(machine.core.getEngine().isSuspended());
        EventQueue.invokeAndWait(() -> machine.keyPressed(zero));
        Thread.sleep(300);
        assertEquals(0xFF, peek(0x83F8));
        choose("System", "Pause");
        assertFalse(machine.core.getEngine().isSuspended());
        assertEquals(0xFE, led(0xFE));
    }

    @Test
    public void bsKeyMapSendsCharacterCodes() throws Exception {
        // PPI at 7DFCh mode 98h; loop: wait for PC7, LDA 7DFCh; STA 83F8h
        open("R_80\t" + rom(0x3E, 0x98, 0x32, 0xFF, 0x7D, 0x3A, 0xFE, 0x7D, 0xE6, 0x80, 0xCA,
            0x05, 0x00, 0x3A, 0xFC, 0x7D, 0x32, 0xF8, 0x83, 0xC3, 0x05, 0x00),
            "R_BS\t" + new KitFixture(tmp.getRoot()).file("bs.rom", 0),
            "-KEY\t" + new File("keyboard/bs.key").getAbsolutePath(), "OPTION\t-power");
        EventQueue.invokeAndWait(() -> machine.keyPressed(
            new KeyEvent(machine, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_H, 'H')));
        assertEquals(0x48, led(0x48));
        EventQueue.invokeAndWait(() -> {
            machine.keyPressed(new KeyEvent(machine, KeyEvent.KEY_PRESSED, 0,
                InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
            machine.keyPressed(new KeyEvent(machine, KeyEvent.KEY_PRESSED, 0,
                InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_1, '!'));
        });
        assertEquals(0x21, led(0x21));
    }

    @Test
    public void virtualKeypadDrivesTheKitsKeypad() throws Exception {
        open("R_80\t" + rom(KEY_PROGRAM), "OPTION\t-power");
        assertEquals(0xFF, led(0xFF));
        choose("Keyboard", "VKEY");
        Window dialog = null;
        for (Window w : machine.getOwnedWindows())
            if (w instanceof KeyboardDialog && w.isVisible())
                dialog = w;
        Component panel = ((KeyboardDialog) dialog).getContentPane().getComponent(0);
        // the first key of the keypad map is row 0, column bit 0
        MouseEvent press = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON1_MASK, 10, 10, 1, false, MouseEvent.BUTTON1);
        EventQueue.invokeAndWait(() -> ((VirtualKeyboard) panel).mousePressed(press));
        assertEquals(0xFE, led(0xFE));
        // the key is still held: Release All Keys lets it go
        choose("Keyboard", "ResetKEY");
        assertEquals(0xFF, led(0xFF));
    }

    @Test
    public void eachModelOpensWithItsVirtualKeyboard() throws Exception {
        // the model follows the ROM keys and ENHANCE; ENHANCE 10 is the TK-80 with TVD-02 and KB-02
        String[][] models = {{"R_8A", "TK-80A"}, {"R_85", "TK-85"}, {"R_8M", "MTK-80"},
            {"R_BS", "TK-80BS"}, {"R_B8", "COMPO BS/80"}, {"ENHANCE\t10\nR_80", "TK-80"}};
        for (String[] model : models) {
            open(model[0] + "\t" + rom(0xC3, 0x00, 0x00));
            assertEquals(model[1], machine.getTitle());
            // the COMPO BS/80 has no RAM image to load or save
            Set<String> commands = new HashSet<>();
            collect(machine.getJMenuBar(), commands);
            assertEquals(model[1], !model[1].equals("COMPO BS/80"), commands.contains("RAM.load"));
            // only the BS displays hold; the blaster runs where the core ticks the keyboard
            assertEquals(model[1], model[1].contains("BS"), commands.contains("Hold"));
            assertEquals(model[1], machine.screen != null, commands.contains("Blaster"));
            command("VKEY");
            assertTrue(model[1], machine.virtualKeyItem.isSelected());
            tearDown();
        }
        machine = null;
    }

    @Test
    public void mousePaddleStopsAtTheScreensEdgesWhenADragLeavesIt() throws Exception {
        // ENHANCE 4: the TK-80 with a TV screen; -joy=1,1: mouse X/Y feeds paddle x1
        open("ENHANCE\t4\nR_80\t" + rom(0x76), "OPTION\t-joy=1,1");
        WheelControl screen = (WheelControl) machine.screen;
        for (int x : new int[] {-20, 5000}) {
            EventQueue.invokeAndWait(() -> screen.dispatchEvent(new MouseEvent(screen,
                MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x, x, 0, false)));
            // the paddle port looks its period up in a table of 1024
            int px = screen.getScaledX(), py = screen.getScaledY();
            assertTrue(px + "," + py, px >= 0 && px < 1024 && py >= 0 && py < 1024);
        }
    }

    @Test
    public void wheelPaddleTakesNewStepsWhileItIsOn() throws Exception {
        // -joy=3,1: the mouse wheel feeds paddle x1, 32 a notch
        open("ENHANCE\t4\nR_80\t" + rom(0x76), "OPTION\t-joy=3,1");
        WheelControl screen = (WheelControl) machine.screen;
        screen.setWheelStep(0, 64);
        EventQueue.invokeAndWait(() -> screen.dispatchEvent(new MouseWheelEvent(screen,
            MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
        assertEquals(64, screen.getWheelValue());
    }

    @Test
    public void keyMapFileBindsOnlyCommandsTheListsOffer() throws Exception {
        File cmd = tmp.newFile("u80.cmd");
        Files.write(cmd.toPath(), ("Doubler=1\t112\t0\nDoubler=7\t113\t0\nTrace:1\t114\t0\n"
            + "Trace:2\t115\t0\nLED=2\t116\t0\nLED=3\t117\t0\nVRAM=1\t118\t0\nVRAM=99\t119\t0\n"
            + "Color=99\t120\t0\n").getBytes(StandardCharsets.UTF_8));
        // ENHANCE 4: the TK-80 with a TV screen, which has the VRAM and Color menus
        open("ENHANCE\t4\nR_80\t" + rom(0x76), "-CMD\t" + cmd.getPath());
        boolean[] bound = new boolean[9];
        for (int i = 0; i < bound.length; i++)
            bound[i] = machine.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(112 + i, 0)) != null;
        assertArrayEquals(new boolean[] {true, false, true, false, true, false, true, false, false}, bound);
        // the speed items send the binary exponent of their factor
        Set<String> commands = new HashSet<>();
        collect(machine.getJMenuBar(), commands);
        assertTrue(commands.contains("Doubler=-2") && commands.contains("Doubler=6"));
    }

    @Test
    public void monitorAndTracerOpenFromTheMenu() throws Exception {
        open("R_80\t" + rom(0x76));
        choose("Debug", "Util:6");
        choose("Debug", "Util:7");
        Set<String> open = new HashSet<>();
        for (Window w : machine.getOwnedWindows())
            if (w.isVisible())
                open.add(w.getClass().getSimpleName());
        assertTrue(open.toString(), open.contains("MonitorDialog") && open.contains("TracerDialog"));
        assertTrue(machine.monitorItem.isSelected() && machine.debuggerWindowItem.isSelected());
    }

    @Test
    public void scaleCommandResizesTheScreen() throws Exception {
        // ENHANCE 8: the TK-80 with TVD-02 has a screen of 256x192 dots
        open("ENHANCE\t8\nR_80\t" + rom(0x76), "WINDOW\t100\t0\t0\t0\t0");
        Component screen = machine.getContentPane().getComponent(0);
        int width = screen.getWidth();
        command("Scale+=25");
        EventQueue.invokeAndWait(() -> { });
        assertEquals(width * 5 / 4, screen.getWidth());
    }
}
