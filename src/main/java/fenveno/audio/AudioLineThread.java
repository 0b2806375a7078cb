/*
 * Captures audio from a recording line for the shared AudioThread processing: openAudioSource
 * opens and starts the line, readAudioData reads from it, and closeAudioSource stops and releases
 * it. Opening tries formats at 44100 Hz in a fixed order: 16 then 8 bits, two then one channel,
 * the usual signedness for the bit depth then the other, little- then big-endian. The first of
 * these 16 combinations that opens is used. Only the first failure is kept, and its message is
 * added to the error when every attempt fails.
 */
package fenveno.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Verarbeitung von Eingabe von Mikrofon, Eingabeleitung, Lautsprecherrückschleife etc.
 **/
public class AudioLineThread
  extends AudioThread {

  /**
   * Lesegerät.
   */
  private Mixer.Info mixerInfo;

  /**
   * Geöffnete Aufnahmeleitung.
   */
  private TargetDataLine line;

  /**
   * Erste beim Öffnen aufgetretene Exception.
   */
  private Exception exception;

  /**
   * Konstruktor.
   */
  public AudioLineThread(Mixer.Info mixerInfo, int sampleRate, RecognitionSettings recoSettings, boolean notifyWaveRecognized, Observer observer)
  {
    super(sampleRate, recoSettings, notifyWaveRecognized, true, observer);
    this.mixerInfo = mixerInfo;
    line = null;
    exception = null;
  }

  /**
   * Schließt die Aufnahmeleitung.
   */
  @Override
  protected void closeAudioSource()
  {
    // stop and flush run inside try so that close and clearing the field happen even if they
    // throw.
    if(line != null) {
      try {
        line.stop();
        line.flush();
      }
      finally {
        line.close();
        line = null;
      }
    }
  }

  /**
   * Öffnet die Aufnahmeleitung.
   */
  @Override
  protected AudioFormat openAudioSource()
    throws IOException
  {
    // The rate is fixed at 44100 Hz, and the format the opened line reports is returned to the
    // caller.
    line = openTargetDataLine(mixerInfo, 44100.0F);
    if(line == null) {
      String s = "Audiokanal kann nicht geöffnet werden.";
      // exception holds the first failure among all attempts; its trimmed message, when not empty,
      // is appended after a blank line.
      Exception ex = exception;
      if(ex != null) {
        String msg = ex.getMessage();
        if(msg != null) {
          msg = msg.trim();
          if(!msg.isEmpty()) {
            s += "\n\n" + msg;
          }
        }
      }
      throw new IOException(s);
    }

    // The line must be started before read delivers captured data.
    line.start();
    return line.getFormat();
  }

  /**
   * Daten lesen.
   */
  @Override
  public int readAudioData(byte[] buf, int bufOffset, int maxLen)
   throws IOException
  {
    int rv = -1;
    if(line != null) {
      try {
        rv = line.read(buf, bufOffset, maxLen);

        // A read of zero bytes is reported as -1, the same value as having no line.
        if(rv == 0) {
          rv = -1;
        }
      }
      catch(IllegalArgumentException ex) {
        // TargetDataLine.read throws IllegalArgumentException for a length that is not a whole
        // number of frames; here it becomes the declared IOException.
        throw new IOException(ex.getMessage()); 
      }
    }
    return rv;
  }

  /**
   * Öffnet die Aufnahmeleitung
   *
   * @param info zu verwendendes Gerät oder null
   * @param sampleRate Abtastrate
   */
  private TargetDataLine openTargetDataLine(Mixer.Info info, float sampleRate)
  {
    TargetDataLine rv = openTargetDataLine(info, sampleRate, 16);
    if(rv == null) {
      rv = openTargetDataLine(info, sampleRate, 8);
    }
    return rv;
  }
  
  private TargetDataLine openTargetDataLine(Mixer.Info info, float sampleRate, int bits)
  {
    TargetDataLine rv = openTargetDataLine(info, sampleRate, bits, 2);
    if(rv == null) {
      rv = openTargetDataLine(info, sampleRate, bits, 1);
    }
    return rv;
  }

  private TargetDataLine openTargetDataLine(Mixer.Info info, float sampleRate, int bits, int channels)
  {
    // 16-bit samples are tried signed first, 8-bit samples unsigned first.
    boolean signed = bits > 8;
    TargetDataLine rv = openTargetDataLine(info, sampleRate, bits, channels, signed);
    if(rv == null) {
      rv = openTargetDataLine(info, sampleRate, bits, channels, !signed);
    }
    return rv;
  }

  private TargetDataLine openTargetDataLine(Mixer.Info info, float sampleRate, int bits, int channels, boolean signed)
  {
    TargetDataLine rv = openTargetDataLine(info, sampleRate, bits, channels, signed, false);
    if(rv == null) {
      rv = openTargetDataLine(info, sampleRate, bits, channels, signed, true);
    }
    return rv;
  }

  private TargetDataLine openTargetDataLine(Mixer.Info info, float sampleRate, int bits, int channels, boolean signed, boolean bigEndian)
  {
    TargetDataLine rv = null;
    try {
      AudioFormat fmt = new AudioFormat(sampleRate, bits, channels, signed, bigEndian);
      // With no mixer given, the system's default line for the format is requested.
      if(info != null) {
        rv = AudioSystem.getTargetDataLine(fmt, info);
      } else {
        rv = AudioSystem.getTargetDataLine(fmt);
      }
      rv.open(fmt);
    }
    catch(Exception ex) {
      if(exception == null) {
        exception = ex;
      }
      rv = null;
    }
    return rv;
  }

}
