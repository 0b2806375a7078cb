package fenveno.audio;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * Basisklasse für das Lesen von Audiodaten aus einer Datei oder einer Aufnahmeleitung.
 * Der Thread öffnet die Quelle, erkennt die Phasenwechsel des Signals und lässt
 * den Prozessor des gewählten Systems daraus die Dateien lesen.
 **/
public abstract class AudioThread extends Thread {

  /**
   * Beobachter des Lesevorgangs. Die Methoden werden im Lese-Thread aufgerufen.
   */
  public interface Observer {

    void errorOccured(String msg, Exception ex);

    void fileRead(String format, int begAddr, int dataLen, int startAddr, String fileName, String infoText, List<String> fileExts, Map<String,byte[]> fileExt2Bytes, String logText, boolean errState);

    /**
     * Fortschritt in Prozent, -1: Länge der Quelle unbekannt
     */
    void updProgressPercent(int percent);

    void updReadActivity(String text);

    /**
     * Erkannte Wellenform, je Abtastwert ein Code aus {@link AudioProcessor}
     */
    void waveRecognized(byte[] wave);

    void readFinished(AudioThread audioThread);
  }

  /**
   * Zeitkonstante des dynamischen Mittelwertes in Sekunden
   */
  private static final float AVG_SECONDS = 0.01F;

  /**
   * Abtastrate der erkannten Wellenform, die an den Beobachter geht
   */
  private int sampleRate;

  private RecognitionSettings recoSettings;

  private boolean notifyWaveRecognized;

  /**
   * Daten kommen in Echtzeit (Aufnahmeleitung): in kleinen Stücken lesen,
   * damit Anzeige und Beenden sofort wirken
   */
  private boolean realTime;

  protected Observer observer;

  private volatile boolean ioEnabled;

  // Audiodaten
  private byte[] audioBuf;
  private int audioLen;
  private int audioPos;
  private int frameSize;
  private int sampleBytes;
  private boolean bigEndian;
  private boolean signed;
  private float frameRate;

  // Erkennung der Phasenwechsel
  private boolean phase;
  private float avg;
  private float avgFactor;
  private float extreme;
  private long phaseFrames;

  // Erkannte Wellenform
  private byte[] wave;
  private int waveLen;
  private int waveFilled;
  private int blockBegin;
  private int waveRate;
  private float waveAcc;

  /**
   * Konstruktor
   *
   * @param sampleRate Abtastrate der erkannten Wellenform für den Beobachter
   * @param recoSettings System und Einleseparameter
   * @param notifyWaveRecognized erkannte Wellenform an den Beobachter melden
   * @param realTime true: Aufnahmeleitung, false: Datei
   * @param observer Beobachter
   */
  protected AudioThread(int sampleRate, RecognitionSettings recoSettings, boolean notifyWaveRecognized, boolean realTime, Observer observer)
  {
    super("FENVENO Audio");
    this.sampleRate = sampleRate;
    this.recoSettings = recoSettings;
    this.notifyWaveRecognized = notifyWaveRecognized;
    this.realTime = realTime;
    this.observer = observer;
    this.ioEnabled = true;
  }

  public Observer getObserver() { return observer; }

  /**
   * Beendet das Lesen.
   */
  public void fireStop() { ioEnabled = false; }

  public boolean isIOEnabled() { return ioEnabled; }

  protected abstract AudioFormat openAudioSource() throws IOException;

  protected abstract void closeAudioSource();

  public abstract int readAudioData(byte[] buf, int offset, int maxLen) throws IOException;

  /**
   * Liefert die Länge in Frames oder -1L, wenn sie unbekannt ist.
   */
  protected long getFrameLength() { return -1L; }

  /**
   * Mithören ein-/ausschalten, hier nicht unterstützt
   */
  public void setMonitorEnabled(boolean monitoring, String mixerName, float volume) {}

  public void setMonitorVolume(float volume) {}

  public boolean supportsMonitoring() { return false; }

  @Override
  public void run()
  {
    try {
      AudioFormat fmt = openAudioSource();
      initFormat(fmt);
      observer.updProgressPercent(getFrameLength() > 0L ? 0 : -1);
      AudioProcessor processor;
      if(recoSettings.getSystem() == RecognitionSettings.System.AC1) {
        processor = new AC1AudioProcessor(this, frameRate);
      } else {
        processor = new ZXAudioProcessor(this, recoSettings.getTolerance());
      }
      // Eine Aufnahme kann mehrere Dateien enthalten
      while(ioEnabled) {
        processor.run();
      }
    }
    catch(Exception ex) {
      observer.errorOccured(null, ex);
    }
    finally {
      ioEnabled = false;
      flushWave();
      closeAudioSource();
      observer.updReadActivity(null);
      observer.readFinished(this);
    }
  }

  /**
   * Liefert die Dauer der nächsten Phase in Mikrosekunden.
   * Am Ende der Daten wird die bis dahin gezählte Dauer geliefert und IO abgeschaltet.
   */
  public int readMicrosTillPhaseChange()
  {
    float minLevel = recoSettings.getMinLevel();
    float flank = recoSettings.getFlankStroke();
    boolean steep = recoSettings.isSteepFlanks();
    long frames = -1L;
    while((frames < 0L) && readSample()) {
      float s = currentSample();
      avg += (s - avg) * avgFactor;
      boolean changed = false;
      if(steep) {
        // Flanke: Abstand vom letzten Extremwert, der den Mindestpegel erreicht haben muss
        if(phase ? (s > extreme) : (s < extreme)) {
          extreme = s;
        } else if((Math.abs(s - extreme) >= flank) && (Math.abs(extreme - avg) >= minLevel)) {
          changed = true;
          extreme = s;
        }
      } else {
        // Über-/Unterschreiten des Mittelwertes um mindestens den Mindestpegel
        changed = phase ? (s < avg - minLevel) : (s > avg + minLevel);
      }
      if(changed) {
        phase = !phase;
        frames = phaseFrames;
        phaseFrames = 1L;
      } else {
        phaseFrames++;
      }
      appendWave();
    }
    if(frames < 0L) {
      frames = phaseFrames;
    }
    return (int) Math.min(Integer.MAX_VALUE, (long) (frames * 1000000.0 / frameRate));
  }

  /**
   * Füllt die erkannte Wellenform seit dem letzten Aufruf mit dem Code auf.
   */
  public void fillUpRecognizedWave(int code)
  {
    if(wave != null) {
      for(int i = waveFilled; i < waveLen; i++) {
        wave[i] = (byte) ((wave[i] & AudioProcessor.PHASE_MASK) | (code & AudioProcessor.WAVE_MASK));
      }
      waveFilled = waveLen;
    }
  }

  /**
   * Merkt sich die aktuelle Position als Blockanfang.
   */
  public void markBlockBegin()
  {
    blockBegin = waveLen;
  }

  /**
   * Markiert die Wellenform vom Blockanfang bis hier als gelesenen oder fehlerhaften Block.
   */
  public void setBlockEnd(boolean error)
  {
    if((wave != null) && (blockBegin >= 0)) {
      int flag = error ? AudioProcessor.BLOCK_ERROR : AudioProcessor.BLOCK_READ;
      for(int i = blockBegin; i < waveLen; i++) {
        wave[i] |= flag;
      }
    }
    blockBegin = -1;
  }

  /* --- private Methoden --- */

  private void initFormat(AudioFormat fmt) throws IOException
  {
    AudioFormat.Encoding enc = fmt.getEncoding();
    int bits = fmt.getSampleSizeInBits();
    sampleBytes = (bits + 7) / 8;
    frameSize = fmt.getFrameSize();
    frameRate = fmt.getFrameRate();
    signed = AudioFormat.Encoding.PCM_SIGNED.equals(enc);
    if((!signed && !AudioFormat.Encoding.PCM_UNSIGNED.equals(enc))
       || (bits < 8) || (frameSize < sampleBytes) || (frameRate <= 0.0F))
    {
      throw new IOException("Audioformat nicht unterst\u00fctzt:\n" + fmt);
    }
    bigEndian = fmt.isBigEndian();
    int frames = realTime ? Math.max(1, Math.round(frameRate / 100)) : 4096;
    audioBuf = new byte[frames * frameSize];
    avgFactor = 1.0F / Math.max(1.0F, frameRate * AVG_SECONDS);
    waveRate = Math.max(1, Math.min(sampleRate, Math.round(frameRate)));
    if(notifyWaveRecognized) {
      wave = new byte[Math.max(1, waveRate / 10)];
    }
    blockBegin = -1;
  }

  /**
   * Liest den nächsten Frame, false am Ende der Daten.
   */
  private boolean readSample()
  {
    audioPos += frameSize;
    if(audioPos + frameSize > audioLen) {
      int rest = Math.max(0, audioLen - audioPos);
      System.arraycopy(audioBuf, audioLen - rest, audioBuf, 0, rest);
      audioLen = rest;
      audioPos = 0;
      try {
        while(audioLen < frameSize) {
          int n = ioEnabled ? readAudioData(audioBuf, audioLen, audioBuf.length - audioLen) : -1;
          if(n < 0) {
            ioEnabled = false;
            audioPos = audioLen;
            return false;
          }
          audioLen += n;
        }
      }
      catch(IOException ex) {
        ioEnabled = false;
        observer.errorOccured(null, ex);
        return false;
      }
    }
    return true;
  }

  /**
   * Liefert den ersten Kanal des aktuellen Frames zwischen -1 und 1.
   */
  private float currentSample()
  {
    if(sampleBytes == 1) {
      int v = audioBuf[audioPos];
      return (signed ? v : ((v & 0xFF) - 0x80)) / 128.0F;
    }
    int hi = bigEndian ? audioPos : audioPos + sampleBytes - 1;
    int lo = bigEndian ? audioPos + 1 : audioPos + sampleBytes - 2;
    int v = (audioBuf[hi] << 8) | (audioBuf[lo] & 0xFF);
    if(!signed) {
      v = (v & 0xFFFF) - 0x8000;
    }
    return v / 32768.0F;
  }

  /**
   * Nimmt die aktuelle Phase in die erkannte Wellenform mit der Abtastrate {@link #sampleRate} auf.
   */
  private void appendWave()
  {
    if(wave != null) {
      waveAcc += waveRate;
      while(waveAcc >= frameRate) {
        waveAcc -= frameRate;
        if(waveLen >= wave.length) {
          flushWave();
        }
        wave[waveLen++] = (byte) (phase ? AudioProcessor.PHASE_MASK : 0);
      }
    }
  }

  private void flushWave()
  {
    if((wave != null) && (waveLen > 0)) {
      observer.waveRecognized(Arrays.copyOf(wave, waveLen));
      waveLen = 0;
      waveFilled = 0;
      if(blockBegin >= 0) {
        blockBegin = 0;
      }
    }
  }

}
