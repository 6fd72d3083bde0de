/*
 * Builds small inputs, either in memory or through Tables: hand-written hOCR, PDFs, and images
 * with drawn text or filled rectangles. It then checks what the OCR classes make of them: the
 * order of words in a cell, a PDF text layer that keeps the page's own graphics state, image
 * sections, regions covering coloured pixels, cells read from a table image, and which controls
 * the settings panel shows.
 */
package ca.weblite.ocr;

import static org.junit.Assert.*;

import ca.weblite.spreadsheetocrx.Tables;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDExtendedGraphicsState;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OcrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one hOCR word span with a "bbox x0 y0 x1 y1" title and a fixed confidence of 90.
     */
    static String word(String text, int x0, int y0, int x1, int y1){
        return "<span class='ocrx_word' title='bbox "+x0+" "+y0+" "+x1+" "+y1+"; x_wconf 90'><strong>"+text+"</strong></span>";
    }

    @Test
    public void cellTextInReadingOrder() throws Exception {
        // The words are listed out of reading order. "lazy" comes first although it is on the
        // lower line, "brown" starts at y 12 while "The" starts at 10, and "outside" starts at x
        // 150, right of the 140-wide cell.
        String hocr = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>\n"
            + "<html xmlns='http://www.w3.org/1999/xhtml'><body><div class='ocr_page'>"
            + word("lazy", 10, 52, 60, 70) + word("brown", 70, 12, 130, 30) + word("The", 10, 10, 50, 30)
            + word("dog", 70, 50, 110, 72) + word("outside", 150, 10, 220, 30)
            + "</div></body></html>";
        HOCRDocument doc = new HOCRDocument(hocr);
        Rectangle cell = new Rectangle(0, 0, 140, 100);
        // The 300-wide search box also takes in "outside", so the expected string shows that
        // getText keeps only the words inside the cell and orders them into lines: "The brown",
        // then "lazy dog".
        assertEquals("The brown lazy dog", doc.getText(doc.findWordsStartingInShape(new Rectangle(0, 0, 300, 100)), cell, true));
        // Only the first-line words lie in the 140 by 40 box. The list's string form, with
        // brackets stripped and split on ", ", must give brown before The, the order the hOCR
        // lists them in.
        assertEquals(Arrays.asList("brown", "The"), Arrays.asList(doc.findWordsInShape(new Rectangle(0, 0, 140, 40)).toString().replaceAll("[\\[\\]]", "").split(", ")));
    }

    @Test
    public void searchablePdfGetsTextLayer() throws Exception {
        File pdf = Tables.imageTable(tmp.newFile("scan.pdf"), 0);
        // a graphics state of the page's own, under the name the text layer would take
        PDDocument in = PDDocument.load(pdf);
        PDPage page = (PDPage)in.getDocumentCatalog().getAllPages().get(0);
        PDExtendedGraphicsState own = new PDExtendedGraphicsState();
        own.setNonStrokingAlphaConstant(1.0f);
        Map<String, PDExtendedGraphicsState> states = new HashMap<String, PDExtendedGraphicsState>();
        states.put("Gs1", own);
        page.getResources().setGraphicsStates(states);
        in.save(pdf.getPath());
        in.close();
        SearchablePDF sp = new SearchablePDF(pdf, "eng");
        sp.runOCR(0, 0);
        File out = tmp.newFile("searchable.pdf");
        sp.save(out);
        PDDocument doc = PDDocument.load(out);
        // PDFTextStripper reads the added text layer, so words seen in the scanned image must
        // appear in the extracted text.
        String text = new PDFTextStripper().getText(doc);
        page = (PDPage)doc.getDocumentCatalog().getAllPages().get(0);
        // Gs1 still having alpha 1.0 shows the page's own state survived, rather than being
        // replaced by one under the same name.
        assertEquals(1.0f, page.getResources().getGraphicsStates().get("Gs1").getNonStrokingAlphaConstant(), 0);
        doc.close();
        for ( String w : new String[]{"Quantity", "Banana", "999"} ){
            assertTrue(text, text.contains(w));
        }
    }

    @Test
    public void imageSplitsIntoTiffSections() throws Exception {
        // Two blocks of three lines, at y 100-180 and 600-680, are separated by a wide white gap,
        // so at least two sections are expected. Every returned path must be an image ImageIO can
        // read.
        BufferedImage im = whiteImage(600, 800);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.black);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        for ( int line=0; line<3; line++ ){
            g.drawString("First block, line "+line, 50, 100+40*line);
            g.drawString("Second block, line "+line, 50, 600+40*line);
        }
        g.dispose();
        File png = tmp.newFile("page.png");
        ImageIO.write(im, "png", png);
        String[] sections = OCRImage.convertImageToSections(png.getPath());
        assertTrue(Arrays.toString(sections), sections.length >= 2);
        for ( String s : sections ){
            assertNotNull(s, ImageIO.read(new File(s)));
        }
    }

    /**
     * Every drawing test starts from this white RGB image.
     */
    static BufferedImage whiteImage(int width, int height){
        BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return im;
    }

    @Test
    public void coversKeepEveryGroupOfGlyphs(){
        // three glyphs at the top left, two far from them at the bottom right
        BufferedImage im = whiteImage(600, 400);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.red);
        for ( int x : new int[]{20, 35, 50} ) g.fillRect(x, 20, 10, 10);
        for ( int x : new int[]{300, 315} ) g.fillRect(x, 300, 10, 10);
        OCRImage glyphs = new OCRImage(im);
        // Two checks follow: (25,25) lies inside the square at 20-30, and (305,305) inside the one
        // at 300-310. Both must be covered, so neither group of glyphs is dropped.
        glyphs.cover2(Color.red, 50);
        assertTrue(glyphs.glyphs.contains(25, 25));
        assertTrue(glyphs.glyphs.contains(305, 305));

        // two lines of text, one far below the other
        im = whiteImage(600, 400);
        g = im.createGraphics();
        g.setColor(Color.red);
        // (50,25) falls in the first bar, which spans x 20-120 and y 20-30; (350,305) falls in the
        // second bar, at x 300-400.
        g.fillRect(20, 20, 100, 10);
        g.fillRect(300, 300, 100, 10);
        OCRImage lines = new OCRImage(im);
        // cover must keep both distant lines, checked the same way as cover2 above.
        lines.cover(Color.red, 50);
        assertTrue(lines.glyphs.contains(50, 25));
        assertTrue(lines.glyphs.contains(350, 305));
    }

    @Test
    public void tracingStaysInsideTheImage(){
        BufferedImage im = whiteImage(600, 400);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.black);
        // The block begins at the image's top-left corner, 400 by 150; cover2 must still finish
        // and cover its middle, (200,75).
        g.fillRect(0, 0, 400, 150);
        OCRImage block = new OCRImage(im);
        block.cover2(Color.black, 50);
        assertTrue(block.glyphs.contains(200, 75));

        im = whiteImage(600, 400);
        // A single black pixel in the corner must yield no lines.
        im.setRGB(0, 0, Color.black.getRGB());
        assertTrue(new OCRImage(im).findLines(30).isEmpty());
    }

    @Test
    public void cellsExtractedInParallel() throws Exception {
        // 300/72 turns Tables' point positions into pixels at 300 DPI; for example, 72 points
        // become (int)(72*300/72) = 300. The column guides are every XS value, and the row guides
        // are YS from the second entry on.
        double s = 300/72.0;
        List<Integer> cols = new ArrayList<Integer>();
        List<Integer> rows = new ArrayList<Integer>();
        for ( int x : Tables.XS ) cols.add((int)(x*s));
        for ( int i=1; i<Tables.YS.length; i++ ) rows.add((int)(Tables.YS[i]*s));
        rows.add((int)((Tables.YS[4]+40)*s)); // and two rows below the table: more cells than workers
        rows.add((int)((Tables.YS[4]+80)*s));
        // The image is rendered at 300 DPI to match the guides. Only three cells are checked:
        // "Quantity" in the first row, and "Apple" and "120" in the second.
        String[][] out = new SpreadsheetImage(Tables.tableImage(0), 300).extractText2(cols, rows, "eng");
        assertTrue(out[0][2], out[0][2].contains("Quantity"));
        assertTrue(out[1][1], out[1][1].contains("Apple"));
        assertTrue(out[1][3], out[1][3].contains("120"));
    }

    @Test
    public void settingsPanelShowsLayoutForTextOutput(){
        // Choosing PDF output hides the layout label, while text output shows it with the
        // hard-wrap option. A single-column layout hides the column separator field, and a
        // multi-column layout shows it together with its checkbox.
        OCRSettingsPanel p = new OCRSettingsPanel();
        p.outputPDFBtn.doClick();
        assertFalse(p.layoutLabel.isVisible());
        p.outputTextBtn.doClick();
        assertTrue(p.layoutLabel.isVisible());
        assertTrue(p.hardWrap.isVisible());
        assertEquals("Layout", p.layoutLabel.getText());
        p.singleColumn.doClick();
        assertFalse(p.columnSeparatorFld.isVisible());
        p.multiColumn.doClick();
        assertTrue(p.columnSeparatorFld.isVisible());
        assertTrue(p.columnSeparatorCheckbox.isVisible());
    }
}
