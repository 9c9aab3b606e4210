/*
 * Reads connection entries from MongoBooster's app.json settings file and converts each entry into
 * one ConnectionInfo. fromMap copies the name, the first host's address and port, the SSL flag and
 * the auth database from the entry's "uri" object, and the SSH settings from its "ssh" object. It
 * then derives the SSH and authentication modes from which fields are present. Passwords and
 * passphrases are never carried over, because _getPassword always returns an empty string. The
 * class is a singleton reached through getInstance.
 */
package t3.utils.connman;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import t3.utils.StringHelpers;

public class MongoBoosterImportSource extends JSONAbstractImportSource {


    @Override
    public String getImportSourceName() {
        return "MongoBooster";
    }

    @Override
    protected List<ConnectionInfo> fromMap(Map<String, Object> map) {
        ConnectionInfo info = new ConnectionInfo();

        info.setName(_getString(map,"name").trim());
        // Database options
        info.setServer(_getString(map, "uri", "hosts", 0, "host"));
        info.setPort(_getString(map, "uri", "hosts", 0, "port"));
        info.setUseSSL(_getBoolean(map, "uri", "options", "ssl"));
        info.setUserDB(_getString(map, "uri", "options", "authSource"));

        // User credentials
        info.setUserName(_getString(map, "uri", "username"));
        // The password comes back empty, so an empty char array is stored.
        info.setUserPassword(_getPassword(map,"uri","password").toCharArray(), true);

        // SSH stuff
        String sshHost = _getString(map, "ssh", "server");
        String sshPort = _getString(map, "ssh", "port");
        String sshUserName = _getString(map, "ssh", "username");
        String sshUserPassword = _getPassword(map, "ssh", "password");
        String sshPrivateKey = _getString(map, "ssh", "keyPath");
        String sshPassphrase = _getPassword(map, "ssh", "passphrase");

        // SSH enable mode if anything was found
        boolean useSsh = !sshHost.isEmpty() || !sshUserName.isEmpty() ||
                !sshUserPassword.isEmpty() || !sshPrivateKey.isEmpty() || !sshPassphrase.isEmpty();

        // SSH is switched on if any SSH field is non-empty; because passwords are always empty, in
        // practice this means a host, a user name or a key path.
        info.setUseSSH(useSsh);
        info.setSshAddress(sshHost);
        // The port is set only when it was found, so otherwise ConnectionInfo keeps its existing
        // value.
        if (!sshPort.isEmpty()) {
            info.setSshPort(sshPort);
        }
        info.setSshUserName(sshUserName);


        if(!sshUserPassword.isEmpty()) {
            info.setSshPassword(sshUserPassword.toCharArray(), true);
        }

        if(!sshPassphrase.isEmpty()) {
            info.setSshPrivateKeyPassword(sshPassphrase.toCharArray(), true);
            info.setUseSshPrivateKeyPassword(true);
        }else{
            info.setUseSshPrivateKeyPassword(false);
        }

        // Without a key path, password mode is chosen; an entry with ssh.keyPath set selects
        // PRIVATE_KEY and stores that path.
        if(sshPrivateKey.isEmpty()){
            info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
        }else{
            info.setSshAuthMode(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
            info.setSshPrivateKeyPath(sshPrivateKey);
        }

        // Determine if authentication is needed
        boolean authEnabled = !info.getUserName().isEmpty();
        // Authentication is NORMAL only when a user name was found, and NONE otherwise.
        if(authEnabled){
            info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
        }else {
            info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NONE);
        }
        // The single result is wrapped in a list because fromMap's contract allows several infos
        // per map.
        return Arrays.asList(new ConnectionInfo[]{info});
    }

    @Override
    protected List<Path> getSettingsPaths() {
        List<Path> files = new ArrayList<>();
        // Only one location is checked: .config/MongoBooster/app.json under the user's home
        // directory.
        files.add(Paths.get(System.getProperty("user.home"), ".config", "MongoBooster", "app.json"));
        return files;
    }

    protected String _getPassword(Object map, Object... indices) {
        // Stored passwords are encrypted and are not imported
        StringHelpers.nullToEmpty(_get(map, indices));
        return "";
    }

    /**
     * The single instance is created eagerly, and the private constructor keeps other code from
     * creating more.
     */
    private static MongoBoosterImportSource INSTANCE = new MongoBoosterImportSource();

    public static MongoBoosterImportSource getInstance() {
        return INSTANCE;
    }

    private MongoBoosterImportSource(){}
}
