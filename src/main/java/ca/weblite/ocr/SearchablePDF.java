/*
 * Makes a scanned PDF searchable. For each requested page, runOCR renders a temporary TIFF at
 * resolution 300 with ScoobyView and runs TesseractWrapper on it to get an hOCR word list. addText
 * then writes each word as invisible text over the same spot on the page. The PDFBox document is
 * loaded once in the constructor and changed only in memory, so save must be called to keep the
 * result. Progress through the page range is published as bound properties to registered
 * PropertyChangeListeners.
 */
package ca.weblite.ocr;

import ca.weblite.pdf.ScoobyView;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDExtendedGraphicsState;
import org.xml.sax.SAXException;

public class SearchablePDF {
    
    File file;
    PDDocument pdf;
    
    /**
     * All three progress values are -1 until runOCR sets them, and page numbers are zero-based.
     */
    int progressStartPage=-1;
    int progressEndPage=-1;
    int progressCurrentPage=-1;
    String lang = "eng";
    PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    
    public SearchablePDF(File src, String lang) throws IOException{
        this.file = src;
        this.pdf = PDDocument.load(src.getPath());
        this.lang = lang;
    }
    
    
    public void addPropertyChangeListener(PropertyChangeListener l){
        this.pcs.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l){
        this.pcs.removePropertyChangeListener(l);
    }

    public int getProgressStartPage() {
        return progressStartPage;
    }

    public int getProgressEndPage() {
        return progressEndPage;
    }

    public int getProgressCurrentPage() {
        return progressCurrentPage;
    }

    /**
     * Fires only on a real change, so setting the same page twice sends no second event. runOCR
     * relies on this: it sets the current page to startPage before the loop and again on the first
     * pass.
     */
    public void setProgressStartPage(int progressStartPage) {
        if ( progressStartPage != this.progressStartPage ){
            int old = this.progressStartPage;
            this.progressStartPage = progressStartPage;
            pcs.firePropertyChange("progressStartPage", old, this.progressStartPage);
        }
    }

    public void setProgressEndPage(int progressEndPage) {
        if ( progressEndPage != this.progressEndPage ){
            int old = this.progressEndPage;
            this.progressEndPage = progressEndPage;
            pcs.firePropertyChange("progressEndPage", old, this.progressEndPage);
        }
    }

    public void setProgressCurrentPage(int progressCurrentPage) {
        if ( progressCurrentPage != this.progressCurrentPage ){
            int old = this.progressCurrentPage;
            this.progressCurrentPage = progressCurrentPage;
            pcs.firePropertyChange("progressCurrentPage", old, this.progressCurrentPage);
        }
    }
    
    /**
     * An IOException passes straight through. A COSVisitorException is logged and rethrown as an
     * unchecked exception that carries only its message.
     */
    public void save(File path) throws IOException{
        try {
            pdf.save(path.getPath());
        } catch (COSVisitorException ex) {
            Logger.getLogger(SearchablePDF.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        }
        
    }
    
    
    /**
     * endPage is inclusive, and both ends are zero-based page indexes, so runOCR(0, 1) processes
     * the first two pages. Start and current are set before end, so listeners reacting to those
     * first events still see the old end value.
     */
    public void runOCR(int startPage, int endPage) throws IOException{
        setProgressStartPage(startPage);
        setProgressCurrentPage(startPage);
        setProgressEndPage(endPage);
        ScoobyView sv = new ScoobyView();
        
        for ( int i=startPage; i<=endPage; i++){
            setProgressCurrentPage(i);
            
            // A new temp file is made for each page. If exporting or OCR throws, the loop stops at
            // that page and this file is not deleted.
            File tiff = File.createTempFile("searchablepdf-", ".tif");
            sv.exportPageToTiff(file, tiff, i, 300);
            
            TesseractWrapper tess = new TesseractWrapper(tiff.getPath(), lang);
            HOCRDocument doc = tess.getHOCRDocument();
            // The same 300 given to the export is passed here, so addText can map pixel boxes back
            // to page coordinates.
            this.addText(doc, i, 300);
            tiff.delete();
            
        }
        
    }
    
    public void addText(HOCRDocument doc, int page, double resolution){
        try {
            // page is a zero-based index. An index outside the document makes get throw
            // IndexOutOfBoundsException, which this method does not catch.
            PDPage p = (PDPage)pdf.getDocumentCatalog().getAllPages().get(page);
            
            // Setting both alpha constants to zero makes anything drawn under this state fully
            // transparent, so the text can be selected and searched but is not visible.
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant(0.0f);
            gs.setStrokingAlphaConstant(0.0f);
            
            Map states = p.getResources().getGraphicsStates();
            if ( states == null ){
                states = new HashMap();
            }
            
            // a name the page's own graphics states don't use
            String gsName = "Gs1";
            // Picks the first free name. If the page already has Gs1 and Gs2, the loop stops at
            // Gs3, so an existing state is never replaced.
            for ( int n=2; states.containsKey(gsName); n++ ){
                gsName = "Gs"+n;
            }
            states.put(gsName, gs);
            
            p.getResources().setGraphicsStates(states);
            
            // The two true flags append to the page's existing content and compress the new
            // stream, so the scanned image stays in place underneath the text.
            PDPageContentStream contentStream = new PDPageContentStream(pdf, p, true, true);
            
            PDRectangle pageSize = p.findMediaBox();
            
            //resize to handle resolution
            double scale = ScoobyView.getScale(pageSize.createDimension(), 72, resolution);
            
            // After inversion, scale converts hOCR pixels to PDF points, as the multiplications
            // below show. If it is 0.24, a 612-point-wide page becomes a search box 2550 pixels
            // wide.
            scale  = 1/scale;
            System.out.println("Scale: "+scale);
            
            PDFont font = PDType1Font.HELVETICA;
            
            // gs switches on the transparent state, then q saves the graphics state that the Q
            // after the loop restores.
            contentStream.appendRawCommands("/"+gsName+" gs\n");
            contentStream.appendRawCommands("q\n");
            
            List<HOCRDocument.OCRWord> words = doc.findWordsInShape(new Rectangle(0, 0, (int)(pageSize.getWidth()/scale), (int)(pageSize.getHeight()/scale)));
            for ( HOCRDocument.OCRWord word : words ){
                double height=0;
                Rectangle bbox = word.getBBox();
                // The font size is the word box height in points, so each word covers its scanned
                // glyphs vertically. Its width is not fitted to the box.
                height = bbox.height*scale;
                
                contentStream.beginText();
                contentStream.setFont(font, (float)height);
                contentStream.setStrokingColor(new Color(0,0,0,0));
                contentStream.setNonStrokingColor(new Color(0,0,0,0));
                // PDF y runs upward from the bottom while hOCR y runs down from the top, so the
                // baseline goes at the bottom edge of the box. With scale 0.24, page height 792,
                // box top 300 and box height 40 pixels (9.6 points), y = 792 - (72 + 9.6) = 710.4.
                contentStream.moveTextPositionByAmount((float)(bbox.x*scale), pageSize.getHeight()-(float)(bbox.y*scale+height));
                contentStream.drawString(word.toString());
                contentStream.endText();
                
            }
            contentStream.appendRawCommands("Q\n");

            contentStream.close();
            
        } catch (SAXException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }catch (IOException ex){
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
        
        
    }
    
    /**
     * Takes the input path from the first argument and OCRs pages 0 and 1 with language "eng". It
     * writes the result next to the input, with .searchable.pdf appended to the name.
     */
    public static void main(String[] args) throws IOException, COSVisitorException{
        String file = args.length > 0 ? args[0] : "/Users/someuser/Downloads/4800_001.pdf";
        SearchablePDF sp = new SearchablePDF(new File(file), "eng");
        sp.runOCR(0, 1);
        sp.save(new File(file+".searchable.pdf"));
        
         
    }
}
