/*
 * Builds an SSLSocketFactory from fluent settings. Callers start with init, may add client key
 * files, the protocol name and a trust source, then call build. build turns each key file into a
 * private key and certificate in an in-memory keystore, picks a trust manager from the current
 * certificate provider, and initialises an SSLContext with both. The trust source methods
 * overwrite each other, so the last one called decides. All failures reach the caller as
 * BuildError or its IncorrectPasswordException subclass.
 */
package t3.utils.ssl;

import ch.ethz.ssh2.crypto.PEMDecoder;
import ch.ethz.ssh2.crypto.PEMDecryptException;
import ch.ethz.ssh2.signature.DSAPrivateKey;
import ch.ethz.ssh2.signature.RSAPrivateKey;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.ssl.CertificateProvider.AbstractCertificateProvider;
import t3.utils.ssl.CertificateProvider.CertificateProviderFactory;
import t3.utils.ssl.CertificateProvider.FromFileCertificateProvider;

/**
 * Builder (though not using Capability Interfaces) for the construction of a SSLSocketFactory.
 */
@SuppressWarnings("unused")
public class SSLSocketFactoryBuilder {

    /**
     * Passed to CertificateDetectingTrustManager; it receives the anchor certificate after each
     * successful server validation.
     */
    private Consumer<Certificate> certificateConsumer = null;

    /**
     * Each pair is a PEM file path and an optional passphrase; null means an empty passphrase.
     */
    private List<Pair<String /* filename */, char[] /* passphrase */>> keyPaths = new ArrayList<>(2);

    /**
     * Passed to SSLContext.getInstance; an unknown name ends in NoSuchAlgorithmException and then
     * BuildError.
     */
    private String sslContextProtocol = "SSL";
    private AbstractCertificateProvider certificateProvider;
    private CertificateUsagePreference certificateUsagePreference;

    private SSLSocketFactoryBuilder() {
        certificateUsagePreference = CertificateUsagePreference.DEFAULT;
        // Trust is chosen by the provider, not the preference. A default builder therefore
        // validates against OS certificates even though its preference is ACCEPT_ANY.
        certificateProvider = CertificateProviderFactory.getOSCertificateProvider();
    }

    public static SSLSocketFactoryBuilder init() {
        return new SSLSocketFactoryBuilder();
    }

    public SSLSocketFactoryBuilder withCertificateReporter(Consumer<Certificate> certificateReporter) {
        this.certificateConsumer = certificateReporter;
        return this;
    }

    /**
     * Adds a key to the keystore used by the built factory.
     * @param path a file that contains an X.509 certificate and its private key (PEM format)
     * @return this for fluid construction calls.
     */
    public SSLSocketFactoryBuilder withKey(String path) {
        // Adding the same path twice stores one keystore entry, because the path is used as the
        // alias and the later entry replaces the earlier one.
        keyPaths.add(new Pair<>(path, null));
        return this;
    }

    /**
     * Adds a key to the keystore used by the built factory.
     * @param path a file that contains an X.509 certificate and its private key (PEM format)
     * @param privateKeyPassphrase Passphrase used to decrypt the PEM file. If null, a password without content will be used.
     * @return this for fluid construction calls
     */
    public SSLSocketFactoryBuilder withKey(String path, char[] privateKeyPassphrase) {
        keyPaths.add(new Pair<>(path, privateKeyPassphrase));
        return this;
    }

    public SSLSocketFactoryBuilder withSSLProtocol(String protocol) {
        this.sslContextProtocol = protocol;
        return this;
    }

    public SSLSocketFactoryBuilder acceptSelfSignedCertificates() {
        this.certificateUsagePreference = CertificateUsagePreference.ACCEPT_ANY;
        // A null provider is what makes build use CarelessTrustManager.
        this.certificateProvider = null;
        return this;
    }

    public SSLSocketFactoryBuilder useOSCertificates() {
        this.certificateUsagePreference = CertificateUsagePreference.FROM_OS;
        this.certificateProvider = CertificateProviderFactory.getOSCertificateProvider();
        return this;
    }

    /**
     * The files are only read when build runs, so a missing file surfaces there.
     */
    public SSLSocketFactoryBuilder useCertificateFiles(String ... files) {
        this.certificateUsagePreference = CertificateUsagePreference.FROM_FILE;
        this.certificateProvider = new FromFileCertificateProvider(files);
        return this;
    }

    /**
     * Inner, non-static exception tied to a builder instance.
     */
    public class BuildError extends Exception {
        public BuildError(String message) {
            super(message);
        }

        public BuildError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public class IncorrectPasswordException extends BuildError {
        public IncorrectPasswordException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public SSLSocketFactory build()
            throws BuildError
    {
        try {
            // With no keys added, the empty array means no client certificate is offered.
            KeyManager[] km = new KeyManager[0];

            if (keyPaths.size() > 0) {
                KeyStore ksKeys = KeyStore.getInstance("JKS");
                // The keystore and every key entry use the same empty password as kmf.init below;
                // if they differed, the key manager could not recover the keys.
                ksKeys.load(null, "".toCharArray());

                // Add all the configured keys to the keystore
                for (Pair<String /* path */, char[] /* passphrase */> keyPathEntry : keyPaths) {

                    // The file is read twice: here only its first certificate is parsed, and below
                    // its private key is decoded, so each key file must contain both.
                    Certificate certificate = CertificateFactory.getInstance("X509").generateCertificate(
                            Files.newInputStream(Paths.get(keyPathEntry.getFirst()), StandardOpenOption.READ)
                    );

                    Object pem = PEMDecoder.decode(
                            new String(Files.readAllBytes(Paths.get(keyPathEntry.getFirst()))).toCharArray(),
                            keyPathEntry.getSecond() == null ? "" : new String(keyPathEntry.getSecond())
                    );

                    PrivateKey privateKey = null;

                    // RSA keys are rebuilt from modulus and private exponent only; DSA keys from
                    // x, p, q and g.
                    if (pem instanceof RSAPrivateKey) {
                        RSAPrivateKey pk = (RSAPrivateKey)pem;
                        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(pk.getN(), pk.getD()));
                    }
                    else if (pem instanceof DSAPrivateKey) {
                        DSAPrivateKey pk = (DSAPrivateKey)pem;
                        privateKey = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(pk.getX(), pk.getP(), pk.getQ(), pk.getG()));
                    }
                    else {
                        Logger.error("Unsupported key found: {0}", pem);
                        // Other key types fall through to the general handler and become
                        // BuildError.
                        throw new Exception("Unsupported Private Key format");
                    }

                    ksKeys.setKeyEntry(
                            keyPathEntry.getFirst(),
                            privateKey,
                            "".toCharArray(),
                            new Certificate[] { certificate} );
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ksKeys, "".toCharArray());
                km = kmf.getKeyManagers();
            }

            // A null provider is accepted only when the preference is ACCEPT_ANY.
            if ( certificateProvider == null && certificateUsagePreference != CertificateUsagePreference.ACCEPT_ANY) {
                Logger.error("Certificate provider is null while factory is configured to NOT accept self-signed");
                throw new Exception("Invalid certificate provider configuration");
            }

            TrustManager[] tm = null;

            if ( certificateProvider == null ) {
                tm = new TrustManager[]{new CarelessTrustManager()};
            }
            else {
                List<Certificate> certificates = certificateProvider.getCertificates();

                // An empty trust list is rejected. This BuildError is caught by the general
                // handler below and rewrapped, so callers find it as the cause.
                if (certificates.isEmpty()) {
                    throw new BuildError("No certificates found");
                }

                tm = new TrustManager[]{new CertificateDetectingTrustManager(certificates, certificateConsumer)};
            }

            SSLContext context = SSLContext.getInstance(sslContextProtocol);

            // A fresh SecureRandom seeds the context; km may be empty and tm always holds one
            // trust manager.
            context.init(km, tm, new SecureRandom());

            return context.getSocketFactory();
        } catch (KeyManagementException e) {
            Logger.error(e, "No SSL algorithm support.");
            throw new BuildError("Failed to setup the SSL protocol infrastructure.", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e, "Exception when setting up the naive key management.");
            throw new BuildError("Failed to setup the SSL protocol infrastructure.", e);
        } catch (PEMDecryptException e) {
            Logger.error(e, "Failed to decrypt the PEM");
            // Matched on the decoder's message text; either way the caller gets
            // IncorrectPasswordException, and only the message differs.
            if (e.getMessage().contains("did you specify the correct password")) {
                throw new IncorrectPasswordException("Failed to decrypt the certificate. Did you specify the correct password?", e);
            }
            else {
                throw new IncorrectPasswordException(e.getMessage(), e);
            }
        } catch (AbstractCertificateProvider.ProviderError ex) {
            Logger.error(ex, "Error getting certificates");
            throw new BuildError("Failed to get certificates", ex);
        }
        catch (Exception e) {
            Logger.error(e, "Exception when setting up the SSLSocketFactory.");
            throw new BuildError("Failed to setup the SSL protocol infrastructure.", e);
        }
    }
}
