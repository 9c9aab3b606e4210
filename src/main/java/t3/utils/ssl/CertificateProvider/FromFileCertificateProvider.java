/*
 * Reads trusted X.509 certificates from a set of files, each of which may hold several
 * certificates one after another. getCertificates opens every listed file, parses certificates
 * until the stream has no bytes left, and returns them all in one list. Any missing, unreadable or
 * unparsable file makes the whole call fail with ProviderError, so callers never get a partial
 * list.
 */
package t3.utils.ssl.CertificateProvider;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pmw.tinylog.Logger;

public class FromFileCertificateProvider extends AbstractCertificateProvider {

    /**
     * A set, so a filename given twice is read once. Its iteration order is unspecified, so the
     * order of the returned certificates may vary.
     */
    protected final Set<String> filenames = new HashSet<>();

    public FromFileCertificateProvider(String ... crtFilenames) {

        filenames.addAll(Arrays.asList(crtFilenames));

    }

    @Override
    public List<Certificate> getCertificates()
            throws ProviderError
    {
        List<Certificate> certificates = new ArrayList<>();

        for ( String file : filenames ) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);

                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                // Parses consecutive certificates while bytes remain: a bundle with three
                // concatenated PEM certificates yields three list entries.
                while ( bufferedInputStream.available() > 0 ) {
                    Certificate cert = certificateFactory.generateCertificate(bufferedInputStream);
                    certificates.add(cert);
                }
            }
            catch (FileNotFoundException ex) {
                throw new ProviderError("File not found: " + file, ex);
            }
            catch (CertificateException ex) {
                Logger.error(ex, "Getting CertificateFactory X.509");
                // Parsing errors are rethrown with the generic message "Error" and the original
                // exception as the cause.
                throw new ProviderError("Error", ex);
            }
            catch (IOException ex) {
                throw new ProviderError("Error reading file " + file, ex);
            }
        }

        Logger.debug("Found {0} certificates", certificates.size());

        return certificates;
    }

    /**
     * The added file is only read on the next getCertificates call.
     */
    public void addFile(String filename) { filenames.add(filename); }
}
