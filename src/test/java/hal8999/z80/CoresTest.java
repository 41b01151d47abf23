package hal8999.z80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A program written as bytes runs on each of the three cores as Tk80Machine joins them to a map. */
public class CoresTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static final int[] PROGRAM = {
			0x31, 0x00, 0x84, // 0000 LXI SP,8400H
			0x3E, 0x5A, 0xD3, 0xF8, // 0003 MVI A,5AH / OUT 0F8H
			0x47, 0xDB, 0x04, 0x4F, // 0007 MOV B,A / IN 04H / MOV C,A (no device: 0FFH)
			0x3E, 0x37, 0xC6, 0x25, // 000B MVI A,37H / ADI 25H
			0xCD, 0x20, 0x00, // 000F CALL 0020H
			0x32, 0x00, 0x80, // 0012 STA 8000H
			0xD6, 0x5E, 0x76, // 0015 SUI 5EH / HLT
			0, 0, 0, 0, 0, 0, 0, 0, // 0018
			0x3C, 0xC9 }; // 0020 INR A / RET

	private Kit tk80(int[] rom, String... lines) throws Exception {
		return new Kit(dir, "R_80", rom, lines);
	}

	private Kit tk85(int[] rom) throws Exception {
		return new Kit(dir, "R_85", rom);
	}

	private void checkProgram(Kit kit, Class<?> core) {
		assertEquals(core, kit.cpu.getClass());
		kit.run();
		assertEquals(0x0017, kit.reg(0));
		assertEquals(0x8400, kit.reg(1));
		assertEquals(0xFF, kit.reg(2));
		assertEquals(0x81, kit.reg(3) & 0xC1); // S and CY set, Z clear
		assertEquals(0x5AFF, kit.reg(11));
		assertEquals(0x5D, kit.memory(0x8000));
		kit.cpu.reset();
		assertEquals(0, kit.reg(0));
	}

	@Test
	public void programRunsOnEachCore() throws Exception {
		checkProgram(tk80(PROGRAM), Z80Core.class);
		checkProgram(tk80(PROGRAM, "ENHANCE\t1"), Z80Cpu.class);
		checkProgram(tk85(PROGRAM), Z80Cpu2.class);
	}

	@Test
	public void decimalAdjustAfterAdditionOnEachCore() throws Exception {
		// 09H+09H leaves 12H with AC set; 99H+01H gives 9AH (K set on the 8085)
		final int[] nines = { 0x3E, 0x09, 0xC6, 0x09, 0x27, 0x76 };
		final int[] carry = { 0x3E, 0x99, 0xC6, 0x01, 0x27, 0x76 };
		for (Kit kit : new Kit[] { tk80(nines), tk80(nines, "ENHANCE\t1"), tk85(nines) })
			assertEquals(kit.cpu.getClass().getName(), 0x18, kit.run().reg(2));
		for (Kit kit : new Kit[] { tk80(carry), tk80(carry, "ENHANCE\t1"), tk85(carry) }) {
			kit.run();
			assertEquals(kit.cpu.getClass().getName(), 0x00, kit.reg(2));
			assertEquals(1, kit.reg(3) & 1);
		}
	}

	@Test
	public void extras8085() throws Exception {
		final Kit kit = tk85(new int[] {
				0x31, 0x00, 0x84, 0x21, 0x34, 0x12, 0x01, 0x34, 0x02, // LXI SP / LXI H,1234H / LXI B,0234H
				0x08, // DSUB: HL=1000H
				0x10, // ARHL: HL=0800H
				0x11, 0x01, 0x80, 0x18, // LXI D,8001H / RDEL: DE=0002H, CY=1
				0x28, 0x10, 0xEB, // LDHI 10H: DE=0810H / XCHG
				0x38, 0x04, // LDSI 04H: DE=8404H
				0x11, 0x10, 0x80, 0xD9, // LXI D,8010H / SHLX
				0x21, 0x00, 0x00, 0xED, // LXI H,0 / LHLX: HL=0810H
				0x3E, 0x4B, 0x30, 0x20, // MVI A,4BH / SIM (SOD and masks 011) / RIM
				0x76 });
		kit.run();
		assertEquals(0x0234, kit.reg(11));
		assertEquals(0x8010, kit.reg(12));
		assertEquals(0x0810, kit.reg(13));
		assertEquals(0x10, kit.memory(0x8010));
		assertEquals(0x08, kit.memory(0x8011));
		assertEquals(0x03, kit.reg(2) & 0x0F); // RIM reads back the masks SIM set
	}

	@Test
	public void programRunsThroughDebugger() throws Exception {
		final Kit kit = tk85(new int[] { 0x11, 0xFF, 0xFF, 0x21, 0x34, 0x12, 0xD9, 0x76 }); // SHLX at FFFFH
		kit.engine.toggle(0, true);
		kit.engine.restart();
		kit.cpu.reset();
		for (int n = 0; !kit.cpu.hasNext() && n < 100; n++) kit.engine.step();
		assertTrue(kit.cpu.hasNext());
		assertEquals(0x1234, kit.reg(13));
	}
}
