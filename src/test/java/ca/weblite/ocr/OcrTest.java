package ca.weblite.ocr;

import static org.junit.Assert.*;

import ca.weblite.spreadsheetocrx.Tables;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OcrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String word(String text, int x0, int y0, int x1, int y1){
        return "<span class='ocrx_word' title='bbox "+x0+" "+y0+" "+x1+" "+y1+"; x_wconf 90'><strong>"+text+"</strong></span>";
    }

    @Test
    public void cellTextInReadingOrder() throws Exception {
        String hocr = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>\n"
            + "<html xmlns='http://www.w3.org/1999/xhtml'><body><div class='ocr_page'>"
            + word("lazy", 10, 52, 60, 70) + word("brown", 70, 12, 130, 30) + word("The", 10, 10, 50, 30)
            + word("dog", 70, 50, 110, 72) + word("outside", 150, 10, 220, 30)
            + "</div></body></html>";
        HOCRDocument doc = new HOCRDocument(hocr);
        Rectangle cell = new Rectangle(0, 0, 140, 100);
        assertEquals("The brown lazy dog", doc.getText(doc.findWordsStartingInShape(new Rectangle(0, 0, 300, 100)), cell, true));
        assertEquals(Arrays.asList("brown", "The"), Arrays.asList(doc.findWordsInShape(new Rectangle(0, 0, 140, 40)).toString().replaceAll("[\\[\\]]", "").split(", ")));
    }

    @Test
    public void searchablePdfGetsTextLayer() throws Exception {
        File pdf = Tables.imageTable(tmp.newFile("scan.pdf"), 0);
        SearchablePDF sp = new SearchablePDF(pdf, "eng");
        sp.runOCR(0, 0);
        File out = tmp.newFile("searchable.pdf");
        sp.save(out);
        PDDocument doc = PDDocument.load(out);
        String text = new PDFTextStripper().getText(doc);
        doc.close();
        for ( String w : new String[]{"Quantity", "Banana", "999"} ){
            assertTrue(text, text.contains(w));
        }
    }

    @Test
    public void imageSplitsIntoTiffSections() throws Exception {
        BufferedImage im = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 600, 800);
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

    @Test
    public void settingsPanelShowsLayoutForTextOutput(){
        OCRSettingsPanel p = new OCRSettingsPanel();
        p.outputPDFBtn.doClick();
        assertFalse(p.layoutLabel.isVisible());
        p.outputTextBtn.doClick();
        assertTrue(p.layoutLabel.isVisible());
        assertTrue(p.hardWrap.isVisible());
        assertEquals("Layout", p.layoutLabel.getText());
    }
}
