/*
 * Assembles Intel 8080 instructions written in Zilog-style syntax by table lookup. findDirective
 * turns a mnemonic into an instruction-type code. encodeOpcode maps that code either to one fixed
 * byte through emitBytes or to one of the static candidate tables, which it hands to
 * encodeByPattern. findOperandCode gives each operand text the numeric code that the table rows
 * are written in: registers B to A as 0 to 7 with (HL) as 6, pairs BC/DE/HL/SP/AF as 16 to 20,
 * conditions as 32 to 39, and marker values such as 0x20000 for a bracketed address. Each row
 * holds an opcode, a second column that is 0 throughout, then the expected operand codes, so the
 * tables and findOperandCode must stay in step.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import java.io.IOException;

/**
 * 8080mnemonics.<br>
 * 添え字付き指令は z80 (Zilog) と同様の書式とする。<br>
 */
public class Intel8080Mnemonic extends Assembler {

	/**  LD/ST命令のオペコード候補
	 *  {opcode, 0, operand1, operand2}
	 */
	private static final int ldRegisterOps[][] = {
		// LD r,r'
		{0x40,  0,	0,	0}, //LD B,B
		{0x41,  0,	0,	1}, //LD B,C
		{0x42,  0,	0,	2}, //LD B,D
		{0x43,  0,	0,	3}, //LD B,E
		{0x44,  0,	0,	4}, //LD B,H
		{0x45,  0,	0,	5}, //LD B,L
		{0x46,  0,	0,	6}, //LD B,(HL)
		{0x47,  0,	0,	7}, //LD B,A
		// LD r,n
		{0x06,  0,	0, 0x50000},
		// LD C,r'
		{0x48,  0,	1,	0}, //LD C,B
		{0x49,  0,	1,	1}, //LD C,C
		{0x4a,  0,	1,	2}, //LD C,D
		{0x4b,  0,	1,	3}, //LD C,E
		{0x4c,  0,	1,	4}, //LD C,H
		{0x4d,  0,	1,	5}, //LD C,L
		{0x4e,  0,	1,	6}, //LD C,(HL)
		{0x4f,  0,	1,	7}, //LD C,A
		{0x0e,  0,	1, 0x50000},	//LD C,n
		// LD D,r'
		{0x50,  0,	2,	0}, //LD D,B
		{0x51,  0,	2,	1}, //LD D,C
		{0x52,  0,	2,	2}, //LD D,D
		{0x53,  0,	2,	3}, //LD D,E
		{0x54,  0,	2,	4}, //LD D,H
		{0x55,  0,	2,	5}, //LD D,L
		{0x56,  0,	2,	6}, //LD D,(HL)
		{0x57,  0,	2,	7}, //LD D,A
		{0x16,  0,	2, 0x50000},	//LD D,n
		// LD E,r'
		{0x58,  0,	3,	0}, //LD E,B
		{0x59,  0,	3,	1}, //LD E,C
		{0x5a,  0,	3,	2}, //LD E,D
		{0x5b,  0,	3,	3}, //LD E,E
		{0x5c,  0,	3,	4}, //LD E,H
		{0x5d,  0,	3,	5}, //LD E,L
		{0x5e,  0,	3,	6}, //LD E,(HL)
		{0x5f,  0,	3,	7}, //LD E,A
		{0x1e,  0,	3, 0x50000},	//LD E,n
		// LD H,r'
		{0x60,  0,	4,	0}, //LD H,B
		{0x61,  0,	4,	1}, //LD H,C
		{0x62,  0,	4,	2}, //LD H,D
		{0x63,  0,	4,	3}, //LD H,E
		{0x64,  0,	4,	4}, //LD H,H
		{0x65,  0,	4,	5}, //LD H,L
		{0x66,  0,	4,	6}, //LD H,(HL)
		{0x67,  0,	4,	7}, //LD H,A
		{0x26,  0,	4, 0x50000},	//LD H,n
		// LD L,r'
		{0x68,  0,	5,	0}, //LD L,B
		{0x69,  0,	5,	1}, //LD L,C
		{0x6a,  0,	5,	2}, //LD L,D
		{0x6b,  0,	5,	3}, //LD L,E
		{0x6c,  0,	5,	4}, //LD L,H
		{0x6d,  0,	5,	5}, //LD L,L
		{0x6e,  0,	5,	6}, //LD L,(HL)
		{0x6f,  0,	5,	7}, //LD L,A
		{0x2e,  0,	5, 0x50000},	//LD L,n
		// LD (HL),r
		{0x70,  0,	6,	0}, //LD (HL),B
		{0x71,  0,	6,	1}, //LD (HL),C
		{0x72,  0,	6,	2}, //LD (HL),D
		{0x73,  0,	6,	3}, //LD (HL),E
		{0x74,  0,	6,	4}, //LD (HL),H
		{0x75,  0,	6,	5}, //LD (HL),L
		{0x77,  0,	6,	7}, //LD (HL),A
		{0x36,  0,	6, 0x50000},	//LD (HL),n
		// LD A,r'
		{0x78,  0,	7,	0}, //LD A,B
		{0x79,  0,	7,	1}, //LD A,C
		{0x7a,  0,	7,	2}, //LD A,D
		{0x7b,  0,	7,	3}, //LD A,E
		{0x7c,  0,	7,	4}, //LD A,H
		{0x7d,  0,	7,	5}, //LD A,L
		{0x7e,  0,	7,	6}, //LD A,(HL)
		{0x7f,  0,	7,	7}, //LD A,A
		{0x3e,  0,	7, 0x50000},	//LD A,n
		{0x3a,  0, 7, 0x20000}, // LD A,(nn)
		{0x0a,  0, 7, 11},	//LD A,(BC)
		{0x1a,  0, 7, 12},	//LD A,(DE)
		{0x32,  0, 0x20000, 7}, //LD (nn),A
		{0x02,  0, 11, 7},	//LD (BC),A
		{0x12,  0, 12, 7},	//LD (DE),A
		// LD dd,nn
		{0x01,  0, 16, 0x60000 },	//LD BC,nn
		{0x11,  0, 17, 0x60000 },	//LD DE,nn
		{0x21,  0, 18, 0x60000 },	//LD HL,nn
		{0x31,  0, 19, 0x60000 },	//LD SP,nn
		{0x2a,  0, 18, 0x20000 },  // LD HL,(nn)
		{0x22,  0, 0x20000, 18 },  // LD (nn),HL
		{0xf9,  0, 19, 18 },  // LD SP,HL
	};
	/** ADD/ADC命令のオペコード候補
	 */
	private static final int[][]
	addAOps = {
		//  ADD A,r
		{0x80,	0, 7, 0 },
		{0x81,	0, 7, 1 },
		{0x82,	0, 7, 2 },
		{0x83,	0, 7, 3 },
		{0x84,	0, 7, 4 },
		{0x85,	0, 7, 5 },
		{0x86,	0, 7, 6 },
		{0x87,	0, 7, 7 },
		{0xc6,	0, 7, 0x50000 },
		// ADD HL,rr
		{0x09,  0, 18, 16},
		{0x19,  0, 18, 17},
		{0x29,  0, 18, 18},
		{0x39,  0, 18, 19},
	}, adcAOps = {
		//  ADC A,r
		{0x88,	0, 7, 0 },
		{0x89,	0, 7, 1 },
		{0x8a,	0, 7, 2 },
		{0x8b,	0, 7, 3 },
		{0x8c,	0, 7, 4 },
		{0x8d,	0, 7, 5 },
		{0x8e,	0, 7, 6 },
		{0x8f,	0, 7, 7 },
		{0xce,	0, 7, 0x50000 },
	};
	/*   SUB/SBC命令のオペコード候補
	 */
	private static final int[][]
	subOps = {
		{0x90, 	0, 0 },
		{0x91, 	0, 1 },
		{0x92, 	0, 2 },
		{0x93, 	0, 3 },
		{0x94, 	0, 4 },
		{0x95, 	0, 5 },
		{0x96, 	0, 6 },
		{0x97, 	0, 7 },
		{0xd6, 	0, 0x50000 },
	}, sbcAOps = {
		//  SBC A,r
		{0x98,	0, 7, 0 },
		{0x99,	0, 7, 1 },
		{0x9a,	0, 7, 2 },
		{0x9b,	0, 7, 3 },
		{0x9c,	0, 7, 4 },
		{0x9d,	0, 7, 5 },
		{0x9e,	0, 7, 6 },
		{0x9f,	0, 7, 7 },
		{0xde,	0, 7, 0x50000 },
	};
	/**  AND/OR/XOR命令のオペコード候補
	 */
	private static final int[][]
	andOps = {
		{0xa0, 	0, 0 },
		{0xa1, 	0, 1 },
		{0xa2, 	0, 2 },
		{0xa3, 	0, 3 },
		{0xa4, 	0, 4 },
		{0xa5, 	0, 5 },
		{0xa6, 	0, 6 },
		{0xa7, 	0, 7 },
		{0xe6, 	0, 0x50000 },
	}, xorOps = {
		{0xa8, 	0, 0 },
		{0xa9, 	0, 1 },
		{0xaa, 	0, 2 },
		{0xab, 	0, 3 },
		{0xac, 	0, 4 },
		{0xad, 	0, 5 },
		{0xae, 	0, 6 },
		{0xaf, 	0, 7 },
		{0xee, 	0, 0x50000 },
	}, orOps = {
		{0xb0, 	0, 0 },
		{0xb1, 	0, 1 },
		{0xb2, 	0, 2 },
		{0xb3, 	0, 3 },
		{0xb4, 	0, 4 },
		{0xb5, 	0, 5 },
		{0xb6, 	0, 6 }, // OR (HL)
		{0xb7, 	0, 7 },
		{0xf6, 	0, 0x50000 }, // OR ff
	};
	/**  CP命令のオペコード候補
	 */
	private static final int[][]
	cpOps = {
		{0xb8, 	0, 0 },
		{0xb9, 	0, 1 },
		{0xba, 	0, 2 },
		{0xbb, 	0, 3 },
		{0xbc, 	0, 4 },
		{0xbd, 	0, 5 },
		{0xbe, 	0, 6 },
		{0xbf, 	0, 7 },
		{0xfe, 	0, 0x50000 },
	};
	/**  INC/DEC命令のオペコード候補
	 */
	private static final int[][]
	// op, 0, opr1
	incOps = {
		{0x04, 	0, 0 },
		{0x0c, 	0, 1 },
		{0x14, 	0, 2 },
		{0x1c, 	0, 3 },
		{0x24, 	0, 4 },
		{0x2c, 	0, 5 },
		{0x34, 	0, 6 },
		{0x3c, 	0, 7 },
		{0x03, 	0, 16 },
		{0x13, 	0, 17 },
		{0x23, 	0, 18 },
		{0x33, 	0, 19 },
	}
	, decOps = {
		{0x05, 	0, 0 },
		{0x0d, 	0, 1 },
		{0x15, 	0, 2 },
		{0x1d, 	0, 3 },
		{0x25, 	0, 4 },
		{0x2d, 	0, 5 },
		{0x35, 	0, 6 },
		{0x3d, 	0, 7 },
		{0x0b, 	0, 16 },
		{0x1b, 	0, 17 },
		{0x2b, 	0, 18 },
		{0x3b, 	0, 19 },
	};
	/**  RET/JP/CALL 各cc命令のオペコード候補
	 */
	private static final int[][]
	retCondOps = {
		{0xc9, 0},
		{0xc0, 0, 32 },
		{0xc8, 0, 33 },
		{0xd0, 0, 34 },
		{0xd8, 0, 1 },
		{0xe0, 0, 36 },
		{0xe8, 0, 37 },
		{0xf0, 0, 38 },
		{0xf8, 0, 39 },
	}, jpCondOps = {
		{0xc3, 0, 0x60000 },
		{0xc2, 0, 32, 0x60000 },
		{0xca, 0, 33, 0x60000 },
		{0xd2, 0, 34, 0x60000 },
		{0xda, 0, 1, 0x60000 },
		{0xe2, 0, 36, 0x60000 },
		{0xea, 0, 37, 0x60000 },
		{0xf2, 0, 38, 0x60000 },
		{0xfa, 0, 39, 0x60000 },
		{0xe9, 0, 6 },	// JP (HL)
	}, callCondOps = {
		{0xcd, 0, 0x60000 },
		{0xc4, 0, 32, 0x60000 },
		{0xcc, 0, 33, 0x60000 },
		{0xd4, 0, 34, 0x60000 },
		{0xdc, 0, 1, 0x60000 },
		{0xe4, 0, 36, 0x60000 },
		{0xec, 0, 37, 0x60000 },
		{0xf4, 0, 38, 0x60000 },
		{0xfc, 0, 39, 0x60000 },
	};
	/**  POP/PUSH cc命令のオペコード候補
	 */
	private static final int[][]
	popOps = {
		{0xc1,  0, 16 },
		{0xd1,  0, 17 },
		{0xe1,  0, 18 },
		{0xf1,  0, 20 },
	}, pushOps = {
		{0xc5,  0, 16 },
		{0xd5,  0, 17 },
		{0xe5,  0, 18 },
		{0xf5,  0, 20 },
	};
	/* IN/OUT命令のオペコード候補
	 */
	private static final int[][]
	inOps = {
		{0xdb,  0, 7, 0xa0000 }
	}, outOps = {
		{0xd3,  0, 0xa0000, 7 }
	};
	/**  EX命令のオペコード候補
	 */
	private static final int[][]
	exOps = {
		{0xe3,  0, 13, 18 },
		{0xeb,  0, 17, 18 },
	};
	/**  RST命令のオペコード候補
	 */
	private static final int rstOps[][] = {
		{0xc7,  0, 0x90000},
		{0xcf,  0, 0x90008},
		{0xd7,  0, 0x90010},
		{0xdf,  0, 0x90018},
		{0xe7,  0, 0x90020},
		{0xef,  0, 0x90028},
		{0xf7,  0, 0x90030},
		{0xff,  0, 0x90038},
	};
	/**  8080識別コード
	 */
	public String[] getVersion() {
		// The parent's version lines are kept in order and one line for this instruction set is
		// appended, so a subclass that calls this in turn ends up with every level's line.
		String ver[] = super.getVersion();
		String[] ret = new String[ver.length + 1];
		for (int i = 0; i < ver.length;  ++i) {
			ret[i] = ver[i];
		}
		ret[ver.length] = " + 8080 - ZilogMnemonic : Rev.1";
		return ret;
	}
	/**  mnemonicから命令種別コードを求める
	 *   該当しない場合は -1
	 */
	@Override
	protected int findDirective(String mnemonic) {
		// The comparisons are exact and case-sensitive, so a lower-case "ld" gets -1 here unless
		// it was upper-cased earlier, unlike operands, which findOperandCode upper-cases itself.
		// The returned number is the key that encodeOpcode switches on, so a new mnemonic needs a
		// matching case there. Codes 0 to 32 are used here and the 8085 subclass continues from
		// 33.
		if (mnemonic.equals("NOP")) return  0;
		if (mnemonic.equals("LD")) return  1;
		if (mnemonic.equals("ADD")) return  2;
		if (mnemonic.equals("ADC")) return  3;
		if (mnemonic.equals("SUB")) return  4;
		if (mnemonic.equals("SBC")) return  5;
		if (mnemonic.equals("AND")) return  6;
		if (mnemonic.equals("XOR")) return  7;
		if (mnemonic.equals("OR")) return  8;
		if (mnemonic.equals("CP")) return  9;
		if (mnemonic.equals("INC")) return  10;
		if (mnemonic.equals("DEC")) return  11;
		if (mnemonic.equals("RLCA")) return  12;
		if (mnemonic.equals("RRCA")) return  13;
		if (mnemonic.equals("RLA")) return  14;
		if (mnemonic.equals("RRA")) return  15;
		if (mnemonic.equals("RET")) return  16;
		if (mnemonic.equals("JP")) return  17;
		if (mnemonic.equals("CALL")) return  18;
		if (mnemonic.equals("POP")) return  19;
		if (mnemonic.equals("PUSH")) return  20;
		if (mnemonic.equals("IN")) return  21;
		if (mnemonic.equals("OUT")) return  22;
		if (mnemonic.equals("DAA")) return  23;
		if (mnemonic.equals("CPL")) return  24;
		if (mnemonic.equals("SCF")) return  25;
		if (mnemonic.equals("CCF")) return  26;
		if (mnemonic.equals("EXX")) return  27;
		if (mnemonic.equals("EX")) return  28;
		if (mnemonic.equals("HALT")) return  29;
		if (mnemonic.equals("DI")) return  30;
		if (mnemonic.equals("EI")) return  31;
		if (mnemonic.equals("RST")) return  32;
		// -1 means no match, which the 8085 subclass checks before trying its own mnemonics.
		return -1;
	}
	/**  引数部のイメージと命令コードの組合せ(ITCに対して)
	 *  候補から命令コード(と引数分の数値)を求める
	 */
	@Override
	protected boolean encodeOpcode(int itc) throws AppException, IOException {
		// Mnemonics without operands emit a single fixed byte; every other mnemonic passes its
		// candidate table to encodeByPattern, and the switch returns that call's result directly.
		switch (itc) {
		case 0: return emitBytes(0x00);
		case 1: return encodeByPattern(ldRegisterOps);
		// The ADD table also holds the ADD HL,rr rows, HL (18) with BC/DE/HL/SP (16 to 19),
		// whereas ADC and SBC only have A-based rows.
		case 2: return encodeByPattern(addAOps);
		case 3: return encodeByPattern(adcAOps);
		// SUB, AND, XOR, OR and CP rows have a single operand column with A implied, while ADD,
		// ADC and SBC name A (7) explicitly as the first operand.
		case 4: return encodeByPattern(subOps);
		case 5: return encodeByPattern(sbcAOps);
		case 6: return encodeByPattern(andOps);
		case 7: return encodeByPattern(xorOps);
		case 8:  return encodeByPattern(orOps);
		case 9:  return encodeByPattern(cpOps);
		case 10:  return encodeByPattern(incOps);
		case 11:  return encodeByPattern(decOps);
		case 12: return emitBytes(0x07);
		case 13: return emitBytes(0x0f);
		case 14: return emitBytes(0x17);
		case 15:  return emitBytes(0x1f);
		// RET, JP and CALL tables put the unconditional form first, with one operand column fewer.
		// Their carry-condition rows use 1, not a code in the 32 range, because findOperandCode
		// matches "C" as register C before it reaches the condition names.
		case 16: return encodeByPattern(retCondOps);
		case 17: return encodeByPattern(jpCondOps);
		case 18: return encodeByPattern(callCondOps);
		case 19: return encodeByPattern(popOps);
		case 20: return encodeByPattern(pushOps);
		case 21: return encodeByPattern(inOps);
		case 22: return encodeByPattern(outOps);
		case 23: return emitBytes(0x27);
		case 24: return emitBytes(0x2f);
		case 25: return emitBytes(0x37);
		case 26: return emitBytes(0x3f);
		// EXX is Z80 only: D9h is another RET on the 8080 and SHLX on the 8085
		case 27: throw new AppException("Illegal Operation");
		// EX has only two rows: (SP) (13) with HL (18), and DE (17) with HL.
		case 28: return encodeByPattern(exOps);
		case 29: return emitBytes(0x76);
		case 30: return emitBytes(0xf3);
		case 31: return emitBytes(0xfb);
		// RST rows carry 0x90000 plus a low part stepping 0x00, 0x08 … 0x38 in step with the
		// opcode stepping 0xc7, 0xcf … 0xff.
		case 32: return encodeByPattern(rstOps);
		default: ;
		}
		// Any code outside 0 to 32 returns false, so an overriding subclass can fall through to
		// its own switch.
		return false;
	}
	/**
	 * パラメータに対するオペランドコードを求める
	 */
	protected final int findOperandCode(final String operand_) {
		// A null operand yields 0xff0000, a code that appears in none of this class's tables.
		if (operand_ == null) {
			return 0xff0000;
		}

		// Upper-casing makes register and condition names case-insensitive ("hl" gives 18 like
		// "HL"), but spelling must otherwise be exact: "( HL )" with spaces matches nothing.
		final String operand = operand_.toUpperCase();
		// レジスタパラメーター(大文字表記)
		if (operand.equals("B")) return 0;
		if (operand.equals("C")) return 1;
		if (operand.equals("D")) return 2;
		if (operand.equals("E")) return 3;
		if (operand.equals("H")) return 4;
		if (operand.equals("L")) return 5;
		// Bracketed register forms are caught here by name, so "(HL)", "(BC)", "(DE)" and "(SP)"
		// never reach the indirect-address parse below and never become 0x20000.
		if (operand.equals("(HL)")) return 6;
		if (operand.equals("A")) return 7;
		if (operand.equals("F")) return 8;
		if (operand.equals("I")) return 9;
		if (operand.equals("R")) return 10;
		if (operand.equals("(BC)")) return 11;
		if (operand.equals("(DE)")) return 12;
		if (operand.equals("(SP)")) return 13;
		if (operand.equals("(AF)")) return 14;
		if (operand.equals("(C)")) return 15;
		if (operand.equals("BC")) return 16;
		if (operand.equals("DE")) return 17;
		if (operand.equals("HL")) return 18;
		if (operand.equals("SP")) return 19;
		if (operand.equals("AF")) return 20;
		if (operand.equals("AF'")) return 21;
		// 35 is never returned: a carry condition written "C" already returned 1 as the register
		// above.
		if (operand.equals("NZ")) return 32;
		if (operand.equals("Z")) return 33;
		if (operand.equals("NC")) return 34;
		if (operand.equals("PO")) return 36;
		if (operand.equals("PE")) return 37;
		if (operand.equals("P")) return 38;
		if (operand.equals("M")) return 39;

		// パラメータ解析:間接アドレッシング指示式かどうか
		boolean isIndirect = false;
		// Only text starting with '(' can be indirect. The loop tracks nesting depth in nTerm and
		// stops at the ')' that closes the opening '('; the operand counts as indirect only if
		// that ')' is the last character. For "(BUF+(2*N))" the inner '(' raises the depth to 2,
		// its ')' lowers it to 1, and the final ')' closes depth 1 at the end, so it is indirect.
		// For "(A)+(B)" the first ')' at index 2 closes depth 1 but is not last, so it is not. An
		// empty string reaches charAt(0) and throws StringIndexOutOfBoundsException.
		if (operand.charAt(0) == '(') {
			// (hoge)
			int i, nTerm, nLen;
			for (i = 1, nTerm = 1, nLen = operand.length(); i < nLen; ++i) {
				switch (operand.charAt(i)) {
					case '(':
						nTerm++;
						break;

					case ')':
						if (nTerm == 1) {
							// 先頭の '(' に対応する ')' が末尾にあるか
							isIndirect = (i == (nLen - 1));
							// Setting i to nLen ends the for loop, because the break that follows
							// only leaves the switch.
							i = nLen;  // break loop
							break;
						}
						nTerm--;
						break;
				}
			}
		}
		// If no closing ')' is found at all, as in "(X", isIndirect stays false.
		if (isIndirect){
			// indirect adressing(間接アドレッシング)
			// ex. LD A,(nn), LD (nn),HL
			// The inner text is cut from operand_ rather than the upper-cased copy, so the symbol
			// keeps its original case: "(buf)" hands "buf" to resolveSymbol together with 0x20000,
			// the code that rows such as LD A,(nn) and LD HL,(nn) carry.
			return resolveSymbol(operand_.substring(1, operand.length() - 1), 0x20000);
		}
		// Any other text, including a bracket group that does not close at the very end, yields
		// 0x10000 without being evaluated here.
		return 0x10000;//normal address
	}

}
