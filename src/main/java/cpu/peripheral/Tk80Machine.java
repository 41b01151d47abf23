package cpu.peripheral;

import hal8999.device.BaseChannel;
import hal8999.device.AbstractConfig;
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
	private EmulatorControl keyInput;
	private final int tickThreshold;
	private boolean audioEnabled;
	private int cycleCounter;
	private Clock timer;
	private CmuDumper ramBuffer;
	private T88Listener clock;
	private Display display;
	private TkMemory bus;
	private PortControllerBase memoryController;
	private KeyMatrix ioHandler;
	private JoystickPort tapeDeck;
	private SerialLink keyScanner;
	private AbstractProcessor cpu;
	private int machineType;
	private int statusFlags;

	public static final OptionList createConfig(int type) {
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
			result = new OptionList(
					new String[] { "STEP Mode", "WAIT@AllMc", "WAIT@RdROM", },
					null,//
					1048575);
			break;
		case 5:// TK-80BS
		case 6:// COMPO BS/80
		case 11:// TK-85BS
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

	public static final int clockFrequency(Machine2 config) {
		return //
		(config.slotPaths[10] != null//
		) ? 2457600 //
				: (config.slotPaths[9] != null//
						) ? 2000000 : 2048000;
	}

	public Tk80Machine(Machine2 config, Pacer pacer) {
		super(config, pacer);
		config.flipInterval = 1;
		config.skipLevel = null;
		final int[] ramBuffer = new int[65536];
		Controller controller;
		BaseChannel slots[];

		if (config.slotPaths[11] == null) {
			if (config.slotPaths[9] == null) {
				if (config.slotPaths[8] == null) {
					if (config.slotPaths[10] == null) {
						if (config.slotPaths[7] == null) {
							int variant;
							if ((variant = config.offset >>> 1) <= 1) {
								this.machineType = configureMachine(config, 0);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.displayMode = createConfig(machineType);
								this.statusFlags = config.addressMask = config.displayMode
										.applyMask(config.addressMask | 0xfff8);
								config.cartridgeFiles = null;
								config.printerFile = null;

								this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
								this.timer = new Clock(statusFlags);
								this.clock = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								this.ioHandler = new KeyMatrix(config);
								if (variant == 1) {
									this.bus = new FullDecodeMemory(config, statusFlags, ramBuffer,
											this.ramBuffer, this.timer);
								} else {
									this.bus = new TkMemory(config, statusFlags, ramBuffer, this.ramBuffer,
											this.timer);
								}
								this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer);

								OptionBase.sendInit(config.stateB);
								controller = new Controller(config, memoryController, bus, clock, slot);
								slots = new BaseChannel[] { slot };
							} else if (variant == 2) {
								this.machineType = configureMachine(config, 1);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.patchCount = 256;
								config.patchIndex = 192;
								config.displayMode = createConfig(machineType);
								this.statusFlags = config.addressMask = config.displayMode
										.applyMask(config.addressMask | 0xfff8);
								config.cartridgeFiles[1] = null;
								config.printerFile = null;
								config.extraBoard1 = ScanlineRenderer.createColorList(0, config.vram);
								config.extraBoard2 = ScanlineRenderer.createColorList(1, config.border);
								this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
								this.timer = new Clock(statusFlags);
								this.clock = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								this.display = new ScanlineRenderer(config, ramBuffer);
								this.ioHandler = new KeyMatrix(config);
								this.tapeDeck = new JoystickPort();
								this.bus = new Tk80Memory(config, statusFlags, ramBuffer, this.ramBuffer, this.timer);
								this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer);

								OptionBase.sendInit(config.stateB);
								controller = new Controller(config, memoryController, bus, clock, slot);
								slots = new BaseChannel[] { slot };
							} else if (variant == 3) {
								this.machineType = configureMachine(config, 2);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}
								config.patchCount = 256;
								config.patchIndex = 192;
								config.displayMode = createConfig(machineType);
								this.statusFlags = config.addressMask = config.displayMode
										.applyMask(config.addressMask | 0xfff8);
								config.cartridgeFiles[1] = null;
								config.printerFile = null;
								config.extraBoard1 = TvdDecoder.createVariant(config.vram);
								this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
								this.timer = new Clock(statusFlags);
								this.clock = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								TvdDecoder decoder = new TvdDecoder(config, ramBuffer);
								this.display = decoder;
								this.ioHandler = new KeyMatrix(config);
								this.tapeDeck = new JoystickPort();
								this.bus = new Tvd01Memory(config, statusFlags, ramBuffer, this.ramBuffer, this.timer);
								this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer, decoder);

								OptionBase.sendInit(config.stateB);
								controller = new Controller(config, memoryController, bus, clock, slot);
								slots = new BaseChannel[] { slot };
							} else if (variant == 4) {
								this.machineType = configureMachine(config, 3);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.patchCount = 256;
								config.patchIndex = 192;
								config.displayMode = createConfig(machineType);
								this.statusFlags = config.addressMask = config.displayMode
										.applyMask(config.addressMask | 0xfff8);
								config.cartridgeFiles[1] = null;
								config.printerFile = null;

								this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
								this.timer = new Clock(statusFlags);
								this.clock = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								TvdDisplay display = new TvdDisplay(config, ramBuffer);
								this.display = display;
								this.ioHandler = new KeyMatrix(config);
								this.tapeDeck = new JoystickPort();
								this.bus = new Tvd02Memory(config, statusFlags, ramBuffer, this.ramBuffer, display,
										this.timer);
								this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer);

								OptionBase.sendInit(config.stateB);
								controller = new Controller(config, memoryController, bus, clock, slot);
								slots = new BaseChannel[] { slot };
							} else {
								this.machineType = configureMachine(config, 4);

								if (config.systemName != null) {
								} else {//
									config.systemName = "TK-80";
								}

								config.patchCount = 256;
								config.patchIndex = 192;
								config.displayMode = createConfig(machineType);
								this.statusFlags = config.addressMask = config.displayMode
										.applyMask(config.addressMask | 0xfff8);
								config.cartridgeFiles[1] = null;
								config.printerFile = null;
								config.stateS = KeyMatrix.create(2);
								config.typerLevel = KeyMatrix.create(0);

								this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
								this.timer = new Clock(statusFlags);
								this.clock = new T88Listener(createPrinterState());
								DeviceSlot slot = new DeviceSlot(config);
								TvdDisplay display = new TvdDisplay(config, ramBuffer);
								this.display = display;
								this.ioHandler = new KeyMatrix(config);
								this.tapeDeck = new JoystickPort();
								this.bus = new Tvd02Memory(config, statusFlags, ramBuffer, this.ramBuffer, display,
										this.timer);
								this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer);

								OptionBase.sendInit(config.stateB);
								controller = new Controller(config, memoryController, bus, clock, slot);
								slots = new BaseChannel[] { slot };
							}
						} else {
							// TK-80BS
							this.machineType = configureMachine(config, 5);

							if (config.systemName != null) {
							} else {//
								config.systemName = "TK-80BS";
							}

							config.patchCount = 256;
							config.patchIndex = 128;
							config.displayMode = createConfig(machineType);
							this.statusFlags = config.addressMask = config.displayMode
									.applyMask(config.addressMask | 0xfff0);
							config.printerFile = null;
							config.stateS = KeyMatrix.create(1);
							config.typerLevel = KeyMatrix.create(0);

							this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
							this.timer = new Clock(statusFlags);
							this.clock = new T88Listener(createPrinterState());
							DeviceSlot slot = new DeviceSlot(config);
							BasicStationDisplay display;
							Tk80Screen graphics = null;
							if ((config.offset & 2) == 2) {
								config.extraBoard2 = Tk80Screen.createColorList(config.border);
								graphics = new Tk80Screen(config, ramBuffer);
								display = graphics;
							} else {
								config.cartridgeFiles[1] = null;
								display = new BasicStationDisplay(config, ramBuffer);
							}

							this.display = display;
							TapeBs serialChannel = new TapeBs(config);
							this.keyScanner = new SerialLink(config, serialChannel);
							this.ioHandler = new KeyMatrix(config, (byte) 0);
							this.tapeDeck = new JoystickPort();
							this.bus = new BasicMemory(config, statusFlags, ramBuffer, this.ioHandler,
									this.ramBuffer, this.keyScanner, display, graphics, this.timer);
							this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer, graphics);

							controller = new Controller(config, memoryController, bus, clock, slot);

							statusFlags = config.addressMask = config.displayMode.value;

							slots = new BaseChannel[] { serialChannel, slot };
						}
					} else if (config.slotPaths[7] == null) {
						if (config.offset >>> 1 <= 1) {
							this.machineType = configureMachine(config, 8);

							if (config.systemName != null) {
							} else {//
								config.systemName = "TK-85";
							}

							config.displayMode = createConfig(machineType);
							this.statusFlags = config.addressMask = config.displayMode
									.applyMask(config.addressMask | 0xfff8);
							config.cartridgeFiles = null;
							config.printerFile = null;
							this.ramBuffer = new CmuDumper(ramBuffer, 33784, config.bootIndex, 0);
							this.timer = new PicController(statusFlags);
							this.clock = new T88Listener(createPrinterState());
							DeviceSlot slot = new DeviceSlot(config);
							this.ioHandler = new KeyMatrix(config);
							this.bus = new Tk85Memory2(config, statusFlags, ramBuffer);
							this.memoryController = new PortControllerB(bus, ioHandler, timer);

							SerialPort serialPort = new SerialPort(config);
							OptionBase.sendInit(config.stateB);
							SerialDevice serialDevice;
							controller = serialDevice = new SerialDevice(config, memoryController, bus, clock,
									slot, serialPort);

							cpu = new Z80Cpu2(timer, bus, memoryController, serialDevice);
							slots = new BaseChannel[] { serialPort, slot };
						} else {
							this.machineType = configureMachine(config, 10);

							if (config.systemName != null) {
							} else {//
								config.systemName = "TK-85";
							}

							config.patchCount = 256;
							config.patchIndex = 192;
							config.displayMode = createConfig(machineType);
							this.statusFlags = config.addressMask = config.displayMode
									.applyMask(config.addressMask | 0xfff8);
							config.cartridgeFiles[1] = null;
							config.printerFile = null;
							config.stateS = KeyMatrix.create(2);
							config.typerLevel = KeyMatrix.create(0);
							this.ramBuffer = new CmuDumper(ramBuffer, 33784, config.bootIndex, 0);
							this.timer = new PicController(statusFlags);
							this.clock = new T88Listener(createPrinterState());
							DeviceSlot slot = new DeviceSlot(config);
							TvdDisplay display = new TvdDisplay(config, ramBuffer);
							this.display = display;
							this.ioHandler = new KeyMatrix(config);
							this.tapeDeck = new JoystickPort();
							this.bus = new Tk85Memory(config, statusFlags, ramBuffer, display);
							this.memoryController = new PortControllerB(bus, ioHandler, timer);

							SerialPort serialPort = new SerialPort(config);
							OptionBase.sendInit(config.stateB);
							SerialDevice serialDevice;
							controller = serialDevice = new SerialDevice(config, memoryController, bus, clock,
									slot, serialPort);

							cpu = new Z80Cpu2(timer, bus, memoryController, serialDevice);
							slots = new BaseChannel[] { serialPort, slot };
						}
					} else {
						// TK-85BS
						this.machineType = configureMachine(config, 11);

						if (config.systemName != null) {
						} else {//
							config.systemName = "TK-85BS";
						}

						config.patchCount = 256;
						config.patchIndex = 128;
						config.displayMode = createConfig(machineType);
						this.statusFlags = config.addressMask = config.displayMode
								.applyMask(config.addressMask | 0xfff0);
						config.printerFile = null;
						config.stateS = KeyMatrix.create(1);
						config.typerLevel = KeyMatrix.create(0);
						this.ramBuffer = new CmuDumper(ramBuffer, 33784, config.bootIndex, 0);
						this.timer = new PicController(statusFlags);
						this.clock = new T88Listener(createPrinterState());
						DeviceSlot slot = new DeviceSlot(config);
						BasicStationDisplay display;
						Tk80Screen graphics = null;
						if ((config.offset & 2) == 2) {
							config.extraBoard2 = Tk80Screen.createColorList(config.border);
							graphics = new Tk80Screen(config, ramBuffer);
							display = graphics;
						} else {
							config.cartridgeFiles[1] = null;
							display = new BasicStationDisplay(config, ramBuffer);
						}

						this.display = display;
						TapeBs serialChannel = new TapeBs(config);
						this.keyScanner = new SerialLink(config, serialChannel);
						this.ioHandler = new KeyMatrix(config, (byte) 0);
						this.tapeDeck = new JoystickPort();
						this.bus = new CompoBsMemory(config, statusFlags, ramBuffer, this.ioHandler,
								this.keyScanner, display, graphics);
						this.memoryController = new PortControllerB(bus, ioHandler, timer);

						SerialPort serialPort = new SerialPort(config);
						SerialDevice serialDevice;
						controller = serialDevice = new SerialDevice(config, memoryController, bus, clock,
								slot, serialPort);

						cpu = new Z80Cpu2(timer, bus, memoryController, serialDevice);

						statusFlags = config.addressMask = config.displayMode.value;
						slots = new BaseChannel[] { serialChannel, serialPort };
					}
				} else {
					// COMPO BS/80
					this.machineType = configureMachine(config, 6);

					if (config.systemName != null) {
					} else {//
						config.systemName = "COMPO BS/80";
					}

					config.patchCount = 256;
					config.patchIndex = 128;
					config.displayMode = createConfig(machineType);
					this.statusFlags = config.addressMask = config.displayMode
							.applyMask(config.addressMask | 0xfff0);
					config.tk8Rom = null;
					config.printerFile = null;
					config.stateS = KeyMatrix.create(1);
					config.typerLevel = KeyMatrix.create(0);
					this.timer = new PriorityInterrupts(statusFlags);
					this.clock = new T88Listener(createPrinterState());
					DeviceSlot slot = new DeviceSlot(config);
					BasicStationDisplay display;
					Tk80Screen graphics = null;
					if ((config.offset & 2) == 2) {
						config.extraBoard2 = Tk80Screen.createColorList(config.border);
						graphics = new Tk80Screen(config, ramBuffer);
						display = graphics;
					} else {
						config.cartridgeFiles[1] = null;
						display = new BasicStationDisplay(config, ramBuffer);
					}

					this.display = display;
					TapeBs serialChannel = new TapeBs(config);
					this.keyScanner = new SerialLink(config, serialChannel);
					this.ioHandler = new KeyMatrix(config, (byte) 0);
					this.tapeDeck = new JoystickPort();
					this.bus = new Tk80bsMemory(config, statusFlags, ramBuffer, this.ioHandler,
							this.keyScanner, display, graphics);
					this.memoryController = new PortControllerD(bus, ioHandler, graphics);

					controller = new Controller(config, memoryController, bus, clock, slot);
					statusFlags = config.addressMask = config.displayMode.value;
					slots = new BaseChannel[] { serialChannel, slot };
				}
			} else {
				// TK-80A
				this.machineType = configureMachine(config, 7);

				if (config.systemName != null) {
				} else {//
					config.systemName = "TK-80A";
				}

				config.displayMode = createConfig(machineType);
				this.statusFlags = config.addressMask = config.displayMode
						.applyMask(config.addressMask | 0xfff8);
				config.cartridgeFiles = null;
				config.printerFile = null;

				this.ramBuffer = new CmuDumper(ramBuffer, 33784, config.bootIndex, 0);
				this.timer = new Clock(statusFlags);
				this.clock = new T88Listener(createPrinterState());
				DeviceSlot slot = new DeviceSlot(config);
				this.ioHandler = new KeyMatrix(config);
				this.bus = new Tk80aMemory(config, statusFlags, ramBuffer, this.timer);
				this.memoryController = new PortControllerC(bus, ioHandler, this.ramBuffer);

				OptionBase.sendInit(config.stateB);
				controller = new Controller(config, memoryController, bus, clock, slot);
				slots = new BaseChannel[] { slot };
			}
		} else {
			// MTK-80
			this.machineType = configureMachine(config, 12);

			if (config.systemName != null) {
			} else {//
				config.systemName = "MTK-80";
			}
			config.displayMode = createConfig(machineType);
			this.statusFlags = config.addressMask = config.displayMode.applyMask(config.addressMask | 0xfff8);
			config.cartridgeFiles = null;
			config.printerFile = null;

			this.ramBuffer = new CmuDumper(ramBuffer, config.bootIndex);
			this.timer = new Clock(statusFlags);
			this.clock = new T88Listener(createPrinterState());
			DeviceSlot slot = new DeviceSlot(config);
			this.ioHandler = new KeyMatrix(config);
			this.bus = new Mtk80Memory(config, statusFlags, ramBuffer, this.ramBuffer, this.timer);
			this.memoryController = new PortControllerA(bus, ioHandler, this.ramBuffer);

			OptionBase.sendInit(config.stateB);
			controller = new Controller(config, memoryController, bus, clock, slot);
			slots = new BaseChannel[] { slot };
		}
		if (cpu == null) {
			if (!config.isType12 && (!config.standardSet || config.extendedSet)) {
				cpu = new Z80Cpu(timer, bus, memoryController);
			} else {
				cpu = new Z80Core(timer, bus, memoryController);
			}
		}
		tickThreshold = (config.bootIndex << 6) / 600;

		audioEnabled = this.pacer.isEnabled();
		this.pacer.setController(controller);

		selectChannel(1, config.stateA.defaultValue);
		selectChannel(2, config.stateB.defaultValue);
		selectChannel(3, config.stateC.defaultValue);

		engine = new Buffers(cpu, bus, "u80", config.is8085 ? "uPD8085 " : "uPD8080 ");

		KeyMatrix keybase = this.ioHandler;
		Display media = this.display;
		BaseChannel[] channels = slots;
		AbstractConfig config3 = config;

		// 有効なチャンネル数を数える
		final int size;
		int devs = size = channels.length;
		for (int i = 0; i < size; i++) {
			if (channels[i] == null) {
				devs--;
			}
		}
		if (devs == 0) {
			config3.commentFiles = null;
		} else {
			int index = 0;
			for (int b = 0; b < config3.commentFiles.length; b += 2) {
				if (index < channels.length && channels[index] != null) {
					channels[index].init(config3, index, devs);
				} else {
					config3.commentFiles[b] = null;
					config3.commentFiles[b + 1] = null;
				}
				index++;
			}
		}
		this.mainDevice = keybase;
		this.devices = channels;
		this.media = media;
	}

	private static int configureMachine(Machine2 config, int machineType) {
		config.machineType = (machineType);

		config.standardSet = machineType != 7 && machineType != 8 && machineType != 10 && machineType != 11
				&& machineType != 12;

		config.isType4 = machineType == 4;
		config.isType5 = machineType == 5;
		config.isType6 = machineType == 6;

		config.extendedSet = config.standardSet && ((config.offset & 1) == 1 || config.isType6);
		config.is8085 = machineType == 8 || machineType == 10 || machineType == 11;
		config.isType10 = machineType == 10;
		config.isType11 = machineType == 11;
		config.isType7 = machineType == 7;
		config.isType12 = machineType == 12;
		return machineType;
	}

	public final void attach(EmulatorControl keybase,
			EmulatorControl channel1, EmulatorControl channel2, boolean doReset) {
		this.keyInput = keybase;
		if (display == null) {
			return;
		}
		super.attach(channel1, channel2, doReset);
	}

	protected final void onReset(boolean force) {
		AppUtil.println(force ? "RESET.clear" : "RESET");
		ioHandler.reset(false);
		if (devices != null) {
			for (int i = 0; i < devices.length; i++) {
				if (devices[i] != null) {
					devices[i].reset();
				}
			}
		}
		if (this.keyScanner != null) {
			final SerialLink scan = this.keyScanner;
			scan.delay = 0;
			scan.started = 0;
		}
		if (display != null) {
			display.refresh(force);
		}
		cpu.reset();
		timer.reset();
		pacer.flushAll();
		bus.reset(force);
		memoryController.reset();
	}

	protected final void release() {
		keyInput = null;
	}

	protected final void execute() {
		active = true;
		ioHandler.attachChannel(chanB);
		try {
			while (active) {
				final boolean disable = this.paused;
				final int grade = this.level;

				if (display != null) {
					display.setStride(grade);
				}
				boolean vmState = engine.hasWork();
				if (this.ramBuffer != null) {
					// 入力元が変わったときだけ設定し直す
					CmuDumper dumper = this.ramBuffer;
					EmulatorControl source = this.keyInput;
					boolean resume = !this.idle;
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
				audioEnabled = (pacer.isBusy());

				if (vmState) {

					if (!(audioEnabled && !disable)) {
						pacer.prepare(disable);
						if (display == null) {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.throttle(disable);
							}
							if (grade == 0) {
								while (true) {
									delay += pacer.advance(ramBuffer.advance(engine.step() + bus.takeWaitCycles()));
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
											ramBuffer.advance((engine.step() << d) + bus.takeWaitCycles()));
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
											ramBuffer.advance((engine.step() >>> grade) + bus.takeWaitCycles()));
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
						} else if (this.ramBuffer != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.throttle(disable);
								ioHandler.tick();
							}
							if (grade == 0) {
								while (true) {
									latency += tapeDeck.tick(pacer.advance(ramBuffer
											.advance(display.advance(engine.step() + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.throttle(disable);
										ioHandler.tick();
									}
								}
							} else if (grade < 0) {
								int t = -grade;
								while (true) {
									latency += tapeDeck.tick(pacer.advance(ramBuffer.advance(
											display.advance((engine.step() << t) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.throttle(disable);
										ioHandler.tick();
									}
								}
							} else {
								while (true) {
									latency += tapeDeck.tick(pacer.advance(ramBuffer.advance(
											display.advance((engine.step() >>> grade) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.throttle(disable);
										ioHandler.tick();
									}
								}
							}
							cycleCounter = (latency);
						} else {
							int kd = this.cycleCounter;
							if (kd >= tickThreshold) {
								kd -= tickThreshold;
								pacer.throttle(disable);
								ioHandler.tick();
							}
							if (grade == 0) {
								while (true) {
									kd += tapeDeck.tick(
											pacer.advance(display.advance(engine.step() + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (kd >= tickThreshold) {
										kd -= tickThreshold;
										pacer.throttle(disable);
										ioHandler.tick();
									}
								}
							} else if (grade < 0) {
								int f = -grade;
								while (true) {
									kd += tapeDeck.tick(pacer
											.advance(display.advance((engine.step() << f) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (kd >= tickThreshold) {
										kd -= tickThreshold;
										pacer.throttle(disable);
										ioHandler.tick();
									}
								}
							} else {
								while (true) {
									kd += tapeDeck.tick(pacer.advance(
											display.advance((engine.step() >>> grade) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (kd >= tickThreshold) {
										kd -= tickThreshold;
										pacer.throttle(disable);
										ioHandler.tick();
									}
								}
							}
							cycleCounter = (kd);
						}
					} else {
						if (display == null) {
							int delay = this.cycleCounter;
							if (delay >= tickThreshold) {
								delay -= tickThreshold;
								pacer.execute();
							}
							if (grade == 0) {
								while (true) {
									delay += pacer.read(ramBuffer.advance(engine.step() + bus.takeWaitCycles()));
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
											.read(ramBuffer.advance((engine.step() << d) + bus.takeWaitCycles()));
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
											ramBuffer.advance((engine.step() >>> grade) + bus.takeWaitCycles()));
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
						} else if (this.ramBuffer != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.execute();
								ioHandler.tick();
							}
							if (grade == 0) {
								while (true) {
									latency += tapeDeck.tick(pacer.read(ramBuffer
											.advance(display.advance(engine.step() + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.execute();
										ioHandler.tick();
									}
								}
							} else if (grade < 0) {
								int f = -grade;
								while (true) {
									latency += tapeDeck.tick(pacer.read(ramBuffer.advance(
											display.advance((engine.step() << f) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.execute();
										ioHandler.tick();
									}
								}
							} else {
								while (true) {
									latency += tapeDeck.tick(pacer.read(ramBuffer.advance(
											display.advance((engine.step() >>> grade) + bus.takeWaitCycles()))));
									if (engine.isDone() || !idle) {
										break;
									}
									if (latency >= tickThreshold) {
										latency -= tickThreshold;
										pacer.execute();
										ioHandler.tick();
									}
								}
							}
							cycleCounter = (latency);
						} else {
							int kd = this.cycleCounter;
							if (kd >= tickThreshold) {
								kd -= tickThreshold;
								pacer.execute();
								ioHandler.tick();
							}
							if (grade == 0) {
								while (true) {
									kd += tapeDeck
											.tick(pacer.read(display.advance(engine.step() + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (kd >= tickThreshold) {
										kd -= tickThreshold;
										pacer.execute();
										ioHandler.tick();
									}
								}
							} else if (grade < 0) {
								int f = -grade;
								while (true) {
									kd += tapeDeck.tick(
											pacer.read(display.advance((engine.step() << f) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (kd >= tickThreshold) {
										kd -= tickThreshold;
										pacer.execute();
										ioHandler.tick();
									}
								}
							} else {
								while (true) {
									kd += tapeDeck.tick(pacer
											.read(display.advance((engine.step() >>> grade) + bus.takeWaitCycles())));
									if (engine.isDone() || !idle) {
										break;
									}
									if (kd >= tickThreshold) {
										kd -= tickThreshold;
										pacer.execute();
										ioHandler.tick();
									}
								}
							}
							cycleCounter = (kd);
						}
					}
					idle = (false);
				} else {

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
												ramBuffer.advance(cpu.stepInstruction() + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
								}
							} else if (grade < 0) {
								int d = -grade;
								while (idle) {
									do {
										delay += pacer.advance(ramBuffer
												.advance((cpu.stepInstruction() << d) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
								}
							} else {
								while (idle) {
									do {
										delay += pacer.advance(ramBuffer
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.throttle(disable);
								}
							}
							cycleCounter = (delay);
						} else if (this.ramBuffer != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.throttle(disable);
								ioHandler.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										latency += tapeDeck.tick(pacer.advance(ramBuffer.advance(
												display.advance(cpu.stepInstruction() + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.throttle(disable);
									ioHandler.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										latency += tapeDeck.tick(pacer.advance(ramBuffer.advance(display
												.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.throttle(disable);
									ioHandler.tick();
								}
							} else {
								while (idle) {
									do {
										latency += tapeDeck.tick(pacer.advance(ramBuffer.advance(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.throttle(disable);
									ioHandler.tick();
								}
							}
							cycleCounter = (latency);
						} else {
							int kd = this.cycleCounter;
							if (kd >= tickThreshold) {
								kd -= tickThreshold;
								pacer.throttle(disable);
								ioHandler.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										kd += tapeDeck.tick(pacer.advance(
												display.advance(cpu.stepInstruction() + bus.takeWaitCycles())));
									} while (kd < tickThreshold);
									kd -= tickThreshold;
									pacer.throttle(disable);
									ioHandler.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										kd += tapeDeck.tick(pacer.advance(
												display.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles())));
									} while (kd < tickThreshold);
									kd -= tickThreshold;
									pacer.throttle(disable);
									ioHandler.tick();
								}
							} else {
								while (idle) {
									do {
										kd += tapeDeck.tick(pacer.advance(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles())));
									} while (kd < tickThreshold);
									kd -= tickThreshold;
									pacer.throttle(disable);
									ioHandler.tick();
								}
							}
							cycleCounter = (kd);
						}
					} else {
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
												.read(ramBuffer.advance(cpu.stepInstruction() + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
								}
							} else if (grade < 0) {
								int d = -grade;
								while (idle) {
									do {
										delay += pacer.read(ramBuffer
												.advance((cpu.stepInstruction() << d) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
								}
							} else {
								while (idle) {
									do {
										delay += pacer.read(ramBuffer
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()));
									} while (delay < tickThreshold);
									delay -= tickThreshold;
									pacer.execute();
								}
							}
							cycleCounter = (delay);
						} else if (this.ramBuffer != null) {
							int latency = this.cycleCounter;
							if (latency >= tickThreshold) {
								latency -= tickThreshold;
								pacer.execute();
								ioHandler.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										latency += tapeDeck.tick(pacer.read(ramBuffer.advance(
												display.advance(cpu.stepInstruction() + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.execute();
									ioHandler.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										latency += tapeDeck.tick(pacer.read(ramBuffer.advance(display
												.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.execute();
									ioHandler.tick();
								}
							} else {
								while (idle) {
									do {
										latency += tapeDeck.tick(pacer.read(ramBuffer.advance(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles()))));
									} while (latency < tickThreshold);
									latency -= tickThreshold;
									pacer.execute();
									ioHandler.tick();
								}
							}
							cycleCounter = (latency);
						} else {
							int kd = this.cycleCounter;
							if (kd >= tickThreshold) {
								kd -= tickThreshold;
								pacer.execute();
								ioHandler.tick();
							}
							if (grade == 0) {
								while (idle) {
									do {
										kd += tapeDeck.tick(pacer
												.read(display.advance(cpu.stepInstruction() + bus.takeWaitCycles())));
									} while (kd < tickThreshold);
									kd -= tickThreshold;
									pacer.execute();
									ioHandler.tick();
								}
							} else if (grade < 0) {
								int f = -grade;
								while (idle) {
									do {
										kd += tapeDeck.tick(pacer.read(
												display.advance((cpu.stepInstruction() << f) + bus.takeWaitCycles())));
									} while (kd < tickThreshold);
									kd -= tickThreshold;
									pacer.execute();
									ioHandler.tick();
								}
							} else {
								while (idle) {
									do {
										kd += tapeDeck.tick(pacer.read(display
												.advance((cpu.stepInstruction() >>> grade) + bus.takeWaitCycles())));
									} while (kd < tickThreshold);
									kd -= tickThreshold;
									pacer.execute();
									ioHandler.tick();
								}
							}
							cycleCounter = (kd);
						}
					}
				}

				pacer.waitIdle();
				prepareStop();
			}
		} catch (InterruptedException e) {
			AppUtil.exitOnException(null, e);
		} finally {
			pacer.exit();

			{
				CmuDumper v16;
				if (this.ramBuffer != null //
						&& (v16 = ramBuffer).out != null) {
					v16.out.exit();
					v16.out = null;
				}
				if (display != null) {
					display.exit();
				}
			}

			this.ioHandler.exit();
			if (this.tapeDeck != null) {
				tapeDeck.exit();
			}
		}
	}

	public final boolean isAudioEnabled() {
		return this.audioEnabled;
	}

	public final boolean handleBreak(int off, boolean doReset) {
		if (!active) {
			return true;
		}
		if (off == -2) {
			if (doReset) {
				timer.onBlock();
				return false;
			} else {
				return true;
			}
		}

		if (doReset) {
			waitIdle();
			if (this.ramBuffer != null) {
				ramBuffer.reset();
			}
			return true;
		}
		restart(false);
		return false;
	}

	public final void interrupt() {
		if (!active) {
			return;
		}
		timer.interrupt();
	}

	public final boolean toggleFlag2(int index) {
		int bit = 1 << index;
		boolean flag2 = ((this.statusFlags ^ bit) & bit) == 0;

		switch (index) {
		case 0:
			timer.setStepMode(this.statusFlags ^ bit);
			break;
		case 1:
		case 2:
			bus.setWaitStates(this.statusFlags ^ bit);
			break;
		case 3:
			waitIdle();
			flag2 = this.bus.hasSnapshot();
			engine.finish();
			break;
		default:
			break;
		}
		if (flag2) {
			this.statusFlags &= ~bit;
		} else {
			this.statusFlags |= bit;
		}
		return flag2;
	}

	public final boolean isInputReady() {
		return this.keyInput.isRunning();
	}

	public final int readKey(int decr) {
		return keyInput.getRegister(decr);
	}

	public final int readPortA(int n) {
		return this.display.selectColor(n);
	}

	public final int writePortB(int n) {
		waitIdle();
		return this.display.selectVram(n);
	}

	public final boolean isDisplayReady() {
		return this.display.toggleHold();
	}

	public final int mapAddress(int address) {
		return keyScanner == null ? address : keyScanner.setPeriod(address);
	}

	public final void loadTape(EmulatorControl channel, int size) {
		this.waitIdle();

		if (this.tapeDeck == null) {
			return;
		}
		this.tapeDeck.attach(this.memoryController, channel, size);
	}

	public final void onOpen() {
		this.waitIdle();
		AppUtil.error("Util:1", "デバッガ(メモリエディタ)をご利用ください");
	}

	public final void onClose() {
		this.waitIdle();
		AppUtil.error(null, "未実装");
	}

	public final File resolveFile(File f) {
		this.waitIdle();
		TkMemory view = this.bus;
		int[] buffer = new int[65536];
		view.readAt(buffer, 0);
		// 下位16ビットと上位16ビットに分けて返ってくる
		int result = Buffers.loadCode(null, buffer, 0, f);
		view.matches(0, buffer, result & 0xffff, result >>> 16);

		engine.finish();
		return f;
	}

	public final File resolvePath(File f) {
		this.waitIdle();
		TkMemory view = this.bus;
		int[] buffer = new int[65536];
		view.readAt(buffer, 0);
		int result = Buffers.loadBinary(null, buffer, 0, f);
		view.matches(0, buffer, result & 0xffff, result >>> 16);

		engine.finish();
		return f;
	}

	public final File saveMemory(File f) {
		this.waitIdle();
		f = this.bus.loadRam(f);
		engine.finish();
		return f;
	}

	public final File loadMemory(File f) {
		this.waitIdle();
		return this.bus.saveRam(f);
	}
}
