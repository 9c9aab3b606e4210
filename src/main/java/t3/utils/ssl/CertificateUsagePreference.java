package t3.utils.ssl;

/**
 * Describes the behaviour of the SSLSocketFactory with regards to accepting
 * self-signed certificates etc.
 */
public enum CertificateUsagePreference {

    /**
     * SSLSocketFactory is configured to accept any server certificate.
     *
     * Note: client certificates etc should be configured if desired.
     */
    ACCEPT_ANY("RootCACert:accept_any"),

    /**
     * The SSLSocketFactory is configured to use certificates from some file(s). These files can be public keys in
     * the form of arbitrary certificates (but intended for trusted CA's such as Let's Encrypt) or CA Certificates such
     * as from self-signed OpenVPN applications.
     */
    FROM_FILE("RootCACert:from_file"),

    /**
     * The SSLSocketFactory is configured to use certificates from keys that are stored in the OS trust store.
     */
    FROM_OS("RootCACert:from_os");

    public static final CertificateUsagePreference DEFAULT = ACCEPT_ANY;
    /**
     * toString() returns this value and fromString() matches it, so changing it stops stored
     * values from being recognised.
     */
    private final String serializationString;

    CertificateUsagePreference(String serializationString) {
        this.serializationString = serializationString;
    }

    @Override
    public String toString() {
        return serializationString;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown string yields DEFAULT (ACCEPT_ANY)
     * rather than an error.
     */
    public static CertificateUsagePreference fromString(String serializationString) {
        for ( CertificateUsagePreference config : values() ) {
            if ( config.serializationString.equals(serializationString) ) {
                return config;
            }
        }

        return DEFAULT;
    }
}
