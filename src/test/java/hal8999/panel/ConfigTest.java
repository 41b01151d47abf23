package hal8999.panel;

import static org.junit.Assert.assertEquals;

import cpu.peripheral.KitFixture;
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
        return KitFixture.start(cfg);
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
    public void patchLineWithoutAFileLeavesTheRestOfTheConfig() throws Exception {
        Machine2 config = read("Patch\nOPTION\t-mixer=2\n");
        assertEquals(2, config.screenShotMixer.value);
    }

    @Test
    public void mixerOptionSelectsTheScreenShotMixer() throws Exception {
        Machine2 config = read("OPTION\t-mixer=2\n");
        assertEquals(2, config.screenShotMixer.value);
    }

    @Test
    public void optionValuesChooseItemsAndOthersKeepTheFirst() throws Exception {
        Machine2 config = read("OPTION\t-ppi=3\t-opt=9\t-doubler=-2\t-mix=9\t-led\t-trace=0\n"
            + "SYS\t2,4\n");
        assertEquals(3, config.ppiBoard.defaultValue);
        // no OPT board 9 and no image mixer 9: the first choices stay
        assertEquals(0, config.optBoard.defaultValue);
        assertEquals(1, config.mixerLevel.value);
        // "x1/4" is two halvings
        assertEquals(-2, config.doublerLevel.value);
        // -led without a value: static drive
        assertEquals(0, config.ledBoard.value);
        // a check list: the cleared bit checks "Trace : GUI Thread - Keycode"
        assertEquals(0xfe, config.traceLevel.value);
        // SYS levels: the first is every slot's, then slot by slot
        assertEquals(4, config.patchTables[0][0][0]);
        assertEquals(2, config.patchTables[0][0][1]);
    }
}
