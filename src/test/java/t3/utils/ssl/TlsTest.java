/*
 * Makes two self-signed RSA certificates with the JDK's keytool under target/tls. The one named
 * server is served from a loopback TLS socket that writes one greeting line on each connection,
 * and client factories built by SSLSocketFactoryBuilder are tried against it. A factory trusting
 * server.pem gets the greeting and reports the certificate it saw, and a factory that accepts
 * self-signed certificates also gets through. A factory trusting only stranger.pem fails the
 * handshake, and a missing certificate file fails at build time. The server socket is a shared
 * static opened in BeforeAll and closed in AfterAll.
 */
package t3.utils.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The TLS socket factory against a TLS server made here, on loopback. */
class TlsTest {

    private static final Path DIR = Paths.get("target/tls").toAbsolutePath();
    private static SSLServerSocket server;

    /** A self-signed certificate made with keytool, as a keystore and as a PEM file. */
    private static void makeCertificate(String name) throws Exception {
        // keytool is taken from the JDK running the tests, so no separate install on the path is
        // needed.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Path store = DIR.resolve(name + ".p12");
        // The old store is deleted first because genkeypair refuses an alias already present,
        // which would fail every run after the first.
        Files.deleteIfExists(store);
        run(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "changeit");
        // The -rfc option writes the certificate as PEM text, the form the client factory reads.
        run(keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", store.toString(), "-storepass", "changeit",
                "-file", DIR.resolve(name + ".pem").toString());
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(DIR);
        makeCertificate("server");
        makeCertificate("stranger");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("server.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random mean the defaults; the server only presents its
        // own key.
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                // The handshake runs on the first write; when a client rejects the certificate,
                // the write throws, the exception is caught and the loop keeps accepting.
                try (SSLSocket client = (SSLSocket) server.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("secure hello\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception refusedOrClosed) {
                    // a refused handshake or the end of the test
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    private static String greet(SSLSocketFactory factory) throws Exception {
        try (SSLSocket socket = (SSLSocket) factory.createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            // The handshake is started explicitly, so a trust failure surfaces here as an
            // SSLException rather than during readLine.
            socket.startHandshake();
            return in.readLine();
        }
    }

    @Test
    void trustedFileAcceptAnyAndRefusedStranger() throws Exception {
        List<X509Certificate> reported = new ArrayList<>();
        SSLSocketFactory trusting = SSLSocketFactoryBuilder.init()
                .useCertificateFiles(DIR.resolve("server.pem").toString())
                .withCertificateReporter(c -> reported.add((X509Certificate) c))
                .build();
        assertEquals("secure hello", greet(trusting));
        // The reporter has collected the certificate the server sent; its subject's CN is the
        // localhost given to keytool.
        assertEquals("localhost", CertificateTools.extractCNFromSubject(reported.get(0).getSubjectX500Principal().getName()));
        // The CN is found even when it is not the first attribute of the name.
        assertEquals("db1", CertificateTools.extractCNFromSubject("O=Acme,CN=db1,C=DE"));

        assertEquals("secure hello", greet(SSLSocketFactoryBuilder.init().acceptSelfSignedCertificates().build()));

        SSLSocketFactory stranger = SSLSocketFactoryBuilder.init().useCertificateFiles(DIR.resolve("stranger.pem").toString()).build();
        assertThrows(SSLException.class, () -> greet(stranger));
        // A missing certificate file fails when the factory is built, not when it connects.
        assertThrows(SSLSocketFactoryBuilder.BuildError.class,
                () -> SSLSocketFactoryBuilder.init().useCertificateFiles(DIR.resolve("missing.pem").toString()).build());
    }
}
