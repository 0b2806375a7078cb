package fenveno.audio;

/**
 * Verarbeitung phasenmodulierter Signale: Jedes Bit besteht aus zwei Halbbits
 * mit einem Phasenwechsel in der Bitmitte. Zwischen zwei gleichen Bits liegt ein
 * weiterer Phasenwechsel an der Bitgrenze, zwischen zwei verschiedenen nicht.
 * Die Bits werden deshalb relativ zum Vorton (0-Bits) erkannt, womit auch
 * Aufnahmen mit vertauschter Polarität gelesen werden.
 **/
public abstract class PhaseModAudioProcessor extends AudioProcessor {

  /**
   * Synchronisationsbyte, bei vertauschter Polarität als 19h gelesen.
   */
  private static final int SYNC_BYTE = 0xE6;

  /**
   * Mindestanzahl gleicher Bits im Vorton vor dem Synchronisationsbyte
   */
  private static final int MIN_LEADER_BITS = 16;

  private int minShortMicros;
  private int minLongMicros;
  private int maxLongMicros;
  private boolean atBitCenter;
  private int bit;
  private int inverted;

  /**
   * Konstruktor
   *
   * @param audioThread Audio-Thread
   * @param frameRate Abtastrate, deren Frame-Dauer die Messungenauigkeit bestimmt
   * @param firstHalfBitMicros Dauer der ersten Bithälfte
   * @param secondHalfBitMicros Dauer der zweiten Bithälfte
   */
  protected PhaseModAudioProcessor(AudioThread audioThread, float frameRate, int firstHalfBitMicros, int secondHalfBitMicros)
  {
    super(audioThread);
    int frameMicros = Math.round(1000000.0F / frameRate);
    int bitMicros = firstHalfBitMicros + secondHalfBitMicros;
    // Grenze zwischen einem und zwei Halbbits in der Mitte zwischen beiden
    this.minShortMicros = Math.min(firstHalfBitMicros, secondHalfBitMicros) / 2 - frameMicros;
    this.minLongMicros = (Math.max(firstHalfBitMicros, secondHalfBitMicros) + bitMicros) / 2;
    this.maxLongMicros = bitMicros + bitMicros / 2 + frameMicros;
  }

  /**
   * Setzt die Bit-Erkennung zurück.
   */
  protected void reset()
  {
    this.atBitCenter = false;
    this.bit = 0;
    this.inverted = 0;
  }

  /**
   * Überliest den Vorton bis einschließlich des Synchronisationsbytes.
   *
   * @return true: Synchronisationsbyte gelesen, false: Ende des Signals
   */
  protected boolean waitForSyncByte()
  {
    int leaderBit = -1;
    int leaderBits = 0;
    int syncBits = 0;
    int reg = 0;
    reset();
    while(audioThread.isIOEnabled()) {
      int b = readBit();
      if(b < 0) {
        leaderBits = 0;
        syncBits = 0;
        audioThread.fillUpRecognizedWave(NONE);
        continue;
      }
      if(syncBits == 0) {
        if(b == leaderBit) {
          leaderBits++;
          audioThread.fillUpRecognizedWave(leaderBits >= MIN_LEADER_BITS ? WAVE_PILOT : NONE);
          continue;
        }
        if(leaderBits < MIN_LEADER_BITS) {
          leaderBit = b;
          leaderBits = 1;
          audioThread.fillUpRecognizedWave(NONE);
          continue;
        }
        // Vorton im Schieberegister
        reg = (leaderBit != 0) ? 0xFF : 0;
      }
      reg = ((reg << 1) | b) & 0xFF;
      syncBits++;
      audioThread.fillUpRecognizedWave(WAVE_DELIM);
      if(syncBits == 8) {
        if((reg == SYNC_BYTE) || (reg == (~SYNC_BYTE & 0xFF))) {
          inverted = (reg == SYNC_BYTE) ? 0 : 1;
          return true;
        }
        syncBits = 0;
        leaderBit = b;
        leaderBits = 1;
      }
    }
    return false;
  }

  /**
   * Liest ein Byte, höchstwertiges Bit zuerst.
   *
   * @return Byte oder -1 am Ende des Signals oder bei einer Phase, die zu keinem Halbbit passt
   */
  protected int readByte()
  {
    int rv = 0;
    for(int i = 0; i < 8; i++) {
      int b = readBit();
      if(b < 0) {
        audioThread.fillUpRecognizedWave(NONE);
        return -1;
      }
      b ^= inverted;
      rv = (rv << 1) | b;
      audioThread.fillUpRecognizedWave(b != 0 ? WAVE_BIT_1 : WAVE_BIT_0);
    }
    return rv;
  }

  /**
   * Liest ein Bit relativ zum Vorton.
   *
   * @return Bit oder -1
   */
  private int readBit()
  {
    while(audioThread.isIOEnabled()) {
      int micros = audioThread.readMicrosTillPhaseChange();
      if((micros >= minShortMicros) && (micros < minLongMicros)) {
        // Halbbit: zwei davon führen von Bitmitte zu Bitmitte, das Bit bleibt gleich
        atBitCenter = !atBitCenter;
        if(atBitCenter) {
          return bit;
        }
      } else if((micros >= minLongMicros) && (micros <= maxLongMicros)) {
        // zwei Halbbits ohne Wechsel an der Bitgrenze: das Bit wechselt
        atBitCenter = true;
        bit ^= 1;
        return bit;
      } else {
        atBitCenter = false;
        return -1;
      }
    }
    return -1;
  }

}
