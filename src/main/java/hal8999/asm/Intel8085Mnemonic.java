/*
 * Adds 8085 mnemonics to the 8080 assembler by chaining. findDirective and encodeOpcode first ask
 * the parent and handle codes 33 to 44 only when it returns -1 or false, so the parent's mnemonics
 * take precedence and the two numberings must not overlap. Operand-free extras go through
 * emitBytes or emitBytesListed, while LDHI, LDSI, JNX5 and JX5 use their own tables, whose second
 * column is 8 instead of the parent's 0.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import java.io.IOException;

/**
 * 8085mnemonics.<br>
 * 添え字付き指令は z80 (Zilog) と同様の書式とする。<br>
 */
public final class Intel8085Mnemonic extends Intel8080Mnemonic {

	/**
	 * 8085 extension codes.
	 */
	private static final int[][] ldhiOps = {
			{ 0x28, 8, 0x50000 },
	}, ldsiOps = {
			{ 0x38, 8, 0x50000 },
	}, jnx5Ops = {
			{ 0xdd, 8, 0x60000 }, // JNX5 nn
	}, jx5Ops = {
			{ 0xfd, 8, 0x60000 }, // JX5 nn
	};

	/**
	 * 8085 support code.
	 */
	@Override
	public final String[] getVersion() {
		// super is the 8080 version, so the result lists the base lines, then the 8080 line, then
		// this 8085 line.
		final String[] ver = super.getVersion();
		final String[] ret = new String[ver.length + 1];
		for (int i = 0; i < ver.length; ++i) {
			ret[i] = ver[i];
		}
		ret[ver.length] = " + 8085 - ZilogMnemonic : Rev.1";
		return ret;
	}

	@Override
	protected final int findDirective(String mnemonic) {
		// 親クラスの対応を先に調べる
		int code;
		// A mnemonic known to the parent returns its code 0 to 32 here and never reaches the
		// checks below.
		if ((code = super.findDirective(mnemonic)) >= 0) {
			return code;
		}
		if (mnemonic.equals("RIM")) return 33;
		if (mnemonic.equals("SIM")) return 34;
		if (mnemonic.equals("DSUB")) return 35;
		if (mnemonic.equals("ARHL")) return 36;
		if (mnemonic.equals("RDEL")) return 37;
		if (mnemonic.equals("LDHI")) return 38;
		if (mnemonic.equals("LDSI")) return 39;
		if (mnemonic.equals("SHLX")) return 40;
		if (mnemonic.equals("LHLX")) return 41;
		if (mnemonic.equals("JNX5")) return 42;
		if (mnemonic.equals("JX5")) return 43;
		if (mnemonic.equals("RSTV")) return 44;
		return -1;
	}
	protected final boolean encodeOpcode(final int itc) throws AppException, IOException {

		// 親クラスの対応を先に調べる
		if (super.encodeOpcode(itc)) {
			// The parent's switch returns false for codes 33 and above, so only those reach this
			// switch; anything still unknown returns false.
			return true;
		}
		switch (itc) {
		case 33: return emitBytes(0x20);
		case 34: return emitBytes(0x30);
		case 35: return emitBytesListed(0x08);
		case 36: return emitBytesListed(0x10);
		case 37: return emitBytesListed(0x18);
		case 38: return encodeByPattern(ldhiOps);
		case 39: return encodeByPattern(ldsiOps);
		case 40: return emitBytesListed(0xd9);
		case 41: return emitBytesListed(0xed);
		case 42: return encodeByPattern(jnx5Ops);
		case 43: return encodeByPattern(jx5Ops);
		case 44: return emitBytesListed(0xcb);
		default: ;
		}
		return false;
	}
}
