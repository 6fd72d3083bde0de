/*
 * Keeps the set of source files the user has opened, which one is selected, and the spreadsheet
 * conversions made from each, and reports every change to Swing listeners through JavaBeans
 * events. Opening builds a FileModel around a PDFToSpreadsheetConverter, and each
 * FileModel.convert call appends a ConversionModel. Each ConversionModel is also a table model
 * whose cells can be edited and written out as CSV. Vetoable listeners are asked first and may
 * block adding or removing a file or changing the selection. Dirty flags flow from the conversions
 * up to closeFile, which will not close a file with unsaved conversions unless forced.
 */
package ca.weblite.spreadsheetocrx;

import au.com.bytecode.opencsv.CSVWriter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class ApplicationModel {
    
    public static class FileAlreadyOpenedException extends IOException{}
    public static class FileNotOpenedException extends IOException{}
    public static class FileNotSavedException extends IOException{}
    public static class NoFileChosenException extends IOException{}
    
    /**
     * Plain suffixes matched by InputFilenameFilter; an empty set makes the filter reject every
     * name.
     */
    Set<String> allowedExtensions;
    /**
     * Keyed by File, whose equality compares path strings, so one file reached through two
     * different path spellings is stored as two entries.
     */
    Map<File,FileModel> openedFiles;
    
    
    
    /**
     * Null only when no file is open or the selection was cleared; otherwise it is one of the
     * values in openedFiles.
     */
    FileModel selectedFile;
    String defaultLanguage="eng";
    PropertyChangeSupport pcs;
    VetoableChangeSupport vcs;
    
    PDFToSpreadsheetConverter.PagePreferences currentPagePreferences;
    
    public ApplicationModel(){
        allowedExtensions = new HashSet<String>();
        pcs = new PropertyChangeSupport(this);
        vcs = new VetoableChangeSupport(this);
        
        openedFiles = new HashMap<File,FileModel>();
    }
    
    
    
    public FileModel getOpenedFile(File f){
        return openedFiles.get(f);
    }
    
    public void addAllowedExtension(String ext){
        allowedExtensions.add(ext);
    }
    
    public void removeAllowedExtension(String ext){
        allowedExtensions.remove(ext);
    }
    
    /**
     * Read-only view of the live set, so extensions added or removed later show through it.
     */
    public Set<String> getAllowedExtensions(){
        return Collections.unmodifiableSet(allowedExtensions);
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * A veto thrown by any VetoableChangeListener is swallowed, which leaves the map unchanged and
     * fires no property event. The first file added to an empty selection becomes selected.
     */
    private void addFile(FileModel m){
        
        try {
            vcs.fireVetoableChange("openedFiles", null, m);
            openedFiles.put(m.getFile(), m);
            pcs.firePropertyChange("openedFiles", null, m);
            if ( this.selectedFile == null ){
                setSelectedFile(m);
            }
        } catch (PropertyVetoException vce){}
        
        
    }
    
    /**
     * A veto on "selectedFile" leaves the old selection in place. Setting the same instance again
     * fires nothing.
     */
    private void setSelectedFile(FileModel m){
        if (  this.selectedFile != m ){ 
            try {
                FileModel old = this.selectedFile;
                vcs.fireVetoableChange("selectedFile", old, m);
                this.selectedFile = m;
                pcs.firePropertyChange("selectedFile",old,m);
            } catch ( PropertyVetoException vce){
            
            }
        } 
    }
    
    
    /**
     * A file that is not open is ignored rather than reported.
     */
    public void setSelectedFile(File f){
        FileModel m = openedFiles.get(f);
        if ( m != null ){
            setSelectedFile(m);
        }
    }
    
    public File getSelectedFile(){
        return selectedFile==null ? null : selectedFile.getFile();
    }
    
    /**
     * If the closed file was selected, the selection moves to whichever entry the HashMap iterator
     * yields first, or to null when none remain. That selection event fires before the
     * "openedFiles" removal event, so listeners already see the new selection.
     */
    private void removeFile(FileModel m){
        try{
            vcs.fireVetoableChange("openedFiles", m, null);
            openedFiles.remove(m.getFile());
            if ( selectedFile != null && selectedFile.getFile() != null && selectedFile.getFile().equals(m.getFile()) ){
                if ( !openedFiles.isEmpty() ){
                    setSelectedFile( openedFiles.values().iterator().next().getFile() ); 
                } else {
                    setSelectedFile((FileModel)null);
                }
            }
            
            pcs.firePropertyChange("openedFiles", m, null);
        } catch (PropertyVetoException vce){
            
        }
    }
    
    /**
     * Rejects a second open of the same path, then a path that does not exist on disk. Listeners
     * may block the add or the selection.
     */
    public FileModel openFile(File f) throws FileAlreadyOpenedException, FileNotFoundException{
        FileModel m = openedFiles.get(f);
        
        if ( m != null  ) throw new FileAlreadyOpenedException();
        if ( !f.exists() ) throw new FileNotFoundException();
        
        m = new FileModel(f);
        addFile(m);
        setSelectedFile(m);
       return m;
    }
    
    public void closeFile(File f) throws FileNotOpenedException, FileNotSavedException{
        closeFile(f, false);
    }
    
    /**
     * A conversion starts out dirty and stays so until saved. So with force false, any file
     * holding an unsaved conversion throws FileNotSavedException and stays open.
     */
    public void closeFile(File f, boolean force) throws FileNotOpenedException, FileNotSavedException{
        FileModel m = openedFiles.get(f);
        if ( m == null ) throw new FileNotOpenedException();
        if ( !force && m.isDirty() ) throw new FileNotSavedException();
        removeFile(m);
    }
    
    /**
     * Snapshot copy in HashMap order, so changes to it do not touch the opened set.
     */
    public List<FileModel> getOpenedFiles(){
        return new ArrayList<FileModel>(openedFiles.values());
    }
    
    
    public void addVetoableChangeListener(VetoableChangeListener l){
        vcs.addVetoableChangeListener(l);
    }
    
    public void addVetoableChangeListener(String name, VetoableChangeListener l){
        vcs.addVetoableChangeListener(name, l);
    }
    
    public void removeVetoableChangeListener(VetoableChangeListener l){
        vcs.removeVetoableChangeListener(l);
    }
    
    public void removeVetoableChangeListener(String name, VetoableChangeListener l){
        vcs.removeVetoableChangeListener(name,l);
    }
    
    
    public void addPropertyChangeListener(PropertyChangeListener l){
        pcs.addPropertyChangeListener(l);
    }
    
    public void addPropertyChangeListener(String name, PropertyChangeListener l){
        pcs.addPropertyChangeListener(name, l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l){
        pcs.removePropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(String name, PropertyChangeListener l){
        pcs.removePropertyChangeListener(name, l);
    }
    
    
    /**
     * Inner class, so each instance reads defaultLanguage from its enclosing ApplicationModel when
     * it is built.
     */
    public class FileModel{
        PDFToSpreadsheetConverter converter;
        List<ConversionModel> conversions;
        PropertyChangeSupport pcs;
        
        public FileModel( File source ){
            // The language and the fixed 300 are fixed when the file is opened; later changes to
            // defaultLanguage do not reach existing converters.
            converter = new PDFToSpreadsheetConverter(source, defaultLanguage, 300);
            pcs = new PropertyChangeSupport(this);
            conversions = new ArrayList<ConversionModel>();
            
            
        }
        
        public PDFToSpreadsheetConverter getConverter(){
            return converter;
        }
        
        public PDFToSpreadsheetConverter.PagePreferences getPagePreferences(int page){
            return converter.getPagePreferences(page);
        }
        
        public int getNumberOfPages(){
            return converter.getNumberOfPages();
        }
        
        
        /**
         * The range is read before converting, so the title reflects the pages actually converted.
         * For example, source report.pdf with range {2,5} gives "report.pdf Converted [pp2..5]".
         */
        public void convert() throws IOException{
            int[] range = getConverter().getRange();
            PDFToSpreadsheetConverter.ConversionResult result = converter.convert();
            
            String title = getConverter().getSourceFile().getName() +  " Converted [pp"+range[0]+".."+range[1]+"]";
            addConversion(new ConversionModel(result, title));
        }
        
        
        public File getFile(){
            return converter.getSourceFile();
        }
        
        public void addPropertyChangeListener( PropertyChangeListener l ){
            pcs.addPropertyChangeListener(l);
        }
        
        public void addPropertyChangeListener( String name, PropertyChangeListener l ){
            pcs.addPropertyChangeListener(name, l);
        }
        
        public void removePropertyChangeListener(PropertyChangeListener l){
            pcs.removePropertyChangeListener(l);
        }
        
        public void removePropertyChangeListener(String name, PropertyChangeListener l){
            pcs.removePropertyChangeListener(name, l);
        }
        
        public void addConversion(ConversionModel m){
            conversions.add(m);
            // ConversionModel does not override equals, so indexOf finds this instance at its new
            // last position unless the same object was added twice.
            pcs.fireIndexedPropertyChange("conversions", conversions.indexOf(m), null, m);
        }
        
        public void removeConversion(ConversionModel m){
            int index = conversions.indexOf(m);
            if ( index >= 0 ){
                conversions.remove(m);
                // The index is taken before removal, so listeners learn the slot the conversion
                // held.
                pcs.fireIndexedPropertyChange("conversions", index, m, null);
            }
        }
        
        public List<ConversionModel> getConversions(){
            return Collections.unmodifiableList(conversions);
        }
        
        /**
         * True as soon as any conversion is unsaved; a file with no conversions is never dirty.
         */
        public boolean isDirty(){
            for (ConversionModel c : conversions){
                if ( c.isDirty() ) return true;
            }
            
            return false;
        }
    }
    
    /**
     * Exposes one conversion as an editable table. The result's pages are stacked into one grid,
     * and edits mark it dirty until it is saved to the chosen file.
     */
    public static class ConversionModel extends AbstractTableModel{
        PDFToSpreadsheetConverter.ConversionResult result;
        String[][] data;
        File file;
        /**
         * Starts true, so a new conversion counts as unsaved until save succeeds.
         */
        boolean dirty=true;
        PropertyChangeSupport pcs;
        String title;
        
        public ConversionModel(PDFToSpreadsheetConverter.ConversionResult data, String title){
            result = data;
            this.title = title;
            pcs = new PropertyChangeSupport(this);
        }
        
        /**
         * Built once and cached. Rows are the sum of all page row counts, and width is the widest
         * first row of any page. For example, pages of 3×4 and 2×6 give a 5×6 grid, with the first
         * page's rows filling columns 0–3 and leaving 4–5 null. Edits through setValueAt change
         * this cached array, not the result.
         */
        public String[][] getData(){
            if ( this.data == null ){
                
                int rows = 0;
                int cols = 0;
                for ( String[][] page : result.getPageResults() ){
                    rows += page.length;
                    if ( page.length > 0 ){
                        cols = Math.max(cols, page[0].length);
                    }
                }
                this.data = new String[rows][cols];
                int currRow=0;
                for ( String[][] page : result.getPageResults() ){
                    
                    for ( int i=0; i<page.length; i++ ){
                        System.arraycopy(page[i], 0, data[currRow++], 0, page[i].length);
                    }
                    
                }
            }
            return data;
        }
        
        public void save() throws IOException{
            save(null);
        }
        
        /**
         * Needs a file set through setFile first, or it throws NoFileChosenException. If writing
         * fails, the conversion stays dirty and afterSave never runs. On success afterSave runs on
         * a new thread, so it must not assume the Swing event thread.
         */
        public void save(Runnable afterSave) throws IOException{
            
            
            FileOutputStream fw=null;
            CSVWriter writer = null;
            
            
            
            try {

                if ( file == null ) throw new NoFileChosenException();
                fw = new FileOutputStream( getFile() );
                // UTF-8 byte order mark
                byte[] bom = new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
                // The mark goes straight to the byte stream before the UTF-8 writer wraps it, so
                // the file begins with those three bytes and then the encoded text.
                fw.write(bom);
                // Comma separator, with double quote as both quote and escape character, so an
                // embedded quote is written doubled. Lines end in CRLF.
                writer = new CSVWriter( new OutputStreamWriter(fw, StandardCharsets.UTF_8), ',', '"', '"', "\r\n" );
                String[][] d = getData();
                for ( int i=0; i<data.length; i++){
                    writer.writeNext( d[i] );
                }
            } finally {
                // Closing the writer first flushes its buffered text into the stream; the stream
                // is closed afterward.
                if ( writer!=null) writer.close();
                if ( fw!=null) fw.close();
            }
            setDirty(false);
            if ( afterSave != null ){
                Thread t = new Thread( afterSave );
                t.start();
            }
            
            
           
        }
        
        public String getTitle(){
            return title;
        }
        
        public void setTitle(String t){
            // Only a real change fires "title".
            if (!t.equals(title) ){
                String old = title;
                title = t;
                pcs.firePropertyChange("title", old, title);
            }
        }
        
        
        public File getFile(){
            return file;
        }
        
        public void setFile(File f){
            // Null is ignored, so once a file is chosen it can be replaced but not cleared.
            if ( f != null && !f.equals(file) ){
                File old = file;
                file = f;
                pcs.firePropertyChange("file", old, file);
            }
        }
        
        public boolean isDirty(){
            return dirty;
        }
        
        public void setDirty(boolean d){
            if ( d != dirty ){
                boolean old = dirty;
                dirty = d;
                pcs.firePropertyChange("dirty", old, d);
            }
        }
        
        public void addPropertyChangeListener( PropertyChangeListener l ){
            pcs.addPropertyChangeListener(l);
        }
        
        public void addPropertyChangeListener( String name, PropertyChangeListener l ){
            pcs.addPropertyChangeListener(name, l);
        }
        
        public void removePropertyChangeListener(PropertyChangeListener l){
            pcs.removePropertyChangeListener(l);
        }
        
        public void removePropertyChangeListener(String name, PropertyChangeListener l){
            pcs.removePropertyChangeListener(name, l);
        }

        @Override
        public int getRowCount() {
            return getData().length;
        }

        @Override
        public int getColumnCount() {
            // Width is read from row 0, which after getData has the full grid width.
            if ( getRowCount() == 0 ) return 0;
            return getData()[0].length;
        }

        @Override
        public Object getValueAt(int i, int j) {
            return getData()[i][j];
        }

        @Override
        public void setValueAt(Object val, int i, int j) {
            // Null-aware comparison, so only a real change fires a cell update and marks the
            // conversion dirty. Non-null values must be Strings, because of the cast on the next
            // line.
            if ( val == null ? getData()[i][j] != null : !val.equals(getData()[i][j]) ){
                getData()[i][j] = (String)val;
                fireTableCellUpdated(i, j);
                setDirty(true);
            }
        }
        
        
        
        
    }
    
    /**
     * Inner class, so each accept call reads the current allowed extensions of its
     * ApplicationModel. Matching is a case-sensitive suffix test on the bare name; the directory
     * argument is ignored.
     */
    public class InputFilenameFilter implements FilenameFilter{

        @Override
        public boolean accept(File file, String name) {
            for ( String ext : getAllowedExtensions() ){
                if ( name.endsWith(ext) ){
                    return true;
                }
            }
            return false;
        }
        
    }
    
    
    /**
     * A new filter each call, but every filter still reads the same live extension set.
     */
    public InputFilenameFilter getInputFilenameFilter(){
        return new InputFilenameFilter();
    }
    
}
