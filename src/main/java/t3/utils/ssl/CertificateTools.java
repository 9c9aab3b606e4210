package t3.utils.ssl;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;

import sun.security.x509.RDN;
import sun.security.x509.X500Name;

public class CertificateTools {

    /**
     * Only X500Name subjects get the reversed form. Any other Principal returns its getName()
     * unchanged.
     */
    public static String getSubjectInMongoDBStyle(X509Certificate certificate) {
        Principal principal = certificate.getSubjectDN();

        if (principal instanceof X500Name) {
            X500Name         principalX = (X500Name)principal;

            // the order of the RDNs is reversed
            List<RDN>        rdns       = ((X500Name) principal).rdns();

            return constructSubjectInMongoDBStyle(rdns);
        }
        else {
            // fall-back to a non-mongodb style
            return principal.getName();
        }

    }

    /**
     * Returns only the Common Name of the specified subject
     * @param subject the subject according to RFC2253
     * @return the common name for this subject
     */
    public static String extractCNFromSubject(String subject) {
        // Takes the text after the first "CN=" up to the next comma, e.g. "CN=host,O=Org" gives
        // "host". With no "CN=" the whole subject is returned.
        int indexCN = subject.indexOf("CN=");
        int indexComma = subject.indexOf(',', indexCN);
        if (indexComma < 0) indexComma = subject.length();

        if (indexCN > -1 && indexComma > indexCN) {
            return subject.substring(indexCN + "CN=".length(), indexComma);
        }
        else {
            return subject;
        }
    }


    /**
     * Joins the RDNs last to first with commas, so [a, b, c] becomes "c,b,a". An empty list gives
     * an empty string.
     */
    private static String constructSubjectInMongoDBStyle(List<RDN> rdns) {
        if ( rdns.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder(48);

        for (int i = rdns.size()-1; i > 0 ; --i) {
            sb.append(rdns.get(i).toString());
            sb.append(",");
        }

        sb.append(rdns.get(0).toString());
        return sb.toString();
    }
}
