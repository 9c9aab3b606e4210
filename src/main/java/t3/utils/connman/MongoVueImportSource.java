/*
 * Reads an XML list of MongoVUE connections and turns each entry into a ConnectionInfo.
 * processFileContent configures XStream so the root element maps to ArrayOfMConnection, its
 * MConnection children fill that class's list directly, and each child's XML attributes fill the
 * String fields of the same name. getConnections then maps every MConnection through
 * toConnectionInfo. getSettingsPaths supplies candidate file locations, on Windows only, and one
 * shared instance is reached through getInstance.
 */
package t3.utils.connman;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;

public class MongoVueImportSource extends AbstractImportSource {

    @Override
    public List<ConnectionInfo> processFileContent(String contents) throws ImportFormatException {
        Logger.debug(contents);
        try {
            // A new XStream per call keeps the configuration local to this parse. Permissions
            // start from none and then admit only nulls, primitives and the four listed classes,
            // so any other type named in the XML makes fromXML throw an XStreamException.
            XStream stream = new XStream();
            stream.addPermission(NoTypePermission.NONE);
            stream.addPermission(NullPermission.NULL);
            stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            stream.allowTypes(new Class[]{ArrayOfMConnection.class, MConnection.class, ArrayList.class, String.class});
            stream.alias("ArrayOfMConnection", ArrayOfMConnection.class);
            // With the implicit collection, MConnection elements sit directly under the root with
            // no wrapping connections element; processAnnotations then makes the
            // @XStreamAsAttribute fields read from attributes, so Name="x" fills the Name field.
            stream.addImplicitCollection(ArrayOfMConnection.class, "connections");
            stream.alias("MConnection", MConnection.class);
            stream.processAnnotations(MConnection.class);

            Object object = stream.fromXML(contents);
            return ((ArrayOfMConnection) object).getConnections();
        } catch (XStreamException | ClassCastException x) {
            throw new ImportFormatException(x);
        } catch (Throwable t) {
            Logger.error(t);
            throw new ImportFormatException(t, "Unexpected exception");
        }
    }

    @Override
    public String getImportSourceName() {
        return "MongoVue";
    }

    /**
     * Root of the XML document; its list is filled by XStream, not by code here.
     */
    private static class ArrayOfMConnection implements Serializable {

        public List<MConnection> connections;

        /**
         * Converts in document order; if XStream left the list unset, as when the root has no
         * MConnection children, an empty list is returned instead of null.
         */
        List<ConnectionInfo> getConnections() {
            if (connections != null) {
                return connections.stream().map(MConnection::toConnectionInfo).collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return connections.toString();
        }
    }

    /**
     * One MConnection element. Every field is a raw attribute string; DBType, IsPooled,
     * MoReadPreference and SshSecurity are read only by toString and are not carried into
     * ConnectionInfo.
     */
    private static class MConnection implements Serializable {

        @XStreamAsAttribute
        public String Name = "";
        @XStreamAsAttribute
        public String Server = "";
        @XStreamAsAttribute
        public String Port = "";
        @XStreamAsAttribute
        public String Username = "";
        @XStreamAsAttribute
        public String Password = "";
        @XStreamAsAttribute
        public String DBType = ""; //Mongo
        @XStreamAsAttribute
        public String IsPooled = ""; //true
        @XStreamAsAttribute
        public String MoReadPreference = ""; //Primary
        @XStreamAsAttribute
        public String SshUseTunnel = ""; //false
        @XStreamAsAttribute
        public String SshHost = "";
        @XStreamAsAttribute
        public String SshUsername = "";
        @XStreamAsAttribute
        public String SshPass = "";
        @XStreamAsAttribute
        public String SshPort = ""; //22
        @XStreamAsAttribute
        public String SshSecurity = ""; //PublicKey
        @XStreamAsAttribute
        public String SshKeyFile = "";

        /**
         * Each attribute is null-guarded before use, since an attribute absent from the XML may
         * leave its field null rather than at the empty-string initializer.
         */
        public ConnectionInfo toConnectionInfo() {
            ConnectionInfo ci = new ConnectionInfo();
            ci.setName(StringHelpers.nullToEmpty(Name));
            // A server given as host:port carries its own port.
            String[] hostPort = StringHelpers.nullToEmpty(Server).split(":", 2);
            // The limit of 2 splits only at the first colon: Server="localhost:27100" with
            // Port="27017" gives server localhost and port 27100, ignoring the Port attribute,
            // while a Server with no colon gives a one-element array and the Port attribute is
            // used.
            ci.setServer(hostPort[0]);
            ci.setPort(hostPort.length > 1 ? hostPort[1] : StringHelpers.nullToEmpty(Port));
            ci.setUserName(StringHelpers.nullToEmpty(Username));
            ci.setUserPassword(StringHelpers.nullToEmpty(Password).toCharArray(), true);
            // The authentication mode is changed only when a user name is present; otherwise
            // ConnectionInfo keeps the mode it starts with.
            if (!ci.getUserName().isEmpty()) {
                ci.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
            }
            // parseBoolean yields true only for "true" in any letter case; null, empty or any
            // other text leaves the tunnel off.
            ci.setUseSSH(Boolean.parseBoolean(SshUseTunnel));
            ci.setSshAddress(StringHelpers.nullToEmpty(SshHost));
            ci.setSshUserName(StringHelpers.nullToEmpty(SshUsername));
            ci.setSshPassword(StringHelpers.nullToEmpty(SshPass).toCharArray(), true);
            // The port text is passed through unchanged, including an empty string; only null is
            // skipped.
            if (SshPort != null) {
                ci.setSshPort(SshPort);
            }
            ci.setSshPrivateKeyPath(StringHelpers.nullToEmpty(SshKeyFile));
            return ci;
        }

        @Override
        public String toString() {
            return Arrays.asList(Name, Server, Port, Username, Password, DBType, IsPooled, MoReadPreference,
                    SshUseTunnel, SshHost, SshUsername, SshPass, SshPort, SshSecurity, SshKeyFile) + "\n";

        }
    }

    /**
     * Shared instance; the private constructor below keeps other code from creating more.
     */
    private static MongoVueImportSource INSTANCE = new MongoVueImportSource();

    public static MongoVueImportSource getInstance() {
        return INSTANCE;
    }

    private MongoVueImportSource() {
        //Singleton, no direct construction
    }

    /**
     * Manual check: parses a built-in sample holding five MConnection entries and prints the
     * resulting ConnectionInfo objects, or the stack trace if parsing fails.
     */
    public static void main(String[] args) {
        String testContent = "<?xml version=\"1.0\"?>\n"
                + "<ArrayOfMConnection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "  <MConnection Name=\"localhost\" Server=\"localhost\" Port=\"27017\" Username=\"\" Password=\"\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"Primary\" SshUseTunnel=\"false\" SshHost=\"\" SshUsername=\"\" SshPass=\"\" SshPort=\"22\" SshSecurity=\"PublicKey\" SshKeyFile=\"\" />\n"
                + "  <MConnection Name=\"172.19.4.82\" Server=\"172.19.4.82\" Port=\"27017\" Username=\"sampleuser\" Password=\"t\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"Primary\" SshUseTunnel=\"true\" SshHost=\"sshostaddres\" SshUsername=\"usernamessh\" SshPass=\"m\" SshPort=\"22\" SshSecurity=\"PublicKey\" SshKeyFile=\"X:\\AnalysisController.java\" />\n"
                + "  <MConnection Name=\"dbhost01.example\" Server=\"dbhost01.example\" Port=\"27017\" Username=\"\" Password=\"\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"Primary\" SshUseTunnel=\"false\" SshHost=\"\" SshUsername=\"\" SshPass=\"\" SshPort=\"22\" SshSecurity=\"PublicKey\" SshKeyFile=\"\" />\n"
                + "  <MConnection Name=\"rsT1\" Server=\"localhost:27100\" Port=\"27017\" Username=\"\" Password=\"\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"PrimaryPreferred\" SshUseTunnel=\"false\" SshHost=\"\" SshUsername=\"\" SshPass=\"\" SshPort=\"22\" SshSecurity=\"PublicKey\" SshKeyFile=\"\" />\n"
                + "  <MConnection Name=\"rsss\" Server=\"localhost:27101\" Port=\"27017\" Username=\"\" Password=\"\" DBType=\"Mongo\" IsPooled=\"true\" MoReadPreference=\"Primary\" SshUseTunnel=\"false\" SshHost=\"\" SshUsername=\"\" SshPass=\"\" SshPort=\"22\" SshSecurity=\"PublicKey\" SshKeyFile=\"\" />\n"
                + "</ArrayOfMConnection>% ";
        getInstance().getConnections();
        try {
            List<ConnectionInfo> infos = getInstance().processFileContent(testContent);
            System.out.println("Expecting 5 connections:\n");
            infos.forEach(System.out::println);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On Windows, APPDATA, LOCALAPPDATA and TEMP are tried in that order, dropping any that are
     * unset or empty, and each becomes base\MongoVUE\connections.xml. Other systems get no
     * candidate locations.
     */
    @Override
    protected List<Path> getSettingsPaths() {
        if (OperatingSystem.isWindows()) {
            return Arrays.asList(System.getenv("APPDATA"), System.getenv("LOCALAPPDATA"), System.getenv("TEMP")).stream()
                    .filter(s -> s != null && !s.isEmpty())
                    .map(base -> Paths.get(base, "MongoVUE", "connections.xml"))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

}
