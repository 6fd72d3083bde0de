package ca.weblite.license;

/**
 * Thrown when the stored license data file cannot be found.
 */
public class DataFileNotFoundException extends Exception {
    
}
