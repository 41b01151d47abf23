/*
 * Converts a T88 tape image into CassetteStream segments. dumpT88 checks the size and range and
 * opens the file. writeT88 then checks the signature and walks tagged records from the start
 * offset. Data records are written, with consecutive ones merged into one segment. Pulse records
 * add short, mid or long pulses, and other records are skipped. Tag 0, or reaching the end offset,
 * ends the walk. skipBytes and readLittleEndian report end of file so each caller can fail with
 * Bad T88 File.
 */
package hal8999.device;

import hal8999.bas.CassetteStream;
import hal8999.bas.FormatLoader;
import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class T88Dumper
{
    /**
     * Set by the T88Listener constructor that takes this dumper; nothing in this class reads it.
     */
    public T88Listener listener;
    String label;

    public T88Dumper()
    {
        this( (byte) 0 );
    }

    private T88Dumper( byte dummy )
    {}

    private static void fail( String message ) throws AppException
    {
        throw new AppException( "T88Util", message );
    }

    /*
     * Dump T88 file to BAS document
     */
    public static String dumpT88(
        CassetteStream output,
        File file,
        long startOffset,
        long endOffset ) throws AppException
    {
        long length = file.length();

        // Files under 24 bytes are rejected, and any start below 24, including -1, moves up to 24.
        if( length < 24 ) {
            throw new AppException( "T88Util", "No Data / File Not Found", file );
        }
        if( startOffset < 24 ) {
            startOffset = 24;
        }
        if( endOffset == -1 ) {
            endOffset = length;
        }
        if( endOffset > length ) {
            endOffset = length;
        }
        if( endOffset <= startOffset ) {
            throw new AppException( "T88Util", "Illegal Parameter",
                "Start : " + startOffset + "\nEnd : " + (endOffset - 1), file );
        }
        String folder = file.getParent();
        String comment = file.getName();
        BufferedInputStream instream = null;

        try {
            instream = new BufferedInputStream( new FileInputStream( file ) );
            // an end short of the file stops the dump at the first tag from there on
            return (writeT88( output, instream, startOffset, endOffset < length ? endOffset : Long.MAX_VALUE, comment, folder ));
        } catch( IOException ex ) {
            throw new AppException( "T88Util", ex, file );
        } catch( AppException e ) {
            throw new AppException( e, file );
        } finally {
            output.close();
            if( instream != null ) {
                try {
                    instream.close();
                } catch( IOException e ) {
                    AppUtil.exitOnException( "T88Util", e );
                }
            }
        }
    }

    /**
     * startOffset tracks the input position as records are consumed and is checked against
     * endOffset before each header. dataBase counts data records from 1, and dataBlock counts
     * those merged into the open segment after its first.
     */
    private static String writeT88(
        CassetteStream output,
        BufferedInputStream instream,
        long startOffset,
        long endOffset,
        String comment,
        String folder ) throws AppException, IOException
    {
        String result = "";
        long dataLen = 0;
        int prevMode = 0;

        int[] cache, caches[] = FormatLoader.newBuffers();

        cache = caches[ 0 ];

        int cacheLen = 0;
        int dataBlock = 0;
        int dataBase = 0;
        int dataLast = 0;

        // check signature, skip to start
        if( (readLittleEndian( instream, 4 ) != 942490448)
            || !skipBytes( instream, startOffset - 4 ) ) {
            // Reached when the first four bytes, read low byte first, differ from the signature
            // value, or the file ends before startOffset; otherwise the stream now sits on the
            // first record header.
            fail( "Bad T88 File" );
        }
        for( ;;) {
            int headTag, headSize;

            // Read header tag; at the end offset the dump ends as at the end tag
            if( startOffset >= endOffset ) {
                headTag = 0;
            } else if( ( headTag = readLittleEndian( instream, 2 ) ) == -1 ) {
                fail( "Bad T88 File" );
            }
            // Any tag other than 257 closes the open data segment. Three consecutive data records
            // from the start are labelled DataTag#001-003, and a lone first one DataTag#001.
            if( (headTag != 257) && (cacheLen > 0) ) {    // FlushDataTag
                if( dataBlock == 0 ) {
                    output.commitBlock( FormatLoader.detectFormat( caches, cacheLen, dataLast, prevMode, "DataTag#" + AppUtil.padLeftZeros( dataBase, 3 ) ) );
                } else {
                    output.commitBlock( FormatLoader.detectFormat( caches, cacheLen, dataLast, prevMode, "DataTag#" + AppUtil.padLeftZeros( dataBase - dataBlock, 3 ) + "-" + AppUtil.padLeftZeros( dataBase, 3 ) ) );
                }
                cacheLen = 0;
            }

            // Read header size
            if( startOffset >= endOffset ) {
                headSize = 0;
            } else if( ( headSize = readLittleEndian( instream, 2 ) ) == -1 ) {
                fail( "Bad T88 File" );
            }
            startOffset += 4;    // Header tag, Header size
            switch( headTag ) {
                case 257:
                    if( !skipBytes( instream, 4 ) ) {
                        fail( "Bad T88 File" );
                    }
                    if( !skipBytes( instream, 4 ) ) {
                        fail( "Bad T88 File" );
                    }
                    int blockLen = readLittleEndian( instream, 2 );

                    if( blockLen == -1 ) {
                        fail( "Bad T88 File" );
                    }
                    int value = instream.read();

                    if( value == -1 ) {
                        fail( "Bad T88 File" );
                    }
                    // The first mode byte gives 512 when bits 0x70 are all set, 256 when only 0x30
                    // are, else 0. Bits 0x0C then add 0x30, 0x20 or 0x10 for 0, 4 or 8, and
                    // nothing for 0x0C. The second byte adds 1 when its low bit is set, else 2.
                    // Bytes 0x74 then 0x00 give 0x222.
                    int mode = (value & 0x30) == 0x30
                        ? ((value & 0x40) == 0x40
                            ? 512
                            : 256) : 0;

                    switch( value & 0xC ) {
                        case 0x0:
                            mode |= 0x30;
                            break;
                        case 0x4:
                            mode |= 0x20;
                            break;
                        case 0x8:
                            mode |= 0x10;
                            break;
                    }
                    if( ( value = instream.read() ) == -1 ) {
                        fail( "Bad T88 File" );
                    }
                    mode |= ((value & 1) == 1 ? 1 : 2);
                    prevMode = mode;
                    long pos = startOffset + 12;

                    // An empty cache means no segment is open, so this record starts one with its
                    // own mode and a position 12 bytes past the start of its body. Otherwise its
                    // bytes join the open segment, and its mode only updates prevMode for the
                    // flush.
                    if( cacheLen == 0 ) {
                        // Write data
                        output.setModeFlag( mode );
                        output.startWrite( comment, folder, pos );
                        for( int k = 0; k < blockLen; k++ ) {
                            if( ( value = instream.read() ) == -1 ) {
                                fail( "Bad T88 File" );
                            }
                            output.write( value );
                            if( cacheLen < cache.length ) {
                                cache[ cacheLen++ ] = value;
                            }
                            dataLen++;
                        }
                        dataLast = blockLen;
                        dataBlock = 0;
                    } else {
                        // Write data
                        for( int k = 0; k < blockLen; k++ ) {
                            if( ( value = instream.read() ) == -1 ) {
                                fail( "Bad T88 File" );
                            }
                            output.write( value );
                            dataLen++;
                        }
                        dataLast += blockLen;
                        dataBlock++;
                    }
                    dataBase++;
                    // The position advances by the fixed 12 bytes plus the data, whatever headSize
                    // says.
                    startOffset += (12 + blockLen);
                    break;
                case 256:
                case 258:
                case 259:
                    if( !skipBytes( instream, 4 ) ) {
                        fail( "Bad T88 File" );
                    }
                    int pulseLen = readLittleEndian( instream, 4 );

                    if( pulseLen == -1 ) {
                        fail( "Bad T88 File" );
                    }
                    // Pulse counts of 47 or fewer are dropped; 259 adds short, 258 mid and 256
                    // long pulses.
                    if( pulseLen > 47 ) {

                        // Write pulses
                        switch( headTag ) {
                            case 259:
                                output.addShortPulse( pulseLen );
                                break;
                            case 258:
                                output.addMidPulse( pulseLen );
                                break;
                            default:
                                output.addLongPulse( pulseLen );
                                break;
                        }
                    }
                    startOffset += headSize;
                    break;
                case 0:
                    // Ending before any data byte was written fails with No CMT Data; otherwise
                    // the empty result string is returned.
                    if( dataLen == 0 ) {
                        fail( "No CMT Data" );
                    }
                    return result;
                default:
                    // Skip others
                    if( !skipBytes( instream, headSize ) ) {
                        fail( "Bad T88 File" );
                    }
                    startOffset += headSize;
                    break;
            }
        }
    }

    /*
     * Skip n bytes
     */
    private static boolean skipBytes(
        BufferedInputStream instream,
        long count ) throws IOException
    {
        // Returns false as soon as end of file is hit, true after all count bytes; a count of 0 or
        // less skips nothing.
        for( long k = 0; k < count; k++ ) {
            if( instream.read() == -1 ) {
                return false;
            }
        }
        return true;
    }

    /*
     * Read little endian data
     */
    private static int readLittleEndian(
        BufferedInputStream instream,
        int numBytes ) throws IOException
    {
        // Builds the value low byte first: bytes 0x34 then 0x12 give 0x1234. End of file before
        // numBytes bytes gives -1, which for two bytes cannot match a real value.
        int value = 0;

        for( int i = 0; i < numBytes; i++ ) {
            int ch;

            if( ( ch = instream.read() ) == -1 ) {
                value = -1;
                break;
            }
            value |= (ch << (i << 3));
        }
        return value;
    }
}
