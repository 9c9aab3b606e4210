package t3.utils.ssh;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.crypto.PEMDecryptException;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.FileHelpers;
import t3.utils.connman.ConnectionInfo;
import t3.utils.ssh.extensions.PuTTYKey;

/**
 * SSH session with local port forwarding.
 */
public class Session {

  private static final ReferenceQueue<Session> queue = new ReferenceQueue<Session>();
  /**
   * NUM is a sequence number used only to tell sessions apart in toString and logs.
   */
  private static int COUNT = 0;
  private final int NUM;

  private Session() {
    NUM = COUNT++;
    // Setting the DEBUG.SSH system property to "true" enables the library's static logging flag,
    // which affects all connections.
    if (Boolean.getBoolean("DEBUG.SSH")) {
      ch.ethz.ssh2.log.Logger.enabled = true;
    }
    Logger.debug("SSH: {0} --> NEW", this);
  }

  /**
   * The Ganymed Connection.
   *
   * @return the Ganymed connection
   */
  public Connection getGanymedConnection() {
    return ganymedConnection;
  }

  /**
   * Gets the port through which a connection to (remote) host and port will be forwarded to.
   *
   * @param host the remote database host name or ip address
   * @param port the remote database port
   * @return the local port forwarded to the remote host and port
   * @throws SshException in case of some ssh problem
   */
  public int getPortForwarding(String host, int port) throws SshException {
    // For example, host "localhost" and port 27017 give "localhost:27017".
    final String key = String.format("%s:%d", host, port);
    try {
      // Check and create happen under one lock, so two callers for the same key don't open two
      // forwarders.
      synchronized (knownForwarders) {
        if (knownForwarders.containsKey(key)) {
          LocalPortForwarder localPortForwarder = knownForwarders.get(key);
          if (null != localPortForwarder) {
            return localPortForwarder.getLocalSocketAddress().getPort(); //  existing localPort for this database
          } else {
            knownForwarders.remove(key);
          }
        }
        // Local port 0 lets the OS pick a free port. The chosen port is then read back from the
        // socket address.
        LocalPortForwarder newLocalPortForwarder = ganymedConnection.createLocalPortForwarder(0, host, port);
        knownForwarders.put(key, newLocalPortForwarder);
        return newLocalPortForwarder.getLocalSocketAddress().getPort();
      }
    } catch (IOException e) {
      Logger.error(e, "Failed to create the SSH tunnel. {}", e.getMessage());
      final String message = String.format("Failed to create the SSH tunnel to %s:%d via %s:%d", host, port, ganymedConnection.getHostname(), ganymedConnection.getPort());
      final SshException se = new SshException(message);
      se.initCause(e);
      throw se;
    } catch (Exception ex) {
      Logger.error(ex, "SSH. Unexpected exception.");
      final SshException se = new SshException("Failed to connect to the SSH Server.");
      se.initCause(ex);
      throw se;
    }
  }

  /**
   * Check if this session has been opened correctly
   *
   * @return true if this session is opened correctly
   */
  public boolean isOpen() {
    if (null == ganymedConnection) {
      return false;
    }
    try {
      ganymedConnection.getConnectionInfo();
      return true;
    } catch (IOException e) {
      // An IOException from the library is taken to mean the connection is no longer usable.
      return false;
    }
  }

  /**
   * Close the SSH connection.
   */
  public void close() {
    // A second close() returns here, because the connection field is nulled below.
    if (null == ganymedConnection) {
      return;
    }
    Logger.debug("SSH: {0} --> CLOSE", this);

    try {
      synchronized (knownForwarders) {
        for (LocalPortForwarder forwarder : knownForwarders.values()) {
          try {
            forwarder.close();
          } catch (IOException e) {
            // Failures are logged and skipped, so the remaining forwarders and the connection
            // still get closed.
            Logger.error(e, "Failed to close a LocalPortForwarder. Don't care, closing entire connection anyway");
          }
        }
        knownForwarders.clear();
      }
    } finally {
      // In finally, so the connection closes even if the forwarder loop throws unchecked.
      ganymedConnection.close();
      ganymedConnection = null;
    }

  }

  // keyed by [host:port] e.g. [localhost:27017]
  private final Map<String, LocalPortForwarder> knownForwarders = Collections.synchronizedMap(new HashMap<String, LocalPortForwarder>());
  private Connection ganymedConnection;

  @Override
  public String toString() {
    return "SSH Session[" + NUM + "] FwdPorts: " + knownForwarders.keySet();
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      Logger.debug("SSH: DEALLOCATING {0}", this);
      close();
    } finally {
      super.finalize();
    }
  }


  /**
   * Factory method: open an SSH connection.
   *
   * @param connectionInfo an instance of ConnectionInfo
   * @return a new instance of Session or null (if ssh tunnel is not required)
   * @throws SshException tunnel creation failed
   */
  public static Session create(ConnectionInfo connectionInfo) throws SshException {
    // Callers must handle null. Cache.get stores a reference to null in this case and recreates it
    // on every call.
    if (!connectionInfo.isUseSSH()) {
      return null; // no ssh required
    }

    Connection newConnection = null;
    boolean isAuthenticated = true;

    char[] sshPasswordChars = null;
    char[] sshPrivateKeyPasswordChars = null;
    char[] privateKeyChars = null;

    try {
      int sshPort = connectionInfo.getSshPort();
      newConnection = new Connection(connectionInfo.getSshAddress(), sshPort, "3TSoftwareLabs-SSH");

      // Connect and key-exchange timeouts of 30000 ms each. A timeout surfaces as the
      // SocketTimeoutException handled below.
      newConnection.connect(null, 30000, 30000);

      switch (connectionInfo.getSshAuthMode()) {
        case PASSWORD:
          sshPasswordChars = connectionInfo.getSSHPassword();
          isAuthenticated = newConnection.authenticateWithPassword(connectionInfo.getSshUserName(), new String(sshPasswordChars));
          break;

        case PRIVATE_KEY:
          // An empty passphrase is used for keys without one.
          sshPrivateKeyPasswordChars = new char[0];
          if (connectionInfo.isUseSshPrivateKeyPassword()) {
            sshPrivateKeyPasswordChars = connectionInfo.getSshPrivateKeyPassword();
          }
          // "~" is expanded, and the file is read with the platform default charset.
          String privateKey = Files.toString(new File(FileHelpers.resolveTilde(connectionInfo.getSshPrivateKeyPath())), Charset.defaultCharset());
          if (PuTTYKey.isPuTTYKeyFile(new StringReader(privateKey))) {
            // PuTTY keys are converted to OpenSSH form before being passed to the library.
            PuTTYKey puttyKey = new PuTTYKey(new StringReader(privateKey), new String(sshPrivateKeyPasswordChars));
            privateKeyChars = puttyKey.toOpenSSH();
          }
          else{
            privateKeyChars=privateKey.toCharArray();
          }
          isAuthenticated = newConnection.authenticateWithPublicKey(connectionInfo.getSshUserName(), privateKeyChars, new String(sshPrivateKeyPasswordChars));
          break;
      }
    } catch (NumberFormatException nfe) {
      Logger.error(nfe, "SSH. Failed to convert the provided SSH port to a number.");
      if (null != newConnection) newConnection.close();
      final SshException se = new SshException("The provided SSH port number is invalid.");
      se.initCause(nfe);
      throw se;
    } catch (SshException se) {
      Logger.error(se, "SSH. Most likely issues with the PuTTY key conversion.");
      if (null != newConnection) newConnection.close();
      throw se;
    } catch (SocketTimeoutException e) {
      Logger.error(e, "SSH. Timeout");
      if (null != newConnection) newConnection.close();
      final SshException se = new SshException("Timeout. " + e.getMessage());
      se.initCause(e);
      throw se;
    } catch (IOException e) {
      Logger.error(e, "SSH. IOException");
      if (null != newConnection) newConnection.close();
      String message = "Failed to connect to the SSH server. " + e.getMessage();
      // A PEMDecryptException cause, e.g. a wrong key passphrase, adds its own message.
      if ((e.getCause() != null) && (e.getCause() instanceof PEMDecryptException))
        message += " " + e.getCause().getMessage();
      final SshException se = new SshException(message);
      se.initCause(e);
      throw se;
    } catch (Exception ex) {
      Logger.error(ex, "SSH. Unexpected exception.");
      if (null != newConnection) newConnection.close();
      final SshException se = new SshException("Failed to connect to the SSH Server.");
      se.initCause(ex);
      throw se;
    } finally {
      // Secret arrays are overwritten with spaces on success and failure alike. The String copies
      // made for the library calls are not wiped.
      if (null != sshPasswordChars) {
        java.util.Arrays.fill(sshPasswordChars, ' ');
      }
      if (null != privateKeyChars) {
        java.util.Arrays.fill(privateKeyChars, ' ');
      }
      if (null != sshPrivateKeyPasswordChars) {
        java.util.Arrays.fill(sshPrivateKeyPasswordChars, ' ');
      }
    }

    // Connected but rejected, so the socket is closed before failing.
    if (false == isAuthenticated) {
      if (null != newConnection) newConnection.close();
      final SshException se = new SshException("Authentication failed.");
      throw se;
    }

    // make this connection the session for the MongoDB connection
    Session newSession = new Session();
    newSession.ganymedConnection = newConnection;

    return newSession;
  }

  /**
   * All methods are static here.
   */
  public static class Cache {

    /**
     * Weak references keep the cache from holding sessions alive. Once one is collected, its
     * finalize closes the connection.
     */
    private static final Map<String, WeakReference<Session>> cachedSessions = Collections.synchronizedMap(new HashMap<String, WeakReference<Session>>());

    /**
     * Close the SSH Session associated with a valid connection info.
     *
     * @param connectionInfo a valid instance of ConnectionInfo
     */
    public static void close(ConnectionInfo connectionInfo) {
      if (null == connectionInfo) {
        return;
      }
      synchronized (cachedSessions) {
        // Removed before closing, so a later get() creates a fresh session.
        final java.lang.ref.WeakReference<Session> reference = cachedSessions.remove(connectionInfo.getSSHSessionHashKey());
        if (null != reference) {
          final Session session = reference.get();
          if (null != session) {
            session.close();
          }
        }
      }
    }

    public static void forget(Session session) {
      synchronized (cachedSessions) {
        // Compares by identity and removes every entry pointing to this session.
        cachedSessions.values().removeIf(ref -> ref.get() == session);
      }
    }


    /**
     * Returns an open session, may be a new session or a cached existing one.
     *
     * @param connectionInfo is the settings containing the enabled tunneling settings
     * @return an open session, cached for later calls
     * @throws t3.utils.ssh.SshException when something goes wrong during SSH handshake
     */
    public static Session get(ConnectionInfo connectionInfo) throws SshException {

      final String hashKey = connectionInfo.getSSHSessionHashKey();
      // Lookup and creation share one lock, so concurrent callers with the same key share one
      // session. Other callers wait during the SSH handshake.
      synchronized (cachedSessions) {

        // try to use existing session
        if (cachedSessions.containsKey(hashKey)) {
          // A collected or closed session is dropped and replaced below.
          final Session knownSession = cachedSessions.get(hashKey).get();
          if (null != knownSession && knownSession.isOpen()) {
            return knownSession;
          } else {
            cachedSessions.remove(hashKey);
          }
        }

        // create new session, storing it, with a weak reference, in the cache
        final Session session = create(connectionInfo);
        cachedSessions.put(hashKey, new WeakReference<Session>(session, queue));
        return session;
      }
    }


    /**
     * Returns true if cached session exists for the specified connectionInfo,
     * never opens a new connection.
     *
     * @param connectionInfo a valid instance of ConnectionInfo
     */
    public static boolean exists(ConnectionInfo connectionInfo) {
      final String hashKey = connectionInfo.getSSHSessionHashKey();
      synchronized (cachedSessions) {

        // try to use existing session
        if (cachedSessions.containsKey(hashKey)) {
          final Session knownSession = cachedSessions.get(hashKey).get();
          // Unlike get(), stale entries are left in place.
          return null != knownSession && knownSession.isOpen();
        }

        return false;
      }
    }


    private Cache() {
    }
  }
}
