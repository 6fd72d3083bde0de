/*
 * Stand-in for mmscomputing's TIFF reader (no registry serves it): a service
 * provider that hands the reading on to the JDK's own TIFF plugin.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;

/**
 * Passes decoding checks and reader creation to the first other registered reader provider listing
 * the "tiff" format, looked up anew on every call; with none, NoSuchElementException.
 */
public class TIFFImageReaderSpi extends ImageReaderSpi {

    public TIFFImageReaderSpi(){
        super("mmscomputing (stand-in)", "1.0", new String[]{"tiff", "TIFF", "tif", "TIF"},
                new String[]{"tif", "tiff"}, new String[]{"image/tiff"},
                TIFFImageReaderSpi.class.getName(), new Class<?>[]{ImageInputStream.class},
                null, false, null, null, null, null, false, null, null, null, null);
    }

    static ImageReaderSpi jdk(){
        return IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class, new ServiceRegistry.Filter(){
            public boolean filter(Object p){
                return !(p instanceof TIFFImageReaderSpi) && Arrays.asList(((ImageReaderSpi)p).getFormatNames()).contains("tiff");
            }
        }, true).next();
    }

    public boolean canDecodeInput(Object source) throws IOException {
        return jdk().canDecodeInput(source);
    }

    public ImageReader createReaderInstance(Object extension) throws IOException {
        return jdk().createReaderInstance(extension);
    }

    public String getDescription(Locale locale){
        return "TIFF reader (stand-in, hands on to the JDK's TIFF plugin)";
    }
}
