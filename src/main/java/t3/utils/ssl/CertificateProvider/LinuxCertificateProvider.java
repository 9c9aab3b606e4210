package t3.utils.ssl.CertificateProvider;

import java.security.cert.Certificate;
import java.util.List;

/**
 * On Unix, presumably including Linux, the certificates are stored
 * as a PEM-file of concatenated X.509 certificates, read from
 * {@link #CertificateSourceFile}.
 */
public class LinuxCertificateProvider
    extends FromFileCertificateProvider
{
    /**
     * Shared instance returned by CertificateProviderFactory for systems that are neither Mac nor
     * Windows.
     */
    public static final LinuxCertificateProvider INSTANCE = new LinuxCertificateProvider();

    public static final String CertificateSourceFile = "/etc/ssl/certs/ca-certificates.crt";

    public LinuxCertificateProvider() {
        super(CertificateSourceFile);
    }

    /**
     * Command-line check that prints how many certificates the bundle yields, or fails with
     * ProviderError.
     */
    public static void main(String[] args)
            throws AbstractCertificateProvider.ProviderError {
        List<Certificate> certificates = INSTANCE.getCertificates();

        System.out.println("Found " + certificates.size() + " certificates");
    }
}
