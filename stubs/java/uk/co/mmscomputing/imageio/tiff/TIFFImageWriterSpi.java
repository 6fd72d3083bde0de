/*
 * Stand-in for mmscomputing's TIFF writer (no registry serves it): a service
 * provider that hands the writing on to the JDK's own TIFF plugin.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageOutputStream;

/**
 * Passes encoding checks and writer creation to the first other registered writer provider listing
 * the "tiff" format, looked up anew on every call; with none, NoSuchElementException.
 */
public class TIFFImageWriterSpi extends ImageWriterSpi {

    public TIFFImageWriterSpi(){
        super("mmscomputing (stand-in)", "1.0", new String[]{"tiff", "TIFF", "tif", "TIF"},
                new String[]{"tif", "tiff"}, new String[]{"image/tiff"},
                TIFFImageWriterSpi.class.getName(), new Class<?>[]{ImageOutputStream.class},
                null, false, null, null, null, null, false, null, null, null, null);
    }

    static ImageWriterSpi jdk(){
        return IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, new ServiceRegistry.Filter(){
            public boolean filter(Object p){
                return !(p instanceof TIFFImageWriterSpi) && Arrays.asList(((ImageWriterSpi)p).getFormatNames()).contains("tiff");
            }
        }, true).next();
    }

    public boolean canEncodeImage(ImageTypeSpecifier type){
        return jdk().canEncodeImage(type);
    }

    public ImageWriter createWriterInstance(Object extension) throws IOException {
        return jdk().createWriterInstance(extension);
    }

    public String getDescription(Locale locale){
        return "TIFF writer (stand-in, hands on to the JDK's TIFF plugin)";
    }
}
