package ca.weblite.spreadsheetocrx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/**
 * Draws the test tables: a ruled 3-column table of words, as PDF text or as a page image.
 */
public class Tables {
    public static final String[][] CELLS = {
        {"Name", "Quantity", "Price"},
        {"Apple", "3", "120"},
        {"Banana", "12", "50"},
        {"Cherry", "7", "999"}
    };
    /** Column lines and row lines, in points from the page's top left (Letter, 612 x 792). */
    public static final int[] XS = {72, 252, 396, 540};
    /**
     * Each array is one longer than the columns or rows it bounds, because the loops read XS[c]
     * and YS[r+1].
     */
    public static final int[] YS = {90, 126, 162, 198, 234};

    /** A PDF whose pages hold the table as text and ruled lines. */
    public static File textTable(File out, int pages) throws Exception {
        PDDocument doc = new PDDocument();
        for ( int p=0; p<pages; p++ ){
            PDPage page = new PDPage(PDPage.PAGE_SIZE_LETTER);
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            for ( int x : XS ) cs.drawLine(x, 792-YS[0], x, 792-YS[YS.length-1]);
            for ( int y : YS ) cs.drawLine(XS[0], 792-y, XS[XS.length-1], 792-y);
            for ( int r=0; r<CELLS.length; r++ ){
                for ( int c=0; c<CELLS[r].length; c++ ){
                    // A text object per cell makes each move start from the origin, not from the
                    // last cell.
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    // The baseline sits 10 pt right of the column line and 12 pt above the row's
                    // lower line, so "Name" starts at (82, 678).
                    cs.moveTextPositionByAmount(XS[c]+10, 792-YS[r+1]+12);
                    cs.drawString(CELLS[r][c]);
                    cs.endText();
                }
            }
            cs.close();
        }
        doc.save(out.getPath());
        doc.close();
        return out;
    }

    /** The table drawn at 300 DPI, rotated by the given degrees about the page's top left. */
    public static BufferedImage tableImage(double degrees){
        // At 300/72 pixels per point the page is 2550 x 3300 pixels.
        double s = 300/72.0;
        BufferedImage im = new BufferedImage((int)(612*s), (int)(792*s), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Positive degrees turn the table clockwise about the image's top left.
        g.rotate(Math.toRadians(degrees));
        g.scale(s, s);
        g.setColor(Color.black);
        for ( int x : XS ) g.drawLine(x, YS[0], x, YS[YS.length-1]);
        for ( int y : YS ) g.drawLine(XS[0], y, XS[XS.length-1], y);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        for ( int r=0; r<CELLS.length; r++ ){
            for ( int c=0; c<CELLS[r].length; c++ ){
                // With AWT's downward y, this gives the same baseline as the PDF text's
                // 792-YS[r+1]+12.
                g.drawString(CELLS[r][c], XS[c]+10, YS[r+1]-12);
            }
        }
        g.dispose();
        return im;
    }

    /** A one-page PDF holding only an image of the table (a scan). */
    public static File imageTable(File out, double degrees) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDPage.PAGE_SIZE_LETTER);
        doc.addPage(page);
        PDPixelMap img = new PDPixelMap(doc, tableImage(degrees));
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        // Filling the whole page maps the 300 DPI pixels back onto points.
        cs.drawXObject(img, 0, 0, 612, 792);
        cs.close();
        doc.save(out.getPath());
        doc.close();
        return out;
    }

    public static void main(String[] args) throws Exception {
        textTable(new File(args[0], "text.pdf"), 2);
        imageTable(new File(args[0], "scan.pdf"), 0);
        imageTable(new File(args[0], "tilted.pdf"), 1.5);
    }
}
