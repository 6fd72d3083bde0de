/*
 * Holds license data as Properties together with an RSA key pair read from encoded key files.
 * writeData stores the properties as text and encrypts them with the public key; loadData decrypts
 * a file with the private key back into properties. storeLicenseFile moves a license file into
 * place and records its path under the user preferences node for the package of the runtime class,
 * so a subclass in another package uses a different node; the no-argument loadData reads that path
 * back. The needed key must be loaded or set before reading or writing.
 */
package ca.weblite.license;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseManager {
    
    /**
     * Preference key under which storeLicenseFile saves the license path and loadData() reads it.
     */
    public static final String LICENSE_FILE="license_file";
    
    public LicenseManager(){
        
        
    }
    
    
    

    
    /**
     * Null until loadData or setData runs; writeData encrypts whatever it holds.
     */
    private Properties data;

    public Properties getData() {
        return data;
    }

    public void setData(Properties data) {
        this.data = data;
    }

    public PrivateKey getPriv() {
        return priv;
    }

    public void setPriv(PrivateKey priv) {
        this.priv = priv;
    }

    public PublicKey getPub() {
        return pub;
    }

    public void setPub(PublicKey pub) {
        this.pub = pub;
    }
    private PrivateKey priv;
    private PublicKey pub;
    
    
    /**
     * Loads the public key from an X.509 encoded RSA key file.
     * It is used by writeData for generating certificates.
     * @param f
     * @throws IOException
     * @throws InvalidKeySpecException 
     */
    public void loadPublicKey(File f) throws IOException, InvalidKeySpecException{
        // Expects the raw DER bytes of an X.509 public key, not PEM text, in a buffer sized from
        // the file length. A missing RSA algorithm is only logged and leaves the previous key in
        // place.
        try {
            
            File keyFile = f;
            byte[] encodedKey     = new byte[(int) keyFile.length()];
            
            new FileInputStream(keyFile).read(encodedKey);

            // create public key
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(publicKeySpec);
            setPub(pk);
            
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
    }
    
    /**
     * Loads the private key from a PKCS#8 encoded RSA key file.
     * It is used by loadData for reading certificates.
     * @param f
     * @throws IOException
     * @throws InvalidKeySpecException 
     */
    public void loadPrivateKey(File f) throws IOException, InvalidKeySpecException{
        // Same as loadPublicKey but for DER bytes of a PKCS#8 private key, and it prints the file
        // length first.
        try {
            
            File keyFile = f;
            byte[] encodedKey     = new byte[(int) keyFile.length()];
            
            System.out.println("Length "+encodedKey.length);
            new FileInputStream(keyFile).read(encodedKey);

            // create private key
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(encodedKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey pk =  kf.generatePrivate(privSpec);
            setPriv(pk);
            
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    
    /**
     * Loads the data from the given file using the private key set previously
     * with setPriv.
     * @param f
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws java.security.InvalidKeyException 
     */
    public void loadData(File f) throws IOException, ClassNotFoundException, java.security.InvalidKeyException {
        // The file is expected to hold writeData output made with the matching public key. data is
        // replaced by a fresh Properties before loading, so the previous data is gone even if
        // loading then fails.
        try {
            
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, getPriv());
            InputStream is = new CipherInputStream(new FileInputStream(f), rsa);
            data = new Properties();
            data.load(is);
            try {
                is.close();
            } catch ( Exception ex){}
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * A missing preference, a missing file or a FileNotFoundException when opening it all surface
     * as DataFileNotFoundException.
     */
    public void loadData() throws IOException, ClassNotFoundException, java.security.InvalidKeyException, BackingStoreException, DataFileNotFoundException {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        String path = prefs.get(LICENSE_FILE, null);
        System.out.println("Attempting to load data from "+path);
        if ( path == null ) throw new DataFileNotFoundException();
        File f = new File(path);
        if ( !f.exists() ) throw new DataFileNotFoundException();
        try {
            loadData(f);
        } catch ( FileNotFoundException ex){
            throw new DataFileNotFoundException();
        }
        
    }
    
    /**
     * Copies, then deletes the source; if copying throws, it falls back to renaming. The path is
     * recorded either way, and flush writes the preference to the backing store.
     */
    public void storeLicenseFile(File src, File dest) throws BackingStoreException{
        try {
            copyFile(src, dest);
            src.delete();
        } catch (IOException ex) {
            src.renameTo(dest);
        }
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.put(LICENSE_FILE, dest.getPath());
        prefs.flush();
    }
    
    /**
     * Opening a FileOutputStream truncates an existing destination; transferFrom then writes
     * source.size() bytes from position 0, and both channels are closed in finally.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
    
    /**
     * Writes the data held by this LicenseManager to a file using the public
     * key set previously.
     * @param f
     * @throws java.security.InvalidKeyException
     * @throws IOException 
     */
    public void writeData(File f) throws java.security.InvalidKeyException, IOException {
        // The provider's default "RSA" cipher uses PKCS#1 v1.5 padding, so at most the modulus
        // size minus 11 bytes fits: a 2048-bit key takes 256 - 11 = 245 bytes of stored properties
        // text.
        try {
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.ENCRYPT_MODE, getPub());
            // The data is encrypted as one RSA block; data too large for it is refused, not written
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // Properties.store also writes a date comment line, which counts toward the size
            // limit.
            getData().store(plain, null);
            byte[] encrypted = rsa.doFinal(plain.toByteArray());
            OutputStream os = new FileOutputStream(f);
            try {
                os.write(encrypted);
            } finally {
                os.close();
            }
        } catch (IllegalBlockSizeException ex) {
            throw new IOException("The license data is too large to encrypt", ex);
        } catch (BadPaddingException ex) {
            throw new IOException(ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            // Unlike the load methods, a missing algorithm or padding here is logged and then
            // rethrown unchecked.
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(LicenseManager.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex.getMessage());
        }
        
    }
    
    
}
