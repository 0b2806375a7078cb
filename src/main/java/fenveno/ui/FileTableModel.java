/*
 * Keeps the loaded FileData rows in a list and maps each row to nine read-only columns. The status
 * column gets white text on red for errors and black on green otherwise, which
 * FileTableCellRenderer applies. addRow, removeRow and clear fire the matching change events so an
 * attached JTable redraws.
 */
package fenveno.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FileTableModel extends AbstractTableModel {


	/**
	 * The index of each name must match the case numbers in getValueAt and getColumnClass.
	 */
	private static final String[] colNames = new String[]{
			"Format",
			"Adresse",
			"L\u00e4nge",
			"Startadr.",
			"Name",
			"Info",
			"Status",
			"Speicherbar als",
			"Gespeichert" };


	private List<FileData> rows;


	public FileTableModel()
	{
		this.rows = new ArrayList<>();
	}


	public void addRow( FileData data )
	{
		// The new row's index is the size before adding, e.g. 3 for a list that held three rows.
		int rowIdx = rows.size();
		this.rows.add( data );
		fireTableRowsInserted( rowIdx, rowIdx );
	}


	public void clear()
	{
		rows.clear();
		fireTableDataChanged();
	}


	/**
	 * Wenn "row" oder "column" auf eine nicht vorhandene bzw.
	 * nicht darzustellende Zelle verweisen, {@code null} liefern.
	 */
	public Color getBgColorAt( int row, int column )
	{
		Color rv = null;
		if( row >= 0 && row < rows.size() ) {
			// Only the status column, index 6, is coloured; every other cell gets null so the
			// renderer uses its defaults.
			if( column == 6 ) {
				if( rows.get( row ).hasError() ) {
					rv = Color.RED;
				} else {
					rv = Color.GREEN;
				}
			}
		}
		return rv;
	}


	/**
	 * Wenn "row" oder "column" auf eine nicht vorhandene bzw.
	 * nicht darzustellende Zelle verweisen, {@code null} liefern.
	 */
	public Color getFgColorAt( int row, int column )
	{
		Color rv = null;
		if( row >= 0 && row < rows.size() ) {
			if( column == 6 ) {
				if( rows.get( row ).hasError() ) {
					rv = Color.WHITE;
				} else {
					rv = Color.BLACK;
				}
			}
		}
		return rv;
	}


	public FileData getRow( int row )
	{
		return row >= 0 && row < rows.size() ? rows.get( row ) : null;
	}


	public boolean isEmpty()
	{
		return rows.isEmpty();
	}


	public void removeRow( int row )
	{
		// An index out of range is ignored and fires no event.
		if( row >= 0 && row < rows.size() ) {
			rows.remove( row );
			fireTableRowsDeleted( row, row );
		}
	}



		/* --- ueberschriebene Methoden --- */

	@Override
	public Class<?> getColumnClass( int col )
	{
		Class<?> rv = Object.class;
		switch( col ) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				rv = String.class;
				break;
			// Boolean makes a JTable show the saved flag with its check box renderer.
			case 8:
				rv = Boolean.class;
				break;
		}
		return rv;
	}


	@Override
	public int getColumnCount()
	{
		return colNames.length;
	}


	@Override
	public String getColumnName( int col )
	{
		return col >= 0 && col < colNames.length ?
				colNames[ col ] : null;
	}


	@Override
	public int getRowCount()
	{
		return rows.size();
	}


	@Override
	public Object getValueAt( int row, int col )
	{
		Object rv = null;
		// Rows out of range and unknown columns give null, shown as an empty cell.
		if( row >= 0 && row < rows.size() ) {
			FileData data = rows.get( row );
			switch( col ) {
				case 0:
					rv = data.getFormat();
					break;
				case 1:
					rv = data.getBegAddrText();
					break;
				case 2:
					rv = data.getDataLengthText();
					break;
				case 3:
					rv = data.getStartAddrText();
					break;
				case 4:
					rv = data.getFileName();
					break;
				case 5:
					rv = data.getInfoText();
					break;
				case 6:
					rv = data.getStatusText();
					break;
				case 7:
					rv = data.getFileExtensionsText();
					break;
				case 8:
					rv = data.isSaved();
					break;
			}
		}
		return rv;
	}


	@Override
	public boolean isCellEditable( int row, int col )
	{
		return false;
	}
}
