/*
 * Provides the shared main window of an emulator application: subclasses supply the emulated core,
 * its input device, the menus and several hooks, while this class wires windows, menus, files,
 * keys and drag-and-drop to that core. Menu items, key-map bindings and check boxes all send
 * string commands to actionPerformed. It pauses the core when needed, dispatches by prefix to the
 * file, screen, tape, typer, lock and subclass handlers, then resumes the core and refreshes the
 * title and cursor. Paths for tapes, key maps, panels, printer and debugger live in arrays shared
 * by the menus and the core, and each entry is replaced by the path the core actually accepted.
 * Scaling, margins and full-screen switching share scaleValues, margins and one GridBagLayout,
 * whose constraints must be applied again after every change.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.device.Peripheral;
import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.editor.ShutdownHook;
import hal8999.editor.SwingUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

/**
 * 各エミュレータアプリケーションのメインウィンドウ
 */
public abstract class EmulatorFrame extends JFrame implements EmulatorControl, DropTargetListener, ActionListener, KeyListener {
	/**
	 * Shared 10-point plain dialog font applied to every check box built by createCheckBox.
	 */
	public static final Font dialogFont = new Font("Dialog", Font.PLAIN, 10);

	/**
	 * Suffixes recognised by memoryFilter; drop passes a dropped file ending in either of them to
	 * core.loadMotorolaS.
	 */
	private static final String[] romExtensions = {".mot", ".s",};

	/**
	 * File filters built once in the static block below; textFilter, hexFilter, memoryFilter and
	 * debuggerFilter also decide in drop which action a dropped file triggers.
	 */
	private static final FileFilter cassetteFilter, keyMapFilter, touchPanelFilter,
			debuggerFilter, textFilter, hexFilter, memoryFilter;
	static {
		cassetteFilter = SwingUtil.suffixFilter("cmt - CassetteTape Image",".cmt");
		keyMapFilter = SwingUtil.suffixFilter("key - Key Map", ".key");
		touchPanelFilter = SwingUtil.suffixFilter("pnl - Touch Panel Map", ".pnl");
		debuggerFilter = SwingUtil.suffixFilter("dbg - Tracer Configuration File", ".dbg");
		textFilter = SwingUtil.suffixFilter("txt - Text File", ".txt");
		hexFilter = SwingUtil.suffixFilter("hex - Memory Image", ".hex");
		memoryFilter = SwingUtil.extensionFilter("mot,s - Memory Image", romExtensions);
	}
	/**
	 * Filter built from SwingUtil.extensionFilter with no description and no extension list; the
	 * tape player file chooser uses it, and drop uses it to recognise tape images for channel 0.
	 */
	protected static final FileFilter tapeFilter = SwingUtil.extensionFilter(null, null);

	/**
	 * Emulated machine returned by createCore; almost every command ends in a call on it, and
	 * actionPerformed resumes it after each command unless a dialog was just opened.
	 */
	public Peripheral core;
	/**
	 * Main device of core, fetched once in the constructor; key presses and releases, lock keys,
	 * kana, the typer modifier and the virtual keyboard all go through it.
	 */
	public EmulatorControl keyboardInput;


	/**
	 * Only ever assigned -1 in this class; the constructor and full-screen setup branch on that
	 * value.
	 */
	private int id;
	/**
	 * Maximum window bounds captured once at construction; window placement, resizeToScale and
	 * placeRelativeTo clamp against these values.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * False until the machine is started; start() does nothing while it is false, and reset() or
	 * Pause set it on first use.
	 */
	public boolean running;
	/**
	 * Holds the pause result returned by the core for Pause, RESET and Debug.step; it selects the
	 * "[pause]" title prefix, the idle cursor and the single-shot screen shot.
	 */
	private boolean paused;

	/**
	 * Last result of core.togglePaused from the Boost command; decorateTitle shows it as '*' in
	 * the speed tag.
	 */
	public boolean boost;
	/**
	 * Signed speed exponent returned by core.setRate: n above zero shows as x(2^n), n below zero
	 * as 1/(2^-n) in the title.
	 */
	private int doublerMode;
	private boolean debug;

	/**
	 * Filled from config.crtFiles; entries 0 and 1 are the files named in the CRT menu items and
	 * passed to core.prepareFile.
	 */
	private File[] crtFiles;
	private File screenShotDir;
	/**
	 * Screen-shot radio selections; ScreenShot passes burstSlot and mixerSlot - 1 to
	 * core.takeScreenShots.
	 */
	private int burstSlot;
	private int mixerSlot;

	/**
	 * Index 0 is the key map, 1 the touch panel, 2 the typer input, 3 a key-map override and 4 a
	 * panel override supplied by a tape; entries 0 and 1 are dereferenced without null checks.
	 */
	public File[] mapFiles;

	/**
	 * One flag per lock-option label, null when the config has no lock options; LOCK: commands and
	 * setLockState store the device's answer here, and it feeds formatTitle and the virtual
	 * keyboard.
	 */
	private boolean[] lockStates;
	private boolean kanaLock;

	/**
	 * Virtual keyboard panel and its dialog, created together on the first toggleKeyboard call and
	 * reused afterwards; toggleFullScreen disposes the dialog while it is hidden.
	 */
	private VirtualKeyboard keyboardPanel;
	private KeyboardDialog keyboardWindow;

	/**
	 * Current index into layoutSizes and layoutNames; VKEY= commands change it before the keyboard
	 * is rebuilt or toggled.
	 */
	public int keyboardLayout;
	public int[] layoutSizes;
	public String[] layoutNames;

	/**
	 * Two entries per tape channel: index 2n is the player file and 2n+1 the recorder file of
	 * channel n, so length / 2 is the channel count.
	 */
	private File[] cmtPaths;

	public File printerFile;

	/**
	 * Command prefixes built from the configured slot names; for a slot named "A" they are "A="
	 * and "A.slot:". The ".slot:" forms pick a value inside one sub-menu of rows 0 to 3, and the
	 * "=" forms pick a whole group in rows 1 to 3.
	 */
	protected String slotPrefixSys;
	protected String primaryGroupPrefix;
	protected String primarySlotPrefix;
	protected String secondaryGroupPrefix;
	protected String secondarySlotPrefix;

	protected String prnPrefix;
	protected String prnSlotPrefix;

	private File dumpDir;
	private File debuggerFile;

	/**
	 * Monitor dialog opened by Util:6 and debugger dialog opened by Util:7; both are created
	 * lazily, and toggleFullScreen refuses to switch while either is visible.
	 */
	private MonitorDialog monitorWindow;
	private TracerDialog debuggerWindow;
	/**
	 * Tracks whether romNamesA and romNamesB are currently handed to core.setNames; Util:5 flips
	 * it and shows the result on romItem.
	 */
	private boolean romSetEnabled;
	private String[] romNamesA, romNamesB;
	public JCheckBoxMenuItem romItem;

	/**
	 * Set by Trace:0; while true, keyPressed and keyReleased log every key code they receive.
	 */
	private boolean trace;

	/**
	 * Optional menu colours from the config, applied by addMenuItem and addCheckMenuItem to the
	 * items they create; null leaves the look-and-feel colours.
	 */
	private Color menuForeground;
	private Color menuBackground;

	public JMenuItem resetItem;
	public JCheckBoxMenuItem resetClearItem;
	public JCheckBoxMenuItem boostItem;
	public ButtonGroup doublerGroup;
	public ButtonGroup smoothGroup;
	private JMenuItem colorTableItem;
	/**
	 * Check items for CRT 1 and 2 plus an optional check box that sends CRT=0; selectCrt keeps all
	 * three in step with the mode the core reports.
	 */
	private JCheckBoxMenuItem[] crtMenuItems;
	private JCheckBox crtCheckBox;
	private JCheckBoxMenuItem noiseItem;
	private ButtonGroup burstGroup;
	private ButtonGroup mixerGroup;
	public JCheckBoxMenuItem cursorItem;
	private ButtonGroup mixerTypeGroup;
	private ButtonGroup frameSkipGroup;

	public JMenuItem keyMapItem;
	public JCheckBoxMenuItem[] lockItems;
	public JCheckBoxMenuItem kanaItem;
	public JCheckBoxMenuItem virtualKeyItem;
	public JCheckBoxMenuItem panelItem;
	public ButtonGroup virtualKeyGroup;
	public ButtonGroup typerGroup;
	public JCheckBoxMenuItem typerModItem;
	public JCheckBoxMenuItem blasterItem;
	public ButtonGroup blasterGroup;
	/**
	 * Per-channel tape menus, allocated together by the first addCmtPlayer call with
	 * cmtPaths.length / 2 slots; addCmtRecorder relies on that allocation.
	 */
	private JCheckBoxMenuItem[] cmtPlayerItems;
	private JMenu[] cmtSearchMenus;
	private JMenuItem[][] cmtSearchItems;
	private JCheckBoxMenuItem[] cmtPauseItems;
	private JCheckBoxMenuItem[] cmtRecorderItems;
	public JCheckBoxMenuItem printerItem;
	/**
	 * Indexed by row 0 to 3, matching updateSlotValue and updateSlotGroup; each array is created
	 * with four rows on first use.
	 */
	private ButtonGroup[] slotGroups;
	private JMenu[][] slotMenus;
	private ButtonGroup[][] slotButtonGroups;

	/**
	 * Indexed by the number after Debug: and Trace:; the constructor reads traceItems[0], so
	 * buildMenus must fill it.
	 */
	public JCheckBoxMenuItem[] debugItems, traceItems;

	public JCheckBoxMenuItem debuggerItem, debuggerWindowItem, monitorItem;

	/**
	 * Null for frames without an emulated display, in which case scaling, full screen, cursor and
	 * overlay updates do nothing.
	 */
	public ScreenPanel screen;
	/**
	 * When set, the screen lives in this separate window: it is sized instead of the frame, the
	 * frame is not resizable and full screen is unavailable.
	 */
	protected EditorDialog secondWindow;

	/**
	 * Full-screen state: device and target mode prepared by initFullScreen, originalMode saved on
	 * entry and restored on exit, and fullScreenScale holds the scale percentage used while in
	 * full screen.
	 */
	private GraphicsDevice fullScreenDevice;
	private DisplayMode originalMode;
	private DisplayMode fullScreenMode;
	private int fullScreenScale;
	private Insets fullScreenInsets;
	private boolean fullScreen;
	private boolean fullScreenUnsupported;
	/**
	 * True while in full screen so that stretchToFit leaves the scale alone.
	 */
	private boolean resizing;

	public boolean resizable;
	/**
	 * Element 0 is the current scale in percent; elements 1 to 4 are the top, left, bottom and
	 * right margins at 100%, scaled by getMargins.
	 */
	public int[] scaleValues;
	private Insets margins;
	private GridBagLayout gridLayout;
	private GridBagConstraints gridConstraints;

	/**
	 * Screen sizes used to separate the emulated screen from the rest of the window: base sizes
	 * are scaled by the current percentage, unit sizes by the requested or derived one.
	 */
	public int baseWidth;
	public int baseHeight;
	public int unitWidth;
	public int unitHeight;
	/**
	 * Indexed as in updateCursor: 0 for a stopped, paused or debugging machine, 1 to 5 for the
	 * state bits.
	 */
	public Cursor[] cursors;

	/**
	 * Bit set maintained by setFlag; updateScreenIcon keeps bit 2 equal to whether a touch panel
	 * is loaded.
	 */
	public int stateFlags;
	/**
	 * Selects which stateFlags bits affect the cursor; the Cursor command swaps it between -1 and
	 * cursorDefault.
	 */
	public int cursorMask;
	public int cursorDefault;

	/**
	 * Every keystroke bound by loadKeyMap plus the menu bar's strokes and Alt+mnemonic for each
	 * menu; key events matching one are not forwarded to the emulated keyboard.
	 */
	private KeyStroke[] hotKeys;

	/**
	 * Cached overlay image and the file it came from, so loadBackground reloads only when the
	 * panel's PNG changes.
	 */
	private File backgroundFile;
	private Image backgroundImage;

	/**
	 * Set by initFullScreen when the runtime lacks the probed API; then the Swing focus manager is
	 * disabled and key handlers use plain key codes without translateKey.
	 */
	private boolean focusManagerDisabled;

	private EditorMenuBar menuBar;
	private boolean menuVisible = true;

	/**
	 * Timestamps for the 125 ms debounce in actionPerformed.
	 */
	private long lastActionTime = System.currentTimeMillis(), actionTime;

	/**
	 * Registered at the end of construction and removed again by exitProgram.
	 */
	private ShutdownHook shutdownHook;

	public EmulatorFrame(AppConfig config) {
		// The frame is built on the default screen's configuration, the same device initFullScreen
		// later switches.
		super(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
		Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		screenWidth = bounds.width;
		screenHeight = bounds.height;

		id = -1;
		SwingUtil.setLookAndFeel(this, config.lookAndFeel);

		romNamesA = config.cpu1Labels;
		romNamesB = config.cpu2Labels;

		// Prefixes are set before the core and menus are built, because command dispatch and
		// key-map parsing compare every command against them.
		slotPrefixSys = "SYS.slot:";
		primaryGroupPrefix = config.primaryPrefix + "=";
		primarySlotPrefix = config.primaryPrefix + ".slot:";
		secondaryGroupPrefix = config.secondaryPrefix + "=";
		secondarySlotPrefix = config.secondaryPrefix + ".slot:";

		prnPrefix = "PRN=";
		prnSlotPrefix = "PRN.slot:";

		this.running = config.powerOn;
		this.boost = false;
		this.doublerMode = config.doublerLevel.value;

		// Order matters: createInput needs the core's main device, loadConfig hands files to the
		// core, and buildMenus reads crtFiles names, core texts and page titles prepared by both.
		core = createCore(config);
		// The ROM names reach the core only when escapeEnabled is true; otherwise romSetEnabled
		// stays false until Util:5.
		if (config.escapeEnabled) setRomSet(config.escapeEnabled);
		keyboardInput = core.getMainDevice();
		OptionList inputOptions = createInput(config, keyboardInput);
		loadConfig(config);

		// Left null without lock options, which makes formatTitle receive null and keeps LOCK:
		// handling off.
		if (config.lockKeys != null) lockStates = new boolean[config.lockKeys.labels.length];

		if (config.mountFg >= 0) menuForeground = new Color(config.mountFg);
		if (config.mountBg >= 0) menuBackground = new Color(config.mountBg);

		menuBar = new EditorMenuBar(this);
		buildMenus(menuBar, config, inputOptions);

		// Tapes are opened only after buildMenus, because loadCmtSlot writes into the player and
		// search menus that addCmtPlayer creates; pages holds the start page per channel.
		loadCmtFiles(config.cmtPages);
		// Must run before the focus-manager choice below, since it sets focusManagerDisabled, and
		// after buildMenus, since it tests screen and secondWindow.
		initFullScreen(config);

		refreshState();

		// The frame itself listens for keys with input methods off, so key presses arrive as key
		// codes rather than composed text.
		enableInputMethods(false);
		addKeyListener(this);

		// Otherwise focus traversal keys are turned off so Tab and Shift+Tab reach keyPressed
		// instead of moving focus.
		if (focusManagerDisabled)
			FocusManager.disableSwingFocusManager();
		else
			setFocusTraversalKeysEnabled(false);

		setJMenuBar(menuBar);
		configureRendering();
		// Resizing is allowed only for a single window holding a screen and a subclass that set
		// resizable.
		setResizable(screen != null && secondWindow == null && resizable);
		pack();

		// The single frame is centred horizontally and a third of the way down; a 660x480 frame on
		// a 1280x1024 area goes to (310, 181).
		Dimension preferredSize = getPreferredSize();
		if (secondWindow == null) {
			if (id == -1)
				setLocation((screenWidth - preferredSize.width) / 2,
						(screenHeight - preferredSize.height) / 3);
			else
				setLocation((screenWidth - preferredSize.width) / 2,
						screenHeight / 2 + preferredSize.height * (id - 1));
		} else {
			// With a second window the two are stacked a third of the way down, frame below. If
			// the frame is wider, the second window is placed left-aligned above it (mode 5);
			// otherwise the frame's right edge lines up with the centred window and mode 7 centres
			// the window above it.
			Dimension windowSize = secondWindow.getPreferredSize();
			int loc = (screenHeight - preferredSize.height - windowSize.height) / 3;
			if (preferredSize.width > windowSize.width) {
				setLocation((screenWidth - preferredSize.width) / 2, loc
						+ windowSize.height);
				placeRelativeTo(secondWindow, 5, this);
			} else {
				setLocation((screenWidth - windowSize.width) / 2
						+ windowSize.width - preferredSize.width, loc
						+ windowSize.height);
				placeRelativeTo(secondWindow, 7, this);
			}
			secondWindow.setVisible(true);
		}

		// Both the frame and the second window accept dropped files, which go to drop.
		new DropTarget(getContentPane(), this);
		if (secondWindow != null)
			new DropTarget(secondWindow.getContentPane(), this);

		// Tool-tip timings on the shared ToolTipManager: 250 ms before showing, 5 s before hiding.
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		toolTipManager.setInitialDelay(250);
		toolTipManager.setReshowDelay(2500);
		toolTipManager.setDismissDelay(5000);

		// Starting in full screen is skipped silently when initFullScreen left the mode
		// unsupported.
		if (config.fullScreen && id == -1) toggleFullScreen();

		// exitProgram removes this hook before exiting; if it cannot, only quit runs.
		shutdownHook = new ShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// Flags chosen by the menus are pushed to the core last, then the GUI trace logging
		// follows the state of the Trace:0 item.
		core.applyAllFlags();
		if (traceItems[0].isSelected()) {
			setTrace(0, true);
		}
	}

	protected abstract OptionList createInput(AppConfig config,
			EmulatorControl emulatorControl);

	protected abstract Peripheral createCore(AppConfig config);

	/**
	 * Copies paths from the config and hands each existing file to the core, storing back the path
	 * the core returns. dumpDir, debuggerFile and mapFiles[1] are used without null checks, and
	 * screenShotDir must be set whenever crtFiles is. Ends by refreshing the panel overlay.
	 */
	public void loadConfig(AppConfig config) {
		this.crtFiles = config.crtFiles;
		this.mapFiles = config.keyboardFiles;
		this.cmtPaths = config.cmtPaths;
		this.printerFile = config.printerFile;
		this.screenShotDir = config.pngDir;
		this.dumpDir = config.dumpDir;
		this.debuggerFile = config.debugFile;
		if (cmtPaths != null)
			for (int i = 1; i < cmtPaths.length; i += 2) {
				File file;
				if ((file = cmtPaths[i]) != null && file.isFile()) file.mkdirs();
			}
		if (printerFile != null && !printerFile.isFile()) printerFile.mkdirs();
		// Burst and mixer selections are read from the config only when CRT files are configured.
		if (crtFiles != null) {
			screenShotDir.mkdirs();
			this.burstSlot = config.screenShotBurst.value;
			this.mixerSlot = config.screenShotMixer.value;
		}
		dumpDir.mkdirs();

		// Recorder entries (odd indexes) that are existing files are opened for saving on channel
		// i / 2; for i = 2 that is channel 1 with cmtPaths[3].
		if (cmtPaths != null)
			for (int i = 0; i < cmtPaths.length; i += 2) {
				int id = i / 2;
				File file;
				if ((file = cmtPaths[i + 1]) != null && file.isFile())
					core.savePage(id, file);
			}

		// The typer input is only passed to the core when a typer is configured; the touch panel
		// is loaded whenever its file exists.
		if (config.typerLevel != null && mapFiles[2].isFile()) 
			mapFiles[2] = core.mainOutput(mapFiles[2]);
		if (mapFiles[1].isFile()) mapFiles[1] = core.mainFile(1, mapFiles[1]);

		if (printerFile != null && printerFile.isFile())
			printerFile = core.setPrinterPaper(printerFile);

		if (debuggerFile.isFile()) core.loadBreakFile(debuggerFile);

		updateScreenIcon();
	}

	protected abstract void buildMenus(EditorMenuBar menuBar, AppConfig config,
			OptionList inputOptions);

	/**
	 * Opens every player tape (even index) that exists at start-up, using pages[channel] as start
	 * page; four path entries mean channels 0 and 1 with pages[0] and pages[1].
	 */
	private void loadCmtFiles(int[] pages) {
		if (cmtPaths == null) return;
		for (int i = 0; i < this.cmtPaths.length; i += 2) {
			int id = i / 2;
			File file;
			if ((file = this.cmtPaths[i]) != null && file.isFile())
				loadCmtSlot(id, file, pages[id]);
		}
	}

	/**
	 * One GridBagLayout per frame, created on the first call; later calls return it unchanged. Its
	 * constraints point at the shared margins object, but since the layout keeps its own copy,
	 * margin changes must be followed by setConstraints, as stretchToFit does.
	 */
	protected final GridBagLayout createLayout(JPanel jPanel) {
		if (gridLayout == null) {
			gridLayout = new GridBagLayout();
			gridConstraints = new GridBagConstraints();
			gridConstraints.insets = getMargins();
			gridLayout.setConstraints(jPanel, gridConstraints);
		}
		return gridLayout;
	}

	/**
	 * Scales the base margins by the current percentage and updates the same Insets in place so
	 * existing references stay valid; a base of 8 at 150% gives 12, and 5 at 125% truncates to 6.
	 */
	private Insets getMargins() {
		int scale = scaleValues[0];
		if (margins == null)
			margins = new Insets(scaleValues[1] * scale / 100,
							scaleValues[2] * scale / 100,
							scaleValues[3] * scale / 100,
							scaleValues[4] * scale / 100);
		else {
			margins.top = scaleValues[1] * scale / 100;
			margins.left = scaleValues[2] * scale / 100;
			margins.bottom = scaleValues[3] * scale / 100;
			margins.right = scaleValues[4] * scale / 100;
		}
		return margins;
	}

	/**
	 * The menu bar shows only in windowed mode while Menu has not hidden it. Full screen turns off
	 * Swing double buffering entirely; windowed mode turns it back on for the manager but off for
	 * the root and content panes.
	 */
	private void configureRendering() {
		menuBar.setVisible(!fullScreen && menuVisible);
		if (fullScreen) {
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
			return;
		}
		RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);

		getRootPane().setDoubleBuffered(false);
		((JComponent) getContentPane()).setDoubleBuffered(false);
	}

	/**
	 * pack would change the size of a full-screen window, so it is skipped there.
	 */
	public final void repackIfWindowed() {
		if (fullScreen) return;
		pack();
	}

	/**
	 * Resizes the screen window to the requested percentage, stepping down by 25 until it fits the
	 * desktop but never below 100. Example: unit width 640, 20 px of chrome, 200% on a 1280 px
	 * area gives 1300, so 175% is tried: 1120 + 20 = 1140 fits. The new size then passes through
	 * validate and stretchToFit, which derive the final scale.
	 */
	private void resizeToScale(int value) {
		if (fullScreen || !resizable) return;
		core.waitIdle();
		Window target = secondWindow != null ? secondWindow : this;
		Dimension preferredSize = target.getPreferredSize();
		Dimension size = target.getSize();

		// A smaller request on a window that was resized by hand is raised to the current scale,
		// so the window snaps back to its preferred size instead of shrinking.
		if (value < scaleValues[0] && !size.equals(preferredSize))
			value = scaleValues[0];

		int scale = value;
		// Window area outside the scaled screen and its margins (borders, menu bar, other panels),
		// taken from the preferred size at the current scale.
		int width = preferredSize.width - baseWidth * scaleValues[0] / 100 - margins.left - margins.right;
		int height = preferredSize.height - baseHeight * scaleValues[0] / 100 - margins.top - margins.bottom;
		int newWidth;
		int newHeight;
		if (scale > 100) {
			// step down until the window fits on the screen
			while (true) {
				newWidth = unitWidth * scale / 100 + width;
				newHeight = unitHeight * scale / 100 + height;
				if (scale <= 100 || newWidth <= screenWidth && newHeight <= screenHeight) break;
				scale -= 25;
			}
		} else {
			scale = 100;
			newWidth = unitWidth + width;
			newHeight = unitHeight + height;
		}
		// Nothing changes when the scale is already current and the window is at its preferred
		// size.
		if (scale == scaleValues[0] && size.equals(preferredSize)) return;

		target.setSize(new Dimension(newWidth, newHeight));

	}

	/**
	 * Full screen stays unsupported without a screen or with a second window; the probe call only
	 * checks whether MouseEvent.getMouseModifiersText exists, and NoSuchMethodError sets
	 * focusManagerDisabled.
	 */
	private void initFullScreen(AppConfig config) {
		if (screen == null || secondWindow != null) {
			fullScreenUnsupported = true;
			focusManagerDisabled = false;
			try {
				MouseEvent.getMouseModifiersText(MouseEvent.ALT_MASK);
				return;
			}
			catch (NoSuchMethodError ex) {
				focusManagerDisabled = true;
				return;
			}
		}
		// screenBounds holds scale, width, height, bit depth and refresh rate. A scale below 100
		// becomes 100, others round down to a multiple of 25, and missing sizes derive from
		// 640x400: 130 becomes 125, giving 800x500.
		int scale = config.screenBounds[0];
		int width = config.screenBounds[1];
		int height = config.screenBounds[2];
		if (scale > 0) {
			scale = scale < 100 ? 100 : scale / 25 * 25;
			if (width == 0) width = scale * 640 / 100;
			if (height == 0) height = scale * 400 / 100;
		}
		// Assumed unsupported until an exact match with a mode the device offers is found.
		fullScreenUnsupported = true;
		focusManagerDisabled = false;
		try {
			fullScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int bitDepth = fullScreenDevice.getDisplayMode().getBitDepth();
			int depth = config.screenBounds[3];
			// A depth of 0 means the display's current bit depth.
			if (depth == 0) depth = bitDepth;
			fullScreenMode = new DisplayMode(width, height, depth, config.screenBounds[4]);

			if (fullScreenDevice.isFullScreenSupported()) {
				DisplayMode[] modes = fullScreenDevice.getDisplayModes();

				// DisplayMode.equals compares width, height, depth and refresh rate, so all four
				// must match a listed mode.
				for (int i = 0; i < modes.length; i++)
					if (modes[i].equals(fullScreenMode)) {
						fullScreenUnsupported = false;
						break;
					}
				// With no match, the requested mode and every available mode are logged and full
				// screen stays off.
				if (fullScreenUnsupported) {
					AppUtil.error("FullScreen", new StringBuffer("Not Supported Mode (").append(
							modeText(fullScreenMode, scale)).append(")").toString());
					for (int i = 0; i < modes.length; i++)
						AppUtil.println(modeText(modes[i], -1));

					return;
				}
				// The chosen scale is used for the screen while in full screen, with zero insets
				// so no margins surround it.
				fullScreenScale = scale;
				fullScreenInsets = new Insets(0, 0, 0, 0);

				AppUtil.logEntry("FullScreen", modeText(fullScreenMode, scale));
				return;
			}
			AppUtil.error("FullScreen", "Not Supported");

		}
		catch (NoSuchMethodError ex) {
			AppUtil.error("FullScreen", new StringBuffer("Not Supported (Java : ")
					.append(System.getProperty("java.vm.version")).append(")")
					.toString());
			focusManagerDisabled = true;
		}
	}

	/**
	 * Formats a mode for the log, for example "800x500<125%>\t32bit\t60Hz"; a scale below 100,
	 * such as -1 when listing modes, leaves out the percentage.
	 */
	private static String modeText(DisplayMode mode, int scale) {
		return new StringBuffer()
				.append(mode.getWidth())
				.append("x")
				.append(mode.getHeight())
				.append(scale < 100 ? "\t" : new StringBuffer("<").append(scale)
						.append("%>\t").toString()).append(mode.getBitDepth())
				.append("bit\t").append(mode.getRefreshRate()).append("Hz")
				.toString();
	}

	/**
	 * Switches between windowed and full-screen mode while the core is paused. It refuses while
	 * the virtual keyboard, monitor or debugger dialog is visible and disposes hidden ones; the
	 * frame is hidden during the switch and shown again afterwards.
	 */
	private void toggleFullScreen() {
		if (fullScreenUnsupported) return;

		core.waitIdle();

		if (keyboardWindow != null)
			if (keyboardWindow.isVisible()) {
				AppUtil.error(null, "reject");
				return;
			} else {
				closeKeyboard();
				keyboardWindow.dispose();
				keyboardWindow = null;
			}

		if (monitorWindow != null)
			if (monitorWindow.isVisible()) {
				AppUtil.error(null, "reject");
				return;
			} else {
				monitorWindow.setVisible(false);
				monitorWindow.dispose();
				monitorWindow = null;
			}

		if (debuggerWindow != null)
			if (debuggerWindow.isVisible()) {
				AppUtil.error(null, "reject");
				return;
			} else {
				debuggerWindow.setVisible(false);
				debuggerWindow.dispose();
				debuggerWindow = null;
			}

		setVisible(false);
		menuBar.setVisible(false);

		if (fullScreen)
			leaveFullScreen(true);
		else {
			// resizing blocks stretchToFit while the screen takes the full-screen scale and zero
			// insets; the current display mode is saved for leaveFullScreen.
			resizing = true;
			screen.setScale2(fullScreenScale);
			gridConstraints.insets = fullScreenInsets;
			gridLayout.setConstraints(screen, gridConstraints);
			originalMode = fullScreenDevice.getDisplayMode();
			// The frame must be non-displayable before setUndecorated, because decoration cannot
			// change on a displayable frame.
			if (isDisplayable()) removeNotify();
			setUndecorated(true);
			fullScreenDevice.setFullScreenWindow(this);

			// Without display-change support the switch is undone at once and full screen is
			// marked unsupported for the rest of the session.
			if (fullScreenDevice.isDisplayChangeSupported()) {
				fullScreenDevice.setDisplayMode(fullScreenMode);
				fullScreen = true;
			} else {
				AppUtil.error(null, "setDisplayMode() Not Supported");
				leaveFullScreen(false);
				fullScreenUnsupported = true;
			}
		}

		configureRendering();

		setVisible(true);
	}

	/**
	 * Restores the windowed scale, margins and decorations; modeChanged is false when the display
	 * mode was never changed, so no restore is attempted.
	 */
	private void leaveFullScreen(boolean modeChanged) {
		screen.setScale2(scaleValues[0]);
		gridConstraints.insets = margins;
		gridLayout.setConstraints(screen, gridConstraints);

		if (modeChanged) fullScreenDevice.setDisplayMode(originalMode);
		fullScreenDevice.setFullScreenWindow(null);
		if (isDisplayable()) removeNotify();
		setUndecorated(false);
		fullScreen = false;
		resizing = false;
	}

	protected abstract void refreshState();
	
	protected final String decorateTitle(String title) {
		String fullTitle;
		if (debug)
			fullTitle = new StringBuffer("[debug] ").append(title).toString();
		else if (paused)
			fullTitle = new StringBuffer("[pause] ").append(title).toString();
		else
			fullTitle = title;

		String doublerTitle = doublerMode == 0 ? (boost ? " [*]" : "")
				: new StringBuffer().append(doublerMode > 0 ? new StringBuffer()
						.append(boost ? " [*" : " [x").append(1 << doublerMode)
						.toString() : new StringBuffer().append(boost ? " [*/"
						: " [1/").append(1 << -doublerMode).toString()).append(
						"]").toString();

		if (kanaLock)
			return new StringBuffer().append(fullTitle).append(doublerTitle)
					.append(" <R/KANA>").toString();
		else
			return formatTitle( new StringBuffer().append(fullTitle)
					.append(doublerTitle).toString(),
					lockStates);
	}

	protected abstract String formatTitle(String title, boolean[] lockStates);

	/**
	 * Adds a pair of items: the first, from SwingUtil, carries the label and command, and the
	 * second shows the title text, fires the same command and is returned. The background colour
	 * goes to both and the foreground only to the second.
	 */
	public JMenuItem addMenuItem(JMenu jMenu, String label, String command,
			String title) {
		JMenuItem jMenuItem = SwingUtil.addMenuItem( this, jMenu, label,
				command, null);

		JMenuItem jMenuItem2 = new JMenuItem();
		jMenuItem2.setActionCommand(command);
		jMenuItem2.addActionListener(this);

		if (menuForeground != null) jMenuItem2.setForeground(menuForeground);
		if (menuBackground != null) {
			jMenuItem.setBackground(menuBackground);
			jMenuItem2.setBackground(menuBackground);
		}

		jMenu.add(jMenuItem2);
		jMenuItem2.setText(title);
		return jMenuItem2;
	}

	/**
	 * Like addMenuItem, but the second item is a check item firing command2, so one entry opens a
	 * file (for example "+CRT:1") while the check item selects it ("CRT=1"); a null title leaves
	 * it disabled as "== empty ==".
	 */
	public JCheckBoxMenuItem addCheckMenuItem(JMenu jMenu, String label,
			String command, String title, String command2) {
		JMenuItem jMenuItem = SwingUtil.addMenuItem( this, jMenu, label,
				command, null);

		JCheckBoxMenuItem jCheckBoxMenuItem = new JCheckBoxMenuItem();
		jCheckBoxMenuItem.setActionCommand(command2);
		jCheckBoxMenuItem.addActionListener(this);

		if (menuForeground != null)
			jCheckBoxMenuItem.setForeground(menuForeground);
		if (menuBackground != null) {
			jMenuItem.setBackground(menuBackground);
			jCheckBoxMenuItem.setBackground(menuBackground);
		}

		jMenu.add(jCheckBoxMenuItem);
		setCheckLabel(jCheckBoxMenuItem, title);
		return jCheckBoxMenuItem;
	}

	/**
	 * Row id must be 0 to 3; the four-entry array is created on first use.
	 */
	protected final void addGroupMenu(JMenu jMenu, int id, String command,
			OptionList optionList) {
		if (slotGroups == null) slotGroups = new ButtonGroup[4];
		slotGroups[id] = SwingUtil.addRadioGroup( this, jMenu, optionList,
				command);
	}

	/**
	 * Identity by default; subclasses may rewrite the labels of numbered menus.
	 */
	protected String localizeLabel(String label) {
		return label;
	}

	/**
	 * Builds row 0 from tables[0][0]: one sub-menu per entry that core.getText(0, i) labels, with
	 * commands like command + "2=" for i = 1. Unlabeled entries get no menu and leave a null
	 * group. Returns the number of menus built and clears the row when none were.
	 */
	protected final int addNumberedMenus(JMenu jMenu, String command,
			int[][][] tables, OptionList optionList) {
		if (slotMenus == null) {
			slotMenus = new JMenu[4][];
			slotButtonGroups = new ButtonGroup[4][];
		}

		int[] tableRefs = tables[0][0];

		slotButtonGroups[0] = new ButtonGroup[tableRefs.length];
		int menuIndex = 0;

		for (int i = 0; i < tableRefs.length; i++) {
			String label;
			if ((label = core.getText(0, i)) != null) {
				label = localizeLabel(label);

				JMenu jMenu2 = new JMenu(label);
				optionList.markSelected(tableRefs[i]);
				slotButtonGroups[0][i] = SwingUtil.addRadioGroup(this, jMenu2, optionList, new StringBuffer().append(command).append(i + 1).append("=").toString());

				jMenu.add(jMenu2);
				menuIndex++;
			}
		}
		if (menuIndex == 0) slotButtonGroups[0] = null;
		return menuIndex;
	}

	/**
	 * Builds row id from table[id][n] with a sub-menu for every entry; entries without a label are
	 * disabled and hidden unless first. updateSlotGroup applies the same rules again after a group
	 * change.
	 */
	protected final void addSubMenus(JMenu jMenu, int id, String command, int n, int[][][] table, OptionList optionList) {
		if (slotMenus == null) {
			slotMenus = new JMenu[4][];
			slotButtonGroups = new ButtonGroup[4][];
		}
		int[] table2 = table[id][n];
		slotMenus[id] = new JMenu[table2.length];
		slotButtonGroups[id] = new ButtonGroup[table2.length];
		for (int i = 0; i < table2.length; i++) {
			String label = core.getText(id, i);
			slotMenus[id][i] = new JMenu(core.pickText(id, label));
			boolean hasLabel = label != null;
			slotMenus[id][i].setEnabled(hasLabel);
			slotMenus[id][i].setVisible(i == 0 || hasLabel);
			optionList.markSelected(table2[i]);
			slotButtonGroups[id][i] =
				SwingUtil.addRadioGroup(
					this,
					slotMenus[id][i],
					optionList,
					new StringBuffer()
						.append(command)
						.append(i + 1)
						.append("=")
						.toString());
			jMenu.add(slotMenus[id][i]);
		}
	}

	/**
	 * With only this item and no CRT items, "+CRT:1" in handleFileCommand uses index 0.
	 */
	protected final void addColorTableMenu(JMenu jMenu, String label) {
		colorTableItem = addMenuItem( jMenu, label, "+CRT:1",
				crtFiles[0].getName());
	}

	/**
	 * Item 0 starts unchecked; the optional check box sends CRT=0, which handleCommand treats as a
	 * toggle between the two CRTs.
	 */
	protected final JCheckBox addCrtMenu(JMenu jMenu, String[] labels, String command) {
		crtMenuItems = new JCheckBoxMenuItem[2];
		crtMenuItems[0] =
			addCheckMenuItem(
				jMenu, labels[0], "+CRT:1", crtFiles[0].getName(), "CRT=1");
		jMenu.addSeparator();
		crtMenuItems[1] =
			addCheckMenuItem(
				jMenu, labels[1], "+CRT:2", crtFiles[1].getName(), "CRT=2");
		crtMenuItems[0].setSelected(false);
		if (command != null)
			crtCheckBox = createCheckBox(command, "CRT=0", true);
		return crtCheckBox;
	}

	protected final void addScreenMenu(JMenu menu, AppConfig config) {
		// Toggling twice leaves the noise setting as it was, and the XOR is true only when the two
		// calls returned different values, so the Noise item appears only when the core's noise
		// setting really changes.
		if (core.toggleNoise() ^ core.toggleNoise()) {
			menu.addSeparator();
			noiseItem = SwingUtil.addCheckBoxMenuItem(this, menu, "Noise", "CRT.noise", config.noiseEnabled);
		}

		// The subclass hook is told whether no Noise item was added.
		addExtraMenu(menu, config, noiseItem == null);

		menu.addSeparator();
		JMenu subMenu = new JMenu("Screen Shot (Burst)");
		burstGroup = SwingUtil.addRadioGroup(this, subMenu, config.screenShotBurst, "SS.burst=");
		menu.add(subMenu);
		JMenu subMenu2 = new JMenu("Screen Shot (Mixer)");
		mixerGroup = SwingUtil.addRadioGroup(this, subMenu2, config.screenShotMixer, "SS.mixer=");
		menu.add(subMenu2);
		// The mixer-type menu appears only when more than one type exists.
		if (config.flipInterval > 1) {
			menu.addSeparator();
			JMenu mixerTypeMenu = new JMenu("Screen Shot");
			mixerTypeGroup = SwingUtil.addRadioGroup(this, mixerTypeMenu, config.colorMode, "Mixer.type=");
			menu.add(mixerTypeMenu);
		}
		if (config.skipLevel != null) {
			menu.addSeparator();
			JMenu frameSkipMenu = new JMenu("Frame Skip");
			frameSkipGroup = SwingUtil.addRadioGroup(this, frameSkipMenu, config.skipLevel, "FrameSkip=");
			menu.add(frameSkipMenu);
		}
	}

	protected void addExtraMenu(JMenu menu, AppConfig config, boolean flag) {}

	/**
	 * Channel n uses command "CMT:" + (2n + 1), so channel 1 gets "CMT:3", "+CMT:3" opens its file
	 * chooser and "CMT:3.pause" toggles pause mode. Eight hidden monospaced search items "CMT:3=1"
	 * to "CMT:3=8" are prepared for loadCmtSlot to fill or extend.
	 */
	protected final void addCmtPlayer(JMenu jMenu, AppConfig config, int n) {
		if (cmtPlayerItems == null) {
			int n2 = cmtPaths.length / 2;
			cmtPlayerItems = new JCheckBoxMenuItem[n2];
			cmtSearchMenus = new JMenu[n2];
			cmtSearchItems = new JMenuItem[n2][];
			cmtPauseItems = new JCheckBoxMenuItem[n2];
			cmtRecorderItems = new JCheckBoxMenuItem[n2];
		}
		String string = new StringBuffer().append("CMT:").append((n << 1) + 1).toString();
		cmtPlayerItems[n] = addCheckMenuItem(jMenu, new StringBuffer().append(core.getPageName(n, true)).append(" Player...").toString(), new StringBuffer().append("+").append(string).toString(), core.getPageTitle(n, false), string);

		cmtSearchMenus[n] = new JMenu("Search");
		
		JMenuItem[] item = cmtSearchItems[n] = new JMenuItem[8];

		for (int i = 0; i < item.length; i++) {
			item[i] = SwingUtil.addMenuItem(
					this, cmtSearchMenus[n], "",
					new StringBuffer().append(string).append("=").append(i + 1).toString(),
					null);
			Font font = item[i].getFont();
			item[i].setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));
			item[i].setVisible(false);
		}
		cmtSearchMenus[n].setVisible(false);
		jMenu.add(cmtSearchMenus[n]);
		cmtPauseItems[n] = SwingUtil.addCheckBoxMenuItem(this, jMenu, "Pause Mode", new StringBuffer().append(string).append(".pause").toString(), config.cmtPauseFlags[n]);

	}

	/**
	 * The recorder of channel n uses the next number, 2n + 2; channel 0 gets "CMT:2".
	 */
	protected final void addCmtRecorder(JMenu jMenu, int n) {
		String string = new StringBuffer().append("CMT:").append((n << 1) + 1 + 1).toString();
		cmtRecorderItems[n] = addCheckMenuItem(jMenu, new StringBuffer().append(core.getPageName(n, true)).append(" Recorder...").toString(), new StringBuffer().append("+").append(string).toString(), core.getPageTitle(n, true), string);
	}

	/**
	 * Clicking does not move focus to the box, so keyboard input stays with the emulator window.
	 */
	protected final JCheckBox createCheckBox(String text, String cmd, boolean b) {
		JCheckBox jCheckBox = new JCheckBox(text, b);
		jCheckBox.setFont(dialogFont);
		jCheckBox.setOpaque(false);
		jCheckBox.setActionCommand(cmd);
		jCheckBox.addActionListener(this);
		jCheckBox.setFocusPainted(false);
		jCheckBox.setRequestFocusEnabled(false);
		return jCheckBox;
	}

	/**
	 * Reads tab-separated lines of command, key code and modifiers; a field starting with "//"
	 * ends the line. Settings commands update the config; other commands with both numbers become
	 * WHEN_IN_FOCUSED_WINDOW bindings sending the command to actionPerformed, so "RESET\t116\t0"
	 * binds F5 to RESET. Afterwards hotKeys is rebuilt.
	 */
	protected final void loadKeyMap(JComponent jComponent,
			JComponent rootPane, AppConfig config,
			OptionList keyMapHelper, OptionList optionHelper) {
		BufferedReader bufferedReader = null;
		try {
			// The file's encoding comes from AppUtil.readEncodingOrDefault before the reader is
			// opened.
			String string = AppUtil.readEncodingOrDefault(config.cmdFile);
			bufferedReader = new BufferedReader(new InputStreamReader( new FileInputStream(config.cmdFile), string));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.length() != 0) {
					StringTokenizer stringTokenizer = new StringTokenizer(line, "\t");
					if (stringTokenizer.hasMoreTokens()) {
						String command = stringTokenizer.nextToken();
						// lines not consumed as settings are registered as key bindings
						if ((!command.startsWith("//")) && (command.startsWith("Doubler=") ? !config.doublerLevel.parse(command) : command.startsWith("Mixer=") ? !config.mixerLevel.parse(command) : command.startsWith("Mixer.type=") ? !config.colorMode.parse(command) : command.startsWith("FrameSkip=") ? config.skipLevel != null && !config.skipLevel.parse(command) : command.startsWith("SS.burst=") ? !config.screenShotBurst.parse(command) : command.startsWith("SS.mixer=") ? !config.screenShotMixer.parse(command) : command.startsWith("LOCK:") ? config.lockKeys != null && !config.lockKeys.parseFlag(command) : command.startsWith("Typer=") ? config.typerLevel != null && !config.typerLevel.parse(command) : command.startsWith("Blaster=") ? config.blasterRate != null && !config.blasterRate.parse(command) : command.startsWith("VKEY=") ? !keyMapHelper.parse(command) : command.startsWith(slotPrefixSys) ? !checkSlot(0, command) : command.startsWith(primarySlotPrefix) ? !checkSlot(1, command) : command.startsWith(secondarySlotPrefix) ? !checkSlot(2, command) : command.startsWith(prnSlotPrefix) ? !checkSlot(3, command) : command.startsWith(primaryGroupPrefix) ? !config.ppiBoard.parse(command) : command.startsWith(secondaryGroupPrefix) ? !config.optBoard.parse(command) : command.startsWith(prnPrefix) ? !config.prnBoard.parse(command) : command.startsWith("Trace:") ? !config.traceLevel.parseFlag(command) : command.startsWith("Debug:") ? !config.debugFlags.parseFlag(command) : command.startsWith("Debug.step=") ? !optionHelper.parse(command) : !handleConfigLine(config, command))) {
							if (stringTokenizer.hasMoreTokens()) {
								String string2;
								if ((!(string2 = stringTokenizer.nextToken()).startsWith("//"))) {
									// A non-numeric key code raises NumberFormatException, which
									// ends reading of the remaining lines; earlier bindings stay
									// registered.
									int virtualCode = Integer.parseInt(string2);
									String string5;
									if (stringTokenizer.hasMoreTokens() && !(string5 = stringTokenizer.nextToken()).startsWith("//")) {
										int specialCode = Integer.parseInt(string5);
										jComponent.registerKeyboardAction(this, command, KeyStroke.getKeyStroke(virtualCode, specialCode), JComponent.WHEN_IN_FOCUSED_WINDOW);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (IOException ex1) {
			AppUtil.warnException(null, ex1);
		}
		catch (NumberFormatException ex2) {
			AppUtil.warnException(null, ex2);
		}
		finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				}
				catch (IOException ex3) {
					// A failure to close the reader ends the program through
					// AppUtil.exitOnException.
					AppUtil.exitOnException(null, ex3);
				}
			}
		}

		// Bindings are shared with rootPane when it is a different component.
		if (rootPane != null && rootPane != jComponent)
			SwingUtil.shareKeyBindings(rootPane, jComponent);
		KeyStroke[] array;
		// hotKeys holds component strokes, then menu bar strokes, then Alt+mnemonic for each
		// non-null menu; 10 bindings, 2 menu bar strokes and 4 menus with one null give 15
		// entries.
		int length = (array = jComponent.getRegisteredKeyStrokes()) == null ? 0 : array.length;
		KeyStroke[] registeredKeyStrokes;
		int length2 = (registeredKeyStrokes = menuBar.getRegisteredKeyStrokes()) == null ? 0 : registeredKeyStrokes.length;
		int menuCount = menuBar.getMenuCount();
		int missingMenus = 0;
		for (int i = 0; i < menuCount; i++) {
			if (menuBar.getMenu(i) == null) {
				missingMenus++;
			}
		}
		KeyStroke[] hotKeys = new KeyStroke[length + length2 + menuCount - missingMenus];
		if (array != null)
			for (int i = 0; i < length; i++)
				hotKeys[i] = array[i];
		if (registeredKeyStrokes != null) {
			for (int i = 0; i < length2; i++)
				hotKeys[i + length] = registeredKeyStrokes[i];
		}
		int mnemonicIndex = 0;
		for (int i = 0; i < menuCount; i++) {
			if (menuBar.getMenu(i) != null) {
				hotKeys[length + length2 + mnemonicIndex] =
					KeyStroke.getKeyStroke(
						menuBar.getMenu(i).getMnemonic(),
						ActionEvent.ALT_MASK);
				mnemonicIndex++;
			}
		}
		this.hotKeys = hotKeys;
	}

	protected abstract boolean handleConfigLine(AppConfig config, String command);

	/**
	 * Returns false when slot groups exist and the number after the colon is between 1 and the
	 * row's length; with three sub-menus, "SYS.slot:3=" gives false and "SYS.slot:4=" gives true.
	 * loadKeyMap negates the result.
	 */
	private boolean checkSlot(int index, String command) {
		int indexR = AppUtil.intAfterColon(command);
		return !(slotButtonGroups != null && indexR > 0 && indexR <= slotButtonGroups[index].length);
	}

	/**
	 * Handles display-related commands and returns true when the command was not recognised, the
	 * same convention as the other handlers.
	 */
	public boolean handleCommand(String command) {
		boolean handled = true;
		if (command.startsWith("CRT=")) {
			if(crtMenuItems != null) {
				int id;
				// CRT=0 toggles: item 0 checked picks 2, otherwise 1; the number is then made
				// zero-based and the mode the core actually sets is shown.
				if ((id = AppUtil.getInt(command)) == 0)
					id = this.crtMenuItems[0].isSelected() ? 2 : 1;
				--id;
				selectCrt(core.setMode(id));
			}
		} else if (command.equals("CRT.noise")) {
			if (noiseItem != null) noiseItem.setSelected(core.toggleNoise());
		} else if (command.equals("CRT.crtopt")) {
			// accepted without further action
		} else if (command.equals("ScreenShot")) {
			// A paused machine takes a single screen shot; a running one takes the burst range
			// with the mixer slot made zero-based.
			if (paused)
				core.takeScreenShot(screenShotDir);
			else core.takeScreenShots(screenShotDir, burstSlot, mixerSlot - 1);
		} else if (command.startsWith("SS.burst=")) {
			burstSlot = SwingUtil.selectByCommand(this.burstGroup, command);
		} else if (command.startsWith("SS.mixer=")) {
			mixerSlot = SwingUtil.selectByCommand(this.mixerGroup, command);
		} else if (command.startsWith("Mixer=")) {
			AppUtil.getInt(command);
			paused = core.isFull();
		} else if (command.startsWith("Mixer.type=")) {
			if (mixerTypeGroup != null) {
				SwingUtil.selectByCommand(this.mixerTypeGroup, command);
				core.clearBuffer();
			}
		} else if (command.startsWith("FrameSkip=")) {
			if (frameSkipGroup != null) {
				core.clearCache(SwingUtil.selectByCommand(this.frameSkipGroup, command));
			}
		} else if (command.equals("Cursor")) {
			// Swaps cursorMask between -1 and cursorDefault; the item is checked when the mask
			// becomes -1.
			boolean checked = this.cursorMask != -1;
			this.cursorMask = checked ? -1 : this.cursorDefault;
			updateCursor();
			this.cursorItem.setSelected(checked);
		} else if (command.equals("Menu")) {
			// Only for a windowed single frame. A window at its preferred height follows the new
			// preferred height, shrinking when the menu hides; a window made taller by hand only
			// grows if needed.
			if (!fullScreen && secondWindow == null) {
				Dimension preferredSize = this.getPreferredSize();
				Dimension size = this.getSize();
				menuBar.setVisible(menuVisible = !menuVisible);
				if (size.height == preferredSize.height)
					setSize(new Dimension(size.width, getPreferredSize().height));
				else { 
					preferredSize = this.getPreferredSize();
					if (size.height <= preferredSize.height)
						setSize(new Dimension(size.width, preferredSize.height));
				}
			}
		} else if (command.equals("FullScreen")) {
			toggleFullScreen();
		} else if (command.startsWith("Scale-=")) {
			int step;
			// The step is rounded up to a multiple of 25, so 10 becomes 25 and 30 becomes 50; zero
			// or negative steps are ignored.
			if ((step = AppUtil.getInt(command)) > 0)
				resizeToScale(scaleValues[0] - (step + 24) / 25 * 25);
		} else if (command.startsWith("Scale+=")) {
			int step;
			if ((step = AppUtil.getInt(command)) > 0)
				resizeToScale(scaleValues[0] + (step + 24) / 25 * 25);
		} else
			handled = false;

		return !handled;
	}

	/**
	 * Handles tape commands and returns true when not handled. The number from parseCommandValue
	 * minus one gives an index whose half is the channel and whose low bit picks player or
	 * recorder: "CMT:3" is player 1 and "CMT:4" recorder 1. The low byte selects the action.
	 */
	public boolean handleCmtCommand(String command) {
		boolean unhandled = false;
		final int value;
		
		if ((value = parseCommandValue(command, "CMT:")) == -1)
			return !unhandled;
		
		int index;
		int id;
		if ((id = (index = (value >>> 8) - 1) / 2) < cmtPlayerItems.length &&
				cmtPlayerItems[id] != null) {
			if ((index & 1) == 0) {
				switch (value & 0xFF) {
					// Plain command toggles the tape: with none loaded, the stored player path is
					// opened at page 1 if it exists; otherwise the tape is ejected and its search
					// menu hidden.
					case 0 : {
						int fileIndex = id << 1;
						if (core.getPageTitle(id, false) == null) {
							File file = cmtPaths[fileIndex];
							if (file.isFile()) loadCmtSlot(id, file, 1);
						} else {
							core.openPage(id, null, 1);
							cmtPlayerItems[id].setSelected(false);
							cmtSearchMenus[id].setVisible(false);
						}
						break;
					}
					// "CMT:n=k" jumps to page k, as sent by the search items; "+" and "-" send 0
					// and -1, ">" resets the tape.
					case 1 :
						core.seekPage(id, AppUtil.getInt(command));
						break;
					case 2 :
						core.seekPage(id, 0);
						break;
					case 3 :
						core.seekPage(id, -1);
						break;
					case 4 :
						core.togglePageStopped(id);
						break;
					// Applies the key map and panel named by the tape. A null key-map path falls
					// back to the base map, and the map is reloaded only when the effective file
					// changed. A null panel path unloads the panel; otherwise it is reloaded when
					// none is loaded or it changed. A "* " prefix marks an override.
					case 5 : {
						File previousKeyMap = mapFiles[3] != null ? mapFiles[3] : mapFiles[0];
						String keyMapPath = core.getKeymap(id, 0);
						File keyMapFile;
						if (keyMapPath == null) {
							mapFiles[3] = null;
							keyMapFile = mapFiles[0];
						} else {
							keyMapFile = mapFiles[3] = new File(keyMapPath);
						}
						if (!keyMapFile.equals(previousKeyMap)) replaceFile(0, keyMapFile);
						File previousPanel = mapFiles[4] != null ? mapFiles[4] : mapFiles[1];
						String panelPath = core.getKeymap(id, 1);
						if (panelPath == null) {
							mapFiles[4] = null;
							replaceFile(1, null);
						} else {
							File panelFile = mapFiles[4] = new File(panelPath);
							if (core.getMainTitle() == null || !panelFile.equals(previousPanel))
								replaceFile(1, panelFile);
						}
						if (mapFiles[3] != null)
							keyMapItem.setText(
								new StringBuffer().append("* ").append(mapFiles[3].getName()).toString());
						else
							keyMapItem.setText(mapFiles[0].getName());
						updatePanelMenu();
						break;
					}
					case 6 :
						cmtPauseItems[id].setSelected(core.togglePagePauseMode(id));
						break;
					default :
						unhandled = true;
						break;
				}
			} else {
				// The recorder accepts only the plain command and toggles recording: with none
				// active the stored path is opened unless it is a directory; otherwise recording
				// stops.
				if ((value & 0xFF) != 0)
					return true;
				int recorderIndex = (id << 1) + 1;
				if (core.getPageTitle(id, true) == null) {
					File file2 = cmtPaths[recorderIndex];
					if (!file2.isDirectory()) {
						cmtPaths[recorderIndex] = core.savePage(id, file2);
						setCheckLabel(cmtRecorderItems[id], core.getPageTitle(id, true));
					}

				} else {
					core.savePage(id, null);
					cmtRecorderItems[id].setSelected(false);
				}
			}
		} else
			unhandled = true;

		return unhandled;
	}

	/**
	 * Returns (number << 8) | mode, or -1 for another prefix or a non-digit. Mode is 1 for "=", 2
	 * "+", 3 "-", 4 ">", 5 ".setmap", 6 ".pause", 0 otherwise, so "CMT:3+" gives 770 and "CMT:1=5"
	 * gives 257, the part after "=" being left out. The first "=" anywhere counts, so prefixes
	 * must not contain one.
	 */
	private static final int parseCommandValue(String command, String prefix) {
		if (!command.startsWith(prefix)) return -1;
		
		int start = prefix.length();
		int end = -1;
		int mode = 0;
		if ((end = command.indexOf("=")) != -1)
			mode = 1;
		else
			if (command.endsWith("+")) {
				mode = 2;
				end = command.length() - 1;
			} else if (command.endsWith("-")) {
				mode = 3;
				end = command.length() - 1;
			} else if (command.endsWith(">")) {
				mode = 4;
				end = command.length() - 1;
			} else if (command.endsWith(".setmap")) {
				mode = 5;
				end = command.length() - 7;
			} else if (command.endsWith(".pause")) {
				mode = 6;
				end = command.length() - 6;
			} else {
				end = command.length();
			}

		String s2 = command.substring(start, end);
		for (int i = 0; i < s2.length(); i++)
			if ("0123456789".indexOf(s2.substring(i, i + 1)) == -1) return -1;

		return Integer.decode(s2).intValue() << 8 | mode;
	}

	protected abstract boolean handleOtherCommand(String command);

	/**
	 * Handles file-choosing commands, called while the core is paused; returns false when the
	 * command was dispatched, even if the chooser was cancelled, and true when unknown or
	 * rejected.
	 */
	public boolean handleFileCommand(String command) {
		if (command.startsWith("+CMT:")) {
			int value;
			// Only the plain form is accepted: "+CMT:3" opens the player chooser of channel 1 and
			// "+CMT:4" the recorder's save chooser.
			if (((value = parseCommandValue(command, "+CMT:")) & 0xFF) != 0)
				return true;
			
			int index;
			int channel;
			if ((channel = (index = (value >>> 8) - 1) / 2) >= this.cmtPauseItems.length ||
					this.cmtPauseItems[channel] == null)
				return true;
			if ((index & 1) == 0) {
				File file;
				if ((file =
					SwingUtil.chooseOpenFile(
						this,
						new StringBuffer()
							.append("DataRecorder ")
							.append(core.getPageName(channel, false))
							.append(" [PLAYER]")
							.toString(),
						tapeFilter,
						cmtPaths[index]))
					!= null)
					loadCmtSlot(channel, file, 1);
			} else {
				File file;
				if ((file =
					SwingUtil.chooseSaveFile(
						this,
						new StringBuffer()
							.append("DataRecorder ")
							.append(core.getPageName(channel, false))
							.append(" [RECORDER]")
							.toString(),
						cassetteFilter,
						cmtPaths[index],
						".cmt"))
					!= null) {
					this.cmtPaths[index] = core.savePage(channel, file);
					setCheckLabel(
						this.cmtRecorderItems[channel],
						core.getPageTitle(channel, true));
				}
			}
		} else if (command.equals("+PRN")) {
			// Printer paper is offered only when a printer file was configured.
			if (printerFile == null) return true;
			File file;
			if ((file = SwingUtil.chooseSaveFile(this, "Printer[PAPER]", printerFile)) != null) {
				printerFile = core.setPrinterPaper(file);
				setCheckLabel(printerItem, core.getPrinterPaperName());
				Peripheral.isDebug();
			}
		} else if (command.equals("+Typer.#INP")) {
			File file;
			if ((file = SwingUtil.chooseOpenFile(this, "Typer.#INP", mapFiles[2])) != null)
				mapFiles[2] = replaceTyperFile(file);
		} else if (command.startsWith("+CRT:")) {
			if (colorTableItem == null && crtMenuItems == null) return true;
			// With only the colour table item, index 0 is used; with CRT items, the number after the
			// colon minus one.
			int n = crtMenuItems == null ? 0 : AppUtil.intAfterColon(command) - 1;
			File file;
			if ((file = resolveFileOrDefault(n, crtFiles[n])) != null) {
				crtFiles[n] = core.prepareFile(n, file);
				if (crtMenuItems == null)
					colorTableItem.setText(crtFiles[n].getName());
				else {
					setCheckLabel(crtMenuItems[n], crtFiles[n].getName());
					selectCrt(n);
				}
			}
		} else if (command.equals("+KEY")) {
			File file;
			if ((file = SwingUtil.chooseOpenFile(this, "Key Map", keyMapFilter, mapFiles[0]))
				!= null) {
				// Choosing a key map by hand drops any override a tape had set.
				mapFiles[0] = replaceFile(0, file);
				mapFiles[3] = null;

				keyMapItem.setText(mapFiles[0].getName());
			}
		} else if (command.equals("+Typer.PNL")) {
			File file;
			if ((file =
				SwingUtil.chooseOpenFile(this, "Touch Panel", touchPanelFilter, mapFiles[1]))
				!= null) {
				mapFiles[1] = replaceFile(1, file);
				mapFiles[4] = null;
				setCheckLabel(panelItem, mapFiles[1].getName());
				updateScreenIcon();
			}
		} else if (command.equals("+DBG")) {
			File file;
			if ((file =
				SwingUtil.chooseOpenFile(this, "Debugger", debuggerFilter, debuggerFile))
				!= null)
				handleDebuggerFile(file);
		} else if (command.equals("+About"))
			showAbout();
		else
			return true;
		return false;
	}

	protected abstract File resolveFileOrDefault(int index, File file);

	/**
	 * The check box mirrors CRT 2 being selected.
	 */
	private void selectCrt(int index) {
		this.crtMenuItems[0].setSelected(index == 0);
		this.crtMenuItems[1].setSelected(index == 1);
		if (this.crtCheckBox != null)
			this.crtCheckBox.setSelected(index == 1);
	}

	protected abstract void showAbout();

	/**
	 * Text, check mark and enabled state change together, so an empty slot can never appear
	 * checked.
	 */
	public static void setCheckLabel(JCheckBoxMenuItem item, String label) {
		if (label == null) {
			item.setText("== empty ==");
			item.setSelected(false);
			item.setEnabled(false);
			return;
		}

		item.setText(label);
		item.setSelected(true);
		item.setEnabled(true);
	}

	private void start() {
		if (!this.running) return;
		this.core.start();
	}

	/**
	 * On a stopped machine, the first call starts it and returns false, meaning not paused; later
	 * calls return core.reset, which becomes the paused flag.
	 */
	private boolean reset() {
		boolean started;
		if (this.running)
			started = false;
		else {
			this.running = true;
			this.resetItem.setText("RESET");
			this.start();
			started = true;
		}
		if (started) {
			return false;
		}
		return this.core.reset();
	}

	/**
	 * Pauses or resumes the core without touching the paused field or the title.
	 */
	public final void setPaused2(boolean paused) {
		if (paused) {
			this.core.waitIdle();
			return;
		}
		this.core.resume();
	}

	protected final void resume() {
		this.paused = false;
		this.core.resume();
		refreshState();
	}

	public final void resumeAndDeselectMonitor() {
		setPaused2(false);
		this.monitorItem.setSelected(false);
	}

	public final void clearDebuggerItem() {
		this.debuggerWindowItem.setSelected(false);
	}

	/**
	 * removeShutdownHook throws IllegalStateException once the runtime is already shutting down;
	 * then only quit runs and no exit message is printed.
	 */
	private void exitProgram() {
		try {
			Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
		}
		catch (IllegalStateException ex) {
			quit();
			return;
		}
		quit();
		AppUtil.exitWithMessage("*** bye ***\n");
	}

	/**
	 * Leaving full screen here restores the original display mode before the program ends.
	 */
	public final void quit() {
		this.core.exit();
		if (backgroundImage != null) this.backgroundImage.flush();
		if (fullScreen) toggleFullScreen();
	}

	/**
	 * The visible virtual keyboard is reset before the core swaps the file; the core returns the
	 * file it accepted.
	 */
	private File replaceFile(int index, File file) {
		refreshKeyboard();
		return core.mainFile(index, file);
	}

	private File replaceTyperFile(File file) {
		refreshKeyboard();
		return core.mainOutput(file);
	}

	/**
	 * Builds the keyboard on first use and toggles it, returning the new visibility. The panel is
	 * centred over the screen width rounded up to whole units of 512: unit width 320 gives 640, so
	 * a 600 px board gets an offset of 20. The dialog is centred below the screen window (mode
	 * 11).
	 */
	private boolean toggleKeyboard() {

		if (this.keyboardWindow == null) {

			this.keyboardPanel = createKeyboardPanel(this.keyboardInput, this.keyboardLayout, this.layoutNames[this.keyboardLayout], this.layoutSizes[this.keyboardLayout]);
			SwingUtil.shareKeyBindings(this.keyboardPanel, getRootPane());

			int columns = 512 / this.unitWidth;
			int remainder = 512 % this.unitWidth == 0 ? 0 : 1;
			
			this.keyboardWindow = new KeyboardDialog(this, this.keyboardPanel, (unitWidth * (columns + remainder) - this.keyboardPanel.getBoardWidth()) / 2);
			placeRelativeTo(this.keyboardWindow, 11, this.secondWindow != null ? this.secondWindow : this);
		}
		boolean visible;
		// Showing copies the lock states to the panel; hiding resets it and calls core.startMain.
		if (visible = !this.keyboardWindow.isVisible())
			this.keyboardPanel.setStates(this.lockStates);
		else {
			refreshKeyboard();
			core.startMain();
		}
		this.keyboardWindow.setVisible(visible);
		return visible;
	}

	protected abstract VirtualKeyboard createKeyboardPanel(EmulatorControl keyboardPeripheral, int layoutId, String title, int layout);

	protected abstract void setKeyboardLayout(VirtualKeyboard keyboard, int layoutId, String title, int layout);

	public final void closeKeyboard() {
		this.virtualKeyItem.setSelected(false);
		refreshKeyboard();
		core.startMain();
	}

	public void refreshKeyboard() {
		if (this.keyboardWindow != null && this.keyboardWindow.isVisible())
			this.keyboardPanel.init();
	}

	/**
	 * The index arrives encoded as -1 - lock, so -1 is lock 0 and -6 is kana. Nothing happens when
	 * the item already matches; otherwise the device's state is stored and the title refreshed.
	 */
	public final void setLockState(int index, boolean enabled) {
		int lockIndex;

		if ((lockIndex = -1 - index) == 5) {
			if (enabled == this.kanaItem.isSelected()) return;
			this.kanaItem.setSelected(this.kanaLock = this.keyboardInput.isValid());
		} else {
			if (this.lockItems[lockIndex] == null)
				return;
			if (enabled == this.lockStates[lockIndex])
				return;
			this.lockItems[lockIndex].setSelected(
				this.lockStates[lockIndex] = this.keyboardInput.hasFlag(lockIndex));
		}
		refreshState();
	}

	/**
	 * An override panel is shown with a "* " prefix, the base panel by name if its file exists, or
	 * the item is disabled; the check mark follows whether a panel is loaded.
	 */
	private void updatePanelMenu() {
		if (mapFiles[4] != null) {
			setCheckLabel(
				panelItem,
				new StringBuffer().append("* ").append(mapFiles[4].getName()).toString());
		} else {
			if (mapFiles[1].isFile()) {
				setCheckLabel(panelItem, mapFiles[1].getName());
			} else
				setCheckLabel(panelItem, null);
		}
		panelItem.setSelected(core.getMainTitle() != null);
		updateScreenIcon();
	}

	/**
	 * Opens the tape at page n, stores the accepted path in player slot 2 * id and rebuilds the
	 * search menu from core.getPageList. Items are added when the list is at least as long as the
	 * menu, each sending "CMT:<2id+1>=<i+1>": channel 0 with 10 pages adds "CMT:1=9" and
	 * "CMT:1=10". Extra items are hidden.
	 */
	private void loadCmtSlot(int id, File file, int n) {
		int n2 = id << 1;
		String string =
			new StringBuffer()
				.append("CMT:")
				.append(n2 + 1)
				.append("=")
				.toString();

		this.cmtPaths[n2] = core.openPage(id, file, n);
		setCheckLabel(
			this.cmtPlayerItems[id],
			core.getPageTitle(id, false));

		String[] pageList;
		
		// A tape without a page list gets no search menu.
		if ((pageList = core.getPageList(id)) == null) {
			this.cmtSearchMenus[id].setVisible(false);
			return;
		}

		if (pageList.length >= this.cmtSearchItems[id].length) {
			JMenuItem[] cmtSearchItems = new JMenuItem[pageList.length];
			for (int i = 0; i < this.cmtSearchItems[id].length; i++)
				cmtSearchItems[i] = this.cmtSearchItems[id][i];

			for (int i = this.cmtSearchItems[id].length; i < pageList.length; i++) {
				cmtSearchItems[i] =
					SwingUtil.addMenuItem(
						this, this.cmtSearchMenus[id], "", new StringBuffer().append(string).append(i + 1).toString(), null);

				Font font = cmtSearchItems[i].getFont();
				cmtSearchItems[i].setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));
			}
			this.cmtSearchItems[id] = cmtSearchItems;
		}
		for (int i = 0; i < pageList.length; i++) {
			this.cmtSearchItems[id][i].setText(pageList[i]);
			this.cmtSearchItems[id][i].setVisible(true);
		}
		for (int i = pageList.length; i < this.cmtSearchItems[id].length; i++) {
			this.cmtSearchItems[id][i].setVisible(false);
		}
		this.cmtSearchMenus[id].setVisible(true);
	}

	/**
	 * When core.selectChannel returns true nothing else changes; otherwise the row's sub-menus are
	 * relabelled, re-enabled and reselected from the core.
	 */
	private void updateSlotGroup(int id, String command) {
		if (slotGroups == null || slotGroups[id] == null) return;

		if (core.selectChannel(id, SwingUtil.selectByCommand(slotGroups[id], command)))
			return;
		if (slotMenus == null) return;

		int length = slotMenus[id].length;
		for (int i = 0; i < length; i++) {
			String s2 = core.getText(id, i);
			slotMenus[id][i].setText(core.pickText(id, s2));
			boolean enabled = s2 != null;
			slotMenus[id][i].setEnabled(enabled);
			slotMenus[id][i].setVisible(i == 0 || enabled);
			SwingUtil.selectValue(slotButtonGroups[id][i], core.readTable(id, i));
		}
	}

	/**
	 * The number after the colon picks the sub-menu, so "SYS.slot:2=..." writes to entry 1 of row
	 * n; rows without a group are ignored.
	 */
	private void updateSlotValue(int n, String command) {
		if (slotButtonGroups == null) return;
		int id = AppUtil.intAfterColon(command) - 1;
		if (slotButtonGroups[n][id] == null) return;

		core.writeTable(
			n,
			id,
			SwingUtil.selectByCommand(slotButtonGroups[n][id], command));
	}

	/**
	 * Only trace 0 affects this class; enabling it logs a legend of the InputEvent modifier mask
	 * values.
	 */
	private void setTrace(int id, boolean value) {
		
		switch (id) {
			case 0 :
				this.trace = value;
				AppUtil.logToggle("GUI Thread[TRACE]", this.trace);
				if (this.trace) {
					AppUtil.logEntry(null, "--------------------");
					AppUtil.logEntry(null, " SHIFT_MASK     = 1");
					AppUtil.logEntry(null, " CTRL_MASK      = 2");
					AppUtil.logEntry(null, " META_MASK      = 4");
					AppUtil.logEntry(null, " ALT_MASK       = 8");
					AppUtil.logEntry(null, " ALT_GRAPH_MASK = 32");
					AppUtil.logEntry(null, "--------------------");
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Returns the new flag so the caller can show it on romItem.
	 */
	private boolean setRomSet(boolean b) {
		if (b)
			core.setNames(this.romNamesA, this.romNamesB);
		else
			core.setNames(null, null);
		
		return this.romSetEnabled = b;
	}

	protected abstract char[] getFontChars();

	protected abstract RegisterEditor createRegisterEditor(EmulatorControl registers);

	/**
	 * An open debugger dialog takes the file itself; otherwise it is loaded directly. null
	 * unloads.
	 */
	private void handleDebuggerFile(File file) {
		
		if(this.debuggerWindow != null)
			this.debuggerWindow.setTraceFile(file);
		else
			loadDebugFile(file);
	}

	/**
	 * The core returns the file it accepted or null; on rejection the item is unchecked and the
	 * previous debuggerFile is kept.
	 */
	public final void loadDebugFile(File file) {
		if (file == null) {
			core.loadBreakFile(null);
			debuggerItem.setSelected(false);
			return;
		}

		if ((file = core.loadBreakFile(file)) == null) {
			debuggerItem.setSelected(false);
			return;
		}

		debuggerFile = file;
		setCheckLabel(this.debuggerItem, debuggerFile.getName());
	}

	/**
	 * Returns b so a call can sit inside an expression.
	 */
	protected final boolean setFlag(int flag, boolean b) {
		if (b)
			this.stateFlags |= flag;
		else
			this.stateFlags &= ~flag;
		
		return b;
	}

	/**
	 * A stopped, paused or debugging machine always shows cursor 0; otherwise cursor 1 when no
	 * masked bit is set, else the first of bits 2, 4, 8, 16 that is set. With mask -1 and flags 6,
	 * bit 2 gives cursor 2.
	 */
	public void updateCursor() {
		if (screen == null) return;
		int stateIndex;
		if (!running || paused || debug) {
			stateIndex = 0;
		} else if ((stateFlags & cursorMask) == 0) {
			stateIndex = 1;
		} else if ((stateFlags & 2) != 0) {
			stateIndex = 2;
		} else if ((stateFlags & 4) != 0) {
			stateIndex = 3;
		} else if ((stateFlags & 8) != 0) {
			stateIndex = 4;
		} else if ((stateFlags & 16) != 0) {
			stateIndex = 5;
		} else {
			stateIndex = 0;
		}

		screen.setCursorShape(cursors[stateIndex]);
	}

	/**
	 * The overlay shows only while a touch panel is loaded, and bit 2 of stateFlags mirrors that.
	 */
	private void updateScreenIcon() {
		if (screen == null) return;
		boolean b;
		screen.setOverlay((b = core.getMainTitle() != null) ? loadBackground() : null);
		setFlag(2, b);
	}

	/**
	 * Looks for a PNG beside the panel file with the same base name, "keys.pnl" giving "keys.png".
	 * The image is reloaded only when that file changes, flushing the old one; a missing file or
	 * an IOException gives null.
	 */
	private Image loadBackground() {
		Image image = null;
		try {
			String fileName;
			fileName = AppUtil.replaceExtension(mapFiles[1].getCanonicalPath(), ".png");
			File file;
			if (!(file = new File(fileName)).exists() || !file.isFile()) {
				return null;
			}
			if (!file.equals(backgroundFile)) {
				if (backgroundImage != null)
					backgroundImage.flush();
				image = backgroundImage = SwingUtil.loadImage(fileName, this);
				backgroundFile = file;
				return image;
			}
			return backgroundImage;
		}
		catch (IOException ex) {
			return null;
		}

	}

	public final void placeWindow(Window window, int mode) {
		placeRelativeTo(window, mode, this);
	}

	/**
	 * Positions window next to window2 and clamps it to the desktop. Mode 1 is left, 2 right, 4
	 * above and 8 below with at least window2's width. Modes 5 to 7 are above and 9 to 11 below,
	 * with low bits 1 left-aligned, 2 right-aligned and 3 centred. Any other mode uses
	 * setLocationRelativeTo.
	 */
	private void placeRelativeTo(Window window, int mode, Window window2) {
		Point location = window2.getLocation();
		int width;
		int y;
		int height;
		int x;
		switch (mode) {
			case 1 :
			case 2 :
				width = window.getWidth();
				y = location.y;
				height = window2.getHeight();
				if (mode == 1) {
					if ((x = location.x - width) + width < 32)
						x = 32 - width;
					break;
				}
				x = location.x + window2.getWidth();
				if (screenWidth - x < 32)
					x = screenWidth - 32;
				break;

			case 4 :
			case 8 :
				width = window.getWidth();
				height = window.getHeight();
				x = location.x;
				if (width < window2.getWidth())
					width = window2.getWidth();
				else if (width > window2.getWidth())
					x += window2.getWidth() - width;
				// Keeps the right edge on screen.
				if (x + width > screenWidth)
					x = screenWidth - width;
				if (mode == 4) {
					// With too little room above, the window is pinned to the top and its height
					// cut to the space available.
					if ((y = location.y - height) < 0) {
						y = 0;
						height = location.y;
					}
					break;
				}
				y = location.y + window2.getHeight();
				if (screenHeight - y < height)
					y = screenHeight - height;
				break;

			case 5 :
			case 6 :
			case 7 :
			case 9 :
			case 10 :
			case 11 :
				width = window.getWidth();
				height = window.getHeight();
				x = location.x;
				// low bits: 2 = align right, 3 = center
				switch (mode & 3) {
					case 2 :
						x += window2.getWidth() - width;
						break;
					case 3 :
						x += (window2.getWidth() - width) / 2;
						break;
					default :
						break;
				}
				if ((mode & ~3) == 4) {
					if ((y = location.y - window.getHeight()) < 0) {
						y = 0;
					}
					break;
				}
				// A window below that would run off the bottom is pushed up.
				y = location.y + window2.getHeight();
				if (screenHeight - y < height)
					y = screenHeight - height;
				break;

			default :
				window.setLocationRelativeTo(window2);
				return;
		}
		window.setBounds(x, y, width, height);
	}

	/**
	 * Each validation of a single window holding a screen first re-derives the scale from its
	 * size, so a manual resize changes the scale.
	 */
	public final void validate() {
		if (secondWindow == null && screen != null)
			stretchToFit(this);
		super.validate();
	}

	/**
	 * Turns the window's current size into a scale: the lower of the two axis percentages, rounded
	 * down to a multiple of 25. With units 640x400, chrome 20x60 and a 1000x700 window, X gives
	 * 153 and Y 160, so the result is 150. Below 100 the scale is forced to 100 and the window
	 * enlarged to fit.
	 */
	public final void stretchToFit(Window window) {
		if (!resizable || resizing) return;

		Dimension dimension = window.getPreferredSize();
		Dimension dimension2 = window.getSize();
		int extraWidth = dimension.width - baseWidth * scaleValues[0] / 100 - margins.left - margins.right;
		int extraHeight = dimension.height - baseHeight * scaleValues[0] / 100 - margins.top - margins.bottom;
		int scaleX = (dimension2.width - extraWidth) * 100 / unitWidth;
		int scaleY = (dimension2.height - extraHeight) * 100 / unitHeight;
		int scale;
		if ((scale = (scaleX < scaleY ? scaleX : scaleY) / 25 * 25) < 100) {
			AppUtil.logEntry(
				"Stretch",
				new StringBuffer()
					.append(scaleValues[0])
					.append("% -> 100% (")
					.append(scale)
					.append("%)")
					.toString());
			screen.setScale2(scaleValues[0] = 100);
			int minWidth = unitWidth + extraWidth;
			int minHeight = unitHeight + extraHeight;
			gridConstraints.insets = getMargins();
			gridLayout.setConstraints(screen, gridConstraints);
			window.setSize(new Dimension(dimension2.width < minWidth ? minWidth : dimension2.width, dimension2.height < minHeight ? minHeight : dimension2.height));
		} else if (scale != scaleValues[0]) {
			AppUtil.logEntry(
				"Stretch",
				new StringBuffer()
					.append(scaleValues[0])
					.append("% -> ")
					.append(scale)
					.append("%")
					.toString());
					
			screen.setScale2(scaleValues[0] = scale);
			gridConstraints.insets = getMargins();
			gridLayout.setConstraints(screen, gridConstraints);
			window.invalidate();
		}
	}

	/**
	 * The ids are WindowEvent constants: 200 opened focuses and starts the machine, 201 closing
	 * exits, 203 iconified and 204 deiconified pause and resume like a menu, and 205 activated
	 * resumes when the monitor is visible. Since super is not called, window listeners and the
	 * default close operation receive none of these events.
	 */
	protected void processWindowEvent(WindowEvent windowEvent) {
		switch (windowEvent.getID()) {
			default :
				break;
			case WindowEvent.WINDOW_OPENED :
				getContentPane().requestFocus();
				requestFocus();
				start();
				break;
			case WindowEvent.WINDOW_CLOSING :
				exitProgram();
				break;
			case WindowEvent.WINDOW_ICONIFIED :
				menuSelectionChanged(true);
				break;
			case WindowEvent.WINDOW_DEICONIFIED :
				menuSelectionChanged(false);
				break;
			case WindowEvent.WINDOW_ACTIVATED :
				if (this.monitorWindow != null && this.monitorWindow.isVisible())
					setPaused2(false);
				break;
		}
	}

	public final void keyPressed(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		int id = this.focusManagerDisabled ? keyCode : translateKey(keyEvent);
		// Keeps the low ten bits and moves bits 12 and 13 down to bits 4 and 5; 0x1041 becomes
		// 0x51.
		int rawKey = id & 0x3FF | (id & 0x3000) >>> 8;
		if (this.trace)
			AppUtil.logEntry("Key<Pressed> ",
					new StringBuffer().append("key=").append(rawKey).append(" cmd=").append(keyCode).toString());
		KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, keyEvent.getModifiers());
		// Keys bound as hot keys stay with their bindings and never reach the emulated keyboard.
		if (hotKeys != null) {
			for (int i = 0; i < hotKeys.length; i++)
				if (hotKeys[i].equals(keyStroke)) return;
		}
		if (rawKey >= 1024) return;
		keyboardInput.isEnabledAt(rawKey);
	}

	public final void keyReleased(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		int id = this.focusManagerDisabled ? keyCode : translateKey(keyEvent);
		int rawKey = id & 0x3FF | (id & 0x3000) >>> 8;
		if (this.trace)
			AppUtil.logEntry("Key<Released>", new StringBuffer().append("key=").append(rawKey).toString());
		KeyStroke keyStroke = KeyStroke.getKeyStroke(keyEvent.getKeyCode(), keyEvent.getModifiers());
		if (this.hotKeys != null) {
			for (int i = 0; i < this.hotKeys.length; i++)
				if (this.hotKeys[i].equals(keyStroke)) return;
		}
		if (rawKey >= 1024) return;
		this.keyboardInput.isActive(rawKey);
	}

	public final void keyTyped(KeyEvent keyEvent) {
	}

	/**
	 * On the numeric pad, the navigation key codes become the VK_NUMPAD digit codes (End to
	 * NUMPAD1, Insert to NUMPAD0, Delete to DECIMAL) after clearing the device buffer, and keypad
	 * Enter returns 1022. The right-hand Control and Shift keys return 1021 and 1023; other keys
	 * keep their code.
	 */
	private int translateKey(KeyEvent keyEvent) {
		int keyCode;
		int numpadCode = keyCode = keyEvent.getKeyCode();
		switch (keyEvent.getKeyLocation()) {
			default :
				break;
			case KeyEvent.KEY_LOCATION_NUMPAD :
				switch (keyCode) {
					case KeyEvent.VK_END :
						numpadCode = KeyEvent.VK_NUMPAD1;
						break;
					case KeyEvent.VK_DOWN :
						numpadCode = KeyEvent.VK_NUMPAD2;
						break;
					case KeyEvent.VK_PAGE_DOWN :
						numpadCode = KeyEvent.VK_NUMPAD3;
						break;
					case KeyEvent.VK_LEFT :
						numpadCode = KeyEvent.VK_NUMPAD4;
						break;
					case KeyEvent.VK_CLEAR :
						numpadCode = KeyEvent.VK_NUMPAD5;
						break;
					case KeyEvent.VK_RIGHT :
						numpadCode = KeyEvent.VK_NUMPAD6;
						break;
					case KeyEvent.VK_HOME :
						numpadCode = KeyEvent.VK_NUMPAD7;
						break;
					case KeyEvent.VK_UP :
						numpadCode = KeyEvent.VK_NUMPAD8;
						break;
					case KeyEvent.VK_PAGE_UP :
						numpadCode = KeyEvent.VK_NUMPAD9;
						break;
					case KeyEvent.VK_INSERT :
						numpadCode = KeyEvent.VK_NUMPAD0;
						break;
					case KeyEvent.VK_DELETE :
						numpadCode = KeyEvent.VK_DECIMAL;
						break;
					case KeyEvent.VK_ENTER :
						return 1022;
					default :
						return keyCode;
				}
				keyboardInput.clearBuffer();
				return numpadCode;
			case KeyEvent.KEY_LOCATION_RIGHT :
				if (keyCode == KeyEvent.VK_CONTROL) return 1021;
				if (keyCode == KeyEvent.VK_SHIFT) return 1023;
				break;
		}
		if (keyCode == KeyEvent.VK_BACK_SLASH && keyEvent.paramString().indexOf("rawCode=226") >= 0)
			return 1020;
		return keyCode;
	}

	public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
	}

	public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
	}

	public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
	}

	public void dragExit(DropTargetEvent dropTargetEvent) {
	}

	/**
	 * Accepts the drop as a copy. Files are tried in order, and the first regular file a handler
	 * takes ends the loop: the subclass accept first, then tape (when player 0 exists), typer
	 * text, hex image, memory image and debugger file. An unreadable transfer ends the program.
	 */
	public void drop(DropTargetDropEvent dropTargetDropEvent) {
		dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY);

		try {
			Transferable contents = dropTargetDropEvent.getTransferable();

			if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List fileList = (List) contents.getTransferData(
						DataFlavor.javaFileListFlavor);

				for (int i = 0; i < fileList.size(); i++) {
					File file;
					if ((file = (File) fileList.get(i)).isFile()) {
						if (accept(file)) {
							break;
						}
						if (cmtPlayerItems != null && cmtPlayerItems[0] != null &&
								tapeFilter.accept(file)) {
							loadCmtSlot(0, file, 1);
							break;
						}
						if (textFilter.accept(file)) {
							mapFiles[2] = replaceTyperFile(file);
							break;
						}
						if (hexFilter.accept(file)) {
							core.loadIntelHex(file);
							break;
						}
						if (memoryFilter.accept(file)) {
							core.loadMotorolaS(file);
							break;
						}
						if (debuggerFilter.accept(file)) {
							handleDebuggerFile(file);
							break;
						}
					}
				}
				core.resume();
			}
		}
		catch (UnsupportedFlavorException ex) {
			AppUtil.exitOnException(null, ex);
		}
		catch (IOException ex1) {
			AppUtil.exitOnException(null, ex1);
		}

		dropTargetDropEvent.dropComplete(true);

		toFront();
	}

	protected abstract boolean accept(File file);

	/**
	 * Runs every command on the event thread. Events less than 125 ms after the last one are
	 * dropped, and each drop restarts the window: actions at 1000 ms, 1080 ms and 1150 ms all fall
	 * after the first, so only it runs. Dispatch order matters because several prefixes overlap.
	 */
	public final void actionPerformed(ActionEvent actionEvent) {
		actionTime = System.currentTimeMillis();
		if (!((actionTime - lastActionTime) >= 125L)) {
			lastActionTime = actionTime;
			return;
		}

		String command = actionEvent.getActionCommand();
		boolean unhandled = false;
		int restart = 0;

		// File commands pause the core before any chooser opens.
		if (command.startsWith("+")) {
			core.waitIdle();
			unhandled = handleFileCommand(command);
		} else if (command.equals("RESET")) {
			paused = reset();
		} else if (command.equals("RESET.clear")) {
			resetClearItem.setSelected(core.toggleClearOnReset());
		} else if (command.equals("Boost")) {
			boostItem.setSelected(boost = core.togglePaused());
		} else if (command.startsWith("Doubler=")) {
			doublerMode = core.setRate(SwingUtil.selectByCommand(doublerGroup, command));
		} else if (command.startsWith("Smooth=")) {
			core.configure(SwingUtil.selectByCommand(smoothGroup, command));
		} else if (command.equals("Exit")) {
			exitProgram();
		} else if (command.equals("Pause")) {
			// A stopped machine is started; a running one lets core.checkReady decide the paused
			// flag.
			if (!running)
				paused = reset();
			else
				paused = core.checkReady();
		} else if (command.equals("ResetKEY")) {
			requestFocus();
			refreshKeyboard();
			core.startMain();
		} else if (command.startsWith("Blaster")) {
			if (blasterItem != null) {
				if (command.equals("Blaster"))
					blasterItem.setSelected(core.toggleAutoBlaster());
				else if (command.startsWith("Blaster="))
					blasterItem.setSelected(core.enableAutoBlaster(SwingUtil.selectByCommand(blasterGroup, command)));
				else
					unhandled = true;
			}
		} else if (command.startsWith("CMT")) {
			if (cmtPlayerItems != null)
				unhandled = handleCmtCommand(command);
		} else if (command.startsWith(slotPrefixSys)) {
			updateSlotValue(0, command);
		} else if (command.startsWith(primarySlotPrefix)) {
			updateSlotValue(1, command);
		} else if (command.startsWith(secondarySlotPrefix)) {
			updateSlotValue(2, command);
		} else if (command.startsWith(prnSlotPrefix)) {
			updateSlotValue(3, command);
		} else if (command.startsWith(primaryGroupPrefix)) {
			updateSlotGroup(1, command);
		} else if (command.startsWith(secondaryGroupPrefix)) {
			updateSlotGroup(2, command);
		} else if (command.startsWith(prnPrefix)) {
			updateSlotGroup(3, command);
		} else if (command.startsWith("Debug:")) {
			int id = AppUtil.intAfterColon(command);
			// Debug mode holds while either of the first two debug items is checked; leaving it
			// clears paused, and an open debugger dialog is synchronised.
			debugItems[id].setSelected(core.toggleFlag(id));
			switch (id) {
				default :
					break;
				case 0 :
				case 1 :
					boolean b = debug;
					debug = debugItems[0].isSelected() || debugItems[1] != null &&
							debugItems[1].isSelected();
					if (b && !debug) paused = false;
					if (debuggerWindow != null)
						debuggerWindow.syncDebugger();
					break;
			}
		} else if (command.startsWith("Trace:")) {
			int id = AppUtil.intAfterColon(command);
			traceItems[id].setSelected(core.toggleStatus(id));
			setTrace(id, traceItems[id].isSelected());
		} else if (command.startsWith("Util:")) {
			int id = AppUtil.intAfterColon(command);
			switch (id) {
				case 1 :
					core.onOpen();
					break;

				case 2 :
					core.onClose();
					break;

				case 3 :
					break;

				// Logs the window bounds and the content or screen area as a text diagram; the
				// screen rectangle is widened by the margins for the outer box.
				case 4 :
					if (screen == null) {
						Rectangle dRect = getBounds();
						Point sPoint = new Point(0, 0);
						Container cont;
						SwingUtilities.convertPointToScreen(sPoint, cont = getContentPane());
						int sWidth = cont.getWidth();
						int sHeight = cont.getHeight();
						AppUtil.logEntry("Screen", new StringBuffer().append("*-----------------------+ ").append(dRect.width).append("x").append(dRect.height).append(" (").append(dRect.x).append(",").append(dRect.y).append(")-(").append(dRect.x + dRect.width).append(",").append(dRect.y + dRect.height).append(")").toString());
						AppUtil.logEntry("Screen", "| Title / Menu          |");
						AppUtil.logEntry("Screen", new StringBuffer().append("| *-------------------+ | ").append(sWidth).append("x").append(sHeight).append(" (").append(sPoint.x).append(",").append(sPoint.y).append(")-(").append(sPoint.x + sWidth).append(",").append(sPoint.y + sHeight).append(")").toString());
						AppUtil.logEntry("Screen", "| |                   | |");
						AppUtil.logEntry("Screen", "| |                   | |");
						AppUtil.logEntry("Screen", "| |                   | |");
						AppUtil.logEntry("Screen", "| |                   | |");
						AppUtil.logEntry("Screen", "| |                   | |");
						AppUtil.logEntry("Screen", "| +-------------------+ |");
						AppUtil.logEntry("Screen", "+-----------------------+");
					} else {
						Rectangle dRect = secondWindow != null ? secondWindow.getBounds() : getBounds();
						Point sPoint = new Point(0, 0);
						SwingUtilities.convertPointToScreen(sPoint, screen);
						int extentW = screen.getWidth();
						int extentH = screen.getHeight();
						String text = new StringBuffer().append(extentW).append("x").append(extentH).append(" (").append(sPoint.x).append(",").append(sPoint.y).append(")-(").append(sPoint.x + extentW).append(",").append(sPoint.y + extentH).append(")").toString();
						sPoint.x -= margins.left;
						sPoint.y -= margins.top;
						extentW += margins.left + margins.right;
						extentH += margins.top + margins.bottom;
						AppUtil.logEntry("Screen", new StringBuffer().append("*-----------------------+ ").append(dRect.width).append("x").append(dRect.height).append(" (").append(dRect.x).append(",").append(dRect.y).append(")-(").append(dRect.x + dRect.width).append(",").append(dRect.y + dRect.height).append(")").toString());
						AppUtil.logEntry("Screen", "| Title / Menu          |");
						AppUtil.logEntry("Screen", new StringBuffer().append("| *-------------------+ | ").append(extentW).append("x").append(extentH).append(" (").append(sPoint.x).append(",").append(sPoint.y).append(")-(").append(sPoint.x + extentW).append(",").append(sPoint.y + extentH).append(")").toString());
						AppUtil.logEntry("Screen", new StringBuffer().append("| |  * - - - - - - +  | | ").append(text).toString());
						AppUtil.logEntry("Screen", "| |  :             :  | |");
						AppUtil.logEntry("Screen", "| |  :             :  | |");
						AppUtil.logEntry("Screen", "| |  :             :  | |");
						AppUtil.logEntry("Screen", "| |  + - - - - - - +  | |");
						AppUtil.logEntry("Screen", "| +-------------------+ |");
						AppUtil.logEntry("Screen", "+-----------------------+");
					}
					break;

				case 5 :
					romItem.setSelected(setRomSet(!romSetEnabled));
					break;

				// Opening or showing the monitor sets restart so the core stays paused after this
				// command; hiding it lets the core resume.
				case 6 :
						core.waitIdle();
						if(monitorWindow == null)
						{
							monitorWindow = new MonitorDialog(this,
									core.getEngine(), getFontChars(),
									keyboardInput.getTitle());
							monitorItem.setSelected(true);
							restart = 1;
							break;
						} 
						
						if (monitorWindow.isVisible()) {
							monitorWindow.setVisible(false);
							monitorItem.setSelected(false);
							break;
						} else {
							monitorWindow.setVisible(true);
							monitorItem.setSelected(true);
							restart = 1;
							break;
						}
					
				// Creating the debugger dialog likewise keeps the core paused; toggling an
				// existing dialog does not.
				case 7 :
					if (debuggerWindow == null) {
						core.waitIdle();
						debuggerWindow = new TracerDialog(
							this,
							core.getEngine(),
							debuggerFile,
							debuggerItem.isSelected());
						debuggerWindowItem.setSelected(true);
						restart = 1;
					} else {
						boolean visible = !debuggerWindow.isVisible();
						debuggerWindow.setVisible(visible);
						debuggerWindowItem.setSelected(visible);
					}
					break;

				default :
					break;
			}
		} else if (command.equals("DBG")) {
			if (core.getStatus() == null) {
				if (debuggerFile.isFile())
					handleDebuggerFile(debuggerFile);
			} else
				handleDebuggerFile(null);
		} else if (command.startsWith("Debug.step=")) {
			paused = core.debugStep(AppUtil.getInt(command));
		} else if (command.startsWith("Debug.cmd=")) {
			core.setBuffer(AppUtil.getInt(command));
		} else {
			// Remaining commands pass through handleCommand when a screen exists, then the typer,
			// lock and keyboard group when lock items exist, then handleOtherCommand.
			unhandled = true;
			if (screen != null) {
				unhandled = handleCommand(command);
			}

			if (unhandled && lockItems != null) {
				boolean notTyperCommand;
				// notTyperCommand becomes true only through the break below, when no typer, lock
				// or keyboard command matched.
				Lock:
				{
					if (command.startsWith("Typer=")) {
						core.setMainLevel(SwingUtil.selectByCommand(typerGroup, command));
					} else if (command.equals("Typer.#CLP")) {
						String clipboardText = SwingUtil.getClipboardText();
						refreshKeyboard();
						core.mainSet(clipboardText);
					} else if (command.equals("Typer.#mod")) {
						if (typerModItem != null) {
							typerModItem.setSelected(keyboardInput.toggleModifier());
						}
					} else if (command.equals("Typer.PNL")) {
						// Toggles the panel: with none loaded, the tape override is preferred over
						// the base file; otherwise the panel is unloaded.
						if (core.getMainTitle() == null) {
							if (mapFiles[4] != null)
								replaceFile(1, mapFiles[4]);
							else
								if (mapFiles[1].isFile())
									replaceFile(1, mapFiles[1]);
						} else
							replaceFile(1, null);
						updatePanelMenu();
					} else if (command.equals("Typer.R2K")) {
						if (kanaItem != null) {
							kanaItem.setSelected(kanaLock = keyboardInput.isValid());
						}
					} else if (command.startsWith("LOCK:")) {
						if (lockItems != null) {
							int counter;
							if (lockItems[counter = AppUtil.intAfterColon(command)] != null) {
								lockItems[counter]
									.setSelected(
									lockStates[counter] = keyboardInput.hasFlag(counter));

								if (keyboardPanel != null && keyboardPanel.isVisible())
									keyboardPanel.setStates(lockStates);
							}
						}
					} else if (command.equals("VKEY")) {
						if (virtualKeyItem != null) {
							virtualKeyItem.setSelected(toggleKeyboard());
						}
					} else {
						if (!command.startsWith("VKEY=")) {
							notTyperCommand = true;
							break Lock;
						}
						if (virtualKeyGroup != null) {
							int button = SwingUtil.selectByCommand(virtualKeyGroup, command);
							boolean selected;
							// An existing keyboard that is visible, or whose layout differs, is
							// rebuilt with the new layout and shown; otherwise the keyboard is
							// toggled, which also creates it with the chosen layout.
							if (keyboardWindow != null && (keyboardWindow.isVisible() || button != keyboardLayout)) {
								keyboardLayout = button;
								refreshKeyboard();
								core.startMain();
								setKeyboardLayout(keyboardPanel, keyboardLayout, layoutNames[keyboardLayout], layoutSizes[keyboardLayout]);
								keyboardWindow.getContentPane().setBackground(keyboardPanel.getBackground());
								keyboardPanel.setStates(lockStates);
								keyboardWindow.setVisible(true);
								selected = true;
							} else {
								keyboardLayout = button;
								selected = toggleKeyboard();
							}
							virtualKeyItem.setSelected(selected);
						}
					}
					notTyperCommand = false;
				}
				unhandled = notTyperCommand;
			}
			if (unhandled)
				unhandled = handleOtherCommand(command);
		}
		if (unhandled)
			AppUtil.warn(null,
					new StringBuffer().append("'").append(command).append("' Command Not Found").toString());

		// The core resumes unless a monitor or debugger dialog was just opened.
		if (restart == 0)
			core.resume();
		refreshState();
		updateCursor();

		// The debounce counts from the end of this command, so a slow command also delays the next
		// one.
		lastActionTime = System.currentTimeMillis();
	}

	public final void requestExit() {
		exitProgram();
	}

	/**
	 * An open menu pauses the core and shows cursor 0; closing it calls core.setWait(100) and
	 * restores the state cursor.
	 */
	protected final void menuSelectionChanged(boolean menuActive) {
		if (menuActive) {
			if (screen != null)
				screen.setCursorShape(cursors[0]);
			core.waitIdle();
			return;
		}
		core.setWait(100);
		updateCursor();
	}
}
