/*
 * Static helpers for the editor: parsing "key:value" and "key=value" settings, fixed-width decimal
 * and hex text, backslash escapes, path and file resolution, and console reporting. Warnings and
 * errors are built by formatMessage from a messageTags row chosen by levelID and printed through
 * ConsoleOutput so the status line survives. reportRemainingTime consumes the result of
 * millisUntilExpiry. exitWithMessage and exitOnException end the JVM.
 */
package hal8999.editor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public final class AppUtil {
	/**
	 * Each row holds the opening label, the closing mark and the prefix for an exception message;
	 * levelID indexes the row, so it must be 0 or 1.
	 */
	private static final String[][] messageTags = {
		{ "[** ERROR", " **]", "Error : " },
		{ "[++ WARNING", " ++]", "Note : " }
	};
	private static final char[] hexDigits = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static void printSystemInfo() {
		ConsoleOutput.println("java.version      : " + System.getProperty("java.version"));
		ConsoleOutput.println("java.vendor       : " + System.getProperty("java.vendor"));
		ConsoleOutput.println("java.vm.name      : " + System.getProperty("java.vm.name"));
		ConsoleOutput.println("java.vm.version   : " + System.getProperty("java.vm.version"));
		ConsoleOutput.println("java.vm.vendor    : " + System.getProperty("java.vm.vendor"));
	}

	/**
	 * Returns the text before the first colon, or the whole string when there is none: "name:x"
	 * gives "name".
	 */
	public static final String keyBeforeColon(String s) {
		int colipos;
		if ((colipos = s.indexOf(":")) == -1) {
			return s;
		} else {
			return s.substring(0, colipos);
		}
	}

	/**
	 * The part after the first colon is read as a yyyymmdd number by Integer.decode, so a leading
	 * 0 or 0x switches the radix. The result is expiry minus now, negative once the expiry has
	 * passed; with no colon the expiry is Long.MAX_VALUE and the result is a large positive value.
	 */
	public static final long millisUntilExpiry(String s) {
		// 現在時刻取得
		long current = System.currentTimeMillis();

		// 有効期限取得
		long expiry;
		int colipos;
		if ((colipos = s.indexOf(":")) == -1) {
			expiry = Long.MAX_VALUE;
		} else {
			// 有効期限を期限切れ判定の時刻までにする
			int expirydate = Integer.decode(s.substring(colipos + 1));
			int expiryyear = expirydate / 10000;
			int expirymmdd = expirydate - (expiryyear * 10000);
			int expirymonth = expirymmdd / 100;
			int expiryday = expirymmdd - (expirymonth * 100);
			// Year is v / 10000 and month and day are the pairs of the remainder; months count
			// from 0, hence month - 1. Setting 23:59:59 plus 999 ms keeps the whole last day
			// valid, and the lenient calendar rolls out-of-range fields over rather than failing.
			expiry = new GregorianCalendar(expiryyear, expirymonth - 1, expiryday, 23, 59, 59).getTimeInMillis() + 999L;
		}

		// 残り時間計算
		return expiry - current;
	}

	// 戻り値は期限切れで確認されなかった時にtrue
	public static boolean reportRemainingTime(long msRemain) {
		// Long.MAX_VALUE means no expiry, so nothing is logged.
		if (msRemain == Long.MAX_VALUE) {
			return false;
		}

		if (msRemain >= 0) {
			// 残り時間を「h:m:s」の表示にする
			long sRemain = msRemain / 1000L;
			// With a day or more left only the day count is logged, otherwise hh:mm:ss: 3,725,000
			// ms is 3725 s, 1 h 2 min 5 s, logged as "01:02:05".
			int day = (int)(sRemain / (24 * 60 * 60));
			if (day > 0) {
				logEntry("Config", new StringBuffer().append(day).toString());
			} else {
				int hRemain = (int)((sRemain - (day * 24 * 60 * 60)) / 3600L);
				int mRemain = (int)((sRemain - (day * 24 * 60 * 60) - (hRemain * 60 * 60)) / 60L);
				sRemain = sRemain - (day * 24 * 60 * 60) - (hRemain * 60 * 60) - (mRemain * 60);
				logEntry("Config", padLeft(hRemain, '0', 2) + ":" + padLeft(mRemain, '0', 2) + ":" + padLeft((int)sRemain, '0', 2));
			}
			return false;
		}

		// 期限切れの時は確認メッセージを表示する
		int day = (int)(-msRemain / 1000L / (24 * 60 * 60));
		logEntry("Config", "+" + (day+1));
		return promptForConfirmation("OK");
	}

	/**
	 * Reads one line from standard input; only an exact match returns false, while end of input or
	 * an IOException leaves true.
	 */
	private static boolean promptForConfirmation(String confirmWord) {
		error(null, "type '" + confirmWord + "' to continue");

		boolean end = true;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(System.in));
			String buf = reader.readLine();
			if (confirmWord.equals(buf)) {
				end = false;
			}

		} catch(IOException e) {
			System.out.println(e.toString());

		} finally {
			// Closing the reader also closes System.in, so standard input cannot be read again
			// afterwards.
			if (reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
					System.out.println(e.toString());
				}
			}
		}
		return end;
	}

	/**
	 * Two hex digits per byte: toHexBytes(0x1A, 2) gives "001A".
	 */
	public static String toHexBytes(int n, int n_bytes) {
		return toHexDigits(n, n_bytes << 1);
	}

	/**
	 * Fills from the right with the low nibble and an unsigned shift, so digits beyond n_digits
	 * are dropped and negatives show two's complement: (0x1234, 2) gives "34", (-1, 4) gives
	 * "FFFF".
	 */
	public static String toHexDigits(int n, int n_digits) {
		char[] c_digits = new char[n_digits];
		n_digits--;
		for (int i = n_digits; i >= 0; i--) {
			c_digits[i] = hexDigits[n & 0xf];
			n = n >>> 4;
		}
		return new String(c_digits);
	}

	/**
	 * Divides by 10 while the quotient stays positive: 12345 gives 5, and 0 or any negative gives
	 * 1.
	 */
	public static int digitCount(int n) {
		int digits = 1;

		while ((n /= 10) > 0) {
			digits += 1;
		}
		return digits;
	}

	/**
	 * Prepends c_pad up to n_goal characters; longer text is unchanged and a minus sign counts:
	 * (7, '0', 2) gives "07", (-7, '0', 3) gives "0-7".
	 */
	public static String padLeft(int n, char c_pad, int n_goal) {
		String s_digits = "" + n;

		int n_pad = n_goal - s_digits.length();

		for (int i = 0; i < n_pad; i++) {
			s_digits = c_pad + s_digits;
		}
		return s_digits;
	}
	
	public static String padLeftSpaces(int n, int n_goal) {
		String s_digits = "" + n;

		int n_pad = n_goal - s_digits.length();

		for (int i = 0; i < n_pad; i++) {
			s_digits = " " + s_digits;
		}
		return s_digits;
	}
	
	public static String padLeftZeros(int n, int n_goal) {
		String s_digits = "" + n;

		int n_pad = n_goal - s_digits.length();

		for (int i = 0; i < n_pad; i++) {
			s_digits = "0" + s_digits;
		}
		return s_digits;
	}

	public static String padRight(String s, int n_goal) {
		int n_pad = n_goal - s.length();

		for (int i = 0; i < n_pad; i++) {
			s = s + " ";
		}
		return s;
	}

	public static String decodeInts(int[] ai) {
		return decodeIntsUntilZero(ai, 0, ai.length);
	}

	public static String decodeIntsFrom(int[] ai, int segment_offset) {
		return decodeIntsUntilZero(ai, segment_offset, ai.length);
	}

	/**
	 * Takes the low 8 bits of each int as a byte until a zero or limit and decodes them with the
	 * default charset: {0x41, 0x42, 0, 0x43} gives "AB".
	 */
	public static String decodeIntsUntilZero(int[] ai, int segment_offset, int limit) {
		byte[] abuf = new byte[limit - segment_offset];
		int buffer_offset = 0;
		
		while (segment_offset < limit) {
			int ibyte = ai[segment_offset];
			if (ibyte == 0) {
				break;
			}
			abuf[buffer_offset] = (byte)ibyte;
			buffer_offset += 1;
			segment_offset += 1;
		}
		return new String(abuf, 0, buffer_offset);
	}

	/**
	 * Splits on "\n", keeping separators, and prefixes each line. new_line lets the "\n" after a
	 * text token only close that line, while each further "\n" adds an empty prefixed line:
	 * "a\n\nb" with "\t" gives "\ta\n\t\n\tb". A trailing newline after text is dropped; empty
	 * input returns null.
	 */
	public static String prefixLines(String s, String prefix) {
		StringTokenizer tokenizer = new StringTokenizer(s, "\n", true);
		String buf = null;
		boolean new_line = true;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			if (!new_line) {
				new_line = true;
			} else {
				if (token.equals("\n")) {
					if (buf == null) {
						buf = prefix;
					} else {
						buf = buf + "\n" + prefix;
					}
					new_line = true;
				} else {
					if (buf == null) {
						buf = prefix + token;
					} else {
						buf = buf + "\n" + prefix + token;
					}
					new_line = false;
				}
			}
		}
		return buf;
	}
	
	public static final String repeatChar(char c, int repeat) {
		char[] ac = new char[repeat];
		Arrays.fill(ac, c);
		return new String(ac);
	}

	public static String escape(String s) {
		// \xHH は16進、\0OO は8進、その他の \c は c として扱う
		StringBuffer dest = new StringBuffer();
		int len = s.length();
		int index = 0;
		while (index < len) {
			char c = s.charAt(index++);
			// Fewer digits are read at the end: with two characters left one digit follows x or 0,
			// a lone trailing backslash is kept, and a single remaining character is copied even
			// if it is x. "\x41B" gives "AB"; a bad digit makes parseInt throw
			// NumberFormatException.
			if (c == '\\') {
				int n_remain = len - index;
				int length;			// エンコード後の表現が何文字か
				switch (n_remain) {
				case 0:				// 残り0 = エンコードされてない
					dest.append(c);
					continue;

				case 1:
					c = s.charAt(index++);
					dest.append(c);
					continue;

				case 2:
					length = 1;
					break;

				default:
					length = 2;
				}

				c = s.charAt(index++);
				if (c == 'x') {
					dest.append((char)Integer.parseInt(s.substring(index, index + length), 16));
					index += length;
				} else if (c == '0') {
					dest.append((char)Integer.parseInt(s.substring(index, index + length), 8));
					index += length;
				} else {
					dest.append(c);
				}

			} else {
				dest.append(c);
			}
		}
		return dest.toString();
	}
	
	/**
	 * Only when exactly one of CR or LF appears is each occurrence turned into CRLF: "a\nb" gives
	 * "a\r\nb". Text with neither or with both, mixed endings included, is returned unchanged.
	 */
	public static String normalizeNewlines(String s) {
		int cr_pos = s.indexOf('\r');
		int lf_pos = s.indexOf('\n');

		// CRかLFの片方だけが使われている時にCRLFへ揃える
		if ((cr_pos == -1) ^ (lf_pos == -1)) {
			char c = cr_pos == -1
					? '\n'
					: '\r';
			int begin_pos = 0;

			int end_pos;
			StringBuffer dest = new StringBuffer();

			while ((end_pos = s.indexOf((int)c, begin_pos)) != -1) {
				dest.append(s.substring(begin_pos, end_pos));
				dest.append('\r');
				dest.append('\n');
				begin_pos = end_pos + 1;
			}
			dest.append(s.substring(begin_pos));
			
			s = dest.toString();
		}

		return s;
	}

	/**
	 * The extension is stripped only when the last dot follows the last separator by more than one
	 * character, so ".rc" just gets newExt appended; newExt carries its own dot: "a/b.txt" with
	 * ".bak" gives "a/b.bak".
	 */
	public static String replaceExtension(String s, String newExt) {
		int lastSlash = s.lastIndexOf(System.getProperty("file.separator"));
		int lastDot = s.lastIndexOf(".");

		if (lastDot - lastSlash > 1) {
			// 拡張子が存在
			s = s.substring(0, lastDot);
		}

		return s + newExt;
	}

	/**
	 * A "<AppPath>" prefix is removed and user.dir replaces s_dir; relative paths are resolved
	 * against that base, and both kinds are canonicalized, which can throw IOException.
	 */
	public static String resolvePath(String s_dir, String s_path) throws IOException {
		// <AppPath>指定ならカレントディレクトリを基準にする
		if (s_path.startsWith("<AppPath>")) {
			s_dir = System.getProperty("user.dir");
			s_path = s_path.substring("<AppPath>".length());
		}

		// 絶対パスや相対パスのチェック
		File f = new File(s_path);
		if (f.isAbsolute()) {
			// 絶対パスなら正規化
			s_path = f.getCanonicalPath();
		} else {
			// 相対パスなら絶対パスに変換
			s_path = new File(s_dir, s_path).getCanonicalPath();
		}

		return s_path;
	}

	public static File resolveFile(String s_dir, String s_path) throws IOException {
		return new File(resolvePath(s_dir, s_path));
	}

	/**
	 * Returns the first existing directory among f and its parents, or null when there is none.
	 */
	public static File nearestDirectory(File f) {
		while (f != null) {
			if (f.isDirectory()) {
				return f;
			}
			f = f.getParentFile();
		}
		return null;
	}

	/**
	 * Tries "00"+suffix to "99"+suffix and returns the first that does not exist; if all 100 exist
	 * the "99" file is returned anyway.
	 */
	public static File uniqueFileName(File dir, String suffix) {
		File submit_file = null;

		// 存在しないファイル名を探す
		for (int j = 0; j < 100; j++) {
			String n_txt = padLeftZeros(j, 2);
			submit_file = new File(dir, n_txt + suffix);
			if (!submit_file.exists()) {
				break;
			}
		}
		// 全て存在する時は最後のパスを返す

		return submit_file;
	}

	public static File checkExistingFile(String tag, File f) {
		return validateFile(tag, f, false);
	}

	public static File prepareWritableFile(String tag, File f) {
		return validateFile(tag, f, true);
	}

	/**
	 * On failure it warns under tag and returns nearestDirectory(f), possibly null, so callers
	 * compare the result with f. With check_rw a missing file is created and must be writable;
	 * without it a missing file or non-regular path fails.
	 */
	private static File validateFile(String tag, File f, boolean check_rw) {
		if (!f.exists()) {
			if (!check_rw) {
				warnFile(tag, "File Not Found", f);
				return nearestDirectory(f);
			}
			try {
				f.createNewFile();
			} catch (IOException e) {
				warnException(tag, e);
				return nearestDirectory(f);
			}
		} else if (!f.isFile()) {
			warnFile(tag, "Not Normal File", f);
			return nearestDirectory(f);
		}

		if (check_rw && !f.canWrite()) {
			warnFile(tag, "Read Only File", f);
			return nearestDirectory(f);
		}
		return f;
	}

	/**
	 * begin below -1 carries an encoded start and end is exclusive: begin -18, end 0x20 logs ">>
	 * 0x0010-0x001F". Both branches return -1.
	 */
	public static int reportRange(String tag, int begin, int end) {
		if (begin < -1) {
			// -2-beginで元の値を逆算できる
			logEntry(tag, ">> 0x" + toHexBytes(-begin-2, 2) + "-0x" + toHexBytes(end-1, 2));
			return -1;
		} else {
			// beginが-1以上の場合はこっち
			error(tag, "Out of Range = 0x" + toHexBytes(begin, 2) + "-0x" + toHexBytes(end-1, 2));
			return -1;
		}
	}

	/**
	 * Packs max - min + 1 into the upper 16 bits and min into the lower: min 0x10, max 0x1F gives
	 * 0x00100010. max 0 returns 0, printing "No Object" only when min is 0xffff.
	 */
	public static int encodeRange(String tag, int min, int max) {
		if (max == 0) {
			if (min == 0xffff) {
				error(tag, "No Object");
			}
			return 0;
		}

		return (max - min + 1) << 16 | min;
	}

	// encodingを設定し忘れるとSJIS扱いになる
	public static String readEncodingOrDefault(File f) throws IOException {
		BufferedReader reader = null;
		String encoding = null;

		try {
			// Reads only the first line, in the default charset, and takes the first tab-separated
			// field after the 9-character "*encoding": "*encoding\tUTF-8\tx" gives "UTF-8".
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line = reader.readLine();
			if (line != null) {
				int pos = line.indexOf("*encoding");
				if (pos >= 0) {
					// タブ区切りで最初の値を取得
					StringTokenizer tokenizer = new StringTokenizer(line.substring(pos + 9), "\t");
					if (tokenizer.hasMoreTokens()) {
						encoding = tokenizer.nextToken();
					}
				}
			}
		} finally {
			// close
			if (reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
					exitOnException(null, e);
				}
			}
		}

		// An empty file or a first line without the marker falls back to SJIS with a file notice.
		if (encoding == null) {
			ConsoleOutput.printLineFlushed(formatFileMessage(1, null, "Encoding -> SJIS", f));
			encoding = "SJIS";
		}
		return encoding;
	}

	/**
	 * Same parse as readEncodingOrDefault, but returns null when nothing is found.
	 */
	public static String readEncoding(File f) throws IOException {
		BufferedReader reader = null;
		String encoding = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line = reader.readLine();
			if (line != null) {
				int pos = line.indexOf("*encoding");
				if (pos >= 0) {
					// タブ区切りで最初の値を取得
					StringTokenizer tokenizer = new StringTokenizer(line.substring(pos + 9), "\t");
					if (tokenizer.hasMoreTokens()) {
						encoding = tokenizer.nextToken();
					}
				}
			}
		} finally {
			// close
			if (reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
					exitOnException(null, e);
				}
			}
		}

		return encoding;
	}
	
	/**
	 * Turns s into character codes where "\xHH" is hex and other backslash pairs yield the second
	 * character. filler -1 returns null if input remains once the array is full; filler 0 or more
	 * truncates and pads; other negatives trim to the count read. ("A\x42", 4, 0) gives {65, 66,
	 * 0, 0}.
	 */
	public static int[] parseEscapedInts(String s, int n_ints, int filler) {
		int[] ai = new int[n_ints];
		int n_read = 0;

		int len = s.length();
		int index = 0;
		while (index < len) {
			if (n_read == n_ints) {
				// バッファ一杯になったら終了
				if (filler == -1) {
					return null;
				}
				break;
			}

			// 一文字読み取り
			boolean escape = false;
			char c = s.charAt(index++);
			switch (c) {
				case '\\':
					escape = true;
					break;
			}

			if (!escape) {
				// \無し
				ai[n_read++] = c;
				continue;
			}

			// エスケープ
			int n_remain = len - index;
			// Near the end a trailing backslash is stored as itself and a single remaining
			// character is stored unchanged.
			int digits = 2;
			switch (n_remain) {
			case 0:
				escape = false;
				break;

			case 1:
				escape = false;
				c = s.charAt(index++);
				break;

			case 2:
				digits = 1;
				break;
			}

			if (escape) {
				// 後続文字が残っている場合のみ処理
				c = s.charAt(index++);
				if (c == 'x') {
					c = (char)Integer.parseInt(s.substring(index, index + digits), 16);
					index += digits;
				}
			}
			ai[n_read++] = c;
		}

		if (filler >= 0) {
			// 最後をfillerで埋めて返す
			for (int i = n_read; i < ai.length; i++) {
				ai[i] = filler;
			}

			return ai;
		}

		// 配列を作り直して返す
		int[] ai_trim = new int[n_read];
		System.arraycopy(ai, 0, ai_trim, 0, n_read);

		return ai_trim;
	}

	/**
	 * Decodes between the first colon and the next "=" or the end: "key:0x10=abc" gives 16; no
	 * colon or an empty field gives 0.
	 */
	public static int intAfterColon(String s) {
		// 区切り位置取得
		int pos_colon = s.indexOf(":");
		int pos_cur = pos_colon + 1;
		if (pos_cur == 0) {
			return 0;
		}
		int pos_eq = s.indexOf("=", pos_cur);
		if (pos_eq == -1) {
			pos_eq = s.length();
		}

		// 空の時
		if (pos_eq - pos_cur == 0) {
			return 0;
		}
		return Integer.decode(s.substring(pos_cur, pos_eq));
	}

	/**
	 * Decodes everything after the first "="; no "=" or nothing after it gives -1, as does "=-1".
	 */
	public static int getInt(String s) {
		// 区切り位置取得
		int pos_eq = s.indexOf("=");
		if (pos_eq < 0) {
			return -1;
		}

		// 空の時
		if (s.length() - pos_eq == 1) {
			return -1;
		}
		return Integer.decode(s.substring(pos_eq + 1));
	}

	/**
	 * Fills dest from index 0 and stops when full: "a=1,0x2,3" into int[2] gives {1, 2}. Unreached
	 * slots keep old values and empty fields are skipped.
	 */
	public static void parseIntList(String s, int[] dest) {
		// 区切り位置取得
		int pos_eq = s.indexOf("=");
		if (pos_eq < 0) {
			return;
		}
		int pos_cur = pos_eq + 1;

		StringTokenizer tokenizer = new StringTokenizer(s.substring(pos_cur), ",");
		int index = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			dest[index++] = Integer.decode(token);

			if (index == dest.length) {
				break;
			}
		}
	}

	/**
	 * Level 0 with tag "T" and desc "D" gives "[** ERROR(T) : D **]"; detail lines follow, each
	 * prefixed with a tab.
	 */
	protected static String formatMessage(int levelID, String tag, String desc, String detail) {
		String labeltag = messageTags[levelID][0];
		if (tag != null) {
			labeltag = labeltag + "(" + tag + ")";
		}

		labeltag = labeltag
					+ " : " + desc
					+ messageTags[levelID][1];

		if (detail != null) {
			labeltag = labeltag + "\n"
					+ prefixLines(detail, "\t");
		}

		return labeltag;
	}

	protected static String formatFileMessageDetail(String tag, String desc, String detail, File f) {
		return formatMessage(0, tag, desc, detail + "\nFile : " + f.getPath());
	}

	protected static String formatFileMessage(int levelID, String tag, String desc, File f) {
		return formatMessage(levelID, tag, desc, "File : " + f.getPath());
	}

	protected static String formatSimpleMessage(int levelID, String tag, String desc) {
		return formatMessage(0, tag, desc, null);
	}

	/**
	 * Cuts e.toString() at the first ": " and after the last dot; names under 10 characters are
	 * wrapped, so "IOException" stays and "Error" becomes "Exception 'Error'".
	 */
	protected static String formatExceptionMessage(int levelID, String tag, Exception e, String detail) {
		// Exceptionの種類を表示
		String class_str = e.toString();
		int colon_pos = class_str.indexOf(": ");
		if (colon_pos >= 0) {
			class_str = class_str.substring(0, colon_pos);
		}

		// クラスだけが表示されるようにする
		int dot_pos = class_str.lastIndexOf(".");
		if (dot_pos >= 0) {
			class_str = class_str.substring(dot_pos + 1);
		}

		// 短い場合はExceptionを追加
		if (class_str.length() < 10) {
			class_str = "Exception '" + class_str + "'";
		}

		// メッセージを付ける
		String exception_desc = messageTags[levelID][2] + e.getMessage();
		if (detail != null) {
			exception_desc = exception_desc + "\n" + detail;
		}

		return formatMessage(levelID, tag, class_str, exception_desc);
	}

	protected static String formatExceptionFile(int levelID, String tag, Exception e, File f) {
		return formatExceptionMessage(0, tag, e, "File : " + f.getPath());
	}
	
	protected static String formatException(int levelID, String tag, Exception e) {
		return formatExceptionMessage(0, tag, e, null);
	}

	protected static String formatExceptionFileDetail(Exception e, File f) {
		return e.getMessage() + "\n\tFile : " + f.getPath();
	}

	public static void print(String s) {
		ConsoleOutput.print(s);
	}

	public static void println(String s) {
		ConsoleOutput.println(s);
	}

	/**
	 * A null tag prints s alone; a null s leaves "tag : ".
	 */
	public static void logEntry(String tag, String s) {
		if (tag == null) {
			ConsoleOutput.printLineStatus(s);
		} else {
			if (s == null) {
				ConsoleOutput.printLineStatus(tag + " : ");
			} else {
				ConsoleOutput.printLineStatus(tag + " : " + s);
			}
		}
	}

	public static void logToggle(String tag, boolean enabled) {
		logEntry(tag, enabled ? "enabled" : "disabled");
	}

	/**
	 * is_status true makes the text the status line kept under later output.
	 */
	public static void logStatusLine(int type, String tag, String s, boolean is_status) {
		if (tag == null) {
			ConsoleOutput.setStatusBuffer(type, s, is_status);
		} else {
			if (s == null) {
				ConsoleOutput.setStatusBuffer(type, tag + " : ", is_status);
			} else {
				ConsoleOutput.setStatusBuffer(type, tag + " : " + s, is_status);
			}
		}
	}

	public static void printStatus(int type, String s, boolean is_status) {
		ConsoleOutput.setStatusBuffer(type, s, is_status);
	}

	public static void logRemoved(String tag, String s) {
		if (s == null) {
			s = ">> removed";
		}
		logEntry(tag, s);
	}

	public static void logRemovedFile(String tag, File f) {
		if (f == null) {
			logRemoved(tag, null);
		} else {
			logRemoved(tag, f.getName());
		}
	}

	public static void logUpdated(String s) {
		logEntry(s, ">> updated");
	}

	public static void logInput(String tag, String s) {
		logEntry(tag, "<< " + s);
	}

	public static void logInputFile(String tag, File f) {
		logInput(tag, f.getName());
	}

	public static void logOpened(String tag, File f) {
		String name = f.getName();
		logEntry(tag, ">> " + name);
	}

	private static void warnFile(String tag, String desc, File f) {
		ConsoleOutput.printLineBuffered(formatFileMessage(0, tag, desc, f));
	}

	public static void warn(String tag, String desc) {
		ConsoleOutput.printLineBuffered(formatMessage(0, tag, desc, null));
	}

	public static void warnException(String tag, Exception e) {
		ConsoleOutput.printLineBuffered(formatExceptionMessage(0, tag, e, null));
	}

	public static void warnExceptionFile(Exception e, File f) {
		ConsoleOutput.printLineBuffered(formatExceptionFile(0, null, e, f));
	}

	public static void error(String tag, String desc) {
		ConsoleOutput.printLineFlushed(formatMessage(1, tag, desc, null));
	}

	public static void errorException(String tag, Exception e) {
		ConsoleOutput.printLineFlushed(formatExceptionMessage(1, tag, e, null));
	}
	
	/**
	 * The added newline leaves the console on a fresh line before exit status 0.
	 */
	public static void exitWithMessage(String s) {
		if (!s.endsWith("\n")) {
			s = s + "\n";
		}
		ConsoleOutput.print(s);
		System.exit(0);
	}

	public static void exitOnException(String tag, Exception e) {
		ConsoleOutput.println(formatExceptionMessage(0, tag, e, null));
		ConsoleOutput.println("==================");
		ConsoleOutput.println("== ABnormal END ==");
		ConsoleOutput.println("==================");
		System.exit(1);
	}
}
