package fenveno.audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Verarbeitung von Audiodaten, die als Datei vorliegen.
 **/
public class AudioFileThread
  extends AudioThread {

  /**
   * Fehlermeldung bei nicht unterstütztem Audioformat.
   */
  public static final String TEXT_UNSUPPORTED_FILE_FORMAT = "Dateiformat nicht unterstützt";

  /**
   * Zu verarbeitende Datei.
   */
  private File file;

  /**
   * zu verarbeitender Datenstrom.
   */
  private AudioInputStream in;

  /**
   * Ausgabe-Kanal für Mithören
   */
  private SourceDataLine monitorLine;

  /**
   * Sperrobjekt für die angeforderten Mithör-Einstellungen
   */
  private Object monitorLock;

  /**
   * These three fields hold pending requests; null means nothing changed. The constructor fills
   * them, so the first read applies the initial settings.
   */
  private Boolean requestedMonitorState;

  private String requestedMonitorMixerName;

  private Float requestedMonitorVolume;

  /**
   * Länge der Datei in Frames.
   */
  private long frameLen;

  /**
   * Anzahl der Bytes der Eingabedatei.
   */
  private long byteLen;

  /**
   * Anzahl der eingelesenen Bytes.
   */
  private long bytesRead;

  /**
   * letzter bei {@link #observer} gemeldeter Prozentwert.
   */
  private int percent;

  /**
   * Konstruktor.
   */
  public AudioFileThread(File file, int sampleRate, RecognitionSettings recoSettings, boolean monitor, String monitorMixerName, float monitorVolume, boolean notifyWaveRecognized, Observer observer)
  {
    super(sampleRate, recoSettings, notifyWaveRecognized, false, observer);
    this.file = file;
    this.requestedMonitorState = monitor;
    this.requestedMonitorMixerName = monitorMixerName;
    this.requestedMonitorVolume = monitorVolume;
    this.in = null;
    monitorLine = null;
    monitorLock = new Object();
    this.frameLen = -1L;
    this.byteLen = 0L;
    this.bytesRead = 0L;
    this.percent = 0;
  }

  @Override
  protected void closeAudioSource()
  {
    closeMonitorLine();
    // The monitor line is closed first. in is set to null even if closing fails.
    if(in != null)
      try {
        in.close();
      }
      catch(IOException ex) {
      	// ignoriert
      }
      finally {
        in = null;
      }
  }

  /**
   * Liefert die Länge in Frames.
   *
   * @return Anzahl der Frames oder -1L
   */
  @Override
  protected long getFrameLength()
  {
    return frameLen;
  }

  /**
   * Eingabedatei öffnen.
   */
  @Override
  protected AudioFormat openAudioSource()
    throws IOException
  {
    AudioFormat rv;
    try {
      in = AudioSystem.getAudioInputStream(file);
      // If the length is unknown, the frame length is AudioSystem.NOT_SPECIFIED (-1), byteLen
      // stays 0, and no progress is reported.
      frameLen = in.getFrameLength();
    }
    catch(UnsupportedAudioFileException ex) {
      // The original exception is not kept; only the fixed text is passed on.
      throw new IOException(TEXT_UNSUPPORTED_FILE_FORMAT);
    }

    rv = in.getFormat();
    if(frameLen > 0L) {
      // Example: 44100 frames of 4 bytes each give 176400 bytes.
      byteLen = frameLen * rv.getFrameSize();
      bytesRead = 0L;
    }
    return rv;
  }

  /**
   * Lesen.
   */
  @Override
  public int readAudioData(byte[] buf, int offset, int maxLen)
    throws IOException
  {
    int rv = -1;

    if(in != null) {
      if((rv = in.read(buf, offset, maxLen)) > 0) {
        String newMonitorMixerName = null;
        Boolean newMonitoring = null;
        Float newMonitorVolume = null;
        // Requests are taken and cleared under the lock. The monitor line is only opened, closed
        // and written on this reading thread, while the setters only store requests.
        synchronized(monitorLock) {
          newMonitoring = requestedMonitorState;
          newMonitorMixerName = requestedMonitorMixerName;
          newMonitorVolume = requestedMonitorVolume;
          requestedMonitorState = null;
          requestedMonitorMixerName = null;
          requestedMonitorVolume = null;
        }
        // The line is opened only when monitoring is requested and no line is open yet.
        if((newMonitoring != null) && newMonitoring.booleanValue()
                  && (monitorLine == null))
        {
          openMonitorLine(newMonitorMixerName);
        }
        if((monitorLine != null) && (newMonitoring != null) && !newMonitoring.booleanValue())
        {
          closeMonitorLine();
        }

        if(monitorLine != null) {
          // A volume request made while no line is open is discarded, because it was cleared
          // above.
          if(newMonitorVolume != null) {
            AudioUtil.setVolume(monitorLine, newMonitorVolume.floatValue());
          }
          monitorLine.write(buf, offset, Math.min(rv, maxLen));
        }

        bytesRead += rv;
        // Fortschritt nur bei bekannter Dateilänge
        if(byteLen > 0L) {
          // Computed in long to avoid overflow. Example: 88200 of 176400 bytes gives 50.
          int p = (int) ((bytesRead * 100) / byteLen);
          if(p > 100) {
            p = 100;
          }

          // Only rising values are reported, so each percentage reaches the observer at most once.
          if(p > percent) {
            percent = p;
            observer.updProgressPercent(p);
          }
        }
      }
    }
    return rv;
  }

  /**
   * Mithören ein-/ausschalten
   *
   * @param monitoring true: Eingabe mithören
   */
  @Override
  public void setMonitorEnabled(boolean monitoring, String mixerName, float volume)
  {
    // This only records the request; it takes effect on the next successful read.
    synchronized(monitorLock) {
      requestedMonitorState = monitoring;
      requestedMonitorMixerName = mixerName;
      requestedMonitorVolume = volume;
    }
  }

  /**
   * Ausgangslautstärke anpassen.
   *
   * @param volume neue Lautstärke zwischen 0...1
   */
  @Override
  public void setMonitorVolume(float volume)
  {
    synchronized(monitorLock) {
      requestedMonitorVolume = volume;
    }
  }

  /**
   * Liefert, ob Mithören unterstützt wird.
   *
   * @return true: Wird unterstützt, false: wird nicht unterstützt
   */
  @Override
  public boolean supportsMonitoring()
  {
    return true;
  }

  /**
   * Schließt {@link #monitorLine}.
   */
  private void closeMonitorLine()
  {
    if(monitorLine != null) {
      try {
        AudioUtil.closeSourceDataLine(monitorLine);
      }
      finally {
        // The field is cleared even if closing throws, so a later request can open a new line.
        monitorLine = null;
      }
    }
  }
  
  /**
   * Öffnet die Audioausgabe für Mithören.
   *
   * @param mixerName Name des zu verwendenden Mixers oder null
   */
  private void openMonitorLine(String mixerName)
  {
    try {
      AudioInputStream ain = in;
      if((ain != null) && (monitorLine == null)) {
        AudioFormat oldFmt = ain.getFormat();
        if(oldFmt != null) {
          // The monitor line gets the source bytes as read, so it is opened in the source's format.
          monitorLine = AudioUtil.openSourceDataLine(oldFmt, mixerName);
        }
      }
    }
    catch(Exception e) {
      // Reading goes on without monitoring. Because the request was already cleared, a new request
      // is needed for another attempt.
      observer.errorOccured("Mithören nicht möglich", e);
    }
  }

}
