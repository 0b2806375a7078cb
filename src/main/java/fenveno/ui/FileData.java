/*
 * Holds everything one list row shows for a file that was read in: format, begin, length and start
 * addresses with their hexadecimal texts, name, info and log text, error state, and one byte array
 * per file extension it can be saved as. The constructor derives all display texts once, so the
 * getters only return stored values. save picks the bytes by the target file's extension, writes
 * an error log next to it for faulty data, and sets the saved flag only at the end. The static
 * suppressLogInfo flag is shared by all instances.
 */
package fenveno.ui;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Dieses Objekt hält alle Daten, die in einer Zeile der Liste angezeigt werden:
 * - Daten aus der Datei
 * - Fehlerstatus
 * - Fehlermeldungen
 */
public class FileData {

    /**
     * Shared by every instance and set from the check box in the log hint dialog; once true, no
     * later save in this run shows that dialog.
     */
    private static boolean suppressLogInfo = false;

    private String format;
    private int begAddr;
    private int dataLen;
    private int startAddr;
    private String begAddrText;
    private String dataLenText;
    private String startAddrText;
    private String fileName;
    private List<String> fileExts;
    private String fileExtsText;
    /**
     * Both getFileBytes and save look keys up in upper case, so only upper-case keys can be found.
     */
    private Map<String,byte[]> fileExt2Bytes;
    private String infoText;
    /**
     * Trimmed in the constructor and null rather than blank, so hasLog tells whether there is any
     * log text.
     */
    private String logText;
    private boolean errState;
    private boolean saved;


    public FileData(
    		String format,
    		int begAddr,
    		int dataLen,
    		int startAddr,
    		String fileName,
    		String infoText,
    		List<String> fileExts,
    		Map<String,byte[]> fileExt2Bytes,
    		String logText,
    		boolean errState )
    {
    	this.format = format;
    	this.begAddr = begAddr;
    	this.dataLen = dataLen;
    	this.startAddr = startAddr;
    	// trim turns blank texts into null, so these getters return either null or non-blank text.
    	this.fileName = trim( fileName );
    	this.infoText = trim( infoText );
    	this.fileExts = fileExts;
    	// A single extension is used as is; otherwise the list is joined with comma and space,
    	// e.g. [TAP, BIN] gives "TAP, BIN" and an empty list gives an empty text; fileExts must
    	// not be null.
    	if( fileExts.size() == 1 ) {
    		this.fileExtsText = this.fileExts.get( 0 );
    	} else {
    		StringBuilder buf = new StringBuilder();
    		for( String fileExt : fileExts ) {
    			if( buf.length() > 0 ) {
    				buf.append( ", " );
    			}
    			buf.append( fileExt );
    		}
    		this.fileExtsText = buf.toString();
    	}
    			
    	this.fileExt2Bytes = fileExt2Bytes;
    	this.logText = trim( logText );
    	this.errState = errState;
    	this.saved = false;

    	// Hexadezimaldarstellungen
    	this.begAddrText = null;
    	// Only addresses from 1 to 65534 get a text, so 0 and 65535 leave the column empty; e.g.
    	// 16384 gives "4000h".
    	if( begAddr > 0 && begAddr < 65535 ) {
    		this.begAddrText = String.format( "%04Xh", begAddr );
    	}
    	// The length always gets a text, e.g. 300 gives "012Ch"; %04X pads to four digits but does
    	// not cut longer values.
    	this.dataLenText = String.format( "%04Xh", dataLen );

    	this.startAddrText = null;
    	if( startAddr > 0 && startAddr < 65535 ) {
    		this.startAddrText = String.format( "%04Xh", startAddr );
    	}
    }


    /**
     * errState and saved are not compared; strings treat null as equal to empty, and the byte map
     * is compared by content through the private helpers.
     */
    public boolean equalsActualFileData( FileData other )
    {
    	return equals( this.format, other.format )
    			&& this.begAddr == other.begAddr
    			&& this.dataLen == other.dataLen
    			&& this.startAddr == other.startAddr
    			&& equals( this.fileName, other.fileName )
    			&& equals( this.fileExtsText, other.fileExtsText )
    			&& equals( this.fileExt2Bytes, other.fileExt2Bytes )
    			&& equals( this.infoText, other.infoText )
    			&& equals( this.logText, other.logText );
    }


    public int getBegAddr()
    {
    	return this.begAddr;
    }


    public String getBegAddrText()
    {
    	return this.begAddrText;
    }


    public int getDataLength()
    {
    	return this.dataLen;
    }


    public String getDataLengthText()
    {
    	return this.dataLenText;
    }


    public byte[] getFileBytes( String fileExt )
    {
    	// The extension is trimmed and upper-cased first, so "tap " finds the key "TAP"; an
    	// extension without bytes gives null.
    	return this.fileExt2Bytes.get( fileExt.trim().toUpperCase() );
    }


    public List<String> getFileExtensions()
    {
    	return this.fileExts;
    }


    public String getFileExtensionsText()
    {
    	return this.fileExtsText;
    }


    public String getFileName()
    {
    	return this.fileName;
    }


    public String getFormat()
    {
    	return this.format;
    }


    public String getInfoText()
    {
    	return this.infoText;
    }


    public String getLogText()
    {
    	return this.logText;
    }


    public int getStartAddr()
    {
    	return this.startAddr;
    }


    public String getStartAddrText()
    {
    	return this.startAddrText;
    }


    public String getStatusText()
    {
    	return this.errState ? "Fehler" : "OK";
    }


    public boolean hasError()
    {
    	return this.errState;
    }


    public boolean hasLog()
    {
    	return this.logText != null;
    }


    public boolean isSaved()
    {
    	return this.saved;
    }


    /**
     * Speichert die zur Dateiendung gehörenden Dateibytes.
     * Nur Dateiendungen, für die Dateibytes vorliegen,
     * werden zum Speichern unterstützt.
     */
    public void save( Component owner, File file ) throws IOException
    {
    	String fileNameWithoutExt = null;
    	byte[] fileBytes = null;
    	{
    		// The extension is the text after the last dot, upper-cased: "game.tap" gives base
    		// name "game" and key "TAP", while a name without a dot or ending in a dot finds no
    		// bytes.
    		String fileName = file.getName();
    		if( fileName != null ) {
    			int pos = fileName.lastIndexOf( '.' );
    			if( pos >= 0 && (pos + 1) < fileName.length() ) {
    				fileNameWithoutExt = fileName.substring( 0, pos );
    				String fileExt = fileName.substring( pos + 1 ).toUpperCase();
    				fileBytes = this.fileExt2Bytes.get( fileExt );
    			}
    		}
    	}
    	// Thrown before anything is written, so an unsupported extension leaves the target file
    	// untouched and saved unchanged.
    	if( fileBytes == null ) {
    		throw new IOException( "Die Datei kann in dem durch die Dateiendung angegebenen"
    				+ " Format nicht gespeichert werden.\n"
    				+ "Geben Sie bitte einen Dateinamen mit einer unterst\u00fctzten Endung an!" );
    	}

    	try( FileOutputStream out = new FileOutputStream( file ) ) {
    		out.write( fileBytes );
    	}

    	// A log is written only for a row in error that has log text, and only when the target
    	// name had an extension.
    	if( this.errState && this.logText != null
    	    && fileNameWithoutExt != null && !logText.isEmpty() )
    	{
    		// Protokolldatei unter dem Dateinamen ohne Endung mit Suffix "-error.log" anlegen
    		File fLog = null;
    		String logFileName = null;
    		{
        		File dir = file.getParentFile();
        		// E.g. "/tmp/game.tap" gives "/tmp/game-error.log"; without a parent directory the
        		// log name is relative to the working directory.
        		logFileName = fileNameWithoutExt + "-error.log";
        		if( dir != null ) {
        			fLog = new File( dir, logFileName );
        		} else {
        			fLog = new File( logFileName );
        		}
    		}
    		try {
    			// An existing log is never overwritten; this exception is wrapped by the catch
    			// below like any write failure, and saved stays false although the data file was
    			// already written.
    			if( fLog.exists() ) {
    				throw new IOException( "Eine Datei mit dem gleichen Namen existiert bereits." );
    			}
        		try( FileWriter writer = new FileWriter( fLog ) ) {
        			writer.write( "File:\n" );
        			writer.write( file.getName() );
        			writer.write( "\n\n" );
        			writer.write( logText );
        		}

    			// The message dialog is modal, so the check box state is read after the user
    			// closes it.
    			if( !suppressLogInfo ) {
    				JCheckBox btnNoMoreMsg = new JCheckBox(
    						"Diesen Hinweis nicht mehr anzeigen",
    						false );
    				JOptionPane.showMessageDialog(
    						owner,
    						new Object[]{
    								"Da die Datei nicht vollst\u00e4ndig bzw. fehlerfrei eingelesen werden konnte,\n"
    								+ "wurde eine Protokolldatei gespeichert unter:\n\n"
    								+ fLog.getPath() + "\n\n",
    								btnNoMoreMsg },
    						"Hinweis",
    						JOptionPane.INFORMATION_MESSAGE );
    				suppressLogInfo = btnNoMoreMsg.isSelected();
    			}
    		}
    		catch( IOException ioex ) {
    			StringBuilder buf = new StringBuilder( 256 );
    			buf.append( "Die zugeh\u00f6rige Fehlerprotokolldatei\n" );
    			buf.append( fLog.getPath() );
    			buf.append( "\nkonnte nicht gespeichert werden." );
    			String message = ioex.getMessage();
    			if( message != null && !message.isEmpty() ) {
    				buf.append( "\n\n" );
    				buf.append( message );
    			}
    			throw new IOException( buf.toString() );
    		}
    	}
    	this.saved = true;
    }



		/* --- private Methoden --- */

    private static boolean equals( byte[] bArr1, byte[] bArr2 )
    {
    	// Two non-null arrays are equal when length and every byte match; otherwise null and an
    	// empty array count as equal, so null versus {} is true but null versus {1} is false.
    	boolean rv = false;
    	if( bArr1 != null && bArr2 != null ) {
    		if( bArr1.length == bArr2.length ) {
    			rv = true;
    			for( int i = 0; i < bArr1.length; i++ ) {
    				if( bArr1[ i ] != bArr2[ i ] ) {
    					rv = false;
    					break;
    				}
    			}
    		}
    	} else {
    		int len1 = 0;
    		int len2 = 0;
    		if( bArr1 != null ) {
    			len1 = bArr1.length;
    		}
    		if( bArr2 != null ) {
    			len2 = bArr2.length;
    		}
			if( len1 == len2 && len1 == 0 ) {
				rv = true;
			}
   		}
    	return rv;
    }


    /**
     * Null maps equal only each other; for maps of equal size each key of map1 is looked up in
     * map2, and a key missing there yields null, which matches only an empty array.
     */
    private static boolean equals( Map<String,byte[]> map1, Map<String,byte[]> map2 )
    {
    	boolean rv = false;
    	if( map1 != null && map2 != null ) {
    		if( map1.size() == map2.size() ) {
    			rv = true;
    			for( String key : map1.keySet() ) {
    				if( !equals( map1.get( key ), map2.get( key ) ) ) {
    	    			rv = false;
    	    			break;
    				}
    			}
    		}
    	} else if( map1 == null && map2 == null ) {
    		rv = true;
    	}
    	return rv;
    }


    private static boolean equals( String s1, String s2 )
    {
    	if( s1 == null ) {
    		s1 = "";
    	}
    	if( s2 == null ) {
    		s2 = "";
    	}
    	return s1.equals( s2 );
    }


    /**
     * Returns null for null, empty or whitespace-only text, otherwise the text without surrounding
     * whitespace.
     */
    private static String trim( String text )
    {
    	if( text != null ) {
    		text = text.trim();
    		if( text.isEmpty() ) {
    			text = null;
    		}
    	}
    	return text;
    }
}
