/*
 * Opens cassette image files and identifies the data format of header bytes. openTape chooses a
 * converter by file extension and fills a CassetteStream, which loadFile then points at a title
 * and loadFileWithOptions starts reading. detectFormat slides a table of byte signatures over a
 * raw buffer and copies key bytes from the matched header into a second buffer. It then turns the
 * first accepted match into a description string. newBuffers creates those two buffers, which
 * carry state from one detectFormat call to the next.
 */
package hal8999.bas;

import hal8999.device.CmuDumper;
import hal8999.device.DumpFormats;
import hal8999.device.T88Dumper;
import hal8999.editor.AppException;

import java.io.File;

public final class FormatLoader {
  /**
   * Indexed by format number: entries 1 to 17 name the signature rows of the same index, while 18
   * to 21 are chosen only by the extra rules in detectFormat.
   */
  private static final String[] formatNames = {
    "unknownFormat",
    "Enix:PacLand",
    "Hudson:MOMO",
    "BASIC",
    "PC-8801:MONITOR",
    "Tsukumo:Diggie88",
    "YAMETE!!",
    "BondSoft:0x3A",
    "MONITOR",
    "FujiOnkyo:0x6E",
    "BondSoft:0xAA",
    "TecnoSoft:0x3F",
    "WestSide:0x3C",
    "DataFile",
    "CarryLab:JE6#Loader",
    "CarryLab:JE6#Data",
    "HudsonCOMPAC:FORM/PC",
    "AMDEK:COMPU-MUSIC",
    "BASIC",
    "COMPU-MUSIC",
    "I/O:WBYTE",
    "BondSoft:YAMETE!!"
  };
  // Header patterns; a negative entry copies the byte into the key buffer at index -entry.
  private static final int[][] signatures = {
  /*  0 */ {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15},
  /*  1 */ {211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,
             211,211,211,211,211,211,211,211,211,170,-5,-6,-7,-8,-9,-10},
  /*  2 */ {211,211,211,211,211,211,211,211,211,211,211,211,211,211,211,211},
  /*  3 */ {211,211,211,211,211,211,211,211,211,211,-5,-6,-7,-8,-9,-10},
  /*  4 */ {36,36,36,-5,-6,-7,-8,-9,-10},
  /*  5 */ {35,35,35,-5,-6,-7,-8,-9,-10,58,-1,-2,-3,58},
  /*  6 */ {58,-1,-2,-3,58,12,212,32,210,32,195,32,32,32,33,32,33,32,105,58,0,0,58},
  /*  7 */ {58,-1,-2,-3,58,152},
  /*  8 */ {58,-1,-2,-3,58,-4},
  /*  9 */ {110,-1,-2,-3,110},
  /* 10 */ {170,-1,-2,-3,170},
  /* 11 */ {63,-1,-2,-3,63},
  /* 12 */ {60,-1,-2,-3,60},
  /* 13 */ {156,156,156,156,156,156},
  /* 14 */ {74,69,54},
  /* 15 */ {255,255,255,255,-5,-6,-7,-8,-9,-10},
  /* 16 */ {62,-5,-6,-7,-8,-9,-10,-11,-12,-13,-14,-15,-16,-17,-18,-19,0,-1,-2,-3,-4,0},
  /* 17 */ {170,170,170,170,170,170,170,170,170,170,-5,-6,-7,-8,-9,-10,-11,-12,
             -13,-14,-15,-16,-17,-18,-19,-20}
  };

  static {
    // Tables built at class load; nothing reads them.
    String[] formatOptions = {"", "\tfmt=basic", "\tfmt=cmupc", "\tfmt=tk80", "\tfmt=tkbs", "\tfmt=tk85", "\tfmt=mb68",
      "\tfmt=orange"};
    int[] hexDigits = {48,49,50,51,52,53,54,55,56,57,65,66,67,68,69,70};
    int[] hexEndRecord = {58,48,48,48,48,48,48,48,49,70,70,13,10};
    int[] hexRecordStart = {58,48,48,48,48,48,48,48,49};
  }

  public static CassetteStream loadFile(File file, int title, String panelTitle) throws AppException {
    CassetteStream resultStream;
    resultStream = openTape(file, panelTitle);
    resultStream.selectTitle(title);
    return resultStream;
  }

  public static CassetteStream loadFileWithOptions(File file, int title, int mask, String panelTitle, int speed, int[][] tables, int from) throws AppException {
    CassetteStream stream = openTape(file, panelTitle);
    stream.startRead(title, mask, speed, tables, from);
    return stream;
  }

  /**
   * Only .cas files get no banner lines; every other extension, with unknown ones handled as plain
   * data, is preceded by rule, text and rule lines plus the file name as title, then closed by a
   * rule line. Lowercasing the path makes the extension test ignore case.
   */
  private static CassetteStream openTape(File file, String panelTitle) throws AppException {
    CassetteStream cassetteStream;
    String s = file.getPath().toLowerCase();
    if(s.endsWith(".cas")) {
      cassetteStream = new CassetteStream(0);
      CasConverter.convert(cassetteStream, file, panelTitle);
    } else {
      cassetteStream = new CassetteStream(188);
      if(s.endsWith(".cmt")) {
        writeHeader(cassetteStream, "CmtUtil : Version 6.5.18", file);
        CmtLoader.load(cassetteStream, file, -1L, -1L);
      } else
      if(s.endsWith(".t88")) {
        writeHeader(cassetteStream, "T88Util : Version 6.3.1", file);
        T88Dumper.dumpT88(cassetteStream, file, -1L, -1L);
      } else
      if(s.endsWith(".bas")) {
        writeHeader(cassetteStream, "BasUtil : Version 6.1.1", file);
        BasConverter.convert(cassetteStream, file, -1L, null, -1, true);
      } else
      if(s.endsWith(".bin")) {
        writeHeader(cassetteStream, "BinUtil : Version 6.0.1", file);
        DumpFormats.dumpBin(cassetteStream, file, -1L, -1L, -1, null);
      } else
      if(s.endsWith(".cmu")) {
        writeHeader(cassetteStream, "CmuUtil : Version 1.0.0", file);
        CmuDumper.dumpCmu(cassetteStream, file, -1L, -1L, null);
      } else
      if(s.endsWith(".n80")) {
        writeHeader(cassetteStream, "N80Util : Version 6.0.0", file);
        N80Converter.convert(cassetteStream, file);
      } else {
        writeHeader(cassetteStream, "DatUtil : Version 6.0.1", file);
        DumpFormats.dumpDat(cassetteStream, file, -1L, -1L);
      }
      cassetteStream.addText("================================================");
    }
    return cassetteStream;
  }

  public static int[][] newBuffers() {
    // Sizes follow the signature table: 37 raw entries fit the longest row (row 1: 30 + 1 + 6
    // entries), and 21 key entries fit the deepest capture, index 20 in row 17.
    return (new int[][] {new int[37], new int[21]});
  }

  /**
   * Only the first bufferSize entries of buffers[0] are examined; keyBuffer[0] receives the
   * reported format number before each return.
   */
  public static String detectFormat(int[][] buffers, int bufferSize, int fileSize, int mode, String fallbackName) {
    int keyOffset = 0;
    int[] rawBuffer = buffers[0];
    int[] keyBuffer = buffers[1];
    do {
      if(keyOffset >= bufferSize)
        break;
      // A signature is tried only if it fits in the entries left from keyOffset, so matching never
      // reads at or past bufferSize.
      int safeLength = bufferSize - keyOffset;
      int sigIndex = 1;
      do {
        if(sigIndex >= signatures.length)
          break;
        int[] sig = signatures[sigIndex];
        if(safeLength >= sig.length) {
          boolean valid = true;
          int i = keyOffset;
          int j = 0;
          do {
            if(j >= sig.length)
              break;
            // A negative entry accepts any byte and copies it to keyBuffer[-entry]; others must
            // equal the byte. Captures stay in keyBuffer even when a later entry fails to match.
            if(sig[j] < 0)
              keyBuffer[-sig[j]] = rawBuffer[i++];
            else
            if(sig[j] == rawBuffer[i])
              i++;
            else {
              valid = false;
              break;
            }
            j++;
          } while(true);
          // A match can still be rejected by its case below; a break out of the switch resumes
          // with the next signature at the same offset.
          if(valid) {
            int format = sigIndex;
            switch(format) {
            case 4:
              // Under this test the header is reported as format 21 instead, with key bytes from
              // index 5 on rotated right one bit within 8 bits and then negated modulo 256: 2
              // rotates to 1 and becomes 255, while 0 stays 0, so the zeroed byte 11 keeps its
              // value.
              if(keyBuffer[6] == 29 && keyBuffer[9] == 29 ||
                 keyBuffer[5] == 121 && keyBuffer[7] == 25) {
                format = 21;
                keyBuffer[11] = 0;
                for(int idx = 5; idx < keyBuffer.length; idx++) {
                  keyBuffer[idx] = (0 - ((keyBuffer[idx] >>> 1 | keyBuffer[idx] << 7) & 255)) & 255;
                }

              }
              // fall through

            case 1:
            case 3:
            case 5:
              keyBuffer[0] = format;
              return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, CassetteStream.describeBlockAt(keyBuffer, 5));

            case 2:
            case 6:
            case 13:
            case 14:
            default:
              keyBuffer[0] = format;
              return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, CassetteStream.byteCountText(fileSize));

            case 7:
              if((keyBuffer[1] << 8 | keyBuffer[2]) == 60008)
                format = 8;
              // fall through

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
              // Accepts only when bytes 1 to 3 sum to 0 modulo 256; with 10 and 20 captured, byte
              // 3 must be 226.
              if((-keyBuffer[1] - keyBuffer[2] & 255) == keyBuffer[3]) {
                keyBuffer[0] = format;
                if(format == 8) {
                  // The end address adds the loaded length to the big-endian start taken from
                  // bytes 1 and 2: with block length 255 and fileSize 1000, 990 / 258 gives 3
                  // blocks and 216 left over, so end = start + 765 + 216.
                  int mlBlockLength = keyBuffer[4];
                  int blocks = (fileSize - 10) / (mlBlockLength + 3);
                  int remainder = (fileSize - 10) % (mlBlockLength + 3);
                  int startAdr = keyBuffer[1] << 8 | keyBuffer[2];
                  int endAdr = startAdr + mlBlockLength * blocks + remainder;
                  return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, CassetteStream.rangeText(startAdr, endAdr));
                } else {
                  return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, CassetteStream.byteCountText(fileSize));
                }
              }
              break;

            case 15:
              if(bufferSize == 10 && keyBuffer[5] != 255 && keyBuffer[5] != 211) {
                keyBuffer[0] = format;
                return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, CassetteStream.describeBlockAt(keyBuffer, 5));
              }
              break;

            case 16:
              if((keyBuffer[2] << 8 | keyBuffer[1]) == 0 ||
                 (keyBuffer[4] << 8 | keyBuffer[3]) == 0)
                break;
              keyBuffer[0] = format;
              return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, CassetteStream.describeBlockAt(keyBuffer, 5));

            case 17:
              // Bytes 11 and 15 equal to 58 with bytes 12 to 14 summing to 0 modulo 256 switch the
              // report to name 20 with the byte count appended; otherwise format 17 is reported
              // with the first carriage return removed from the block text.
              if(keyBuffer[11] == 58 && (-keyBuffer[12] - keyBuffer[13] & 255) == keyBuffer[14] && keyBuffer[15] == 58) {
                keyBuffer[0] = 20;
                keyBuffer[11] = 0;
                return CassetteStream.describeWithModeAndSuffix(formatNames[20], mode, (new StringBuffer()).append(CassetteStream.describeBlockAt(keyBuffer, 5)).append(CassetteStream.byteCountText(fileSize)).toString());
              } else {
                keyBuffer[0] = format;
                String sb = CassetteStream.describeBlockAt(keyBuffer, 5);
                int cr = sb.indexOf("\r");
                if(cr >= 0)
                  sb = (new StringBuffer()).append(sb.substring(0, cr)).append(sb.substring(cr + 1)).toString();
                return CassetteStream.describeWithModeAndSuffix(formatNames[format], mode, sb);
              }
            }
          }
        }
        sigIndex++;
      } while(true);
      keyOffset++;
    } while(true);
    // No signature was accepted. The scan never writes keyBuffer[0], so this reads the format left
    // by the previous call on the same buffers, turning 17 into 19 and 3 into 18; anything else
    // falls back to format 0 and fallbackName.
    switch(keyBuffer[0]) {
    case 17:
      keyBuffer[0] = 19;
      return CassetteStream.describeWithModeAndSuffix(formatNames[19], mode, CassetteStream.byteCountText(fileSize));

    case 3:
      keyBuffer[0] = 18;
      return CassetteStream.describeWithModeAndSuffix(formatNames[18], mode, CassetteStream.byteCountText(fileSize));
    }
    keyBuffer[0] = 0;
    return CassetteStream.describeWithModeAndSuffix(fallbackName, mode, CassetteStream.byteCountText(fileSize));
  }

  private static void writeHeader(CassetteStream dest, String s, File f) {
    dest.addText("================================================");
    dest.addText(s);
    dest.addText("================================================");
    dest.addTitle(f.getName());
  }
}
