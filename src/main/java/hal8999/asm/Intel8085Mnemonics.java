/*
 * Adds the Intel 8085 extra instructions on top of the 8080 set by overriding the same three
 * hooks. Each override asks the parent first and handles only the new indices 78 to 89 when the
 * parent reports -1 or false, so 8080 mnemonics keep their numbering and encoding.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import java.io.IOException;

/**
 * *[i8085用Intelニーモニック] ニーモニック解析モジュール
 */
public final class Intel8085Mnemonics extends Intel8080Mnemonics {
	/*
		template definitions
	*/
	private static final int[][] ldhiTable=new int[][]{	// LDHI n
		{0x28,8,0x50000}	// OP16指定
		};
	/**
	 * The 8085 template rows differ from the 8080 ones in having 8 instead of 0 in the second
	 * column. LDHI and LDSI share the immediate last column, while JNX5 and JX5 share the jump
	 * one.
	 */
	private static final int[][] ldsiTable=new int[][]{	// LDSI n
		{0x38,8,0x50000}	// OP16指定
		};
	// Jump on X5
	private static final int[][] jnx5Table=new int[][]{	// JNX5 n
		{0xdd,8,0x60000}	// OP16指定
		};
	private static final int[][] jx5Table=new int[][]{	// JX5 n
		{0xfd,8,0x60000}	// OP16指定
		};
	/**
	 * 拡張バージョンの取得
	 * @return String[] バージョン表示文字列(array)
	 */
	public final String[] getVersion() {
		// super.getVersion already includes the 8080 line, so the result lists the base
		// assembler's lines, then the 8080 line, then this one.
		String[] ver=super.getVersion();
		String[] ret=new String[ver.length + 1];	//バッファを拡張
		for(int i=0;i<ver.length;i++) {
			ret[i]=ver[i];	//元の内容をコピー
		}
		ret[ver.length]=" + 8085 - IntelMnemonic : Rev.1";
		return ret;
	}
	/**
	 * 命令の検索
	 * @param mnemonic String
	 * @return int =-1:NotFound
	 */
	protected final int findDirective(String mnemonic) {
		int index;
		// Base mnemonics are resolved first, so only names unknown to the 8080 set reach the
		// checks below.
		if((index=super.findDirective(mnemonic)) >= 0)
			return(index);
		
		// 8085命令
		if(mnemonic.equals("RIM")) {	//no operand
			return 78;
		} else if(mnemonic.equals("SIM")) {	//no operand
			return 79;
		} else if(mnemonic.equals("DSUB")) {	//no operand
			return 80;
		} else if(mnemonic.equals("ARHL")) {	//no operand
			return 81;
		} else if(mnemonic.equals("RDEL")) {	//no operand
			return 82;
		} else if(mnemonic.equals("LDHI")) {
			return 83;
		} else if(mnemonic.equals("LDSI")) {
			return 84;
		} else if(mnemonic.equals("SHLX")) {	//no operand
			return 85;
		} else if(mnemonic.equals("LHLX")) {	//no operand
			return 86;
		} else if(mnemonic.equals("JNX5")) {
			return 87;
		} else if(mnemonic.equals("JX5")) {
			return 88;
		} else if(mnemonic.equals("RSTV")) {	//no operand
			return 89;
		}
		return -1;
	}
	/**
	 * 機械語の変換（不定定数も含む）
	 * @param code 命令種別コード
	 * @return boolean
	 * @throws AppException
	 * @throws IOException
	 */
	protected final boolean encodeOpcode(int code) throws AppException,IOException {
		// The switch runs only when the parent returned false, which for an unknown index means 78
		// or above.
		if(super.encodeOpcode(code))	//8080命令のコードはある程度共通を使う
			return true;
		switch(code) {	// ここでは未解決参照は出力しないので正常にtrueを返すこと
// 追加命令のコーディング
		case 78:	//RIM
			return emitBytes(0x20);	//no operand
		case 79:	//SIM
			return emitBytes(0x30);	//no operand
		case 80:	//DSUB
			// DSUB, ARHL, RDEL, SHLX, LHLX and RSTV go through emitBytesListed, while RIM and SIM
			// use the same emitBytes as the 8080 fixed opcodes.
			return emitBytesListed(0x08);	//no operand
		case 81:	//ARHL
			return emitBytesListed(0x10);	//no operand
		case 82:	//RDEL
			return emitBytesListed(0x18);	//no operand
		case 83:	//LDHI
			return encodeByPattern(ldhiTable);
		case 84:	//LDSI
			return encodeByPattern(ldsiTable);
		case 85:	//SHLX
			return emitBytesListed(0xd9);	//no operand
		case 86:	//LHLX
			return emitBytesListed(0xed);	//no operand
		case 87:	//JNX5
			return encodeByPattern(jnx5Table);	// OP16指定
		case 88:	//JX5
			return encodeByPattern(jx5Table);	// OP16指定
		case 89:	//RSTV
			return emitBytesListed(0xcb);	//no operand
		}
		// An index that neither class handles returns false.
		return false;
	}
}
