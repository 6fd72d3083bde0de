package ca.weblite.license;

/**
 * Exception should be thrown if the certificate is of an invalid format.
 */
public class InvalidKeyException extends Exception {
    /**
     * Not the java.security class of the same name. Code in this package writes that one out in
     * full.
     */
    public InvalidKeyException(){
        
    }
    
    public InvalidKeyException(String msg){
        super(msg);
    }
    
}
