/*
 * Base type for sources of trusted certificates: each subclass implements getCertificates and
 * signals failure with ProviderError. Subclasses backed by a KeyStore load it and pass it to
 * getCertificatesFromKeyStore, which collects one certificate per alias.
 */
package t3.utils.ssl.CertificateProvider;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public abstract class AbstractCertificateProvider {

    /**
     * Declared as an inner, non-static class, so it is created through an instance of a provider
     * subclass.
     */
    public class ProviderError extends Exception {
        public ProviderError(String message) {
            super(message);
        }

        public ProviderError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public abstract List<Certificate> getCertificates()
        throws ProviderError;

    protected List<Certificate> getCertificatesFromKeyStore(KeyStore keyStore)
        throws KeyStoreException
    {
        Enumeration aliases = keyStore.aliases();

        List<Certificate> certificates = new ArrayList<>();

        while (aliases.hasMoreElements()) {
            String aliasKey = (String) aliases.nextElement();
            Certificate certificate = keyStore.getCertificate(aliasKey);

            // Aliases with no certificate return null and are skipped. For a key entry,
            // getCertificate gives the first certificate of its chain.
            if (certificate != null) {
                certificates.add(certificate);
            }
        }

        return certificates;
    }

}
