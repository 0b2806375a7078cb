/*
 * Drives the main window through the Gui helpers with generated AC1 signals. The settings file is
 * redirected into a temporary directory through user.home, and the tests cover: restoring and
 * writing settings, an unreadable settings file, the file-reading workflow with save, log, remove,
 * clear and load parameters, and live input until it is stopped.
 */
package fenveno.ui;

import static fenveno.ui.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenveno.Main;
import fenveno.audio.Signal;

class LoadFrmTest {

  @TempDir
  File dir;

  static File settings(File home) {
    // Sets a JVM-wide property, so it must run before Main reads the settings, and it stays set
    // for later tests.
    System.setProperty("user.home", home.getPath());
    return new File(home, ".fenveno.cfg");
  }

  static void chooseFile(File file) throws Exception {
    // Waits for the file chooser's dialog; approveSelection closes it with the given file.
    JDialog d = window(JDialog.class);
    edt(() -> {
      JFileChooser fc = find(d, JFileChooser.class, x -> true);
      fc.setSelectedFile(file);
      fc.approveSelection();
      return null;
    });
  }

  static int readFile(LoadFrm frm, JTable table, File file) throws Exception {
    click(frm, "Datei lesen...");
    chooseFile(file);
    // ein schneller Lesevorgang kann schon vor der ersten Abfrage beendet sein: auf das Ende warten
    waitFor(() -> find(frm, javax.swing.JProgressBar.class, x -> true).getValue() == 100
                  && !find(frm, javax.swing.JButton.class, b -> "Stopp".equals(b.getText())).isEnabled());
    return edt(table::getRowCount);
  }

  /**
   * cksDelta 0 gives a valid file, and 1 gives a checksum error in both blocks.
   */
  static File ac1File(File dir, String name, int cksDelta) throws Exception {
    return new Signal().silence(10000).ac1Leader().ac1(Signal.ac1McFile(cksDelta)).silence(50000)
                       .write(new File(dir, name), AudioFileFormat.Type.WAVE, 16, 1, true, false);
  }

  @Test
  void startRestoresSettingsAndExitWritesThem() throws Exception {
    File cfg = settings(dir);
    Properties p = new Properties();
    p.setProperty("fenveno.main.x", "40");
    p.setProperty("fenveno.main.y", "50");
    p.setProperty("fenveno.main.width", "700");
    p.setProperty("fenveno.main.height", "420");
    p.setProperty("fenveno.main.system", "ZX_SPECTRUM");
    // Written as XML, because the test reads the file back with loadFromXML.
    try (OutputStream out = new FileOutputStream(cfg)) {
      p.storeToXML(out, null);
    }
    Main.main(new String[0]);
    LoadFrm frm = window(LoadFrm.class);
    // The stored rectangle must come back unchanged.
    assertEquals(new Rectangle(40, 50, 700, 420), edt(frm::getBounds));
    @SuppressWarnings("unchecked")
    JComboBox<String> system = edt(() -> find(frm, JComboBox.class, c -> "AC1".equals(c.getItemAt(0))));
    // The stored value ZX_SPECTRUM is shown as "ZX Spectrum".
    assertEquals("ZX Spectrum", edt(system::getSelectedItem));
    edt(() -> {
      system.setSelectedIndex(0);
      find(frm, JSlider.class, x -> true).setValue(80);
      // Closing must dispose the window and write the settings before the file is read below.
      frm.dispatchEvent(new WindowEvent(frm, WindowEvent.WINDOW_CLOSING));
      return null;
    });
    assertFalse(edt(frm::isDisplayable));
    Properties q = new Properties();
    try (InputStream in = new FileInputStream(cfg)) {
      q.loadFromXML(in);
    }
    assertEquals("AC1", q.getProperty("fenveno.main.system"));
    // Slider value 80 is saved under the monitor volume key.
    assertEquals("80", q.getProperty("fenveno.main.monitor.volume"));
    assertEquals("700", q.getProperty("fenveno.main.width"));
  }

  @Test
  void unreadableSettingsFileShowsErrorAndStillStarts() throws Exception {
    // Non-XML content; an error dialog appears first, then the main window still shows.
    Files.write(settings(dir).toPath(), "kein XML".getBytes());
    Main.main(new String[0]);
    assertTrue(closeDialog().contains("Konfigurationsdatei kann nicht gelesen werden."));
    LoadFrm frm = window(LoadFrm.class);
    edt(() -> { frm.dispose(); return null; });
  }

  @Test
  void readsFilesListsEachOnceSavesShowsLogRemovesAndClears() throws Exception {
    File ok = ac1File(dir, "ok.wav", 0);
    File bad = ac1File(dir, "bad.wav", 1);
    LoadFrm frm = edt(() -> { LoadFrm f = new LoadFrm(); f.setVisible(true); return f; });
    JTable table = edt(() -> find(frm, JTable.class, x -> true));
    assertEquals(1, readFile(frm, table, ok));
    assertEquals(100, (int) edt(() -> find(frm, javax.swing.JProgressBar.class, x -> true).getValue()));
    // Reading the same file again leaves a single row; the faulty file adds a second row.
    assertEquals(1, readFile(frm, table, ok));
    assertEquals(2, readFile(frm, table, bad));

    edt(() -> { table.setRowSelectionInterval(0, 0); return null; });
    click(frm, "Speichern...");
    File bin = new File(dir, "prog.bin");
    chooseFile(bin);
    // Waits until column 8 of row 0 turns TRUE, which happens after the save.
    waitFor(() -> Boolean.TRUE.equals(table.getValueAt(0, 8)));
    // The .bin target receives the plain program bytes 1 to 5.
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(bin.toPath()));

    edt(() -> { table.setRowSelectionInterval(1, 1); return null; });
    click(frm, "Speichern...");
    chooseFile(new File(dir, "prog.txt"));
    // A .txt name is refused with a message and nothing is saved.
    assertTrue(closeDialog().contains("Geben Sie bitte einen Dateinamen mit einer unterst\u00fctzten Endung an!"));
    click(frm, "Speichern...");
    chooseFile(new File(dir, "bad.z80"));
    // Saving the faulty row reports a log file, written next to the target as the base name plus
    // "-error.log".
    assertTrue(closeDialog().contains("Protokolldatei"));
    assertTrue(new String(Files.readAllBytes(new File(dir, "bad-error.log").toPath())).contains("Pr\u00fcfsummenfehler"));
    click(frm, "Protokoll...");
    assertTrue(closeDialog().contains("Block 1000h: Pr\u00fcfsummenfehler"));

    // Removes the selected row 1 and leaves one row.
    click(frm, "Entfernen");
    waitFor(() -> table.getRowCount() == 1);
    click(frm, "Liste leeren");
    waitFor(() -> table.getRowCount() == 0);

    // Einleseparameter: Mindestpegel über dem Signal, der nächste Lesevorgang findet nichts
    EventQueue.invokeLater(() -> frm.getJMenuBar().getMenu(0).getItem(0).doClick());
    LoadParamDlg dlg = window(LoadParamDlg.class);
    // Slider 50 maps to a minimum level of 0.5, which equals the signal's peak level, so the next
    // read yields no row.
    edt(() -> { find(dlg, JSlider.class, x -> true).setValue(50); return null; });
    click(dlg, "OK");
    assertEquals(0, readFile(frm, table, ok));
    assertEquals("0.5", Main.getProperty("fenveno.load.level.min"));
    // Main's properties are shared in the JVM, so the changed level is removed for later tests.
    Main.getProperties().remove("fenveno.load.level.min");
    edt(() -> { frm.dispose(); return null; });
  }

  @Test
  void readsLiveInputUntilStopped() throws Exception {
    // Three seconds of silence after the data keep the live read running until Stopp is clicked.
    new Signal().silence(10000).ac1Leader().ac1(Signal.ac1McFile(0)).silence(3000000).writeLiveInput();
    LoadFrm frm = edt(() -> { LoadFrm f = new LoadFrm(); f.setVisible(true); return f; });
    JTable table = edt(() -> find(frm, JTable.class, x -> true));
    click(frm, "Eingang lesen");
    waitFor(() -> table.getRowCount() == 1);
    // Column 0 holds the recognised format.
    assertEquals("AC1 MC", edt(() -> table.getValueAt(0, 0)));
    click(frm, "Stopp");
    // The input button becomes enabled again once the read thread has finished.
    waitFor(() -> find(frm, javax.swing.JButton.class, b -> "Eingang lesen".equals(b.getText())).isEnabled());
    edt(() -> { frm.dispose(); return null; });
  }
}
