/*
 * Turns one parsed RoboMongo settings map into ConnectionInfo entries, one per element of its
 * credentials list. All entries share the same name, server, port, SSH and SSL settings.
 * getSettingsPaths supplies the candidate config files, and a single instance built in the static
 * block is returned by getInstance.
 */
package t3.utils.connman;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class RoboMongoImportSource extends JSONAbstractImportSource {

  @Override
  public String getImportSourceName() {
    return "RoboMongo";
  }

  @Override
  @SuppressWarnings("unchecked")
  protected List<ConnectionInfo> fromMap(Map<String, Object> map) {
    // If a cast fails partway, the ClassCastException is logged and the entries built so far are
    // still returned.
    final List<ConnectionInfo> connectionInfos = new ArrayList();

    final String name = _getString(map, "connectionName").trim();
    final String server = _getString(map, "serverHost").trim();

    final String port = _getString(map, "serverPort").trim();
    final String defaultDatabase = _getString(map, "defaultDatabase").trim();

    final Boolean sslEnabled = _getBoolean(map, "sslEnabled");
    final String sslKeyPath = _getString(map, "sslPemKeyFile");

    final String sshHost = _getString(map, "sshHost"); // my sshAddress, default=host
    final String sshPort = _getString(map, "sshPort");
    final String sshUserName = _getString(map, "sshUserName");
    final String sshUserPassword = _getString(map, "sshUserPassword");
    final String sshPublicKey = _getString(map, "sshPublicKey");
    final String sshPrivateKey = _getString(map, "sshPrivateKey");
    final String sshPassphrase = _getString(map, "sshPassphrase");
    final Integer sshAuthMethod = _getInteger(map, "sshAuthMethod");

    try {
      // Unchecked cast: the list and its elements are only checked as they are used, so a wrongly
      // shaped value shows up as the ClassCastException caught below.
      List<Map<String, Object>> credentials = (List<Map<String, Object>>) map.get("credentials");
      for (Map<String, Object> credential : credentials) {
        final ConnectionInfo ci = new ConnectionInfo();

        // A null credential still yields an entry that carries only the shared server, SSH and SSL
        // settings.
        if (credential != null) {
          ci.setUserName(_getString(credential, "userName"));
          ci.setUserPassword(_getString(credential, "userPassword").toCharArray(), true);

          // Authentication is on when the credential says enabled, or when both a user name and a
          // non-empty password are present. For example, enabled=false with userName "admin" and
          // password "x" still gives NORMAL.
          final boolean authenticationEnabled = _getBoolean(credential, "enabled")
                  || (!ci.getUserName().isEmpty() && ci.getUserPassword() != null && ci.getUserPassword().length > 0);
          if (authenticationEnabled) {
            ci.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
          } else {
            ci.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NONE);
          }
          ci.setUserDB(_getString(credential, "databaseName"));
        }

        ci.setName(name);

        ci.setServer(server);
        ci.setPort(port);

        // SSH is on if any of host, user, password, private key or passphrase is non-empty; a port
        // or public key alone does not turn it on.
        final boolean sshEnabled = !sshHost.isEmpty() || !sshUserName.isEmpty() || !sshUserPassword.isEmpty() || !sshPrivateKey.isEmpty() || !sshPassphrase.isEmpty();
        ci.setUseSSH(sshEnabled);
        ci.setSshUserName(sshUserName);

        if (!sshUserPassword.isEmpty()) {
          ci.setSshPassword(sshUserPassword.toCharArray(), true);
        }
        if (!sshPassphrase.isEmpty()) {
          ci.setSshPrivateKeyPassword(sshPassphrase.toCharArray(), true);
          ci.setUseSshPrivateKeyPassword(true);
        } else {
          ci.setUseSshPrivateKeyPassword(false);
        }

        // An empty private key path selects password authentication; a non-empty one selects key
        // authentication and is stored as the key path.
        if (sshPrivateKey.isEmpty()) {
          ci.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
          ci.setSshPrivateKeyPath(sshPrivateKey); // Just to make sure...
        } else {
          ci.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
          ci.setSshPrivateKeyPath(sshPrivateKey);
        }

        // Without an SSH host, the tunnel address falls back to the MongoDB server host.
        ci.setSshAddress(sshHost.isEmpty() ? server : sshHost);
        // An empty SSH port leaves ConnectionInfo's existing port value in place.
        if (!sshPort.isEmpty()) {
          ci.setSshPort(sshPort);
        }

        ci.setUseSSL(sslEnabled);

        // add to list of connections
        connectionInfos.add(ci);
      }
    } catch (ClassCastException ex) {
      Logger.warn(ex);
    }

    return connectionInfos;
  }

  @Override
  protected List<Path> getSettingsPaths() {
    final List<Path> files = new ArrayList();

    // Two candidate locations under the user's home directory, with the one in the 0.9 subfolder
    // listed first.
    files.add(Paths.get(System.getProperty("user.home"), ".config", "robomongo", "0.9", "robomongo.json"));
    files.add(Paths.get(System.getProperty("user.home"), ".config", "robomongo", "robomongo.json"));

    return files;
  }

  // singleton pattern
  private static RoboMongoImportSource INSTANCE;

  public static RoboMongoImportSource getInstance() {
    return INSTANCE;
  }

  static {
    INSTANCE = new RoboMongoImportSource();
  }

  private RoboMongoImportSource() {
  }
}
