/*
 * Shows HTML help pages from the class path in a read-only pane, with back and home buttons and
 * copy and select-all menu items. Every page shown is pushed on pageStack, and going back reloads
 * the entry below the current one. Before leaving a page, its scroll position is stored as a
 * fraction of the pane height, and the "page" property listener applies it again after loading.
 * Listeners are attached in addNotify and detached in removeNotify.
 */
package fenveno.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.Document;

import fenveno.Main;

public class HelpFrm extends JFrame
		implements ActionListener, HyperlinkListener, MenuListener
{
	public static final String HOME_PAGE  = "/help/home.htm";
	public static final String LICENSE_PAGE = "/help/license.htm";

	private static final String PROP_PREFIX = "fenveno.help.";


	/**
	 * True while the listeners are attached, so repeated addNotify or removeNotify calls neither
	 * add nor remove them twice.
	 */
	private boolean      notified;
	private JButton      btnBack;
	private JButton      btnHome;
	private JScrollPane  scrollPane;
	private JEditorPane  editorPane;
	private JMenu        mnuEdit;
	private JMenuItem    mnuClose;
	private JMenuItem    mnuCopy;
	private JMenuItem    mnuSelectAll;
	private String       pageResource;
	/**
	 * Position to restore for the page being loaded; the page listener takes it and clears it.
	 */
	private Double       pendingViewPos;
	/**
	 * The top entry is the page shown now; the entries below are the back history.
	 */
	private Stack<PageStackEntry> pageStack;
	private URL          urlHome;



	public HelpFrm()
	{
		this.notified = false;
		this.pageStack = new Stack<>();
		// Resolved once; if the resource is missing this is null, and a request for the home page
		// then shows nothing.
		this.urlHome = getClass().getResource( HOME_PAGE );

		// Fenstereigenschaften
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		setTitle( "FENVENO Hilfe" );
		UIUtil.setIconImagesAt( this );

		JMenu mnuFile = new JMenu( "Datei" );
		mnuFile.setMnemonic( KeyEvent.VK_D );
			this.mnuClose = new JMenuItem( "Schlie\u00dfen" );
			mnuFile.add( this.mnuClose );

		this.mnuEdit = new JMenu( "Bearbeiten" );
		this.mnuEdit.setMnemonic( KeyEvent.VK_B );
			this.mnuCopy = new JMenuItem( "Kopieren" );
			this.mnuEdit.add( this.mnuCopy );
			this.mnuEdit.addSeparator();
			this.mnuSelectAll = new JMenuItem( "Alles ausw\u00e4hlen" );
			this.mnuEdit.add( this.mnuSelectAll );

		JMenuBar mnuBar =  new JMenuBar();
			mnuBar.add( mnuFile );
			mnuBar.add( this.mnuEdit );
		setJMenuBar( mnuBar );


		// Oberflaeche aufbauen
		setLayout( new BorderLayout() );

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable( false );
		toolBar.setRollover( true );
		add( toolBar, BorderLayout.NORTH );

			this.btnBack = UIUtil.createImageButton(
					"/images/back.png",
					"Zur\u00fcck" );
				toolBar.add( this.btnBack );

			this.btnHome = UIUtil.createImageButton(
					"/images/home.png",
					"Startseite" );
				toolBar.add( this.btnHome );

		this.editorPane = new JEditorPane();
		this.editorPane.setEditable( false );
		this.editorPane.setPreferredSize( new Dimension( 500, 400 ) );

		// Nach dem Laden einer Seite die mit Zurueck gemerkte Position wiederherstellen
		this.editorPane.addPropertyChangeListener( "page", e -> {
			// Cleared before use so a later page change does not reuse it; e.g. factor 0.25 and
			// pane height 1200 scroll to y 300, queued with invokeLater.
			Double pos = this.pendingViewPos;
			this.pendingViewPos = null;
			if( pos != null ) {
				EventQueue.invokeLater( () -> this.scrollPane.getViewport().setViewPosition(
					new Point( 0, (int) (pos * this.editorPane.getHeight()) ) ) );
			}
		} );

		this.scrollPane = new JScrollPane( this.editorPane );
		add( this.scrollPane, BorderLayout.CENTER );

		// Gespeicherte Fenstergroesse und -position wiederherstellen
		if( !UIUtil.restoreWindowBounds(
				this,
				Main.getProperties(),
				PROP_PREFIX ) )
		{
			// Reached only when no saved bounds were restored; the window then takes its packed
			// size and a platform-chosen location.
			pack();
			setLocationByPlatform( true );
		}
	}


	public void doClose()
	{
		setVisible( false );
		dispose();
	}


	public void getSettings( Properties props )
	{
		UIUtil.getWindowBounds( this, props, PROP_PREFIX );
	}


	/**
	 * Zeigt die angegebene Seite an.
	 * Ist <i>resource</i> {@code null}, wird die Startseite angezeigt.
	 */
	public void setPage( String resource )
	{
		// A resource that cannot be found resolves to null, which like a null argument clears the
		// history and shows the home page.
		setPage(
				true,
				resource != null ? getClass().getResource( resource ) : null,
				null );
	}



		/* --- ActionListener --- */

	@Override
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if( source == this.btnBack ) {
			doBack();
		} else if( source == this.btnHome ) {
			doHome();
		} else if( source == this.mnuClose ) {
			doClose();
		} else if( source == this.mnuCopy ) {
			this.editorPane.copy();
			this.editorPane.requestFocus();
		} else if( source == this.mnuSelectAll ) {
			this.editorPane.selectAll();
			this.editorPane.requestFocus();
		}
	}



		/* --- HyperlinkListener --- */

	@Override
	public void hyperlinkUpdate( HyperlinkEvent e )
	{
		HyperlinkEvent.EventType eventType = e.getEventType();
		// Only clicks load a page; entering or leaving a link does nothing.
		if( eventType ==  HyperlinkEvent.EventType.ACTIVATED ) {
			setPage( true, e.getURL(), null );
		}
	}



		/* --- MenuListener --- */

	@Override
	public void menuCanceled( MenuEvent e )
	{
		// leer
	}


	@Override
	public void menuDeselected( MenuEvent e )
	{
		// leer
	}


	@Override
	public void menuSelected( MenuEvent e )
	{
		if( e.getSource() == this.mnuEdit ) {
			int selStartPos = this.editorPane.getSelectionStart();
			// Copy is enabled only for a non-empty selection, checked each time the edit menu
			// opens.
			this.mnuCopy.setEnabled(
					(selStartPos >= 0)
					&& (selStartPos < this.editorPane.getSelectionEnd()) );
		}
	}



		/* --- ueberschriebene Methoden --- */

	@Override
	public void addNotify()
	{
		super.addNotify();

		if( !this.notified ) {
			this.notified = true;
			this.btnBack.addActionListener( this );
			this.btnHome.addActionListener( this );
			this.mnuClose.addActionListener( this );
			this.mnuCopy.addActionListener( this );
			this.mnuSelectAll.addActionListener( this );
			this.mnuEdit.addMenuListener( this );
			this.editorPane.addHyperlinkListener( this );
		}
	}


	@Override
	public void removeNotify()
	{
		super.removeNotify ();

		if( this.notified ) {
			this.notified = false;
			this.btnBack.removeActionListener( this );
			this.btnHome.removeActionListener( this );
			this.mnuClose.removeActionListener( this );
			this.mnuCopy.removeActionListener( this );
			this.mnuSelectAll.removeActionListener( this );
			this.mnuEdit.removeMenuListener( this );
			this.editorPane.removeHyperlinkListener( this );
		}
	}



		/* --- private Methoden --- */

	private void doBack()
	{
		if( this.pageStack.size() > 1 ) {
			try {
				this.pageStack.pop();
				// The target is popped too because setPage pushes it again, and false keeps the
				// entry below it from being overwritten; e.g. [home, A, B] becomes [home, A] with
				// A at its stored position.
				PageStackEntry entry = this.pageStack.pop();
				setPage( false, entry.url, entry.viewPos );
			}
			catch( EmptyStackException ex ) {}
		}
	}


	private void doHome()
	{
		// Clearing first leaves one entry after loading, so the back button is disabled.
		this.pageStack.clear();
		setPage( HOME_PAGE );
	}


	private void setPage(
			boolean storeViewPos,
			URL     url,
			Double  viewPos )
	{
		if( url == null ) {
			this.pageStack.clear();
			url = this.urlHome;
		}
		if( url != null ) {
			boolean stop = false;
			PageStackEntry entry = null;
			if( !this.pageStack.isEmpty() ) {
				entry = this.pageStack.peek();
				// A URL equal to the one on top is skipped, so a link to the current page neither
				// reloads it nor adds history.
				if( url != null
						&& entry.url != null
						&& entry.url.equals( url ) )
				{
					stop = true;
				}
			}
			if( !stop ) {
				try {
					if( storeViewPos
							&& (entry != null) )
					{
						// E.g. y 300 in a 1200 pixel pane stores 0.25; a position of 0 or a factor
						// above 1 stores null, so nothing is restored for that page.
						entry.viewPos = null;
						int height = this.editorPane.getHeight();
						if( height > 0 ) {
							JViewport viewPort = this.scrollPane.getViewport();
							if( viewPort != null ) {
								Point p = viewPort.getViewPosition();
								if( p != null ) {
									double factor = (double) p.y / height;
									if( (factor > 0) && (factor <= 1) ) {
										entry.viewPos = factor;
									} 
								}
							}
						}
					}
					if( url != null ) {
						Document doc = this.editorPane.getDocument();
						if( doc != null ) {
							doc.putProperty( "stream", null );
						}
						// Set before setPage so the page listener finds it when the page property
						// changes.
						this.pendingViewPos = viewPos;
						this.editorPane.setPage( url );
					}
					// Pushed only after setPage returned without an exception, so a failed load
					// adds no history entry.
					this.pageStack.push( new PageStackEntry( url ) );
					boolean canGoBack = this.pageStack.size() > 1;
					this.btnBack.setEnabled( canGoBack );
				}
				catch( Exception ex ) {
					UIUtil.showErrorMsg(
							this,
							"Die Hilfeseite kann nicht angezeigt werden.",
							ex );
				}
			}
		}
	}



	/* --- private Klassen --- */

	private static class PageStackEntry {
		private URL url;
		private Double viewPos;

		private PageStackEntry( URL url )
		{
			this.url = url;
			this.viewPos = null;
		}
	}
}
