/*
 * Shows a modal dialog where the user sets the parameters for reading measurement data, and stores
 * them as fractions in the shared properties of Main under keys starting with fenveno.load. The
 * static getters read these values back for other code and fall back to defaults when a key is
 * absent, unparsable or outside 0 to 1. The constructor builds the layout, loads the stored values
 * into the sliders and radio buttons, and only then registers the dialog as listener, so this
 * initial setup fires no events. OK writes all four parameters and closes; Cancel and the window's
 * close button close without writing them. Sliders work in whole percent, while stored values are
 * fractions of one.
 */
package fenveno.ui;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import fenveno.Main;

/**
 * Dialog zur Angabe der Parameter für das Einlesen von Messdaten.
 */
public class LoadParamDlg extends JDialog implements ActionListener, ChangeListener {

  /**
   * Defaults as fractions; they match the initial slider positions 10, 25 and 15 set in the
   * constructor.
   */
  private static final float DEFAULT_MIN_LEVEL = 10.0f/100;
  private static final float DEFAULT_TOLERANCE = 25.0f/100;
  private static final float DEFAULT_FLANK_STROKE = 15.0f/100;

  private static final String PROP_PREFIX = "fenveno.load.";
  /**
   * Key prefix passed to UIUtil when restoring and recording the dialog's window bounds.
   */
  private static final String PROP_WIN_PREFIX = PROP_PREFIX + "param";
  private static final String PROP_MIN_LEVEL = PROP_PREFIX + "level.min";
  private static final String PROP_TOLERANCE = PROP_PREFIX + "tolerance";
  private static final String PROP_FLANK_STROKE = PROP_PREFIX + "flank_stroke";
  private static final String PROP_RECOGN_PHASES_BY = PROP_PREFIX + "recognize_phases_by";

  /**
   * Stored values for PROP_RECOGN_PHASES_BY; readers compare only against VALUE_STEEP_FLANKES, so
   * any other value counts as the dynamic average.
   */
  private static final String VALUE_DYNAMIC_AVG = "dynamic_avg";
  private static final String VALUE_STEEP_FLANKES = "Steep_flankes";


  /** 
   * Liefert den Wert des in der Konfiguration hinterlegten Parameters
   * <em>Flankenhöhe</em> zurück (Defaultwert 0.15).
   */
  public static float getFlankStrokeProperty() {
    // A stored value inside 0 to 1 is returned even if it lies outside the slider range, e.g. 0.5
    // comes back as 0.5 here, although the dialog would show it clamped to 35 %.
    Float f = getFloatProperty(PROP_FLANK_STROKE);
    return (f != null) ? f.floatValue() : DEFAULT_FLANK_STROKE;
  }

  /** 
   * Liefert den Wert des in der Konfiguration hinterlegten Parameters
   * <em>Mindestpegel</em> zurück (Defaultwert 0.1).
   */
  public static float getMinLevelProperty() {
    Float f = getFloatProperty(PROP_MIN_LEVEL);
    return (f != null) ? f.floatValue() : DEFAULT_MIN_LEVEL;
  }

  /** 
   * Liefert den Wert des in der Konfiguration hinterlegten Parameters
   * <em>Algorithmus zur Erkennung der Phasenwechsel</em> dahingehend, ob der
   * Algorithmus "Steile Flanken" ausgewählt wurde, zurück (Defaultwert: false).
   */
  public static boolean getSteepFlanksProperty() {
    // The comparison is exact and case-sensitive, so a missing key or any other spelling yields
    // false.
    String s = Main.getProperty(PROP_RECOGN_PHASES_BY);
    return (s != null) ? s.equals(VALUE_STEEP_FLANKES) : false;
  }

  /** 
   * Liefert den Wert des in der Konfiguration hinterlegten Parameters
   * <em>Frequenztoleranz</em> zurück (Defaultwert 0.25).
   */
  public static float getToleranceProperty() {
    Float f = getFloatProperty(PROP_TOLERANCE);
    return (f != null) ? f.floatValue() : DEFAULT_TOLERANCE;
  }

  /**
   * Zeigt den Dialog an.
   */
  public static void open(Window owner) {
    // The dialog is document-modal, so setVisible(true) blocks until doClose hides it.
    LoadParamDlg dlg = new LoadParamDlg(owner);
    dlg.setVisible(true);
  }


  private JButton btnCancel;
  private JButton btnFlankStrokeMinus;
  private JButton btnFlankStrokePlus;
  private JButton btnOK;
  private JLabel labelFlankStroke;
  private JSlider sliderFlankStroke;
  private JSlider sliderMinLevel;
  private JSlider sliderTolerance;
  private JRadioButton rbDynamicAvg;
  private JRadioButton rbSteepFlanks;
  /**
   * Kept in a field so doClose can remove exactly the instance that was added.
   */
  private WindowListener windowListener;

  @Override  // ActionListener
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Both radio buttons share one branch because a click on either may change which algorithm is
    // selected.
    if (source == rbDynamicAvg || source == rbSteepFlanks)
      updFlankStrokeFieldsEnabled();
    else if (source == btnFlankStrokeMinus)
      changeFlankStroke(-1);
    else if (source == btnFlankStrokePlus)
      changeFlankStroke(+1);
    else if (source == btnOK)
      doApply();
    else if (source == btnCancel)
      doClose();
  }

  @Override  // ChangeListener
  public void stateChanged(ChangeEvent e) {
    // Any change of the flank slider, by dragging or through changeFlankStroke, re-evaluates the
    // arrow buttons so that they are disabled at the range ends.
    if (e.getSource() == sliderFlankStroke)
      updFlankStrokeFieldsEnabled();
  }


  private LoadParamDlg(Window owner) {
    super(owner, "Einleseparameter", Dialog.ModalityType.DOCUMENT_MODAL);
    // Closing is routed through windowClosing to doClose, so window bounds are recorded and
    // listeners removed on that path as well.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    UIUtil.setIconImagesAt(this);

    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints(
        0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0);
    JLabel lbl = new JLabel("Mindestpegel:");
    add(lbl, gbc);

    // One label table with marks at 0, 10, …, 50 % is shared by the minimum level and tolerance
    // sliders, both ranging 0 to 50.
    Hashtable<Integer, JLabel> sliderLabels = new Hashtable<Integer, JLabel>();
    for (int i = 0; i <= 50; i += 10) {
      sliderLabels.put(i, new JLabel(String.format("%d%%", i)));
    }
    // The first argument 0 is the horizontal orientation; the initial value is overwritten later
    // by the stored setting.
    sliderMinLevel = new JSlider(0, 0, 50, 10);
    sliderMinLevel.setLabelTable(sliderLabels);
    sliderMinLevel.setMajorTickSpacing(10);
    sliderMinLevel.setMinorTickSpacing(10);
    sliderMinLevel.setPaintLabels(true);
    sliderMinLevel.setPaintTicks(true);
    sliderMinLevel.setPaintTrack(true);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridx++;
    add(sliderMinLevel, gbc);

    // The single constraints object is reused, so every field changed for the slider row has to be
    // reset before the next label row.
    gbc.insets.top = 20;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy++;
    lbl = new JLabel("Frequenztoleranz:");
    add(lbl, gbc);

    sliderTolerance = new JSlider(0, 0, 50, 25);
    sliderTolerance.setLabelTable(sliderLabels);
    sliderTolerance.setMajorTickSpacing(10);
    sliderTolerance.setMinorTickSpacing(10);
    sliderTolerance.setPaintLabels(true);
    sliderTolerance.setPaintTicks(true);
    sliderTolerance.setPaintTrack(true);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridx++;
    add(sliderTolerance, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy++;
    lbl = new JLabel("Algorithmus zur Erkennung der Phasenwechsel:");
    add(lbl, gbc);

    ButtonGroup bg = new ButtonGroup();
    JRadioButton rb = rbDynamicAvg = new JRadioButton("Über-/Unterschreiten des dynamischen Mittelwertes", true);
    bg.add(rb);
    // Radio buttons are indented by 50 and the flank panel below by 100, so the panel appears
    // nested under the algorithm choice.
    gbc.insets.top = 0;
    gbc.insets.left = 50;
    gbc.gridy++;
    add(rb, gbc);

    rb = rbSteepFlanks = new JRadioButton("Steile Flanken");
    bg.add(rb);
    gbc.gridy++;
    add(rb, gbc);

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    gbc.insets.left = 100;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridy++;
    add(panel, gbc);

    GridBagConstraints gbc2 = new GridBagConstraints(
        0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
    labelFlankStroke = new JLabel("Flankenhöhe:");
    panel.add(labelFlankStroke, gbc2);

    JButton btn = btnFlankStrokeMinus = UIUtil.createImageButton(
        "/images/left.png", "<");
    gbc2.insets.left = 0;
    gbc2.gridx++;
    panel.add(btn, gbc2);

    Hashtable<Integer, JLabel> sliderLabels2 = new Hashtable<Integer, JLabel>();
    for (int i = 5; i <= 45; i += 10) {
      sliderLabels2.put(i, new JLabel(String.format("%d%%", i)));
    }
    // Flank height ranges from 5 to 35 %, starting at 15.
    sliderFlankStroke = new JSlider(0, 5, 35, 15);
    sliderFlankStroke.setLabelTable(sliderLabels2);
    sliderFlankStroke.setMajorTickSpacing(10);
    sliderFlankStroke.setMinorTickSpacing(10);
    sliderFlankStroke.setPaintLabels(true);
    sliderFlankStroke.setPaintTicks(true);
    sliderFlankStroke.setPaintTrack(true);

    gbc2.fill = GridBagConstraints.HORIZONTAL;
    gbc2.weightx = 1.0;
    gbc2.gridx++;
    panel.add(sliderFlankStroke, gbc2);

    btn = btnFlankStrokePlus = UIUtil.createImageButton("/images/right.png", ">");
    gbc2.fill = GridBagConstraints.NONE;
    gbc2.weightx = 0.0;
    gbc2.gridx++;
    panel.add(btn, gbc2);

    // A one-row GridLayout gives OK and Cancel the same width.
    JPanel panel2 = new JPanel(new GridLayout(1, 2, 5, 5));
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 20;
    gbc.insets.left = 5;
    gbc.insets.bottom = 10;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy++;
    add(panel2, gbc);

    btn = btnOK = new JButton("OK");
    panel2.add(btn);

    btn = btnCancel = new JButton("Abbrechen");
    panel2.add(btn);

    // Stored values replace the constructor's initial positions; setSliderValue clamps them into
    // each slider's range.
    setSliderValue(sliderMinLevel, getMinLevelProperty());
    setSliderValue(sliderTolerance, getToleranceProperty());
    setSliderValue(sliderFlankStroke, getFlankStrokeProperty());
    if (getSteepFlanksProperty())
      rbSteepFlanks.setSelected(true);
    else
      rbDynamicAvg.setSelected(true);
    // Called explicitly because no listener is registered yet to react to the radio selection
    // above.
    updFlankStrokeFieldsEnabled();

    pack();
    setResizable(false);
    // pack runs first so the dialog has a size if no stored bounds can be restored; in that case
    // the platform chooses the position.
    if (!UIUtil.restoreWindowBounds(this, Main.getProperties(), PROP_WIN_PREFIX))
      setLocationByPlatform(true);

    // Listeners are added only after all values are loaded, so the setup above triggers no
    // handlers.
    rbDynamicAvg.addActionListener(this);
    rbSteepFlanks.addActionListener(this);
    sliderFlankStroke.addChangeListener(this);
    btnFlankStrokeMinus.addActionListener(this);
    btnFlankStrokePlus.addActionListener(this);
    btnOK.addActionListener(this);
    btnCancel.addActionListener(this);
    windowListener = new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                          doClose();
                        }
                      };
    addWindowListener(windowListener);
  }

  /**
   * Moves the flank slider by i percent; a step leaving the range is ignored, e.g. at 35 a +1
   * gives 36 and nothing changes.
   */
  private void changeFlankStroke(int i) {
    int value = sliderFlankStroke.getValue() + i;
    if (value >= sliderFlankStroke.getMinimum() &&
        value <= sliderFlankStroke.getMaximum()) {
      sliderFlankStroke.setValue(value);
      updFlankStrokeFieldsEnabled();
    }
  }

  private void doClose() {
    // Bounds are recorded on every close path, including Cancel, while parameters are written only
    // by doApply.
    UIUtil.getWindowBounds(this, Main.getProperties(), PROP_WIN_PREFIX);
    rbDynamicAvg.removeActionListener(this);
    rbSteepFlanks.removeActionListener(this);
    sliderFlankStroke.removeChangeListener(this);
    btnFlankStrokeMinus.removeActionListener(this);
    btnFlankStrokePlus.removeActionListener(this);
    btnOK.removeActionListener(this);
    btnCancel.removeActionListener(this);
    removeWindowListener(windowListener);
    // All listeners added in the constructor are removed before the dialog is hidden and disposed.
    setVisible(false);
    dispose();
  }

  /**
   * Converts percent back to fractions, e.g. a slider at 20 is stored as "0.2". Flank height is
   * written even when the dynamic average is selected.
   */
  private void doApply() {
    Properties props = Main.getProperties();
    props.setProperty(PROP_MIN_LEVEL, String.valueOf(sliderMinLevel.getValue() / 100.0f));
    props.setProperty(PROP_TOLERANCE, String.valueOf(sliderTolerance.getValue() / 100.0f));
    props.setProperty(PROP_RECOGN_PHASES_BY, rbSteepFlanks.isSelected() ? VALUE_STEEP_FLANKES : VALUE_DYNAMIC_AVG);
    props.setProperty(PROP_FLANK_STROKE, String.valueOf(sliderFlankStroke.getValue() / 100.0f));
    doClose();
  }

  /**
   * Returns null when the key is missing, the text is not a float, or the value lies outside 0 to
   * 1; NaN fails both comparisons and also yields null.
   */
  private static Float getFloatProperty(String name) {
    Float res = null;
    String s = Main.getProperty(name);
    if (s != null) {
      try {
        float f = Float.parseFloat(s);
        if (f >= 0 && f <= 1)
          res = f;
      } catch (NumberFormatException ex) {
        // ignorieren
      }
    }
    return res;
  }

  private static void setSliderValue(JSlider slider, float value) {
    // Scales to percent and clamps, e.g. 0.3 becomes 30; a flank height of 0.5 becomes 50 and is
    // clamped to 35, and 0.02 becomes 2 and is raised to 5.
    int i = Math.round(value * 100);
    if (i < slider.getMinimum())
      i = slider.getMinimum();
    else if (i > slider.getMaximum())
      i = slider.getMaximum();
    slider.setValue(i);
  }

  private void updFlankStrokeFieldsEnabled() {
    // The flank controls are usable only with steep flanks selected; at the slider's minimum or
    // maximum the matching arrow button is disabled too, e.g. at 5 the minus button.
    boolean enabled = rbSteepFlanks.isSelected();
    labelFlankStroke.setEnabled(enabled);
    btnFlankStrokeMinus.setEnabled(enabled);
    btnFlankStrokePlus.setEnabled(enabled);
    sliderFlankStroke.setEnabled(enabled);
    if (enabled) {
      int value = sliderFlankStroke.getValue();
      if (value <= sliderFlankStroke.getMinimum())
        btnFlankStrokeMinus.setEnabled(false);
      if (value >= sliderFlankStroke.getMaximum())
        btnFlankStrokePlus.setEnabled(false);
    }
  }
}
