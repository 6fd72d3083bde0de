/*
 * Finds the column and row dividers of a scanned spreadsheet page and reads the text of each cell.
 * The page image is either given directly or fetched lazily from an ImageBroker at the current
 * resolution. getImage may rotate it by the straightening transform and pass it through two
 * external conversion commands, and an edge image from OCRImage.diffVertical drives divider
 * detection by counting edge hits per pixel column or row. A lower-resolution scratch image can do
 * the detection instead: the transform, row spacing and scan box are pushed to it, and its results
 * are rescaled by the resolution ratio. Cell text comes from one tesseract pass over the page,
 * from per-cell worker threads, or from the PDF text layer, and state changes are announced
 * through PropertyChangeSupport.
 */
package ca.weblite.ocr;

import ca.weblite.pdf.ScoobyView;
import ca.weblite.util.ImageBroker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RasterFormatException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.PDFTextStripperByArea;
import org.apache.pdfbox.util.TextPosition;
import org.xml.sax.SAXException;

public class SpreadsheetImage {
    /**
     * Read from the "sips.path" system property. cleanImage runs it to turn the temporary PNG into
     * a PDF.
     */
    static String SIPS_CMD = System.getProperty("sips.path", "/usr/bin/sips");
    /**
     * cleanImage runs this command with "convert" to turn the temporary PDF back into a PNG.
     */
    static String SCOOBYVIEW_CMD = ScoobyView.getPath();
    /**
     * Counts finished cells during extractText2. Each CellExtractor raises it through
     * incrementProgress.
     */
    int progress=0;
    int totalCells=0;
    /**
     * Pixels per inch of the images this instance holds. It sets the scale factor to and from the
     * scratch image, and the 72/resolution pixel-to-point factor in extractTextWithoutOCR.
     */
    int resolution = 300;
    ImageBroker broker;
    /**
     * Cached edge image derived from image. It is dropped by clearCache and clearImage and rebuilt
     * on demand.
     */
    BufferedImage edges;
    BufferedImage originalImage;
    /**
     * originalImage after the optional rotation and cleaning. When there is no transform it is the
     * same object as originalImage.
     */
    BufferedImage image;
    /**
     * Optional lower-resolution copy of the page that does the divider and straightening work on
     * behalf of this one.
     */
    SpreadsheetImage scratchImage;
    AffineTransform transform;
    /**
     * Scan margins indexed by the *_MARGIN constants. clearCache fills them, so they exist once
     * setOriginalImage has run.
     */
    int[] margins;
    int width;
    int height;
    /**
     * Row-major ARGB copy of image. The pixel at column i, row j is at index j*width+i.
     */
    int[] pixels;
    int[] edgePixels;
    /**
     * Minimum height of a blank gap that getRowDividers keeps as a row divider. The default of 1
     * keeps every gap.
     */
    int rowSpacing=1;
    String statusMessage;
    /**
     * When true, extractText paints colRects and rowRects white on originalImage before running
     * OCR.
     */
    boolean removeGridLines=false;
    
    public static final int TOP_MARGIN = 0;
    public static final int RIGHT_MARGIN = 1;
    public static final int BOTTOM_MARGIN=2;
    public static final int LEFT_MARGIN=3;
    
    PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    /**
     * Divider bands from the last column detection, each spanning the full image height. In
     * extractText they are the grid lines to erase.
     */
    List<Rectangle> colRects;
    List<Rectangle> rowRects;
    /**
     * Region that limits divider scanning, in this image's pixel coordinates. Null means the
     * margins are used instead.
     */
    Rectangle scanBox;
    /**
     * With this constructor there is no image until loadImageFromBroker fetches one at the given
     * resolution, directly or through any lazy getter.
     */
    public SpreadsheetImage(ImageBroker imageBroker, int resolution){
        
        broker = imageBroker;
        this.resolution = resolution;
        
    }
    
    public SpreadsheetImage(BufferedImage img){
        this(img, 150);
    }
    /**
     * setOriginalImage also sets width and height and the default margins.
     */
    public SpreadsheetImage(BufferedImage img, int resolution){
        
        this.resolution = resolution;
        
        setOriginalImage(img);
        
    }
    
    public boolean getRemoveGridLines(){
        return removeGridLines;
    }
    public void setRemoveGridLines(boolean gl){
        if ( gl != removeGridLines ){
            removeGridLines = gl;
            pcs.firePropertyChange("removeGridLines", !gl, gl);
        }
    }
    
    /**
     * Copies the transform and row spacing to the new scratch image and rescales the scan box by
     * the resolution ratio. For example, with this image at 300 and the scratch at 75 the scale is
     * 0.25, so a box at x=400 becomes x=100. The event fires only when the object changes.
     */
    public void setScratchImage(SpreadsheetImage im){
        if ( im != scratchImage ){
            SpreadsheetImage old = scratchImage;
            scratchImage = im;
            scratchImage.setTransform(getTransform());
            scratchImage.setRowSpacing(getRowSpacing());
            if ( scanBox != null ){
                
                double scratchRes = scratchImage.resolution;
                double currRes = this.resolution;
                double scale = scratchRes/currRes;
                Rectangle r = new Rectangle(
                    (int)Math.round(scale*scanBox.x),
                    (int)Math.round(scale*scanBox.y),
                    (int)Math.round(scale*scanBox.width),
                    (int)Math.round(scale*scanBox.height)
                );
                 scratchImage.setScanBox(r);
                    
            }
            pcs.firePropertyChange("scratchImage", old, im);
        }
    }
    
    public SpreadsheetImage getScratchImage(){
        return scratchImage;
    }
    
    /**
     * A null box also clears the scratch image's box, and it fires an event only if a box was set
     * before. A box unequal to the current one is stored, copied to the scratch image with its
     * coordinates scaled by scratch resolution over this resolution, and then announced.
     */
    public void setScanBox(Rectangle bounds){
        if (bounds == null ){
            Rectangle old = scanBox;
            scanBox = bounds;
            if ( scratchImage != null ) scratchImage.setScanBox(null);
            if ( old != null ) pcs.firePropertyChange("scanBox", old, null);
        } else if ( !bounds.equals(scanBox) ){
            Rectangle old = scanBox;
            scanBox = bounds;
            
            if ( scanBox != null && scratchImage != null ){
                double scratchRes = scratchImage.resolution;
                double currRes = this.resolution;
                double scale = scratchRes/currRes;
                Rectangle r = new Rectangle(
                        (int)Math.round(scale*scanBox.x),
                        (int)Math.round(scale*scanBox.y),
                        (int)Math.round(scale*scanBox.width),
                        (int)Math.round(scale*scanBox.height)
                );
                scratchImage.setScanBox(r);
            }
            pcs.firePropertyChange("scanBox", old, scanBox);
        }
    }
    
    public Rectangle getScanBox(){
        return scanBox;
    }
    
    public String getStatusMessage(){
        return statusMessage;
    }
    
    /**
     * Built once from getImage(), so it follows the rotated and cleaned page.
     */
    private BufferedImage getEdgeImage() throws IOException{
        if ( edges == null ){
            synchronized(this){
                edges = OCRImage.diffVertical(getImage());
            }
        }
        return edges;
    }
    
    /**
     * Double-checked lazy copy of the whole edge image into an int array. It loads the page from
     * the broker first if none is loaded yet.
     */
    private int[] getEdgePixels() throws IOException{
        if ( edgePixels == null ){
            synchronized(this){
                if ( edgePixels == null ){
                    if ( originalImage == null ) loadImageFromBroker();
                    int width = getImage().getWidth();
                    int height = getImage().getHeight();
                    
                    edgePixels = new int[width * height];
                    getEdgeImage().getRGB(0, 0, width, height, edgePixels, 0, width);
                }
            }
        }
        return edgePixels;
    }

    private int[] getPixels() throws IOException{
        if ( pixels == null ){
            synchronized(this){
                if ( pixels == null ){
                    if ( originalImage == null ) loadImageFromBroker();
                    int width = getImage().getWidth();
                    int height = getImage().getHeight();
                    
                    pixels = new int[width * height];

                    // Reads the image field directly, which getImage() on the lines above has just
                    // guaranteed is set.
                    image.getRGB(0, 0, width, height, pixels, 0, width);
                }
            }
        }
        return pixels;
        
    }
    
    
    /**
     * Builds the working page on first call. With a transform, originalImage is rotated with
     * nearest-neighbour sampling into a new image and then cleaned. If cleaning throws, the
     * rotated image is used as it is. Without a transform the working page is originalImage
     * itself.
     */
    public BufferedImage getImage() throws IOException{
        if ( image == null ){
            synchronized(this){
                if ( image == null ){
                    if ( originalImage == null ) loadImageFromBroker();
                    if ( getTransform() != null ){
                         BufferedImageOp op = new AffineTransformOp(getTransform(), 
                                AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                        BufferedImage nimg = op.filter(originalImage, null);
                        try {
                            image = cleanImage(nimg);
                        }catch (IOException ioe){
                            ioe.printStackTrace(System.err);
                            image = nimg;
                        }
                    } else {
                        image = originalImage;
                    }
                }
            }
        }
        return image;
    }
    
    /**
     * Marker lists hold the right and bottom edge of each column and row. Cell (row, col) spans
     * from marker index-1, or 0 for the first cell, up to marker index. When the index is past the
     * last marker, a copy of the list gets the image size appended. Example: rowMarkers [100, 250]
     * and row 2 give y=250 and height H-250. The rectangle is then mapped back through the inverse
     * transform.
     */
    public Shape getCellRect(int row, int col, List<Integer> columnMarkers, List<Integer> rowMarkers){
        if ( row >= rowMarkers.size() ){
            // Copies the list so the caller's markers are not extended.
            rowMarkers = new ArrayList(rowMarkers);
            try {
                if (originalImage == null) {
                    loadImageFromBroker();
                }
            } catch (IOException ioe){
                ioe.printStackTrace(System.err);
                throw new RuntimeException(ioe.getMessage());
            }
            rowMarkers.add(originalImage.getHeight());
        }
        if ( col >= columnMarkers.size() ){
            columnMarkers = new ArrayList(columnMarkers);
            try {
                if (originalImage == null) {
                    loadImageFromBroker();
                }
            } catch (IOException ioe){
                ioe.printStackTrace(System.err);
                throw new RuntimeException(ioe.getMessage());
            }
            columnMarkers.add(originalImage.getWidth());
        }
        Rectangle r = new Rectangle();
        if ( row == 0 ){
            r.y = 0;
        } else {
            r.y = rowMarkers.get(row-1);
        }
        if ( col == 0 ){
            r.x = 0;
        } else {
            r.x = columnMarkers.get(col-1);
        }
        
        
        
        r.height = rowMarkers.get(row) - r.y;
        r.width = columnMarkers.get(col) - r.x;
        // The result is a Shape because the inverse rotation can make the cell non-rectangular.
        return translateRect(r);
    }
    
    /**
     * Takes the bounding box of the mapped cell shape and moves the shape to the origin. It fills
     * a white image of that size, clips to the shape and draws the matching part of originalImage,
     * so pixels outside a rotated cell stay white. getSubimage requires the box to lie inside
     * originalImage.
     */
    public BufferedImage getCellImage(int row, int col, List<Integer> columnMarkers, List<Integer> rowMarkers){
        try {
            synchronized(this){
                if ( originalImage == null ){
                    loadImageFromBroker();
                }
            }
            Shape s = getCellRect(row, col, columnMarkers, rowMarkers);
            AffineTransform t = new AffineTransform();
            Rectangle r = s.getBounds();
            t.translate(-1*r.x, -1*r.y);
            s = t.createTransformedShape(s);
            BufferedImage im = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D)im.getGraphics();
            try {
                g2.setColor(Color.white);
                g2.fillRect(0, 0, im.getWidth(), im.getHeight());
                g2.clip(s);
                g2.drawImage(originalImage.getSubimage(r.x, r.y, r.width, r.height), 0, 0, null);
            } finally {
                g2.dispose();
            }
            return im;
        } catch (IOException ioe){
            ioe.printStackTrace(System.err);
            throw new RuntimeException(ioe.getMessage());
        }
    }
    
    /**
     * Counts the markers strictly less than the point on each axis. Example: columnMarkers [100,
     * 200] give column 1 for x=150 and column 0 for x=100. The result is Point(col, row).
     */
    public Point getCellCoordinate(Point p, List<Integer> columnMarkers, List<Integer> rowMarkers){
        int col=0;
        for ( Integer x : columnMarkers ){
            if ( x<p.x ) col++;
        }
        int row=0;
        for ( Integer y : rowMarkers ){
            if (y<p.y) row++;
        }
        return new Point(col, row);
    }
    
    /**
     * Drops every image derived from originalImage and resets the margins from the width alone.
     * With width 2400, left and right become 240 and top and bottom become 400.
     */
    public synchronized void clearCache(){
        image = null;
        edges = null;
        pixels = null;
        margins = new int[4];
        margins[LEFT_MARGIN] = (int)Math.floor(width/10);
        margins[RIGHT_MARGIN] = margins[LEFT_MARGIN];
        margins[TOP_MARGIN] = (int)Math.floor(width/6);
        margins[BOTTOM_MARGIN] = margins[TOP_MARGIN];
        edgePixels = null;
    }

    /**
     * Called from the constructor. It records the size and resets the caches before firing the
     * event, so listeners already see the new state.
     */
    public final synchronized void setOriginalImage(BufferedImage img){
        if ( img != originalImage ){
            BufferedImage old = originalImage;
            width = img.getWidth();
            height = img.getHeight();

            originalImage = img;
            clearCache();
            pcs.firePropertyChange("originalImage", old, img);
        }
    }
    
    public AffineTransform getTransform(){
        return transform;
    }
    
    /**
     * The working page depends on the transform, so the caches are cleared. The scratch image
     * follows the same transform.
     */
    public synchronized void setTransform(AffineTransform t){
        if ( t != transform ){
            AffineTransform old = transform;
            transform = t;
            
            clearCache();
            if ( scratchImage != null ){
                scratchImage.setTransform(t);
            }
            pcs.firePropertyChange("transform",old, t);
        }
    }
    
    public void setProgress(int progress){
        if ( progress != this.progress ){
            int old = this.progress;
            this.progress = progress;
            pcs.firePropertyChange("progress", old, progress);
        }
    }
    
    public int getProgress(){
        return progress;
    }
    
    public void setTotalCells(int cells){
        if ( cells != this.totalCells ){
            int old = this.totalCells;
            this.totalCells = cells;
            pcs.firePropertyChange("totalCells", old, cells);
        }
    }
    
    public int getTotalCells(){
        return totalCells;
    }
    
    /**
     * With no cells set it reports 1.0 instead of dividing by zero. Example: 5 of 20 cells gives
     * 0.25.
     */
    public double getProgressRatio(){
        if ( getTotalCells() <= 0 ){
            return 1.0;
        }
        return (double)getProgress()/(double)getTotalCells();
    }
    
    public void setStatusMessage(String msg){
        // Null-aware comparison, so an event fires only when the text actually changes.
        if ( msg == null ? statusMessage != null : !msg.equals(statusMessage) ){
            String old = statusMessage;
            statusMessage = msg;
            pcs.firePropertyChange("statusMessage",old, msg);
        }
    }
    
    /**
     * Changes are forwarded to the scratch image so both detect rows with the same gap threshold.
     */
    public synchronized void setRowSpacing(int spacing){
        if ( spacing !=  rowSpacing ){
            int old = rowSpacing;
            rowSpacing = spacing;
            if ( scratchImage != null ){
                scratchImage.setRowSpacing(spacing);
            }
            pcs.firePropertyChange("rowSpacing", old, spacing);
        }
    }
    
    public int getRowSpacing(){
        return rowSpacing;
    }
    
    /**
     * Runs detection on a new instance at resolution 300 without a scratch image or scan box.
     */
    public static List<Integer> getColumnDividers(BufferedImage img) throws IOException{
        SpreadsheetImage simg = new SpreadsheetImage(img, 300);
        return simg.getColumnDividers();
    }
    
    /**
     * When this instance has no rectangles of its own it returns the scratch image's list
     * unscaled, that is, in scratch pixel coordinates.
     */
    public List<Rectangle> getColumnRects(){
        if ( colRects == null && scratchImage != null ){
            return scratchImage.colRects;
        } else {
            return colRects;
        }
    }
    
    public void setColumnRects(List<Rectangle> rects){
        colRects = rects;
    }
    
    public void setRowRects(List<Rectangle> rects){
        this.rowRects = rects;
    }
    
    public List<Rectangle> getRowRects(){
        if ( rowRects == null && scratchImage != null ){
            return scratchImage.rowRects;
        } else {
            return rowRects;
        }
    }
    
    /**
     * Works on the scratch image when one is set, scaling its divider x values and colRects by
     * this resolution over the scratch resolution. Otherwise every pixel column is scanned over
     * rows top to bottom of the edge image, and the hit counts per column find steady runs and
     * solid vertical lines. The midpoints of these runs are then merged when they lie close
     * together.
     */
    public synchronized List<Integer> getColumnDividers() throws IOException{
        setStatusMessage("Determining locations of column dividers");
        if ( scratchImage != null ){

            List<Integer> divs = getScratchImage().getColumnDividers();
            double scale = (double)resolution/getScratchImage().resolution;
            List<Integer> out = new LinkedList();
            for ( Integer i : divs){
                // Example: this image at 300 and the scratch at 100 give a scale of 3, so a
                // scratch divider at 150 becomes 450.
                out.add(new Integer((int)(Math.round(i*scale))));
            }
            colRects = new ArrayList();
            for ( Rectangle r : getScratchImage().colRects ){
                colRects.add(new Rectangle(
                    (int)Math.round(r.x*scale),
                    (int)Math.round(r.y*scale),
                    (int)Math.round(r.width*scale),
                    (int)Math.round(r.height*scale)
                ));
            }
            return out;
        }
        int width = getImage().getWidth();
        int height = getImage().getHeight();
        
        if ( originalImage == null ){
            loadImageFromBroker();
        }

        
        int colhits[] = new int[width];
        int colruns[] = new int[width];
        int longestRuns[] = new int[width];
        double averageRuns[] = new double[width];
        
        int left = margins[LEFT_MARGIN];
        int right = width-margins[RIGHT_MARGIN];
        int top = margins[TOP_MARGIN];
        int bottom = height-margins[BOTTOM_MARGIN];
        // Clamps the scan box to the image. Example: box (-20, 50, 500, 0) on a 1000x800 page
        // gives left 0, right 500, top 50, and bottom 800 because a zero height falls back to the
        // full height.
        if ( getScanBox() != null ){
            
            Rectangle r = getScanBox();
            left = r.x;
            if ( left < 0 ) left = 0;
            if ( left > width) left = 0;
            right = left + r.width;
            if ( right < left ) right = width;
            if ( right > width) right = width;
            
            top = r.y;
            if ( top < 0 ) top = 0;
            if ( top > height ) top = 0;
            bottom = top + r.height;
            if (bottom <= top ) bottom = height;
            if ( bottom > height) bottom = height;
            
        }
        int longestRun[] = new int[]{0,0,0};
        double averageRun = 0;
        int runStart=-1;
        int runlen;
        int hits;
        int numRuns;
        
        int[] edgePixels = getEdgePixels();
                
        // For each pixel column it counts edge hits (non-zero pixels) and measures the zero gaps
        // between hits, keeping the longest gap and a running mean. Only colhits feeds the divider
        // search below.
        for ( int i=0; i<width; i++ ){
            longestRun[0]=0; longestRun[1]=0; longestRun[2]=0;
            averageRun = 0.0;
            runStart = -1;
            hits=0;
            numRuns=0;
            
            for ( int j=top; j<bottom; j++ ){
                int c = edgePixels[j*width+i];              
                
                if ( c != 0 ){
                    hits++;
                    if ( runStart != -1 ){
                        runlen = j-runStart;
                        if ( runlen > longestRun[0]  ){
                            longestRun[0] = runlen;
                            longestRun[1] = runStart;
                            longestRun[2] = j;
                        }
                        averageRun = averageRun * ((double)numRuns)/((double)(numRuns+1)) +
                                (1.0/(numRuns+1))*((double)runlen);
                        numRuns++;
                    }
                    runStart = -1;
                } else if ( runStart == -1 ) {
                    runStart = j;
                }
            }
            
            longestRuns[i] = longestRun[0];
            averageRuns[i] = averageRun;
            colhits[i] = hits;
            colruns[i] = numRuns;
        } 
        
        Stack<Rectangle> dividers = new Stack();
        for ( int i=1; i<width; i++ ){
            // More than 80 percent of the scanned rows are edges, so this column is a solid line.
            // Two equal 2-wide rectangles are pushed: a following steady run pops the top copy,
            // finds it not adjacent and drops it because its width is not over 5, while the lower
            // copy survives.
            if ( (double)colhits[i]/(double)(bottom-top) > 0.8 ){
                Rectangle r = new Rectangle(i-1,0,2,100);
                Rectangle r2 = (Rectangle)r.clone();
                dividers.push(r);
                dividers.push(r2);
            
            } else if ( Math.abs(colhits[i]-colhits[i-1])<2 ){
                if ( dividers.isEmpty() ){
                    Rectangle r = new Rectangle(i-1,0,1,100);
                    dividers.push(r);
                } else {
                    Rectangle r = dividers.pop();
                    if ( (r.x+r.width) == (i-1) ){
                        r.width++;
                        dividers.push(r);
                    } else {
                        if ( r.width > 5 ){
                            dividers.push(r);
                        }
                        r = new Rectangle(i-1,0,1,100);
                        dividers.push(r);
                    }
                }
            }
            
        }
        
        // Discards the top of the stack, which is the run still open at the right edge or one copy
        // of a line.
        dividers.pop();
        
        List<Integer> ints = new LinkedList<Integer>();
        colRects = new ArrayList<Rectangle>();
        for ( Rectangle r : dividers ){
            colRects.add(new Rectangle(r.x, 0, r.width, height));
            // Stack iteration goes from the bottom of the stack, so dividers come out left to
            // right. Example: x=200 and width 9 give floor(204.5) = 204.
            ints.add(new Integer((int)Math.floor(r.x+r.width/2.0)));
        }
        
        // Eliminate adjacent columns
        List<Integer> filteredInts = new LinkedList();
        Integer prev = new Integer(0);
        for ( Integer i : ints ){
            // A midpoint within 10 pixels of the previous kept one replaces it with their average
            // rounded up. Example: [100, 105, 300] becomes [103, 300].
            if( i > prev.intValue()+10 ){
                filteredInts.add(i);
                prev = i;
            } else {
                filteredInts.remove(prev);
                prev = new Integer((int)Math.ceil((i+prev)/2.0));
                filteredInts.add(prev);
            }
        }
        return filteredInts;

    }
    
    /**
     * Ignores this instance's state and detects on a new instance at the default resolution of
     * 150.
     */
    public synchronized List<Integer> getRowDividers(BufferedImage img) throws IOException{
        SpreadsheetImage simg = new SpreadsheetImage(img);
        return simg.getRowDividers();
    }
    
    /**
     * Mirrors getColumnDividers with the axes swapped: per pixel row it counts edge hits between
     * left and right. Solid lines and blank gaps become divider bands, bands closer than 5 pixels
     * are merged, and the midpoint of each band is returned.
     */
    public synchronized List<Integer> getRowDividers() throws IOException{
        setStatusMessage("Determining locations of row dividers");
        
        if ( scratchImage != null ){

            List<Integer> divs = getScratchImage().getRowDividers();
            double scale = (double)resolution/getScratchImage().resolution;
            List<Integer> out = new LinkedList();
            for ( Integer i : divs){
                out.add(new Integer((int)(Math.round(i*scale))));
            }
            
            rowRects = new ArrayList<Rectangle>();
            for ( Rectangle r : getScratchImage().rowRects ){
                rowRects.add(new Rectangle(
                    (int)Math.round(r.x*scale),
                    (int)Math.round(r.y*scale),
                    (int)Math.round(r.width*scale),
                    (int)Math.round(r.height*scale)
                ));
            }
            return out;
        }
        if ( originalImage == null ){
            loadImageFromBroker();
        }
        int width = getImage().getWidth();
        int height = getImage().getHeight();
        
        int rowhits[] = new int[height];
        int rowruns[] = new int[height];
        int longestRuns[] = new int[height];
        double averageRuns[] = new double[height];
        
        int left = margins[LEFT_MARGIN];
        int right = width-margins[RIGHT_MARGIN];
        int top = margins[TOP_MARGIN];
        int bottom = height-margins[BOTTOM_MARGIN];
         if ( getScanBox() != null ){
            
            Rectangle r = getScanBox();
            left = r.x;
            if ( left < 0 ) left = 0;
            if ( left > width) left = 0;
            right = left + r.width;
            if ( right < left ) right = width;
            if ( right > width) right = width;
            
            top = r.y;
            if ( top < 0 ) top = 0;
            if ( top > height ) top = 0;
            bottom = top + r.height;
            if (bottom <= top ) bottom = height;
            if ( bottom > height) bottom = height;
            
        }
        int longestRun[] = new int[]{0,0,0};
        double averageRun = 0;
        int runStart=-1;
        int runlen;
        int hits;
        int numRuns;
        
        int[] edgePixels = getEdgePixels();
                
        for ( int j=0; j<height; j++ ){
            longestRun[0]=0; longestRun[1]=0; longestRun[2]=0;
            averageRun = 0.0;
            runStart = -1;
            hits=0;
            numRuns=0;
            
            for ( int i=left; i<right; i++ ){
                
                int c = edgePixels[j*width+i];              
                
                if ( c != 0 ){
                    hits++;
                    if ( runStart != -1 ){
                        runlen = i-runStart;
                        if ( runlen > longestRun[0]  ){
                            longestRun[0] = runlen;
                            longestRun[1] = runStart;
                            longestRun[2] = i;
                        }
                        averageRun = averageRun * ((double)numRuns)/((double)(numRuns+1)) +
                                (1.0/(numRuns+1))*((double)runlen);
                        numRuns++;
                    }
                    runStart = -1;
                } else if ( runStart == -1 ) {
                    runStart = i;
                }
            }
            
            longestRuns[j] = longestRun[0];
            averageRuns[j] = averageRun;
            rowhits[j] = hits;
            rowruns[j] = numRuns;
        } 
        
        Stack<Rectangle> dividers = new Stack();
        for ( int j=1; j<height; j++ ){
            // Hits as a fraction of the scanned width, which decides whether this row is a line,
            // blank, or neither.
            double ratio = (double)rowhits[j]/(double)(right-left);
            
            
            
            // A line row is recognised only once the stack holds something. Before two copies of a
            // 2-high band are pushed, the previous top is kept only if taller than 50 rows.
            if ( ratio > 0.8 && !dividers.isEmpty() ){
                Rectangle r = dividers.pop();
                if ( r.height > 50 ){
                    dividers.push(r);
                }
                r = new Rectangle(0,j-1,100,2);
                Rectangle r2 = (Rectangle)r.clone();
                dividers.push(r);
                dividers.push(r2);
            
            
            } else if ( ratio < 0.01 ){
                 
                if ( dividers.isEmpty() ){
                    Rectangle r = new Rectangle(0,j-1,100,1);
                    dividers.push(r);
                } else {
                    Rectangle r = dividers.pop();
                    if ( (r.y+r.height) == (j-1) ){
                        r.height++;
                        dividers.push(r);
                    } else {
                        if ( r.height  > (rowSpacing - 1) ){
                            dividers.push(r);
                        }
                        r = new Rectangle(0,j-1,100,1);
                        dividers.push(r);
                    }
                }
            }
            
        }
        
        // Discards the band still open at the bottom of the page, or one copy of a line.
        dividers.pop();
        
        // Merge dividers that lie within 5 pixels of each other
        Stack<Rectangle> tempDividers = new Stack();
        
        // Pops pairs from the bottom of the page upward. If the earlier band r2 ends past r1.y-5,
        // it is stretched to cover r1 and tested again. Example: r2 y=100 h=3 and r1 y=106 h=2
        // merge into y=100 h=8.
        while ( true ){
            if ( dividers.isEmpty() ) break;
            Rectangle r1 = dividers.pop();
            if ( dividers.isEmpty() ){
                tempDividers.push(r1);
                break;
            }
            Rectangle r2 = dividers.pop();
            if ( (r2.y+r2.height) > (r1.y-5) ){
                r2.height = r1.y + r1.height - r2.y;
                dividers.push(r2);
            } else {
                tempDividers.push(r1);
                dividers.push(r2);
            }
        }
        while ( !tempDividers.isEmpty() ) dividers.push(tempDividers.pop());
        
        List<Integer> ints = new LinkedList();
        
        rowRects = new ArrayList<Rectangle>();
        for ( Rectangle r : dividers ){
            rowRects.add(new Rectangle(0, r.y, width, r.height));
            // Midpoint rounded up. Example: y=300 and h=5 give ceil(302.5) = 303.
            ints.add(new Integer((int)Math.ceil(r.y+r.height/2.0)));
        }
        return ints;

    }
    /**
     * Only later broker loads and scale calculations use the new value. Images already loaded are
     * kept.
     */
    public synchronized void setResolution(int resolution){
        if ( this.resolution != resolution ){
            int old = this.resolution;
            this.resolution = resolution;
            pcs.firePropertyChange("resolution", old, resolution);
        }
    }
    /**
     * Requires a broker. setOriginalImage then resets the caches and margins for the fetched
     * image.
     */
    public synchronized void loadImageFromBroker() throws IOException{
        setOriginalImage(broker.get(resolution));
    }
    
    /**
     * Only broker-backed instances drop their images, because the others have no way to reload
     * them. The next getter call fetches the page again.
     */
    public synchronized void clearImage(){
        if ( broker != null ){
            originalImage = null;
            image = null;
            edges = null;
            edgePixels = null;
            pixels = null;
        }   
    }
    
    public void incrementProgress(){
        // not on this image's lock: extractText2 holds that while it waits for the workers that call this
        synchronized(pcs){
            // Holding the pcs lock makes the read and increment a single step among worker
            // threads, so no count is lost.
            setProgress(getProgress()+1);
        }
    }
    
    public static AffineTransform calculateStraightenTransform(BufferedImage img) throws IOException{
        SpreadsheetImage simg = new SpreadsheetImage(img,300);
        return simg.calculateStraightenTransform();
    }
    
    /**
     * Delegates to the scratch image if present, and the angle needs no scaling. It splits the
     * scanned rows into 20-row sections and records, per section, the smallest x of the first edge
     * pixel found in the left half of each row. It then returns a rotation about the origin by the
     * last section angle relative to section 0 that stays within 0.05 radians.
     */
    public synchronized AffineTransform calculateStraightenTransform() throws IOException{
        if ( scratchImage != null ){
            return getScratchImage().calculateStraightenTransform();
        }
        
        if ( originalImage == null ){
            loadImageFromBroker();
        }
        double sectionSize = 20.0;
        int width = getImage().getWidth();
        int height = getImage().getHeight();
        int rightMost = (int)Math.floor(width/2);
        
        int top = margins[TOP_MARGIN];
        int bottom = height-margins[BOTTOM_MARGIN];
        
        
        
        // Example: a 2400x3000 page has top 400 and bottom 2600, giving 110 sections.
        int[] sectionMins = new int[(int)Math.floor((bottom-top)/sectionSize)];
        
        // Called for its side effect of filling the edgePixels field read below.
        getEdgePixels();
        
        for ( int j=top; j<bottom; j++ ){
            int section = (int)Math.floor((j-top)/sectionSize);
            if ( section >= sectionMins.length ) break;
            for (int i=0; i<rightMost; i++){
                int c = edgePixels[j*width+i];
                if ( c != 0 ){
                    // Zero means no hit yet, so an edge at x=0 cannot be told apart from an empty
                    // section.
                    if ( sectionMins[section] == 0 || i < sectionMins[section] ){
                        sectionMins[section] = i;
                    }
                    break;
                }
            }
        }
        
        double[] x = new double[sectionMins.length];
        double[] y = new double[sectionMins.length];
        for ( int i=0; i<sectionMins.length; i++ ){
            
            x[i] = sectionMins[i];
            y[i] = top + sectionSize*i+sectionSize/2.0;
        }
        
        
        int x0 = sectionMins[0];
        
        double theta=0;
        double theta2;
        // The angle is atan of the x offset over the y distance, which is 20 per section. Example:
        // x0=100 and x=110 ten sections later give atan(10/200), about 0.04996, which is accepted.
        for ( int i=1; i<sectionMins.length; i++ ){
            if ( x[i] == 0.0 ) continue;
            theta2 = Math.atan((x[i]-x0)/(y[i]-y[0]));
            if ( Math.abs(theta2)>0.05 ){ // Only correct for less than 2.8 degrees to prevent over-correcting
                continue;
            }
            theta = theta2;
            
        }
        
        AffineTransform rot = new AffineTransform();
        rot.rotate(theta);
        
        
        return rot;
    }
    
    
    
    /**
     * Maps a rectangle in working-page coordinates back onto originalImage through the inverse
     * transform. With no transform the same rectangle is returned. A non-invertible transform is
     * rethrown unchecked.
     */
    public synchronized Shape translateRect(Rectangle r){
        if ( transform == null ) return r;
        try {
            return transform.createInverse().createTransformedShape(r);
        } catch (Exception ex){
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * Writes the image to a temporary PNG, converts it to PDF with sips, converts that back to a
     * PNG with ScoobyView, and reads the result. Each process is waited for before the next step,
     * and an interrupt becomes an IOException.
     */
    public synchronized BufferedImage cleanImage(BufferedImage im) throws IOException{
        setStatusMessage("Cleaning input image");
        File tmpPNG = File.createTempFile("tempPNG",".png");
        ImageIO.write(im, "png", tmpPNG);
        File tmpPDF = File.createTempFile("tempPDF",".pdf");
        
        Process p = Runtime.getRuntime().exec(new String[]{
            SIPS_CMD, "-s", "format", "pdf", tmpPNG.getPath(), "--out", tmpPDF.getPath()
        });
        
        try {
            p.waitFor();
        } catch (InterruptedException ex){
            throw new IOException(ex.getMessage());
        }
        
        
        File tmpPNG2 = File.createTempFile("tempPNG2",".png");
        p = Runtime.getRuntime().exec(new String[]{
            SCOOBYVIEW_CMD, "convert", tmpPDF.getPath(), tmpPNG2.getPath(), "0", "72"
        });
        
        try {
            p.waitFor();
        } catch (InterruptedException ex){
            throw new IOException(ex.getMessage());
        }
        
        BufferedImage out = ImageIO.read(tmpPNG2);
        tmpPNG2.delete();
        tmpPDF.delete();
        tmpPNG.delete();        
        return out;
    }
    
    /**
     * Converts pixel markers to PDF points using 72/resolution and adds the art box's upper-right
     * corner as the last column and row edge. Each cell becomes a PDFTextStripperByArea region
     * named class-row-col, and the page is stripped once. Example at 300: scale is 0.24, so marker
     * 1250 becomes 300 points. The result has one spare row and column left null.
     */
    public synchronized String[][] extractTextWithoutOCR(List<Integer> columnMarkers, List<Integer> rowMarkers, PDPage page) throws IOException{
        double scale = 72.0/resolution;
        columnMarkers = new ArrayList(columnMarkers);
        rowMarkers = new ArrayList(rowMarkers);
        columnMarkers.add(new Integer((int)Math.round(page.getArtBox().getUpperRightX()/scale)));
        rowMarkers.add(new Integer((int)Math.round(page.getArtBox().getUpperRightY()/scale)));
        int prev=0,prevX;
        int row=0,col;
        String[][] out = new String[rowMarkers.size()+1][columnMarkers.size()+1];
        PDFTextStripperByArea stripper = new PDFTextStripperByArea();
        stripper.setSortByPosition(true);
        for (Integer y : rowMarkers){
            
            // Converts the pixel marker to points, rounded to whole points.
            y = new Integer((int)Math.round(y*scale));
            
            prevX=0;col=0;
            for (Integer x : columnMarkers ){
                x = new Integer((int)Math.round(x*scale));
                
                Shape cellBounds = new Rectangle(prevX,prev,x-prevX, y-prev);
                cellBounds = translateRect((Rectangle)cellBounds);
                String key = "class-"+row+"-"+col;
                stripper.addRegion(key, cellBounds.getBounds());
                col++;
                prevX = x;
            }
            
            row++;
            prev = y;
        }
        
        stripper.extractRegions(page);
        row=0;col=0;
        for ( Integer y : rowMarkers){
            col=0;
            for (Integer x : columnMarkers ){
                String key = "class-"+row+"-"+col;
                out[row][col++] = stripper.getTextForRegion(key);
            }
            row++;
        }
        
        clearImage();
        return out;
        
    }
    
    /**
     * Runs tesseract once on the whole page in hOCR form. It then finds the words starting in each
     * row band and splits them into cells by column bounds, with both mapped through the inverse
     * transform. If a row throws SAXException it is logged, its cells stay null and the row
     * counter still advances.
     */
    public synchronized String[][] extractText(List<Integer> columnMarkers, List<Integer> rowMarkers, String lang) throws IOException {
        
        columnMarkers = new ArrayList(columnMarkers);
        rowMarkers = new ArrayList(rowMarkers);
        // Now grab each cell and pass to OCR engine to be converted to text
        
        if ( originalImage == null ){
            loadImageFromBroker();
        }
        
        columnMarkers.add(originalImage.getWidth());
        rowMarkers.add(originalImage.getHeight());
        
        // Paints directly onto originalImage. For broker-backed instances clearImage at the end
        // discards the change.
        if ( removeGridLines ){
            Graphics2D g = (Graphics2D)originalImage.getGraphics();
            try {
                g.setColor(Color.white);
                if ( colRects != null ) for (Rectangle r : colRects){
                    g.fill(translateRect(r));
                }
                if ( rowRects != null ) for (Rectangle r : rowRects){
                    g.fill(translateRect(r));
                }
            } finally {
                g.dispose();
            }
        }
        TesseractWrapper tess = new TesseractWrapper(originalImage, lang);
         tess.setOutputHOCR(true);
        
        HOCRDocument doc = tess.getHOCRDocument();
        
        int prev=0,prevX;
        int row=0,col;
        String[][] out = new String[rowMarkers.size()+1][columnMarkers.size()+1];
        for (Integer y : rowMarkers){
            Shape bounds = new Rectangle(0, prev, originalImage.getWidth(),
                    y-prev);
            bounds = translateRect((Rectangle)bounds);
            try {
                List<HOCRDocument.OCRWord> rowWords = doc.findWordsStartingInShape(bounds);
            
                prevX=0;col=0;
                for (Integer x : columnMarkers ){

                    Shape cellBounds = new Rectangle(prevX, prev, x-prevX, y-prev);
                    cellBounds = translateRect((Rectangle)cellBounds);
                    out[row][col++] = doc.getText(rowWords, cellBounds, true);
                    prevX = x;
                }
                row++;
                prev = y;
            } catch (SAXException ex) {
                Logger.getLogger(SpreadsheetImage.class.getName()).log(Level.SEVERE, null, ex);
                row++;
                prev = y;
            }
        }
        
        clearImage();
        return out;
    }
    
    /**
     * OCRs each cell separately on a pool of 20 threads. Columns run in the outer loop and rows in
     * the inner loop, with i as the column index and j as the row index. Workers store into
     * out[j][i], so the result is still indexed [row][col]. The method waits up to 60 seconds,
     * forces shutdown, then waits 60 more, and cells not finished by then stay null.
     */
    public synchronized String[][] extractText2(List<Integer> columnMarkers, List<Integer> rowMarkers, String lang) throws IOException {
        
        columnMarkers = new ArrayList(columnMarkers);
        rowMarkers = new ArrayList(rowMarkers);
        // Now grab each cell and pass to OCR engine to be converted to text
        
        if ( originalImage == null ){
            loadImageFromBroker();
        }
        
        columnMarkers.add(originalImage.getWidth());
        rowMarkers.add(originalImage.getHeight());
        setStatusMessage("Starting text extraction for page");
        final ExecutorService pool = Executors.newFixedThreadPool(20);
        int xpos = 0, ypos=0;
        String[][] out = new String[rowMarkers.size()+1][columnMarkers.size()+1];
        int i=0,j=0;
        setTotalCells(columnMarkers.size() * rowMarkers.size());
        for ( Integer x : columnMarkers ){
            j=0;
            ypos=0;
            for ( Integer y : rowMarkers ){
                
               
                try {
                
                    // Width and height are one less than the gap between markers, so the marker
                    // column and row themselves are left out.
                    Rectangle rect = new Rectangle(xpos, ypos, x-xpos-1, y-ypos-1);
                    
                    
                    rect = translateRect(rect).getBounds();
                    BufferedImage b = originalImage.getSubimage(rect.x, rect.y, rect.width, rect.height);
                    BufferedImage cellImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
                    int[] spixels = new int[rect.width*rect.height];
                    // Copying the pixels into a fresh ARGB image gives each worker its own raster
                    // instead of a view sharing originalImage.
                    b.getRGB(0, 0, rect.width, rect.height, spixels, 0, rect.width);
                    cellImage.setRGB(0, 0, rect.width, rect.height, spixels, 0, rect.width);
                
                    CellExtractor ce = new CellExtractor(cellImage, lang, out, i, j);
                    pool.execute(ce);
                    
                } catch (RasterFormatException rfe){
                    // Zero-areas can cause this.
                }
                ypos = y;
                j++;
            }
            xpos = x;
            i++;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
               pool.shutdownNow();
               if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                   System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
          // (Re-)Cancel if current thread also interrupted
          pool.shutdownNow();
          // Preserve interrupt status
          Thread.currentThread().interrupt();
        }
        return out;
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l){
        pcs.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l){
        pcs.removePropertyChangeListener(l);
    }
    
    /**
     * Each instance writes only its own out slot, so workers never touch the same array element.
     */
    public class CellExtractor implements Runnable{
        BufferedImage image;
        String language;
        String[][] outGrid;
        int i,j;
        public CellExtractor(BufferedImage im, String lang, String[][] out, int i, int j){
            image = im;
            language = lang;
            outGrid = out;
            this.i=i;
            this.j=j;
       
        }
        
        /**
         * A failed OCR puts the exception message into the cell instead of text. Progress is
         * counted in both cases.
         */
        public void run() {
            TesseractWrapper tess = new TesseractWrapper(image, language);
            try {
                outGrid[j][i] = tess.getText();
            } catch (Exception ex){
                outGrid[j][i] = ex.getMessage();
            }
            incrementProgress();
        }
    }
    
    
    /**
     * PDFBox text stripper that sends each character to every named region containing it and
     * writes one text buffer per region. Call addRegion first, then extractRegions with the page,
     * then getTextForRegion.
     */
    public static class TextStripper extends PDFTextStripper {

        private List regions = new ArrayList();
        private Map regionArea;
        private Map regionCharacterList;
        private Map regionText;
        
        private PDPage currPage = null;
        
        public TextStripper() throws IOException{
           regionArea = new HashMap();
           regionCharacterList = new HashMap();
           regionText = new HashMap();
           setPageSeparator(""); // We don't want page separators because we are processing just one page at a time, and we want just the text.
        }
        
        public void addRegion(String regionName, Rectangle2D rect){
            regions.add(regionName);
            regionArea.put(regionName, rect);
        }
        
        public List getRegions(){
            return regions;
        }
        
        /**
         * Valid only for names added before extractRegions ran. For any other name the map returns
         * null.
         */
        public String getTextForRegion(String regionName){
            StringWriter text = (StringWriter)regionText.get(regionName);
            return text.toString();
        }
        
        /**
         * Resets a one-article character list and an empty StringWriter for every region, then
         * processes the page's content stream if it has one.
         */
        public void extractRegions(PDPage page) throws IOException{
            this.currPage = page;
            Iterator regionIter = regions.iterator();
            while ( regionIter.hasNext() ){
                this.setStartPage(this.getCurrentPageNo());
                this.setEndPage(this.getCurrentPageNo());
                String regionName = (String)regionIter.next();
                Vector regionCharactersByArticle = new Vector();
                regionCharactersByArticle.add( new ArrayList() );
                regionCharacterList.put( regionName, regionCharactersByArticle );
                regionText.put( regionName, new StringWriter() );
                 
            }
            PDStream contentStream = page.getContents();
            if (contentStream != null ){
                COSStream contents = contentStream.getStream();
                processPage( page, contents );
            }

        }
        protected void processTextPosition(TextPosition text){
            Iterator regionIter = regionArea.keySet().iterator();
            while ( regionIter.hasNext() ){
                String region = (String)regionIter.next();

                Rectangle2D rect = (Rectangle2D)regionArea.get( region );
                Matrix textPos = text.getTextPos().copy();
                // PDF y grows upward, so subtracting from the art box's upper-right Y gives the
                // top-down coordinate used by the regions. A character inside several regions is
                // processed once for each.
                if( rect.contains( textPos.getXPosition(), currPage.getArtBox().getUpperRightY() - textPos.getYPosition() ) ){
                    charactersByArticle = (Vector)regionCharacterList.get(region);
                  
                    super.processTextPosition( text );
                }
            }
        }

        /**
         * Points the inherited character list and output writer at each region in turn, so every
         * super.writePage call fills only that region's buffer.
         */
        protected void writePage() throws IOException{
            Iterator regionIter = regionArea.keySet().iterator();
            while ( regionIter.hasNext() ){
                String region = (String)regionIter.next();
                charactersByArticle = (Vector)regionCharacterList.get( region );
                output = (StringWriter)regionText.get(region);
                super.writePage();
            }
        }
    }
    
    
    
    /**
     * Demo: loads an image from the first argument or a default file and detects dividers. It
     * shows the page with blue column lines and red row lines, points tesseract at a bundled copy
     * when one exists, OCRs with "eng" and prints the grid.
     */
    public static void main(String[] args) throws IOException {
        SpreadsheetImage im = new SpreadsheetImage(ImageIO.read(new File(args.length > 0 ? args[0] : "/Users/demo/Downloads/4800_001.png")));
        List<Integer> columnDividers = im.getColumnDividers();
        List<Integer> rowDividers = im.getRowDividers();
        JFrame f = new JFrame();
        JPanel p = new JPanel(){
            public void paint(Graphics g){
                // The image field was filled by getImage during divider detection.
                g.drawImage(im.image, 0, 0, f);
                g.setColor(Color.blue);
                for ( Integer i : columnDividers ){
                    g.drawLine(i,0,i,im.height);
                }
                g.setColor(Color.red);
                for ( Integer i : rowDividers ){
                    g.drawLine(0,i, im.width, i);
                }
            }
        };
        p.setPreferredSize(new Dimension(im.width, im.height));
        f.getContentPane().add(p, BorderLayout.CENTER);
        f.pack();
        f.setVisible(true);
        String basePath = "/Volumes/PDF OCR XBuild/PDF OCR X.app/Contents/Resources";
        String tessPath = basePath+"/tesseract-ocr";
        String tess = tessPath+"/bin/tesseract";
        // Library and tessdata search paths for the bundled tesseract.
        String[] env = new String[]{
          "DYLD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib",
            "TESSDATA_PREFIX="+tessPath+"/share/",
            "LD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib:$LD_LIBRARY_PATH"
        };
        if ( new File(tess).exists() ){ // the Mac bundle's own tesseract, else the one on the PATH
            TesseractWrapper.setTesseractCMD(tess);
            TesseractWrapper.setTesseractENV(env);
        }
        String[][] text = im.extractText(columnDividers, rowDividers,"eng");
        // Rows and columns past the markers were never filled and print as [null].
        for ( int i=0; i<text.length; i++ ){
            for (int j=0; j<text[i].length; j++){
                System.out.print("["+text[i][j]+"]");
            }
            System.out.println("");
        }
    }
    
}
