/*
 * Converts a range of pages from a PDF into one table of strings per page, read either by OCR on a
 * rendered image or straight from the PDF's own text. The converter keeps one rendered
 * SpreadsheetImage for the current page number and throws it away whenever the page, scan box or
 * straightening setting changes. Each page has a PagePreferences object that works out its column
 * and row guides lazily, by making its page the converter's current page and asking the rendered
 * image for dividers. In global-column mode, the first page's detected column guides plus any
 * user-added guides are used for every page. Nearly every setter reports its change through
 * PropertyChangeSupport, so views can follow progress and settings.
 */
package ca.weblite.spreadsheetocrx;

import ca.weblite.ocr.SpreadsheetImage;
import ca.weblite.pdf.ScoobyView;
import ca.weblite.util.ImageBroker;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Listeners see each change under the property name passed to firePropertyChange, such as
 * "progress", "statusMessage" or "currentPageNumber".
 */
public class PDFToSpreadsheetConverter {
    PropertyChangeSupport pcs;
    int progress = 0;
    PDDocument doc;
    boolean converting = false;
    File sourceFile;
    int fromPage;
    int toPage;
    String lang;
    boolean straightenImage = false;
    boolean autoColumnGuides = true;
    int rowSpacing = 1;
    List<Integer> columnGuides;
    boolean useGlobalColumnGuides = true;
    List<Integer> globalColumnGuides;
    List<Integer> userColumnGuides;
    List<Integer> rowGuides;
    int currentPageNumber;
    /**
     * Cached render of currentPageNumber, built by getCurrentPage; setting it to null makes the
     * next call render the page again.
     */
    SpreadsheetImage currentPage;
    boolean useOCR = false;
    boolean removeGridLines = false;
    ConversionResult lastResult;
    int resolution = 300;
    int scratchResolution = 150;
    /**
     * Keyed by zero-based page number, filled on demand by getPagePreferences and emptied whenever
     * the source file changes.
     */
    Map<Integer,PagePreferences> pagePreferences;
    String statusMessage="";
    Rectangle scanBox;
    
    public PDFToSpreadsheetConverter(File sourceFile, String lang ){
        this(sourceFile, lang, 300);
    }
    
    public PDFToSpreadsheetConverter(File sourceFile, String lang, int resolution){
        this(sourceFile,lang,resolution,150);
    }
    /**
     * The map and the PropertyChangeSupport are created before setSourceFile, because it clears
     * the map and fires events. An IOException while loading is rethrown as a RuntimeException
     * that keeps only the message.
     */
    public PDFToSpreadsheetConverter(File sourceFile, String lang, int resolution, int scratchResolution){
        this.resolution = resolution;
        this.scratchResolution = scratchResolution;
        pagePreferences = new HashMap<Integer,PagePreferences>();

        pcs = new PropertyChangeSupport(this);
        try {
            setSourceFile(sourceFile);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        this.lang = lang;
    }
    
    public void setScanBox(Rectangle box){
        // This test treats null as a value, so going from a box to null, or to a box that is not
        // equal, counts as a change, while null to null does nothing.
        if ( box == null && scanBox != null || box !=null && !box.equals(scanBox)){
            Rectangle old = scanBox;
            // The cached render and every page's column and row guides are dropped so they are
            // detected again inside the new box. User column guides are kept.
            this.currentPage = null;
            scanBox = box;
            clearGuides();
            pcs.firePropertyChange("scanBox", old, scanBox);
        }
    }
    public Rectangle getScanBox(){
        return scanBox;
    }
    
    public List<Integer> getGlobalColumnGuides(){
        return globalColumnGuides;
    }
    
    /**
     * Switching modes clears the global column guides and each page's column guides, but not the
     * row guides.
     */
    public void setUseGlobalColumnGuides(boolean useGlobal){
        if ( useGlobal != useGlobalColumnGuides ){
            useGlobalColumnGuides = useGlobal;
            clearColumnGuides();
            currentPage = null;
            pcs.firePropertyChange("useGlobalColumnGuides",!useGlobal, useGlobal);
        }
        
    }
    
    public boolean useGlobalColumnGuides(){
        return useGlobalColumnGuides;
    }
    
    public List<Integer> getUserColumnGuides(){
        return userColumnGuides;
    }
    
    /**
     * Returns a new sorted list that merges both sets, so a position present in both appears
     * twice; either set may be null and is then skipped.
     */
    public List<Integer> getGlobalAndUserColumnGuides(){
        List<Integer> guides = new ArrayList<Integer>();
        if ( globalColumnGuides != null ){
            guides.addAll(globalColumnGuides);
        }
        if ( userColumnGuides != null ){
            guides.addAll(userColumnGuides);
        }
        Collections.sort(guides);
        return guides;
        
    }
    
    /**
     * Throws RequiresGlobalColumnsException unless global mode is on. The list is sorted after
     * each add and may hold duplicates.
     */
    public void addUserColumnGuide(int guide){
        if ( !useGlobalColumnGuides() ){
            throw new RequiresGlobalColumnsException("Adding columns requires global column guides to be enabled");
        }
        if ( userColumnGuides == null ){
            userColumnGuides = new ArrayList<Integer>();
            
        }
        userColumnGuides.add(new Integer(guide));
        Collections.sort(userColumnGuides);
        // With null as the old value, PropertyChangeSupport always delivers this event, even if
        // the same position is added twice.
        pcs.firePropertyChange("userColumnGuides", null, guide);
        
    }
    
    public void addGlobalColumnGuide(int guide){
        if ( !useGlobalColumnGuides() ){
            throw new RequiresGlobalColumnsException("Adding columns requires global column guides to be enabled");
        }
        if ( globalColumnGuides == null ){
            globalColumnGuides = new ArrayList<Integer>();
            
        }
        globalColumnGuides.add(new Integer(guide));
        Collections.sort(globalColumnGuides);
        pcs.firePropertyChange("globalColumnGuides", null, guide);
        
    }
    
    /**
     * Removes a user-defined guide position.  Global guide positions
     * are ignored.
     * @param guide X-position of the guide
     */
    public void removeUserColumnGuide(int guide){
        if ( !useGlobalColumnGuides() ){
            throw new RequiresGlobalColumnsException("Removing columns requires global column guides to be enabled");
        }
        if ( userColumnGuides != null ){

            // contains autoboxes the int, and remove is given an Integer so that
            // List.remove(Object) removes the value; remove(int) would remove by index.
            if ( userColumnGuides.contains(guide) ){
                userColumnGuides.remove(new Integer(guide));
                Collections.sort(userColumnGuides);
                pcs.firePropertyChange("userColumnGuides",guide,null);
            }
        }
    }
    
    public void removeGlobalColumnGuide(int guide){
        if ( !useGlobalColumnGuides() ){
            throw new RequiresGlobalColumnsException("Removing columns requires global column guides to be enabled");
        }
        if ( globalColumnGuides != null ){

            if ( globalColumnGuides.contains(guide) ){
                globalColumnGuides.remove(new Integer(guide));
                Collections.sort(globalColumnGuides);
                pcs.firePropertyChange("globalColumnGuides",guide,null);
            }
        }
    }
    
    /**
     * The global guide is removed first, then the user guide; both calls throw if global mode is
     * off.
     */
    public void removeUserAndGlobalColumnGuide(int guide){
        removeGlobalColumnGuide(guide);
        removeUserColumnGuide(guide);
    }
    
    /**
     * Returns a user or global guide position within the threshold of a given position or -1 if there isn't one.
     * If both exist, the smaller of the two positions is returned.
     * @param position
     * @param threshold
     * @return 
     */
    public int getUserOrGlobalColumnGuideNear(int position, int threshold){
        // Each lookup returns -1 when it finds nothing in range.
        int closest = getUserColumnGuideNear(position, threshold);
        int closest2 = getGlobalColumnGuideNear(position, threshold);
        
        // Example: user 100 and global 110 gives 100; user -1 and global 120 gives min -1, so the
        // max, 120, is taken; both -1 stays -1.
        int min = Math.min(closest, closest2);
        if ( min == -1 ){
            min = Math.max(closest, closest2);
        }
        return min;
    }
    
    /**
     * Returns the user-specified column guide position closest to the given position,
     * or -1 if none lies within the threshold.
     * @param position
     * @param threshold
     * @return 
     */
    public int getUserColumnGuideNear(int position, int threshold){
        // A null list means no guides of this kind have been made yet.
        if ( userColumnGuides == null ){
            return -1;
        }
        int closest = -1;
        int closestDist = 99999999;
        
        for ( Integer guide : userColumnGuides){
            // The strict comparison keeps the first of two equally near guides; with the list
            // sorted that is the smaller one, so guides 100 and 110 with position 105 give 100.
            if ( Math.abs(guide-position) < closestDist ){
                closest = guide;
                closestDist = Math.abs(position-closest);
            }
        }
        // The threshold is inclusive: position 105, guide 100 and threshold 5 returns 100.
        if ( closestDist <= threshold ){
            return closest;
        }
        return -1;
    }
    
    /**
     * Returns the global column guide position closest to the given position,
     * or -1 if none lies within the threshold.
     * @param position
     * @param threshold
     * @return 
     */
    public int getGlobalColumnGuideNear(int position, int threshold){
        if ( globalColumnGuides == null ){
            return -1;
        }
        int closest = -1;
        int closestDist = 99999999;
        
        // Same nearest-guide scan as the user version, including the tie rule and the inclusive
        // threshold.
        for ( Integer guide : globalColumnGuides){
            if ( Math.abs(guide-position) < closestDist ){
                closest = guide;
                closestDist = Math.abs(position-closest);
            }
        }
        if ( closestDist <= threshold ){
            return closest;
        }
        return -1;
    }
    
    
    public boolean getUseOCR(){
        return useOCR;
    }
    
    public void setUseOCR(boolean useOcr){
        if ( useOcr != useOCR ){
            boolean old = useOCR;
            useOCR = useOcr;
            pcs.firePropertyChange("useOCR", old, useOcr);
        }
    }
    
    public boolean getRemoveGridLines(){
        return removeGridLines;
    }
    
    public void setRemoveGridLines(boolean remove){
        if ( remove != removeGridLines ){
            removeGridLines = remove;
            pcs.firePropertyChange("removeGridLines", !remove, remove);
        }
    }
    
    /**
     * Straightening changes the page geometry, so all guides, all cached page transforms and the
     * cached render are dropped and rebuilt on next use.
     */
    public void setStraightenImage(boolean straighten){
        if ( straighten != straightenImage ){
            straightenImage = straighten;
            clearGuides();
            clearTransforms();
            currentPage = null;
            pcs.firePropertyChange("straightenImage", !straighten, straighten);
        }
    }
    
    public boolean getStraightenImage(){
        return straightenImage;
    }
    
    public void setStatusMessage(String msg){
        // Null-safe comparison: an event fires only if the new message differs from the current
        // one, with null counting as a value.
        if ( msg!=null ? !msg.equals(statusMessage):statusMessage!=null ){
            String old = statusMessage;
            statusMessage = msg;
            pcs.firePropertyChange("statusMessage", old, msg);
        }
    }
    
    public String getStatusMessage(){
        return statusMessage;
    }
    
    public void setProgress(int progress){
        if ( progress != this.progress ){
            int old = this.progress;
            this.progress = progress;
            pcs.firePropertyChange("progress",old, progress);
        }
    }
    
    public int getProgress(){
        return progress;
    }
    
    
    
    /**
     * Needs a loaded document; doc is null after setSourceFile(null).
     */
    public int getNumberOfPages(){
        return this.doc.getDocumentCatalog().getAllPages().size();
    }
    
    /**
     * Creates and stores preferences the first time a page is asked for, so later calls return the
     * same object.
     */
    public PagePreferences getPagePreferences(int page){
        PagePreferences pp = pagePreferences.get(new Integer(page));
        if ( pp==null ){
            pp = new PagePreferences(page);
            pagePreferences.put(new Integer(page),pp);
        }
        return pp;
    }
    
    public int getResolution(){
        return resolution;
    }
    
    public void setResolution(int newResolution){
        if ( newResolution != resolution ){
            int old = resolution;
            resolution = newResolution;
            pcs.firePropertyChange("resolution", old, resolution);
        }
    }
    
    public int getScratchResolution(){
        return scratchResolution;
    }
    
    public void setScratchResolution(int  newScratchResolution){
        if ( scratchResolution != newScratchResolution ){
            int old = scratchResolution;
            scratchResolution = newScratchResolution;
            pcs.firePropertyChange("scratchResolution", old, scratchResolution);
        }
    }
    
    public File getSourceFile(){
        return sourceFile;
    }
    
    public int[] getRange(){
        return new int[]{fromPage, toPage};
    }
    
    public String getLang(){
        return lang;
    }
    
    public boolean getAutoColumnGuides(){
        return autoColumnGuides;
    }
    
    public int getRowSpacing(){
        return rowSpacing;
    }
    
    public int getCurrentPageNumber(){
        return currentPageNumber;
    }
    
    public SpreadsheetImage getCurrentPage(){
        if ( currentPage == null ){
            try {
                // The broker renders the page again on each request, once at full resolution and
                // once more for the scratch image.
                ImageBroker broker = new PDFPageImageBroker(sourceFile, currentPageNumber);
                currentPage = new SpreadsheetImage(broker, resolution);
                // A lower-resolution scratch copy is attached only when the two resolutions
                // differ; with the defaults 300 and 150 one is always made.
                if ( getResolution() != this.getScratchResolution() ){
                    currentPage.setScratchImage(new SpreadsheetImage(broker,this.getScratchResolution()));
                }
                if ( straightenImage ){
                    setStatusMessage("Calculating rotation to straighten page "+(getCurrentPageNumber()+1));
                    currentPage.setTransform(currentPage.calculateStraightenTransform());
                }
                // Appends to whatever message is current, so without straightening this follows
                // the caller's message, for example "Converting page 3".
                setStatusMessage(getStatusMessage()+". Completed...");
                
                currentPage.setRowSpacing(getRowSpacing());
            } catch (IOException ex) {
                // Rendering errors reach callers unchecked, carrying only the message.
                throw new RuntimeException(ex.getMessage());
            }
        }
        return currentPage;
    }
    
    protected void setConverting(boolean value){
        if ( value != converting ){
            boolean old = converting;
            converting = value;
            pcs.firePropertyChange("converting",old, value);
        }
        
    }
    
    public boolean isConverting(){
        return converting;
    }
    
    /**
     * Loading the same file again, or passing null while nothing is loaded, changes nothing and
     * fires no event.
     */
    public void setSourceFile(File file) throws IOException{
        if ( file != null && !(file.equals(sourceFile)) ){
            File old = sourceFile;
            currentPageNumber=0;
            currentPage = null;
            sourceFile = file;
            setStatusMessage("Reading "+file.getName()+" as a PDF");
            // The previous document is closed before the new one is loaded.
            if ( this.doc != null ) this.doc.close();
            this.doc = PDDocument.load(file);
            setStatusMessage(getStatusMessage()+". Complete");
            fromPage = 0;
            // The range is reset to the whole document, zero-based and inclusive: a 10-page PDF
            // gives 0 to 9.
            toPage = this.doc.getDocumentCatalog().getAllPages().size()-1;
            // Preferences for the old file's pages must not be applied to the new file's pages.
            pagePreferences.clear();
            pcs.firePropertyChange("sourceFile",old, sourceFile);
        } else if ( file==null && sourceFile != null ){
            File old = sourceFile;
            sourceFile = null;
            this.doc.close();
            this.doc = null;
            fromPage = 0;
            toPage = 0;
            currentPage = null;
            currentPageNumber = 0;
            pagePreferences.clear();
            pcs.firePropertyChange("sourceFile", old, null);
        }
    }
    
    /**
     * Only the bounds are checked: a from greater than to is accepted, and convert then processes
     * no pages. toPage is updated and announced before fromPage.
     */
    public void setPageRange(int from, int to){
        if ( from < 0 ){
            throw new PageRangeException("Page starting range of "+from+" is outside of the acceptable ranges of pages for PDF conversion.  Page range must be between 0 and the number of pages in the PDF.");
        }
        if ( to >=  this.doc.getDocumentCatalog().getAllPages().size() ){
            throw new PageRangeException("Page "+to+" is beyond the last page of this PDF.  Please set a page range that lies within the bounds of the existing PDF pages.");
            
        }
        if ( toPage != to ){
            int old = toPage;
            toPage = to;
            pcs.firePropertyChange("toPage",old,to);
        }
        if ( fromPage != from ){
            int old = fromPage;
            fromPage = from;
            pcs.firePropertyChange("fromPage",old,from);
        }
    }
    
    public void setRowSpacing(int spacing){
        if ( spacing != rowSpacing ){
            int old = rowSpacing;
            rowSpacing = spacing;
            pcs.firePropertyChange("rowSpacing",old, spacing);
        }
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener){
        pcs.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener){
        pcs.removePropertyChangeListener(listener);
    }
    
    /**
     * Changing pages drops the cached render so getCurrentPage renders the new page; setting the
     * same page keeps the current render.
     */
    public void setCurrentPageNumber(int page){
        if ( page != currentPageNumber ){
            int old = currentPageNumber;
            currentPageNumber = page;
            currentPage=null;
            // These are the converter's own guide fields; PagePreferences keeps its own lists,
            // which are not touched here.
            columnGuides = null;
            rowGuides = null;
            pcs.firePropertyChange("currentPageNumber", old, page);
        }
    }
    
    /**
     * Reference comparison, so passing the same result object again fires nothing.
     */
    protected void setLastResult(ConversionResult res){
        if ( res != lastResult ){
            ConversionResult old = lastResult;
            lastResult = res;
            pcs.firePropertyChange("lastResult", old, lastResult);
        }
        
    }
    
    public ConversionResult getLastResult(){
        return lastResult;
    }
    
    /**
     * Unlike clearGuides, this leaves each page's row guides alone.
     */
    private void clearColumnGuides(){
        globalColumnGuides = null;
        Iterator<PagePreferences> it = pagePreferences.values().iterator();
        while ( it.hasNext() ){
            PagePreferences pp = it.next();
            pp.setColumnGuides(null);
        }
    }
    
    private void clearGuides(){
        globalColumnGuides = null;
        Iterator<PagePreferences> it = pagePreferences.values().iterator();
        while ( it.hasNext() ){
            PagePreferences pp = it.next();
            pp.setColumnGuides(null);
            pp.setRowGuides(null);
        }
    }
    
    /**
     * Each page then gets its transform again from a fresh render the next time it is asked.
     */
    private void clearTransforms(){
        Iterator<PagePreferences> it = pagePreferences.values().iterator();
        while ( it.hasNext() ){
            PagePreferences pp = it.next();
            pp.setTransform(null);
        }
    }
    
    public ConversionResult convert() throws IOException{
        return convert( new ConversionResult());
    }
    
    public void clearPagePreferences(){
        this.pagePreferences.clear();
    }
    /**
     * synchronized stops a second thread entering while a conversion runs, and the converting flag
     * makes a re-entrant call on the same thread throw ConversionInProgressException.
     */
    public synchronized ConversionResult convert(ConversionResult res) throws IOException{
        if ( this.isConverting() ){
            throw new ConversionInProgressException();
        }
        setConverting(true);
        // A passed result is cleared and filled again, so callers can reuse one object.
        if ( res == null ){
            res = new ConversionResult();
        } else {
            res.clear();
        }
        
        
        // Turns a page's own progress ratio into an overall percentage. Example: range 2 to 5
        // gives 4 steps of 25 each; on page 3 with ratio 0.5, 25 + 12.5 = 37.5, which rounds to
        // 38.
        final PropertyChangeListener monitor  = new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent event){
                SpreadsheetImage src = (SpreadsheetImage)event.getSource();
                double steps = PDFToSpreadsheetConverter.this.getRange()[1]-PDFToSpreadsheetConverter.this.getRange()[0]+1.0;
                double stepSize = 100.0/steps;
                double min = (PDFToSpreadsheetConverter.this.getCurrentPageNumber()-PDFToSpreadsheetConverter.this.getRange()[0])*stepSize;
                double pos = min+stepSize*src.getProgressRatio();
                int ipos = (int)Math.round(pos);
                PDFToSpreadsheetConverter.this.setProgress(ipos);
            }
        };
        try {
            for ( int pageNumber=getRange()[0]; pageNumber<=getRange()[1]; pageNumber++){
                // The preference getters below also call setCurrentPageNumber with this same page,
                // which changes nothing, so curr stays the cached render they measure.
                setCurrentPageNumber(pageNumber);
                setStatusMessage("Converting page "+(pageNumber+1));
                SpreadsheetImage curr = getCurrentPage();
                curr.setRemoveGridLines(removeGridLines);
                curr.addPropertyChangeListener(monitor);
                // In global mode with global guides present this is the merged global and user
                // list; otherwise the guides detected for this page.
                List<Integer> cGuides = getPagePreferences(pageNumber).getColumnGuides();
                List<Integer> rGuides = getPagePreferences(pageNumber).getRowGuides();
                curr.setColumnRects(getPagePreferences(pageNumber).getColRects());
                curr.setRowRects(getPagePreferences(pageNumber).getRowRects());
                String[][] output = null;
                // Without OCR the PDPage is passed so text can be read from the PDF itself; with
                // OCR the language code is passed for text recognition.
                if ( useOCR ){
                    output = curr.extractText(cGuides,rGuides,getLang());
                } else {
                    output = curr.extractTextWithoutOCR(cGuides,rGuides,((PDPage)(doc.getDocumentCatalog().getAllPages().get(pageNumber))));
                }
                // Detached after each page so the listener is not left on a render that is about
                // to be replaced.
                curr.removePropertyChangeListener(monitor);
                res.addPageResult(pageNumber, output);
                // Marks the page as done. Example: page 3 in range 2 to 5 gives 100 * 2 / 4 = 50.
                setProgress((int)Math.round(100.0*(pageNumber-getRange()[0]+1)/(getRange()[1]-getRange()[0]+1)));

            }
        } catch ( RuntimeException | IOException ex ){
            setConverting(false);
            throw ex;
        }
        setConverting(false);
        this.setLastResult(res);
        return res;
    }
    
    public static class PageRangeException extends RuntimeException {
        public PageRangeException(String msg){
            super(msg);
        }
    }
    
    public static class ConversionCancelledException extends RuntimeException {
        
    }
    
    public static class ConversionInProgressException extends RuntimeException {
        
    }
    
    public static class AutoColumnGuidesException extends RuntimeException {
        public AutoColumnGuidesException(String msg){
            super(msg);
        }
    }
    
    public static class InvalidColumnModeException extends RuntimeException {
        public InvalidColumnModeException(String msg){
            super(msg);
        }
    }
    
    /**
     * Extends InvalidColumnModeException, so a handler for that type also catches these.
     */
    public static class RequiresGlobalColumnsException extends InvalidColumnModeException {
        public RequiresGlobalColumnsException(String msg){
            super(msg);
        }
    }
    
    /**
     * Each get call creates a new ScoobyView and renders the page at the requested resolution
     * again; no image is kept.
     */
    public static class PDFPageImageBroker implements ImageBroker {
        File file;
        int page;
        public PDFPageImageBroker(File file, int page){
            this.file = file;
            this.page = page;
        }
        
        public BufferedImage get(int resolution) throws IOException {
            ScoobyView sv = new ScoobyView();
            return sv.getPageAsImage(file, page, resolution);
        }
    }
    
    /**
     * Holds one table per page, indexed by zero-based page number; the list is created on the
     * first addPageResult.
     */
    public static class ConversionResult {
        List<String[][]> output;
        
        public void clear(){
            if ( output != null ){
                output.clear();
            }
        }
        
        public void addPageResult(int num, String[][] data){
            if ( output == null ){
                output = new ArrayList<String[][]>();
            }
            // Pads with empty tables up to num, so a conversion starting at page 2 puts empty
            // tables at 0 and 1 first.
            while ( num > output.size() ){
                output.add(new String[0][]);
            }
            // add(index, element) inserts and shifts later entries: adding at 3 to an empty list
            // ends with size 4, while adding at an index already in use moves the old entry up
            // one.
            output.add(num,data);
        }
        
        public String[][] getPageResult(int num){
            return output.get(num);
        }
        
        public List<String[][]> getPageResults(){
            return Collections.unmodifiableList(output);
        }
        
        public int getNumPages(){
            return output.size();
        }
    }
    
    /**
     * Inner class, so each instance reads and changes the converter's state: global guides,
     * resolution, current page and scan box.
     */
    public class PagePreferences {
        List<Integer> columnGuides, rowGuides; 
        List<Rectangle> rowRects;
        List<Rectangle> colRects;
        Rectangle scanBox;
        /**
         * A negative value means this page has no spacing of its own and getRowSpacing falls back
         * to the converter's.
         */
        int rowSpacing = -1;
        int pageNumber;
        /**
         * Separate from the converter's listeners; only listeners added to this page hear its
         * events.
         */
        PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        
        AffineTransform transform;
        
        public PagePreferences(int page){
            this.pageNumber = page;
            
        }
        
        public boolean getStraightenImage(){
            return PDFToSpreadsheetConverter.this.getStraightenImage();
        }
        
        public int getRowSpacing(){
            if ( rowSpacing < 0 ){
                return PDFToSpreadsheetConverter.this.getRowSpacing();
            } else {
                return rowSpacing;
            }
        }
        
        public int getPageNumber(){
            return pageNumber;
        }
        
        /**
         * The first call makes this page the converter's current page, which fires
         * "currentPageNumber" and can drop the cached render of another page.
         */
        public AffineTransform getTransform(){
            if ( transform == null ){
                PDFToSpreadsheetConverter.this.setCurrentPageNumber(this.getPageNumber());
                transform = PDFToSpreadsheetConverter.this.getCurrentPage().getTransform();
            }
            return transform;
        }
        
        public void setTransform(AffineTransform t){
            if ( t != transform ){
                AffineTransform old = transform;
                transform = t;
                pcs.firePropertyChange("transform", old, t);
            }
        }
        
        public void setColumnRects(List<Rectangle> colRects){
            this.colRects = colRects;
        }
        
        public void setRowRects(List<Rectangle> rowRects){
            this.rowRects = rowRects;
        }
        /**
         * Asking for guides can switch the converter's current page and render it, and in global
         * mode it can set the global guides.
         */
        public synchronized List<Integer>getColumnGuides() throws IOException{
            // This branch returns a new, modifiable merged list and skips detection, so colRects
            // is not filled here.
            if ( useGlobalColumnGuides && globalColumnGuides != null ){
                return getGlobalAndUserColumnGuides();
            }
            if ( columnGuides == null ){
                PDFToSpreadsheetConverter.this.setCurrentPageNumber(this.getPageNumber());
                // A per-page scan box wins; otherwise the converter's box is used, and it may be
                // null.
                if ( scanBox != null ){
                    PDFToSpreadsheetConverter.this.getCurrentPage().setScanBox(scanBox);
                } else {
                    PDFToSpreadsheetConverter.this.getCurrentPage().setScanBox(PDFToSpreadsheetConverter.this.getScanBox());
                }
                // getCurrentPage here is the converter's method, rendering the page selected just
                // above.
                setColumnGuides(getCurrentPage().getColumnDividers());
                if ( useGlobalColumnGuides ){
                    // The global list becomes this page's own list object, so later in-place
                    // updates through setColumnGuides on this page change the global guides too.
                    globalColumnGuides = columnGuides;
                }
                setColumnRects(PDFToSpreadsheetConverter.this.getCurrentPage().getColumnRects());
            }
            // A read-only view of the live list, so later changes to the guides show through it.
            return Collections.unmodifiableList(columnGuides);
        }
        
        
        public synchronized List<Integer>getRowGuides(int resolution) throws IOException{
            // Rescales from the converter's resolution. Example: converter at 300 and request at
            // 150 gives 0.5, so guide 301 becomes round(150.5) = 151.
            double scale = (double)resolution/(double)this.getResolution();
            List<Integer> scaled = new LinkedList<Integer>();
            Iterator<Integer> it = getRowGuides().iterator();
            while ( it.hasNext() ){
                int i = it.next().intValue();
                int ni = (int)Math.round(i*scale);
                scaled.add(new Integer(ni));
                    
            }
            return scaled;
        }
        
        /**
         * Row rectangles are filled as a side effect of detecting row guides.
         */
        public synchronized List<Rectangle>getRowRects() throws IOException{
            if ( rowRects == null ){
                getRowGuides();
            }
            return rowRects;
        }
        
        public synchronized List<Rectangle>getRowRects(int resolution)  throws IOException{
            double scale = (double)resolution/(double)this.getResolution();
            List<Rectangle> scaled = new LinkedList<Rectangle>();
            Iterator<Rectangle> it = getRowRects().iterator();
            while ( it.hasNext() ){
                Rectangle r = it.next();
                // The casts truncate rather than round: at scale 0.5, x = 301 becomes 150, not
                // 151.
                Rectangle scaledRect = new Rectangle((int)(r.x*scale),(int)(r.y*scale),(int)(r.width*scale), (int)(r.height*scale));
                scaled.add(scaledRect);
            }
            return scaled; 
        }
        
        /**
         * Column rectangles are filled only when getColumnGuides runs detection.
         */
        public synchronized List<Rectangle>getColRects()throws IOException{
            if ( colRects == null ){
                getColumnGuides();
            }
            return colRects;
        }
        
        public synchronized List<Rectangle>getColRects(int resolution)  throws IOException{
            double scale = (double)resolution/(double)this.getResolution();
            List<Rectangle> scaled = new LinkedList<Rectangle>();
            Iterator<Rectangle> it = getColRects().iterator();
            while ( it.hasNext() ){
                Rectangle r = it.next();
                Rectangle scaledRect = new Rectangle((int)(r.x*scale),(int)(r.y*scale),(int)(r.width*scale), (int)(r.height*scale));
                scaled.add(scaledRect);
            }
            return scaled; 
        }
        
        /**
         * Same rounding as the row version, applied to the global or per-page column guides.
         */
        public synchronized List<Integer>getColumnGuides(int resolution) throws IOException{
            double scale = (double)resolution/(double)this.getResolution();
            List<Integer> scaled = new LinkedList<Integer>();
            Iterator<Integer> it = getColumnGuides().iterator();
            while ( it.hasNext() ){
                int i = it.next().intValue();
                int ni = (int)Math.round(i*scale);
                scaled.add(new Integer(ni));
                    
            }
            return scaled;
        }
        
        
        /**
         * Detection is done once per page and cached until setRowGuides(null), a scan box change
         * or clearGuides resets it.
         */
        public synchronized List<Integer>getRowGuides()throws IOException{
            if ( rowGuides == null ){
                PDFToSpreadsheetConverter.this.setCurrentPageNumber(this.getPageNumber());
                if ( scanBox != null ){
                    PDFToSpreadsheetConverter.this.getCurrentPage().setScanBox(scanBox);
                } else {
                    PDFToSpreadsheetConverter.this.getCurrentPage().setScanBox(PDFToSpreadsheetConverter.this.getScanBox());
                }
                setRowGuides(getCurrentPage().getRowDividers());
                setRowRects(PDFToSpreadsheetConverter.this.getCurrentPage().getRowRects());
            }
            
            return Collections.unmodifiableList(rowGuides);
        }
        
        /**
         * The guides are copied into a list owned by this page, so later changes to the caller's
         * list do not affect it. The event always fires with null as the old value.
         */
        public synchronized void setRowGuides(List<Integer> guides){
            if ( guides == null ){
                rowGuides = guides;
            } else {
                if ( rowGuides == null ){
                    rowGuides = new ArrayList<Integer>();
                }
                rowGuides.clear();
                rowGuides.addAll(guides);
            }
            pcs.firePropertyChange("rowGuides", null, guides);
        }
        
        public synchronized void setColumnGuides(List<Integer> guides){
            boolean changed = false;
            // Setting null counts as a change only if guides existed; a non-null list always
            // counts as a change, even when it holds the same values.
            if ( guides == null ){
                if ( columnGuides != null ) changed = true;
                columnGuides = guides;
            } else 
            {
                if ( columnGuides == null ){
                    columnGuides = new ArrayList<Integer>();
                }
                columnGuides.clear();
                columnGuides.addAll(guides);
                changed = true;
            }
            if ( changed ){
            pcs.firePropertyChange("columnGuides", null, guides);
            }
        }
        
        
        public void addPropertyChangeListener(PropertyChangeListener listener){
            pcs.addPropertyChangeListener(listener);
        }
        
        public void removePropertyChangeListener(PropertyChangeListener listener){
            pcs.removePropertyChangeListener(listener);
        }

        public int getResolution(){
            return PDFToSpreadsheetConverter.this.getResolution();
        }
        
        public Rectangle getScanBox(){
            return scanBox;
        }
        
        /**
         * Uses the same null-aware change test as the converter's scan box; a change clears this
         * page's guides so they are detected again within the new box.
         */
        public void setScanBox(Rectangle box){
            if ( box == null && scanBox != null || box !=null && !box.equals(scanBox)){
                Rectangle old = scanBox;
                scanBox = box;
                this.setColumnGuides(null);
                this.setRowGuides(null);
                pcs.firePropertyChange("scanBox", old, scanBox);
            }
        }
    }
}
