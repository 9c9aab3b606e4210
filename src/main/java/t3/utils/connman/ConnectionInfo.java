/*
 * Holds the settings of one database connection (servers, credentials, SSH tunnel, TLS
 * certificates, authentication mode, read preference and visible databases) and converts them to
 * and from XML through XStream. Secret values are held only as AES-encrypted byte arrays: the
 * setters encrypt the caller's chars, and the getters decrypt them on demand. XML is written and
 * read by the nested XStreamConverter under a numeric file version, and older files are migrated
 * after all their nodes are read. equals and hashCode depend only on the persistent id, so copies
 * made by copyFrom compare equal to their source. The nested enums map each setting to and from
 * the strings stored in the XML.
 */
package t3.utils.connman;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.utils.Edition;
import t3.utils.StringHelpers;
import t3.utils.connman.ServerDescription.DBReplicaMemberDescription;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.ServerDescription.DBShardedServerDescription;
import t3.utils.ssl.CertificateTools;
import t3.utils.ssl.CertificateUsagePreference;

/**
 * Mutable settings object. Apart from java_object_id, all fields are package-visible or private,
 * and the server list is replaced as a whole rather than changed in place.
 */
public class ConnectionInfo {

    /**
     * Random per Java instance and never copied or serialized, unlike id. Two instances with the
     * same settings therefore still produce different getSSHSessionHashKey values.
     */
    public final UUID java_object_id = UUID.randomUUID();

	/**
	 * Legacy file version 1.0.0 (read as version 0)
	 */
	private final static String VERSION_1_0_0 = "1.0.0";
	/**
	 * Legacy file version 1.0.1 (read as version 0)
	 */
	private final static String VERSION_1_0_1 = "1.0.1";
	
	/**
	 * Written as the first XML node by marshal. unmarshal compares it against thresholds 6/7, 9,
	 * 11, 13 and 14 to decide which migrations to run.
	 */
	private final static Integer VERSION = 15;

	/**
	 * Identity of the connection; equals and hashCode use only this field.
	 */
	UUID id = null;
	String name = "";
	/**
	 * Field default used by the no-arg constructor. Its port, 27017, is what setServer keeps when
	 * a legacy file supplies no usable port.
	 */
	List<DBServerDescription> serverDescriptionList = Collections.singletonList(new DBServerDescription("localhost", 27017));
	String userDB = "admin";
	String userName = "";
	/**
	 * Holds AES ciphertext, never plain bytes; it is read back only through decrypt in
	 * getUserPassword.
	 */
	private byte[] userPwd;
	/**
	 * Encrypted like the passwords but always written to XML, whatever persistPwd is.
	 */
	private byte[] connectionUri;
	/**
	 * Decides in marshal whether the four password arrays are written or replaced by empty arrays.
	 * unmarshal recomputes it from which arrays came back non-empty.
	 */
	boolean persistPwd = false;
	boolean useSSH = false;
	String sshAddress = "";
	int sshPort = 22;
	String sshUserName = "";
	byte[] sshPassword = null;
	SSH_AUTH_MODES sshAuthMode = SSH_AUTH_MODES.PASSWORD;

	/**
	 * No initializer, so false until set or read from CIuseSSL. Migration forces it to true for
	 * X509 files below version 13.
	 */
	boolean useSSL;
	
	String sshPrivateKeyPath = "";
	byte[] sshPrivateKeyPassword = null;
	private boolean useSshPrivateKeyPassword = true;
	/**
	 * Defaults to 0 through the static helper.
	 */
	private int advancedMaxConnectionIdleTime = getAdvancedMaxConnectionIdleTimeDefault();

	private static int getAdvancedMaxConnectionIdleTimeDefault(){
		return 0;
	}

	private CONNECTION_MODE connectionMode = CONNECTION_MODE.DEFAULT;

	private READ_PREFERENCE readPreference = READ_PREFERENCE.DEFAULT;

	/**
	 * Stored and copied by reference. Callers that change the array returned by
	 * getVisibleDatabases change this instance.
	 */
	String[] visibleDatabases = new String[0];
	
	AUTHENTICATION_MODES authenticationMode = AUTHENTICATION_MODES.getDefault();
	
	String kerberosServiceName = getKerberosServiceNameDefault();
	String kerberosRealm = "";
	String kerberosKDC = "";
	
	/**
	 * Key passed to ColoringPreferenceStore.getStore. copyFrom keeps this instance's own id and
	 * copies only the store contents.
	 */
	private UUID colorStoreID = UUID.randomUUID();

	String rootCACertPath = "";
	String clientCertPath = "";
	byte[] clientCertPassword = null;
	boolean useClientCertPassword = true;
	
	/**
	 * Cache for getTmpCertPathForShell; reused while the file still exists.
	 */
	String tmpCertPathForShell = null;
	/**
	 * Source bytes for the temporary certificate file. Not written to XML and shared by reference
	 * in copyFrom.
	 */
	byte[] extractedCertificateBytes = null;
	private CertificateUsagePreference certificateUsagePreference = CertificateUsagePreference.DEFAULT;
	


    // constructor -- no parameters
    public ConnectionInfo() {
        // A fresh random id, with every secret set to an empty array so the getters decrypt it to
        // an empty char array rather than handling null.
        this.id = UUID.randomUUID();

        userPwd = new byte[0];
        connectionUri = new byte[0];

        sshPassword = new byte[0];
        sshPrivateKeyPassword = new byte[0];
        clientCertPassword = new byte[0];
    }

    // constructor -- constructor with parameters
    public ConnectionInfo(UUID id, String name, String server, String port, String userDB, String userName, byte[] userPwd, byte[] connectionUri, boolean persistPwd)
    {
        this.id = id;
        this.name = name;
        // Integer.parseInt throws NumberFormatException for a non-numeric port. Arrays.asList
        // gives a fixed-size list, which later setters replace rather than modify.
        this.serverDescriptionList = Arrays.asList(new DBServerDescription(server, Integer.parseInt(port)));
        this.userDB = userDB;
        this.userName = userName;
        this.userPwd = userPwd;
        this.connectionUri = connectionUri;
        this.persistPwd = persistPwd;
    }

	/**
	 * copy constructor
	 * 
	 * @param from ConnectionInfo instance to copy
	 */
	public ConnectionInfo(ConnectionInfo from)
	{
        // Delegates to copyFrom, which also copies the id, so the copy equals the source.
        this.copyFrom(from);
	}

	/**
	 * Copies all settings, including the id, from another instance.
	 * 
	 * @param from source instance
	 */
	void copyFrom(ConnectionInfo from){
		// Copies every persisted setting except colorStoreID, java_object_id and importSource.
		// Encrypted arrays are cloned; visibleDatabases and extractedCertificateBytes are shared
		// by reference.
		this.name = from.name;
		// A new ArrayList, so replacing or editing this copy's server list leaves the source's
		// list as it was. The description objects themselves are shared.
		this.serverDescriptionList = new ArrayList<>(from.serverDescriptionList);
		this.userDB = from.userDB;
		this.userName = from.userName;
		this.userPwd = from.userPwd.clone();
		this.connectionUri = from.connectionUri.clone();
		this.persistPwd = from.persistPwd;
		this.id = from.id; // same id, can consider this matching copy..

		this.sshPassword = from.sshPassword == null ? null : from.sshPassword.clone();
		this.sshAddress = from.sshAddress;
		this.sshAuthMode = from.sshAuthMode;
		this.sshPort = from.sshPort;
		this.sshUserName = from.sshUserName;
		this.useSSH = from.useSSH;
		this.useSSL = from.useSSL;

		this.sshPrivateKeyPassword = from.sshPrivateKeyPassword == null ? null : from.sshPrivateKeyPassword.clone();
		this.sshPrivateKeyPath = from.sshPrivateKeyPath;

		this.useSshPrivateKeyPassword = from.useSshPrivateKeyPassword;

		this.advancedMaxConnectionIdleTime = from.advancedMaxConnectionIdleTime;
		this.connectionMode = from.connectionMode;
		this.readPreference = from.readPreference;

		this.visibleDatabases = from.visibleDatabases;
		this.authenticationMode = from.authenticationMode;
		
		this.kerberosKDC = from.kerberosKDC;
		this.kerberosRealm = from.kerberosRealm;
		this.kerberosServiceName = from.kerberosServiceName;
		this.clientCertPath = from.clientCertPath;
		this.clientCertPassword = from.clientCertPassword == null ? null : from.clientCertPassword.clone();
		this.useClientCertPassword = from.useClientCertPassword;
		
		// Calls getColorStore on both sides, so each instance's store is looked up by its own
		// colorStoreID and only the contents move.
		this.getColorStore().copyFrom(from.getColorStore());
		this.rootCACertPath = from.rootCACertPath;
		this.extractedCertificateBytes = from.extractedCertificateBytes;
		this.setCertificateUsagePreference(from.getCertificateUsagePreference());
	}

	public String getName()
	{
		return name;
	}

	/**
	 * use {@link #getServerDescriptionList()}
	 *
	 * @return {@link String} server name
	 */
	public String getServer() {
		// Only the first entry is returned; with several servers the rest are ignored after a
		// warning. An empty list makes get(0) throw IndexOutOfBoundsException.
		if (this.serverDescriptionList.size() > 1) {
			Logger.warn("Multiple servers exist while getting single value");
		}
		return this.serverDescriptionList.get(0).getHost();
	}

	/**
	 * use {@link #getServerDescriptionList()}
	 *
	 * @return {@link int} port number
	 */
	public int getPort() {
		if (this.serverDescriptionList.size() > 1) {
			Logger.warn("Multiple servers exist while getting single value");
		}
		return this.serverDescriptionList.get(0).getPort();
	}
	
	/**
	 * KERBEROS, X509 and LDAP share the fixed "$external" database. NORMAL uses userDB, and NONE
	 * yields an empty string.
	 */
	public String getAuthenticationDB() {
		final String DEFAULT_AUTHENTICATION_DATABASE = "";
		AUTHENTICATION_MODES authMode = this.getAuthenticationMode();
		switch (authMode) {
		case KERBEROS:
		case X509:
		case LDAP:
			return "$external";
		case NORMAL:
			return getNormalAuthUserDB();
		case NONE:
		default:
			return DEFAULT_AUTHENTICATION_DATABASE;
		}
	}
	
	public String getNormalAuthUserDB() {
		return userDB;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * use {@link #setServerDescriptionList(List)}
	 *
	 * @param serverDescription {@link DBServerDescription}
	 */
	public void setServerDescription(DBServerDescription serverDescription) {
		// Collapses any list to one entry. For example, a three-member list becomes just the given
		// description.
		if (this.serverDescriptionList.size() > 1) {
			Logger.warn("Multiple servers exist while setting single value");
		}
		this.serverDescriptionList = Collections.singletonList(serverDescription);
	}

	/**
	 * use {@link #setServerDescriptionList(List)}
	 *
	 * @param server host name/address
	 */
	public void setServer(String server) {
		if (this.serverDescriptionList.size() > 1) {
			Logger.warn("Multiple servers exist while setting single value");
		}
		// Builds a one-entry list from the new host and the current first entry's port. Calling it
		// on a multi-server list drops all but that port.
		this.serverDescriptionList = Collections.singletonList(
				new DBServerDescription(server, this.serverDescriptionList.get(0).getPort()));
	}
	
	/**
	 * use {@link #setServerDescriptionList(List)}
	 *
	 * @param port host port number
	 */
	public void setPort(int port)
	{
		if (this.serverDescriptionList.size() > 1) {
			Logger.warn("Multiple servers exist while setting single value");
		}
		this.serverDescriptionList = Collections.singletonList(
				new DBServerDescription(this.serverDescriptionList.get(0).getHost(), port));
	}

	/**
	 * Trims the text and falls back to 27017 when it does not parse. For example, " abc " logs a
	 * warning and sets port 27017, while " 28000 " sets 28000.
	 */
	@Deprecated
	public void setPort(String portString) {
		portString = portString.trim();
		int port = 27017;
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException ex) {
			Logger.warn("Invalid port string: {0}", portString);
		}
		this.setPort(port);
	}

	public void setUserDB(String userDB)
	{
		this.userDB = userDB;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public UUID getId()
	{
		return id;
	}

	public void setId(UUID id)
	{
		this.id = id;
	}

	public void setPersistPasswords(boolean persistPwd)
	{
		this.persistPwd = persistPwd;
	}

	public boolean isUseSSH() {
		return useSSH;
	}

	public void setUseSSH(boolean useSSH) {
		this.useSSH = useSSH;
	}

	public String getSshAddress() {
		return sshAddress;
	}

	public void setSshAddress(String sshAddress) {
		this.sshAddress = sshAddress;
	}

	public int getSshPort() {
		return sshPort;
	}

	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}

	@Deprecated
	public void setSshPort(String sshPort) throws NumberFormatException {
		// Unlike setPort(String), no fallback applies: a bad value throws and sshPort is left
		// unchanged.
		this.sshPort = Integer.parseInt(sshPort.trim());
	}

	public String getSshUserName() {
		return sshUserName;
	}

	public void setSshUserName(String sshUserName) {
		this.sshUserName = sshUserName;
	}

	public SSH_AUTH_MODES getSshAuthMode() {
		return sshAuthMode;
	}

	public void setSshAuthMode(SSH_AUTH_MODES sshAuthMode) {
		this.sshAuthMode = sshAuthMode;
	}

	public boolean isUseSSL() {
		return this.useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	/**
	 * @return true if using any kind of authentication (check isEnterprise separately)
	 */
	public boolean isUseAuthentication() {
		// Any mode other than NONE counts, including X509.
		return !this.getAuthenticationMode().equals(AUTHENTICATION_MODES.NONE);
	}

	/**
	 * @return true if any Enterprise only authentication method is used
	 */
	public boolean isEnterprise() {
		switch (this.getAuthenticationMode()) {
		case KERBEROS:
		case LDAP:
			return true;
		default:
			return false;
		}
	}

	public String getSshPrivateKeyPath() {
		return sshPrivateKeyPath;
	}

	public void setSshPrivateKeyPath(String sshPrivateKeyPath) {
		this.sshPrivateKeyPath = sshPrivateKeyPath;
	}

	/**
	 * @return {@link List} of {@link DBReplicaMemberDescription}
	 * READ ONLY
	 */
	public List<DBReplicaMemberDescription> getReplicaMembers()
	{
		// Returns a new list holding only the replica-member entries. Sharded or plain entries are
		// skipped, so a sharded connection yields an empty list.
		return this.serverDescriptionList.stream()
				.filter(server -> server instanceof DBReplicaMemberDescription)
				.map(server -> (DBReplicaMemberDescription)server)
				.collect(Collectors.toList());
	}

	public int getAdvancedMaxConnectionIdleTime() {
		return advancedMaxConnectionIdleTime;
	}

	public void setAdvancedMaxConnectionIdleTime(int advancedMaxConnectionIdleTime) {
		this.advancedMaxConnectionIdleTime = advancedMaxConnectionIdleTime;
	}

	public CONNECTION_MODE getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(CONNECTION_MODE connectionMode) {
		this.connectionMode = connectionMode;
	}

	public READ_PREFERENCE getReadPreference() {
		return readPreference;
	}

	public void setReadPreference(READ_PREFERENCE readPreference) {
		this.readPreference = readPreference;
	}

	public AUTHENTICATION_MODES getAuthenticationMode() {
		return authenticationMode;
	}

	public void setAuthenticationMode(AUTHENTICATION_MODES authenticationMode) {
		this.authenticationMode = authenticationMode;
	}
	
	public String getKerberosServiceName() {
		return kerberosServiceName;
	}
	
	public boolean isOverrideKerberosDefaults() {
		// True when the service name is blank, a realm is set, or the service name differs from
		// getKerberosServiceNameDefault(). With the default name and an empty realm it is false;
		// setting any realm makes it true.
		return Strings.isNullOrEmpty(kerberosServiceName)
				|| ! Strings.isNullOrEmpty(kerberosRealm)
				|| ! getKerberosServiceNameDefault().equals(kerberosServiceName);
	}

	public static String getKerberosServiceNameDefault() {
		return "mongodb";
	}

	public void setKerberosServiceName(String kerberosServiceName) {
		this.kerberosServiceName = kerberosServiceName;
	}
	
	public String getKerberosRealm() {
		return kerberosRealm;
	}

	public void setKerberosRealm(String kerberosRealm) {
		this.kerberosRealm = kerberosRealm;
	}

	public String getKerberosKDC() {
		return kerberosKDC;
	}

	public void setKerberosKDC(String kerberosKDC) {
		this.kerberosKDC = kerberosKDC;
	}
	
	public String getClientCertPath() {
		return this.clientCertPath;
	}
	
	public void setClientCertPath(String clientCertPath) {
		this.clientCertPath = clientCertPath;
	}
	
	public String getRootCACertPath() {
		return this.rootCACertPath;
	}
	
	public void setRootCACertPath(String rootCACertPath) {
		this.rootCACertPath = rootCACertPath;
	}

	public boolean isUseClientCertPassword() {
		return this.useClientCertPassword;
	}
	
	public void setUseClientCertPassword(boolean useClientCertPassword) {
		this.useClientCertPassword = useClientCertPassword;
	}

	/**
	 * The "CI" alias matches the root element written by toXMLString. Converters and the server
	 * description settings must be registered before fromXML for the custom node names to be
	 * understood.
	 */
	public static ConnectionInfo fromXMLString(String xmlString) throws XStreamException {
		XStream xStream = new XStream();
		xStream.autodetectAnnotations(true);
		xStream.aliasType("CI", ConnectionInfo.class);
		
		registerConverters(xStream);
		activateSerializationObfuscation(xStream);
		restrictReadableTypes(xStream);

		// Type permissions from restrictReadableTypes decide which classes fromXML may create. Any
		// other type in the input makes XStream throw an XStreamException.
		Object object = xStream.fromXML(xmlString);
		if (object instanceof ConnectionInfo) {
			return (ConnectionInfo) object;
		} else {
			throw new XStreamException("Unexpected data type " + object.getClass());
		}
	}

	private static void restrictReadableTypes(XStream xStream) {
		// Starts from denying every type, then adds null, primitives, arrays, the listed classes
		// and the DBServerDescription hierarchy. A type needed by the converters but missing here
		// fails to load.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		// ArrayList is listed because CIserverAddresses is written as an ArrayList copy of the
		// server list.
		xStream.allowTypes(new Class[] { ConnectionInfo.class, String.class, UUID.class, ArrayList.class });
		xStream.allowTypeHierarchy(DBServerDescription.class);
	}

	public String toXMLString()
	{
		XStream xStream = new XStream();
		xStream.autodetectAnnotations(true);
		xStream.aliasType("CI", ConnectionInfo.class);
		
		registerConverters(xStream);
		activateSerializationObfuscation(xStream);

		return xStream.toXML(this);
	}

	private static byte[] charsToBytes(char[] pwd) {
		// Each char becomes two bytes, low byte first. For example, 'A' (0x0041) gives 0x41, 0x00,
		// and U+20AC gives 0xAC, 0x20. The output is always twice the input length.
		int sz = pwd.length;
		byte[] bytes = new byte[2 * sz];
		for(int i = 0, targetIndex = 0; i < sz; i++) {
			bytes[targetIndex++] = (byte) (pwd[i] & 0xFF);
			// Shifting the char right by 8 keeps the high byte; the cast then drops everything
			// above it.
			bytes[targetIndex++] = (byte) (pwd[i] >> 8);
		}
		return bytes;
	}

	private static char[] bytesToChars(byte[] pwd) {
		// Reverses charsToBytes by pairing bytes, low byte first. Integer division drops an odd
		// trailing byte, so 3 input bytes give one char.
		int sz = pwd.length/2;
		char[] chars = new char[sz];
		for (int i = 0, sourceIndex = 0; i < sz; i++) {
			byte leastSignificant = pwd[sourceIndex++];
			char c = 0;
			// Masking with 0xFF stops sign extension, so byte 0xAC adds 172 rather than a negative
			// value.
			c += pwd[sourceIndex++] & 0xFF;
			c<<=8;
			c += leastSignificant & 0xFF;
			chars[i] = c;
		}
		return chars;
	}

	public void setUserPassword(char[] pwd, boolean persistPwd)
	{
		// Every password setter also overwrites the shared persistPwd flag, so the last call
		// decides whether all four secrets are written.
		this.persistPwd = persistPwd;
		this.userPwd = encrypt(pwd);
	}

	public void setSshPassword(char[] sshPassword, boolean persistPwd)
	{
		this.persistPwd = persistPwd;
		this.sshPassword = encrypt(sshPassword);
	}

	public void setClientCertPassword(char[] clientCertPassword, boolean persistPwd)
	{
		this.persistPwd = persistPwd;
		this.clientCertPassword = encrypt(clientCertPassword);
	}

	public void setSshPrivateKeyPassword(char[] pwd, boolean persistPwd)
	{
		this.persistPwd = persistPwd;
		this.sshPrivateKeyPassword = encrypt(pwd);
	}
	public void setConnectionUri(char[] uri)
	{
		// Empty input is stored as an empty array rather than encrypted. Encrypting no bytes with
		// PKCS5 padding still yields one 16-byte block, which would make hasConnectionUri and the
		// persist check see a value.
		if (uri == null || uri.length == 0) {
			this.connectionUri = new byte[0];
		} else {
			this.connectionUri = encrypt(uri);
		}
	}

	public char[] getUserPassword()
	{
		return decrypt(this.userPwd);
	}

	public boolean isUserPasswordProvided() {
	    // Checks only the stored ciphertext length. A password set to an empty char array still
	    // encrypts to a 16-byte padding block and counts as provided.
	    return this.userPwd != null && this.userPwd.length > 0;
    }

	public char[] getSSHPassword() {
		return decrypt(this.sshPassword);
	}

	public char[] getSshPrivateKeyPassword() {
		return decrypt(this.sshPrivateKeyPassword);
	}

	/**
	 * Builds a key identifying the SSH session settings of this instance from the
	 * encrypted SSH address, port, user name and key path, the encrypted passwords
	 * and the object id.
	 *
	 * @return a Base64 based String representing this class instance
	 */
	public String getSSHSessionHashKey() {

		Base64.Encoder encoder = Base64.getEncoder();

        // AES/ECB with a fixed key is deterministic, so equal SSH settings encrypt to equal
        // prefixes. The trailing java_object_id makes the key unique per Java instance, copies
        // included.
        return encoder.encodeToString(ConnectionInfo.encrypt(
        		(this.getSshAddress() + this.getSshPort() + this.getSshUserName() + this.sshPrivateKeyPath).toCharArray()))
				+ encoder.encodeToString(this.sshPassword)
				+ encoder.encodeToString(this.sshPrivateKeyPassword)
        		+ java_object_id.toString();
	}

	public char[] getClientCertPassword() {
		return decrypt(this.clientCertPassword);
	}

	public char[] getConnectionUri() {
		return decrypt(this.connectionUri);
	}

	public boolean hasConnectionUri() {
		// decrypt returns null on failure; new String(null) then throws, and the catch turns that
		// into false. A URI of only spaces also returns false.
		if (this.connectionUri != null && this.connectionUri.length != 0) {
			try {
				final char[] uri = getConnectionUri();
				String sUri = new String(uri);
				if (sUri.trim().length() == 0)
					return false;
				// Overwrites the decrypted URI before returning true. The blank-URI path returns
				// before this line.
				Arrays.fill(uri,'0');
				return true;
			} catch (Exception ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	public String[] getVisibleDatabases() {
		return visibleDatabases;
	}

	public void setVisibleDatabases(String[] visibleDatabases) {
		this.visibleDatabases = visibleDatabases;
	}
	
	public String getVisibleDatabasesAsString() {
		return getVisibleDatabasesAsString(visibleDatabases);
	}
	
	/**
	 * Joins with bare commas, for example {"a","b"} gives "a,b". An empty array gives "".
	 */
	public static String getVisibleDatabasesAsString(String[] dbs) {
		StringBuilder dbList = new StringBuilder();
		boolean isFirst = true;
		for (String db : dbs) {
			if ( ! isFirst ) {
				dbList.append(',');
			}
			dbList.append(db);
			isFirst = false;
		}
		return dbList.toString();
	}

	public static String[] extractVisibleDatabases(String commaSeparatedList) {
		// A blank input gives an empty array without splitting.
		if (commaSeparatedList.trim().isEmpty()) {
			return new String[0];
		}
		// Entries are trimmed and empty ones dropped, so " a, ,b " gives {"a","b"}. It is the
		// inverse of getVisibleDatabasesAsString.
		String[] dbs = commaSeparatedList.split(",");
		// remove any spaces / blanks
		List<String> dbList = new ArrayList<>();
		for (String db : dbs) {
			db = db.trim();
			if (!db.isEmpty()) {
				dbList.add(db);
			}
		}
		return dbList.toArray(new String[dbList.size()]);
	}

	/**
	 * Encrypts char[] data in a user pwd safe way
	 *
	 * Fills the intermediate byte copy of pwd with 0s in the end
	 *
	 * @param pwd {@link char[]} Source char array to encrypt
	 * @return {@link byte[]} encrypted bytes, empty on failure
	 */
	private static byte[] encrypt(char[] pwd) {
		byte[] pwdBytes = null;
		try {
			// The key comes from ConnectionManager.encryptionKey; decrypt builds the same key, so
			// both must use it unchanged or stored values can no longer be read.
			Key key = new SecretKeySpec(ConnectionManager.encryptionKey, "AES");
			// PKCS5 padding rounds the ciphertext up to the next 16-byte multiple and always adds
			// at least one byte. A 5-char password (10 bytes) becomes 16 bytes, and an 8-char one
			// (16 bytes) becomes 32.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			pwdBytes = charsToBytes(pwd);
			return cipher.doFinal(pwdBytes);
		} catch (final NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | InvalidKeyException
				| BadPaddingException | NoClassDefFoundError e) {
			Logger.error(e, "Pwd encryption failure");
		} finally {
			if (pwdBytes != null)
				Arrays.fill(pwdBytes, (byte) 0);
		}
		// Reached only after a caught failure. Callers then see an empty array, which reads as "no
		// password".
		return new byte[0];
	}

	/**
	 * Decrypts byte[] data to char[] user pwd data
	 *
	 * NB Fills the intermediate decrypted bytes with 0 upon exit
	 *
	 * @param code byte[] encrypted user pwd.
	 *
	 * @return {@link char[]}, null if decryption failed
	 */
	private static char[] decrypt(byte[] code) {

		// Null or empty ciphertext decrypts to an empty char array, not null. Only a cipher
		// failure returns null.
		if (code == null || code.length == 0) {
			return "".toCharArray();
		} else {
			byte[] decryptedPwdBytes = null;
			char[] res = null;
			try {
				Key key = new SecretKeySpec(ConnectionManager.encryptionKey, "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);
				decryptedPwdBytes = cipher.doFinal(code);
				res = bytesToChars(decryptedPwdBytes);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeyException
					| BadPaddingException | IllegalArgumentException| ExceptionInInitializerError | NoClassDefFoundError e) {
				Logger.error(e, "Pwd decryption failed");
			} finally {
				if (decryptedPwdBytes != null) {
					Arrays.fill(decryptedPwdBytes, (byte)0);
				}
			}
			// res stays null if doFinal or bytesToChars failed, and the finally block has already
			// zeroed any decrypted bytes.
			return res;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConnectionInfo that = (ConnectionInfo) o;

		// Matches when both ids are equal or both are null; no other field is compared.
		return !(id != null ? !id.equals(that.id) : that.id != null);

	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Builds name, then "user@" for authenticated modes (only the CN for X509), then
		// toShortString. Because toShortString repeats the name, "Prod" with NORMAL user "bob"
		// begins "Prod (bob@Prod ".
		String res = getName() + " (";
		switch (authenticationMode) {
			case X509:
				res = res + CertificateTools.extractCNFromSubject(userName) + "@";
				break;
			case NORMAL:
			case KERBEROS:
			case LDAP:
				res = res + userName + "@";
				break;
			case NONE:
			default:
				break;
		}
		res = res + toShortString() + ")";
		return res;
	}

	public String toDumpString() {
		return "ConnectionInfo{" + "\n" +
				"  id=" + id + ",\n" +
				"  name='" + name + '\'' + ",\n" +
				"  connectionMode=" + connectionMode + ",\n" +
				"  servers=" + serverDescriptionList + ",\n" +
				"  userDB='" + userDB + '\'' + ",\n" +
				"  userName='" + userName + '\'' + ",\n" +
				"  userPwd=" + "(not disclosed)" + ",\n" +
				"  connectionUri=" + Arrays.toString(connectionUri) + ",\n" +
				"  persistPwd=" + persistPwd + ",\n" +
				"  useSSH=" + useSSH + ",\n" +
				"  sshAddress='" + sshAddress + '\'' + ",\n" +
				"  sshPort='" + sshPort + '\'' + ",\n" +
				"  sshUserName='" + sshUserName + '\'' + ",\n" +
				"  sshPassword=" + "(not disclosed)" + ",\n" +
				"  sshAuthMode=" + sshAuthMode + ",\n" +
				"  useSSL=" + useSSL + ",\n" +
                "  certPreference=" + certificateUsagePreference + ",\n" +
				"  sshPrivateKeyPath='" + sshPrivateKeyPath + '\'' + ",\n" +
				"  sshPrivateKeyPassword=" + "(not disclosed)" + ",\n" +
				"  useSshPrivateKeyPassword=" + useSshPrivateKeyPassword + ",\n" +
				"  authenticationMode=" + authenticationMode.toString() + ",\n" +
				"  kerberosKDC =" + kerberosKDC + ",\n" +
				"  kerberosRealm=" + kerberosRealm + ",\n" +
				"  kerberosServiceName=" + kerberosServiceName + ",\n" +
				"  clientCertPath=" + clientCertPath + ",\n" +
				"  useClientCertPassword=" + useClientCertPassword + ",\n" +
				"  clientCertPassword=" + "(not disclosed)" + ",\n" +
				"  rootCACertPath=" + rootCACertPath + "\n" +
				"}";
	}

	@Deprecated
	public String toShortString() {
		return getInfoString(false, true);
	}

	public String getInfoString(boolean includeMultiPrefix, boolean includeName) {
		// includeMultiPrefix changes nothing in the output; only includeName and the server count
		// shape the text.
		StringBuilder infoString = new StringBuilder();
		if (includeMultiPrefix) {
			switch (this.connectionMode) {
			case MULTI:
			case DIRECT:
			}
		}
		if (includeName) {
			infoString.append(getName()).append(" ");
		}
		// Zero servers give "(none)", one gives that description's toString, and more give a count
		// such as "(3 servers)".
		switch (this.serverDescriptionList.size()) {
		case 0:
			infoString.append("(none) ");
			break;
		case 1:
			infoString.append(this.serverDescriptionList.get(0).toString()).append(" ");
			break;
		default:
			infoString.append(String.format("(%d servers) ", this.serverDescriptionList.size()));
			break;
		}
		// Each part ends with a space, and trim drops the last one.
		return infoString.toString().trim();
	}
	
	public String toAuthString() {
		// Tags come first, then the mode-specific user text. SSL with NORMAL user "bob" in "admin"
		// gives "[SSL] bob @ admin " including the trailing space.
		StringBuilder details = new StringBuilder();
		if (isUseSSL()) {
			details.append("[SSL] ");
		}
		if (isUseSSH()) {
			details.append("[SSH] ");
		}
		switch (getAuthenticationMode()) {
		case KERBEROS:
			details.append("[Kerberos] " + getUserName());
			break;
		case LDAP:
			details.append("[LDAP] " + getUserName());
			break;
		case NORMAL:
			details.append(getUserName() + " @ " + getAuthenticationDB() + " ");
			break;
		case X509:
			details.append("[X.509] " + CertificateTools.extractCNFromSubject(getUserName()));
			break;
		case NONE:
		default:
			break;
		}
		return details.toString();
	}
	
	public String toLongString() {
		String res = getName() + " (";
		switch (authenticationMode) {
			case X509:
				res = res + CertificateTools.extractCNFromSubject(userName) + "@";
				break;
			case NORMAL:
			case KERBEROS:
			case LDAP:
				res = res + userName + "@";
				break;
			case NONE:
			default:
				break;
		}
		res = res + toShortString() + ")";
		return res;
	}

	/**
	 * One converter instance, shared by every XStream created in this class through
	 * registerConverters.
	 */
	private static XStreamConverter xStreamConverter = new ConnectionInfo.XStreamConverter();
	
	/**
	 * Writes and reads ConnectionInfo as flat child nodes named by fixed keys. marshal emits
	 * VERSION first, and unmarshal requires it to be the first child.
	 */
	public static class XStreamConverter implements Converter {

		@Override
		public void marshal(Object o,
				HierarchicalStreamWriter writer,
				MarshallingContext context) {
			ConnectionInfo info=(ConnectionInfo) o;
			// The version node must stay first: unmarshal reads the first child as the version
			// without checking its name.
			writer.startNode("VERSION");
			writer.setValue(ConnectionInfo.VERSION.toString());
			writer.endNode();
			
			writer.startNode("CI1");
			context.convertAnother(info.id);
			writer.endNode();
			
			writer.startNode("CI2");
			writer.setValue(info.name);
			writer.endNode();
			
			writer.startNode("CI6");
			writer.setValue(info.userDB);
			writer.endNode();
			
			writer.startNode("CI7");
			writer.setValue(info.userName);
			writer.endNode();

			// With persistPwd false an empty byte array is still written, so the node exists and
			// unmarshal reads it as "no password". The same holds for the other three secrets.
			if (info.persistPwd) {
				writer.startNode("CI8");
				context.convertAnother(info.userPwd);
				writer.endNode();
			} else {
				writer.startNode("CI8");
				context.convertAnother(new byte[0]);
				writer.endNode();
			}

			// The URI is written encrypted, whatever persistPwd is.
			writer.startNode("CI9");
			context.convertAnother(info.connectionUri);
			writer.endNode();
			
			writer.startNode("CIuseSSH");
			context.convertAnother(info.useSSH);
			writer.endNode();

			writer.startNode("CIsshAddress");
			writer.setValue(info.sshAddress);
			writer.endNode();

			writer.startNode("CIsshPort");
			context.convertAnother(info.sshPort);
			writer.endNode();

			writer.startNode("CIsshAuthMode");
			writer.setValue(info.sshAuthMode.toString());
			writer.endNode();
						
			writer.startNode("CIsshUserName");
			writer.setValue(info.sshUserName);
			writer.endNode();
			
			if (info.persistPwd) {
				writer.startNode("CIsshPassword");
				context.convertAnother(info.sshPassword);
				writer.endNode();
			} else {
				writer.startNode("CIsshPassword");
				context.convertAnother(new byte[0]);
				writer.endNode();
			}

			writer.startNode("CIuseSSL");
			context.convertAnother(info.useSSL);
			writer.endNode();

			writer.startNode("CIsshPrivateKeyPath");
			writer.setValue(info.sshPrivateKeyPath);
			writer.endNode();

			if (info.persistPwd) {
				writer.startNode("CIsshPrivateKeyPassword");
				context.convertAnother(info.sshPrivateKeyPassword);
				writer.endNode();
			} else {
				writer.startNode("CIsshPrivateKeyPassword");
				context.convertAnother(new byte[0]);
				writer.endNode();
			}

			writer.startNode("CIuseSshPrivateKeyPassword");
			context.convertAnother(info.useSshPrivateKeyPassword);
			writer.endNode();

			writer.startNode("CIadvancedMaxConnectionIdleTime");
			context.convertAnother(info.advancedMaxConnectionIdleTime);
			writer.endNode();

			writer.startNode("CIconnectionMode");
			writer.setValue(info.connectionMode.toString());
			writer.endNode();

			writer.startNode("CIvisibleDBs");
			context.convertAnother(info.visibleDatabases);
			writer.endNode();

			writer.startNode("CIauthenticationMode");
			writer.setValue(info.authenticationMode.toString());
			writer.endNode();
			
			writer.startNode("CIkerberosKDC");
			writer.setValue(info.kerberosKDC);
			writer.endNode();
			
			writer.startNode("CIkerberosRealm");
			writer.setValue(info.kerberosRealm);
			writer.endNode();
			
			writer.startNode("CIkerberosServiceName");
			writer.setValue(info.kerberosServiceName);
			writer.endNode();
			
			writer.startNode("CIclientCertPath");
			writer.setValue(info.clientCertPath);
			writer.endNode();

			writer.startNode("CIuseClientCertPassword");
			context.convertAnother(info.useClientCertPassword);
			writer.endNode();

			if (info.persistPwd) {
				writer.startNode("CIclientCertPassword");
				context.convertAnother(info.clientCertPassword);
				writer.endNode();
			} else {
				writer.startNode("CIclientCertPassword");
				context.convertAnother(new byte[0]);
				writer.endNode();
			}

			writer.startNode("CIcolorID");
			context.convertAnother(info.getColorStoreID());
			writer.endNode();
			
			writer.startNode("CIrootCACertPath");
			writer.setValue(info.rootCACertPath);
			writer.endNode();

			writer.startNode("CIcertificateUsagePreference");
			writer.setValue(StringHelpers.nullToEmpty(info.certificateUsagePreference));
			writer.endNode();
			
			writer.startNode("CIserverAddresses");
			// written as an ArrayList copy of the server list
			context.convertAnother(new ArrayList<>(info.serverDescriptionList));
			writer.endNode();

			writer.startNode("CIreadPreference");
			writer.setValue(info.readPreference.toString());
			writer.endNode();
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {
			// Starts from no-arg defaults, so any node missing from the file keeps its default
			// value.
			ConnectionInfo info = new ConnectionInfo();
			// Takes the first child's value as the version without checking its name.
			reader.moveDown();
			String version = reader.getValue();
			reader.moveUp();

			int fileVersion = 0;
			// The two dotted legacy strings count as version 0. Any other unparseable value is
			// logged and also stays 0, so every migration below applies.
			if (version.equals(VERSION_1_0_0) || version.equals(VERSION_1_0_1)) {
				fileVersion = 0;
			} else {
				try {
					fileVersion = Integer.parseInt(version);
				}catch (NumberFormatException ex){
					Logger.error(ex, "Failed to convert the file version to an Integer");
				}
			}
			String server = null;
			String port = null;
			boolean useAuthentication_migration = false;
			Boolean modeIsReplica = null;
			READ_PREFERENCE replicaReadPrefs = null;
			READ_PREFERENCE shardReadPrefs = null;
			Boolean replicaUse = null;
			String[] replicaSeeds = null;
			String shardServer = null;
			Integer shardPort = null;
			DBReplicaMemberDescription[] replicaMembers = null;
			// Node order does not matter. Legacy nodes only fill the local variables here; they
			// are turned into fields after the loop, once all of them are known.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				switch (reader.getNodeName()) {
				case "CI1":
					info.id = (UUID) context.convertAnother(info, UUID.class);
					break;
				case "CI2":
					info.name = reader.getValue();
					break;
				case "CI3": // SINGLE SERVER
					server = reader.getValue();
					break;
				case "CI4": // SINGLE SERVER
					port = reader.getValue();
					break;
				case "CI5":
					useAuthentication_migration = (boolean) context.convertAnother(info,Boolean.class);
					break;
				case "CI6":
					info.userDB = reader.getValue();
					break;
				case "CI7":
					info.userName = reader.getValue();
					break;
				case "CI8":
					info.userPwd = (byte[]) context.convertAnother(info,byte[].class);
					break;
				case "CI9":
					info.connectionUri = (byte[]) context.convertAnother(info,byte[].class);
					break;
				case "CIuseSSH":
					info.useSSH = (boolean) context.convertAnother(info, Boolean.class);
					break;
				case "CIsshAddress":
					info.sshAddress = reader.getValue();
					break;
				case "CIsshPort":
					try {
						// A non-numeric port falls back to 22 instead of failing the whole load.
						info.sshPort = Integer.parseInt(reader.getValue());
					} catch (NumberFormatException ex) {
						info.sshPort = 22; // default value
					}
					break;
				case "CIsshAuthMode":
					info.sshAuthMode = SSH_AUTH_MODES.fromString(reader.getValue());
					break;
				case "CIsshUserName":
					info.sshUserName = reader.getValue();
					break;
				case "CIsshPassword":
					info.sshPassword = (byte[]) context.convertAnother(info, byte[].class);
					break;
				case "CIuseSSL":
					info.useSSL = (boolean) context.convertAnother(info, Boolean.class);
					break;
				// obsolete entries, ignored
				case "CIacceptSelfSignedCerts":
				case "CIreplicaName":
					break;
				case "CIsshPrivateKeyPath":
					info.sshPrivateKeyPath = reader.getValue();
					break;
				case "CIsshPrivateKeyPassword":
					info.sshPrivateKeyPassword = (byte[]) context.convertAnother(info, byte[].class);
					break;
				case "CIreplicaUse":
					replicaUse = (boolean) context.convertAnother(info, Boolean.class);
					break;
				case "CIreplicaReadPrefs":
					replicaReadPrefs = READ_PREFERENCE.fromString(reader.getValue());
					break;
				case "CIreplicaSeeds":
					replicaSeeds = (String[]) context.convertAnother(info, String[].class);
					break;
				case "CIuseSshPrivateKeyPassword":
					info.useSshPrivateKeyPassword = (boolean) context.convertAnother(info, Boolean.class);
					break;
				case "CIreplicaMembers":
					replicaMembers = (DBReplicaMemberDescription[]) context.convertAnother(info, DBReplicaMemberDescription[].class);
					break;
				case "CIadvancedMaxConnectionIdleTime":
					info.advancedMaxConnectionIdleTime = (int)context.convertAnother(info, Integer.class);
					break;
				case "CIconnectionMode":
					// Lowercased before both checks. "replicaset" marks a legacy replica
					// connection and also maps to MULTI through the enum's aliases.
					String connectionModeString = reader.getValue().toLowerCase();
					if ("replicaset".equals(connectionModeString)) {
						modeIsReplica = true;
					}
					info.connectionMode = CONNECTION_MODE.fromString(connectionModeString);
					break;
				case "CIshardAdvancedReplicaReadPrefs":
					shardReadPrefs = READ_PREFERENCE.fromString(reader.getValue());
					break;
				case "CIshardServer":
					shardServer = reader.getValue();
					break;
				case "CIshardPort":
					shardPort = (Integer) context.convertAnother(info, Integer.class);
					break;
				case "CIvisibleDBs":
				{
					Object rawObj = context.convertAnother(info, String[].class);
					if (rawObj instanceof String[]) {
						info.visibleDatabases = (String[]) rawObj;
					}
				}
					// falls through
				case "CIauthenticationMode":
					info.authenticationMode = AUTHENTICATION_MODES.fromString(reader.getValue());
					break;
				case "CIkerberosKDC":
					info.kerberosKDC = reader.getValue();
					break;
				case "CIkerberosRealm":
					info.kerberosRealm = reader.getValue();
					break;
				case "CIkerberosServiceName":
					info.kerberosServiceName = reader.getValue();
					break;
				case "CIclientCertPath":
				case "CIx509ClientCertPath":
					info.clientCertPath = reader.getValue();
					break;
				case "CIuseClientCertPassword":
				case "CIx509UseClientCertPassword":
					info.useClientCertPassword = (boolean) context.convertAnother(info, Boolean.class);
					break;
				case "CIclientCertPassword":
				case "CIx509ClientCertPassword":
					info.clientCertPassword = (byte[]) context.convertAnother(info, byte[].class);
					break;
				case "CIrootCACertPath":
				case "CIx509ServerCACertPath":
					info.rootCACertPath = reader.getValue();
					break;
				case "CIcolorID":
					info.colorStoreID = (UUID) context.convertAnother(info, UUID.class);
					break;
				case "CIcertificateUsagePreference":
					info.certificateUsagePreference = CertificateUsagePreference.fromString(reader.getValue());
					break;
				case "CIserverAddresses":
					// Copied into a mutable ArrayList, whatever list type XStream built.
					info.serverDescriptionList = new ArrayList<>((List)context.convertAnother(info, List.class));
					break;
				case "CIreadPreference":
					info.readPreference = READ_PREFERENCE.fromString(reader.getValue());
					break;
				default:
					Logger.warn("Ignored value: {0}:{1}", reader.getNodeName(), reader.getValue());
				}
				reader.moveUp();
			}

			// MIGRATE REPLICA SEEDS TO SERVERS FROM VERSION 6 or 7
			if ((6 == fileVersion || 7 == fileVersion) && replicaSeeds != null) {
				ArrayList<DBReplicaMemberDescription> members = new ArrayList<>();
				for (String srvr : replicaSeeds) {
					members.add(DBReplicaMemberDescription.fromDBServerDescription(
							DBServerDescription.fromString(srvr)));
				}
				// set replica members
				replicaMembers = members.toArray(new DBReplicaMemberDescription[members.size()]);
			}
			// FILE VERSION 0-8 CONNECTION
			if (fileVersion < 9 && replicaUse != null && replicaUse) {
				info.connectionMode = CONNECTION_MODE.MULTI;
			}
			
			// Before version 11, the CI5 flag turned authentication on; true maps to NORMAL.
			// Otherwise the mode stays as read.
			if (fileVersion < 11 && true == useAuthentication_migration) {
				info.authenticationMode = AUTHENTICATION_MODES.NORMAL;
			}
			// Before version 13, a non-empty root CA path means the certificate comes from file.
			// That choice is then downgraded to ACCEPT_ANY unless Edition.isEnterprise() is true.
			if (fileVersion < 13) {
				if(!info.rootCACertPath.isEmpty()) {
					info.certificateUsagePreference = CertificateUsagePreference.FROM_FILE;
				}
				//Disable certificate from file while community only
				if(CertificateUsagePreference.FROM_FILE.equals(info.certificateUsagePreference) && !Edition.isEnterprise()) {
					info.certificateUsagePreference = CertificateUsagePreference.ACCEPT_ANY;
				}

				// Applies only to files below version 13: X509 authentication there implies SSL.
				if(AUTHENTICATION_MODES.X509.equals(info.authenticationMode)) {
					info.useSSL = true;
				}
			}
			
			// COMPATIBILITY PATCH TO READ OLD FILE VERSION 
			if (fileVersion < 14) {
				// Files below version 14 have no CIserverAddresses node, so the server list is
				// rebuilt from the legacy host, port, replica and shard values.
				switch (info.connectionMode) {
				case DIRECT:
					// setServer runs first so a valid host is in place even if the port fails to
					// parse. A missing or bad CI4 keeps the current port, 27017 by default, since
					// parseInt(null) also throws NumberFormatException.
					info.setServer(server);
					try {
						info.setServerDescription(new DBServerDescription(server, Integer.parseInt(port)));
					} catch (NumberFormatException ex) {
						info.setServer(server);
					}
					break;
				case MULTI:
					List<DBServerDescription> serverDescriptions = new ArrayList<>();
					// A replica connection takes the migrated members. Otherwise, with a shard
					// server, one sharded entry is added, with port 27017 when CIshardPort is
					// missing. With neither, the list ends up empty.
					if (modeIsReplica != null && modeIsReplica && replicaMembers != null) {
						serverDescriptions.addAll(Arrays.asList(replicaMembers));
					} else if (shardServer != null) {
						serverDescriptions.add(new DBShardedServerDescription(shardServer, shardPort==null?27017:shardPort));
					}
					info.setServerDescriptionList(serverDescriptions);
					break;
				default:
					break;
				}
				// For example, a version 12 file with CIconnectionMode "replicaset" and
				// CIreplicaReadPrefs "Secondary" ends up MULTI with read preference SECONDARY.
				// Without replica prefs it falls to DEFAULT.
				if (modeIsReplica != null && modeIsReplica && replicaReadPrefs != null) {
					info.setReadPreference(replicaReadPrefs);
				} else if (modeIsReplica != null && !modeIsReplica && shardReadPrefs != null) {
					info.setReadPreference(shardReadPrefs);
				} else {
					info.setReadPreference(READ_PREFERENCE.DEFAULT);
				}
			}
			
			// persistPwd is derived, not read: it is true if any of the four secrets came back
			// non-empty. A file written with persistPwd false has only empty arrays, so it reads
			// back false.
			info.persistPwd = (info.userPwd != null && info.userPwd.length > 0);
			info.persistPwd |= (info.sshPassword != null && info.sshPassword.length > 0);
			info.persistPwd |= (info.sshPrivateKeyPassword != null && info.sshPrivateKeyPassword.length > 0);
			info.persistPwd |= (info.clientCertPassword != null && info.clientCertPassword.length > 0);
			return info;
		}

		@Override
		public boolean canConvert(Class clazz) {
			// Exact class match, so subclasses of ConnectionInfo are not handled by this
			// converter.
			return clazz.equals(ConnectionInfo.class);
		}

	}

	/**
	 * Connection modes, each with its accepted name aliases
	 */
	public enum CONNECTION_MODE {
		/**
		 * Each mode's aliases include its own name. MULTI also accepts "replicaset" and "shard",
		 * which lets legacy values map to it.
		 */
		DIRECT("direct"), MULTI("multi", "replicaset", "shard");

		public static CONNECTION_MODE DEFAULT = DIRECT;
		
		private final String name;
		private final Set<String> aliases;
		
		CONNECTION_MODE(String name, String... alias) {
			this.name = name;
			// The alias set is made unmodifiable after the mode's own name is added to the extra
			// aliases.
			Set<String> nameSet = new HashSet<>(Arrays.asList(alias));
			nameSet.add(name);
			aliases = Collections.unmodifiableSet(nameSet);
		}
		
		public String toString() {
			return name;
		}

		public static CONNECTION_MODE fromString(String connection_mode_string) {
			// Lookup is case-insensitive because of this lowercasing. Any unknown value, such as
			// "cluster", falls back to DEFAULT.
			connection_mode_string = connection_mode_string.toLowerCase();
			for (CONNECTION_MODE mode : values()) {
				if (mode.aliases.contains(connection_mode_string)) {
					return mode;
				}
			}
			return DEFAULT;
		}
	}
	
	public enum AUTHENTICATION_MODES {
		NONE, NORMAL, KERBEROS, LDAP, X509;
		
		public static AUTHENTICATION_MODES getDefault(){
			return NONE;
		}
		
		public String toString() {
			switch (this) {
			case LDAP:
				return "ldap";
			case KERBEROS:
				return "kerberos";
			case NONE:
				return "none";
			case NORMAL:
				return "normal";
			case X509:
				return "x509";
			default:
				return "none";
			}
		}
		public static AUTHENTICATION_MODES fromString(String connection_mode_string) {
			connection_mode_string = connection_mode_string.toLowerCase();
			// Case-insensitive; unknown strings map to NONE. toString yields exactly these
			// lowercase values, so a written mode reads back unchanged.
			switch (connection_mode_string) {
			case "none":
				return NONE;
			case "normal":
				return NORMAL;
			case "kerberos":
				return KERBEROS;
			case "ldap":
				return LDAP;
			case "x509":
				return X509;
			default:
				return NONE;
			}
		}
	}
	
	
	public enum SSH_AUTH_MODES {
		PASSWORD, PRIVATE_KEY;

		public String toString() {
			switch (this) {
			case PASSWORD:
				return "password";
			case PRIVATE_KEY:
				return "privateKey";
			default:
				return "password";
			}
		}
		
		public static SSH_AUTH_MODES fromString(String ssh_auth_mode_string) {
			ssh_auth_mode_string = ssh_auth_mode_string.toLowerCase();
			// The written form "privateKey" lowercases to "privatekey", which is why that spelling
			// appears here; unknown values give PASSWORD.
			switch (ssh_auth_mode_string) {
			case "password":
				return PASSWORD;
			case "privatekey":
			case "private_key":
				return PRIVATE_KEY;
			default:
				return PASSWORD;
			}
		}
	}
	
	public enum READ_PREFERENCE {
		/**
		 * The first argument is the display name returned by toString. The second, when given, is
		 * the URI form; otherwise the display name lowercased is used.
		 */
		PRIMARY("Primary"),
		PRIMARY_PREFERRED("Primary Preferred", "primaryPreferred"),
		SECONDARY("Secondary"),
		SECONDARY_PREFERRED("Secondary Preferred", "secondaryPreferred"),
		NEAREST("Nearest");

		public final static READ_PREFERENCE DEFAULT = PRIMARY;

		public final static List<READ_PREFERENCE> ITEMS = Arrays.asList(READ_PREFERENCE.values());
		public final static List<String> STRINGS = Collections
				.unmodifiableList(ITEMS.stream().map(READ_PREFERENCE::toString).collect(Collectors.toList()));

		private final String name;
		private final String uriString;

		/**
		 * Matching in fromString uses both strings, so both must be kept unique across constants.
		 */
		READ_PREFERENCE(String name, String uri) {
			this.name = name;
			this.uriString = uri;
		}

		READ_PREFERENCE(String name) {
			// For example, "Primary" gets URI form "primary", and "Nearest" gets "nearest".
			this(name, name.toLowerCase());
		}

		public static READ_PREFERENCE fromString(String name) {
			for (READ_PREFERENCE pref : READ_PREFERENCE.values()) {
				// Case-sensitive: "Secondary Preferred" and "secondaryPreferred" both match, but
				// "SECONDARY" falls back to DEFAULT (PRIMARY).
				if (pref.name.equals(name) || pref.uriString.equals(name)) {
					return pref;
				}
			}
			return DEFAULT;
		}

		public String toUriString() {
			return this.uriString;
		}

		public String toString() {
			return this.name;
		}
	}

	public ColoringPreferenceStore getColorStore()
	{
		// Only logs a null id; getStore is still called with it.
		if (this.colorStoreID == null) Logger.error("null color store UUID");
		return ColoringPreferenceStore.getStore(colorStoreID);
	}

	public UUID getColorStoreID()
	{
		return colorStoreID;
	}

	public void setColorStoreID(UUID colorStoreID)
	{
		this.colorStoreID = colorStoreID;
	}
	/**
	 * Writes the extracted certificate bytes to a temporary cert file, unless it already exists
	 * @return String - Tmp path of the cert file
	 */
	public String getTmpCertPathForShell() throws IOException {
		try {
			// A file is written once and its path reused. If the file has been deleted since, it
			// is written again from extractedCertificateBytes.
			if (tmpCertPathForShell == null || !Files.exists(Paths.get(tmpCertPathForShell))) {
				if (this.extractedCertificateBytes == null || this.extractedCertificateBytes.length == 0) {
					throw new IOException("No certificate byte data specified");
				}
				// The temp name starts with the connection id. deleteOnExit removes the file when
				// the JVM ends.
				File tmp = File.createTempFile(".3t_" + getId(), ".crt");
				tmp.deleteOnExit();
				FileOutputStream os = new FileOutputStream(tmp);
				os.write(extractedCertificateBytes);
				os.close();
				tmpCertPathForShell = tmp.getAbsolutePath();
				Logger.debug("ConnectionInfo {0} will use certificate file {1}", getId(), tmpCertPathForShell);
			}
		} catch (IllegalArgumentException | SecurityException | FileNotFoundException ex) {
			throw new IOException("Failed to create certificate file", ex);
        }
		return tmpCertPathForShell;
	}

	/**
	 * returns an unmodifiable view of the database servers list
	 * @return {@link List} of {@link DBServerDescription}
	 */
	public List<DBServerDescription> getServerDescriptionList() {
		// A read-only view over the current list; a later setter replaces the list behind it, not
		// the view.
		return Collections.unmodifiableList(serverDescriptionList);
	}

	/**
	 * Null entries are dropped and the result is stored unmodifiable. Later changes go through
	 * setters, which replace the list rather than edit it.
	 */
	public void setServerDescriptionList(List<DBServerDescription> addresses) {
		// remove any null references
		this.serverDescriptionList = Collections.unmodifiableList(addresses.stream()
				.filter(a -> a != null)
				.collect(Collectors.toList()));
	}

	/*
	 * =============== Connection Import Source ===============
	 */
	protected IExternalImportSource importSource = IExternalImportSource.NULL;
	
	/**
	 * Not written to XML and not copied by copyFrom; it defaults to IExternalImportSource.NULL.
	 */
	public void setImportSource(IExternalImportSource source) { importSource = source; }
	
	public IExternalImportSource getImportSource() { return importSource; }
	
	public void setExtractedCertificateBytes(byte[] extractedCertificateBytes) {
		this.extractedCertificateBytes = extractedCertificateBytes;
	}

	/**
	 * how certificates are used in SSL connections
	 *
	 */
	public CertificateUsagePreference getCertificateUsagePreference() {
		return this.certificateUsagePreference;
	}

	public void setCertificateUsagePreference(CertificateUsagePreference certificateUsagePreference) {
		// null is stored as DEFAULT, so getCertificateUsagePreference does not return null after
		// this setter. copyFrom passes through here too.
		if (certificateUsagePreference == null) {
			certificateUsagePreference = CertificateUsagePreference.DEFAULT;
		}
		this.certificateUsagePreference = certificateUsagePreference;
	}

	public void setUseSshPrivateKeyPassword(boolean useSshPrivateKeyPassword) {
		this.useSshPrivateKeyPassword = useSshPrivateKeyPassword;
	}

	public boolean isUseSshPrivateKeyPassword() {
		return this.useSshPrivateKeyPassword;
	}

	public static void activateSerializationObfuscation(XStream xstream) {
		DBServerDescription.activateSerializationObfuscation(xstream);
		DBReplicaMemberDescription.activateSerializationObfuscation(xstream);
		DBShardedServerDescription.activateSerializationObfuscation(xstream);
	}

	public static void registerConverters(XStream xstream) {
		// Registers the shared converter, then the server description converters. Both
		// fromXMLString and toXMLString call this before reading or writing, so the nested server
		// lists use matching formats.
		xstream.registerConverter(xStreamConverter);
		DBServerDescription.activateConverters(xstream);
		DBReplicaMemberDescription.activateConverters(xstream);
		DBShardedServerDescription.activateConverters(xstream);
	}
}
