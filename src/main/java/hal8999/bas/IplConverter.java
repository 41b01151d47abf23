/*
 * Writes one binary block to the cassette from an IPL string. convert checks the string and parses
 * it into ints. writeImage places them after a fixed header table and writes everything in
 * checksummed chunks between pulse markers.
 */
package hal8999.bas;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

/**
 * IPL バイナリを出力します.
 */
public final class IplConverter {
    private static final int [] header = {
          1,  0,  0, 64,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
          0,  1,  1,121,  9,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
          0,  0,  0,  0, 97,117,116,111, 32,  0,  0,  0,  0,  0,  0,  0,
          0,  0,  0,  0,103,111, 32,116,111, 32,  0,  0,  0,  0,  0,  0,
          0,  0,  0,  0,108,105,115,116, 32,  0,  0,  0,  0,  0,  0,  0,
          0,  0,  0,  0,114,117,110, 13
    };
    /**
     * イメージデータをカセットイメージに出力します
     * @param cassette カセットイメージの出力先を持つオブジェクト
     * @param code IPL用プログラムコード
     * @return データ分類
     * @throws AppException イメージファイルの変換エラー
     */
    public static String convert(
            final CassetteStream cassette,
            final String code) throws AppException {
        // Null or empty input is rejected before parsing; a parse failure and a null parse result
        // each become AppException.
        if (code == null || code.length() == 0) {
            throw new AppException("IplUtil", "No Data", "IPL String Not Found");
        }
        int [] srcCode;
        try {
            srcCode = AppUtil.parseEscapedInts(code, 91, -1);
        } catch (final NumberFormatException ne) {
            throw new AppException("IplUtil", ne);
        }
        // AppUtil.parseEscapedInts signals its limit by returning null, which is reported here as
        // too long.
        if (srcCode == null) {
            throw new AppException("IplUtil",
                "IPL String Too Long",
                new StringBuffer("IPL : ").append(code).toString());
        }
        return writeImage(cassette, srcCode, new StringBuffer("*IPL\t").append(code).toString());
    }
    /**
     * IPL プログラムを .bin形式のカセットイメージに出力します.
     * @param cassette カセットイメージの出力先を持つオブジェクト
     * @param imgData IPL用プログラム
     * @param cmd 変換対象情報
     * @return データ分類
     */
    private static String writeImage(
            final CassetteStream cassette, final int [] imgData,
            final String cmd) {
        // The one slot after header and data stays 0, because new int arrays start zeroed, and it
        // is written out like the rest; addrEnd is the last value of the range shown in the block
        // description.
        int tlen = header.length + imgData.length + 1;
        final int addrEnd = 60008 + tlen - 1;

        final int [] iplTemp = new int [tlen];
        System.arraycopy(imgData, 0, iplTemp, header.length, imgData.length);
        System.arraycopy(header, 0, iplTemp, 0, header.length);

        int  offset = 0;
        int  len;

        // バイナリ ヘッダデータ ( MONITOR )
        cassette.addMidPulse(-1);
        cassette.addShortPulse(-1);
        // Mode 2 is set before startWrite and is named again in the description at commit.
        cassette.setModeFlag(2);
        cassette.startWrite(cmd, null, -1);
        cassette.write(':');
        cassette.write(0xea);
        cassette.write(0x68);
        cassette.write(0xae);

        // バイナリ
        while (tlen > 0) {
            // Data goes out in chunks of at most 255: a colon, the count, the bytes, then the low
            // byte of the sum of 0xff minus each byte. A total of 300 gives chunks of 255 and 45.
            len = (tlen > 255) ? 255 : tlen;
            cassette.write(':');
            cassette.write(len);
            int  sum = 0;
            for (int i = 0; i < len; i++) {
                cassette.write(iplTemp[offset]);
                sum += 0xff - iplTemp[offset++];
            }
            cassette.write(sum & 0xff);
            tlen -= len;
        }
        // A colon followed by two zeros ends the chunk list before commitBlock.
        cassette.write(':');
        cassette.write(0);
        cassette.write(0);
        cassette.commitBlock(CassetteStream.describeWithModeAndSuffix("MONITOR:IPL/N",
            2, CassetteStream.rangeText(60008, addrEnd)));
        cassette.addShortPulse(-1);
        cassette.addMidPulse(-1);
        cassette.addLongPulse(-1);
        return "[IPL/N]";
    }
}
