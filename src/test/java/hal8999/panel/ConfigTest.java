package hal8999.panel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Config lines as Machine2 reads them for the window.
 */
public class ConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Machine2 read(String text) throws Exception {
        File cfg = tmp.newFile("u80.cfg");
        Files.write(cfg.toPath(), ("//*encoding\tUTF-8\n" + text).getBytes(StandardCharsets.UTF_8));
        return new Machine2(cfg);
    }

    @Test
    public void fileLinesWithoutPathTakeTheirOwnDefaults() throws Exception {
        String dir = System.getProperty("user.dir");
        Machine2 config = read("-PNG\t" + tmp.getRoot() + "\n-PNG\n-DMP\n-DBG\n-PRN\n");
        assertEquals(new File(dir, "./_png"), config.pngDir);
        assertEquals(new File(dir, "./_dmp"), config.dumpDir);
        assertEquals(new File(dir), config.debugFile);
        assertEquals(new File(dir), config.printerFile);
    }

    @Test
    public void mixerOptionSelectsTheScreenShotMixer() throws Exception {
        Machine2 config = read("OPTION\t-mixer=2\n");
        assertEquals(2, config.stateL.value);
    }
}
