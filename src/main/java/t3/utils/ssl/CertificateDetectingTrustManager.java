/*
 * Checks a server's certificate chain with PKIX validation against a fixed list of trusted
 * certificates and reports which trusted certificate anchored it. The constructor copies the list
 * once, and every call to checkServerTrusted turns the X.509 entries of that copy into trust
 * anchors, validates the chain without revocation checks, and hands the matching anchor to the
 * optional consumer. Client chains are not examined, and the accepted-issuer list is always empty.
 */
package t3.utils.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

import org.pmw.tinylog.Logger;

/**
 * This implementation will accept any certificate chain that validates against the list of valid certificates.
 */
public class CertificateDetectingTrustManager
        implements X509TrustManager {

    /**
     * Optional callback; when null, a successful validation is simply not reported.
     */
    private Consumer<Certificate> certificateConsumer = null;
    /**
     * Overwritten by each successful checkServerTrusted with the anchor's certificate.
     */
    private Certificate accepted = null;
    private final List<Certificate> certificateList;

    public CertificateDetectingTrustManager(List<Certificate> certificates, Consumer<Certificate> certificateConsumer) {
        // Copying means later changes to the caller's list do not change which anchors are used.
        this.certificateList = new ArrayList<>(certificates);
        this.certificateConsumer = certificateConsumer;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
            throws CertificateException {
        // nothing
    }


    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
            throws CertificateException {
        // A null or empty chain is rejected before any anchors are built or validation is
        // attempted.
        if ( x509Certificates == null || x509Certificates.length == 0 ) {
            throw new CertificateException("No server certificate given");
        }

        Logger.debug("AuthType: {0}, # of certs {1}", authType, x509Certificates.length);

        // Anchors are rebuilt on every call, and entries that are not X.509 are skipped. The set
        // drops certificates that compare equal, so a duplicate in the list adds one anchor.
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for ( Certificate certificate : certificateList) {
            if ( certificate instanceof X509Certificate ) {
                trustAnchors.add(new TrustAnchor((X509Certificate) certificate, null));
            }
        }

        // PKIXParameters refuses an empty anchor set, so this case gets its own clear error first.
        if ( trustAnchors.isEmpty() ) {
            throw new CertificateException("No valid certificate found");
        }

        try {
            CertPath certPath = CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(x509Certificates));

            PKIXParameters parameters = new PKIXParameters(trustAnchors);
            // Revocation is turned off so validation needs no CRL or OCSP lookups.
            parameters.setRevocationEnabled(false);

            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)
                    CertPathValidator.getInstance("PKIX").validate(certPath, parameters);

            // The trusted certificate is the list entry that signed the chain's last certificate,
            // not the server's own leaf certificate.
            this.accepted = result.getTrustAnchor().getTrustedCert();
            if ( certificateConsumer != null ) {
                certificateConsumer.accept(accepted);
            }
        }
        catch (CertPathValidatorException e) {
            Logger.debug("Certificate chain could not be validated: {0}", e.getMessage());
            // Wrapping the failure as CertificateException makes the TLS handshake fail.
            throw new CertificateException("No valid certificate found", e);
        }
        catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            Logger.error(e, "Error. Certificate mismatch??");
            throw new CertificateException("No valid certificate found", e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
