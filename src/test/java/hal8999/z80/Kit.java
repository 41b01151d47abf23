package hal8999.z80;

import app.frame.AudioOutput;
import cpu.peripheral.Tk80Machine;
import hal8999.panel.Machine2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/** Builds a kit the way the program does: a cfg file naming a ROM image written as bytes. */
final class Kit {

	final Tk80Machine machine;
	final Buffers engine;
	final AbstractProcessor cpu;

	Kit(TemporaryFolder dir, String romKey, int[] rom, String... lines) throws IOException {
		final File romFile = dir.newFile();
		try (OutputStream out = new FileOutputStream(romFile)) {
			for (int b : rom) out.write(b);
		}
		final StringBuilder text = new StringBuilder("//*encoding\tUTF-8\nSOUND\t0\n");
		text.append(romKey).append('\t').append(romFile.getPath()).append('\n');
		for (String line : lines) text.append(line).append('\n');
		final File cfg = dir.newFile();
		Files.write(cfg.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		final Machine2 config = new Machine2(cfg);
		config.bootIndex = Tk80Machine.clockFrequency(config);
		machine = new Tk80Machine(config, AudioOutput.create(config));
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
