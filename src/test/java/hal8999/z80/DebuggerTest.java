/*
 * Tests the debugger engine, its trace, the disassembler and the memory loaders, using Kit to
 * build a machine from a ROM image and a cfg file for each test. Break files are written as UTF-8
 * text behind an encoding header, loaded into the engine, and then the CPU is reset and stepped
 * through the engine until it stops. The loader tests check both where bytes land and what each
 * call returns.
 */
package hal8999.z80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debugger engine, its .dbg file and trace, the listing and the memory file loaders. */
public class DebuggerTest {

	/**
	 * JUnit gives each test a fresh folder, so break files, ROM images and the machine folders
	 * from separate tests never share a directory.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File dbg(String lines) throws Exception {
		// Puts the encoding header line in front of the given lines, so each test passes only its
		// breakpoint lines.
		return Kit.file(dir, "//*encoding\tUTF-8\n" + lines);
	}

	@Test
	public void breakpointStopsAtItsAddress() throws Exception {
		final Kit kit = new Kit(dir, "R_80", CoresTest.PROGRAM);
		final File file = dbg("MAIN=\nPC\t000F\n");
		assertEquals(file, kit.engine.loadBreakFile(file));
		assertEquals(file.getName(), kit.engine.getStatus());
		assertTrue(kit.machine.toggleFlag(0)); // "Debug:0"
		assertTrue(kit.cpu.isBusy());
		kit.cpu.reset();
		kit.debugRun();
		assertEquals(0x000F, kit.reg(0));
		assertEquals(0x000F, kit.cpu.getPosition());
		assertTrue(kit.engine.isSuspended());
		// step over the CALL: stops at the next instruction
		assertFalse(kit.engine.debugStep(1));
		kit.debugRun();
		assertEquals(0x0012, kit.reg(0));
		assertEquals(0x5D, kit.reg(2));
	}

	@Test
	public void ioBreakpointOnEachCore() throws Exception {
		// The same I/O breakpoint is checked on three cores: the plain R_80, the R_80 with ENHANCE
		// set, and the R_85; each must stop at 0x0007.
		for (Kit kit : new Kit[] { new Kit(dir, "R_80", CoresTest.PROGRAM),
				new Kit(dir, "R_80", CoresTest.PROGRAM, "ENHANCE\t1"), new Kit(dir, "R_85", CoresTest.PROGRAM) }) {
			kit.engine.loadBreakFile(dbg("OT\tF8\n"));
			kit.engine.toggle(0, true);
			kit.engine.restart();
			kit.cpu.reset();
			kit.debugRun();
			// The core's class name is the assertion message, so a failure shows which core missed
			// the stop.
			assertEquals(kit.cpu.getClass().getName(), 0x0007, kit.cpu.getPosition());
		}
	}

	@Test
	public void badBreakFileIsRefused() throws Exception {
		final Kit kit = new Kit(dir, "R_80", CoresTest.PROGRAM);
		assertNull(kit.engine.loadBreakFile(dbg("IM:1\n"))); // 8085 only
		assertNull(kit.engine.loadBreakFile(dbg("MR\n"))); // no address
		assertNull(kit.engine.loadBreakFile(dbg("IN\t100\n")));
		// A refused file leaves no status set.
		assertNull(kit.engine.getStatus());
	}

	@Test
	public void traceLogsEachStep() throws Exception {
		final Kit kit = new Kit(dir, "R_80", CoresTest.PROGRAM);
		kit.engine.loadBreakFile(dbg("M1\t0012\n"));
		kit.engine.toggle(0, true);
		kit.engine.restart();
		kit.engine.setEnabled(true);
		// System.out is swapped for a buffer so the trace can be read back, and the finally block
		// restores it even if the run throws.
		final PrintStream out = System.out;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			kit.cpu.reset();
			kit.debugRun();
		} finally {
			System.setOut(out);
		}
		final String text = log.toString("UTF-8");
		assertTrue(text, text.contains("000F : CALL 0020H"));
		assertTrue(text, text.contains("OT F8=5A"));
		assertEquals(0x0015, kit.cpu.getPosition());
	}

	@Test
	public void disassembleOneGivesTextAndLength() {
		final int[] code = { 0x31, 0x00, 0x84, 0x3E, 0xF3, 0x20, 0x7E, 0xCD };
		final StringBuffer sb = new StringBuffer();
		// With true the raw bytes are shown; the return value is the index of the next
		// instruction, so a three-byte LXI from index 0 gives 3.
		assertEquals(3, Disassembler8080.disassembleOne(sb, code, 0, 0x8000, true));
		assertEquals("8000 : 31 00 84    : LXI  SP,8400H", sb.toString());
		sb.setLength(0);
		assertEquals(5, Disassembler8080.disassembleOne(sb, code, 3, 0x8000, false));
		assertEquals("8003 : MVI  A,0F3H", sb.toString());
		sb.setLength(0);
		assertEquals(6, Disassembler8080.disassembleOne(sb, code, 5, 0, false));
		assertEquals(7, Disassembler8080.disassembleOne(sb, code, 6, 0, false));
		// The buffer was not cleared between these two calls, so both lines run together with no
		// separator.
		assertEquals("0005 : RIM0006 : MOV  A,M", sb.toString());
		sb.setLength(0);
		// A CALL needs three bytes but only one is left, so it is shown as a DB byte and the index
		// moves on by one.
		assertEquals(8, Disassembler8080.disassembleOne(sb, code, 7, 0, false)); // cut CALL
		assertEquals("0007 : DB   0CDH", sb.toString());
	}

	@Test
	public void hexAndSLoadersPutBytesAtTheirAddresses() throws Exception {
		final int[] mem = new int[0x10000];
		final File hex = Kit.file(dir, ":0380100001020367\n:02801300AABB06\n:00000001FF\n");
		// The low 16 bits hold the first address, 0x8010, and the upper bits hold the count of
		// bytes loaded: 3 from the first record and 2 from the second, 5 in all.
		assertEquals(0x8010 | 5 << 16, Buffers.loadIntelHex(null, mem, 0, hex));
		assertEquals("[1, 2, 3, 170, 187]", Arrays.toString(Arrays.copyOfRange(mem, 0x8010, 0x8015)));
		final File mot = Kit.file(dir, "S00600004844521B\nS106810011223312\nS9030000FC\n");
		// The record's address 0x8100 minus the offset 0x8000 puts the three bytes at 0x0100.
		assertEquals(0x0100 | 3 << 16, Buffers.loadMotorolaS(null, mem, 0x8000, mot));
		assertEquals("[17, 34, 51]", Arrays.toString(Arrays.copyOfRange(mem, 0x100, 0x103)));
		// a bad sum loads nothing
		assertEquals(0, Buffers.loadIntelHex(null, mem, 0, Kit.file(dir, ":0380100001020368\n")));
	}

	@Test
	public void romFileLoadsAfterSkipAndMissingFileIsTolerated() throws Exception {
		final int[] mem = new int[8];
		final File rom = Kit.file(dir, "ABCD");
		// One byte is skipped, so the file "ABCD" gives 'B' (66) and 'C' (67) at index 2 and 3.
		assertTrue(Buffers.loadImage("BIOS[R_80]", mem, 2, 2, rom.getPath(), 1));
		assertEquals("[0, 0, 66, 67, 0, 0, 0, 0]", Arrays.toString(mem));
		// The missing file returns false and the array keeps its earlier contents.
		assertFalse(Buffers.loadImage("BIOS[R_80]", mem, 0, 8, new File(dir.getRoot(), "TK-80.ROM").getPath(), 0));
		assertEquals("[0, 0, 66, 67, 0, 0, 0, 0]", Arrays.toString(mem));
	}
}
