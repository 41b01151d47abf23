package app.frame;

import static org.junit.Assert.assertEquals;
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
            // the running kit binds its screen to the window
            Thread.sleep(1000);
            frame.handleCommand("ScreenShot");
            File[] files = shots.listFiles();
            for (int wait = 0; wait < 50 && files.length == 0; wait++) {
                Thread.sleep(100);
                files = shots.listFiles();
            }
            assertTrue(files.length > 0);
            for (File f : files) {
                assertTrue(f.getName(), f.getName().endsWith(".png"));
                BufferedImage image = ImageIO.read(f);
                assertEquals(config.patchCount, image.getWidth());
                assertEquals(config.patchIndex, image.getHeight());
            }
        } finally {
            frame.quit();
            frame.dispose();
        }
    }
}
