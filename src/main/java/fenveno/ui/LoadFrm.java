/*
 * Builds the main window that reads audio from a file or an input line, shows progress and the
 * recognized wave during the read, and lists the files read so they can be saved or their log
 * viewed. Each read runs in an AudioThread that reports through the Observer methods on its own
 * thread. These methods pass UI updates to the event queue with invokeLater, except the wave,
 * which goes into a volatile field of the wave panel. Only one thread runs at a time: startRead
 * stores it in audioThread, readFinished clears it again, and updFieldsEnabled derives the usable
 * controls from that field and the table selection. Settings are restored in the constructor and
 * written back in doExit.
 */
package fenveno.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import fenveno.Main;
import fenveno.audio.AudioFileThread;
import fenveno.audio.AudioLineThread;
import fenveno.audio.AudioProcessor;
import fenveno.audio.AudioThread;
import fenveno.audio.AudioUtil;
import fenveno.audio.RecognitionSettings;

/**
 * Hauptfenster: Einlesen von Audiodateien und Audioeingaengen,
 * Liste der gelesenen Dateien
 */
public class LoadFrm extends JFrame
		implements ActionListener, AudioThread.Observer
{
	/**
	 * Keys of the stored settings all share one prefix, which is also passed to UIUtil for the
	 * window bounds.
	 */
	private static final String PROP_PREFIX     = Main.PROP_PREFIX + "main.";
	private static final String PROP_SYSTEM     = PROP_PREFIX + "system";
	private static final String PROP_DIRECTORY  = PROP_PREFIX + "directory";
	private static final String PROP_INPUT      = PROP_PREFIX + "input";
	private static final String PROP_MONITOR    = PROP_PREFIX + "monitor";
	private static final String PROP_OUTPUT     = PROP_PREFIX + "monitor.output";
	private static final String PROP_VOLUME     = PROP_PREFIX + "monitor.volume";

	/**
	 * This is the first entry of both device combos. getMixerName maps index 0 to null, so this
	 * text is never looked up as a device name.
	 */
	private static final String DEFAULT_DEVICE  = "Standardger\u00e4t";
	/**
	 * The position matters: createRecognitionSettings maps index 1 to ZX_SPECTRUM and any other
	 * index to AC1, and the constructor restores the index the same way.
	 */
	private static final String[] SYSTEM_NAMES  = { "AC1", "ZX Spectrum" };

	/**
	 * Abtastrate der angezeigten erkannten Wellenform
	 */
	private static final int WAVE_SAMPLE_RATE = 8000;

	private JComboBox<String> comboSystem;
	private JComboBox<String> comboInput;
	private JComboBox<String> comboOutput;
	private JCheckBox    cbMonitor;
	private JSlider      sliderVolume;
	private JButton      btnReadFile;
	private JButton      btnReadLine;
	private JButton      btnStop;
	private JButton      btnSave;
	private JButton      btnLog;
	private JButton      btnRemove;
	private JButton      btnClear;
	private JMenuItem    mnuParams;
	private JMenuItem    mnuExit;
	private JMenuItem    mnuHelp;
	private JMenuItem    mnuLicense;
	private JMenuItem    mnuAbout;
	private JProgressBar progressBar;
	private JLabel       labelActivity;
	private WavePanel    wavePanel;
	private JTable       table;
	private FileTableModel tableModel;
	private HelpFrm      helpFrm;
	/**
	 * Holds the thread of the running read, or null when idle; this class reads and writes it only
	 * on the event thread.
	 */
	private AudioThread  audioThread;
	/**
	 * Start directory for the file choosers, updated after each approved open or save; null makes
	 * JFileChooser use its default directory.
	 */
	private File         lastDir;


	public LoadFrm()
	{
		setTitle( Main.APPNAME + " " + Main.VERSION );
		// Closing is left to the window listener below, so doExit can stop the reader and store
		// the settings before dispose.
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		UIUtil.setIconImagesAt( this );
		this.helpFrm     = null;
		this.audioThread = null;
		String dir = Main.getProperty( PROP_DIRECTORY );
		// An empty stored directory counts as none.
		this.lastDir = dir != null && !dir.isEmpty() ? new File( dir ) : null;

		JMenu mnuFile = new JMenu( "Datei" );
		mnuFile.setMnemonic( KeyEvent.VK_D );
			this.mnuParams = createMenuItem( mnuFile, "Einleseparameter..." );
			mnuFile.addSeparator();
			this.mnuExit = createMenuItem( mnuFile, "Beenden" );

		JMenu mnuHelpMenu = new JMenu( "Hilfe" );
		mnuHelpMenu.setMnemonic( KeyEvent.VK_H );
			this.mnuHelp = createMenuItem( mnuHelpMenu, "Hilfe..." );
			this.mnuLicense = createMenuItem( mnuHelpMenu, "Lizenz..." );
			mnuHelpMenu.addSeparator();
			this.mnuAbout = createMenuItem( mnuHelpMenu, "\u00dcber " + Main.APPNAME + "..." );

		JMenuBar mnuBar = new JMenuBar();
			mnuBar.add( mnuFile );
			mnuBar.add( mnuHelpMenu );
		setJMenuBar( mnuBar );


		// Oberflaeche aufbauen
		setLayout( new BorderLayout() );

		JPanel panelRead = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		panelRead.add( new JLabel( "System:" ) );
		this.comboSystem = new JComboBox<>( SYSTEM_NAMES );
		panelRead.add( this.comboSystem );
		this.btnReadFile = createButton( panelRead, "Datei lesen..." );
		// Lists mixers that offer a TargetDataLine (recording); the output combo below lists
		// mixers that offer a SourceDataLine (playback).
		this.comboInput = new JComboBox<>( getMixerNames( TargetDataLine.class ) );
		panelRead.add( this.comboInput );
		this.btnReadLine = createButton( panelRead, "Eingang lesen" );
		this.btnStop = createButton( panelRead, "Stopp" );

		JPanel panelMonitor = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		this.cbMonitor = new JCheckBox( "Mith\u00f6ren \u00fcber" );
		this.cbMonitor.addActionListener( this );
		panelMonitor.add( this.cbMonitor );
		this.comboOutput = new JComboBox<>( getMixerNames( SourceDataLine.class ) );
		panelMonitor.add( this.comboOutput );
		panelMonitor.add( new JLabel( "Lautst\u00e4rke:" ) );
		this.sliderVolume = new JSlider( 0, 100, 50 );
		// Changes the volume of a running thread at once; with no thread, the value is only read
		// when the next read starts.
		this.sliderVolume.addChangeListener(
			e -> {
				if( this.audioThread != null ) {
					this.audioThread.setMonitorVolume( getVolume() );
				}
			} );
		panelMonitor.add( this.sliderVolume );

		JPanel panelNorth = new JPanel();
		panelNorth.setLayout( new BoxLayout( panelNorth, BoxLayout.Y_AXIS ) );
		panelNorth.add( panelRead );
		panelNorth.add( panelMonitor );
		add( panelNorth, BorderLayout.NORTH );

		this.tableModel = new FileTableModel();
		this.table = new JTable( this.tableModel );
		this.table.setDefaultRenderer( String.class, new FileTableCellRenderer() );
		this.table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Both selection changes and model changes re-evaluate the buttons, because adding or
		// removing rows changes what Save, Log, Remove and Clear may do.
		this.table.getSelectionModel().addListSelectionListener( e -> updFieldsEnabled() );
		this.tableModel.addTableModelListener( e -> updFieldsEnabled() );
		JScrollPane scrollPane = new JScrollPane( this.table );
		scrollPane.setPreferredSize( new Dimension( 750, 250 ) );
		add( scrollPane, BorderLayout.CENTER );

		JPanel panelRow = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		this.btnSave = createButton( panelRow, "Speichern..." );
		this.btnLog = createButton( panelRow, "Protokoll..." );
		this.btnRemove = createButton( panelRow, "Entfernen" );
		this.btnClear = createButton( panelRow, "Liste leeren" );

		this.progressBar = new JProgressBar( 0, 100 );
		this.progressBar.setStringPainted( true );
		this.labelActivity = new JLabel( " " );
		this.wavePanel = new WavePanel();

		JPanel panelSouth = new JPanel();
		panelSouth.setLayout( new BoxLayout( panelSouth, BoxLayout.Y_AXIS ) );
		panelSouth.add( panelRow );
		panelSouth.add( this.wavePanel );
		panelSouth.add( this.progressBar );
		panelSouth.add( this.labelActivity );
		add( panelSouth, BorderLayout.SOUTH );

		// Einstellungen wiederherstellen
		Properties props = Main.getProperties();
		// Compares with the enum name that doExit stores; a missing or other value selects AC1.
		this.comboSystem.setSelectedIndex(
			RecognitionSettings.System.ZX_SPECTRUM.name().equals(
					props.getProperty( PROP_SYSTEM ) ) ? 1 : 0 );
		// A stored device that is no longer listed does not change the selection of this
		// non-editable combo, so the default entry stays selected.
		this.comboInput.setSelectedItem( props.getProperty( PROP_INPUT, DEFAULT_DEVICE ) );
		this.comboOutput.setSelectedItem( props.getProperty( PROP_OUTPUT, DEFAULT_DEVICE ) );
		this.cbMonitor.setSelected( Boolean.parseBoolean( props.getProperty( PROP_MONITOR ) ) );
		// A missing value makes parseInt(null) throw NumberFormatException as well, so the slider
		// keeps its start value of 50.
		try {
			this.sliderVolume.setValue( Integer.parseInt( props.getProperty( PROP_VOLUME ) ) );
		}
		catch( NumberFormatException ex ) {}
		updFieldsEnabled();

		// Stored bounds take priority; without them the window gets its preferred size and a
		// position chosen by the platform.
		if( !UIUtil.restoreWindowBounds( this, props, PROP_PREFIX ) ) {
			pack();
			setLocationByPlatform( true );
		}

		addWindowListener(
			new WindowAdapter()
			{
				@Override
				public void windowClosing( WindowEvent e )
				{
					doExit();
				}
			} );
	}



		/* --- ActionListener --- */

	@Override
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if( source == this.btnReadFile ) {
			doReadFile();
		} else if( source == this.btnReadLine ) {
			doReadLine();
		} else if( source == this.btnStop ) {
			// fireStop only asks the thread to end; audioThread is cleared later, when
			// readFinished arrives.
			if( this.audioThread != null ) {
				this.audioThread.fireStop();
			}
		} else if( source == this.cbMonitor ) {
			// Applies only to a running thread; AudioThread itself ignores it unless a subclass
			// supports monitoring. The checkbox state is also read when a file read starts.
			if( this.audioThread != null ) {
				this.audioThread.setMonitorEnabled(
						this.cbMonitor.isSelected(),
						getMonitorMixerName(),
						getVolume() );
			}
		} else if( source == this.btnSave ) {
			doSave();
		} else if( source == this.btnLog ) {
			doShowLog();
		} else if( source == this.btnRemove ) {
			this.tableModel.removeRow( this.table.getSelectedRow() );
		} else if( source == this.btnClear ) {
			this.tableModel.clear();
		} else if( source == this.mnuParams ) {
			LoadParamDlg.open( this );
		} else if( source == this.mnuExit ) {
			doExit();
		} else if( source == this.mnuHelp ) {
			showHelp( null );
		} else if( source == this.mnuLicense ) {
			showHelp( HelpFrm.LICENSE_PAGE );
		} else if( source == this.mnuAbout ) {
			JOptionPane.showMessageDialog(
					this,
					Main.APPNAME + " " + Main.VERSION + "\n" + Main.COPYRIGHT,
					"\u00dcber " + Main.APPNAME,
					JOptionPane.INFORMATION_MESSAGE );
		}
	}



		/* --- AudioThread.Observer, Aufrufe im Lese-Thread --- */

	@Override
	public void errorOccured( String msg, Exception ex )
	{
		// Called on the reader thread, so the fire variant of UIUtil is used here, while doExit
		// and doSave call showErrorMsg on the event thread.
		UIUtil.fireShowErrorMsg( this, msg, ex );
	}


	@Override
	public void fileRead(
			String             format,
			int                begAddr,
			int                dataLen,
			int                startAddr,
			String             fileName,
			String             infoText,
			List<String>       fileExts,
			Map<String,byte[]> fileExt2Bytes,
			String             logText,
			boolean            errState )
	{
		// The row data is built on the reader thread, but only the event thread adds it to the
		// table.
		FileData data = new FileData(
				format, begAddr, dataLen, startAddr, fileName, infoText,
				fileExts, fileExt2Bytes, logText, errState );
		EventQueue.invokeLater( () -> addFileData( data ) );
	}


	@Override
	public void updProgressPercent( int percent )
	{
		// The value -1 (source length unknown) gives an indeterminate bar without text, at value
		// 0. Values from 0 to 100 are shown as a percentage.
		EventQueue.invokeLater(
			() -> {
				this.progressBar.setIndeterminate( percent < 0 );
				this.progressBar.setStringPainted( percent >= 0 );
				this.progressBar.setValue( Math.max( percent, 0 ) );
			} );
	}


	@Override
	public void updReadActivity( String text )
	{
		EventQueue.invokeLater(
			() -> this.labelActivity.setText( text != null ? text : " " ) );
	}


	@Override
	public void waveRecognized( byte[] wave )
	{
		// This is not queued. The array goes straight into the panel's volatile field, and
		// flushWave passes a new copy each time, so the reader never writes into an array being
		// painted.
		this.wavePanel.setWave( wave );
	}


	@Override
	public void readFinished( AudioThread audioThread )
	{
		EventQueue.invokeLater(
			() -> {
				// Only the thread started by startRead clears the field. The indeterminate state
				// is reset because a read of unknown length leaves it set.
				if( this.audioThread == audioThread ) {
					this.audioThread = null;
					this.progressBar.setIndeterminate( false );
					updFieldsEnabled();
				}
			} );
	}



		/* --- private Methoden --- */

	private void addFileData( FileData data )
	{
		// eine erneut gelesene gleiche Datei nur einmal auflisten
		for( int i = 0; i < this.tableModel.getRowCount(); i++ ) {
			// Rows are compared by FileData's own test, and a match skips the new row.
			if( this.tableModel.getRow( i ).equalsActualFileData( data ) ) {
				return;
			}
		}
		this.tableModel.addRow( data );
	}


	private JButton createButton( JPanel panel, String text )
	{
		JButton btn = new JButton( text );
		btn.addActionListener( this );
		panel.add( btn );
		return btn;
	}


	private JMenuItem createMenuItem( JMenu menu, String text )
	{
		JMenuItem item = new JMenuItem( text );
		item.addActionListener( this );
		menu.add( item );
		return item;
	}


	private RecognitionSettings createRecognitionSettings()
	{
		// Reads the parameters stored by LoadParamDlg when the read starts, so dialog changes take
		// effect with the next read, not the running one.
		return new RecognitionSettings(
				this.comboSystem.getSelectedIndex() == 1 ?
						RecognitionSettings.System.ZX_SPECTRUM
						: RecognitionSettings.System.AC1,
				LoadParamDlg.getMinLevelProperty(),
				LoadParamDlg.getToleranceProperty(),
				LoadParamDlg.getSteepFlanksProperty(),
				LoadParamDlg.getFlankStrokeProperty() );
	}


	private void doExit()
	{
		// Waits at most two seconds for the stopped thread; an interrupt just ends the wait. The
		// join blocks the event thread, so the queued readFinished update cannot run meanwhile.
		AudioThread thread = this.audioThread;
		if( thread != null ) {
			thread.fireStop();
			try {
				thread.join( 2000 );
			}
			catch( InterruptedException ex ) {}
		}
		Properties props = Main.getProperties();
		UIUtil.getWindowBounds( this, props, PROP_PREFIX );
		if( this.helpFrm != null ) {
			this.helpFrm.getSettings( props );
			this.helpFrm.doClose();
		}
		// Saves the enum name, which the constructor compares on the next start.
		Main.setProperty(
				PROP_SYSTEM,
				createRecognitionSettings().getSystem().name() );
		Main.setProperty(
				PROP_DIRECTORY,
				this.lastDir != null ? this.lastDir.getPath() : null );
		Main.setProperty( PROP_INPUT, (String) this.comboInput.getSelectedItem() );
		Main.setProperty( PROP_OUTPUT, (String) this.comboOutput.getSelectedItem() );
		Main.setProperty( PROP_MONITOR, String.valueOf( this.cbMonitor.isSelected() ) );
		Main.setProperty( PROP_VOLUME, String.valueOf( this.sliderVolume.getValue() ) );
		// Settings are written only when Main supplies a file. A write error is shown, but the
		// window still closes.
		File file = Main.getSettingsFile();
		if( file != null ) {
			try( OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) ) ) {
				props.storeToXML( out, Main.APPNAME );
			}
			catch( IOException ex ) {
				UIUtil.showErrorMsg(
						this,
						file.getPath()
							+ ":\nKonfigurationsdatei kann nicht gespeichert werden.",
						ex );
			}
		}
		setVisible( false );
		dispose();
	}


	private void doReadFile()
	{
		JFileChooser fc = new JFileChooser( this.lastDir );
		fc.setDialogTitle( "Audiodatei lesen" );
		fc.setFileFilter( new FileNameExtensionFilter(
				"Audiodateien (*.wav, *.au, *.aif, *.aiff)",
				"wav", "au", "aif", "aiff" ) );
		if( fc.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
			File file = fc.getSelectedFile();
			// Updated before the read starts, so the next chooser opens in the same directory.
			this.lastDir = file.getParentFile();
			startRead( new AudioFileThread(
						file,
						WAVE_SAMPLE_RATE,
						createRecognitionSettings(),
						this.cbMonitor.isSelected(),
						getMonitorMixerName(),
						getVolume(),
						true,
						this ) );
		}
	}


	private void doReadLine()
	{
		// The default entry gives a null name, and getMixerInfo(null) matches no mixer and returns
		// null. An unknown name also yields null.
		startRead( new AudioLineThread(
					AudioUtil.getMixerInfo( getMixerName( this.comboInput ) ),
					WAVE_SAMPLE_RATE,
					createRecognitionSettings(),
					true,
					this ) );
	}


	private void doSave()
	{
		// The selected row is -1 when nothing is selected; in that case the code treats a null
		// FileData as nothing to save.
		int row = this.table.getSelectedRow();
		FileData data = this.tableModel.getRow( row );
		if( data != null ) {
			JFileChooser fc = new JFileChooser( this.lastDir );
			fc.setDialogTitle( "Datei speichern" );
			for( String ext : data.getFileExtensions() ) {
				fc.addChoosableFileFilter(
					new FileNameExtensionFilter( ext + "-Datei", ext.toLowerCase() ) );
			}
			String fileName = data.getFileName();
			if( fileName == null ) {
				fileName = "datei";
			}
			// Suggests the file name, or "datei" if there is none, with each of \ / : * ? " < > |
			// replaced by "_", plus the first extension in lower case. For example, "A:B" with
			// extension "BIN" becomes "A_B.bin".
			fc.setSelectedFile( new File(
					this.lastDir,
					fileName.replaceAll( "[\\\\/:*?\"<>|]", "_" ) + "."
						+ data.getFileExtensions().get( 0 ).toLowerCase() ) );
			if( fc.showSaveDialog( this ) == JFileChooser.APPROVE_OPTION ) {
				File file = fc.getSelectedFile();
				this.lastDir = file.getParentFile();
				try {
					data.save( this, file );
				}
				catch( IOException ex ) {
					UIUtil.showErrorMsg( this, null, ex );
				}
				// Redraws the row after every approved save, even after an error, so the table
				// shows any change the save made to the data.
				this.tableModel.fireTableRowsUpdated( row, row );
			}
		}
	}


	private void doShowLog()
	{
		FileData data = this.tableModel.getRow( this.table.getSelectedRow() );
		if( data != null && data.hasLog() ) {
			// Shows the log read-only, 15 rows by 50 columns, in a scroll pane.
			JTextArea textArea = new JTextArea( data.getLogText(), 15, 50 );
			textArea.setEditable( false );
			JOptionPane.showMessageDialog(
					this,
					new JScrollPane( textArea ),
					"Protokoll",
					JOptionPane.INFORMATION_MESSAGE );
		}
	}


	private static String getMixerName( JComboBox<String> combo )
	{
		int idx = combo.getSelectedIndex();
		// Index 0 is the default entry and -1 means no selection; both give null, which the
		// callers pass on as "default device".
		return idx > 0 ? combo.getItemAt( idx ) : null;
	}


	private static String[] getMixerNames( Class<?> lineClass )
	{
		List<String> names = new ArrayList<>();
		// The default entry comes first, so combo index 0 always means the default device.
		names.add( DEFAULT_DEVICE );
		for( Mixer.Info info : AudioSystem.getMixerInfo() ) {
			// A Line.Info built from a class alone matches any line of that type on the mixer.
			if( AudioSystem.getMixer( info ).isLineSupported(
						new Line.Info( lineClass ) ) )
			{
				names.add( info.getName() );
			}
		}
		return names.toArray( new String[ names.size() ] );
	}


	private String getMonitorMixerName()
	{
		return getMixerName( this.comboOutput );
	}


	private float getVolume()
	{
		// Maps the slider's range of 0 to 100 onto 0 to 1. For example, 50 gives 0.5, the range
		// AudioUtil.setVolume clamps to.
		return this.sliderVolume.getValue() / 100.0F;
	}


	private void showHelp( String page )
	{
		// The help window is created on first use and reused; doExit saves its settings and closes
		// it.
		if( this.helpFrm == null ) {
			this.helpFrm = new HelpFrm();
		}
		this.helpFrm.setPage( page );
		this.helpFrm.setVisible( true );
		this.helpFrm.toFront();
	}


	private void startRead( AudioThread thread )
	{
		// A new thread is ignored while one is running; the read buttons are disabled then anyway.
		if( this.audioThread == null ) {
			this.audioThread = thread;
			this.progressBar.setValue( 0 );
			this.labelActivity.setText( " " );
			updFieldsEnabled();
			// The field is set before start, so readFinished, which compares against it,
			// recognizes this thread.
			thread.start();
		}
	}


	private void updFieldsEnabled()
	{
		boolean reading = this.audioThread != null;
		this.comboSystem.setEnabled( !reading );
		this.btnReadFile.setEnabled( !reading );
		this.btnReadLine.setEnabled( !reading );
		this.comboInput.setEnabled( !reading );
		this.btnStop.setEnabled( reading );
		// The row buttons depend only on the selected row and its log, not on whether a read is
		// running.
		FileData data = this.tableModel.getRow( this.table.getSelectedRow() );
		this.btnSave.setEnabled( data != null );
		this.btnLog.setEnabled( data != null && data.hasLog() );
		this.btnRemove.setEnabled( data != null );
		this.btnClear.setEnabled( !this.tableModel.isEmpty() );
	}



	/* --- private Klassen --- */

	/*
	 * Zeigt die zuletzt erkannte Wellenform:
	 * Phase als Linie, Farbe je erkanntem Signal,
	 * Hintergrund gruen bei gelesenem und rot bei fehlerhaftem Block.
	 */
	private static class WavePanel extends JComponent
	{
		/**
		 * The field is volatile because setWave runs on the reader thread while paintComponent
		 * runs on the event thread.
		 */
		private volatile byte[] wave;

		private WavePanel()
		{
			this.wave = null;
			setPreferredSize( new Dimension( 750, 40 ) );
			setMaximumSize( new Dimension( Integer.MAX_VALUE, 40 ) );
		}

		private void setWave( byte[] wave )
		{
			this.wave = wave;
			repaint();
		}

		@Override
		protected void paintComponent( Graphics g )
		{
			int w = getWidth();
			int h = getHeight();
			g.setColor( Color.WHITE );
			g.fillRect( 0, 0, w, h );
			// A local copy keeps one array for the whole paint, even if setWave replaces it
			// meanwhile.
			byte[] wave = this.wave;
			if( wave != null && wave.length > 0 ) {
				int lastY = -1;
				for( int x = 0; x < w; x++ ) {
					// Stretches or squeezes the codes to the width; the long product avoids
					// overflow. For example, 800 codes at w = 400 draw every second code. The
					// index stays below the length because x < w.
					int code = wave[ (int) ((long) x * wave.length / w) ];
					// Red-marked columns take precedence over green-marked ones, and both fill the
					// whole column before the line is drawn.
					if( (code & AudioProcessor.BLOCK_ERROR) != 0 ) {
						g.setColor( Color.PINK );
						g.drawLine( x, 0, x, h - 1 );
					} else if( (code & AudioProcessor.BLOCK_READ) != 0 ) {
						g.setColor( new Color( 0xC0FFC0 ) );
						g.drawLine( x, 0, x, h - 1 );
					}
					// The color depends only on the wave bits; the block and phase bits are masked
					// out.
					switch( code & AudioProcessor.WAVE_MASK ) {
						case AudioProcessor.WAVE_PILOT:
							g.setColor( Color.BLUE );
							break;
						case AudioProcessor.WAVE_DELIM:
							g.setColor( Color.MAGENTA );
							break;
						case AudioProcessor.WAVE_BIT_0:
						case AudioProcessor.WAVE_BIT_1:
							g.setColor( Color.BLACK );
							break;
						default:
							g.setColor( Color.GRAY );
					}
					// A set phase bit draws near the top and a clear one near the bottom. The
					// vertical line from the previous height draws the edge at each phase change,
					// and the first column has no previous height.
					int y = (code & AudioProcessor.PHASE_MASK) != 0 ? 4 : h - 5;
					g.drawLine( x, lastY >= 0 ? lastY : y, x, y );
					lastY = y;
				}
			}
		}
	}
}
