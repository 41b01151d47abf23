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
     * @param start the first byte to read, or -1 for the file's start
     * @param end the byte after the last one to read, or -1 for the file's end
     * @throws AppException when the file is empty or cannot be read
     */
    public static void load(
            final CassetteStream cassette,
            final File file, long start, long end) throws AppException {
        final long length = file.length();
        if (length == 0L) {
            throw new AppException("CmtUtil", "No Data / File Not Found", file);
        }
        if (start == -1L) {
            start = 0L;
        }
        if (end == -1L || end > length) {
            end = length;
        }
        if (end <= start) {
            throw new AppException("CmtUtil", "Illegal Parameter",
                "Start : " + start + "\nEnd : " + (end - 1), file);
        }
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            final int[][] caches = FormatLoader.newBuffers();
            final int[] cache = caches[0];
            int cacheLen = 0;
            for (long k = 0; k < start; k++) {
                in.read();
            }
            final int mode = cassette.getModeFlag();
            cassette.addMidPulse(-1);
            cassette.addShortPulse(-1);
            cassette.startWrite("*CMT\t" + file.getName(), file.getParent(),
                start == 0L ? -1L : start);
            for (long k = start; k < end; k++) {
                final int value = in.read();
                cassette.write(value);
                if (cacheLen < cache.length) {
                    cache[cacheLen++] = value;
                }
            }
            cassette.commitBlock(FormatLoader.detectFormat(caches, cacheLen,
                (int) (end - start), mode, file.getName()));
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
