package fenveno.audio;

/**
 * Einstellungen für das Erkennen der Signale: das einzulesende System
 * und die Einleseparameter.
 **/
public class RecognitionSettings {

  /**
   * Einzulesende Systeme
   */
  public enum System { AC1, ZX_SPECTRUM };

  private System system;

  private float minLevel;

  private float tolerance;

  private boolean steepFlanks;

  private float flankStroke;

  /**
   * Konstruktor
   *
   * @param system einzulesendes System
   * @param minLevel Mindestpegel als Anteil am Vollausschlag
   * @param tolerance Frequenztoleranz als Anteil
   * @param steepFlanks true: Phasenwechsel an steilen Flanken erkennen,
   *                    false: am dynamischen Mittelwert
   * @param flankStroke Flankenhöhe als Anteil am Vollausschlag
   */
  public RecognitionSettings(System system, float minLevel, float tolerance, boolean steepFlanks, float flankStroke)
  {
    this.system = system;
    this.minLevel = minLevel;
    this.tolerance = tolerance;
    this.steepFlanks = steepFlanks;
    this.flankStroke = flankStroke;
  }

  public System getSystem() { return system; }

  public float getMinLevel() { return minLevel; }

  public float getTolerance() { return tolerance; }

  public boolean isSteepFlanks() { return steepFlanks; }

  public float getFlankStroke() { return flankStroke; }

}
