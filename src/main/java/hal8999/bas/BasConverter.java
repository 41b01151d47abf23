/*
 * Copies a tokenized BASIC program from a file into a CassetteStream as two blocks. The first is a
 * header of ten 0xD3 bytes and six name bytes; the second holds the program lines. convert checks
 * its arguments, builds a tab-separated description line, opens the file and hands off to
 * writeBody, closing both the stream and the file however that ends. writeBody skips to the start
 * offset, checks each line's link address against a running byte count, can overwrite one line
 * number's body with 0x8F and 0xEC bytes, and pads the end with zeros. The result is the decoded
 * name in square brackets.
 */
package hal8999.bas;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class BasConverter {

	static {
		String[] information = {
			"BasUtil : Version 6.1.1",
			"**********************",
			"*    Analyse Mode    *",
			"**********************",
		};
	}

	/**
	 * Always throws, so code after a fail call is reached only when its check passed.
	 */
	private static void fail(String message) throws AppException {
		throw new AppException("BasUtil", message);
	}

	/**
	 * start -1 means offset 0, a null or empty name means "j80", remLine -1 replaces no line, and
	 * copyAll also copies bytes after the end marker. The name is parsed into six ints, the count
	 * writeBody writes.
	 */
	public static String convert(final CassetteStream stream, final File file, final long start, final String name, final int remLine, final boolean copyAll) throws AppException {
		final long length = file.length();
		// File.length returns 0 for a missing file, so this single check covers both an empty file
		// and a missing one.
		if(length == 0) throw new AppException("BasUtil", "No Data / File Not Found", file);
		final boolean isDefaultName = name == null || name.equals("");
		final String useName = isDefaultName ? "j80" : name;
		final int[] nameChars;
		try {
			nameChars = AppUtil.parseEscapedInts(useName, 6, 0);
		} catch(NumberFormatException e) {
			throw new AppException("BasUtil", e);
		}
		final long pos = start == -1L ? 0L : start;
		if(length <= pos) {
			throw new AppException("BasUtil", "Illegal Parameter", new StringBuffer("Start : ").append(pos).append("\nEnd : ").append(length - 1).toString(), file);
		}
		final String dirPath = file.getParent();
		// For a.bas, start 0x10, the default name, remLine -1 and copyAll false, this gives
		// "*BAS\ta.bas\t0x10".
		final String comment = new StringBuffer("*BAS\t").append(file.getName()).append(pos == 0 ? "" : new StringBuffer("\t0x").append(Long.toHexString(pos).toUpperCase()).toString()).append(isDefaultName ? "" : new StringBuffer("\tname=").append(useName).toString()).append(remLine == -1 ? "" : "\trem=" + remLine).append(copyAll ? "\t-all" : "").toString();
		final String fullname;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			fullname = BasConverter.writeBody(stream, input, pos, nameChars, remLine, copyAll, comment, dirPath);
		} catch(IOException e) {
			throw new AppException("BasUtil", e, file);
		} catch(AppException e) {
			throw new AppException(e, file);
		} finally {
			// The stream is closed even when the conversion fails.
			stream.close();
			if(input != null) try {
				input.close();
			} catch(IOException e) {
				AppUtil.exitOnException("BasUtil", e);
			}
		}
		return fullname;
	}

	private static String writeBody(final CassetteStream stream, final BufferedInputStream input, final long start, final int[] nameChars, final int remLine, final boolean copyAll, String comment, String dirPath) throws AppException, IOException {
		int length;
		long skipped = 0L;
		// Skips byte by byte; convert has already ensured start is below the file length.
		while(skipped < start) {
			input.read();
			skipped++;
		}
		stream.addMidPulse(-1);
		stream.addShortPulse(-1);
		stream.setModeFlag(-1);
		stream.startWrite(comment, dirPath, -1);
		final String fullName = AppUtil.decodeInts(nameChars);
		// Header block: ten 0xD3 bytes followed by the six name values, committed together.
		for(int i = 0; i < 10; i++) {
			stream.write(0xD3);
		}
		for(int i = 0; i < 6; i++) {
			stream.write(nameChars[i]);
		}
		stream.commitBlock(CassetteStream.describeWithModeAndSuffix("BASIC", -1, CassetteStream.nameText(fullName)));
		stream.addShortPulse(960);
		stream.startWrite(new StringBuffer("//\t").append(comment).toString(), dirPath, -1);
		// Counts the body bytes written. The rem path writes one byte per byte read, so the count
		// matches the input as well.
		int index = 0;
		int lineLinkAdr = -1;
		int remCount = -1;
		linkLoop:
		while(true) {
			// The link address is little-endian. Both bytes are written before the zero check, so
			// the 0x0000 end marker is part of the output.
			int linkAdr = input.read();
			if(linkAdr == -1) fail("Bad BAS File");
			int linkHigh = input.read();
			if(linkHigh == -1) fail("Bad BAS File");
			linkAdr |= linkHigh << 8;
			index += 2;
			stream.write(linkAdr & 0xFF);
			stream.write(linkAdr >> 8);
			if(linkAdr == 0) break;
			int num = input.read();
			if(num == -1) fail("Bad BAS File");
			int lineNum = num;
			num = input.read();
			if(num == -1) fail("Bad BAS File");
			lineNum |= num << 8;
			index += 2;
			stream.write(lineNum & 0xFF);
			stream.write(lineNum >> 8);
			while(true) { // charLoop
				int charCode = input.read();
				if(charCode == -1) fail("Bad BAS File");
				index += 1;
				// These codes are followed by raw operand bytes, which are copied without being
				// scanned, so a zero inside them does not end the line. Codes 0x0B to 0x0E and
				// 0x1C take 2 bytes, 0x0F takes 1, 0x1D takes 4, and 0x1E and 0x1F take 8.
				switch(charCode) {
					case 0:
						stream.write(charCode);
						// The first line fixes the base as its link minus the byte count at its
						// terminating zero. If the first line ends at count 10 with link 0x8010,
						// the base is 0x8006, and a later line ending at count 25 must link to
						// 0x801F.
						if(lineLinkAdr == -1) {
							lineLinkAdr = linkAdr - index;
						} else {
							if(lineLinkAdr + index != linkAdr) fail("BASIC Link Error");
						}
						continue linkLoop;
					case 0x0B:
					case 0x0C:
						length = 2;
						break;
					case 0x0D:
					case 0x0E:
						length = 2;
						break;
					case 0x0F:
						length = 1;
						break;
					case 0x1C:
						length = 2;
						break;
					case 0x1D:
						length = 4;
						break;
					case 0x1E:
					case 0x1F:
						length = 8;
						break;
					default:
						length = 0;
						break;
				}
				if(lineNum == remLine) { // 行番号がrem指定と一致 0x8F 0xEC...
					// Only the first replaced byte of the whole run becomes 0x8F, because remCount
					// is never reset. Every later byte and every operand byte becomes 0xEC, while
					// the line's zero terminator is kept.
					stream.write(remCount++ == -1 ? 0x8F : 0xEC);
					for(int i = 0; i < length; i++) {
						if(input.read() == -1) fail("Bad BAS File");
						stream.write(0xEC);
					}
				} else { // それ以外はそのまま出力
					stream.write(charCode);
					for(int i = 0; i < length; i++) {
						int data = input.read();
						if(data == -1) fail("Bad BAS File");
						stream.write(data);
					}
				}
				index += length;
			} // charLoop
		} // linkLoop
		// len counts trailing zeros. Without copyAll it stays at 3, so 10 zeros are padded. With
		// copyAll, copying stops at end of file or once len reaches 10, so ending on a nonzero
		// byte pads 13 zeros, and ending after the run pads 3.
		int len = 3;
		if(copyAll) {
			while(true) { // byteLoop
				int data = input.read();
				if(data == -1) break;
				stream.write(data);
				index += 1;
				if(data == 0) {
					if(++len == 10) break; // byteLoop
				} else {
					len = 0;
				}
			} // byteLoop
		}
		for(int i = 0; i < 13 - len; i++) {
			stream.write(0);
			index += 1;
		}
		// The program block is described with its byte count.
		stream.commitBlock(CassetteStream.describeWithModeAndSuffix("BASIC", -1, CassetteStream.byteCountText(index)));
		stream.addShortPulse(-1);
		stream.addMidPulse(-1);
		stream.addLongPulse(-1);
		return new StringBuffer("[").append(fullName).append("]").toString();
	}

}
