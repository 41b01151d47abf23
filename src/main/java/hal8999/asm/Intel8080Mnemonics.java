/*
 * Turns Intel 8080 assembly mnemonics and operands into machine code for the inherited assembler.
 * findDirective maps a mnemonic string to an index from 0 to 77. encodeOpcode switches on that
 * same index and takes one of two paths. For instructions without operands it emits one fixed
 * byte. For the rest it hands a static operand template table to the inherited encodeByPattern.
 * findOperandCode turns operand text into the integer codes that appear in those tables, so the
 * index numbering and the operand codes are the contracts that tie the three methods together and
 * that a subclass must continue from.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import java.io.IOException;

/**
 * * [i8080用Intelニーモニック] ニーモニック解析モジュール
 * @see #findDirective(String)
 */
public class Intel8080Mnemonics extends Assembler {
	/*
		template definitions
	*/
  private static final int[][] movTable=new int[][]{	// MOV r1,r2
		{0x40,0,0,0},
		{0x41,0,0,1},
		{0x42,0,0,2},
		{0x43,0,0,3},
		{0x44,0,0,4},
		{0x45,0,0,5},
		{0x46,0,0,6},
		{0x47,0,0,7},
		{0x48,0,1,0},		//0x1-->1
		{0x49,0,1,1},
		{0x4a,0,1,2},
		{0x4b,0,1,3},
		{0x4c,0,1,4},
		{0x4d,0,1,5},
		{0x4e,0,1,6},
		{0x4f,0,1,7},
		{0x50,0,2,0},		//0x2-->10
		{0x51,0,2,1},
		{0x52,0,2,2},
		{0x53,0,2,3},
		{0x54,0,2,4},
		{0x55,0,2,5},
		{0x56,0,2,6},
		{0x57,0,2,7},
		{0x58,0,3,0},		//0x3-->11
		{0x59,0,3,1},
		{0x5a,0,3,2},
		{0x5b,0,3,3},
		{0x5c,0,3,4},
		{0x5d,0,3,5},
		{0x5e,0,3,6},
		{0x5f,0,3,7},
		{0x60,0,4,0},		//0x4-->12
		{0x61,0,4,1},
		{0x62,0,4,2},
		{0x63,0,4,3},
		{0x64,0,4,4},
		{0x65,0,4,5},
		{0x66,0,4,6},
		{0x67,0,4,7},
		{0x68,0,5,0},		//0x5-->13
		{0x69,0,5,1},
		{0x6a,0,5,2},
		{0x6b,0,5,3},
		{0x6c,0,5,4},
		{0x6d,0,5,5},
		{0x6e,0,5,6},
		{0x6f,0,5,7},
		{0x70,0,6,0},		//0x6-->14
		{0x71,0,6,1},
		{0x72,0,6,2},
		{0x73,0,6,3},
		{0x74,0,6,4},
		{0x75,0,6,5},
		{0x77,0,6,7},
		{0x78,0,7,0},		//0x7-->15
		{0x79,0,7,1},
		{0x7a,0,7,2},
		{0x7b,0,7,3},
		{0x7c,0,7,4},
		{0x7d,0,7,5},
		{0x7e,0,7,6},
		{0x7f,0,7,7}
		};
	/**
	 * Each row's first value is 0x06 + 8 * register code, for example MVI A with code 7 gives 0x06
	 * + 56 = 0x3e. All rows share the same last column, so only the register column tells them
	 * apart.
	 */
	private static final int[][] mviTable=new int[][]{	// MVI r,n -> r=n
		{0x06,0,0,0x50000},
		{0x0e,0,1,0x50000},
		{0x16,0,2,0x50000},
		{0x1e,0,3,0x50000},
		{0x26,0,4,0x50000},
		{0x2e,0,5,0x50000},
		{0x36,0,6,0x50000},
		{0x3e,0,7,0x50000} 
		};
	/**
	 * Rows with three columns carry no register column: opcode, 0, then the operand entry. LDA,
	 * STA, LHLD and SHLD all share the same last-column value as the jump and call tables.
	 */
	private static final int[][] ldaTable=new int[][]{	// LDA nn -> a=[nn]
		{0x3a,0,0x60000}
		};
	/**
	 * Only the B pair (code 0) and the D pair (code 2) have rows, so LDAX H or LDAX SP matches no
	 * template here.
	 */
	private static final int[][] ldaxTable=new int[][]{	// LDAX x -> a=[x]
		{0xa,0,0},				// LDAX B
		{0x1a,0,2}					// LDAX D
		};
	private static final int[][] staTable=new int[][]{	// STA nn -> [nn]=a
		{0x32,0,0x60000}
		};
	private static final int[][] staxTable=new int[][]{	// STAX x -> [x]=a
		{0x2,0,0},				// STAX B
		{0x12,0,2}					// STAX D
		};
	/**
	 * Register pairs are named by the code of their first register (B=0, D=2, H=4), and 19 equals
	 * SP (0x13). The opcode steps by 0x10 per pair: 0x01, 0x11, 0x21, 0x31.
	 */
	private static final int[][] lxiTable=new int[][]{	// LXI -> l* -> *N
		{0x01,0,0,0x60000},
		{0x11,0,2,0x60000},
		{0x21,0,4,0x60000},
		{0x31,0,19,0x60000}
		};
	private static final int[][] lhldTable=new int[][]{	// LHLD -> [N] -> HL
		{0x2a,0,0x60000}
		};
	private static final int[][] shldTable=new int[][]{	// SHLD -> HL -> [N]
		{0x22,0,0x60000}
		};
	/**
	 * Register-operand ALU rows follow 0x80 + register code, for example ADD M is 0x80 + 6 = 0x86.
	 * ADC, SUB, SBB, ANA, XRA, ORA and CMP below repeat the pattern from bases 0x88, 0x90, 0x98,
	 * 0xa0, 0xa8, 0xb0 and 0xb8.
	 */
	private static final int[][] addTable=new int[][]{	// ADD
		{0x80,0,0},
		{0x81,0,1},
		{0x82,0,2},
		{0x83,0,3},
		{0x84,0,4},
		{0x85,0,5},
		{0x86,0,6},
		{0x87,0,7}
		};
	/**
	 * The immediate ALU forms (ADI, ACI, SUI, SBI, ANI, XRI, ORI, CPI) each have one row whose
	 * last column matches MVI's, not LDA's.
	 */
	private static final int[][] adiTable=new int[][]{	// ADI
		{0xc6,0,0x50000}	// OP16指定
		};
	/**
	 * Uses the same pair codes as LXI, including 19 for SP. The opcode again rises by 0x10 per
	 * pair.
	 */
	private static final int[][] dadTable=new int[][]{	// DAD
		{0x9,0,0},				// DAD B
		{0x19,0,2},					// DAD D
		{0x29,0,4},					// DAD H
		{0x39,0,19}					// DAD SP
		};
	private static final int[][] adcTable=new int[][]{	// ADC
		{0x88,0,0},
		{0x89,0,1},
		{0x8a,0,2},
		{0x8b,0,3},
		{0x8c,0,4},
		{0x8d,0,5},
		{0x8e,0,6},
		{0x8f,0,7}
		};
	private static final int[][] aciTable=new int[][]{	// ACI
		{0xce,0,0x50000}	// OP16指定
		};
	private static final int[][] subTable=new int[][]{	// SUB
		{0x90,0,0},
		{0x91,0,1},
		{0x92,0,2},
		{0x93,0,3},
		{0x94,0,4},
		{0x95,0,5},
		{0x96,0,6},
		{0x97,0,7}
		};
	private static final int[][] suiTable=new int[][]{	// SUI
		{0xd6,0,0x50000}	// OP16指定
		};
	private static final int[][] sbbTable=new int[][]{	// SBB
		{0x98,0,0},
		{0x99,0,1},
		{0x9a,0,2},
		{0x9b,0,3},
		{0x9c,0,4},
		{0x9d,0,5},
		{0x9e,0,6},
		{0x9f,0,7}
		};
	private static final int[][] sbiTable=new int[][]{	// SBI
		{0xde,0,0x50000}	// OP16指定
		};
	private static final int[][] anaTable=new int[][]{	// ANA
		{0xa0,0,0},
		{0xa1,0,1},
		{0xa2,0,2},
		{0xa3,0,3},
		{0xa4,0,4},
		{0xa5,0,5},
		{0xa6,0,6},
		{0xa7,0,7}
		};
	private static final int[][] aniTable=new int[][]{	// ANI
		{0xe6,0,0x50000}	// OP16指定
		};
	private static final int[][] xraTable=new int[][]{	// XRA
		{0xa8,0,0},
		{0xa9,0,1},
		{0xaa,0,2},
		{0xab,0,3},
		{0xac,0,4},
		{0xad,0,5},
		{0xae,0,6},
		{0xaf,0,7}
		};
	private static final int[][] xriTable=new int[][]{	// XRI
		{0xee,0,0x50000}	// OP16指定
		};
	private static final int[][] oraTable=new int[][]{	// ORA
		{0xb0,0,0},
		{0xb1,0,1},
		{0xb2,0,2},
		{0xb3,0,3},
		{0xb4,0,4},
		{0xb5,0,5},
		{0xb6,0,6},
		{0xb7,0,7}
		};
	private static final int[][] oriTable=new int[][]{	// ORI
		{0xf6,0,0x50000}	// OP16指定
		};
	private static final int[][] cmpTable=new int[][]{	// CMP
		{0xb8,0,0},
		{0xb9,0,1},
		{0xba,0,2},
		{0xbb,0,3},
		{0xbc,0,4},
		{0xbd,0,5},
		{0xbe,0,6},
		{0xbf,0,7}
		};
	private static final int[][] cpiTable=new int[][]{	// CPI
		{0xfe,0,0x50000}	// OP16指定
		};
	/**
	 * The opcode is 0x04 + 8 * register code, for example INR A is 0x04 + 56 = 0x3c. DCR below
	 * uses base 0x05 in the same way.
	 */
	private static final int[][] inrTable=new int[][]{	// INR r
		{0x4,0,0},
		{0xc,0,1},
		{0x14,0,2},
		{0x1c,0,3},
		{0x24,0,4},
		{0x2c,0,5},
		{0x34,0,6},
		{0x3c,0,7}
		};
	/**
	 * INX and DCX take pair codes like LXI, and their opcodes step by 0x10 from 0x03 and 0x0b.
	 */
	private static final int[][] inxTable=new int[][]{	// INX rh
		{0x3,0,0},
		{0x13,0,2},
		{0x23,0,4},
		{0x33,0,19}
		};
	private static final int[][] dcrTable=new int[][]{	// DCR r
		{0x5,0,0},
		{0xd,0,1},
		{0x15,0,2},
		{0x1d,0,3},
		{0x25,0,4},
		{0x2d,0,5},
		{0x35,0,6},
		{0x3d,0,7}
		};
	private static final int[][] dcxTable=new int[][]{	// DCX rh
		{0xb,0,0},
		{0x1b,0,2},
		{0x2b,0,4},
		{0x3b,0,19}
		};
	/**
	 * All conditional and unconditional jumps and calls are one-row tables with the same last
	 * column as LDA and LXI. Only the opcode differs.
	 */
	private static final int[][] jmpTable=new int[][]{	// JMP n
		{0xc3,0,0x60000}	// OP16指定
		};
	private static final int[][] jnzTable=new int[][]{	// JNZ n
		{0xc2,0,0x60000}	// OP16指定
		};
	private static final int[][] jzTable=new int[][]{	// JZ n
		{0xca,0,0x60000}	// OP16指定
		};
	private static final int[][] jncTable=new int[][]{	// JNC n
		{0xd2,0,0x60000}	// OP16指定
		};
	private static final int[][] jcTable=new int[][]{	// JC n
		{0xda,0,0x60000}	// OP16指定
		};
	private static final int[][] jpoTable=new int[][]{	// JPO n
		{0xe2,0,0x60000}	// OP16指定
		};
	private static final int[][] jpeTable=new int[][]{	// JPE n
		{0xea,0,0x60000}	// OP16指定
		};
	private static final int[][] jpTable=new int[][]{	// JP n
		{0xf2,0,0x60000}	// OP16指定
		};
	private static final int[][] jmTable=new int[][]{	// JM n
		{0xfa,0,0x60000}	// OP16指定
		};
	private static final int[][] callTable=new int[][]{	// CALL n
		{0xcd,0,0x60000}	// OP16指定
		};
	private static final int[][] cnzTable=new int[][]{	// CNZ n
		{0xc4,0,0x60000}	// OP16指定
		};
	private static final int[][] czTable=new int[][]{	// CZ n
		{0xcc,0,0x60000}	// OP16指定
		};
	private static final int[][] cncTable=new int[][]{	// CNC n
		{0xd4,0,0x60000}	// OP16指定
		};
	private static final int[][] ccTable=new int[][]{	// CC n
		{0xdc,0,0x60000}	// OP16指定
		};
	private static final int[][] cpoTable=new int[][]{	// CPO n
		{0xe4,0,0x60000}	// OP16指定
		};
	private static final int[][] cpeTable=new int[][]{	// CPE n
		{0xec,0,0x60000}	// OP16指定
		};
	private static final int[][] cpTable=new int[][]{	// CP n
		{0xf4,0,0x60000}	// OP16指定
		};
	private static final int[][] cmTable=new int[][]{	// CM n
		{0xfc,0,0x60000}	// OP16指定
		};
	/**
	 * PUSH and POP use 20, which is PSW (0x14), in the slot where the LXI-style tables use 19 for
	 * SP. So SP has no row here.
	 */
	private static final int[][] popTable=new int[][]{	// POP
		{0xc1,0,0},				// POP B
		{0xd1,0,2},					// POP D
		{0xe1,0,4},					// POP H
		{0xf1,0,20}					// POP PSW
		};
	private static final int[][] pushTable=new int[][]{	// PUSH
		{0xc5,0,0},				// PUSH B
		{0xd5,0,2},					// PUSH D
		{0xe5,0,4},					// PUSH H
		{0xf5,0,20}					// PUSH PSW
		};
	/**
	 * IN and OUT share the last-column value of the immediate ALU tables rather than that of the
	 * jump tables.
	 */
	private static final int[][] inTable=new int[][]{	// IN n
		{0xdb,0,0x50000}	// OP16指定
		};
	private static final int[][] outTable=new int[][]{	// OUT n
		{0xd3,0,0x50000}	// OP16指定
		};
	/**
	 * Each row's last column is 0x90000 + k with k from 0 to 7, and its opcode is 0xc7 + 8 * k,
	 * for example k = 3 gives 0xdf. This is the only table whose rows differ in that column.
	 */
	private static final int[][] rstTable=new int[][]{	// RST
		{0xc7,0,0x90000},	// RST0-7の扱い
		{0xcf,0,0x90001},
		{0xd7,0,0x90002},
		{0xdf,0,0x90003},
		{0xe7,0,0x90004},
		{0xef,0,0x90005},
		{0xf7,0,0x90006},
		{0xff,0,0x90007}
		};
	/**
	 * 拡張バージョンの取得
	 * @return String[] バージョン表示文字列(array)
	 */
	public String[] getVersion() {
		// The parent's lines are copied first and one line for this mnemonic set is appended. If
		// the parent returns 2 lines, the result has 3 and this text sits at index 2.
		String[] ver=super.getVersion();
		String[] ret=new String[ver.length + 1];	//バッファを拡張
		for(int i=0;i<ver.length;i++) {
			ret[i]=ver[i];	//元の内容をコピー
		}
		ret[ver.length]=" + 8080 - IntelMnemonic : Rev.1";
		return ret;
	}
	/**
	 * 命令の検索
	 * @param mnemonic String
	 * @return int =-1:NotFound
	 */
	protected int findDirective(String mnemonic) {
		// 8080命令はSIM/RIM以外
		if(mnemonic.equals("NOP")) {	//no operand
			// Matching uses String.equals, so it is case-sensitive: "mov" is not found, unlike
			// operands, which findOperandCode uppercases. The mnemonic must be non-null.
			return 0;
		} else if(mnemonic.equals("MOV")) {
			return 1;
		} else if(mnemonic.equals("MVI")) {
			return 2;
		} else if(mnemonic.equals("LDA")) {
			return 3;
		} else if(mnemonic.equals("LDAX")) {
			return 4;
		} else if(mnemonic.equals("STA")) {
			return 5;
		} else if(mnemonic.equals("STAX")) {
			return 6;
		} else if(mnemonic.equals("LXI")) {
			return 7;
		} else if(mnemonic.equals("LHLD")) {
			return 8;
		} else if(mnemonic.equals("SHLD")) {
			return 9;
		} else if(mnemonic.equals("PCHL")) {	//no operand
			return 10;
		} else if(mnemonic.equals("SPHL")) {	//no operand
			return 11;
		} else if(mnemonic.equals("ADD")) {
			return 12;
		} else if(mnemonic.equals("ADI")) {
			return 13;
		} else if(mnemonic.equals("DAD")) {
			return 14;
		} else if(mnemonic.equals("ADC")) {
			return 15;
		} else if(mnemonic.equals("ACI")) {
			return 16;
		} else if(mnemonic.equals("SUB")) {
			return 17;
		} else if(mnemonic.equals("SUI")) {
			return 18;
		} else if(mnemonic.equals("SBB")) {
			return 19;
		} else if(mnemonic.equals("SBI")) {
			return 20;
		} else if(mnemonic.equals("ANA")) {
			return 21;
		} else if(mnemonic.equals("ANI")) {
			return 22;
		} else if(mnemonic.equals("XRA")) {
			return 23;
		} else if(mnemonic.equals("XRI")) {
			return 24;
		} else if(mnemonic.equals("ORA")) {
			return 25;
		} else if(mnemonic.equals("ORI")) {
			return 26;
		} else if(mnemonic.equals("CMP")) {
			return 27;
		} else if(mnemonic.equals("CPI")) {
			return 28;
		} else if(mnemonic.equals("INR")) {
			return 29;
		} else if(mnemonic.equals("INX")) {
			return 30;
		} else if(mnemonic.equals("DCR")) {
			return 31;
		} else if(mnemonic.equals("DCX")) {
			return 32;
		} else if(mnemonic.equals("RLC")) {		//no operand
			return 33;
		} else if(mnemonic.equals("RRC")) {		//no operand
			return 34;
		} else if(mnemonic.equals("RAL")) {		//no operand
			return 35;
		} else if(mnemonic.equals("RAR")) {		//no operand
			return 36;
		} else if(mnemonic.equals("RET")) {		//no operand
			return 37;
		} else if(mnemonic.equals("RNZ")) {		//no operand
			return 38;
		} else if(mnemonic.equals("RZ")) {		//no operand
			return 39;
		} else if(mnemonic.equals("RNC")) {		//no operand
			return 40;
		} else if(mnemonic.equals("RC")) {		//no operand
			return 41;
		} else if(mnemonic.equals("RPO")) {		//no operand
			return 42;
		} else if(mnemonic.equals("RPE")) {		//no operand
			return 43;
		} else if(mnemonic.equals("RP")) {		//no operand
			return 44;
		} else if(mnemonic.equals("RM")) {		//no operand
			return 45;
		} else if(mnemonic.equals("JMP")) {
			return 46;
		} else if(mnemonic.equals("JNZ")) {
			return 47;
		} else if(mnemonic.equals("JZ")) {
			return 48;
		} else if(mnemonic.equals("JNC")) {
			return 49;
		} else if(mnemonic.equals("JC")) {
			return 50;
		} else if(mnemonic.equals("JPO")) {
			return 51;
		} else if(mnemonic.equals("JPE")) {
			return 52;
		} else if(mnemonic.equals("JP")) {
			return 53;
		} else if(mnemonic.equals("JM")) {
			return 54;
		} else if(mnemonic.equals("CALL")) {
			return 55;
		} else if(mnemonic.equals("CNZ")) {
			return 56;
		} else if(mnemonic.equals("CZ")) {
			return 57;
		} else if(mnemonic.equals("CNC")) {
			return 58;
		} else if(mnemonic.equals("CC")) {
			return 59;
		} else if(mnemonic.equals("CPO")) {
			return 60;
		} else if(mnemonic.equals("CPE")) {
			return 61;
		} else if(mnemonic.equals("CP")) {
			return 62;
		} else if(mnemonic.equals("CM")) {
			return 63;
		} else if(mnemonic.equals("POP")) {
			return 64;
		} else if(mnemonic.equals("PUSH")) {
			return 65;
		} else if(mnemonic.equals("IN")) {
			return 66;
		} else if(mnemonic.equals("OUT")) {
			return 67;
		} else if(mnemonic.equals("DAA")) {		//no operand
			return 68;
		} else if(mnemonic.equals("CMA")) {		//no operand
			return 69;
		} else if(mnemonic.equals("STC")) {		//no operand
			return 70;
		} else if(mnemonic.equals("CMC")) {		//no operand
			return 71;
		} else if(mnemonic.equals("XTHL")) {	//no operand
			return 72;
		} else if(mnemonic.equals("XCHG")) {	//no operand
			return 73;
		} else if(mnemonic.equals("HLT")) {		//no operand
			return 74;
		} else if(mnemonic.equals("DI")) {		//no operand
			return 75;
		} else if(mnemonic.equals("EI")) {		//no operand
			return 76;
		} else if(mnemonic.equals("RST")) {
			// RST takes 77, the highest index here. Subclasses number their additions from 78 so
			// the two ranges never overlap.
			return 77;
		}
		// An unknown or differently cased mnemonic ends here. The -1 lets an overriding
		// findDirective go on to test its own names.
		return -1;
	}
	/**
	 * 機械語の変換
	 * @param code 命令種別コード
	 * @return boolean
	 * @throws AppException
	 * @throws IOException
	 */
	protected boolean encodeOpcode(int code) throws AppException,IOException {
		// Each case label must equal the index findDirective returns for the same mnemonic.
		// Renumbering one side without the other makes the wrong instruction assemble.
		switch(code) {	// ここでは未解決参照は出力しないので正常にtrueを返すこと
		case 0:	//NOP
			// Instructions without operands go straight to emitBytes with their fixed opcode and
			// consult no table.
			return emitBytes(0);	//no operand
		case 1:	//MOV
			// Every movTable row has opcode 0x40 + 8 * third column + fourth column, for example
			// MOV D,E is 0x40 + 16 + 3 = 0x53. The table has no row for M,M, because the 0x76 slot
			// is emitted by HLT in case 74.
			return encodeByPattern(movTable);
		case 2:	//MVI
			return encodeByPattern(mviTable);
		case 3:	//LDA
			return encodeByPattern(ldaTable);
		case 4:	//LDAX
			return encodeByPattern(ldaxTable);
		case 5:	//STA
			return encodeByPattern(staTable);
		case 6:	//STAX
			return encodeByPattern(staxTable);
		case 7:	//LXI
			return encodeByPattern(lxiTable);
		case 8:	//LHLD
			return encodeByPattern(lhldTable);
		case 9:	//SHLD
			return encodeByPattern(shldTable);
		case 10:	//PCHL
			return emitBytes(0xe9);	//no operand
		case 11:	//SPHL
			return emitBytes(0xf9);	//no operand
		case 12:	//ADD
			return encodeByPattern(addTable);
		case 13:	//ADI
			return encodeByPattern(adiTable);
		case 14:	//DAD
			return encodeByPattern(dadTable);
		case 15:	//ADC
			return encodeByPattern(adcTable);
		case 16:	//ACI
			return encodeByPattern(aciTable);
		case 17:	//SUB
			return encodeByPattern(subTable);
		case 18:	//SUI
			return encodeByPattern(suiTable);
		case 19:	//SBB
			return encodeByPattern(sbbTable);
		case 20:	//SBI
			return encodeByPattern(sbiTable);
		case 21:	//ANA
			return encodeByPattern(anaTable);
		case 22:	//ANI
			return encodeByPattern(aniTable);
		case 23:	//XRA
			return encodeByPattern(xraTable);
		case 24:	//XRI
			return encodeByPattern(xriTable);
		case 25:	//ORA
			return encodeByPattern(oraTable);
		case 26:	//ORI
			return encodeByPattern(oriTable);
		case 27:	//CMP
			return encodeByPattern(cmpTable);
		case 28:	//CPI
			return encodeByPattern(cpiTable);
		case 29:	//INR
			return encodeByPattern(inrTable);
		case 30:	//INX
			return encodeByPattern(inxTable);
		case 31:	//DCR
			return encodeByPattern(dcrTable);
		case 32:	//DCX
			return encodeByPattern(dcxTable);
		case 33:	//RLC
			return emitBytes(0x07);	//no operand
		case 34:	//RRC
			return emitBytes(0x0f);	//no operand
		case 35:	//RAL
			return emitBytes(0x17);	//no operand
		case 36:	//RAR
			return emitBytes(0x1f);	//no operand
		case 37:	//RET
			return emitBytes(0xc9);	//no operand
		case 38:	//RNZ
			return emitBytes(0xc0);	//no operand
		case 39:	//RZ
			return emitBytes(0xc8);	//no operand
		case 40:	//RNC
			return emitBytes(0xd0);	//no operand
		case 41:	//RC
			return emitBytes(0xd8);	//no operand
		case 42:	//RPO
			return emitBytes(0xe0);	//no operand
		case 43:	//RPE
			return emitBytes(0xe8);	//no operand
		case 44:	//RP
			return emitBytes(0xf0);	//no operand
		case 45:	//RM
			return emitBytes(0xf8);	//no operand
		case 46:	//JMP
			return encodeByPattern(jmpTable);
		case 47:	//JNZ
			return encodeByPattern(jnzTable);
		case 48:	//JZ
			return encodeByPattern(jzTable);
		case 49:	//JNC
			return encodeByPattern(jncTable);
		case 50:	//JC
			return encodeByPattern(jcTable);
		case 51:	//JPO
			return encodeByPattern(jpoTable);
		case 52:	//JPE
			return encodeByPattern(jpeTable);
		case 53:	//JP
			return encodeByPattern(jpTable);
		case 54:	//JM
			return encodeByPattern(jmTable);
		case 55:	//CALL
			return encodeByPattern(callTable);
		case 56:	//CNZ
			return encodeByPattern(cnzTable);
		case 57:	//CZ
			return encodeByPattern(czTable);
		case 58:	//CNC
			return encodeByPattern(cncTable);
		case 59:	//CC
			return encodeByPattern(ccTable);
		case 60:	//CPO
			return encodeByPattern(cpoTable);
		case 61:	//CPE
			return encodeByPattern(cpeTable);
		case 62:	//CP
			return encodeByPattern(cpTable);
		case 63:	//CM
			return encodeByPattern(cmTable);
		case 64:	//POP
			return encodeByPattern(popTable);
		case 65:	//PUSH
			return encodeByPattern(pushTable);
		case 66:	//IN
			return encodeByPattern(inTable);
		case 67:	//OUT
			return encodeByPattern(outTable);
		case 68:	//DAA
			return emitBytes(0x27);	//no operand
		case 69:	//CMA
			return emitBytes(0x2f);	//no operand
		case 70:	//STC
			return emitBytes(0x37);	//no operand
		case 71:	//CMC
			return emitBytes(0x3f);	//no operand
		case 72:	//XTHL
			return emitBytes(0xe3);	//no operand
		case 73:	//XCHG
			return emitBytes(0xeb);	//no operand
		case 74:	//HLT
			// 0x76 is the opcode that the MOV pattern would give for M,M, which is why movTable
			// has no row for that pair.
			return emitBytes(0x76);	//no operand
		case 75:	//DI
			return emitBytes(0xf3);	//no operand
		case 76:	//EI
			return emitBytes(0xfb);	//no operand
		case 77:	//RST
			// RST picks among eight rows that differ in their last column, not in a register
			// column.
			return encodeByPattern(rstTable);
		}
		// Any index without a case, such as one from 78 upward, returns false. An overriding
		// encodeOpcode relies on this to try its own cases.
		return false;
	}
	/*
		8080 operand code definitions
	*/
	private static final int B=0x0;
	private static final int C=0x1;
	private static final int D=0x2;
	private static final int E=0x3;
	private static final int H=0x4;
	private static final int L=0x5;
	private static final int M=0x6;
	private static final int A=0x7;
	/**
	 * SP is 0x13 = 19 and PSW is 0x14 = 20, which are the values written into the pair-register
	 * tables. Both lie outside 0 to 7, so they cannot be mistaken for a single register code.
	 */
	private static final int SP=0x13;
	private static final int PSW=0x14;
	/**
	 * Returned for any operand text that is not a register name, such as a label or numeric
	 * literal. Its value is far above every register and pair code.
	 */
	private static final int n=0x10000;	// 8bit
	/**
	 * Returned only when the operand field is null.
	 */
	private static final int INVALID=0xff0000;
	/**
	 * operand codeの求め方
	 * @param operand
	 * @return operand code
	 */
	protected final int findOperandCode(String operand) {
		// Returning INVALID rather than n lets a missing field be told apart from a numeric
		// operand.
		if(operand==null) {
			return INVALID;			//無フィールドはINVALIDを返す
		}
		// Uppercasing lets "sp", "Sp" and "SP" all match. No trimming is done, so " A" with a
		// leading space falls through to n.
		String upper=operand.toUpperCase();
		if(upper.equals("B")) {
			return B;
		} else if(upper.equals("C")) {
			return C;
		} else if(upper.equals("D")) {
			return D;
		} else if(upper.equals("E")) {
			return E;
		} else if(upper.equals("H")) {
			return H;
		} else if(upper.equals("L")) {
			return L;
		} else if(upper.equals("M")) {
			return M;
		} else if(upper.equals("A")) {
			return A;
		} else if(upper.equals("SP")) {
			return SP;
		} else if(upper.equals("PSW")) {
			return PSW;
		}
		// Pair names such as "HL" or "DE" are not listed, so they also come back as n.
		return n;	// その他は数値扱い
	}
}
