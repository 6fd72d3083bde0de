/*
 * Server side of registration: a subclass checks or fills registration properties for a client
 * key, then the properties are encrypted with the public key into a certificate file. The file
 * overload first reads the properties from text, and both need loadPublicKey or setPub called
 * beforehand. main, given "encrypt", a public key path and a properties path, writes the
 * certificate beside the properties file with ".enc" appended.
 */
package ca.weblite.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

public abstract class LicenseServer extends LicenseManager  {
    
    public abstract void fillRegistrationData(String clientKeyStr, Properties p) throws CertificateValidationException;
    
    /**
     * fillRegistrationData may change inputData in place before it becomes the data; an exception
     * from it stops before anything is written.
     */
    public void generateCertificate(File out, String clientKeyStr, Properties inputData) throws CertificateValidationException, java.security.InvalidKeyException, IOException{
        fillRegistrationData(clientKeyStr, inputData);
        setData(inputData);
        writeData(out);
    }
    
    public void generateCertificate(File out, String clientKeyStr, File in) throws CertificateValidationException, java.security.InvalidKeyException, IOException {
        Properties p = new Properties();
        p.load(new FileInputStream(in));
        generateCertificate(out, clientKeyStr, p);
        
    }
    
    /**
     * The anonymous server accepts every key without adding anything, and LICENSE_FILE is passed
     * only as the client key string.
     */
    public static void main(String[] args) throws IOException, InvalidKeySpecException, CertificateValidationException, java.security.InvalidKeyException {
        System.out.println(args[0]);
        if ( "encrypt".equals(args[0]) ){
            LicenseServer s = new LicenseServer(){
                @Override
                public void fillRegistrationData(String key, Properties data) throws CertificateValidationException {
                    
                }
            };
            
            s.loadPublicKey(new File(args[1]));
            
            
            s.generateCertificate(new File(args[2]+".enc"), LICENSE_FILE, new File(args[2]));
            System.out.println("Finished");
        }
        
        
        
        
    }
}
