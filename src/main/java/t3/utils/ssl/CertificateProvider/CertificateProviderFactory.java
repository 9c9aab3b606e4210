package t3.utils.ssl.CertificateProvider;

import t3.utils.OperatingSystem;

public class CertificateProviderFactory {
    /**
     * Returns shared singletons. Any system that is neither Mac nor Windows falls through to the
     * Linux file provider.
     */
    public static AbstractCertificateProvider getOSCertificateProvider() {
        if ( OperatingSystem.isMac() ) {
            return MacOSXCertificateProvider.INSTANCE;
        }
        else if (OperatingSystem.isWindows()) {
            return WindowsCertificateProvider.INSTANCE;
        }
        else {
            // Linux/Unix seem to store the certificates in a file
            // Not entirely sure about other Unixes, but we'll use
            // Linux' as an example and hope it works for others.
            return LinuxCertificateProvider.INSTANCE;
        }
    }
}
