/*
 * Runs the tesseract command on one image and returns what it prints on standard output, decoded
 * as UTF-8. A constructor takes either an image file path or an in-memory image, plus a language.
 * getText and getHOCRDocument both go through run, which writes an in-memory image to a temporary
 * PNG, builds the command line, waits for the process and checks its exit code. The command and
 * environment are static and read on each run, so setTesseractCMD and setTesseractENV affect every
 * instance, including ones already created.
 */
package ca.weblite.ocr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Runs the tesseract OCR engine on an image file or a BufferedImage.
 */
public class TesseractWrapper {
    static String tesseractCMD = "tesseract";
    /**
     * When null, the child process inherits this process's environment; otherwise run replaces
     * that environment entirely with these entries.
     */
    static String[] tesseractENV = null;
    // The resolution of the images the program hands over (its pages are read at 300 DPI);
    // an image file carries its own.
    static final int IMAGE_DPI = 300;

    /**
     * Each constructor sets only one of imagePath and image; run uses image whenever it is
     * non-null.
     */
    String imagePath;
    BufferedImage image;
    String lang;
    /**
     * Only getText reads this; getHOCRDocument always asks for hOCR.
     */
    boolean outputHOCR = false;

    public TesseractWrapper(String imagePath, String lang){
        this.imagePath = imagePath;
        this.lang = lang;
    }

    public TesseractWrapper(BufferedImage image, String lang){
        this.image = image;
        this.lang = lang;
    }

    /**
     * Sets the tesseract command (default "tesseract").
     */
    public static void setTesseractCMD(String cmd){
        tesseractCMD = cmd;
    }

    /**
     * Sets the environment (NAME=value entries) tesseract runs with; null for this process's own.
     */
    public static void setTesseractENV(String[] env){
        tesseractENV = env;
    }

    public void setOutputHOCR(boolean hocr){
        outputHOCR = hocr;
    }

    /**
     * The text of the image: plain text, or hOCR when setOutputHOCR(true).
     */
    public String getText() throws IOException {
        return run(outputHOCR);
    }

    public HOCRDocument getHOCRDocument() throws IOException {
        return new HOCRDocument(run(true));
    }

    private String run(boolean hocr) throws IOException {
        File tmp = null;
        String path = imagePath;
        try {
            // An in-memory image has no path to pass on the command line, so it is saved as a
            // temporary PNG; a non-null tmp also marks this case for the DPI flag and for the
            // cleanup.
            if ( image != null ){
                tmp = File.createTempFile("tesseract-", ".png");
                ImageIO.write(image, "png", tmp);
                path = tmp.getPath();
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(tesseractCMD);
            cmd.add(path);
            // The output base "stdout" makes tesseract print its result instead of writing a file,
            // and the stream read below collects it.
            cmd.add("stdout");
            cmd.add("-l");
            cmd.add(lang);
            // Only the temporary PNG gets a resolution, for example "tesseract
            // /tmp/tesseract-123.png stdout -l eng --dpi 300".
            if ( tmp != null ){
                cmd.add("--dpi");
                cmd.add(""+IMAGE_DPI);
            }
            if ( hocr ){
                cmd.add("hocr");
            }
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The inherited variables are cleared first, so only the listed entries remain. Each
            // entry is split at its first '=', so "A=b=c" sets A to "b=c", and every entry must
            // contain '='.
            if ( tesseractENV != null ){
                Map<String,String> env = pb.environment();
                env.clear();
                for ( String e : tesseractENV ){
                    int eq = e.indexOf('=');
                    env.put(e.substring(0, eq), e.substring(eq+1));
                }
            }
            // Discarding stderr keeps tesseract's messages out of the text, and no unread error
            // pipe can fill up.
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            // Output is drained before waitFor, because waiting first could block once the pipe
            // buffer fills.
            in.transferTo(out);
            in.close();
            int code = p.waitFor();
            // A non-zero exit raises an IOException naming the image, so partial output is never
            // returned.
            if ( code != 0 ){
                throw new IOException("tesseract failed on "+path+" with exit code "+code);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch ( InterruptedException ex ){
            throw new IOException(ex.getMessage());
        } finally {
            // The temporary PNG is deleted on success and on failure alike.
            if ( tmp != null ){
                tmp.delete();
            }
        }
    }
}
