/*
 * Builds one emulated single-board machine from a Machine2 configuration and runs it. The
 * constructor reads which of slotPaths 7 to 11 are set, plus bits of config.enhance, to pick one
 * of twelve machine types. It then wires a shared 64K int RAM array into a memory bus, port
 * controller, clock, optional display, optional CmuDumper, key matrix and serial channels, and
 * finally picks a CPU core and a Buffers engine. execute drives that CPU, feeding each step's
 * cycle count through the display, dumper, pacer and joystick, and ticks the pacer and keys each
 * time a cycle budget fills. Several panel methods call waitIdle before touching the bus, display
 * or engine.
 */
package cpu.peripheral;

import hal8999.device.BaseChannel;
import hal8999.device.CmuDumper;
import hal8999.device.Controller;
import hal8999.device.EmulatorControl;
import hal8999.device.Pacer;
import hal8999.device.Peripheral;
import hal8999.device.T88Listener;
import hal8999.z80.AbstractProcessor;
import hal8999.z80.Buffers;
import hal8999.z80.Z80Core;
import hal8999.z80.Z80Cpu;
import hal8999.z80.Z80Cpu2;
import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.panel.Machine2;
import hal8999.u80.audio.OptionBase;
import hal8999.u80.audio.SerialDevice;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.Display;
import hal8999.u80.display.ScanlineRenderer;
import hal8999.u80.display.Tk80Screen;
import hal8999.u80.display.TvdDecoder;
import hal8999.u80.display.TvdDisplay;
import hal8999.u80.memory.BasicMemory;
import hal8999.u80.memory.CompoBsMemory;
import hal8999.u80.memory.FullDecodeMemory;
import hal8999.u80.memory.Mtk80Memory;
import hal8999.u80.memory.Tk80Memory;
import hal8999.u80.memory.Tk80aMemory;
import hal8999.u80.memory.Tk80bsMemory;
import hal8999.u80.memory.Tk85Memory;
import hal8999.u80.memory.Tk85Memory2;
import hal8999.u80.memory.TkMemory;
import hal8999.u80.memory.Tvd01Memory;
import hal8999.u80.memory.Tvd02Memory;
import cpu.peripheral.port.PortControllerA;
import cpu.peripheral.port.PortControllerB;
import cpu.peripheral.port.PortControllerC;
import cpu.peripheral.port.PortControllerD;
import cpu.peripheral.port.PortControllerBase;

import java.io.File;

/**
 * 周辺装置とCPUをバインドするクラス
 */
public final class Tk80Machine extends Peripheral {
	/**
	 * Set by attach and read by execute as the output target for the dumper, and by toggleLedFlip
	 * and setLedMode. It must be non-null before execute runs whenever dumper exists, because
	 * execute calls configure on it on the first pass without a check.
	 */
	private EmulatorControl led;
	/**
	 * Cycle budget per pacer tick, fixed in the constructor from config.clockFrequency. Every
	 * execute loop subtracts it each time the running count reaches it.
	 */
	private final int tickThreshold;
	/**
	 * Starts as pacer.isEnabled() and is replaced on each execute pass by the result of
	 * pacer.startOutput(). Together with paused, it picks the paced-read path or the throttle
	 * path.
	 */
	private boolean audioEnabled;
	/**
	 * Cycles left over from one execute pass, carried into the next so that none are lost between
	 * passes. After a debugging pass it may be at or above tickThreshold.
	 */
	private int cycleCounter;
	private Clock clock;
	private CmuDumper dumper;
	private T88Listener printerListener;
	private Display display;
	/**
	 * Memory bus. Its concrete class depends on the machine type, and it shares the constructor's
	 * ramBuffer with the dumper and the display.
	 */
	private TkMemory bus;
	private PortControllerBase portController;
	private KeyMatrix keys;
	private JoystickPort joystick;
	private SerialLink serialLink;
	/**
	 * Built in the constructor as a Z80Cpu2 tied to the serial device for types 8, 10 and 11. For
	 * every other type it stays null until the selection that follows the branches.
	 */
	private AbstractProcessor cpu;
	private int machineType;
	/**
	 * Switch bits, starting from the masked addressMask. toggleSwitch flips them: bit 0 goes to
	 * clock.setStepMode, bits 1 and 2 go to bus.setWaitStates, and bit 3 follows bus.hasSnapshot.
	 */
	private int statusFlags;

	/**
	 * Returns the switch list for a machine type, or null for any type not listed, including 9.
	 * Types 0 to 4, 7, 8, 10 and 12 share three switches, and 5, 6 and 11 add a fourth. Types 13
	 * to 15 carry speed, debug and trace labels, and 16 gets an empty list. Every type the
	 * constructor passes through configureMachine has a case here, so config.switches is non-null
	 * there.
	 */
	public static final OptionList createOption(int type) {
		OptionList result = null;
		switch (type) {
		case 0:// TK-80
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:// TK-80A
		case 8:// TK-85
		case 10:
		case 12:// MTK-80
			// The three labels match the three low bits the constructor keeps when it ORs
			// addressMask with 0xfff8. The value 1048575 is 0xFFFFF.
			result = new OptionList(
					new String[] { "STEP Mode", "WAIT@AllMc", "WAIT@RdROM", },
					null,//
					1048575);
			break;
		case 5:// TK-80BS
		case 6:// COMPO BS/80
		case 11:// TK-85BS
			// The fourth label lines up with bit 3, which the constructor keeps for these types by
			// masking with 0xfff0 instead of 0xfff8.
			result = new OptionList(//
					new String[] { "STEP Mode", "WAIT@AllMc", "WAIT@RdROM", "Level-2 BASIC", },
					null,//
					1048575);
			break;
		case 13:
			result = new OptionList(//
					new String[] { //
					"x1/4", //
							"x1/2", "x1", "x2", "x4", "x8", "x16", "x32",//
							"x64", //
					}, //
					(byte) (0));
			break;
		case 14:
			result = new OptionList(//
					new String[] { "Debug : Main CPU [#1]", null, }, //
					null, //
					0xff); //
			break;
		case 15:
			result = new OptionList(//
					new String[] { //
					"Trace : GUI Thread - Keycode", //
							"Trace : DEBUGGER - Register", //
							null, null, null, null }, //
					null, //
					0xff); //
			break;
		case 16:
			result = new OptionList();
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Picks the CPU clock in Hz from the slots, and slot 10 wins over slot 9. With both set, or
	 * only slot 10, the result is 2457600. With only slot 9 it is 2000000, and with neither it is
	 * 2048000.
	 */
	public static final int clockFrequency(Machine2 config) {
		return //
		(config.slotPaths[10] != null//
		) ? 2457600 //
				: (config.slotPaths[9] != null//
						) ? 2000000 : 2048000;
	}

	/**
	 * Selects the machine type by a fixed order of set slot paths. Slot 11 gives type 12, else
	 * slot 9 gives 7, else slot 8 gives 6. Else slot 10 gives 11 when slot 7 is also set, and
	 * otherwise 8 or 10 by enhance. Else slot 7 gives 5, and else enhance >>> 1 picks 0 to 4. Each
	 * branch writes defaults into config and builds devices in dependency order: dumper and clock
	 * first, then display and keys, then the bus that takes them, then the port controller and the
	 * controller that take the bus.
	 */
	public Tk80Machine(Machine2 config, Pacer pacer) {
		super(config, pacer);
		config.flipInterval = 1;
		config.skipLevel = null;
		// One 65536-entry array is shared by the dumper, the display and the bus, so all of them
		// see the same memory contents. loadIntelHex and loadMotorolaS copy into a separate array
		// instead.
		final int[] ramBuffer = new int[65536];
		Controller controller;
		BaseChannel slots[];

		if (config.slotPaths[11] == null) {
			if (config.slotPaths[9] == null) {
				if (config.slotPaths[8] == null) {
					if (config.slotPaths[10] == null) {
						if (config.slotPaths[7] == null) {
							int variant;
							// variant is enhance without its low bit. Because the shift is
							// unsigned, it is never negative, so any value from 5 up falls to the
							// final else. Example: enhance 5 gives variant 2 and type 1, while
							// enhance 3 gives variant 1 and the full-decode bus.
							if ((variant = config.enhance >>> 1) <= 1) {
								this.machineType = configureMachine(config, 0);

								// A name is filled in only when the configuration has none, so a
								// caller-supplied name survives. Every branch follows the same
								// rule.
								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								// configureMachine must run before this line, since createOption
								// is keyed by the type it returns.
								config.switches = createOption(machineType);
								// ORing with 0xfff8 forces bits 3 to 15 on before applyMask,
								// leaving only the three switch bits from the stored mask. The
								// result becomes both the stored addressMask and statusFlags.
								// Example: an addressMask of 0x0005 enters applyMask as 0xfffd.
								this.statusFlags = config.addressMask = config.switches
										.applyMask(config.addressMask | 0xfff8);
								// This type has no display, so the whole crtFiles array is
								// dropped. The display types below clear only entry 1, so they
								// need a non-null array.
								config.crtFiles = null;
								config.printerFile = null;

								// This is the two-argument CmuDumper. Types 7, 8, 10 and 11 use a
								// four-argument form with 33784 and 0.
								this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
								this.clock = new Clock(statusFlags);
								this.printerListener = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								this.keys = new KeyMatrix(config);
								// Variant 1 (enhance 2 or 3) swaps in FullDecodeMemory. Variant 0
								// uses the plain TkMemory with the same arguments.
								if (variant == 1) {
									this.bus = new FullDecodeMemory(config, statusFlags, ramBuffer,
											this.dumper, this.clock);
								} else {
									this.bus = new TkMemory(config, statusFlags, ramBuffer, this.dumper,
											this.clock);
								}
								this.portController = new PortControllerA(bus, keys, this.dumper);

								OptionBase.sendInit(config.optBoard);
								controller = new Controller(config, portController, bus, printerListener, slot);
								slots = new BaseChannel[] { slot };
							} else if (variant == 2) {
								this.machineType = configureMachine(config, 1);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.displayWidth = 256;
								config.displayHeight = 192;
								config.switches = createOption(machineType);
								this.statusFlags = config.addressMask = config.switches
										.applyMask(config.addressMask | 0xfff8);
								config.crtFiles[1] = null;
								config.printerFile = null;
								config.vramList = ScanlineRenderer.createColorList(0, config.vram);
								config.colorList = ScanlineRenderer.createColorList(1, config.border);
								this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
								this.clock = new Clock(statusFlags);
								this.printerListener = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								this.display = new ScanlineRenderer(config, ramBuffer);
								this.keys = new KeyMatrix(config);
								this.joystick = new JoystickPort();
								this.bus = new Tk80Memory(config, statusFlags, ramBuffer, this.dumper, this.clock);
								this.portController = new PortControllerA(bus, keys, this.dumper);

								OptionBase.sendInit(config.optBoard);
								controller = new Controller(config, portController, bus, printerListener, slot);
								slots = new BaseChannel[] { slot };
							} else if (variant == 3) {
								this.machineType = configureMachine(config, 2);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}
								config.displayWidth = 256;
								config.displayHeight = 192;
								config.switches = createOption(machineType);
								this.statusFlags = config.addressMask = config.switches
										.applyMask(config.addressMask | 0xfff8);
								config.crtFiles[1] = null;
								config.printerFile = null;
								config.vramList = TvdDecoder.createVariant(config.vram);
								this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
								this.clock = new Clock(statusFlags);
								this.printerListener = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								TvdDecoder decoder = new TvdDecoder(config, ramBuffer);
								this.display = decoder;
								this.keys = new KeyMatrix(config);
								this.joystick = new JoystickPort();
								this.bus = new Tvd01Memory(config, statusFlags, ramBuffer, this.dumper, this.clock);
								// Only this variant hands its display to the port controller, as
								// the TvdDecoder instance.
								this.portController = new PortControllerA(bus, keys, this.dumper, decoder);

								OptionBase.sendInit(config.optBoard);
								controller = new Controller(config, portController, bus, printerListener, slot);
								slots = new BaseChannel[] { slot };
							} else if (variant == 4) {
								this.machineType = configureMachine(config, 3);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.displayWidth = 256;
								config.displayHeight = 192;
								config.switches = createOption(machineType);
								this.statusFlags = config.addressMask = config.switches
										.applyMask(config.addressMask | 0xfff8);
								config.crtFiles[1] = null;
								config.printerFile = null;

								this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
								this.clock = new Clock(statusFlags);
								this.printerListener = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								TvdDisplay display = new TvdDisplay(config, ramBuffer);
								this.display = display;
								this.keys = new KeyMatrix(config);
								this.joystick = new JoystickPort();
								// Here the bus, not the port controller, receives the TvdDisplay.
								this.bus = new Tvd02Memory(config, statusFlags, ramBuffer, this.dumper, display,
										this.clock);
								this.portController = new PortControllerA(bus, keys, this.dumper);

								OptionBase.sendInit(config.optBoard);
								controller = new Controller(config, portController, bus, printerListener, slot);
								slots = new BaseChannel[] { slot };
							} else {
								// Reached for variant 5 and above. It builds the same devices as
								// variant 4 and also sets lock and typer key tables in config.
								this.machineType = configureMachine(config, 4);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.displayWidth = 256;
								config.displayHeight = 192;
								config.switches = createOption(machineType);
								this.statusFlags = config.addressMask = config.switches
										.applyMask(config.addressMask | 0xfff8);
								config.crtFiles[1] = null;
								config.printerFile = null;
								config.lockKeys = KeyMatrix.create(2);
								config.typerLevel = KeyMatrix.create(0);

								this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
								this.clock = new Clock(statusFlags);
								this.printerListener = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								TvdDisplay display = new TvdDisplay(config, ramBuffer);
								this.display = display;
								this.keys = new KeyMatrix(config);
								this.joystick = new JoystickPort();
								this.bus = new Tvd02Memory(config, statusFlags, ramBuffer, this.dumper, display,
										this.clock);
								this.portController = new PortControllerA(bus, keys, this.dumper);

								OptionBase.sendInit(config.optBoard);
								controller = new Controller(config, portController, bus, printerListener, slot);
								slots = new BaseChannel[] { slot };
							}
						} else {
							// TK-80BS
							this.machineType = configureMachine(config, 5);

							if (config.systemName != null) {
							} else {//
								config.systemName = "TK-80BS";
							}

							config.displayWidth = 256;
							config.displayHeight = 128;
							config.switches = createOption(machineType);
							// BS types keep four switch bits by ORing with 0xfff0. This matches
							// the four labels createOption gives types 5, 6 and 11.
							this.statusFlags = config.addressMask = config.switches
									.applyMask(config.addressMask | 0xfff0);
							config.printerFile = null;
							config.lockKeys = KeyMatrix.create(1);
							config.typerLevel = KeyMatrix.create(0);

							this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
							this.clock = new Clock(statusFlags);
							this.printerListener = new T88Listener(createPrinterState());
							DeviceSlot slot = new DeviceSlot(config);
							BasicStationDisplay display;
							Tk80Screen graphics = null;
							// Bit 1 of enhance selects the bitmap screen. When it is set,
							// Tk80Screen serves as both the display and the graphics object passed
							// to the bus and port controller. When it is clear, graphics stays
							// null and crtFiles entry 1 is dropped.
							if ((config.enhance & 2) == 2) {
								config.colorList = Tk80Screen.createColorList(config.border);
								graphics = new Tk80Screen(config, ramBuffer);
								display = graphics;
							} else {
								config.crtFiles[1] = null;
								display = new BasicStationDisplay(config, ramBuffer);
							}

							this.display = display;
							// TapeBs goes both into slots and behind serialLink. It therefore gets
							// reset() through devices in onReset, while onReset separately zeros
							// serialLink's counters.
							TapeBs serialChannel = new TapeBs(config);
							this.serialLink = new SerialLink(config, serialChannel);
							// KeyMatrix takes the extra byte argument only on the BS types.
							this.keys = new KeyMatrix(config, (byte) 0);
							this.joystick = new JoystickPort();
							this.bus = new BasicMemory(config, statusFlags, ramBuffer, this.keys,
									this.dumper, this.serialLink, display, graphics, this.clock);
							this.portController = new PortControllerA(bus, keys, this.dumper, graphics);

							controller = new Controller(config, portController, bus, printerListener, slot);

							// After the controller is built, statusFlags and addressMask are both
							// replaced with switches.value. The bus built above was given the
							// applyMask result, while toggleSwitch later starts from this value.
							statusFlags = config.addressMask = config.switches.value;

							// There are two channels, tape first. The constructor's pairing loop
							// gives the first cmtPaths pair to TapeBs and the second to the
							// DeviceSlot.
							slots = new BaseChannel[] { serialChannel, slot };
						}
					} else if (config.slotPaths[7] == null) {
						// enhance >>> 1 decides between types 8 and 10 the same way as in the
						// slot-less case. A value of 0 or 1 gives the display-less type 8, and
						// anything larger gives type 10 with a TvdDisplay.
						if (config.enhance >>> 1 <= 1) {
							this.machineType = configureMachine(config, 8);

							if (config.systemName != null) {
							} else {//
								config.systemName = "TK-85";
							}

							config.switches = createOption(machineType);
							this.statusFlags = config.addressMask = config.switches
									.applyMask(config.addressMask | 0xfff8);
							config.crtFiles = null;
							config.printerFile = null;
							// This form of CmuDumper takes the extra arguments 33784 and 0. It is
							// used only for types 7, 8, 10 and 11.
							this.dumper = new CmuDumper(ramBuffer, 33784, config.clockFrequency, 0);
							// A PicController takes the clock role for types 8, 10 and 11, and the
							// same object is handed to PortControllerB.
							this.clock = new PicController(statusFlags);
							this.printerListener = new T88Listener(createPrinterState());
							DeviceSlot slot = new DeviceSlot(config);
							this.keys = new KeyMatrix(config);
							this.bus = new Tk85Memory2(config, statusFlags, ramBuffer);
							this.portController = new PortControllerB(bus, keys, clock);

							SerialPort serialPort = new SerialPort(config);
							OptionBase.sendInit(config.optBoard);
							SerialDevice serialDevice;
							// The controller here is a SerialDevice wrapping the serial port, and
							// the same object is given to the CPU.
							controller = serialDevice = new SerialDevice(config, portController, bus, printerListener,
									slot, serialPort);

							// These types build their CPU here, so the generic selection after the
							// branches skips them.
							cpu = new Z80Cpu2(clock, bus, portController, serialDevice);
							slots = new BaseChannel[] { serialPort, slot };
						} else {
							this.machineType = configureMachine(config, 10);

							if (config.systemName != null) {
							} else {//
								config.systemName = "TK-85";
							}

							config.displayWidth = 256;
							config.displayHeight = 192;
							config.switches = createOption(machineType);
							this.statusFlags = config.addressMask = config.switches
									.applyMask(config.addressMask | 0xfff8);
							config.crtFiles[1] = null;
							config.printerFile = null;
							config.lockKeys = KeyMatrix.create(2);
							config.typerLevel = KeyMatrix.create(0);
							this.dumper = new CmuDumper(ramBuffer, 33784, config.clockFrequency, 0);
							this.clock = new PicController(statusFlags);
							this.printerListener = new T88Listener(createPrinterState());
							DeviceSlot slot = new DeviceSlot(config);
							TvdDisplay display = new TvdDisplay(config, ramBuffer);
							this.display = display;
							this.keys = new KeyMatrix(config);
							this.joystick = new JoystickPort();
							this.bus = new Tk85Memory(config, statusFlags, ramBuffer, display);
							this.portController = new PortControllerB(bus, keys, clock);

							SerialPort serialPort = new SerialPort(config);
							OptionBase.sendInit(config.optBoard);
							SerialDevice serialDevice;
							controller = serialDevice = new SerialDevice(config, portController, bus, printerListener,
									slot, serialPort);

							cpu = new Z80Cpu2(clock, bus, portController, serialDevice);
							slots = new BaseChannel[] { serialPort, slot };
						}
					} else {
						// TK-85BS
						this.machineType = configureMachine(config, 11);

						if (config.systemName != null) {
						} else {//
							config.systemName = "TK-85BS";
						}

						config.displayWidth = 256;
						config.displayHeight = 128;
						config.switches = createOption(machineType);
						this.statusFlags = config.addressMask = config.switches
								.applyMask(config.addressMask | 0xfff0);
						config.printerFile = null;
						config.lockKeys = KeyMatrix.create(1);
						config.typerLevel = KeyMatrix.create(0);
						this.dumper = new CmuDumper(ramBuffer, 33784, config.clockFrequency, 0);
						this.clock = new PicController(statusFlags);
						this.printerListener = new T88Listener(createPrinterState());
						DeviceSlot slot = new DeviceSlot(config);
						BasicStationDisplay display;
						Tk80Screen graphics = null;
						if ((config.enhance & 2) == 2) {
							config.colorList = Tk80Screen.createColorList(config.border);
							graphics = new Tk80Screen(config, ramBuffer);
							display = graphics;
						} else {
							config.crtFiles[1] = null;
							display = new BasicStationDisplay(config, ramBuffer);
						}

						this.display = display;
						TapeBs serialChannel = new TapeBs(config);
						this.serialLink = new SerialLink(config, serialChannel);
						this.keys = new KeyMatrix(config, (byte) 0);
						this.joystick = new JoystickPort();
						this.bus = new CompoBsMemory(config, statusFlags, ramBuffer, this.keys,
								this.serialLink, display, graphics);
						this.portController = new PortControllerB(bus, keys, clock);

						SerialPort serialPort = new SerialPort(config);
						SerialDevice serialDevice;
						controller = serialDevice = new SerialDevice(config, portController, bus, printerListener,
								slot, serialPort);

						cpu = new Z80Cpu2(clock, bus, portController, serialDevice);

						statusFlags = config.addressMask = config.switches.value;
						// Unlike types 5 and 6, this list holds the tape channel and the serial
						// port but not the DeviceSlot. Here the DeviceSlot is passed only to the
						// SerialDevice controller.
						slots = new BaseChannel[] { serialChannel, serialPort };
					}
				} else {
					// COMPO BS/80
					this.machineType = configureMachine(config, 6);

					if (config.systemName != null) {
					} else {//
						config.systemName = "COMPO BS/80";
					}

					config.displayWidth = 256;
					config.displayHeight = 128;
					config.switches = createOption(machineType);
					this.statusFlags = config.addressMask = config.switches
							.applyMask(config.addressMask | 0xfff0);
					config.ramImageFile = null;
					config.printerFile = null;
					config.lockKeys = KeyMatrix.create(1);
					config.typerLevel = KeyMatrix.create(0);
					// This branch creates no CmuDumper, so dumper stays null for type 6 and
					// execute takes its dumper-free paths. The clock role goes to a
					// PriorityInterrupts.
					this.clock = new PriorityInterrupts(statusFlags);
					this.printerListener = new T88Listener(createPrinterState());
					DeviceSlot slot = new DeviceSlot(config);
					BasicStationDisplay display;
					Tk80Screen graphics = null;
					if ((config.enhance & 2) == 2) {
						config.colorList = Tk80Screen.createColorList(config.border);
						graphics = new Tk80Screen(config, ramBuffer);
						display = graphics;
					} else {
						config.crtFiles[1] = null;
						display = new BasicStationDisplay(config, ramBuffer);
					}

					this.display = display;
					TapeBs serialChannel = new TapeBs(config);
					this.serialLink = new SerialLink(config, serialChannel);
					this.keys = new KeyMatrix(config, (byte) 0);
					this.joystick = new JoystickPort();
					this.bus = new Tk80bsMemory(config, statusFlags, ramBuffer, this.keys,
							this.serialLink, display, graphics);
					// PortControllerD is used only by this type.
					this.portController = new PortControllerD(bus, keys, graphics);

					controller = new Controller(config, portController, bus, printerListener, slot);
					statusFlags = config.addressMask = config.switches.value;
					slots = new BaseChannel[] { serialChannel, slot };
				}
			} else {
				// TK-80A
				this.machineType = configureMachine(config, 7);

				if (config.systemName != null) {
				} else {//
					config.systemName = "TK-80A";
				}

				config.switches = createOption(machineType);
				this.statusFlags = config.addressMask = config.switches
						.applyMask(config.addressMask | 0xfff8);
				config.crtFiles = null;
				config.printerFile = null;

				this.dumper = new CmuDumper(ramBuffer, 33784, config.clockFrequency, 0);
				this.clock = new Clock(statusFlags);
				this.printerListener = new T88Listener(createPrinterState());
				DeviceSlot slot = new DeviceSlot(config);
				this.keys = new KeyMatrix(config);
				// Tk80aMemory gets the clock but not the dumper. The dumper goes to
				// PortControllerC instead.
				this.bus = new Tk80aMemory(config, statusFlags, ramBuffer, this.clock);
				this.portController = new PortControllerC(bus, keys, this.dumper);

				OptionBase.sendInit(config.optBoard);
				controller = new Controller(config, portController, bus, printerListener, slot);
				slots = new BaseChannel[] { slot };
			}
		} else {
			// MTK-80
			this.machineType = configureMachine(config, 12);

			if (config.systemName != null) {
			} else {//
				config.systemName = "MTK-80";
			}
			config.switches = createOption(machineType);
			this.statusFlags = config.addressMask = config.switches.applyMask(config.addressMask | 0xfff8);
			config.crtFiles = null;
			config.printerFile = null;

			this.dumper = new CmuDumper(ramBuffer, config.clockFrequency);
			this.clock = new Clock(statusFlags);
			this.printerListener = new T88Listener(createPrinterState());
			DeviceSlot slot = new DeviceSlot(config);
			this.keys = new KeyMatrix(config);
			this.bus = new Mtk80Memory(config, statusFlags, ramBuffer, this.dumper, this.clock);
			this.portController = new PortControllerA(bus, keys, this.dumper);

			OptionBase.sendInit(config.optBoard);
			controller = new Controller(config, portController, bus, printerListener, slot);
			slots = new BaseChannel[] { slot };
		}
		// Only types 8, 10 and 11 arrive here with a CPU. Otherwise Z80Cpu is chosen when the type
		// is not 12 and either lacks the standard set or has the extended set, and the rest get
		// Z80Core. Example: type 0 gets Z80Core with enhance 0 and Z80Cpu with enhance 1. Types 6
		// and 7 always get Z80Cpu, and type 12 always gets Z80Core.
		if (cpu == null) {
			if (!config.isMtk80 && (!config.standardSet || config.extendedSet)) {
				cpu = new Z80Cpu(clock, bus, portController);
			} else {
				cpu = new Z80Core(clock, bus, portController);
			}
		}
		// Shifting by 6 multiplies by 64. So 2048000 Hz gives 131072000 / 600 = 218453 after
		// integer division, 2457600 gives 262144, and 2000000 gives 213333. The shift stays within
		// int range only for frequencies below 33554432.
		tickThreshold = (config.clockFrequency << 6) / 600;

		audioEnabled = this.pacer.isEnabled();
		// The pacer drives the controller built in the chosen branch, which for types 8, 10 and 11
		// is the SerialDevice.
		this.pacer.setController(controller);

		// Channels 1 to 3 start on the default values of the configuration's ppi, opt and prn
		// boards.
		selectChannel(1, config.ppiBoard.defaultValue);
		selectChannel(2, config.optBoard.defaultValue);
		selectChannel(3, config.prnBoard.defaultValue);

		// configureMachine sets is8085 for types 8, 10 and 11 only, and that flag picks the
		// processor label given to Buffers.
		engine = new Buffers(cpu, bus, "u80", config.is8085 ? "uPD8085 " : "uPD8080 ");

		BaseChannel[] channels = slots;

		// 有効なチャンネル数を数える
		final int size;
		// devs counts non-null entries. Each slots array built above holds only newly created
		// objects, so devs equals the array length for every type here.
		int devs = size = channels.length;
		for (int i = 0; i < size; i++) {
			if (channels[i] == null) {
				devs--;
			}
		}
		// With no live channel, the cassette path list is dropped entirely.
		if (devs == 0) {
			config.cmtPaths = null;
		} else {
			int index = 0;
			// cmtPaths holds two entries per channel, and pair b/2 goes to channel index. Example:
			// two channels and a cmtPaths of length 6 initialise channels 0 and 1 with devs 2,
			// then null out entries 4 and 5.
			for (int b = 0; b < config.cmtPaths.length; b += 2) {
				if (index < channels.length && channels[index] != null) {
					channels[index].init(config, index, devs);
				} else {
					config.cmtPaths[b] = null;
					config.cmtPaths[b + 1] = null;
				}
				index++;
			}
		}
		// The key matrix, channels and display go to the inherited fields. media is null for the
		// display-less types.
		this.mainDevice = keys;
		this.devices = channels;
		this.media = display;
	}

	/**
	 * Stores the type, derives every per-type flag from it, and returns its argument unchanged.
	 * standardSet is false for 7, 8, 10, 11 and 12. extendedSet also needs standardSet, plus
	 * either bit 0 of enhance or type 6. Example: type 10 yields standardSet false, extendedSet
	 * false, is8085 true and isTk85Kb02 true. Type 2 with enhance 7 yields standardSet true and
	 * extendedSet true.
	 */
	private static int configureMachine(Machine2 config, int machineType) {
		config.machineType = (machineType);

		config.standardSet = machineType != 7 && machineType != 8 && machineType != 10 && machineType != 11
				&& machineType != 12;

		config.isTk80Kb02 = machineType == 4;
		config.isTk80bs = machineType == 5;
		config.isCompoBs80 = machineType == 6;

		config.extendedSet = config.standardSet && ((config.enhance & 1) == 1 || config.isCompoBs80);
		config.is8085 = machineType == 8 || machineType == 10 || machineType == 11;
		config.isTk85Kb02 = machineType == 10;
		config.isTk85bs = machineType == 11;
		config.isTk80a = machineType == 7;
		config.isMtk80 = machineType == 12;
		return machineType;
	}

	/**
	 * Stores led even when there is no display. It forwards channel1, channel2 and running to the
	 * base attach only when a display exists, so the display-less types 0, 7, 8 and 12 never reach
	 * the base class here.
	 */
	public final void attach(EmulatorControl led,
			EmulatorControl channel1, EmulatorControl channel2, boolean running) {
		this.led = led;
		if (display == null) {
			return;
		}
		super.attach(channel1, channel2, running);
	}

	/**
	 * Resets in a fixed order: keys, each non-null device channel, the serial link counters, the
	 * display (cleared when clear is true), then CPU, clock, pacer buffers, bus (which also takes
	 * clear) and port controller. keys, cpu, clock, bus and portController are set for every type
	 * the constructor builds, while devices, serialLink and display are checked first.
	 */
	protected final void onReset(boolean clear) {
		AppUtil.println(clear ? "RESET.clear" : "RESET");
		keys.reset(false);
		if (devices != null) {
			for (int i = 0; i < devices.length; i++) {
				if (devices[i] != null) {
					devices[i].reset();
				}
			}
		}
		// serialLink exists only for types 5, 6 and 11, and here its delay and started fields are
		// zeroed.
		if (this.serialLink != null) {
			final SerialLink scan = this.serialLink;
			scan.delay = 0;
			scan.started = 0;
		}
		if (display != null) {
			display.refresh(clear);
		}
		cpu.reset();
		clock.reset();
		pacer.flushAll();
		bus.reset(clear);
		portController.reset();
	}

	/**
	 * Drops only the led reference. When a dumper exists, a later attach must supply a new led
	 * before execute uses it.
	 */
	protected final void release() {
		led = null;
	}

	/**
	 * Runs until active is cleared. Each pass snapshots paused and level, reconnects the dumper
	 * output and the display sink, then picks one of twelve copies of the stepping loop by three
	 * choices: engine work pending or not, paced read or throttle, and which of display and dumper
	 * exist. Inside each copy, level sets how step cycles are scaled. After a pass it waits on the
	 * pacer and calls prepareStop, and on exit it shuts down pacer, dumper output, display, keys
	 * and joystick.
	 */
	protected final void execute() {
		active = true;
		keys.attachChannel(chanB);
		try {
			while (active) {
				// These are read once per pass, so changes to paused or level made while an inner
				// loop runs take effect only on the next pass.
				final boolean disable = this.paused;
				final int grade = this.level;

				if (display != null) {
					// The display gets the same level that scales the step cycles below.
					display.setStride(grade);
				}
				// When the engine reports pending work, the loops step through engine.step and
				// stop as soon as engine.isDone. Otherwise they run cpu.stepInstruction directly,
				// in tick-sized batches.
				boolean debugging = engine.hasWork();
				if (this.dumper != null) {
					// 入力元が変わったときだけ設定し直す
					EmulatorControl source = this.led;
					boolean resume = !this.idle;
					// On the first pass, led is configured with the dumper bits and attached.
					// Later passes reconfigure and restart only when attach has supplied a
					// different object. Otherwise they restart it only when idle is false, and
					// both setup paths set blockLimit to 7.
					if (!dumper.ready) {
						source.configure(dumper.bits);
						dumper.blockLimit = 7;
						dumper.out = source;
						dumper.ready = true;
					} else if (source != dumper.out) {
						source.configure(dumper.bits);
						dumper.blockLimit = 7;
						source.restart();
						dumper.out = source;
					} else if (resume) {
						source.restart();
					}
				}
				if (display != null) {
					display.setOutputSink(chanA);
				}
				// The start result replaces audioEnabled on every pass. Paced-read mode is used
				// only when that result is true and the machine is not paused.
				audioEnabled = (pacer.startOutput());

				if (debugging) {

					// Throttle path: the pacer is prepared with the paused flag, and throttle is
					// called at each tick instead of execute.
					if (!(audioEnabled && !disable)) {
						pacer.prepare(disable);
						// The display-less types 0, 7, 8 and 12 all create a dumper, so
						// dumper.advance is always reachable here, and keys.tick is never called
						// on these paths.
						if (display == null) {
							// The leftover from the last pass may already reach the budget,
							// because the debugging loops test isDone before the budget check. It
							// is paid off here before any new step.
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.throttle(disable);
							}
							// Grade 0 adds the step cycles as returned. A negative grade
							// multiplies them by 2^-grade and a positive one divides by 2^grade,
							// while bus wait cycles are always added unscaled. Example: 12 step
							// cycles plus 3 wait cycles give 15 at grade 0, 51 at grade -2 and 9
							// at grade 1.
							if (grade == 0) {
								while (true) {
									// Cycles pass through dumper.advance and then pacer.advance,
									// and whatever the pacer returns is what counts against the
									// budget.
									delay += pacer.advance(dumper.advance(engine.step() + bus.takeWaitCycles()));
									// One step runs even when idle is already false, since the
									// check comes after the step.
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.throttle(disable);
									}
								}
							} else if (grade < 0) {
								int d = -grade;
								while (true) {
									delay += pacer.advance(
											dumper.advance((engine.step() << d) + bus.takeWaitCycles()));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.throttle(disable);
									}
								}
							} else {
								while (true) {
									delay += pacer.advance(
											dumper.advance((engine.step() >>> grade) + bus.takeWaitCycles()));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.throttle(disable);
									}
								}
							}
							cycleCounter = delay;
						} else if (this.dumper != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.throttle(disable);
								keys.tick();
							}
							if (grade == 0) {
								while (true) {
									latency += joystick.tick(pacer.advance(dumper
											.advance(display.advance(engine.step() + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.throttle(disable);
										keys.tick();
									}
								}
							} else if (grade < 0) {
								int t = -grade;
								while (true) {
									latency += joystick.tick(pacer.advance(dumper.advance(
											display.advance((engine.step() << t) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.throttle(disable);
										keys.tick();
									}
								}
							} else {
								while (true) {
									latency += joystick.tick(pacer.advance(dumper.advance(
											display.advance((engine.step() >>> grade) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.throttle(disable);
										keys.tick();
									}
								}
							}
							cycleCounter = (latency);
						} else {
							// Only type 6 has a display without a dumper, so this chain leaves out
							// dumper.advance.
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.throttle(disable);
								keys.tick();
							}
							if (grade == 0) {
								while (true) {
									delay += joystick.tick(
											pacer.advance(display.advance(engine.step() + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.throttle(disable);
										keys.tick();
									}
								}
							} else if (grade < 0) {
								int f = -grade;
								while (true) {
									delay += joystick.tick(pacer
											.advance(display.advance((engine.step() << f) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.throttle(disable);
										keys.tick();
									}
								}
							} else {
								while (true) {
									delay += joystick.tick(pacer.advance(
											display.advance((engine.step() >>> grade) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.throttle(disable);
										keys.tick();
									}
								}
							}
							cycleCounter = (delay);
						}
					} else {
						// Paced-read path: pacer.read replaces pacer.advance and pacer.execute
						// replaces throttle. The three device chains and the cycle scaling are the
						// same as above.
						if (display == null) {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.execute();
							}
							if (grade == 0) {
								while (true) {
									delay += pacer.read(dumper.advance(engine.step() + bus.takeWaitCycles()));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.execute();
									}
								}
							} else if (grade < 0) {
								int d = -grade;
								while (true) {
									delay += pacer
											.read(dumper.advance((engine.step() << d) + bus.takeWaitCycles()));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.execute();
									}
								}
							} else {
								while (true) {
									delay += pacer.read(
											dumper.advance((engine.step() >>> grade) + bus.takeWaitCycles()));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.execute();
									}
								}
							}
							cycleCounter = (delay);
						} else if (this.dumper != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.execute();
								keys.tick();
							}
							if (grade == 0) {
								while (true) {
									latency += joystick.tick(pacer.read(dumper
											.advance(display.advance(engine.step() + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.execute();
										keys.tick();
									}
								}
							} else if (grade < 0) {
								int f = -grade;
								while (true) {
									latency += joystick.tick(pacer.read(dumper.advance(
											display.advance((engine.step() << f) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.execute();
										keys.tick();
									}
								}
							} else {
								while (true) {
									latency += joystick.tick(pacer.read(dumper.advance(
											display.advance((engine.step() >>> grade) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.execute();
										keys.tick();
									}
								}
							}
							cycleCounter = (latency);
						} else {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.execute();
								keys.tick();
							}
							if (grade == 0) {
								while (true) {
									delay += joystick
											.tick(pacer.read(display.advance(engine.step() + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.execute();
										keys.tick();
									}
								}
							} else if (grade < 0) {
								int f = -grade;
								while (true) {
									delay += joystick.tick(
											pacer.read(display.advance((engine.step() << f) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.execute();
										keys.tick();
									}
								}
							} else {
								while (true) {
									delay += joystick.tick(pacer
											.read(display.advance((engine.step() >>> grade) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (delay >= tickThreshold) {
										delay -= tickThreshold;
										pacer.execute();
										keys.tick();
									}
								}
							}
							cycleCounter = (delay);
						}
					}
					// After a debugging pass idle is left false, so a following non-debugging pass
					// skips its while (idle) loops until idle is set elsewhere.
					idle = (false);
				} else {

					// Free-running path: the outer loop checks idle once per tick. The inner
					// do-while always runs at least one instruction and keeps going until the
					// budget is reached.
					if (!(audioEnabled && !disable)) {
						pacer.prepare(disable);// ペース配分を有効にするか

						if (display == null) {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.throttle(disable);
							}
							if (grade == 0) {
								while (idle) {
									do {
										delay += pacer.advance(
												dumper.advance(cpu.stepInstruction() + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									// Exactly one budget is subtracted per outer iteration. Since
									// the do-while guarantees that delay reached tickThreshold,
									// the result is non-negative.
									delay -= tickThreshold;
									pacer.throttle(disable);
								}
							} else if (grade < 0) {
								int d = -grade;
								while (idle) {
									do {
										delay += pacer.advance(dumper
												.advance((cpu.stepInstruction() << d) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
								}
							} else {
								while (idle) {
									do {
										delay += pacer.advance(dumper
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
								}
							}
							cycleCounter = (delay);
						} else if (this.dumper != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.throttle(disable);
								keys.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										latency += joystick.tick(pacer.advance(dumper.advance(
												display.advance(cpu.stepInstruction() + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.throttle(disable);
									keys.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										latency += joystick.tick(pacer.advance(dumper.advance(display
												.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.throttle(disable);
									keys.tick();
								}
							} else {
								while (idle) {
									do {
										latency += joystick.tick(pacer.advance(dumper.advance(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.throttle(disable);
									keys.tick();
								}
							}
							cycleCounter = (latency);
						} else {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.throttle(disable);
								keys.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										delay += joystick.tick(pacer.advance(
												display.advance(cpu.stepInstruction() + bus.takeWaitCycles())));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
									keys.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										delay += joystick.tick(pacer.advance(
												display.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles())));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
									keys.tick();
								}
							} else {
								while (idle) {
									do {
										delay += joystick.tick(pacer.advance(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles())));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
									keys.tick();
								}
							}
							cycleCounter = (delay);
						}
					} else {
						// This is the paced-read form of the free-running loops, built the same
						// way as the throttle form above.
						if (display == null) {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.execute();
							}
							if (grade == 0) {
								while (idle) {
									do {
										delay += pacer
												.read(dumper.advance(cpu.stepInstruction() + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
								}
							} else if (grade < 0) {
								int d = -grade;
								while (idle) {
									do {
										delay += pacer.read(dumper
												.advance((cpu.stepInstruction() << d) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
								}
							} else {
								while (idle) {
									do {
										delay += pacer.read(dumper
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
								}
							}
							cycleCounter = (delay);
						} else if (this.dumper != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.execute();
								keys.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										latency += joystick.tick(pacer.read(dumper.advance(
												display.advance(cpu.stepInstruction() + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.execute();
									keys.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										latency += joystick.tick(pacer.read(dumper.advance(display
												.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.execute();
									keys.tick();
								}
							} else {
								while (idle) {
									do {
										latency += joystick.tick(pacer.read(dumper.advance(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.execute();
									keys.tick();
								}
							}
							cycleCounter = (latency);
						} else {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.execute();
								keys.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										delay += joystick.tick(pacer
												.read(display.advance(cpu.stepInstruction() + bus.takeWaitCycles())));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
									keys.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										delay += joystick.tick(pacer.read(
												display.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles())));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
									keys.tick();
								}
							} else {
								while (idle) {
									do {
										delay += joystick.tick(pacer.read(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles())));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
									keys.tick();
								}
							}
							cycleCounter = (delay);
						}
					}
				}

				// Every pass, including one that ran no instructions, waits on pacer.waitIdle
				// before prepareStop.
				pacer.waitIdle();
				prepareStop();
			}
		} catch (InterruptedException e) {
			AppUtil.exitOnException(null, e);
		} finally {
			// Shutdown runs on both normal exit and interruption. The dumper output is detached
			// after exit, so a later execute finds dumper.out null and reconfigures led.
			pacer.exit();

			{
				if (this.dumper != null //
						&& dumper.out != null) {
					dumper.out.exit();
					dumper.out = null;
				}
				if (display != null) {
					display.exit();
				}
			}

			this.keys.exit();
			if (this.joystick != null) {
				joystick.exit();
			}
		}
	}

	/**
	 * Reports the latest result of pacer.startOutput, or the pacer's enabled state before execute
	 * first ran.
	 */
	public final boolean isAudioEnabled() {
		return this.audioEnabled;
	}

	/**
	 * Returns false only for a press of code -2, which calls clock.trap, and for a release of any
	 * other code, which calls restart(false). Every other case returns true, including any call
	 * while inactive. All codes other than -2 are handled alike: a press pauses via waitIdle and
	 * resets the dumper when present.
	 */
	public final boolean setPanelKey(int code, boolean down) {
		if (!active) {
			return true;
		}
		if (code == -2) {
			if (down) {
				clock.trap();
				return false;
			} else {
				return true;
			}
		}

		if (down) {
			waitIdle();
			if (this.dumper != null) {
				dumper.reset();
			}
			return true;
		}
		restart(false);
		return false;
	}

	/**
	 * Forwards to the clock only while execute is active.
	 */
	public final void interrupt() {
		if (!active) {
			return;
		}
		clock.interrupt();
	}

	/**
	 * Flips switch bit index and returns true when that bit ends up clear; flag2 starts true when
	 * the bit is currently set. Example: statusFlags 0b0101 with index 0 gives flag2 true, calls
	 * clock.setStepMode(0b0100), and leaves statusFlags at 0b0100. Java masks the shift count, so
	 * an index of 32 acts on bit 0 but calls no device.
	 */
	public final boolean toggleSwitch(int index) {
		int bit = 1 << index;
		boolean flag2 = ((this.statusFlags ^ bit) & bit) == 0;

		switch (index) {
		case 0:
			clock.setStepMode(this.statusFlags ^ bit);
			break;
		case 1:
		case 2:
			bus.setWaitStates(this.statusFlags ^ bit);
			break;
		// For index 3 the new state does not depend on the old bit. After pausing, the bit is
		// cleared when bus.hasSnapshot is true and set otherwise, then engine.finish runs.
		case 3:
			waitIdle();
			flag2 = this.bus.hasSnapshot();
			engine.finish();
			break;
		default:
			break;
		}
		// Only statusFlags changes here, and config.addressMask keeps the value it had after
		// construction.
		if (flag2) {
			this.statusFlags &= ~bit;
		} else {
			this.statusFlags |= bit;
		}
		return flag2;
	}

	/**
	 * Both LED methods need attach to have supplied led.
	 */
	public final boolean toggleLedFlip() {
		return this.led.isRunning();
	}

	public final int setLedMode(int mode) {
		return led.getRegister(mode);
	}

	/**
	 * display is null for types 0, 7, 8 and 12, so selectColor, selectVram and toggleHold need one
	 * of the display types.
	 */
	public final int selectColor(int n) {
		return this.display.selectColor(n);
	}

	public final int selectVram(int n) {
		waitIdle();
		return this.display.selectVram(n);
	}

	public final boolean toggleHold() {
		return this.display.toggleHold();
	}

	/**
	 * Without a serial link, which is every type but 5, 6 and 11, the requested delay is returned
	 * unchanged.
	 */
	public final int setSerialDelay(int delay) {
		return serialLink == null ? delay : serialLink.setPeriod(delay);
	}

	/**
	 * Pauses first even when there is no joystick. Types 0, 7, 8 and 12 have none and return after
	 * the pause.
	 */
	public final void attachJoystick(EmulatorControl paddles, int type) {
		this.waitIdle();

		if (this.joystick == null) {
			return;
		}
		this.joystick.attach(this.portController, paddles, type);
	}

	/**
	 * Pauses, then only reports an error through AppUtil.error that points the user to the
	 * debugger's memory editor.
	 */
	public final void onOpen() {
		this.waitIdle();
		AppUtil.error("Util:1", "デバッガ(メモリエディタ)をご利用ください");
	}

	public final void onClose() {
		this.waitIdle();
		AppUtil.error(null, "未実装");
	}

	/**
	 * Copies all 64K of the bus into a fresh array and passes it, with the file, to
	 * Buffers.loadIntelHex. It then hands the array and both 16-bit halves of the packed result to
	 * bus.matches, and engine.finish runs afterwards. Example: a result of 0x20008000 passes
	 * 0x8000 and 0x2000.
	 */
	public final File loadIntelHex(File f) {
		this.waitIdle();
		TkMemory view = this.bus;
		int[] buffer = new int[65536];
		view.readAt(buffer, 0);
		// 下位16ビットと上位16ビットに分けて返ってくる
		int result = Buffers.loadIntelHex(null, buffer, 0, f);
		view.matches(0, buffer, result & 0xffff, result >>> 16);

		engine.finish();
		return f;
	}

	/**
	 * Same round trip as loadIntelHex, using the S-record loader and the same packed result.
	 */
	public final File loadMotorolaS(File f) {
		this.waitIdle();
		TkMemory view = this.bus;
		int[] buffer = new int[65536];
		view.readAt(buffer, 0);
		int result = Buffers.loadMotorolaS(null, buffer, 0, f);
		view.matches(0, buffer, result & 0xffff, result >>> 16);

		engine.finish();
		return f;
	}

	/**
	 * The bus may return a different File, which is passed back to the caller. engine.finish
	 * follows, as after the hex loads.
	 */
	public final File loadRam(File f) {
		this.waitIdle();
		f = this.bus.loadRam(f);
		engine.finish();
		return f;
	}

	/**
	 * Pauses and delegates to the bus. Unlike the loads, it does not call engine.finish.
	 */
	public final File saveRam(File f) {
		this.waitIdle();
		return this.bus.saveRam(f);
	}
}
