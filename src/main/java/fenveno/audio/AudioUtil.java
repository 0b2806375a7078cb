package fenveno.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Hilfsfunktionen für die Audioausgabe.
 **/
public class AudioUtil {

  /**
   * Öffnet und startet eine Ausgabeleitung.
   *
   * @param fmt Audioformat
   * @param mixerName Name des Ausgabegerätes oder null für das Standardgerät
   */
  public static SourceDataLine openSourceDataLine(AudioFormat fmt, String mixerName)
    throws LineUnavailableException
  {
    Mixer.Info info = getMixerInfo(mixerName);
    if((mixerName != null) && (info == null)) {
      throw new LineUnavailableException(mixerName + ": Ger\u00e4t nicht gefunden");
    }
    SourceDataLine line = (info != null) ? AudioSystem.getSourceDataLine(fmt, info)
                                         : AudioSystem.getSourceDataLine(fmt);
    line.open(fmt);
    line.start();
    return line;
  }

  /**
   * Liefert das Gerät mit dem Namen, null bei null oder unbekanntem Namen.
   */
  public static Mixer.Info getMixerInfo(String mixerName)
  {
    for(Mixer.Info mi : AudioSystem.getMixerInfo()) {
      if(mi.getName().equals(mixerName)) {
        return mi;
      }
    }
    return null;
  }

  /**
   * Stellt die Lautstärke ein.
   *
   * @param line Ausgabeleitung
   * @param volume Lautstärke zwischen 0...1
   */
  public static void setVolume(SourceDataLine line, float volume)
  {
    volume = Math.max(0.0F, Math.min(1.0F, volume));
    if(line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
      FloatControl ctrl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
      // Lautstärke 0...1 auf Dezibel abbilden, 0 auf den kleinsten Wert
      float dB = (volume > 0.0F) ? (float) (20.0 * Math.log10(volume)) : ctrl.getMinimum();
      ctrl.setValue(Math.max(ctrl.getMinimum(), Math.min(ctrl.getMaximum(), dB)));
    } else if(line.isControlSupported(FloatControl.Type.VOLUME)) {
      FloatControl ctrl = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
      ctrl.setValue(ctrl.getMinimum() + volume * (ctrl.getMaximum() - ctrl.getMinimum()));
    } else if(line.isControlSupported(BooleanControl.Type.MUTE)) {
      ((BooleanControl) line.getControl(BooleanControl.Type.MUTE)).setValue(volume <= 0.0F);
    }
  }

  /**
   * Schließt die Ausgabeleitung.
   */
  public static void closeSourceDataLine(SourceDataLine line)
  {
    try {
      line.stop();
      line.flush();
    }
    finally {
      line.close();
    }
  }

  // privater Konstruktor
  private AudioUtil() {}

}
