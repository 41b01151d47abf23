/*
 * Writes an N80 memory image to the cassette as two blocks: first a fixed loader table, then the
 * file's bytes, both in the same checksummed chunk format. convert checks the file size and opens
 * it, and writeImage emits both blocks between pulse markers. convert's finally closes the
 * cassette stream and the file whether writing succeeds or not.
 */
package hal8999.bas;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * N80 ファイルをバイナリイメージに出力します.
 */
public final class N80Converter {
    private static final int [] loaderCode = new int [] {
           1, 49,  0,  0, 33,199,234, 17, 64,255,  1, 55,  0,237,176, 58,
         102,234,230,  7,246, 12, 50,101,255,211, 48,219, 64,230,  4, 40,
         250,205, 20, 13, 62, 78,211, 33, 62, 20,211, 33,219, 32,219, 33,
         230,  2, 40,250,219, 33,230, 48, 32,231,219, 32,254, 58, 32,225,
         205,158, 95,103, 79,205,158, 95,111,129, 79,205,158, 95,129,202,
          64,255,195, 95,255,  0,  0,  0, 71, 69, 65, 54, 57, 13,  0,205,
         158, 95,254, 58, 32, 24,205,158, 95, 71, 79,167, 40, 17,205,158,
          95,119,129, 79, 35,  5, 32,246,205,158, 95,129, 40,225, 55,245,
         205,130, 12, 62,255,230,247,246,  4,211, 48,241,218, 94, 92,237,
         123, 62,255,195, 61,255
    };
    /**
     * Exclusive end of the loader range: the loop below counts from 60008 up to it, and the
     * description shows loaderEnd - 1 as the last value.
     */
    private static final int loaderEnd = 60008 + loaderCode.length;
    /**
     * N80ファイルをカセットイメージに出力します
     * @param cassette カセットイメージの出力先を持つオブジェクト
     * @param file N80ファイル
     * @return データ分類
     * @throws AppException N80 ファイルの変換エラー
     */
    public static String convert(
            final CassetteStream cassette, final File file) throws AppException {
        // Exactly 32576 bytes are required because the second loop reads 65344 - 32768 = 32576
        // bytes and has no end-of-file check.
        if (file.length() != 32576) {
            throw new AppException("N80Util", "Bad N80 File", file);
        }
        final String path = file.getParent();
        // The label holds only the file name; the folder goes to startWrite separately as path.
        final String title = new StringBuffer("*N80\t").append(file.getName()).toString();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            return writeImage(cassette, in, title, path);
        } catch (final IOException ioe) {
            throw new AppException("N80Util", ioe, file);
        } finally {
            cassette.close();   // カセットストリームのクローズ
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ioe) {
                    // As in CasConverter, a failure while closing is not rethrown but goes to
                    // AppUtil.exitOnException.
                    AppUtil.exitOnException("N80Util", ioe);
                }
            }
        }
    }
    /**
     * N80 イメージをカセットイメージに出力します.
     * @param cassette カセットイメージの出力先を持つオブジェクト
     * @param in N80 イメージ
     * @return データ分類
     * @throws IOException 入出力エラーが発生した場合
     */
    private static String writeImage(
            final CassetteStream cassette,
            final BufferedInputStream in,
            final String title, final String path) throws IOException {
        int  offset = 0;
        int  len;

        // バイナリ ヘッダデータ ( MONITOR )
        cassette.addMidPulse(-1);
        cassette.addShortPulse(-1);
        cassette.setModeFlag(2);
        // The loader block gets a // label and no path.
        cassette.startWrite("//\t(N80IPL)", null, -1);
        cassette.write(':');
        cassette.write(0xea);
        cassette.write(0x68);
        cassette.write(0xae);

        // バイナリ
        int tlen = 60008;
        while (tlen < loaderEnd) {
            // Chunks hold at most 255 bytes. The checksum is the low byte of the sum of each byte
            // XORed with 0xff, which for byte values equals 0xff minus the byte.
            len = loaderEnd - tlen;
            if (len > 255) {
                len = 255;
            }
            cassette.write(':');
            cassette.write(len);
            int  sum = 0;
            for (int i = 0; i < len; i++) {
                final int code = loaderCode[offset++];
                sum += 0xff ^ code;
                cassette.write(code);
            }
            cassette.write(sum & 0xff);
            tlen += len;
        }
        cassette.write(':');
        cassette.write(0);
        cassette.write(0);
        cassette.commitBlock(CassetteStream.describeWithModeAndSuffix("MONITOR:IPL.N80",
            2, CassetteStream.rangeText(60008, loaderEnd - 1)));
        cassette.addShortPulse(-1);
        cassette.addMidPulse(-1);
        cassette.addShortPulse(-1);
        // The data block gets the *N80 label and the folder from convert.
        cassette.startWrite(title, path, -1);
        cassette.write(':');
        cassette.write(0x80);
        cassette.write(0);
        cassette.write(0x80);
        // tlen counts from 32768 to 65344 in steps of at most 255, giving 127 full chunks and one
        // of 191, which covers the whole file. The description text 8000-FF3F is the same range in
        // hex, with the end included.
        tlen = 32768;
        final int tlen2 = 65344;
        while (tlen < tlen2) {
            len = tlen2 - tlen;
            if (len > 255) {
                len = 255;
            }
            cassette.write(':');
            cassette.write(len);
            int sum = 0;
            for (int i = 0; i < len; i++) {
                // The exact size check in convert makes the file long enough for every read here.
                final int code = in.read();
                sum += 0xff ^ code;
                cassette.write(code);
            }
            cassette.write(sum & 0xff);
            tlen += len;
        }
        // A colon followed by two zero bytes closes the chunk list before commitBlock.
        cassette.write(':');
        cassette.write(0);
        cassette.write(0);
        cassette.commitBlock(CassetteStream.describeWithModeAndSuffix("MONITOR", 2,
            CassetteStream.bracketed("8000-FF3F")));
        cassette.addShortPulse(-1);
        cassette.addMidPulse(-1);
        cassette.addLongPulse(-1);
        return "[IPL.N80+N80]";
    }
}
