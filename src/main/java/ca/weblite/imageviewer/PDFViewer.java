/*
 * Shows one page of a PDF as an image on a layered pane, with a transparent panel holding an
 * indeterminate progress bar on the modal layer above it. Setting the file, page, scale factor or
 * page renderer only marks the view dirty and fires a property change event with the old and new
 * value. refreshPage then renders on a new thread, either through a plugged-in PageRenderer or
 * through PDFBox, whose document is opened lazily and kept until the file changes or is reloaded.
 * A resize listener on the image panel keeps the viewer's own size and the overlay's bounds equal
 * to the rendered image.
 */
package ca.weblite.imageviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public  class PDFViewer extends JLayeredPane {
    ImagePanel imagePanel;
    File file;
    /**
     * Zero-based index handed to the renderer and to the PDFBox page list; it is set to -1 only
     * for a moment by setFile and reloadFile.
     */
    int page;
    /**
     * Applied by ImagePanel to the pixel size of the rendered image, not to the render resolution:
     * 0.5 on a 1000-pixel-wide render gives a 500-pixel-wide panel.
     */
    double scaleFactor = 1.0;
    /**
     * Opened by getDocument on first use, then closed and cleared by setFile and reloadFile.
     */
    private PDDocument document;
    /**
     * When set, it replaces PDFBox rendering entirely in getRenderedPage; it receives the viewer
     * so it can read the file, page or scale.
     */
    public static interface PageRenderer {
        public BufferedImage renderPage(PDFViewer pdfv, int pageIdx);
    }
    
    PageRenderer pageRenderer;
    /**
     * Starts true so the first refreshPage renders; only renderPage clears it.
     */
    boolean dirty = true;
    
    JProgressBar progressBar;
    JPanel progressPanel;
    public PDFViewer(){
        imagePanel = new ImagePanel();
        // With no layout manager, children get a position and size only from explicit setBounds
        // calls, made in the resize listener below.
        setLayout(null);
        
        add(imagePanel);
        progressBar = new JProgressBar();
        progressBar.putClientProperty("JProgressBar.style", "circular");
        progressBar.setIndeterminate(true);
        progressBar.setBounds(100,100,100, 100);
        progressPanel = new JPanel(){
            
        };
        JProgressBar jpb = new JProgressBar();
        jpb.setIndeterminate(true);
        jpb.setOpaque(false);
        progressPanel.add(jpb);
        // The overlay sits on the modal layer, above the image panel on the default layer, and
        // starts visible until hideProgressBar is called.
        add(progressPanel, MODAL_LAYER);
      
        progressPanel.setVisible(true);
        progressPanel.setOpaque(false);
        
        imagePanel.addComponentListener(
            new ComponentListener(){

                public void componentResized(ComponentEvent ce) {
                    // Runs after setImage or setScaleFactor resizes the image panel; the viewer
                    // takes the same size so an enclosing scroll pane sees the new extent, and the
                    // overlay covers exactly the image.
                    PDFViewer.this.setSize(imagePanel.getSize());
                    PDFViewer.this.setPreferredSize(imagePanel.getPreferredSize());
                    imagePanel.setBounds(0,0, imagePanel.getWidth(), imagePanel.getHeight());
                    progressPanel.setBounds(imagePanel.getBounds());
                }

                public void componentMoved(ComponentEvent ce) {
                }

                public void componentShown(ComponentEvent ce) {
                }

                public void componentHidden(ComponentEvent ce) {
                }
            }
        );
    }
    
    /**
     * Setting the current value again does nothing; a new value only marks the view dirty, and
     * nothing re-renders until refreshPage.
     */
    public void setScaleFactor(double scale){
        if ( scale != scaleFactor ){
            double old = scaleFactor;
            scaleFactor = scale;
            dirty = true;
            firePropertyChange("scaleFactor", old, scale);
        }
        
    }
    
    public void showProgressBar(){
        progressPanel.setVisible(true);
    }
    
    public void hideProgressBar(){
        progressPanel.setVisible(false);
    }
    
    public ImagePanel getImagePanel(){
        return imagePanel;
    }
    
    /**
     * Renders on the calling thread. The image is set first, which sizes the panel to the image's
     * own pixels, and then scaled; the order matters because ImagePanel.setScaleFactor returns
     * early while no image is set.
     */
    public void renderPage(){
            imagePanel.setImage(getRenderedPage(getPage()));
            imagePanel.setScaleFactor(scaleFactor);
            dirty = false;
            
            
        
    }
    
    public void setDirty(boolean d){
        dirty = d;
    }
    
    public Image getImage(){
        return imagePanel.getImage();
    }
    
    /**
     * Each call made while dirty starts its own thread; dirty stays true until renderPage
     * finishes, so a second call made meanwhile also starts a render.
     */
    public void refreshPage(){
        if ( dirty ){
            Thread t = new Thread(
                new Runnable(){
                    public void run(){
                        
                        renderPage();
                        PDFViewer.this.invalidate();
                        PDFViewer.this.repaint();
                        
                    }
                }
            );
            t.start();
            
        }
    }
    
    /**
     * Any exception, for example with no file set, yields 0 pages.
     */
    public int getNumberOfPages(){
        try {
            return getDocument().getDocumentCatalog().getAllPages().size();
        } catch (Exception ex) {
        }
        return 0;
    }
    
    public void setPageRenderer(PageRenderer r){
        if ( r != pageRenderer ){
            PageRenderer old = pageRenderer;
            pageRenderer = r;
            dirty = true;
            firePropertyChange("pageRenderer", old, r);
            
        }
    }
    
    public PageRenderer getPageRenderer(){
        return pageRenderer;
    }
    
    public int getPage(){
        return page;
    }
    
    /**
     * A PageRenderer takes precedence over PDFBox. In convertToImage, 2 is
     * BufferedImage.TYPE_INT_ARGB and 300 the resolution in dots per inch; an IOException is
     * printed and rethrown unchecked.
     */
    public BufferedImage getRenderedPage(int page){
        
        
        if ( pageRenderer != null ){
            BufferedImage im = pageRenderer.renderPage(this, page);
            return im;
        }
        try {
            PDDocument doc = getDocument();
            PDPage pg = (PDPage)doc.getDocumentCatalog().getAllPages().get(page);
            BufferedImage im = pg.convertToImage(2, 300);
            return im;
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * The page is not checked against getNumberOfPages. The displayed image is cleared so the
     * previous page is not shown while the new one renders.
     */
    public void setPage(int page){
        if ( page != this.page ){
            int old = this.page;
            this.page = page;
            imagePanel.setImage(null);
            dirty = true;
            firePropertyChange("page", old, page);
        }        
    }
    
    
    /**
     * A null file or the current file is ignored. Setting page to -1 first makes setPage(0) always
     * see a change, so the image is cleared and a "page" event fires even when page 0 was already
     * shown.
     */
    public void setFile(File f){
        if ( f != null && !f.equals(file)){
            File old = file;
            file = f;
            if ( document != null ){
                try {
                    document.close();
                } catch (IOException ex) {
                    
                }
            }
            document = null;
            page = -1;
            setPage(0);
            dirty = true;
            
            
            firePropertyChange("file", old, f);
        }
        
    }
    
    /**
     * Repeats the reset of setFile for the current file; passing null as the old value makes the
     * "file" event fire, since equal old and new values fire nothing.
     */
    public void reloadFile(){
         if ( document != null ){
                try {
                    document.close();
                } catch (IOException ex) {
                    
                }
            }
            document = null;
            page = -1;
            setPage(0);
            dirty = true;
            
            
            firePropertyChange("file", null, file);
    }
    
    public File getFile(){
        return file;
    }
    
    private PDDocument getDocument() throws IOException{
        
        if (document == null){
            document = PDDocument.load(getFile());
        }
        
        return document;
    }
    
    public double getScaleFactor(){
        return scaleFactor;
    }
    
    
    
    public static void main(String[] args){
        // Test frame: opening a file sets it and starts rendering page 0 at once, and the text
        // field at the top sets the scale.
        final PDFViewer pdfv = new PDFViewer();
        JFrame f = new JFrame("PDF Viewer Test");
        final JFrame fFinal = f;
        JMenuBar jmb = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem openMenuItem = new JMenuItem("Open");
        openMenuItem.addActionListener(new ActionListener(){
        
            public void actionPerformed(ActionEvent ae) {
                FileDialog d = new FileDialog(fFinal, "Open PDF", FileDialog.LOAD);
                d.setVisible(true);
                if ( d.getFile() == null ) return;
                File f1 = new File(d.getDirectory(), d.getFile());
                
                pdfv.setFile(f1);
                pdfv.refreshPage();
                pdfv.updateUI();
            }
            
        });
        fileMenu.add(openMenuItem);
        jmb.add(fileMenu);
        f.setJMenuBar(jmb);
        
        
        JScrollPane scroller = new JScrollPane(pdfv);
        f.getContentPane().add(scroller, BorderLayout.CENTER);
        
        JPanel northPanel = new JPanel();
        
        final JTextField scaleFld = new JTextField();
        scaleFld.setPreferredSize(new Dimension(100, 20));
        scaleFld.addKeyListener(new KeyListener(){

            public void actionPerformed(ActionEvent ae) {
                
            }

            public void keyTyped(KeyEvent ke) {
               
            }

            public void keyPressed(KeyEvent ke) {
            }

            // Each key release parses the whole field; text that is not yet a number, such as
            // "0.", is ignored until it parses.
            public void keyReleased(KeyEvent ke) {
                try {
                    String scaleStr = scaleFld.getText();
                    double d = Double.parseDouble(scaleStr);
                    pdfv.setScaleFactor(d);
                    pdfv.refreshPage();
                    pdfv.updateUI();
                } catch (NumberFormatException ex) {
                    
                }
            }
        });
        northPanel.add(scaleFld);
        
        
        f.getContentPane().add(northPanel, BorderLayout.NORTH);
        
        
        f.pack();
        f.setVisible(true);
        
        
        
        
    }
    
}
