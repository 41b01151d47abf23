package hal8999.z80;

import hal8999.editor.AppUtil;

/**
 * デバッガ用の中継・逆アセンブラ。
 * The CPU runs through codeReader/portReader while it is debugged; after each traced step the
 * hits collected there decide whether the run stops, and the trace line is built from the bytes
 * the step fetched (replay), so memory is not read twice.
 */
public final class Disassembler8080 {

	private static final String[] regNames = { "B", "C", "D", "E", "H", "L", "M", "A" };
	private static final String[] pairNames = { "B", "D", "H", "SP" };
	private static final String[] stackNames = { "B", "D", "H", "PSW" };
	private static final String[] aluNames = { "ADD", "ADC", "SUB", "SBB", "ANA", "XRA", "ORA", "CMP" };
	private static final String[] aluImmediates = { "ADI", "ACI", "SUI", "SBI", "ANI", "XRI", "ORI", "CPI" };
	private static final String[] conditions = { "NZ", "Z", "NC", "C", "PO", "PE", "P", "M" };
	private static final String[] rotateNames = { "RLC", "RRC", "RAL", "RAR", "DAA", "CMA", "STC", "CMC" };
	// 8085 (00-38, step 8; LDHI/LDSI take a byte)
	private static final String[] extraNames = { "NOP", "DSUB", "ARHL", "RDEL", "RIM", "LDHI", "SIM", "LDSI" };
	private static final String[] breakNames = { "IM:0", "IM:1", "M1", "MR", "MW", "PC", "IN", "OT" };

	private final AbstractProcessor cpu;

	final TracingChannel codeReader; // 中継メモリ
	final TracingPort portReader; // 中継ポート

	// 命令実行前のレジスタ (PC, SP, A, F, B, C, D, E, H, L)
	final int[] regValues = new int[10];

	int interruptMask; // IM:0 / IM:1 のブレーク (bit 0/1)
	int position = -2; // -2: デバッガ未使用, -1: 実行中, 0以上: 停止位置(PC)
	private int limit = -1; // -2: 1命令で停止, -1: 制限なし, 0以上: 停止アドレス
	private int command; // 直前の停止要因 (bit n = breakNames[n])
	private boolean started, interruptEnabled;
	private int vector;
	private boolean trace;
	private String[] labels;

	Disassembler8080(AbstractProcessor cpu, AbstractChannel mem, PortAccess io) {
		this.cpu = cpu;
		codeReader = new TracingChannel(mem);
		portReader = new TracingPort(io);
	}

	/** Starts one traced step: clears the logs and hits of the previous one. */
	final void startInstruction(boolean enabled, int pendingVector) {
		codeReader.pos = 0;
		codeReader.changes = 0;
		portReader.changes = 0;
		portReader.lastIndex = -1;
		interruptEnabled = enabled;
		vector = pendingVector;
		started = true;
	}

	final void setLimit(int address) {
		limit = address;
		position = -1;
	}

	/** Leaves the debugger; the next setLimit sets the limit again. */
	final void setStopped(boolean stopped) {
		position = -2;
	}

	/**
	 * Ends a traced step: logs it when tracing, and stops at a break hit, at the limit address,
	 * after a single step, or when forced.
	 * @return true when the run stops here
	 */
	final boolean endInstruction(boolean force) {
		int hits = 0;
		final int pc = cpu.pc;
		if (started) {
			started = false;
			hits = codeReader.changes | portReader.changes | codeReader.pcMask[pc];
			if (vector >= 0) hits |= interruptMask & (vector < 0x100 ? 1 : 2);
			if (trace) AppUtil.println(traceLine());
		}
		if (!force && hits == 0 && limit != -2 && limit != pc) return false;
		command = hits;
		position = pc;
		return true;
	}

	final int getCommand() {
		return command;
	}

	final int getPosition() {
		return position;
	}

	final void setLabels(String[] labels) {
		this.labels = labels;
	}

	/** Names of ports [first, last] for the trace: page 0 = IN, otherwise OUT. */
	final void setLabelsAt(int page, int first, int last, String[] names) {
		final String[][] table = page == 0 ? portReader.readNames : portReader.writeNames;
		for (int i = first; i <= last; i++) table[i & 0xff] = names;
	}

	final void commit() {
		codeReader.changes = 0;
		portReader.changes = 0;
	}

	final void setTrace(boolean enabled) {
		AppUtil.logToggle("Debugger[TRACE]", enabled);
		trace = enabled;
	}

	/** AbstractProcessor.setRect has no caller. */
	final void setRect(int x, int y, int width, int height) {
	}

	/** Status text: the registers now and the cause of the last stop. */
	final String getPath() {
		final StringBuffer sb = new StringBuffer();
		if (labels != null && labels[0] != null) sb.append(labels[0]);
		appendRegisters(sb, cpu.pc, cpu.sp, cpu.regA, cpu.regF, cpu.regB, cpu.regC,
				cpu.regD, cpu.regE, cpu.regH, cpu.regL);
		sb.append(cpu.interruptEnable == 8 ? " EI" : " DI");
		if (cpu.halted) sb.append(" HALT");
		if (position >= 0 && command != 0) {
			if (labels != null && labels[1] != null) sb.append(labels[1]);
			sb.append(" BREAK");
			for (int i = 0; i < breakNames.length; i++)
				if ((command & 1 << i) != 0) sb.append(' ').append(breakNames[i]);
		}
		if (labels != null && labels[2] != null) sb.append(labels[2]);
		return sb.toString();
	}

	private String traceLine() {
		final StringBuffer sb = new StringBuffer();
		if (labels != null && labels[0] != null) sb.append(labels[0]);
		if (vector >= 0) {
			sb.append(AppUtil.toHexBytes(regValues[0], 2)).append(" : INT ").append(AppUtil.toHexBytes(vector, 2));
		} else {
			final int n = codeReader.pos;
			final int[] code = new int[3];
			codeReader.pos = 0;
			for (int i = 0; i < code.length; i++) code[i] = i < n ? codeReader.replay() : 0;
			codeReader.pos = n;
			disassembleOne(sb, code, 0, regValues[0], false);
		}
		while (sb.length() < 24) sb.append(' ');
		sb.append(' ');
		final int[] r = regValues;
		appendRegisters(sb, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]);
		sb.append(interruptEnabled ? " EI" : " DI");
		final int port = portReader.lastIndex;
		if (port >= 0) {
			final boolean in = codeReader.dataLog[0] == 0xdb;
			final String[] names = in ? portReader.readNames[port] : portReader.writeNames[port];
			sb.append(in ? " IN " : " OT ").append(AppUtil.toHexBytes(port, 1)).append('=')
					.append(AppUtil.toHexBytes(portReader.lastValue, 1));
			if (names != null && names.length > 0 && names[0] != null) sb.append(' ').append(names[0]);
		}
		if (labels != null && labels[2] != null) sb.append(labels[2]);
		return sb.toString();
	}

	private static void appendRegisters(StringBuffer sb, int pc, int sp, int a, int f, int b, int c, int d, int e,
			int h, int l) {
		sb.append("PC=").append(AppUtil.toHexBytes(pc, 2)).append(" SP=").append(AppUtil.toHexBytes(sp, 2))
				.append(" AF=").append(AppUtil.toHexBytes(a << 8 | f, 2)).append(" BC=")
				.append(AppUtil.toHexBytes(b << 8 | c, 2)).append(" DE=").append(AppUtil.toHexBytes(d << 8 | e, 2))
				.append(" HL=").append(AppUtil.toHexBytes(h << 8 | l, 2));
	}

	private static String hex(int value, int bytes) {
		final String s = AppUtil.toHexBytes(value, bytes);
		return (s.charAt(0) > '9' ? "0" : "") + s + "H";
	}

	/**
	 * Disassembles one 8080/8085 instruction at mem[offset] (CPU address baseAddr + offset).
	 * withBytes adds the code bytes column of the "addr : +0 +1 +2 +3 :" listing.
	 * @return the offset of the next instruction
	 */
	public static int disassembleOne(StringBuffer out, int[] mem, int offset, int baseAddr, boolean withBytes) {
		final int op = mem[offset] & 0xff;
		final int x = op >>> 6, y = op >>> 3 & 7, z = op & 7;
		String name, args = null;
		int length = 1; // 2: 1バイトのオペランド, 3: 2バイトのオペランド
		switch (x) {
		case 0:
			switch (z) {
			case 0:
				name = extraNames[y];
				if (y == 5 || y == 7) length = 2;
				break;
			case 1:
				name = (y & 1) == 0 ? "LXI" : "DAD";
				args = pairNames[y >>> 1];
				if ((y & 1) == 0) length = 3;
				break;
			case 2:
				if (y < 4) {
					name = (y & 1) == 0 ? "STAX" : "LDAX";
					args = pairNames[y >>> 1];
				} else {
					name = y == 4 ? "SHLD" : y == 5 ? "LHLD" : y == 6 ? "STA" : "LDA";
					length = 3;
				}
				break;
			case 3:
				name = (y & 1) == 0 ? "INX" : "DCX";
				args = pairNames[y >>> 1];
				break;
			case 4:
				name = "INR";
				args = regNames[y];
				break;
			case 5:
				name = "DCR";
				args = regNames[y];
				break;
			case 6:
				name = "MVI";
				args = regNames[y];
				length = 2;
				break;
			default:
				name = rotateNames[y];
				break;
			}
			break;
		case 1:
			if (op == 0x76) {
				name = "HLT";
			} else {
				name = "MOV";
				args = regNames[y] + "," + regNames[z];
			}
			break;
		case 2:
			name = aluNames[y];
			args = regNames[z];
			break;
		default:
			switch (z) {
			case 0:
				name = "R" + conditions[y];
				break;
			case 1:
				if ((y & 1) == 0) {
					name = "POP";
					args = stackNames[y >>> 1];
				} else {
					name = y == 1 ? "RET" : y == 3 ? "SHLX" : y == 5 ? "PCHL" : "SPHL";
				}
				break;
			case 2:
				name = "J" + conditions[y];
				length = 3;
				break;
			case 3:
				final String[] names = { "JMP", "RSTV", "OUT", "IN", "XTHL", "XCHG", "DI", "EI" };
				name = names[y];
				if (y == 0) length = 3;
				if (y == 2 || y == 3) length = 2;
				break;
			case 4:
				name = "C" + conditions[y];
				length = 3;
				break;
			case 5:
				if ((y & 1) == 0) {
					name = "PUSH";
					args = stackNames[y >>> 1];
				} else {
					name = y == 1 ? "CALL" : y == 3 ? "JNX5" : y == 5 ? "LHLX" : "JX5";
					if (y != 5) length = 3;
				}
				break;
			case 6:
				name = aluImmediates[y];
				length = 2;
				break;
			default:
				name = "RST";
				args = String.valueOf(y);
				break;
			}
			break;
		}
		if (offset + length > mem.length) {
			// 途中で切れる命令はデータとして扱う
			name = "DB";
			args = hex(op, 1);
			length = 1;
		} else if (length == 2) {
			args = (args == null ? "" : args + ",") + hex(mem[offset + 1] & 0xff, 1);
		} else if (length == 3) {
			args = (args == null ? "" : args + ",") + hex((mem[offset + 2] & 0xff) << 8 | mem[offset + 1] & 0xff, 2);
		}
		out.append(AppUtil.toHexBytes(baseAddr + offset & 0xffff, 2)).append(" : ");
		if (withBytes) {
			for (int i = 0; i < 4; i++)
				out.append(i < length ? AppUtil.toHexBytes(mem[offset + i] & 0xff, 1) + " " : "   ");
			out.append(": ");
		}
		out.append(name);
		if (args != null) {
			for (int i = name.length(); i < 5; i++) out.append(' ');
			out.append(args);
		}
		return offset + length;
	}
}
