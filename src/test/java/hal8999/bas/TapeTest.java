/*
 * Builds tape inputs in a temporary folder (a BASIC intermediate-code file, .bin images, a .cas
 * script and a T88 image) and checks what the tape channels make of them. A TapeBs is read byte by
 * byte and compared with the expected stream. playAndRecord feeds a SerialPort's player output
 * back into its own recorder, one sample at a time, so a converted file returns as a .cmt holding
 * the same bytes. Every channel is built from the config that setUp reads, and T88Dumper is judged
 * by the text its CassetteStream builds.
 */
package hal8999.bas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cpu.peripheral.KitFixture;
import cpu.peripheral.SerialPort;
import cpu.peripheral.TapeBs;
import hal8999.device.BaseChannel;
import hal8999.device.T88Dumper;
import hal8999.panel.Machine2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tapes built by the converters, played through the kit's tape channels and recorded back.
 */
public class TapeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt before each test, so no test's channels share a config with another test.
     */
    private Machine2 config;

    @Before
    public void setUp() throws IOException {
        File cfg = tmp.newFile("test.cfg");
        Files.write(cfg.toPath(), "//*encoding\tUTF-8\n".getBytes(StandardCharsets.US_ASCII));
        // Goes through KitFixture.start so the release check's prompt is answered and the channels
        // can be built.
        config = KitFixture.start(cfg);
    }

    /** Two lines of BASIC intermediate code at E800h: 10 PRINT 1 / 20 END. */
    private static final int[] program = {
        0x08, 0xE8, 10, 0, 0x91, 0x20, 0x31, 0,
        0x0E, 0xE8, 20, 0, 0x80, 0,
        0, 0
    };

    /** What the BASIC converter puts on tape: header (10 x D3h, name) and the program. */
    private static int[] basicTapeBytes() {
        // 16 header bytes, the program and 10 bytes after it; with the 16-byte program that is 42
        // bytes.
        int[] bytes = new int[16 + program.length + 10];
        for (int i = 0; i < 10; i++)
            bytes[i] = 0xD3;
        bytes[10] = 'j';
        // Bytes 13 to 15 and the ten bytes after the program stay zero.
        bytes[11] = '8';
        bytes[12] = '0';
        System.arraycopy(program, 0, bytes, 16, program.length);
        return bytes;
    }

    private File write(String name, int[] bytes) throws IOException {
        // The ints are narrowed to bytes, so only their low eight bits reach the file.
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), b);
        return f;
    }

    private static int[] read(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        // Masking with 0xff turns each signed byte back into 0 to 255, so the result compares
        // directly with the int arrays.
        int[] bytes = new int[b.length];
        for (int i = 0; i < b.length; i++)
            bytes[i] = b[i] & 0xff;
        return bytes;
    }

    private static int[] readBytes(TapeBs channel, int n) {
        int[] bytes = new int[n];
        for (int i = 0; i < n; i++)
            bytes[i] = channel.read();
        return bytes;
    }

    /**
     * A fresh channel per call, so no play position carries over from one read to the next.
     */
    private TapeBs byteChannel() {
        TapeBs channel = new TapeBs(config);
        channel.init(config, 0, 1);
        return channel;
    }

    /** Plays the player's tape into the recorder of the same serial channel until it ends. */
    private void playAndRecord(File tape, File record) {
        SerialPort channel = new SerialPort(config);
        channel.init(config, 0, 1);
        // The recorder is attached before the player is loaded.
        channel.setLevel(5);
        channel.loadRecording(record);
        // loadPlayer returns the file when it loads; the broken-file test shows the folder coming
        // back when it does not.
        assertEquals(tape, channel.loadPlayer(tape, 1));
        // Runs 16 times soundParams[1] samples, the value KitIoTest uses as samples per second.
        // Each nonzero player sample is written as 80h and each zero as 0, so the recorder sees
        // the player's level.
        for (int i = 16 * config.soundParams[1]; i > 0; i--)
            channel.write(channel.read() != 0 ? 0x80 : 0);
        // Detaches the recorder before the test reads the file.
        channel.loadRecording(null);
    }

    @Test
    public void basicFileTapePlaysItsBytesThroughTheByteChannel() throws IOException {
        File bas = write("prog.bas", program);
        TapeBs channel = byteChannel();
        assertEquals(bas, channel.loadPlayer(bas, 1));
        assertArrayEquals(basicTapeBytes(), readBytes(channel, basicTapeBytes().length));
    }

    @Test
    public void basicTapeRecordedAsCmtPlaysBackTheSameBytes() throws IOException {
        File bas = write("prog.bas", program);
        File cmt = new File(tmp.getRoot(), "rec.cmt");
        playAndRecord(bas, cmt);
        assertArrayEquals(basicTapeBytes(), read(cmt));

        File again = new File(tmp.getRoot(), "again.cmt");
        // The .cmt written by the first pass is played again, so a recorded tape must also replay
        // the same bytes.
        playAndRecord(cmt, again);
        assertArrayEquals(basicTapeBytes(), read(again));
    }

    @Test
    public void casScriptTitlesCanBeChosenSearchedAndRewound() throws IOException {
        write("a.bin", new int[] {0x00, 0x90, 0x02, 0x90, 0x12, 0x34});
        write("c.cmt", new int[] {0x55, 0x66});
        File cas = new File(tmp.getRoot(), "two.cas");
        Files.write(cas.toPath(), ("*TITLE\tFirst\n%%\tthe first\na.bin\n"
            + "*TITLE\tSecond\n*USART\t-x2:220\nc.cmt\n").getBytes(StandardCharsets.US_ASCII));
        TapeBs channel = byteChannel();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what loadPlayer prints, so the speed line can be checked; the finally block
        // always puts the old stream back.
        System.setOut(new PrintStream(printed, true));
        try {
            channel.loadPlayer(cas, 2);
        } finally {
            System.setOut(out);
        }
        assertArrayEquals(new String[] {"#  1 First", "#  2 Second"}, channel.getTitleNames());
        // -x2:220 is 110 bps (code 5) at double frequency (8)
        assertTrue(printed.toString(), printed.toString().contains("(220bps)"));
        // title 2 was chosen when the tape was loaded
        assertArrayEquals(new int[] {0x55, 0x66}, readBytes(channel, 2));

        // search item "#  1": the monitor block (':', address, sum, record) of a.bin
        channel.seek(1);
        // 70h is the sum byte: 90h + 00h + 70h = 100h, which is zero in eight bits.
        assertArrayEquals(new int[] {':', 0x90, 0x00, 0x70, ':', 2, 0x12}, readBytes(channel, 7));
        // "-" rewinds to where the search stopped
        channel.seek(-1);
        assertArrayEquals(new int[] {':', 0x90}, readBytes(channel, 2));
        // "+" goes on to the next title
        channel.seek(0);
        assertArrayEquals(new int[] {0x55, 0x66}, readBytes(channel, 2));
    }

    @Test
    public void t88DumpStopsAtItsEndOffset() throws Exception {
        // header, a data tag of 3 bytes at 24, a pulse tag at 43, a data tag at 55, the end tag
        int[] data = {0x01, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0x00, 0x01, 1, 2, 3};
        // 24 + 19 + 12 + 19 + 4 = 78 bytes. The first data tag ends at 24 + 19 = 43, where the
        // pulse tag starts, and the pulse tag ends at 43 + 12 = 55.
        int[] t88 = new int[24 + data.length + 12 + data.length + 4];
        System.arraycopy(new int[] {'P', 'C', '-', '8'}, 0, t88, 0, 4);
        System.arraycopy(data, 0, t88, 24, data.length);
        System.arraycopy(new int[] {0x02, 0x01, 8, 0, 0, 0, 0, 0, 100, 0, 0, 0}, 0, t88, 43, 12);
        System.arraycopy(data, 0, t88, 55, data.length);
        File file = write("two.t88", t88);
        CassetteStream whole = new CassetteStream(188);
        T88Dumper.dumpT88(whole, file, -1, -1);
        CassetteStream first = new CassetteStream(188);
        // End offset 55 is where the second data tag starts, so only DataTag#001 should be dumped.
        T88Dumper.dumpT88(first, file, -1, 55);
        assertTrue(whole.buildText(), whole.buildText().contains("DataTag#002"));
        assertTrue(first.buildText(), first.buildText().contains("DataTag#001"));
        assertFalse(first.buildText(), first.buildText().contains("DataTag#002"));
    }

    @Test
    public void brokenFilesLoadNoTape() throws IOException {
        int[] broken = program.clone();
        broken[8] = 0x0F;
        // a BASIC line link that points elsewhere; a .bin whose header says 8200-8210 over 8 bytes
        File[] files = {write("broken.bas", broken),
            write("short.bin", new int[] {0x00, 0x82, 0x10, 0x82, 1, 2, 3, 4, 5, 6, 7, 8})};
        for (File f : files) {
            BaseChannel channel = byteChannel();
            assertEquals(f.getName(), tmp.getRoot(), channel.loadPlayer(f, 1));
            // A rejected file must leave no tape and no file name behind.
            assertTrue(channel.isEmpty());
            assertNull(channel.getFileName(false));
        }
    }
}
