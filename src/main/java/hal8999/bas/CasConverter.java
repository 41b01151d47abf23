/*
 * Reads a tab-separated script, one command per line, and drives a CassetteStream to build a
 * cassette image from it. convert opens the file in its detected encoding and hands the reader to
 * convertReader. convertReader walks the lines, keeps the current source folder, title and IPL or
 * panel argument from line to line, and sends each file or star command either to a format
 * converter or to a pulse, gap or flag call on the stream. parseTickValue turns a length field
 * into ticks using the stream's mode flag. Failures come back as AppException with the line number
 * and text, and the stream is closed once the script has run or failed.
 */
package hal8999.bas;

import hal8999.device.CmuDumper;
import hal8999.device.DumpFormats;
import hal8999.device.T88Dumper;
import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * テキストファイルをカセットイメージに変換します.
 */
public final class CasConverter {
    static {
        final String [] conv_version = {
            "CasUtil : Version 6.5.2",
            "IplUtil : Version 6.0.0",
            "BinUtil : Version 6.0.1",
            "BasUtil : Version 6.1.1",
            "CmuUtil : Version 1.0.0",
            "N80Util : Version 6.0.0",
            "Tk8Util : Version 6.0.0",
            "T88Util : Version 6.3.1",
            "CmtUtil : Version 6.5.18",
            "DatUtil : Version 6.0.1",
        };
    }
    /**
     * ソースファイルをカセットイメージに変換します.<br>
     * 変換されたカセットイメージは引数 cassette に出力されます.<br>
     * 変換中にエラーが発生した場合は、変換作業は完了せず 使用したリソースをクローズ
     * します.
     * @param cassette カセットイメージの出力先を持つオブジェクト
     * @param file 変換されるテキストファイル
     * @param panelTitle パネルタイトル（省略時は null）
     * @return 常に空文字列
     * @throws AppException テキストファイルの読み込み中にエラーが発生した場合
     */
    public static String convert(
            final CassetteStream cassette,
            final File file, final String panelTitle) throws AppException {
        // A zero length stops here before any reading; File.length also gives 0 for a file that
        // does not exist, which is why the message names both cases.
        if (file.length() == 0L) {
            throw new AppException("CasUtil",
                "No Data / File Not Found", file);
        }
        BufferedReader in = null;
        try {
            // The charset comes from AppUtil.readEncodingOrDefault, so the script is decoded in
            // whatever encoding that reports; the reader is closed in finally only if it was
            // opened.
            final String enc = AppUtil.readEncodingOrDefault(file);
            in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), enc));
            // The result of convertReader is returned only after the finally block below has
            // closed both the cassette stream and the reader.
            return convertReader(cassette, in, panelTitle, file.getParent());
        } catch (final IOException ioe) {
            throw new AppException("CasUtil", ioe, file);
        } catch (final AppException ae) {
            // Errors from convertReader already carry the line, title and message; wrapping them
            // again attaches the script file.
            throw new AppException(ae, file);
        } finally {
            // The stream is closed on success and on failure alike, so the caller always gets a
            // closed stream back.
            cassette.close();   // カセットストリームのクローズ
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ioe) {
                    // A failure while closing the reader is not turned into AppException but goes
                    // to AppUtil.exitOnException.
                    AppUtil.exitOnException("CasUtil", ioe);
                }
            }
        }
    }
    /**
     * Reader のスキャンを行います.
     */
    private static String convertReader(
            final CassetteStream cassette,
            final BufferedReader in,
            final String panelTitle,
            final String srcPath) throws AppException {
        // Works line by line. ptr holds the command code chosen for the current line and is -1
        // only until the first title is written. path, title, iplMsg, panelMsg and srcFile keep
        // their last value until a later line replaces them. index counts every line read,
        // including blank and comment lines, so it equals the 1-based line number in the script.
        int  index = 0;
        int  ptr = -1;
        int  remLine = 0;
        // Used both as the default title added before the first command and in error messages, so
        // it follows the latest *TITLE text.
        String title = " < No Title >";
        String path  = srcPath;
        String iplMsg = null;
        String panelMsg = null;
        File   srcFile = null;
        String src = "";
        try {   // while
            // src is declared outside the loop so the catch blocks can quote the line that failed.
            while ((src = in.readLine()) != null) {
                index++;
                if (src.length() == 0) {
                    continue;
                }
                // Fields are separated by tabs; a line of tabs only yields no token and is skipped
                // like a blank line.
                final StringTokenizer st = new StringTokenizer(src, "\t");
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String fname = st.nextToken();
                // A first field starting with // makes the whole line a comment; in every case
                // below, a later field starting with // ends the argument list the same way.
                if (fname.startsWith("//")) {
                    continue;
                }
                // ## adds a text label from the second field as it stands, or an empty label when
                // there is none; unlike other arguments, this one is not checked for //.
                if (fname.startsWith("##")) {
                    // タイトルラベルの追加
                    if (st.hasMoreTokens()) {
                        fname = st.nextToken();
                    } else {
                        fname = "";
                    }
                    cassette.addText(fname);

                } else if (fname.equals("*SRC")) {
                    // 相対パスの設定
                    if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                        // The new folder is always resolved against the script's own folder, not
                        // against an earlier *SRC, so two *SRC lines do not stack.
                        path = AppUtil.resolvePath(srcPath, fname);
                    }

                } else if (fname.equals("*TITLE")) {
                    // title 行, 次のコマンドまで有効
                    ptr = 0;
                    // The field is stored in title before the // test, so a comment field is
                    // briefly the title and is then replaced by the not-defined text; either way
                    // exactly one title is added and ptr leaves -1.
                    if (st.hasMoreTokens() && !(title = st.nextToken()).startsWith("//")) {
                        cassette.addTitle(title);
                    } else {
                        title = " < Title Not Defined >";
                        cassette.addTitle(title);
                    }
                } else if (fname.equals("*OUT") || fname.equals("*OBJ")) {
                    // *OUT, *OBJ は何もしない

                } else {        // 以降は fname について判定を行う
                    // タイトルがない場合はデフォルトのタイトルを追加
                    if (ptr == -1) {
                        // The first command line that comes before any *TITLE adds the default
                        // title once; after that ptr is never -1 again.
                        cassette.addTitle(title);
                        ptr = 0;
                    }

                    // %% appends its second field, if any, to the current title label and then
                    // always a line break, so a bare %% adds an empty line.
                    if (fname.startsWith("%%")) {
                        if (st.hasMoreTokens()) {
                            cassette.appendTitleLabel(st.nextToken());
                        }
                        cassette.appendTitleLabel("\n");
                    } else {
                        // Each known star command picks a code: 0 for USART settings, 10 to 13 for
                        // pulses and gaps, 20 for IPL, 30 to 36 for file formats, and 40 and 41
                        // for key map and panel. An unknown star command skips the line and leaves
                        // ptr as it was.
                        if (fname.startsWith("*")) {   // 先頭が * ならコマンド
                            if (fname.equals("*USART")) {
                                ptr = 0;
                            } else if (fname.equals("*MARK")) {
                                ptr = 10;
                            } else if (fname.equals("*SPACE")) {
                                ptr = 11;
                            } else if (fname.equals("*BLANK")) {
                                ptr = 12;
                            } else if (fname.equals("*INDEX")) {
                                ptr = 13;
                            } else if (fname.equals("*IPL")) {
                                ptr = 20;
                            } else if (fname.equals("*BIN")) {
                                ptr = 30;
                            } else if (fname.equals("*BAS")) {
                                ptr = 31;
                            } else if (fname.equals("*CMU")) {
                                ptr = 32;
                            } else if (fname.equals("*N80")) {
                                ptr = 33;
                            } else if (fname.equals("*TK8")) {
                                ptr = 34;
                            } else if (fname.equals("*T88")) {
                                ptr = 35;
                            } else if (fname.equals("*CMT")) {
                                ptr = 36;
                            } else if (fname.equals("*KEY")) {
                                ptr = 40;
                            } else if (fname.equals("*PNL")) {
                                ptr = 41;
                            } else {
                                continue;
                            }
                            // Codes 20 and up need an argument; without one, or with only a
                            // comment, the line is dropped. The argument becomes the IPL text for
                            // 20, a path relative to the current source folder for 40 and 41, or
                            // the source file for 30 to 36.
                            if (ptr >= 20) {
                                if (!st.hasMoreTokens() || (fname = st.nextToken()).startsWith("//")) {
                                    continue;
                                }
                                if (ptr == 20) {
                                    iplMsg = fname;
                                } else if (ptr >= 40) {
                                    panelMsg = AppUtil.resolvePath(path, fname);
                                } else {
                                    srcFile = AppUtil.resolveFile(path, fname);
                                }
                            }
                        } else {
                            // A bare file name picks its converter by extension, ignoring case, so
                            // DATA.BAS goes to code 31; any other extension, or none, falls back
                            // to 36.
                            final String arg = fname.toLowerCase();
                            if (arg.endsWith(".bin")) {
                                ptr = 30;
                            } else if (arg.endsWith(".bas")) {
                                ptr = 31;
                            } else if (arg.endsWith(".cmu")) {
                                ptr = 32;
                            } else if (arg.endsWith(".n80")) {
                                ptr = 33;
                            } else if (arg.endsWith(".tk8")) {
                                ptr = 34;
                            } else if (arg.endsWith(".t88")) {
                                ptr = 35;
                            } else {
                                ptr = 36;
                            }
                            srcFile = AppUtil.resolveFile(path, fname);
                        }
                        // Each case reads its own remaining fields and stops at the first field
                        // that starts with //.
                        switch (ptr) {
                        case 0:
                            // -1 is passed on for any of the three groups that no option sets;
                            // within a group the last matching option wins and unknown options are
                            // ignored, so -300 -x2 gives flag 8.
                            int  flag = -1;
                            int  bitLength = -1;
                            int  stopLength = -1;
                            while (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                if (fname.equals("-110")) {
                                    flag = 5;
                                } else if (fname.equals("-150")) {
                                    flag = 4;
                                } else if (fname.equals("-300")) {
                                    flag = 3;
                                } else if (fname.equals("-600")) {
                                    flag = 2;
                                } else if (fname.equals("-1200")) {
                                    flag = 1;
                                } else if (fname.equals("-x2")) {
                                    flag = 8;
                                } else if (fname.equals("-x2:220")) {
                                    flag = 13;
                                } else if (fname.equals("-x2:300")) {
                                    flag = 12;
                                } else if (fname.equals("-x2:600")) {
                                    flag = 11;
                                } else if (fname.equals("-x2:1200")) {
                                    flag = 10;
                                } else if (fname.equals("-x2:2400")) {
                                    flag = 9;
                                } else if (fname.equals("-5")) {
                                    bitLength = 0x30;
                                } else if (fname.equals("-6")) {
                                    bitLength = 0x20;
                                } else if (fname.equals("-7")) {
                                    bitLength = 0x10;
                                } else if (fname.equals("-8")) {
                                    bitLength = 0;
                                } else if (fname.equals("-odd")) {
                                    stopLength = 0x100;
                                } else if (fname.equals("-even")) {
                                    stopLength = 0x200;
                                }
                            }
                            cassette.setFlags(flag, bitLength, stopLength);
                            break;
                        // *MARK, *SPACE and *BLANK differ only in the stream call and in the short
                        // flag given to parseTickValue, which returns -1 when no length follows.
                        case 10:
                            cassette.addShortPulse(
                                parseTickValue(cassette, st, true));
                            break;
                        case 11:
                            cassette.addMidPulse(
                                parseTickValue(cassette, st, false));
                            break;
                        case 12:
                            cassette.addLongPulse(
                                parseTickValue(cassette, st, false));
                            break;
                        case 13:
                            // flag is reused here as the gap value: -1 without an argument,
                            // otherwise a decimal number; a non-numeric value raises
                            // NumberFormatException, which is reported below with the line.
                            flag = -1;
                            if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                flag = Integer.parseInt(fname);
                            }
                            cassette.addGap(flag);
                            break;
                        case 20:
                            // iplMsg was set from this line's argument above, since only *IPL with
                            // an argument reaches code 20.
                            IplConverter.convert(cassette, iplMsg);
                            break;
                        case 30:
                            // Plain fields fill adx and then len, in that order, through
                            // Long.decode, so 0x8000, #8000 and 32768 are the same value. len gets
                            // one added, so 0x8FFF gives 36864. Further plain fields are ignored,
                            // and name= and address= may appear in any position.
                            long adx = -1;
                            long len = -1;
                            int  adr = -1;
                            String dmp = null;
                            while (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                if (fname.startsWith("name=")) {
                                    dmp = fname.substring(5);
                                } else if (fname.startsWith("address=")) {
                                    adr = AppUtil.getInt(fname);
                                } else if (adx == -1) {
                                    adx = Long.decode(fname).longValue();
                                } else if (len == -1) {
                                    len = Long.decode(fname).longValue() + 1;
                                }
                            }
                            DumpFormats.dumpBin(cassette, srcFile, adx, len, adr, dmp);
                            break;
                        case 31:
                            boolean copyAll = false;
                            adx = -1;
                            String title2 = null;
                            // remLine is reset on each *BAS line, so an earlier rem= does not
                            // carry over; any field that is not an option is decoded into adx, and
                            // the last one wins.
                            remLine = -1;
                            while (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                if (fname.equals("-all")) {
                                    copyAll = true;
                                } else if (fname.startsWith("name=")) {
                                    title2 = fname.substring(5);
                                } else if (fname.startsWith("rem=")) {
                                    remLine = AppUtil.getInt(fname);
                                } else {
                                    adx = Long.decode(fname).longValue();
                                }
                            }
                            BasConverter.convert(cassette, srcFile, adx, title2, remLine, copyAll);
                            break;
                        case 32:
                            // Same field rules as code 30, without address=.
                            adx = -1;
                            len = -1;
                            String dmp2 = null;
                            while (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                if (fname.startsWith("name=")) {
                                    dmp2 = fname.substring(5);
                                } else if (adx == -1) {
                                    adx = Long.decode(fname).longValue();
                                } else if (len == -1) {
                                    len = Long.decode(fname).longValue() + 1;
                                }
                            }
                            CmuDumper.dumpCmu(cassette, srcFile, adx, len, dmp2);
                            break;
                        case 33:
                            N80Converter.convert(cassette, srcFile);
                            break;
                        case 34:
                            DumpFormats.dumpTk8(cassette, srcFile);
                            break;
                        case 35:
                            // The second value is read only after a first one. If either is
                            // missing, dumpT88 gets -1 in its place; if both are present,
                            // DumpFormats.dumpDat takes the range.
                            adx = -1;
                            len = -1;
                            if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                adx = Long.decode(fname).longValue();
                                if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                    len = Long.decode(fname).longValue() + 1;
                                }
                            }
                            if (adx == -1 || len == -1) {
                                T88Dumper.dumpT88(cassette, srcFile, adx, len);
                            } else {
                                DumpFormats.dumpDat(cassette, srcFile, adx, len);
                            }
                            break;
                        case 36:
                            // Only the first value decides here: without it CmtLoader.load reads
                            // the file, and with it dumpDat gets the range even when len is still
                            // -1.
                            adx = -1;
                            len = -1;
                            if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                adx = Long.decode(fname).longValue();
                                if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
                                    len = Long.decode(fname).longValue() + 1;
                                }
                            }
                            if (adx == -1) {
                                CmtLoader.load(cassette, srcFile, adx, len);
                            } else {
                                DumpFormats.dumpDat(cassette, srcFile, adx, len);
                            }
                            break;
                        case 40:
                            // With no field after the key map path, the map is always set.
                            // Otherwise it is set only if one listed name equals panelTitle, so
                            // *KEY keys.txt A B applies for panelTitle B and is skipped when
                            // panelTitle is null.
                            if (!st.hasMoreTokens() || (fname = st.nextToken()).startsWith("//")) {
                                cassette.setTitleKeyMap(panelMsg);
                            } else if (panelTitle != null) {
                                do {
                                    if (fname.equals(panelTitle)) {
                                        cassette.setTitleKeyMap(panelMsg);
                                        break;
                                    }
                                } while (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//"));
                            }
                            break;
                        case 41:
                            // panelMsg was resolved from this line's argument above.
                            cassette.setTitlePanel(panelMsg);
                            break;
                        }
                    }
                }
            }   // while
            // Reaching the end of input is the only way to succeed, and it always yields an empty
            // string.
            return "";
        } catch (final IOException ioe) {
            // Read errors and bad numbers are reported with the line count and the raw text, for
            // example Line(12) : *INDEX followed by the field.
            throw new AppException("CasUtil", ioe,
                new StringBuffer("Line(").append(index).
                append(") : ").append(src).toString());
        } catch (final NumberFormatException ne) {
            throw new AppException("CasUtil", ne,
                new StringBuffer("Line(").append(index).
                append(") : ").append(src).toString());
        } catch (final AppException ae) {
            // Converter errors keep their message and add the current title, so the failing entry
            // can be found in a long script.
            throw new AppException("CasUtil", "Converter Error",
                new StringBuffer("Error : ").append(ae.getMessage()).
                append("\nTitle : ").append(title).
                append("\nLine(").append(index).
                append(") : ").append(src).toString());
        }
    }
    /**
     * 変換に必要なテクニカルなデータを読み取り.<br>
     * ここで読み取るデータ は、コマンドに続けて記述されるデータを示します.
     */
    private static int parseTickValue(
            final CassetteStream cassette,
            final StringTokenizer st,
            final boolean isShort) {
        // Reads the length field after *MARK, *SPACE or *BLANK and returns -1 when there is none
        // or it is a comment. A number that does not parse throws NumberFormatException to the
        // caller.
        String fname;
        if (st.hasMoreTokens() && !(fname = st.nextToken()).startsWith("//")) {
            int index = fname.indexOf("tick");
            if (index >= 0) {
                return Integer.parseInt(fname.substring(0, index));
            }
            // msec must be tested before sec, because every msec field also contains sec. One sec
            // counts as 4800 ticks, and msec divides by 1000 with truncation, so 250msec gives
            // 1200 and 1msec gives 4.
            index = fname.indexOf("msec");
            if (index >= 0) {
                return Integer.parseInt(fname.substring(0, index)) * 4800 / 1000;
            }
            index = fname.indexOf("sec");
            if (index >= 0) {
                return Integer.parseInt(fname.substring(0, index)) * 4800;
            }
            // A bare number is scaled by the mode flag. With bit 0x08 clear, a short pulse count
            // is doubled and other counts are quadrupled, so 5 gives 10 or 20. With the bit set,
            // short counts stay as they are and others are doubled.
            if ((cassette.getModeFlag() & 0x08) == 0) {
                if (isShort) {
                    return Integer.parseInt(fname) << 1;
                }
                return Integer.parseInt(fname) << 2;
            }
            if (isShort) {
                return Integer.parseInt(fname);
            }
            return Integer.parseInt(fname) << 1;
        }
        return -1;
    }
}
