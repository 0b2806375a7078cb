package fenveno.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;


/**
 * Hilfsfunktionen fuer die Oberflaeche.
 */
public class UIUtil
{
	private static final String ICON_RESOURCE = "/images/fenveno.png";


	/**
	 * Zeigt eine Fehlermeldung im Event-Thread an,
	 * kann aus jedem Thread aufgerufen werden.
	 */
	public static void fireShowErrorMsg(
				Component owner,
				String    msg,
				Exception ex )
	{
		EventQueue.invokeLater( () -> showErrorMsg( owner, msg, ex ) );
	}


	/**
	 * Zeigt den Text und die Meldung der Exception an.
	 */
	public static void showErrorMsg(
				Component owner,
				String    msg,
				Exception ex )
	{
		StringBuilder buf = new StringBuilder( 256 );
		if( msg != null ) {
			buf.append( msg );
		}
		if( ex != null ) {
			String exMsg = ex.getMessage();
			if( exMsg == null || exMsg.trim().isEmpty() ) {
				exMsg = ex.getClass().getName();
			}
			if( buf.length() > 0 ) {
				buf.append( "\n\n" );
			}
			buf.append( exMsg.trim() );
		}
		JOptionPane.showMessageDialog(
				owner,
				buf.toString(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE );
	}


	public static JButton createImageButton( String resource, String text )
	{
		JButton btn = null;
		URL url = UIUtil.class.getResource( resource );
		if( url != null ) {
			btn = new JButton( new ImageIcon( url ) );
			btn.setToolTipText( text );
		} else {
			btn = new JButton( text );
		}
		return btn;
	}


	/**
	 * Speichert Position und Groesse des Fensters in den Eigenschaften.
	 */
	public static void getWindowBounds(
				Window     window,
				Properties props,
				String     prefix )
	{
		Rectangle r = window.getBounds();
		props.setProperty( key( prefix, "x" ), String.valueOf( r.x ) );
		props.setProperty( key( prefix, "y" ), String.valueOf( r.y ) );
		props.setProperty( key( prefix, "width" ), String.valueOf( r.width ) );
		props.setProperty( key( prefix, "height" ), String.valueOf( r.height ) );
	}


	/**
	 * Stellt Position und Groesse des Fensters wieder her,
	 * bei nicht in der Groesse aenderbaren Fenstern nur die Position.
	 *
	 * @return false, wenn nichts gespeichert ist
	 *         oder das Fenster ausserhalb des Bildschirms laege
	 */
	public static boolean restoreWindowBounds(
				Window     window,
				Properties props,
				String     prefix )
	{
		boolean rv = false;
		try {
			Rectangle r = new Rectangle(
				Integer.parseInt( props.getProperty( key( prefix, "x" ) ) ),
				Integer.parseInt( props.getProperty( key( prefix, "y" ) ) ),
				Integer.parseInt( props.getProperty( key( prefix, "width" ) ) ),
				Integer.parseInt( props.getProperty( key( prefix, "height" ) ) ) );
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getMaximumWindowBounds();
			if( r.width > 0 && r.height > 0 && screen.intersects( r ) ) {
				if( isResizable( window ) ) {
					window.setBounds( r );
				} else {
					window.setLocation( r.x, r.y );
				}
				rv = true;
			}
		}
		catch( NumberFormatException ex ) {}
		return rv;
	}


	public static void setIconImagesAt( Window window )
	{
		URL url = UIUtil.class.getResource( ICON_RESOURCE );
		if( url != null ) {
			window.setIconImages( Collections.singletonList(
					new ImageIcon( url ).getImage() ) );
		}
	}



		/* --- private Methoden --- */

	private static String key( String prefix, String name )
	{
		return prefix.endsWith( "." ) ? prefix + name : prefix + "." + name;
	}


	private static boolean isResizable( Window window )
	{
		return !(window instanceof Dialog) || ((Dialog) window).isResizable();
	}


	// privater Konstruktor
	private UIUtil()
	{
		// leer
	}
}
