package ca.weblite.imageviewer;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A simple image viewer to display an image with zooming capabilities.
 */
public class ImageViewer extends JPanel {
    JScrollPane scroller;
    ImagePanel imagePanel;
    
    
    /**
     * Creates a new ImageViewer to display the given image.
     * @param im The image to display.
     */
    public ImageViewer(BufferedImage im){
        imagePanel = new ImagePanel(im);
        // The scroll pane provides panning whenever the image panel's preferred size exceeds the
        // viewport.
        scroller = new JScrollPane(imagePanel);
        setLayout(new BorderLayout());
        add(scroller, BorderLayout.CENTER);
        
        
    }
    
    /**
     * Sets the image to be displayed by this viewer
     * @param im 
     */
    public void setImage(BufferedImage im){
        
        imagePanel.setImage(im);
    }
    
    /**
     * Returns the image currently being displayed by this panel.
     * @return 
     */
    public Image getImage(){
        return imagePanel.getImage();
    }
    
    
    public double getScaleFactor(){
        return imagePanel.getScaleFactor();
    }
    
    /**
     * The scale lives only in the panel size. Without an image it is ignored, and getScaleFactor
     * reports 1.0.
     */
    public void setScaleFactor(double f){
        imagePanel.setScaleFactor(f);
    }
    
    
}
