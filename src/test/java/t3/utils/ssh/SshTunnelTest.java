/*
 * Starts a real sshd on a free loopback port through a script in the test resources, plus a plain
 * loopback server that writes one greeting line to each client. Sessions then forward a local port
 * over SSH to that server and read the line back. The ports and the server socket are static and
 * are set up once in BeforeAll. AfterAll closes the greeter and kills sshd using the pid file
 * under target/sshd. One test logs in with a password, an OpenSSH key and a passphrase-protected
 * PuTTY key, and expects a wrong password to fail. The other checks that PuTTY keys convert to the
 * same OpenSSH keys and that a wrong passphrase or an altered MAC line is refused.
 */
package t3.utils.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.ethz.ssh2.crypto.PEMDecoder;
import ch.ethz.ssh2.signature.DSAPrivateKey;
import ch.ethz.ssh2.signature.RSAPrivateKey;
import t3.utils.connman.ConnectionInfo;
import t3.utils.ssh.extensions.PuTTYKey;

/** SSH tunnels to a real OpenSSH server on loopback, with a password, an OpenSSH key and a PuTTY key. */
class SshTunnelTest {

    private static final Path KEYS = Paths.get("src/test/resources/t3/utils/ssh").toAbsolutePath();
    private static final String USER = "t3sshtest";
    private static final String PASSWORD = "t3-ssh-pass";
    private static Path sshdDir;
    private static int sshPort;
    private static ServerSocket service;

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before returning so
     * sshd can bind that port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startServers() throws Exception {
        sshdDir = Paths.get("target/sshd").toAbsolutePath();
        sshPort = freePort();
        // The script gets the state directory, the port, the user, the password and the RSA key
        // file, and must exit with 0.
        Process start = new ProcessBuilder("bash", KEYS.resolve("start-sshd.sh").toString(), sshdDir.toString(),
                String.valueOf(sshPort), USER, PASSWORD, KEYS.resolve("id_rsa").toString()).inheritIO().start();
        assertEquals(0, start.waitFor());
        // The script may return before sshd listens, so a connect is tried every 100 ms for up to
        // 10 s, and the first one that succeeds ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), sshPort)) {
                break;
            } catch (Exception notYet) {
                assertTrue(System.currentTimeMillis() < end, "sshd did not start");
                Thread.sleep(100);
            }
        }

        // the loopback service the tunnel forwards to: greets each client
        service = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread greeter = new Thread(() -> {
            // After service is closed, accept throws; the exception is caught and the loop then
            // sees isClosed and ends.
            while (!service.isClosed()) {
                try (Socket client = service.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("hello through the tunnel\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                    // the test is over
                }
            }
        });
        // As a daemon thread, the greeter does not keep the JVM alive after the tests.
        greeter.setDaemon(true);
        greeter.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        if (service != null) {
            service.close();
        }
        Path pid = sshdDir.resolve("sshd.pid");
        if (Files.exists(pid)) {
            // The pid file's first line, trimmed, is passed to kill, which is awaited so sshd is
            // signalled before the run ends.
            new ProcessBuilder("kill", Files.readAllLines(pid).get(0).trim()).start().waitFor();
        }
    }

    /**
     * Builds the SSH settings every login shares: loopback address, the test port and user, plus
     * the chosen auth mode; secrets are added by each caller.
     */
    private static ConnectionInfo info(ConnectionInfo.SSH_AUTH_MODES mode) {
        ConnectionInfo info = new ConnectionInfo();
        info.setUseSSH(true);
        info.setSshAddress("127.0.0.1");
        info.setSshPort(sshPort);
        info.setSshUserName(USER);
        info.setSshAuthMode(mode);
        return info;
    }

    private static String readThroughTunnel(ConnectionInfo info) throws Exception {
        Session session = Session.create(info);
        try {
            // Asks for a local port forwarded to the greeter; a socket on that local port should
            // receive the greeter's line through SSH.
            int localPort = session.getPortForwarding("127.0.0.1", service.getLocalPort());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), localPort);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
                return in.readLine();
            }
        } finally {
            // The session is closed even when reading fails, so each call leaves no tunnel behind.
            session.close();
        }
    }

    @Test
    void tunnelsOpenWithPasswordOpenSshKeyAndPuttyKey() throws Exception {
        ConnectionInfo withPassword = info(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
        withPassword.setSshPassword(PASSWORD.toCharArray(), true);
        assertEquals("hello through the tunnel", readThroughTunnel(withPassword));

        ConnectionInfo withKey = info(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
        withKey.setSshPrivateKeyPath(KEYS.resolve("id_rsa").toString());
        assertEquals("hello through the tunnel", readThroughTunnel(withKey));

        ConnectionInfo withPutty = info(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
        withPutty.setSshPrivateKeyPath(KEYS.resolve("id_rsa.ppk").toString());
        // The PuTTY key file is protected, so the passphrase is switched on and set before logging
        // in.
        withPutty.setUseSshPrivateKeyPassword(true);
        withPutty.setSshPrivateKeyPassword("secret".toCharArray(), true);
        assertEquals("hello through the tunnel", readThroughTunnel(withPutty));

        ConnectionInfo wrongPassword = info(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
        wrongPassword.setSshPassword("nope".toCharArray(), true);
        // A refused login fails inside Session.create itself, before any forwarding is requested.
        assertThrows(SshException.class, () -> Session.create(wrongPassword));
    }

    @Test
    void puttyKeysBecomeTheSameOpenSshKeysAndAWrongPassphraseIsRefused() throws Exception {
        String ppk = new String(Files.readAllBytes(KEYS.resolve("id_rsa.ppk")), StandardCharsets.US_ASCII);
        String pem = new String(Files.readAllBytes(KEYS.resolve("id_rsa")), StandardCharsets.US_ASCII);
        // Detection works on the text content, so the OpenSSH PEM file is rejected.
        assertTrue(PuTTYKey.isPuTTYKeyFile(new StringReader(ppk)));
        assertFalse(PuTTYKey.isPuTTYKeyFile(new StringReader(pem)));

        // The converted PuTTY key, decoded as PEM, matches the OpenSSH key on modulus N and
        // private exponent D, so both files hold the same RSA key.
        RSAPrivateKey fromPutty = (RSAPrivateKey) PEMDecoder.decode(new PuTTYKey(new StringReader(ppk), "secret").toOpenSSH(), null);
        RSAPrivateKey fromOpenSsh = (RSAPrivateKey) PEMDecoder.decode(pem.toCharArray(), null);
        assertEquals(fromOpenSsh.getN(), fromPutty.getN());
        assertEquals(fromOpenSsh.getD(), fromPutty.getD());

        String dsa = new String(Files.readAllBytes(KEYS.resolve("id_dsa.ppk")), StandardCharsets.US_ASCII);
        // The DSA file needs no passphrase; g to the power x mod p equals y only when the
        // converted private and public parts belong together.
        DSAPrivateKey dsaKey = (DSAPrivateKey) PEMDecoder.decode(new PuTTYKey(new StringReader(dsa), null).toOpenSSH(), null);
        assertEquals(dsaKey.getG().modPow(dsaKey.getX(), dsaKey.getP()), dsaKey.getY());

        // A wrong passphrase fails in the constructor, before any conversion.
        assertThrows(SshException.class, () -> new PuTTYKey(new StringReader(ppk), "wrong"));
        // Inserting 00 right after the label changes the stored MAC, so the key is refused even
        // with the right passphrase.
        assertThrows(SshException.class, () -> new PuTTYKey(new StringReader(ppk.replace("Private-MAC: ", "Private-MAC: 00")), "secret"));
    }
}
