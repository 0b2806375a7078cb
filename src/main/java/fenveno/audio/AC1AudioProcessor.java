/*
 * Decodes an AC1 tape signal, read byte by byte through the inherited phase-modulation reader,
 * into a BASIC program, a machine-code program or raw bytes, and reports the result to the
 * observer. run resets the per-file state, waits for a sync byte, reads a 7-byte header and picks
 * a reader: header byte 6 equal to 0xD3 selects BASIC, and a first byte of 'U' selects machine
 * code. The readByte override copies every byte into rawBytes. If neither reader succeeds, the raw
 * stream is offered instead. Machine code arrives as '<' data blocks and an optional 'x'
 * start-address record, with begAddr, curAddr, fileErr and logBuf carrying continuity and error
 * state across blocks.
 */
package fenveno.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unterstützung der AC1-Signale.
 **/
public class AC1AudioProcessor extends PhaseModAudioProcessor {

  /**
   * Halbbitdauer für AC1-Signal.
   */
  private static final int HALF_BIT_MICROS = 333;

  /**
   * Dateityp für Basic-Programme.
   */
  private static final String AC1_BASIC = "AC1 BASIC";

  /**
   * Dateityp für Maschinenspracheprogramme.
   */
  private static final String AC1_MC = "AC1 MC";

  /**
   * Dateityp für Daten der physischen Ebene.
   */
  private static final String AC1_RAW = "AC1 Rohdaten";
	
  /**
   * Protokoll.
   */
  private StringBuilder logBuf;

  /**
   * Eingelesene Nutzdaten.
   */
  private ByteArrayOutputStream dataBytes;

  /**
   * Anfangsadresse der Maschinenspracheprogramms.
   */
  private int begAddr;

  /**
   * aktuelle Adresse für die nächsten Daten.
   */
  private int curAddr;

  /**
   * Fehler beim Einlesen der Datei aufgetreten?
   */
  private boolean fileErr;

  /**
   * Rohdaten zum Vergleich.
   */
  private ByteArrayOutputStream rawBytes;

  /**
   * Konstruktor.
   */
  public AC1AudioProcessor(AudioThread audioThread, float frameRate)
  {
    // Both half-bit durations are 333 microseconds.
    super(audioThread, frameRate, HALF_BIT_MICROS, HALF_BIT_MICROS);
    this.dataBytes = new ByteArrayOutputStream(4 * 4096);
    this.logBuf = new StringBuilder();
    this.rawBytes = new ByteArrayOutputStream(4 * 4096);
    this.begAddr = -1;
    this.curAddr = -1;
    this.fileErr = false;
    reset();
  }

  /**
   * Hilfsfunktion: liest ein Byte von dem Eingabegerät.
   *
   * @return eingelesenes Byte oder -1 (Dateiende oder Lesefehler)
   */
  @Override
  protected int readByte()
  {
    int rv = super.readByte();
    // Recording every byte here means the raw fallback also contains the header and any bytes a
    // failed BASIC or machine-code attempt already consumed.
    if (rv >= 0) { rawBytes.write(rv); }
    return rv;
  }

  /**
   * Implementierung des Audio-Verarbeitungsthread.
   */
  @Override
  public void run()
  {
    try {
      audioThread.fillUpRecognizedWave(AudioProcessor.NONE);
      // Clears all per-file state so a repeated run does not mix results; begAddr of -1 means no
      // machine-code block has been seen yet.
      logBuf.setLength(0);
      dataBytes.reset();
      rawBytes.reset();
      begAddr = -1;
      curAddr = -1;
      fileErr = false;
      if (waitForSyncByte()) {
        audioThread.markBlockBegin();
        byte[] headerBytes = new byte[7];
        int hLen = 0;
        int b;
        // Stops after 7 bytes or at end of input, so hLen is the number of header bytes actually
        // read.
        while ((hLen < headerBytes.length) && ((b = readByte()) >= 0)) {
          headerBytes[hLen++] = (byte)b;
        }
        // If not even one header byte follows the sync byte, nothing is reported.
        if (hLen > 0) {

          boolean success = false;
          // A header shorter than 7 bytes, or one matching neither type, goes straight to the raw
          // fallback.
          if (hLen == headerBytes.length) {
            // -45 is the signed byte 0xD3, the same value writeHeader writes as its
            // constant.
            if (headerBytes[6] == -45) {
              success = readBasicFile(headerBytes);
            } else if (headerBytes[0] == 'U') {
              success = readMCFile(headerBytes);
            }
          }
          if (!success) {
            observer.updReadActivity(AC1_RAW);
            // The cap of 4 * 32768 = 131072 bytes includes the bytes already stored in rawBytes.
            while (rawBytes.size() < 4 * 32768) {
              if (readByte() < 0) {
                break;
              }
            }
            observer.fileRead(
                              AC1_RAW,
                              -1,
                              rawBytes.size(),
                              -1,
                              null,
                              "Rohdaten der physischen Ebene",
                              Collections.singletonList("RAW"),
                              Collections.singletonMap("RAW", rawBytes.toByteArray()),
                              null,
                              false
                             );
          }
        }
      }
      observer.updReadActivity(null);
    }
    catch (Exception ex) {
      observer.errorOccured(null, ex);
    }
  }

  /**
   * AC1-Basic einlesen.
   *
   * @param headerBytes Header
   * @return true, wenn erfolgreich
   */
  private boolean readBasicFile(byte[] headerBytes)
  {
    boolean success = false;
    StringBuilder buf = new StringBuilder();
    // Header bytes 0 to 5 form the name, and a byte outside 0x20 to 0x7E becomes a space.
    for (int i = 0; i < 6; i++) {
      if (i < headerBytes.length) {
        int b = headerBytes[i] & 0xFF;
        if ((b < 0x20) || (b > 0x7E)) {
          b = 0x20;
        }
        buf.append((char)b);
      }
    }
    String filename = buf.toString();

    buf.setLength(0);
    buf.append(AC1_BASIC);
    buf.append(": ");
    buf.append(filename);
    String progTitle = buf.toString();

    observer.updReadActivity(progTitle);
    // The length is read high byte first: hi 0x01 and lo 0x20 give 288 data bytes.
    int hi = readByte();
    int lo = readByte();
    if ((hi >= 0) && (lo >= 0)) {
      // Success counts once both length bytes are read, even if the data is cut short, so run does
      // not fall back to raw data here.
      success = true;
      int bCnt = ((hi << 8) & 0xFF00) | (lo & 0xFF);
      while (bCnt > 0) {
        int b = readByte();
        if (b < 0) {
      	  break;
        }
        dataBytes.write(b);
        --bCnt;
      }
      // A remaining count above zero is the number of missing bytes and marks the file as faulty.
      if (bCnt > 0) {
        fileErr = true;
        appendIncompleteReadTo(logBuf, bCnt);
      }

      audioThread.setBlockEnd(fileErr);

      observer.fileRead(
                        AC1_BASIC,
                        -1,
                        dataBytes.size(),
                        -1,
                        filename,
                        null,
                        Collections.singletonList("BAS"),
                        Collections.singletonMap("BAS", dataBytes.toByteArray()),
                        logBuf.toString(),
                        fileErr
                      );
    }
    return success;
  }

  /**
   * Liest einen Datenblock ein.
   *
   * @return true, wenn erfolgreich eingelesen
   */
  private boolean readMCDataBlock()
  {
    boolean success = false;
    boolean chkSumErr = false;

    // A block after '<' consists of a count byte, the low and high address bytes, the data bytes
    // and one checksum byte.
    int cnt = readByte();
    // A count byte of 0 stands for 256 data bytes; -1 from end of input stays negative and fails
    // the check below.
    if (cnt == 0) { 
      cnt = 256;
    }

    int addrLo = readByte();
    int addrHi = readByte();
    if ((cnt >= 0) && (addrLo >= 0) && (addrHi >= 0)) {
      success = true;
      // The checksum is the sum of both address bytes and all data bytes, compared modulo 256:
      // address 1000h with data 3Eh, 01h gives 10h+00h+3Eh+01h = 4Fh.
      int chkSum = addrHi + addrLo;
      int curBlkEnd = -1;
      int blkAddr = ((addrHi << 8) & 0xFF00) | (addrLo & 0xFF);

      observer.updReadActivity(String.format("%s: %04Xh", AC1_MC, blkAddr));
      
      logBuf.append(String.format("Block %04Xh", blkAddr));
      // The first block fixes the program start. A later block that does not begin where the
      // previous one ended records the expected address and sets fileErr, but its data is still
      // appended directly after the previous data.
      if (begAddr < 0) {
        begAddr = blkAddr;
        curAddr = blkAddr;
      } else if (blkAddr != curAddr) {
        curBlkEnd = curAddr;
        fileErr = true;
        curAddr = blkAddr;
      }

      while (cnt > 0) {
        int b = readByte();
        if (b < 0) {
          break;
        }
        dataBytes.write(b);
        chkSum += b;
        ++curAddr;
        --cnt;
      }

      int b = readByte();
      // A checksum byte lost to end of input is not reported as a checksum error.
      if ((b >= 0) && (b != (chkSum & 0xFF))) {
        chkSumErr = true;
        fileErr = true;
        appendColonChecksumErrorTo(logBuf);
      }
      logBuf.append('\n');

      if (curBlkEnd >= 0) {
        logBuf.append(String.format("  Block %04Xh erwartet\n", curBlkEnd));
      }

      audioThread.setBlockEnd(chkSumErr);

      // Truncated data marks the file as faulty, as in readBasicFile.
      if (cnt > 0) {
        fileErr = true;
        appendIncompleteReadTo(logBuf, cnt);
      }
    }
    // Returns true whenever the count and address bytes were read, even if data or checksum were
    // faulty.
    return success;
  }

  /**
   * Liest eine Maschinenspracheprogramm ein.
   *
   * @return true, wenn erfolgreich eingelesen
   */
  private boolean readMCFile(byte[] headerBytes)
  {
    boolean success = false;
    StringBuilder buf = new StringBuilder();
    // Name positions 1 to 6 come from the header and 7 to 16 are read from the stream, stopping at
    // end of input; non-printable bytes become '_'.
    for (int i = 1; i < 17; i++) {
      int b;
      if (i < headerBytes.length) {
        b  = headerBytes[i] & 0xFF;
      } else {
        b = readByte();
        if (b < 0) {
          break;
        }
      }
      if ((b < 0x20) || (b >= 0x7F)) {
        b = '_';
      }
      buf.append((char)b);
    }
    String filename = buf.toString();

    audioThread.setBlockEnd(false);
    
    buf.setLength(0);
    buf.append(AC1_MC);
    buf.append(": ");
    buf.append(filename);
    String progTitle = buf.toString();
    observer.updReadActivity(progTitle);

    int b = readByte();
    // Zero bytes between the name and the first record are skipped.
    while (b == 0) { b = readByte(); }
    int startAddr = -1;

    // '<' starts a data block and 'x' a start-address record that ends the loop; any other byte is
    // skipped. The loop also ends at end of input or when a block header is incomplete.
    bRead: do {
      audioThread.markBlockBegin();

      if (b == '<') {
        if (!readMCDataBlock()) {
          break bRead;
        }
        success = true;
      } else if (b == 'x') {
        int addrLo = readByte();
        int addrHi = readByte();
        if ((addrLo >= 0) && (addrHi >= 0)) {
          // The start address is low byte first, unlike the BASIC length.
          startAddr = ((addrHi << 8) & 0xFF00) | (addrLo & 0xFF);
          audioThread.setBlockEnd(false);
        }
        break bRead;
      }
    } while ((b = readByte()) >= 0);

    if (success) {
      int size = dataBytes.size();
      // With no data bytes the result becomes false, so run offers the raw bytes instead.
      if (size > 0) {
        List<String> fileFormats = new ArrayList<>();
        Map<String, byte[]> fileData = new HashMap<>();
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream(size + 32);
          // endAddr is inclusive: begAddr 2000h with 100h bytes gives 20FFh.
          int endAddr = begAddr + size - 1;
          // 'C' bei Startadresse innerhalb des Programms, sonst 'M'
          int fileType = 'M';
          // Without an 'x' record, startAddr stays -1 and the type is 'M'; startAddr 2000h within
          // 2000h to 20FFh gives 'C'.
          if ((startAddr >= begAddr) && (startAddr <= endAddr)) {
            fileType = 'C';
          }
          // The header from writeHeader has 2+2+2+6+1+3+16 = 32 bytes, which explains the size +
          // 32 buffer.
          writeHeader(out, begAddr, endAddr, startAddr, fileType, filename);
          dataBytes.writeTo(out);
          fileFormats.add("Z80");
          fileData.put("Z80", out.toByteArray());
        }
        catch (IOException ex) {
          // bei ByteArrayOutputStream nicht zu erwarten
        }
        // BIN holds only the data bytes, without a header.
        fileFormats.add("BIN");
        fileData.put("BIN", dataBytes.toByteArray());
        observer.fileRead(
                          AC1_MC,
                          begAddr,
                          size,
                          startAddr,
                          filename,
                          null,
                          fileFormats,
                          fileData,
                          logBuf.toString(),
                          fileErr
                        );
      } else {
        success = false;
      }
    }
    return success;
  }

	
}
