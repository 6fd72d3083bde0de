package ca.weblite.license;

import java.io.IOException;

/**
 * Exception thrown when a license file cannot be found.
 */
public class LicenseFileNotFoundException extends IOException {
    
}
