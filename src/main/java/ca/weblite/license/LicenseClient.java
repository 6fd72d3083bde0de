/*
 * Client side of registration: subclasses turn a key string into a license file, name where that
 * file belongs and answer whether the user is registered. register copies the file into place,
 * records its path in preferences, then decrypts it with the private key set beforehand. A failure
 * at that last step surfaces as this package's InvalidKeyException, not the java.security one.
 */
package ca.weblite.license;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

public abstract class LicenseClient extends LicenseManager {
    
       
    public abstract File loadRegistrationKey(String keyStr) throws IOException, InvalidKeyException;
    
    public abstract File getLicenseKeyFile();
        
    public abstract boolean isRegistered();
    
    public abstract void checkPermissions(Object action) throws ActionNotPermittedException;
    
    public void register(String key) throws IOException, BackingStoreException, InvalidKeyException {
        File kf = loadRegistrationKey(key);
        storeLicenseFile(kf, getLicenseKeyFile());
        try {
            loadData(getLicenseKeyFile());
        } catch (Exception ex) {
            Logger.getLogger(LicenseClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new InvalidKeyException(ex.getMessage());
        }
        
    }
    
}
