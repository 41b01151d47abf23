package hal8999.z80;

import cpu.peripheral.KitFixture;
import cpu.peripheral.Tk80Machine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.rules.TemporaryFolder;

/** Builds a kit the way the program does: a cfg file naming a ROM image written as bytes. */
final class Kit {

	final Tk80Machine machine;
	final Buffers engine;
	final AbstractProcessor cpu;

	Kit(TemporaryFolder dir, String romKey, int[] rom, String... lines) throws IOException {
		final KitFixture fixture = new KitFixture(dir.newFolder());
		final String[] all = Arrays.copyOf(lines, lines.length + 1);
		all[lines.length] = romKey + "\t" + fixture.file("rom.bin", rom);
		machine = fixture.build(all);
		engine = machine.getEngine();
		cpu = (AbstractProcessor) engine.getCpu(0);
	}

	/** Runs until HLT as the run loop does outside the debugger. */
	Kit run() {
		cpu.reset();
		for (int n = 0; !cpu.hasNext() && n < 1000; n++) cpu.stepInstruction();
		return this;
	}

	/** Steps through the debugger engine until it stops. */
	Kit debugRun() {
		for (int n = 0; !engine.isDone() && n < 1000; n++) engine.step();
		engine.onParked();
		return this;
	}

	int reg(int index) {
		return cpu.getOffset(index);
	}

	int memory(int address) {
		final PageCursor view = engine.getMemory();
		view.select(0, 0);
		return view.page[address];
	}

	static File file(TemporaryFolder dir, String text) throws IOException {
		final File f = dir.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
