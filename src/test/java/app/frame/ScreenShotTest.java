package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cpu.peripheral.KitFixture;
import hal8999.panel.Machine;
import hal8999.panel.Machine2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A screen shot of a running TK-80BS from the main window writes PNG files of the screen's size.
 */
public class ScreenShotTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screenShotWritesPngOfTheScreensSize() throws Exception {
        // monitor and BS ROMs of NOPs: no ROM image of the kit is used
        File rom = tmp.newFile("rom.bin");
        Files.write(rom.toPath(), new byte[0x300]);
        File bs = tmp.newFile("bs.bin");
        Files.write(bs.toPath(), new byte[0x2000]);
        File shots = tmp.newFolder("png");
        File cfg = tmp.newFile("kit.cfg");
        Files.write(cfg.toPath(), ("//*encoding\tUTF-8\nSOUND\t0\nOPTION\t-power\n"
            + "R_80\t" + rom + "\nR_BS\t" + bs + "\n-PNG\t" + shots + "\n")
            .getBytes(StandardCharsets.UTF_8));
        Machine2 config = KitFixture.start(cfg);
        Machine frame = new Machine(config);
        try {
            frame.setVisible(true);
            frame.startEmulation();
            // the running kit binds its screen to the window before its first step
            long end = System.currentTimeMillis() + 5000;
            while (frame.core.getEngine().getCpu(0).getOffset(0) == 0 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            frame.handleCommand("ScreenShot");
            // the emulation thread writes the files: wait until one reads back whole
            BufferedImage image = null;
            for (end = System.currentTimeMillis() + 5000; image == null && System.currentTimeMillis() < end;) {
                Thread.sleep(100);
                for (File f : shots.listFiles())
                    if (image == null)
                        image = readPng(f);
            }
            assertNotNull(image);
            assertEquals(config.displayWidth, image.getWidth());
            assertEquals(config.displayHeight, image.getHeight());
        } finally {
            frame.quit();
            frame.dispose();
        }
    }

    /** The image, or null while the file is still being written. */
    private static BufferedImage readPng(File f) {
        assertTrue(f.getName(), f.getName().endsWith(".png"));
        try {
            return ImageIO.read(f);
        } catch (IOException e) {
            return null;
        }
    }
}
