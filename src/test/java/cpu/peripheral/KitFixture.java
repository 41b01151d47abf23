package cpu.peripheral;

import app.frame.AudioOutput;
import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;
import hal8999.u80.memory.TkMemory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A kit as the program builds it: a config file written to a folder, Machine2 read from it, the
 * clock set as the main window sets it, and Tk80Machine run on its own thread with stand-ins for
 * the LED panel and the screen.
 */
public final class KitFixture {
    public final File dir;
    public Machine2 config;
    public Tk80Machine machine;
    public final EmulatorControl led = new EmulatorControl() {};
    public final EmulatorControl screen = new EmulatorControl() {};
    private boolean started;

    public KitFixture(File dir) {
        this.dir = dir;
    }

    /**
     * Reads the config as u80 does and answers the release check's prompt with OK on standard
     * input, so that a test starts behind the check.
     */
    public static Machine2 start(File cfg) {
        Machine2 config = new Machine2(cfg);
        System.setIn(new ByteArrayInputStream("OK\n".getBytes()));
        if (AppUtil.reportRemainingTime(config.stamp))
            throw new IllegalStateException("release check not passed");
        return config;
    }

    /** Writes the bytes to a file in the folder and returns its path. */
    public String file(String name, int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f.getPath();
    }

    /** Builds the kit from config lines (fields separated by TAB), sound off. */
    public Tk80Machine build(String... lines) throws IOException {
        StringBuilder text = new StringBuilder("//*encoding\tUTF-8\nSOUND\t0\n");
        for (String line : lines)
            text.append(line).append('\n');
        File cfg = new File(dir, "kit.cfg");
        Files.write(cfg.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        config = start(cfg);
        config.clockFrequency = Tk80Machine.clockFrequency(config);
        machine = new Tk80Machine(config, AudioOutput.create(config));
        machine.attach(led, screen, null, false);
        return machine;
    }

    /**
     * Lets the kit run (starting it the first time) until the condition holds, for at most five
     * seconds, then holds it; returns whether the condition held. Each resume first spends some
     * tens of milliseconds in the pacer's own timing, so the condition is polled while it runs.
     */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        if (started) {
            machine.resume();
        } else {
            machine.start();
            started = true;
        }
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        machine.waitIdle();
        return met;
    }

    /** Lets the kit run until the byte at address holds value (see above); returns the byte. */
    public int runUntil(int address, int value) throws InterruptedException {
        runUntil(() -> peek(address) == value);
        return peek(address);
    }

    public TkMemory memory() {
        return (TkMemory) machine.getEngine().getMemory().device;
    }

    public int peek(int address) {
        return memory().getRange(address, 1)[0];
    }

    public void stop() {
        if (machine != null)
            machine.exit();
    }
}
