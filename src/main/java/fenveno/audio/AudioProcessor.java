package fenveno.audio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Verarbeitung von Audiodaten.
 **/
public abstract class AudioProcessor {

  // Erkannte Wellenform
 /**
  * Maske für die Phase
  */
  public static final int PHASE_MASK = 0x80;

 /**
  * Block gelesen
  */
  public static final int BLOCK_READ = 0x40;

  /**
   * Block fehlerhaft gelesen
   */
  public static final int BLOCK_ERROR = 0x20;

  /**
   * Maske für die erkannte Wellenform
   */
  public static final int WAVE_MASK = 0x07;

  /**
   * Vorton
   */
  public static final int WAVE_PILOT = 1;

  /**
   * Trennzeichen
   */
  public static final int WAVE_DELIM = 2;

  /**
   * Bit 0
   */
  public static final int WAVE_BIT_0 = 4;

  /**
   * Bit 1
   */
  public static final int WAVE_BIT_1 = 5;

  /**
   * Nichts erkannt.
   */
  public static final int NONE = 0;

  /**
   * Meldung "Prüfsummenfehler".
   */
  protected static final String CKS_ERROR = "Prüfsummenfehler";

  /**
   * Audio-Thread
   */
  protected AudioThread audioThread;

  /**
   * Beobachter
   */
  protected AudioThread.Observer observer;

  /**
   * Konstruktor
   */
  protected AudioProcessor(AudioThread audioThread)
  {
    this.audioThread = audioThread;
    // The observer is taken once from the thread at construction.
    observer = audioThread.getObserver();
  }

  /**
   * Fügt die Fehlermeldung eines Prüfsummenfehlers an.
   */
  protected static void appendColonChecksumErrorTo(StringBuilder buf)
  {
    buf.append(':');
    buf.append(' ');
    buf.append(CKS_ERROR);
  }

  /**
   * Hänge eine Fehlermeldung an, dass ein Block nicht vollständig gelesen werden konnte
   *
   * @param buf Puffer, an den die Meldung angehängt wird
   * @param missingBytes Anzahl der fehlenden Bytes
   */
  protected static void appendIncompleteReadTo(StringBuilder buf, int missingBytes)
  {
    buf.append("Unvollständig eingelesen");
    // Singular and plural forms; a count of 0 or less adds only the base text.
    if(missingBytes == 1) {
      buf.append(", 1 Byte fehlt");
    } else if(missingBytes > 1) {
      buf.append(", ");
      buf.append(missingBytes);
      buf.append(" Bytes fehlen");
    }
    buf.append('\n');
  }

  /**
   * Lese ein Wort im LSB-Format.
   */
  protected static int getWord(byte[] a, int offset)
  {
    int rv = 0;
    // Out-of-range offsets return 0, which cannot be told apart from a stored 0. Example:
    // 0x34,0x12 gives 0x1234.
    if((offset >= 0) && ((offset + 1) < a.length)) {
      rv = ((a[offset] & 0xFF)) | (((a[offset + 1] << 8) & 0xFF00));
    }
    return rv;
  }

  /**
   * Klassenindividuelle Verarbeitung der Audiodaten.
   */
  public abstract void run();

  /**
   * Schreibt einen Dateikopf mit Adressen, Dateityp und Dateiname.
   *
   * @param stream to write to
   * @param begAddr start address to write to the header
   * @param endAddr end address to write to the header
   * @param startAddr start address for program execution
   * @param filetype filetype-indicator to write to the header.
   * @param filename filename to write to the header.
   */
  protected static void writeHeader(OutputStream stream, int begAddr, int endAddr, int startAddr, int filetype, String filename)
    throws IOException
  {
    // begAddr
    stream.write(begAddr);
    // OutputStream.write(int) keeps only the low 8 bits, so each address becomes two bytes, low
    // byte first; -1 gives 0xFF 0xFF.
    stream.write(begAddr >> 8);
    // endAddr
    stream.write(endAddr);
    stream.write(endAddr >> 8);
    // startAddr
    stream.write(startAddr);
    // Layout: 6 address bytes, 6 reserved, 1 type, 3 constant, 16 name bytes, 32 bytes in all.
    stream.write(startAddr >> 8);
    // Reserviert
    for(int i = 0; i < 6; i++)
      stream.write(0x00);
    // Typ
    stream.write(filetype);
    // Konstante
    for(int i = 0; i < 3; i++)
      stream.write(0xD3);
    // Dateiname 16 Stellen
    writeFixLengthASCII(stream, filename, 16);
  }

  /**
   * Schreibe ein Zeichenfolge in fester Länge
   *
   * @param out Ausgabestrom
   * @param s Zeichenkette, null oder von minderer Länge wird mit Leerzeichen aufgefüllt
   * @param maxLen Feldlänge
   */
  private static void writeFixLengthASCII(OutputStream out, String s, int maxLen)
    throws IOException
  {
    if(s != null) {
      int len = s.length();
      int i = 0;
      // Longer names are truncated to maxLen; characters outside ' ' to '~' become spaces, so each
      // character takes exactly one byte.
      while((maxLen > 0) && (i < len)) {
        char ch = s.charAt(i);
        if((ch < ' ') || (ch > '~')) {
          ch = ' ';
        }
        out.write(ch);
        maxLen--;
        i++;
      }
    }

    // Padding with spaces up to the field length; a null string gives only spaces.
    while(maxLen > 0) {
      out.write(' ');
      maxLen--;
    }
  }

}
