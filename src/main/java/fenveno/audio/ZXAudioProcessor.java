/*
 * Decodes a ZX Spectrum tape signal into a header block and an optional data block, and reports
 * the result to the observer as TAP and TZX images or, without a header, as raw bytes. run()
 * drives everything: readBlock() finds pilot tone and both sync pulses, then uses readByte() to
 * decode bytes from half-period lengths and collects each block in blockBytes. writeBlock() then
 * appends that buffer to both file images. The buffers and error flags are reused across runs, so
 * run() resets all of them before reading.
 */
package fenveno.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Low-level conversion of ZX Spectrum audio signal
 * into TAP and TZX data.
 */
public class ZXAudioProcessor extends AudioProcessor
{
    private static final int PILOT_MICROS     = 610;   // pilot signal duration in µs
    private static final int DELIM_MICROS     = 200;   // Sync 1 und 2 in µs
    private static final int BIT_DISTINCT_MICROS = 742; // threshold in µs between bit '0' and bit '1'

    /**
     * Current block exactly as received: flag byte, payload and trailing checksum byte.
     * writeBlock() copies this buffer, so it must still be filled when writeBlock() is called.
     */
    private ByteArrayOutputStream blockBytes;
    private ByteArrayOutputStream tapBytes;
    private ByteArrayOutputStream tzxBytes;
    private StringBuilder         activityBuf;
    private StringBuilder         nameBuf;
    private StringBuilder         logBuf;
    /**
     * Flag byte at index 0 plus the 17 header bytes, so the checksum byte is not kept here.
     */
    private byte[]                headerBytes;
    private boolean               blockCSErr;
    private boolean               fileErr;
    /**
     * Accepted pulse-length windows in µs, derived from the nominal constants and the
     * constructor's tolerance.
     */
    private int                   delimMinMicros;
    private int                   delimMaxMicros;
    private int                   pilotMinMicros;
    private int                   pilotMaxMicros;

  //--------------------------------------------------------------

    public ZXAudioProcessor( AudioThread audioThread, float tolerance )
    {
	super( audioThread );
	this.blockBytes    = new ByteArrayOutputStream( 16 * 1024 );
	this.tapBytes      = new ByteArrayOutputStream( 16 * 1024 );
	this.tzxBytes      = new ByteArrayOutputStream( 16 * 1024 );
	this.activityBuf   = new StringBuilder( 32 );
	this.logBuf        = new StringBuilder( 1024 );
	this.nameBuf       = new StringBuilder( 10 );
	this.headerBytes   = new byte[ 18 ];
	this.blockCSErr    = false;
	this.fileErr       = false;
	// For example, tolerance 0.2 gives d = round(610 * 0.2) = 122, so a pilot half-period is
	// accepted from 488 to 732 µs. For sync, d = 40 gives 160 to 240 µs.
	int d              = Math.round( PILOT_MICROS * tolerance );
	this.pilotMinMicros = PILOT_MICROS - d;
	this.pilotMaxMicros = PILOT_MICROS + d;
	d = Math.round( DELIM_MICROS * tolerance );
	this.delimMinMicros = DELIM_MICROS - d;
	this.delimMaxMicros = DELIM_MICROS + d;
    }


    @Override
    public void run()
    {
	try {
	    this.blockBytes.reset();
	    this.tapBytes.reset();
	    this.tzxBytes.reset();
	    this.activityBuf.setLength( 0 );
	    this.logBuf.setLength( 0 );
	    this.nameBuf.setLength( 0 );
	    this.blockCSErr = false;
	    this.fileErr    = false;
	    // A header is 17 bytes after the flag. If the flag is non-zero, readBlock() buffers a
	    // headerless data block instead and still returns true, which leads to the else branch
	    // below.
	    if( readBlock( true, 17 ) ) {
		String fileType         = "ZX";
		String fileName         = null;
		String infoText         = null;
		int    begAddr          = -1;
		int    dataLen          = -1;
		List<String> formatNames   = new ArrayList<>();
		Map<String,byte[]> fmtData = new HashMap<>();
		if( this.headerBytes[ 0 ] == 0 ) {
		    // Bytes 12-13 hold the payload length and 14-15 the start address, both read via
		    // getWord().
		    dataLen  = getWord( this.headerBytes, 12 );
		    switch( this.headerBytes[ 1 ] ) {
			case 0:
			    fileType = "ZX Programm";
			    break;
			case 1:
			    fileType = "ZX NumArray";
			    break;
			case 2:
			    fileType = "ZX CharArray";
			    break;
			case 3:
			    fileType = "ZX Code";
			    begAddr  = getWord( this.headerBytes, 14 );
			    if( (begAddr == 0x4000) && (dataLen == 0x1B00) ) {
				infoText = "Screenshot";
			    }
			    break;
		    }
		    // Dateiname steht in den Bytes 2 bis 11
		    int pos = 2;
		    // The name is cut at the first non-printable character, so a padded or damaged name
		    // yields a shorter string. It may even be empty.
		    while( pos < 12 ) {
			int ch = this.headerBytes[ pos++ ] & 0x00FF;
			if( (ch < 0x20) || (ch > 0x7E) ) {
			    break;
			}
			this.nameBuf.append( (char) ch );
		    }
		    fileName = this.nameBuf.toString();

		    this.activityBuf.append( fileType );
		    this.activityBuf.append( ": " );
		    this.activityBuf.append( fileName );
		    if( this.blockCSErr ) {
			this.activityBuf.append( ", Kopfblock fehlerhaft gelesen" );
		    }
		    writeBlock();
		    this.observer.updReadActivity( this.activityBuf.toString() );
		    // A header announcing length 0 produces output with only the header block.
		    if( dataLen > 0 ) {
			this.blockBytes.reset();
			if( readBlock( false, dataLen ) ) {
			    writeBlock();
			} else {
			    this.fileErr = true;
			    this.logBuf.append( "Datenblock nicht oder nicht vollständig gelesen\n" );
			}
		    }
		    formatNames.add( "TAP" );
		    formatNames.add( "TZX" );
		    // Both images are snapshots of what writeBlock() has appended so far, which is the
		    // header and possibly the data block.
		    fmtData.put( "TAP", this.tapBytes.toByteArray() );
		    fmtData.put( "TZX", this.tzxBytes.toByteArray() );
		} else {
		  // keinen Kopfblock gefunden: im Puffer stecken nun ein Teil des Programms und die Prüfsumme
		    fileType = "ZX Rohdaten";
		    dataLen = this.blockBytes.size();
		    if( dataLen > 0 ) {
			byte[] b = this.blockBytes.toByteArray();
			if( (b != null) && (b.length > 1) ) {
			    // Without a header the block length is unknown, so the last byte is taken as
			    // checksum. It is checked against the XOR of all earlier bytes, e.g. 05h ^ 03h =
			    // 06h matches a final 06h.
			    byte chkSum = b[ 0 ];
			    int  len = b.length - 1;
			    int  pos = 1;
			    while( pos < len ) {
				chkSum ^= b[ pos++ ];
			    }
			    if( b[ len ] != chkSum ) {
				this.blockCSErr = true;
				this.fileErr    = true;
				this.logBuf.append(
					"\nAufgrund des fehlenden Kopfblocks\n"
					+ "musste die Länge des Datenblocks selbst erkannt werden,\n"
					+ "was eine gewisse Unsicherheit bedeutet.\n"
					+ "Das letzte gelesene Byte wurde als Prüfbyte gewertet,\n"
					+ "doch dieses stimmt nicht mit dem berechneten Wert überein.\n" );
			    }
			}
			formatNames.add( "RAW" );
			fmtData.put( "RAW", b );
		    }
		}
		if( !formatNames.isEmpty() ) {
		    this.observer.fileRead(
				fileType,
				begAddr,
				dataLen,
				-1,
				fileName,
				infoText,
				formatNames,
				fmtData,
				this.logBuf.toString(),
				this.fileErr );
		}
	    }
	}
	catch( Exception ex ) {
	    // Any I/O or decoding exception ends the run and is passed to the observer. No file is
	    // reported in that case.
	    this.observer.errorOccured( null, ex );
	}
    }


  // --- private Methoden ---

    private boolean matchesDelimMicros( int micros )
    {
	return (micros >= this.delimMinMicros) && (micros <= this.delimMaxMicros);
    }


    private boolean matchesPilotMicros( int micros )
    {
	return (micros >= this.pilotMinMicros) && (micros <= this.pilotMaxMicros);
    }


    /*
     * Liest einen Block: Pilotton, 2 Sync-Phasen, Blocktyp-Byte,
     * userDataLen Datenbytes und Prüfbyte.
     * Wird ein Kopfblock erwartet, aber ein anderer Blocktyp gelesen,
     * werden die Bytes bis zum Ende des Signals als Datenblock gepuffert.
     */
    private boolean readBlock( boolean header, int userDataLen )
    {
	boolean rv = false;
	this.blockBytes.reset();
	this.blockCSErr = false;
	// Scans until the pilot tone is followed by two sync half-periods. A pilot without valid syncs
	// just restarts the scan, so the loop leaves early only once both syncs have matched.
	while( this.audioThread.isIOEnabled() ) {
	    this.audioThread.fillUpRecognizedWave( NONE );
	    int micros = this.audioThread.readMicrosTillPhaseChange();
	    if( matchesPilotMicros( micros ) ) {

		// Pilotton bis Ende verschiedene Periodenlaenge
		while( this.audioThread.isIOEnabled() ) {
		    // The block start is moved forward on every pilot half-period. It therefore ends up at
		    // the last pilot pulse before the sync.
		    this.audioThread.markBlockBegin();
		    this.audioThread.fillUpRecognizedWave( WAVE_PILOT );
		    micros = this.audioThread.readMicrosTillPhaseChange();
		    if( !matchesPilotMicros( micros ) ) {
			break;
		    }
		}
		if( matchesDelimMicros( micros ) ) {

		  // Ende des Pilottons, Sync 1 erwischt
		    this.audioThread.fillUpRecognizedWave( WAVE_DELIM );
		    micros = this.audioThread.readMicrosTillPhaseChange();
		    if( matchesDelimMicros( micros ) ) {

		      // 2. Synchronisation ebenfalls erwischt
		      // jetzt eigentliche Daten lesen

			this.audioThread.fillUpRecognizedWave( WAVE_DELIM );
			if( this.audioThread.isIOEnabled() ) {

			  // 1. Byte
			    int b = readByte( false );
			    if( header ) {

				// 1. Byte, hier Blocktyp
				this.headerBytes[ 0 ] = (byte) b;
				if( b != 0 ) {
				    // kein Kopfblock, sondern Datenblock:
				    // Bytes bis zum Signalende puffern
				    this.blockBytes.write( b );
				    // Bytes are collected until readByte(true) reports a gap or the end of the
				    // signal.
				    while( true ) {
					b = readByte( true );
					if( b < 0 ) {
					    break;
					}
					this.blockBytes.write( b );
				    }
				    // Up to 16 bytes are treated as noise and discarded, and rv stays false.
				    if( this.blockBytes.size() > 16 ) {
					// mögliche Datenbytes im buffer
					// Meldung machen
					this.logBuf.append( "Kein Kopfblock gefunden,"
						+ " nur Datenblock gelesen\n" );
					rv = true;
				    } else {
					this.blockBytes.reset();
				    }
				    break;
				}
			    } else if( b != 0xFF ) {
				this.fileErr = true;
				this.logBuf.append(
					String.format(
						"Datenblock hat"
						+ " Blocktyp %02Xh statt FFh\n",
						b ) );
			    }
			    this.blockBytes.write( b );
			    // The checksum covers the flag byte too. Each payload byte is XORed in and masked
			    // to 0..255, so it can be compared directly with the final byte that readByte()
			    // returns.
			    int cs = b;		// kompletter inkl. 1. Byte

			    // Datenbytes lesen
			    int i = 1;
			    while( this.audioThread.isIOEnabled()
				   && (userDataLen > 0) )
			    {
				--userDataLen;
				b = readByte( false );
				this.blockBytes.write( b );
				if( header ) {
				    // Only the first 17 payload bytes of a header fit into headerBytes. Anything
				    // beyond that is checksummed but not stored.
				    if( i < this.headerBytes.length ) {
					this.headerBytes[ i++ ] = (byte) b;
				    }
				}
				cs = (cs ^ b) & 0x000000FF;
			    }
			    if( this.audioThread.isIOEnabled() ) {
				b = readByte( false );
				this.blockBytes.write( b );
				if( b != cs ) {
				    this.blockCSErr = true;
				    this.fileErr    = true;
				    this.logBuf.append( header ? "Kopfblock" : "Datenblock" );
				    appendColonChecksumErrorTo( this.logBuf );
				    this.logBuf.append( '\n' );
				}
				// A block with a bad checksum still counts as read. Only blockCSErr and fileErr
				// record the error.
				rv = true;
			    }
			}
			break;
		    }
		}
	    }
	}
	if( rv ) {
	    // The block end is reported only for successful reads, together with its checksum state.
	    this.audioThread.setBlockEnd( this.blockCSErr );
	}
	return rv;
    }


    /*
     * Es wird ein Byte gelesen. Dabei wird je Bit die Länge der 2 folgenden
     * Phasen gemessen:
     * - Summe kleiner BIT_DISTINCT_MICROS => Bit 0
     * - sonst                             => Bit 1
     * Mit supportNoise wird bei einer Summe ab 2 * BIT_DISTINCT_MICROS
     * -1 zurückgeliefert, ebenso am Ende des Signals.
     */
    private int readByte( boolean supportNoise )
    {
	// Returns -1 immediately when input is already disabled.
	int rv = this.audioThread.isIOEnabled() ? 0 : -1;
	for( int i = 0; this.audioThread.isIOEnabled() && (i < 8); i++ ) {

	  // Perioden-Länge
	    int lenPeriod1 = this.audioThread.readMicrosTillPhaseChange();
	    int lenPeriod2 = this.audioThread.readMicrosTillPhaseChange();
	    int micros = lenPeriod1 + lenPeriod2;
	    // In noise mode, a bit whose two half-periods add up to at least 1484 µs signals the end
	    // of the data and yields -1.
	    if( supportNoise && (micros >= (BIT_DISTINCT_MICROS * 2)) ) {
		rv = -1;
		break;
	    }
	    // Bits arrive most significant first. For example, half-periods of 250 + 250 = 500 µs give
	    // a 0 bit and 500 + 500 = 1000 µs give a 1 bit.
	    rv <<= 1;
	    if( micros < BIT_DISTINCT_MICROS ) {
		this.audioThread.fillUpRecognizedWave( WAVE_BIT_0 );
	    } else {
		rv |= 1;
		this.audioThread.fillUpRecognizedWave( WAVE_BIT_1 );
	    }
	}
	return rv;
    }


    private void writeBlock() throws IOException
    {
	// Block length including flag and checksum, e.g. 19 for a header: 1 + 17 + 1.
	int len = this.blockBytes.size();
	if( len > 0 ) {
	    // Rohdaten in TAP-Datei schreiben
	    this.tapBytes.write( len );
	    this.tapBytes.write( (len / 256) );
	    this.blockBytes.writeTo( this.tapBytes );

	    // Rohdaten in TZX-Datei schreiben
	    if( this.tzxBytes.size() == 0 ) {
		// TZX-Datei Neuanlage
		String s = "ZXTape!";
		int    n = s.length();
		for( int i = 0; i < n; i++ ) {
		    this.tzxBytes.write( s.charAt( i ) );
		}
		this.tzxBytes.write( 0x1A );
		this.tzxBytes.write( 0x01 );
		this.tzxBytes.write( 0x00 );
	    }
	    // Standard-Speed-Block mit 1000 ms Pause
	    this.tzxBytes.write( 0x10 );
	    // The pause of 1000 ms is stored little-endian as E8h 03h, followed by the same two-byte
	    // length as in TAP.
	    this.tzxBytes.write( 0xE8 );
	    this.tzxBytes.write( 0x03 );
	    this.tzxBytes.write( len );
	    this.tzxBytes.write( (len / 256) );
	    this.blockBytes.writeTo( this.tzxBytes );
	}
    }
}
