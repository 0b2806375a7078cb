package fenveno;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.UIManager;

import fenveno.ui.LoadFrm;
import fenveno.ui.UIUtil;

/**
 * Hauptklasse für die Anwendung.
 **/
public class Main {

  public static final String APPNAME = "FENVENO";

  public static final String VERSION = "1.3";

  public static final String COPYRIGHT = "(c) 2023-2025 Max Mustermann";

  public static final String PROP_PREFIX="fenveno.";

  /**
   * Name der Konfigurationsdatei.
   */
  private static final String SETTINGS_FILENAME = "fenveno.cfg";

  /**
   * Eigenschaften.
   */
  private static Properties properties = new Properties();

  private static File settingsFile = null;

  /**
   * Liefert die Eigenschaften.
   */
  public static Properties getProperties() { return properties; }

  /**
   * Liefert eine Eigenschaft.
   */
  public static String getProperty(String pKey)
  {
      return properties.getProperty(pKey);
  }

  public static File getSettingsFile() { return settingsFile; }

  /**
   * Einstiegsfunktion
   *
   * @param args Kommandozeilenparameter.
   */
  public static void main(String[] args)
  {
    // Konfigurationsdatei suchen
    Exception propertyError = null;
    File settingsFile = null;
    // APPDATA is preferred; an unset or empty variable falls back to the home directory.
    String d = emptyToNull(System.getenv("APPDATA"));
    if (d != null) {
      settingsFile = new File(d, SETTINGS_FILENAME);
    } else {
      d = emptyToNull(System.getProperty("user.home"));
      if (d != null) {
        // On systems with '/' as separator the file gets a leading dot, which hides it there.
        if (File.separatorChar == '/') {
          settingsFile = new File(d, '.' + SETTINGS_FILENAME);
        } else {
          settingsFile = new File(d, SETTINGS_FILENAME);
        }
      }
    }
    // The local variable shadows the field, so it is published here; it stays null when neither
    // location is known.
    Main.settingsFile = settingsFile;

    // Konfigurationsdatei laden
    if ((settingsFile != null) && settingsFile.exists()) {
      try {
      	try (InputStream in = new BufferedInputStream(new FileInputStream(settingsFile))) {
		  // The file uses the XML properties format, not the plain key=value format.
		  properties.loadFromXML(in);
		}
      }
      catch (Exception ex) { propertyError = ex; }
    }

    // Look & Feel setzen
    try {
      // Turns off bold fonts in Metal, which is used if the system Look & Feel cannot be set.
      UIManager.put("swing.boldMetal", Boolean.FALSE);
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception ex) {}			// hoffentlich ein anderes Standard-L&F

    // evtl. Meldung ausgeben
    if ((settingsFile != null) && (propertyError != null)) {
      StringBuilder buf = new StringBuilder(256);
      buf.append(settingsFile.getPath());
      buf.append(":\nKonfigurationsdatei kann nicht gelesen werden.");
      UIUtil.fireShowErrorMsg(null, buf.toString(), propertyError);
    }

    // Anwendungsfenster zeigen
    EventQueue.invokeLater(() -> new LoadFrm().setVisible(true));
  }

  /**
   * Setzt eine Eigenschaft.
   *
   * @param key Schlüssel
   * @param value Daten
   */
  public static void setProperty(String key, String value)
  {
    // Properties rejects null values, so null is stored as an empty string.
    if (value == null) { value = ""; }
    properties.setProperty(key, value);
  }

  /**
   * Wandelt eine leere Zeichenreihe in einen null-Verweis um.
   *
   * @param s Zeichenreihe
   * @return s oder null
   */
  private static String emptyToNull(String s)
  {
  // Empty values become null so callers only need a null check, as in the APPDATA and user.home
  // lookup.
  return ((s != null) && s.isEmpty()) ? null : s;
  }

  // privater Konstruktor
  private Main() {} // this class isn't to be instantiated

}
