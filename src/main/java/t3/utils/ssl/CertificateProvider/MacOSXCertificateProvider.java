/*
 * Reads trusted certificates from the macOS keychain through the Apple provider's KeychainStore
 * keystore. getCertificates loads the store with no input stream or password, then collects one
 * certificate per alias through the base class helper. A missing provider and any other keystore
 * failure are reported as separate ProviderError messages.
 */
package t3.utils.ssl.CertificateProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

/**
 * This broker/adapter gets certificates from OSX KeyStore
 */
public class MacOSXCertificateProvider
    extends AbstractCertificateProvider
{

    /**
     * Shared instance returned by the OS provider factory; the class keeps no state between calls.
     */
    public static final MacOSXCertificateProvider INSTANCE = new MacOSXCertificateProvider();

    @Override
    public List<Certificate> getCertificates()
        throws ProviderError
    {

        List<Certificate> certificates = new ArrayList<>();

        try {
            KeyStore keyStore = KeyStore.getInstance("KeychainStore", "Apple");
            // A null stream and null password make the keystore read the keychain directly rather
            // than a file.
            keyStore.load(null, null);

            certificates.addAll(getCertificatesFromKeyStore(keyStore));
        }
        catch (NoSuchProviderException ex) {
            // Thrown when the JVM has no provider named "Apple", which gives it its own message.
            throw new ProviderError("Apple KeyStore not found", ex);
        }
        catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            throw new ProviderError("Error reading certificates from KeyStore", ex);
        }

        Logger.debug("Found %d certificates", certificates.size());

        return certificates;
    }

    /**
     * Command-line check that prints how many certificates the keychain yielded.
     */
    public static void main(String[] args)
            throws AbstractCertificateProvider.ProviderError {
        List<Certificate> certificates = INSTANCE.getCertificates();

        System.out.println("Found " + certificates.size() + " certificates");
    }
}
