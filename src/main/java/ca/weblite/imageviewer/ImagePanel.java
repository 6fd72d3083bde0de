package ca.weblite.imageviewer;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A class that just displays an image. It works as a panel that can be 
 * put in a scroll pane for zooming and panning.
 */
public  class ImagePanel extends JPanel {
    /**
     * The unscaled image. The panel's size sets the display scale, since painting stretches this
     * image to fill the panel.
     */
    BufferedImage sourceImage;
    AffineTransform transform;
   
    
    
    /**
     * Sets the transform operation to be applied to the source image.
     * @param t 
     */
    public void setTransform(AffineTransform t){
        transform = t;
    }
    
    /**
     * Returns the transform operatino applied to the source image.
     * @return 
     */
    public AffineTransform getTransform(){
        return transform;
    }
    
    /**
     * Creates an ImagePanel to display the given image.
     * @param im 
     */
    public ImagePanel(BufferedImage im){
        setImage(im);
        
    }
    
    public ImagePanel(){}
    
    
    /**
     * Sets the image to be displayed by the panel.
     * @param im The image to display.
     */
    public final void setImage(BufferedImage im){
       
        sourceImage = im;
        // A null image only clears the reference; the panel keeps its previous size, and painting
        // draws nothing.
        if ( im != null ){
            setSize(im.getWidth(), im.getHeight());
            
            // The preferred size is copied from the actual size so an enclosing layout or scroll
            // pane keeps the image's natural dimensions. An 800x600 image gives an 800x600
            // preferred size.
            setPreferredSize(getSize());
            setBounds(0,0, getWidth(), getHeight());
        }
        
    }
    
    /**
     * Returns the image currently being displayed by the Image panel.
     * @return 
     */
    public Image getImage(){
        return sourceImage;
    }
    
    
    /**
     * Resizes the panel rather than the image. Scale 0.5 on an 800x600 image gives 400x300, with
     * fractions truncated by the int cast. Ignored while there is no image.
     */
    public void setScaleFactor(double scale){
        if ( sourceImage == null ) return;
        setSize((int)(sourceImage.getWidth()*scale), (int)(sourceImage.getHeight()*scale));
        setPreferredSize(getSize());
       
        
    }
    
    /**
     * Read back from the current width, so a 400-pixel-wide panel over an 800-pixel image gives
     * 0.5. Height is not consulted.
     */
    public double getScaleFactor(){
        if ( sourceImage == null ) return 1.0;
        return (double)getWidth() / sourceImage.getWidth();
    }
    
    @Override
    public void paintComponent(Graphics g){
        super.paintComponent(g);
        if ( sourceImage != null ){
            Graphics2D g2 = (Graphics2D)g;
            
            // Stretching to the panel bounds is what makes setScaleFactor take effect.
            g2.drawImage(sourceImage, 0,0, getWidth(), getHeight(), null);
       
        }
        
    }
    
    public static void main(String[] args){
        final ImagePanel pdfv = new ImagePanel();
        JFrame f = new JFrame("PDF Viewer Test");
        final JFrame fFinal = f;
        JMenuBar jmb = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem openMenuItem = new JMenuItem("Open");
        openMenuItem.addActionListener(new ActionListener(){
        
            public void actionPerformed(ActionEvent ae) {
                FileDialog d = new FileDialog(fFinal, "Open PDF", FileDialog.LOAD);
                d.setVisible(true);
                // getFile is null when the dialog is cancelled.
                if ( d.getFile() == null ) return;
                File f1 = new File(d.getDirectory(), d.getFile());
                try {
                    // ImageIO.read returns null when no reader handles the format, which blanks
                    // the display.
                    pdfv.setImage(ImageIO.read(f1));
                } catch (IOException ex) {
                    Logger.getLogger(ImagePanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                pdfv.updateUI();
            }
            
        });
        fileMenu.add(openMenuItem);
        jmb.add(fileMenu);
        f.setJMenuBar(jmb);
        
        
        // The intermediate panel's default FlowLayout keeps the image at its preferred size
        // instead of stretching it to the viewport.
        JPanel w = new JPanel();
        w.add(pdfv);
        
        JScrollPane scroller = new JScrollPane(w);
        f.getContentPane().add(scroller, BorderLayout.CENTER);
        
        
        
        f.pack();
        f.setVisible(true);
        
    }
    
}
