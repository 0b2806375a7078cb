package fenveno.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenveno.ui.FileData;

class AudioReadTest {

  static final AudioFileFormat.Type WAV = AudioFileFormat.Type.WAVE;

  @TempDir
  File dir;

  /** Beobachter wie im Hauptfenster: jede gelesene Datei wird eine FileData */
  static class Rows implements AudioThread.Observer {
    final List<FileData> rows = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    final List<byte[]> waves = new ArrayList<>();
    boolean finished;

    public void errorOccured(String msg, Exception ex) { errors.add(msg + ": " + ex.getMessage()); }

    public void fileRead(String format, int begAddr, int dataLen, int startAddr, String fileName, String infoText,
                         List<String> fileExts, Map<String, byte[]> fileExt2Bytes, String logText, boolean errState) {
      rows.add(new FileData(format, begAddr, dataLen, startAddr, fileName, infoText, fileExts, fileExt2Bytes, logText, errState));
    }

    public void updProgressPercent(int percent) {}

    public void updReadActivity(String text) {}

    public void waveRecognized(byte[] wave) { waves.add(wave); }

    public void readFinished(AudioThread audioThread) { finished = true; }
  }

  static Rows read(File file, RecognitionSettings.System system, boolean steepFlanks, float minLevel, boolean notify)
    throws Exception
  {
    Rows rows = new Rows();
    AudioThread t = new AudioFileThread(file, 8000, new RecognitionSettings(system, minLevel, 0.25F, steepFlanks, 0.15F),
                                        false, null, 0.5F, notify, rows);
    t.start();
    t.join(60000);
    assertTrue(rows.finished);
    return rows;
  }

  @Test
  void readsAc1MachineCodeWithTwoBlocks() throws Exception {
    File f = new Signal().silence(10000).ac1Leader().ac1(Signal.ac1McFile(0)).silence(50000)
                         .write(new File(dir, "mc.wav"), WAV, 16, 1, true, false);
    Rows r = read(f, RecognitionSettings.System.AC1, false, 0.1F, true);
    assertEquals(List.of(), r.errors);
    assertEquals(1, r.rows.size());
    FileData d = r.rows.get(0);
    assertEquals("AC1 MC", d.getFormat());
    assertEquals("OK", d.getStatusText());
    assertEquals("PROGRAMM-NAME-16", d.getFileName());
    assertEquals("1001h", d.getStartAddrText());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, d.getFileBytes("BIN"));
    byte[] z80 = d.getFileBytes("Z80");
    assertEquals(32 + 5, z80.length);
    // Anfang 1000h, Ende 1004h, Start 1001h, Typ 'C', Name
    assertArrayEquals(new byte[] {0x00, 0x10, 0x04, 0x10, 0x01, 0x10}, Arrays.copyOf(z80, 6));
    assertEquals('C', z80[12]);
    assertEquals("PROGRAMM-NAME-16", new String(z80, 16, 16, "US-ASCII"));
    // erkannte Wellenform: Vorton, Bits und gelesene Blöcke gemeldet
    int flags = 0;
    int kinds = 0;
    for (byte[] w : r.waves) {
      for (byte c : w) {
        flags |= c & (AudioProcessor.BLOCK_READ | AudioProcessor.BLOCK_ERROR);
        kinds |= 1 << (c & AudioProcessor.WAVE_MASK);
      }
    }
    assertEquals(AudioProcessor.BLOCK_READ, flags);
    int expected = 1 << AudioProcessor.WAVE_PILOT | 1 << AudioProcessor.WAVE_DELIM | 1 << AudioProcessor.WAVE_BIT_0
                   | 1 << AudioProcessor.WAVE_BIT_1;
    assertEquals(expected, kinds & expected);
  }

  @Test
  void readsAc1BasicInInvertedPolarityFromUnsigned8BitStereo() throws Exception {
    Signal s = new Signal().silence(10000).ac1Leader().ac1('B', 'A', 'S', 'I', 'C', '1', 0xD3, 0x00, 0x03, 0x41, 0x42, 0x43)
                           .silence(50000);
    File f = s.invert().write(new File(dir, "bas.wav"), WAV, 8, 2, false, false);
    Rows r = read(f, RecognitionSettings.System.AC1, false, 0.1F, false);
    assertEquals(1, r.rows.size());
    FileData d = r.rows.get(0);
    assertEquals("AC1 BASIC", d.getFormat());
    assertEquals("BASIC1", d.getFileName());
    assertArrayEquals("ABC".getBytes(), d.getFileBytes("BAS"));
  }


  @Test
  void marksAc1ChecksumErrorInStatusAndLog() throws Exception {
    File f = new Signal().silence(10000).ac1Leader().ac1(Signal.ac1McFile(1)).silence(50000)
                         .write(new File(dir, "cks.wav"), WAV, 16, 1, true, false);
    FileData d = read(f, RecognitionSettings.System.AC1, false, 0.1F, false).rows.get(0);
    assertEquals("Fehler", d.getStatusText());
    assertEquals("Block 1000h: Prüfsummenfehler\nBlock 1003h: Prüfsummenfehler", d.getLogText());
  }

  @Test
  void marksDataBlockCutOffByEndOfSignalAsFaulty() throws Exception {
    // AC1: Signal endet nach dem ersten von drei Datenbytes des Blocks 1000h
    File f = new Signal().silence(10000).ac1Leader().ac1(Arrays.copyOf(Signal.ac1McFile(0), 278)).silence(50000)
                         .write(new File(dir, "cut.wav"), WAV, 16, 1, true, false);
    FileData d = read(f, RecognitionSettings.System.AC1, false, 0.1F, false).rows.get(0);
    assertEquals("Fehler", d.getStatusText());
    assertEquals("Block 1000h\nUnvollständig eingelesen, 2 Bytes fehlen", d.getLogText());
    // ZX: Kopfblock für 100 Bytes, Datenblock mit 20 Bytes bis zum Signalende
    f = new Signal().silence(10000).zxBlock(0x00, zxHeader(3, "DATEN", 100, 0x8000)).zxEnd().zxBlock(0xFF, new int[20])
                    .write(new File(dir, "zxcut.wav"), WAV, 16, 1, true, false);
    d = read(f, RecognitionSettings.System.ZX_SPECTRUM, false, 0.1F, false).rows.get(0);
    assertEquals("Fehler", d.getStatusText());
  }

  @Test
  void readsAc1RawDataAfterSyncByte() throws Exception {
    File f = new Signal().silence(10000).ac1Leader().ac1(1, 2, 3, 4, 5, 6, 7, 8, 9).silence(50000)
                         .write(new File(dir, "raw.wav"), WAV, 16, 1, true, false);
    FileData d = read(f, RecognitionSettings.System.AC1, false, 0.1F, false).rows.get(0);
    assertEquals("AC1 Rohdaten", d.getFormat());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, d.getFileBytes("RAW"));
  }

  static int[] zxHeader(int type, String name, int len, int param1) {
    int[] h = new int[17];
    h[0] = type;
    for (int i = 0; i < 10; i++) h[1 + i] = i < name.length() ? name.charAt(i) : ' ';
    h[11] = len & 0xFF;
    h[12] = len >> 8;
    h[13] = param1 & 0xFF;
    h[14] = param1 >> 8;
    h[15] = 0;
    h[16] = 0x80;
    return h;
  }

  @Test
  void readsZxHeaderAndScreenshotDataWithSteepFlanksFromBigEndianAiff() throws Exception {
    int[] screen = new int[6912];
    for (int i = 0; i < screen.length; i++) screen[i] = i * 13 & 0xFF;
    File f = new Signal().silence(10000).zxBlock(0x00, zxHeader(3, "BILD", 6912, 0x4000)).zxEnd().zxBlock(0xFF, screen).zxEnd()
                         .write(new File(dir, "zx.aiff"), AudioFileFormat.Type.AIFF, 16, 1, true, true);
    Rows r = read(f, RecognitionSettings.System.ZX_SPECTRUM, true, 0.1F, false);
    assertEquals(1, r.rows.size());
    FileData d = r.rows.get(0);
    assertEquals("ZX Code", d.getFormat());
    assertEquals("BILD", d.getFileName());
    assertEquals("Screenshot", d.getInfoText());
    assertEquals("4000h", d.getBegAddrText());
    assertEquals("OK", d.getStatusText());
    byte[] tap = d.getFileBytes("TAP");
    assertEquals(2 + 19 + 2 + 6914, tap.length);
    assertArrayEquals(new byte[] {19, 0, 0, 3, 'B', 'I', 'L', 'D'}, Arrays.copyOf(tap, 8));
    assertArrayEquals(new byte[] {0x02, 0x1B, (byte) 0xFF, 0, 13, 26}, Arrays.copyOfRange(tap, 21, 27));
    byte[] tzx = d.getFileBytes("TZX");
    assertEquals("ZXTape!\u001a\u0001\u0000\u0010\u00e8\u0003\u0013\u0000", new String(tzx, 0, 15, "ISO-8859-1"));
    assertArrayEquals(Arrays.copyOfRange(tap, 23, tap.length), Arrays.copyOfRange(tzx, tzx.length - 6914, tzx.length));
  }

  @Test
  void readsZxDataBlockWithoutHeaderAsRawUpToEndOfSignal() throws Exception {
    int[] data = new int[20];
    for (int i = 0; i < data.length; i++) data[i] = i * 7;
    File f = new Signal().silence(10000).zxBlock(0xFF, data).write(new File(dir, "zxraw.wav"), WAV, 16, 1, true, false);
    FileData d = read(f, RecognitionSettings.System.ZX_SPECTRUM, false, 0.1F, false).rows.get(0);
    assertEquals("ZX Rohdaten", d.getFormat());
    assertEquals("OK", d.getStatusText());
    assertEquals(22, d.getFileBytes("RAW").length);
  }

  @Test
  void readsNothingFromSignalUnderMinimumLevel() throws Exception {
    File f = new Signal().silence(10000).ac1Leader().ac1(Signal.ac1McFile(0)).silence(50000)
                         .write(new File(dir, "low.wav"), WAV, 16, 1, true, false);
    Rows r = read(f, RecognitionSettings.System.AC1, false, 0.6F, false);
    assertEquals(List.of(), r.rows);
    assertEquals(List.of(), r.errors);
  }

  @Test
  void endsReadOfUndecodableFormatWithErrorMessage() throws Exception {
    File f = new File(dir, "ulaw.wav");
    javax.sound.sampled.AudioFormat ulaw = new javax.sound.sampled.AudioFormat(
        javax.sound.sampled.AudioFormat.Encoding.ULAW, 8000F, 8, 1, 1, 8000F, false);
    javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
        new java.io.ByteArrayInputStream(new byte[800]), ulaw, 800), WAV, f);
    Rows r = read(f, RecognitionSettings.System.AC1, false, 0.1F, false);
    assertEquals(1, r.errors.size());
    assertTrue(r.errors.get(0).contains("Audioformat nicht unterstützt"), r.errors.get(0));
  }

  @Test
  void readsLiveInputFromDeviceStandInUntilStopped() throws Exception {
    new Signal().silence(10000).ac1Leader().ac1(Signal.ac1McFile(0)).silence(3000000).writeLiveInput();
    Rows r = new Rows();
    AudioThread t = new AudioLineThread(null, 8000, new RecognitionSettings(RecognitionSettings.System.AC1, 0.1F, 0.25F, false, 0.15F), false, r);
    t.start();
    long end = System.currentTimeMillis() + 30000;
    while (r.rows.isEmpty() && r.errors.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
    t.fireStop();
    t.join(10000);
    assertEquals(List.of(), r.errors);
    assertTrue(r.finished);
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, r.rows.get(0).getFileBytes("BIN"));
  }

  @Test
  void monitorsFileOnOutputDevice() throws Exception {
    File out = new File(System.getenv("FENVENO_OUTPUT"));
    out.delete();
    File f = new Signal().silence(10000).ac1Leader().silence(500000).write(new File(dir, "mon.wav"), WAV, 16, 2, true, false);
    Rows r = new Rows();
    AudioThread t = new AudioFileThread(f, 8000, new RecognitionSettings(RecognitionSettings.System.AC1, 0.1F, 0.25F, false, 0.15F),
                                        true, null, 0.5F, false, r);
    t.start();
    t.join(30000);
    assertEquals(List.of(), r.errors);
    assertTrue(out.length() > f.length() / 2, "output " + out.length());
  }
}
