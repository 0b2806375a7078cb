/*
 * Renders table cells and gives unselected cells the colours a FileTableModel supplies, falling
 * back to the renderer's initial colours when the model gives none.
 */
package fenveno.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class FileTableCellRenderer extends DefaultTableCellRenderer {

	private Color bgColor;
	private Color fgColor;


	public FileTableCellRenderer()
	{
		// Captured once at construction, before any cell colour is applied, and used as the
		// defaults for cells without model colours.
		this.bgColor = getBackground();
		this.fgColor = getForeground();
	}


	@Override
  public Component getTableCellRendererComponent(
  		JTable       table,
      Object       value,
      boolean      isSelected,
      boolean      hasFocus,
      int          row,
      int          column )
	{
  	// Grundzustand erzeugen lassen
  	Component rv = super.getTableCellRendererComponent(
  			table,
  			value,
  			isSelected,
  			hasFocus,
  			row,
  			column );

  	// Bei nicht selektierten Zellen die Farben immer explizit setzen,
  	// damit nach einer Sonderfarbe wieder die Standardfarben gelten.
    if( !isSelected
    		&& (rv != null)
    		&& (rv instanceof JComponent) )
    {
    	// Zellfarben aus dem FileTableModel holen,
    	// ohne Angabe die Standardfarben verwenden
    	Color bgColor = null;
    	Color fgColor = null;
    	TableModel tableModel = null;
    	if( table != null ) {
    		tableModel = table.getModel();
    		// Other table models supply no colours, so their unselected cells always get the
    		// defaults; selected cells keep the selection colours the superclass set.
    		if( (tableModel != null)
    				&& (tableModel instanceof FileTableModel) )
      	{
    			bgColor = ((FileTableModel) tableModel).getBgColorAt(
    					row,
    					column );
    			fgColor = ((FileTableModel) tableModel).getFgColorAt(
    					row,
    					column );
      	}
    	}
    	((JComponent) rv).setBackground(
    			bgColor != null ? bgColor : this.bgColor );
    	((JComponent) rv).setForeground(
    			fgColor != null ? fgColor : this.fgColor );
    }
    return rv;
	}
}
