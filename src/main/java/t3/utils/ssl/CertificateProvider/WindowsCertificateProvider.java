/*
 * Collects trusted certificates from the Windows certificate stores through the Windows-ROOT and
 * Windows-MY keystore types. getCertificates loads each store with no stream or password and
 * appends its certificates through the base class helper. The root store comes first in the list,
 * and a failure in either store aborts the whole call with ProviderError.
 */
package t3.utils.ssl.CertificateProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

public class WindowsCertificateProvider
    extends AbstractCertificateProvider
{

    public static final WindowsCertificateProvider INSTANCE = new WindowsCertificateProvider();

    @Override
    public List<Certificate> getCertificates()
        throws ProviderError
    {
        List<Certificate> certificates = new ArrayList<>();

        // ROOT holds the system's trusted root authorities, and MY holds the current user's
        // personal certificates.
        certificates.addAll ( getCertificatesFrom ("Windows-ROOT") );
        certificates.addAll ( getCertificatesFrom ("Windows-MY") );

        Logger.debug("Found %d certificates", certificates.size());

        return certificates;
    }

    /**
     * Loads one named keystore type and returns one certificate per alias. Any keystore, IO or
     * parsing error becomes ProviderError.
     */
    protected List<Certificate> getCertificatesFrom(String source)
        throws ProviderError
    {
        try {
            KeyStore keyStore = KeyStore.getInstance(source);
            keyStore.load(null, null);

            return getCertificatesFromKeyStore(keyStore);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            throw new ProviderError("Error reading certificates from KeyStore", ex);
        }
    }

    /**
     * Command-line check that prints the total certificate count from both stores.
     */
    public static void main(String[] args)
            throws AbstractCertificateProvider.ProviderError {
        List<Certificate> certificates = INSTANCE.getCertificates();

        System.out.println("Found " + certificates.size() + " certificates");
    }
}
