package ca.weblite.pdf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Renders PDF pages with the scoobyview command, the native renderer that
 * ships with the program:  scoobyview convert IN OUT PAGE RESOLUTION
 * (PAGE counted from 0, RESOLUTION in DPI, the format by OUT's extension).
 */
public class ScoobyView {

    /**
     * The path of the scoobyview command (setting scoobyview.path).
     */
    public static String getPath(){
        return System.getProperty("scoobyview.path", "scoobyview");
    }

    /**
     * The factor that converts lengths at one resolution to another.
     */
    public static double getScale(Dimension pageSize, double fromResolution, double toResolution){
        return toResolution/fromResolution;
    }

    public BufferedImage getPageAsImage(File pdf, int page, int resolution) throws IOException {
        File png = File.createTempFile("scoobyview-", ".png");
        try {
            convert(pdf, png, page, resolution);
            BufferedImage img = ImageIO.read(png);
            if ( img == null ){
                throw new IOException("Could not read the rendered page "+page+" of "+pdf);
            }
            return img;
        } finally {
            png.delete();
        }
    }

    public void exportPageToTiff(File pdf, File tiff, int page, int resolution) throws IOException {
        convert(pdf, tiff, page, resolution);
    }

    private void convert(File pdf, File out, int page, int resolution) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(getPath(), "convert", pdf.getPath(), out.getPath(), ""+page, ""+resolution);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        in.transferTo(msg);
        in.close();
        try {
            if ( p.waitFor() != 0 ){
                throw new IOException("Failed to render page "+page+" of "+pdf+": "+msg.toString().trim());
            }
        } catch ( InterruptedException ex ){
            throw new IOException(ex.getMessage());
        }
    }
}
