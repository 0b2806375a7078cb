/*
 * Builds a test cassette signal as a list of phases, each a duration in microseconds and a level
 * from -1 to 1, and keeps the total duration. The AC1 and ZX encoders only append phases, so
 * chained calls give the playback order, and invert flips only the phases added so far. write and
 * writeLiveInput render the phases through pcm at 44100 Hz, either into an audio file via
 * AudioSystem or as raw bytes into the file named by FENVENO_INPUT.
 */
package fenveno.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Erzeugt Kassettensignale aus den Formatbeschreibungen (Phasen mit Dauer und Pegel).
 */
public class Signal {

  /**
   * Sum of all phase durations; pcm derives the frame count from it.
   */
  private double micros;
  /**
   * zxHalf toggles this before using it, so the first ZX half-wave is at -0.5.
   */
  private boolean high = true;
  private final java.util.List<double[]> parts = new java.util.ArrayList<>();

  /** Phase mit Dauer in µs und Pegel -1..1 */
  public Signal phase(double us, double level) {
    parts.add(new double[] {us, level});
    micros += us;
    return this;
  }

  /** vertauscht die Polarität */
  public Signal invert() {
    // Changes the stored arrays in place; phases appended afterwards keep their polarity.
    for (double[] p : parts) p[1] = -p[1];
    return this;
  }

  public Signal silence(double us) { return phase(us, 0); }

  /** AC1: 0 ist High dann Low, 1 ist Low dann High, höchstwertiges Bit zuerst */
  public Signal ac1(int... bytes) {
    for (int b : bytes) {
      for (int i = 7; i >= 0; i--) {
        boolean one = ((b >> i) & 1) != 0;
        phase(333, one ? -0.5 : 0.5).phase(333, one ? 0.5 : -0.5);
      }
    }
    return this;
  }

  /** AC1-Maschinenprogramm: Block 1000h mit 3 Bytes, Block 1003h mit 2 Bytes, Start 1001h */
  public static int[] ac1McFile(int cksDelta) {
    int[] name = "PROGRAMM-NAME-16".chars().toArray();
    int[] b = new int[400];
    int p = 0;
    b[p++] = 'U';
    for (int c : name) b[p++] = c;
    // Leaves 256 zero bytes after the name. With both blocks and the 3-byte trailer the result has
    // 291 bytes, so a copy of the first 278 bytes ends after the first data byte of block 1000h.
    p += 256;
    int[][] blocks = {{0x00, 0x10, 1, 2, 3}, {0x03, 0x10, 4, 5}};
    for (int[] blk : blocks) {
      b[p++] = '<';
      b[p++] = blk.length - 2;
      int cs = 0;
      // The checksum covers the address and data bytes, e.g. 0x00+0x10+1+2+3 = 22, so cksDelta 1
      // stores 23 and the block fails.
      for (int v : blk) { b[p++] = v; cs += v; }
      b[p++] = (cs + cksDelta) & 0xFF;
    }
    b[p++] = 'x';
    b[p++] = 0x01;
    b[p++] = 0x10;
    return Arrays.copyOf(b, p);
  }

  /** AC1-Vorton und Synchronisationsbyte */
  public Signal ac1Leader() {
    for (int i = 0; i < 64; i++) ac1(0);
    return ac1(0xE6);
  }

  /** ZX-Block: Pilotton, Sync, Flag, Daten, XOR-Prüfbyte */
  public Signal zxBlock(int flag, int... data) {
    for (int i = 0; i < 600; i++) zxHalf(619);
    zxHalf(190).zxHalf(210);
    // The XOR check byte starts from the flag, e.g. flag 0xFF with data 0 and 7 gives 0xF8.
    int cs = flag;
    zxByte(flag);
    for (int b : data) { zxByte(b); cs ^= b; }
    return zxByte(cs);
  }

  /** Abschlussflanke und Pause nach einem ZX-Block */
  public Signal zxEnd() {
    return zxHalf(1000).silence(200000);
  }

  public Signal zxByte(int b) {
    for (int i = 7; i >= 0; i--) {
      int us = ((b >> i) & 1) != 0 ? 489 : 244;
      zxHalf(us).zxHalf(us);
    }
    return this;
  }

  private Signal zxHalf(double us) {
    high = !high;
    return phase(us, high ? 0.5 : -0.5);
  }

  /** Schreibt das Signal mit Abtastrate 44100 in eine Datei. */
  public File write(File file, AudioFileFormat.Type type, int bits, int channels, boolean signed, boolean bigEndian)
    throws IOException
  {
    AudioFormat fmt = new AudioFormat(44100F, bits, channels, signed, bigEndian);
    byte[] a = pcm(bits, channels, signed, bigEndian);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(a), fmt, a.length / fmt.getFrameSize()), type, file);
    return file;
  }

  /** Schreibt das Signal roh für den Stand-in des Audioeingangs: 44100 Hz, 16 Bit, Little-Endian, Stereo. */
  public void writeLiveInput() throws IOException {
    java.nio.file.Files.write(new File(System.getenv("FENVENO_INPUT")).toPath(), pcm(16, 2, true, false));
  }

  private byte[] pcm(int bits, int channels, boolean signed, boolean bigEndian) {
    // The count is truncated, e.g. 10000 µs of silence gives 441 frames.
    int frames = (int) (micros * 44100 / 1e6);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int part = 0;
    double end = parts.isEmpty() ? 0 : parts.get(0)[0];
    for (int f = 0; f < frames; f++) {
      double t = f * 1e6 / 44100;
      while (t >= end && part < parts.size() - 1) end += parts.get(++part)[0];
      // Level 0.5 rounds to 64 at 8 bits and to 16384 at 16 bits; the unsigned formats then add
      // 0x80 or 0x8000.
      int v = (int) Math.round(parts.get(part)[1] * (bits == 8 ? 127 : 32767));
      if (!signed) v += bits == 8 ? 0x80 : 0x8000;
      for (int c = 0; c < channels; c++) {
        if (bits == 8) {
          // write(int) keeps only the low 8 bits, so negative samples come out in two's
          // complement.
          out.write(v);
        } else if (bigEndian) {
          out.write(v >> 8);
          out.write(v);
        } else {
          out.write(v);
          out.write(v >> 8);
        }
      }
    }
    return out.toByteArray();
  }
}
