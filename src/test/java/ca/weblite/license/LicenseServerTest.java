/*
 * Checks LicenseServer.main with "encrypt": the public key and a properties file go in, and a file
 * named after the input with ".enc" appended comes out. LicenseManager must decrypt that file with
 * the matching private key back to equal properties. Input too large for the key must fail with an
 * IOException and leave no output file.
 */
package ca.weblite.license;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedLicenseDecryptsWithPrivateKey() throws Exception {
        // A fresh 2048-bit RSA pair for each run is written in its standard encoded form: X.509
        // for the public key and PKCS#8 for the private key.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        File pub = tmp.newFile("pub.der");
        File priv = tmp.newFile("priv.der");
        try ( FileOutputStream out = new FileOutputStream(pub) ){ out.write(keys.getPublic().getEncoded()); }
        try ( FileOutputStream out = new FileOutputStream(priv) ){ out.write(keys.getPrivate().getEncoded()); }
        Properties props = new Properties();
        props.setProperty("registered", "NO");
        props.setProperty("first_name", "Ada");
        File in = tmp.newFile("license.properties");
        try ( FileOutputStream out = new FileOutputStream(in) ){ props.store(out, null); }

        // The public key encrypts, so only the holder of the private key can read the result, as
        // the LicenseManager check below shows.
        LicenseServer.main(new String[]{"encrypt", pub.getPath(), in.getPath()});

        LicenseManager m = new LicenseManager();
        m.loadPrivateKey(priv);
        m.loadData(new File(in.getPath()+".enc"));
        assertEquals(props, m.getData());

        // data past one RSA block is refused, not written as an empty licence
        props.setProperty("address", new String(new char[300]).replace('\0', 'x'));
        // Adding 300 characters makes the stored file larger than the 256 bytes of a 2048-bit
        // key's single block.
        File big = tmp.newFile("big.properties");
        try ( FileOutputStream out = new FileOutputStream(big) ){ props.store(out, null); }
        try {
            LicenseServer.main(new String[]{"encrypt", pub.getPath(), big.getPath()});
            fail("The data is too large for the key");
        } catch ( java.io.IOException ex ){}
        // The output name is built the same way as in the first half: the input path plus ".enc".
        assertFalse(new File(big.getPath()+".enc").exists());
    }
}
