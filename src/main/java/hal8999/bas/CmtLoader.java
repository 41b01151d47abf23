package hal8999.bas;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a .cmt tape image back into a cassette stream. A .cmt file is what a tape channel records:
 * the decoded bytes one after the other, with no header, each recording appended to the file. It
 * is played as one block, in the format the stream is set to (the channel's own unless a .cas
 * script says otherwise), between a leader and a trailer.
 */
public final class CmtLoader {
    /**
     * @param cassette the stream to write to
     * @param file the .cmt file
     * @param start -1 from both callers: the whole file is read (for a part of it CasConverter
     *              takes DumpFormats.dumpDat)
     * @param end -1 from both callers
     * @throws AppException when the file is empty or cannot be read
     */
    public static void load(
            final CassetteStream cassette,
            final File file, long start, long end) throws AppException {
        final long length = file.length();
        if (length == 0L) {
            throw new AppException("CmtUtil", "No Data / File Not Found", file);
        }
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            final int[][] caches = FormatLoader.newBuffers();
            final int[] cache = caches[0];
            int cacheLen = 0;
            final int mode = cassette.getModeFlag();
            cassette.addMidPulse(-1);
            cassette.addShortPulse(-1);
            cassette.startWrite("*CMT\t" + file.getName(), file.getParent(), -1L);
            for (long k = 0; k < length; k++) {
                final int value = in.read();
                cassette.write(value);
                if (cacheLen < cache.length) {
                    cache[cacheLen++] = value;
                }
            }
            cassette.commitBlock(FormatLoader.detectFormat(caches, cacheLen,
                (int) length, mode, file.getName()));
            cassette.addShortPulse(-1);
            cassette.addMidPulse(-1);
            cassette.addLongPulse(-1);
        } catch (final IOException ioe) {
            throw new AppException("CmtUtil", ioe, file);
        } finally {
            cassette.close();
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ioe) {
                    AppUtil.exitOnException("CmtUtil", ioe);
                }
            }
        }
    }
}
