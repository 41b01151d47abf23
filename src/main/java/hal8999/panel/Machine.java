/*
 * The main window of the kit emulator: EmulatorFrame with the TK-80 family filled in. createCore
 * builds the Tk80Machine for the model the config names, createInput the screen, the LED panel and
 * the paddle, buildMenus the menus whose commands actionPerformed dispatches, and handleOtherCommand
 * the kit's own commands (switches, LED, VRAM and colour, hold, delay, paddles, RAM image).
 */
package hal8999.panel;

import app.frame.AppConfig;
import app.frame.AudioOutput;
import app.frame.EditorMenuBar;
import app.frame.EmulatorFrame;
import app.frame.PswEditor;
import app.frame.RegisterEditor;
import app.frame.VirtualKeyboard;
import cpu.peripheral.Tk80Machine;
import hal8999.device.EmulatorControl;
import hal8999.device.Peripheral;
import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.editor.SwingUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public final class Machine extends EmulatorFrame {

	/**
	 * LED panel colours: lightKey is the board and the LED window, darkKey the window when
	 * flipped, altKey the MTK-80 board and plainKey its LED window; lightKey and altKey are also
	 * the default backgrounds of the kit's keypad.
	 */
	public static final Color lightKey = new Color(0x2E5E3E), darkKey = new Color(0x101810),
			altKey = new Color(0x204870), plainKey = new Color(0x181818);

	private static final FileFilter rgbFilter = SwingUtil.suffixFilter("rgb - Color Table", ".rgb");

	/**
	 * Sources a paddle can read (Machine2.joy2), by value: mouse position and wheel on the
	 * screen, or the peak levels of the line input; the pairs differ in which axis or channel
	 * feeds the first paddle.
	 */
	public static final OptionList createJoystickMenu() {
		return new OptionList(new String[] {
			"== No Item ==", "Mouse (X / Y)", "Mouse (Y / X)", "Mouse Wheel",
			"Microphone (L / R)", "Microphone (R / L)"
		}, 0);
	}

	// No initialisers: the hooks below fill these while the EmulatorFrame constructor runs.
	private Machine2 config;
	private Tk80Machine machine;
	private WheelControl wheel;
	private DisplayPanel led;
	private EmulatorControl paddle;
	private VolumeCapture capture;
	private int paddleType;
	private JCheckBoxMenuItem[] switchItems;
	private JCheckBoxMenuItem flipItem, holdItem;
	private ButtonGroup ledGroup, vramGroup, colorGroup, delayGroup, paddleGroup, sourceGroup;

	public Machine(Machine2 config) {
		super(config);
	}

	/**
	 * The core itself starts when the window opens (or at the first RESET without -power); this
	 * starts the line-input capture when a microphone paddle was chosen in the config.
	 */
	public final void startEmulation() {
		if (capture != null) new Thread(capture).start();
	}

	protected final Peripheral createCore(AppConfig appConfig) {
		config = (Machine2) appConfig;
		// The CPU clock must be known before the Pacer and the core are built.
		config.clockFrequency = Tk80Machine.clockFrequency(config);
		return machine = new Tk80Machine(config, AudioOutput.create(config));
	}

	protected final OptionList createInput(AppConfig appConfig, EmulatorControl keyboard) {
		// The default WINDOW scale is -100: take its size, at least 100% in steps of 25.
		int scale = Math.abs(config.windowBounds[AppConfig.WINDOW_SCALE]);
		config.windowBounds[AppConfig.WINDOW_SCALE] = scale < 100 ? 100 : scale / 25 * 25;
		if (config.displayWidth > 0) screen = wheel = new WheelControl(this, config);
		// COMPO BS/80 has no LED display.
		if (!config.isCompoBs80) led = new DisplayPanel(config);
		machine.attach(led, screen, this, false);
		core.mainDevice.setListener(screen);
		if (config.keyboardFiles[0].isFile())
			config.keyboardFiles[0] = core.mainFile(0, config.keyboardFiles[0]);
		if (screen != null) {
			if (config.hold) machine.toggleHold();
			paddleType = config.joy1.value;
			paddle = createPaddle(config.joy2.value);
			attachPaddle();
		}

		OptionList layouts = KeyboardPanel.createLabelSet(config.machineType);
		if (layouts == null) {
			// Only the kit's own keypad.
			layoutNames = new String[] { config.systemName };
			layoutSizes = new int[1];
			return new OptionList();
		}
		layouts.select(config.virtualKey);
		layoutNames = layouts.labels;
		layoutSizes = layouts.values;
		keyboardLayout = layouts.value;
		return layouts;
	}

	private EmulatorControl createPaddle(int source) {
		wheel.setTracking(false);
		wheel.setWheelStep(0, 0);
		if (capture != null) {
			capture.stopCapture();
			capture = null;
		}
		switch (source) {
			case 1 :
			case 2 :
				return new WheelPosition(wheel, source - 1);
			case 3 :
				return new WheelValue(wheel, 0, 32);
			case 4 :
			case 5 :
				capture = new VolumeCapture();
				if (isVisible()) new Thread(capture).start();
				return new VolumeChannel(capture, source - 4);
			default :
				return null;
		}
	}

	private void attachPaddle() {
		machine.attachJoystick(paddle, paddle == null ? 0 : paddleType);
	}

	protected final void buildMenus(EditorMenuBar menuBar, AppConfig appConfig, OptionList layouts) {
		JComponent pane = (JComponent) getContentPane();
		scaleValues = config.windowBounds;
		resizable = true;
		if (screen != null) {
			baseWidth = unitWidth = config.displayWidth;
			baseHeight = unitHeight = config.displayHeight;
			GridBagLayout grid = createLayout(screen);
			pane.setLayout(grid);
			pane.add(screen);
			if (led != null) {
				GridBagConstraints below = new GridBagConstraints();
				below.gridx = 0;
				below.gridy = 1;
				grid.setConstraints(led, below);
				pane.add(led);
			}
		} else {
			unitWidth = led.width;
			unitHeight = led.height;
			pane.setLayout(new GridBagLayout());
			pane.add(led);
		}
		Cursor plain = Cursor.getDefaultCursor();
		Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		cursors = new Cursor[] { plain, config.showCursor ? plain
				: Toolkit.getDefaultToolkit().createCustomCursor(
						new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "none"),
				hand, hand, hand, hand };
		cursorMask = cursorDefault = 0;

		JMenu menu = new JMenu("System");
		resetItem = SwingUtil.addMenuItem(this, menu, running ? "RESET" : "Power ON", "RESET", null);
		resetClearItem = SwingUtil.addCheckBoxMenuItem(this, menu, "RESET (Clear Memory)", "RESET.clear", config.clearOnReset);
		SwingUtil.addMenuItem(this, menu, "Pause", "Pause", null);
		menu.addSeparator();
		boostItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Boost", "Boost", false);
		JMenu sub = new JMenu("Speed");
		doublerGroup = SwingUtil.addRadioGroup(this, sub, config.doublerLevel, "Doubler=");
		menu.add(sub);
		sub = new JMenu("Sound Smoothing");
		smoothGroup = SwingUtil.addRadioGroup(this, sub, appConfig.smoothing, "Smooth=");
		menu.add(sub);
		menu.addSeparator();
		switchItems = SwingUtil.addCheckBoxGroup(this, menu, config.switches, "SW:");
		menu.addSeparator();
		// COMPO BS/80 has no RAM image file (ramImageFile null).
		if (config.ramImageFile != null) {
			SwingUtil.addMenuItem(this, menu, "Load RAM Image...", "RAM.load", null);
			SwingUtil.addMenuItem(this, menu, "Save RAM Image...", "RAM.save", null);
			menu.addSeparator();
		}
		SwingUtil.addMenuItem(this, menu, "Exit", "Exit", null);
		menuBar.add(menu);

		SwingUtil.applyExtensions(tapeFilter, "cmt,t88,cas,bas,bin,cmu,n80 - CassetteTape Image",
				new String[] { ".cmt", ".t88", ".cas", ".bas", ".bin", ".cmu", ".n80" });
		menu = new JMenu("Tape");
		for (int i = 0; i < core.devices.length && i < config.cmtPaths.length / 2; i++) {
			if (core.devices[i] == null) continue;
			if (i > 0) menu.addSeparator();
			addCmtPlayer(menu, config, i);
			String cmt = "CMT:" + (i * 2 + 1);
			SwingUtil.addMenuItem(this, menu, "Next", cmt + "+", null);
			SwingUtil.addMenuItem(this, menu, "Previous", cmt + "-", null);
			SwingUtil.addMenuItem(this, menu, "Monitor", cmt + ">", null);
			// the tape's panel needs a keyboard that takes touch panels
			if (config.lockKeys != null)
				SwingUtil.addMenuItem(this, menu, "Apply Key Map / Panel", cmt + ".setmap", null);
			addCmtRecorder(menu, i);
		}
		menuBar.add(menu);

		menu = new JMenu("Keyboard");
		keyMapItem = addMenuItem(menu, "Key Map...", "+KEY", config.keyboardFiles[0].getName());
		if (config.lockKeys != null) {
			panelItem = addCheckMenuItem(menu, "Touch Panel...", "+Typer.PNL", core.getMainTitle(), "Typer.PNL");
			menu.addSeparator();
			// null when the keyboard has no lock keys
			lockItems = SwingUtil.addCheckBoxGroup(this, menu, config.lockKeys, "LOCK:");
			if (lockItems != null)
				kanaItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Romaji -> Kana", "Typer.R2K", false);
		}
		// actionPerformed takes the typer and VKEY commands only while lockItems is not null, so a
		// keyboard without locks gets an empty array.
		if (lockItems == null) lockItems = new JCheckBoxMenuItem[0];
		if (config.typerLevel != null) {
			menu.addSeparator();
			addMenuItem(menu, "Typer Text...", "+Typer.#INP", config.keyboardFiles[2].getName());
			SwingUtil.addMenuItem(this, menu, "Paste", "Typer.#CLP", null);
			sub = new JMenu("Typer Speed");
			typerGroup = SwingUtil.addRadioGroup(this, sub, config.typerLevel, "Typer=");
			menu.add(sub);
			typerModItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Typer Modifier", "Typer.#mod", false);
		}
		// the core ticks the keyboard, which drives the blaster, only with a screen
		if (screen != null) {
			menu.addSeparator();
			blasterItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Auto Blaster", "Blaster", config.blasterRate.value > 0);
			sub = new JMenu("Auto Blaster");
			blasterGroup = SwingUtil.addRadioGroup(this, sub, config.blasterRate, "Blaster=");
			menu.add(sub);
		}
		menu.addSeparator();
		virtualKeyItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Virtual Keyboard", "VKEY", false);
		if (layouts.labels.length > 0) {
			sub = new JMenu("Virtual Keyboard Layout");
			virtualKeyGroup = SwingUtil.addRadioGroup(this, sub, layouts, "VKEY=");
			menu.add(sub);
		}
		SwingUtil.addMenuItem(this, menu, "Release All Keys", "ResetKEY", null);
		menuBar.add(menu);

		menu = new JMenu("Display");
		if (led != null) {
			sub = new JMenu("LED");
			ledGroup = SwingUtil.addRadioGroup(this, sub, config.ledBoard, "LED=");
			menu.add(sub);
			flipItem = SwingUtil.addCheckBoxMenuItem(this, menu, "LED Flip", "LED.flip", led.flipped);
		}
		if (screen != null) {
			if (config.crtFiles != null) {
				menu.addSeparator();
				if (config.crtFiles[1] == null)
					addColorTableMenu(menu, "Color Table...");
				else
					addCrtMenu(menu, new String[] { "CRT #1...", "CRT #2..." }, null);
			}
			if (config.vramList != null) {
				sub = new JMenu("VRAM");
				vramGroup = SwingUtil.addRadioGroup(this, sub, config.vramList, "VRAM=");
				menu.add(sub);
			}
			if (config.colorList != null) {
				sub = new JMenu("Color");
				colorGroup = SwingUtil.addRadioGroup(this, sub, config.colorList, "Color=");
				menu.add(sub);
			}
			// only the BS displays hold
			if (config.isTk80bs || config.isCompoBs80 || config.isTk85bs)
				holdItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Hold", "Hold", config.hold);
			addScreenMenu(menu, appConfig);
			menu.addSeparator();
			SwingUtil.addMenuItem(this, menu, "Screen Shot", "ScreenShot", null);
			SwingUtil.addMenuItem(this, menu, "Scale +25%", "Scale+=25", null);
			SwingUtil.addMenuItem(this, menu, "Scale -25%", "Scale-=25", null);
			SwingUtil.addMenuItem(this, menu, "Full Screen", "FullScreen", null);
			SwingUtil.addMenuItem(this, menu, "Menu Bar", "Menu", null);
			cursorItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Cursor", "Cursor", false);
			menu.addSeparator();
			sub = new JMenu("Paddle");
			paddleGroup = SwingUtil.addRadioGroup(this, sub, config.joy1, "Paddle=");
			menu.add(sub);
			sub = new JMenu("Paddle Source");
			sourceGroup = SwingUtil.addRadioGroup(this, sub, config.joy2, "Paddle.src=");
			menu.add(sub);
		}
		if (config.isTk80bs || config.isCompoBs80 || config.isTk85bs) {
			sub = new JMenu("Serial Delay");
			delayGroup = SwingUtil.addRadioGroup(this, sub, config.delay, "Delay=");
			menu.add(sub);
		}
		menuBar.add(menu);

		menu = new JMenu("Sound");
		addNumberedMenus(menu, slotPrefixSys, config.patchTables, config.patchLevels);
		OptionList[] boards = { config.ppiBoard, config.optBoard, config.prnBoard };
		String[] names = { primaryGroupPrefix, secondaryGroupPrefix, prnPrefix };
		String[] slots = { primarySlotPrefix, secondarySlotPrefix, prnSlotPrefix };
		for (int i = 0; i < boards.length; i++) {
			menu.addSeparator();
			sub = new JMenu(names[i].substring(0, names[i].length() - 1) + " Board");
			addGroupMenu(sub, i + 1, names[i], boards[i]);
			sub.addSeparator();
			addSubMenus(sub, i + 1, slots[i], boards[i].value, config.patchTables, config.patchLevels);
			menu.add(sub);
		}
		menuBar.add(menu);

		menu = new JMenu("Debug");
		debugItems = SwingUtil.addCheckBoxGroup(this, menu, config.debugFlags, "Debug:");
		traceItems = SwingUtil.addCheckBoxGroup(this, menu, config.traceLevel, "Trace:");
		menu.addSeparator();
		debuggerItem = addCheckMenuItem(menu, "Tracer File...", "+DBG",
				core.getStatus() == null ? null : config.debugFile.getName(), "DBG");
		monitorItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Monitor", "Util:6", false);
		debuggerWindowItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Tracer", "Util:7", false);
		romItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Console Labels", "Util:5", config.escapeEnabled);
		SwingUtil.addMenuItem(this, menu, "Window Layout", "Util:4", null);
		menuBar.add(menu);

		menu = new JMenu("Help");
		SwingUtil.addMenuItem(this, menu, "About...", "+About", null);
		menuBar.add(menu);

		loadKeyMap(getRootPane(), null, config, layouts,
				Tk80Machine.createOption(16));
	}

	protected final void refreshState() {
		setTitle(decorateTitle(config.systemName));
	}

	protected final String formatTitle(String title, boolean[] lockStates) {
		if (lockStates == null) return title;
		StringBuffer buffer = new StringBuffer(title);
		for (int i = 0; i < lockStates.length; i++)
			if (lockStates[i]) buffer.append(" <").append(config.lockKeys.labels[i]).append(">");
		return buffer.toString();
	}

	/**
	 * Like the settings lines loadKeyMap checks, returns true for a kit command whose value no
	 * item offers, so the line is not bound; every other line is bound.
	 */
	protected final boolean handleConfigLine(AppConfig appConfig, String command) {
		Machine2 config = (Machine2) appConfig;
		return command.startsWith("SW:") ? config.switches.parseFlag(command)
				: command.startsWith("LED=") ? config.ledBoard.parse(command)
				: command.startsWith("Delay=") ? config.delay.parse(command)
				: command.startsWith("Paddle=") ? config.joy1.parse(command)
				: command.startsWith("Paddle.src=") ? config.joy2.parse(command)
				: command.startsWith("VRAM=") ? config.vramList == null || config.vramList.parse(command)
				: command.startsWith("Color=") ? config.colorList == null || config.colorList.parse(command)
				: false;
	}

	/**
	 * The kit's own commands; returns true for a command it does not know or whose menu this
	 * model lacks.
	 */
	protected final boolean handleOtherCommand(String command) {
		if (command.startsWith("SW:")) {
			int n = AppUtil.intAfterColon(command);
			switchItems[n].setSelected(machine.toggleSwitch(n));
		} else if (command.startsWith("LED=") && ledGroup != null)
			machine.setLedMode(SwingUtil.selectByCommand(ledGroup, command));
		else if (command.equals("LED.flip") && flipItem != null)
			flipItem.setSelected(machine.toggleLedFlip());
		else if (command.startsWith("VRAM=") && vramGroup != null)
			machine.selectVram(SwingUtil.selectByCommand(vramGroup, command));
		else if (command.startsWith("Color=") && colorGroup != null)
			machine.selectColor(SwingUtil.selectByCommand(colorGroup, command));
		else if (command.equals("Hold") && holdItem != null)
			holdItem.setSelected(machine.toggleHold());
		else if (command.startsWith("Delay=") && delayGroup != null)
			machine.setSerialDelay(SwingUtil.selectByCommand(delayGroup, command));
		else if (command.startsWith("Paddle=") && paddleGroup != null) {
			paddleType = SwingUtil.selectByCommand(paddleGroup, command);
			attachPaddle();
		} else if (command.startsWith("Paddle.src=") && sourceGroup != null) {
			paddle = createPaddle(SwingUtil.selectByCommand(sourceGroup, command));
			attachPaddle();
		} else if (command.equals("RAM.load") && config.ramImageFile != null) {
			File file;
			if ((file = SwingUtil.chooseOpenFile(this, "RAM(1K) [LOAD]", config.ramImageFile)) != null)
				config.ramImageFile = machine.loadRam(file);
		} else if (command.equals("RAM.save") && config.ramImageFile != null) {
			File file;
			if ((file = SwingUtil.chooseSaveFile(this, "RAM(1K) [SAVE]", config.ramImageFile)) != null)
				config.ramImageFile = machine.saveRam(file);
		} else
			return true;
		return false;
	}

	protected final File resolveFileOrDefault(int index, File file) {
		return SwingUtil.chooseOpenFile(this, "CRT:" + (index + 1), rgbFilter, file);
	}

	protected final void showAbout() {
		JOptionPane.showMessageDialog(this, "u80 - uCOM-80 Training Kit Emulator\n" + u80.VERSION,
				"About", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * The kit's keypad (or, with HEX: -full, the keyboard beside it) unless a layout of the
	 * Virtual Keyboard Layout menu applies.
	 */
	protected final VirtualKeyboard createKeyboardPanel(EmulatorControl device, int layoutId,
			String title, int layout) {
		if (virtualKeyGroup == null || config.virtualKey == -1 || config.hexFull > -2)
			return new KeyboardPanel(this, device, config);
		return new KeyboardPanel(this, device, KeyboardPanel.getImagePath(layoutId),
				config.keyLabels[layoutId], KeyboardPanel.getKeyColor(layoutId, config.keyColors[layoutId]));
	}

	protected final void setKeyboardLayout(VirtualKeyboard keyboard, int layoutId, String title,
			int layout) {
		keyboard.load(KeyboardPanel.getImagePath(layoutId), config.keyLabels[layoutId],
				KeyboardPanel.getKeyColor(layoutId, config.keyColors[layoutId]));
		((Window) keyboard.getTopLevelAncestor()).pack();
	}

	/**
	 * Characters for the monitor's text column: the keyboard's code table, one character for
	 * each of the 256 codes.
	 */
	protected final char[] getFontChars() {
		return keyboardInput.getTitle().toCharArray();
	}

	protected final RegisterEditor createRegisterEditor(EmulatorControl registers) {
		return new PswEditor(registers);
	}

	protected final boolean accept(File file) {
		return false;
	}

	/**
	 * Lock keys of the virtual keyboard, codes -1 (lock 0) to -6 (kana).
	 */
	public final void setKey(int code, boolean down) {
		setLockState(code, down);
	}

	/**
	 * Panel keys of the virtual keyboard: -3 interrupts the CPU; the others reach
	 * Tk80Machine.setPanelKey, which holds the machine while -1 is down and resets it on release,
	 * and raises TRAP when -2 goes down. The core resumes unless setPanelKey keeps it held.
	 */
	public final void setSwitch(int code, boolean on) {
		if (code == -3) {
			if (on) machine.interrupt();
		} else if (!machine.setPanelKey(code, on))
			core.resume();
	}

	/**
	 * RESET key of the virtual keyboard: the same as the RESET command.
	 */
	public final void reset() {
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "RESET"));
	}
}
