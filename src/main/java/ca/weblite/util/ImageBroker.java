package ca.weblite.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Supplies an image (e.g. a page) rendered at a given resolution.
 */
public interface ImageBroker {
    public BufferedImage get(int resolution) throws IOException;
}
