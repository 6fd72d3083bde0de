/*
 * Shows a conversion model in a cell-selectable JTable and replaces the table's copy, cut and
 * paste actions with its own. Copy and cut write the selected block to the system clipboard as
 * tab-separated lines, and cut then blanks those cells. Paste spreads clipboard lines and tabs
 * over the cells, right and down from the selected cell. Each action first calls the delegate's
 * before method, which can cancel it by throwing ActionNotPermittedException, and ends with the
 * matching after method.
 */
package ca.weblite.spreadsheetocrx;

import com.explodingpixels.macwidgets.IAppWidgetFactory;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Shows a conversion's cells in a table.  Copy, cut and paste of the selected
 * cells go through the delegate, which may refuse them.
 */
public class SpreadsheetView extends JPanel {
    /**
     * This is the same model the table shows, so reads and writes go to it directly and need model
     * column indexes.
     */
    ApplicationModel.ConversionModel model;
    JTable table;
    Delegate delegate;

    public static class ActionNotPermittedException extends Exception {}

    /**
     * If a before method throws, the action returns before touching the clipboard or any cell, and
     * no after method is called.
     */
    public interface Delegate {
        public void beforeCopy() throws ActionNotPermittedException;
        public void afterCopy();
        public void beforeCut() throws ActionNotPermittedException;
        public void afterCut();
        public void beforePaste() throws ActionNotPermittedException;
        public void afterPaste();
    }

    public SpreadsheetView(ApplicationModel.ConversionModel model){
        this.model = model;
        table = new JTable(model);
        table.setCellSelectionEnabled(true);
        // With auto-resize off, columns keep their widths and the scroll pane scrolls sideways
        // instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Putting actions under the keys "copy", "cut" and "paste" in the action map sends the
        // table's keyboard bindings for those keys to this class.
        table.getActionMap().put("copy", new AbstractAction("copy"){
            public void actionPerformed(ActionEvent ae){
                copy(false);
            }
        });
        table.getActionMap().put("cut", new AbstractAction("cut"){
            public void actionPerformed(ActionEvent ae){
                copy(true);
            }
        });
        table.getActionMap().put("paste", new AbstractAction("paste"){
            public void actionPerformed(ActionEvent ae){
                paste();
            }
        });
        setLayout(new BorderLayout());
        add(IAppWidgetFactory.createScrollPane(table), BorderLayout.CENTER);
    }

    public void setDelegate(Delegate d){
        delegate = d;
    }

    private Clipboard getClipboard(){
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private void copy(boolean cut){
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        // With no row or no column selected, nothing happens, and the delegate is not asked.
        if ( rows.length == 0 || cols.length == 0 ) return;
        try {
            if ( delegate != null ){
                if ( cut ) delegate.beforeCut(); else delegate.beforeCopy();
            }
        } catch ( ActionNotPermittedException ex ){
            return;
        }
        // Each selected row becomes one line, with tabs between columns and a newline after the
        // last column. For example, selecting rows 0-1 and columns 0-1 of {{a,b},{c,d}} gives
        // "a<tab>b<newline>c<tab>d<newline>". A null cell is written as an empty string.
        StringBuilder sb = new StringBuilder();
        for ( int i=0; i<rows.length; i++ ){
            for ( int j=0; j<cols.length; j++ ){
                // The selected columns are view indexes; converting them keeps the right data when
                // the user has dragged columns around.
                Object val = model.getValueAt(rows[i], table.convertColumnIndexToModel(cols[j]));
                sb.append(val == null ? "" : val).append(j < cols.length-1 ? "\t" : "\n");
            }
        }
        // The clipboard is filled before a cut blanks the cells, so it holds the old values.
        getClipboard().setContents(new StringSelection(sb.toString()), null);
        if ( cut ){
            for ( int row : rows ){
                for ( int col : cols ){
                    model.setValueAt("", row, table.convertColumnIndexToModel(col));
                }
            }
        }
        if ( delegate != null ){
            if ( cut ) delegate.afterCut(); else delegate.afterCopy();
        }
    }

    private void paste(){
        // With no selection, getSelectedRow and getSelectedColumn return -1, and max turns that
        // into the top-left cell.
        int row = Math.max(table.getSelectedRow(), 0);
        int col = Math.max(table.getSelectedColumn(), 0);
        try {
            if ( delegate != null ) delegate.beforePaste();
        } catch ( ActionNotPermittedException ex ){
            return;
        }
        try {
            String text = (String)getClipboard().getData(DataFlavor.stringFlavor);
            // Lines split on LF or CRLF, and split drops trailing empty strings, so a final
            // newline adds no empty row. Tabs are split with limit -1, so empty trailing fields
            // still overwrite their cells.
            String[] lines = text.split("\r?\n");
            // Rows and columns past the table's edge are skipped; the table never grows.
            for ( int i=0; i<lines.length && row+i<model.getRowCount(); i++ ){
                String[] vals = lines[i].split("\t", -1);
                for ( int j=0; j<vals.length && col+j<model.getColumnCount(); j++ ){
                    // col+j counts in view positions and is converted to the model's, so after a
                    // column move the paste lands where the user sees it.
                    model.setValueAt(vals[j], row+i, table.convertColumnIndexToModel(col+j));
                }
            }
        } catch ( Exception ex ){
            Logger.getLogger(SpreadsheetView.class.getName()).log(Level.WARNING, "Nothing to paste", ex);
        }
        // afterPaste runs whenever beforePaste allowed the paste, even if nothing was pasted.
        if ( delegate != null ) delegate.afterPaste();
    }
}
