/*
 * Opens PDFs that Tables generates through ApplicationModel and checks PDFToSpreadsheetConverter's
 * results. These cover detected guides, cells laid out in the drawn order, CSV output, recovery
 * from a read error or a cancel, straightening, user guides and page ranges, the conversion
 * dialog's range fields, and closing unsaved work. Positions are compared in converter pixels,
 * converted from Tables' points with PX, and nearness is judged with distance, so small detection
 * offsets pass.
 */
package ca.weblite.spreadsheetocrx;

import static org.junit.Assert.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 72 points, one inch, become 300 pixels; 100 points become about 416.7.
     */
    static final double PX = 300/72.0; // points to pixels at the converter's resolution

    /** How far the nearest guide lies from the position. */
    static double distance(List<Integer> guides, double pos){
        // Starting from MAX_VALUE means an empty guide list gives MAX_VALUE, which fails every
        // nearness check.
        double d = Double.MAX_VALUE;
        for ( Integer g : guides ){
            d = Math.min(d, Math.abs(g - pos));
        }
        return d;
    }

    static void assertGuideNear(List<Integer> guides, double pos){
        // 30 pixels of tolerance, about 7 points at PX.
        assertTrue("No guide near "+pos+" in "+guides, distance(guides, pos) <= 30);
    }

    /** The row of the data that holds the word, or -1. */
    static int rowOf(String[][] data, String word){
        // Cells are compared trimmed, null cells are skipped, and the first row holding the word
        // wins.
        for ( int r=0; r<data.length; r++ ){
            for ( String cell : data[r] ){
                if ( cell != null && cell.trim().equals(word) ) return r;
            }
        }
        return -1;
    }

    /** Each drawn word stands in its own row and column, rows and columns in the drawn order. */
    static void assertCellsAsDrawn(String[][] data){
        // Each drawn row's first word fixes the data row, which must come after the previous drawn
        // row's. A first word missing from the data gives -1, which fails the check even for the
        // first row.
        int prevRow = -1;
        for ( String[] drawn : Tables.CELLS ){
            int row = rowOf(data, drawn[0]);
            assertTrue(drawn[0]+" after the row before", row > prevRow);
            int prevCol = -1;
            for ( String word : drawn ){
                int col = -1;
                // The last matching column is kept, so if a word appears twice in the row, the
                // later copy counts. A missing word leaves -1, which fails against any previous
                // column.
                for ( int c=0; c<data[row].length; c++ ){
                    if ( data[row][c] != null && data[row][c].trim().equals(word) ) col = c;
                }
                assertTrue(word+" in row "+row+" after the column before", col > prevCol);
                prevCol = col;
            }
            prevRow = row;
        }
    }

    /**
     * A new ApplicationModel for each call keeps tests from sharing opened files.
     */
    ApplicationModel.FileModel open(File pdf) throws Exception {
        return new ApplicationModel().openFile(pdf);
    }

    @Test
    public void findsColumnAndRowGuides() throws Exception {
        PDFToSpreadsheetConverter c = open(Tables.textTable(tmp.newFile("t.pdf"), 1)).getConverter();
        List<Integer> cols = c.getPagePreferences(0).getColumnGuides();
        assertGuideNear(cols, Tables.XS[1]*PX);
        assertGuideNear(cols, Tables.XS[2]*PX);
        List<Integer> rows = c.getPagePreferences(0).getRowGuides();
        // Every row line from YS[1] on needs a guide nearby.
        for ( int i=1; i<Tables.YS.length; i++ ){
            assertGuideNear(rows, Tables.YS[i]*PX);
        }
        // no scratch image when it would have the page's own resolution
        assertNull(new PDFToSpreadsheetConverter(c.getSourceFile(), "eng", 300, 300).getCurrentPage().getScratchImage());
    }

    @Test
    public void convertsTextAndSavesCsv() throws Exception {
        ApplicationModel.FileModel fm = open(Tables.textTable(tmp.newFile("t.pdf"), 2));
        fm.convert();
        ApplicationModel.ConversionModel cm = fm.getConversions().get(0);
        assertCellsAsDrawn(cm.getData());
        int apples = 0;
        // Wrapping one row as a one-row table lets rowOf test whether the row holds Apple. A
        // two-page file must show it twice, once per page, in the first conversion.
        for ( String[] row : cm.getData() ){
            if ( rowOf(new String[][]{row}, "Apple") == 0 ) apples++;
        }
        assertEquals("One table a page", 2, apples);

        File csv = tmp.newFile("t.csv");
        cm.setFile(csv);
        cm.save();
        byte[] bytes = Files.readAllBytes(csv.toPath());
        // The file must start with the UTF-8 byte order mark, EF BB BF.
        assertArrayEquals(new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf}, new byte[]{bytes[0], bytes[1], bytes[2]});
        String text = new String(bytes, "UTF-8");
        // Every cell is quoted and may keep trailing spaces; Apple and 3 must sit on the same
        // line, with any number of quoted blank cells between them.
        assertTrue(text, text.matches("(?s).*\"Apple\\s*\",(\"\\s*\",)*\"3\\s*\".*"));
        assertFalse(cm.isDirty());
    }

    @Test
    public void conversionEndsOnReadError() throws Exception {
        ApplicationModel.FileModel fm = open(Tables.textTable(tmp.newFile("gone.pdf"), 1));
        // Deleting the PDF after opening makes convert fail to read the page; the converter must
        // not be left converting.
        assertTrue(fm.getFile().delete());
        try {
            fm.convert();
            fail("The page can't be read");
        } catch ( java.io.IOException ex ){}
        assertFalse(fm.getConverter().isConverting());
    }

    @Test
    public void convertsScanWithOCR() throws Exception {
        ApplicationModel.FileModel fm = open(Tables.imageTable(tmp.newFile("s.pdf"), 0));
        // The page is an image, so its cells come from OCR and must still land in the drawn order.
        fm.getConverter().setUseOCR(true);
        fm.convert();
        assertCellsAsDrawn(fm.getConversions().get(0).getData());
    }

    @Test
    public void straightensTiltedPage() throws Exception {
        PDFToSpreadsheetConverter c = open(Tables.imageTable(tmp.newFile("s.pdf"), 1.5)).getConverter();
        // There is no transform until straightening is switched on, and switching it on produces
        // one for the page.
        assertNull(c.getPagePreferences(0).getTransform());
        c.setStraightenImage(true);
        AffineTransform t = c.getPagePreferences(0).getTransform();
        // For a pure rotation by an angle, shearY and scaleX are its sine and cosine, so atan2
        // gives the angle back. The page drawn with 1.5 must be corrected by about -1.5 degrees,
        // within half a degree.
        double degrees = Math.toDegrees(Math.atan2(t.getShearY(), t.getScaleX()));
        assertEquals(-1.5, degrees, 0.5);
    }

    @Test
    public void rulerGuidesAndPageRange() throws Exception {
        PDFToSpreadsheetConverter c = open(Tables.textTable(tmp.newFile("t.pdf"), 2)).getConverter();
        // With global column guides off, addUserColumnGuide throws.
        c.setUseGlobalColumnGuides(false);
        try {
            c.addUserColumnGuide(500);
            fail("Adding a guide needs static column guides");
        } catch ( PDFToSpreadsheetConverter.RequiresGlobalColumnsException ex ){}
        c.setUseGlobalColumnGuides(true);
        c.addUserColumnGuide(500);
        // With a tolerance of 10, 508 is 8 away and finds 500, while 520 is 20 away and gives -1.
        // After removal, even 500 itself finds nothing.
        assertEquals(500, c.getUserOrGlobalColumnGuideNear(508, 10));
        assertEquals(-1, c.getUserOrGlobalColumnGuideNear(520, 10));
        c.removeUserAndGlobalColumnGuide(500);
        assertEquals(-1, c.getUserOrGlobalColumnGuideNear(500, 10));
        try {
            // Pages count from 0, so a two-page file ends at page 1 and 2 is out of range.
            c.setPageRange(0, 2);
            fail("Page 2 is past the end");
        } catch ( PDFToSpreadsheetConverter.PageRangeException ex ){}
    }

    @Test
    public void conversionDialogValidatesPageRange() throws Exception {
        ApplicationModel.FileModel fm = open(Tables.textTable(tmp.newFile("t.pdf"), 2));
        ConversionDialog dlg = new ConversionDialog(null, true);
        new ConversionDialogController(dlg, fm);
        dlg.getPageRangeRadioBtn().doClick();
        // the last page is 2: a later one is brought back to it
        for ( String[] endAndRange : new String[][]{{"5", "1"}, {"1", "0"}} ){
            dlg.getEndPageField().setText(endAndRange[0]);
            // The focus-lost listeners are called directly, as leaving the field would call them.
            // The field counts from 1 and the range from 0: "5" is brought back to page 2 and
            // stored as 1, and "1" is stored as 0.
            for ( FocusListener l : dlg.getEndPageField().getFocusListeners() ){
                l.focusLost(new FocusEvent(dlg.getEndPageField(), FocusEvent.FOCUS_LOST));
            }
            assertArrayEquals(new int[]{0, Integer.parseInt(endAndRange[1])}, fm.getConverter().getRange());
        }
        dlg.dispose();
        // the next dialog opens with All selected: it converts all pages, not the last range
        dlg = new ConversionDialog(null, true);
        new ConversionDialogController(dlg, fm);
        // A new controller resets the range to the whole file, pages 0 to 1.
        assertArrayEquals(new int[]{0, 1}, fm.getConverter().getRange());
        dlg.dispose();
    }

    @Test
    public void conversionDialogCancelStopsConversion() throws Exception {
        ApplicationModel.FileModel fm = open(Tables.textTable(tmp.newFile("t.pdf"), 4));
        ConversionDialog dlg = new ConversionDialog(null, false);
        new ConversionDialogController(dlg, fm);
        dlg.setVisible(true);
        javax.swing.SwingUtilities.invokeAndWait(() -> {}); // the dialog's listeners are in place
        // Cancel is clicked right after start. The loop waits up to 30 seconds for the dialog to
        // close, and then the converter must be idle with no conversion kept.
        dlg.getStartButton().doClick();
        dlg.getCancelButton().doClick();
        for ( int i=0; i<300 && dlg.isDisplayable(); i++ ) Thread.sleep(100);
        assertFalse(fm.getConverter().isConverting());
        assertTrue(fm.getConversions().isEmpty());
    }

    @Test
    public void closingUnsavedFileNeedsForce() throws Exception {
        ApplicationModel m = new ApplicationModel();
        File pdf = Tables.textTable(tmp.newFile("t.pdf"), 1);
        ApplicationModel.FileModel fm = m.openFile(pdf);
        // An unsaved conversion makes a plain closeFile throw FileNotSavedException. Forcing the
        // close removes the file and clears the selection.
        fm.addConversion(new ApplicationModel.ConversionModel(new PDFToSpreadsheetConverter.ConversionResult(), "c"));
        try {
            m.closeFile(pdf);
            fail("The conversion is unsaved");
        } catch ( ApplicationModel.FileNotSavedException ex ){}
        m.closeFile(pdf, true);
        assertNull(m.getOpenedFile(pdf));
        assertNull(m.getSelectedFile());
    }
}
