package ca.weblite.license;

/**
 * This exception should be thrown if the certificate is of invalid
 * format or if the properties in the certificate are invalid.
 */
public class CertificateValidationException extends Exception {
    
}
