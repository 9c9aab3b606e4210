/*
 * Identifies a MongoDB server by host and port, defaulting to localhost:27017, with a lazily
 * resolved fully qualified name used for display. Static helpers parse "host:port" strings. equals
 * and hashCode use host and port only, and compareTo orders by host and then port. The nested
 * XStream converter writes a VERSION node followed by host and port, and reads them back while
 * accepting older node names; subclasses extend this converter and register their own aliases.
 */
package t3.utils.connman.ServerDescription;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.pmw.tinylog.Logger;

public class DBServerDescription implements Serializable, Comparable {

  /**
   * Written as the first node on marshal; unmarshal reads it and discards it.
   */
  protected static Integer VERSION = 1;

  public DBServerDescription() {
  }

  /**
   * "Host Name" is simply the way one points to the server. This may be a server IP, a DNS name or a custom name (which may be bound to
   * an IP in /etc/hosts).
   */
  private String host = "localhost";

  /**
   * Fully-Qualified Host Name, resolved lazily from the host.
   */
  private String fqhn = null;

  /**
   * Port number
   */
  protected int port = 27017;

  public DBServerDescription(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Strip out all non host/port data from a server description.
   *
   * @param dbServerDescription
   * @return
   */
  public static DBServerDescription strip(DBServerDescription dbServerDescription) {
    // Always returns the base type, even for a subclass argument, so any subclass state and the
    // cached fqhn are dropped.
    return new DBServerDescription(dbServerDescription.host, dbServerDescription.port);
  }

  /**
   * Getter for host
   *
   * @return the hostname
   */
  public String getHost() {
    return host;
  }

  /**
   * Use setHost to change the host of the server. This will also reset the fqhn making sure we get a new fqhn when we need one.
   *
   * @param host the host to set.
   */
  public void setHost(String host) {
    // Setting the same host keeps the cached fqhn.
    if (this.host.equals(host)) {
      return;
    }
    this.host = host;
    fqhn = null;
  }

  public String getFQHN() {
    if (fqhn == null) {
      try {
        // A DNS lookup happens on the first call only; an unresolvable host caches "", so later
        // calls do not retry.
        fqhn = InetAddress.getByName(host).getCanonicalHostName();
      } catch (UnknownHostException ex) {
        fqhn = "";
      }
    }
    return fqhn;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public static DBServerDescription fromString(final String server) {
    // For example, "db1:27018" gives host db1 and port 27018, and "db1" keeps port 27017. "a:b:c"
    // has three parts, so only host "a" is used and the port stays at its default. A string made
    // only of colons splits into no parts and returns null.
    final String parts[] = server.split(":"); // works for IPv4 only but not for IPv6 addresses
    if (parts.length < 1) {
      Logger.warn("Could not parse {0}", server);
      return null;
    }

    DBServerDescription serverDescription = new DBServerDescription();
    serverDescription.setHost(parts[0]); // matches <hostname>

    if (parts.length == 2) { // matches <hostname>:<port>
      try {
        // A non-numeric port is logged and the default 27017 is kept.
        serverDescription.setPort(Integer.parseInt(parts[1]));
      } catch (NumberFormatException e) {
        Logger.error("Failed to parse the port: {0}", parts[1]);
      }
    }

    return serverDescription;
  }

  public static String extractHost(final String address) {
    DBServerDescription description = fromString(address);

    // "" here and -1 in extractPort mark input that could not be parsed.
    if (null == description) {
      return "";
    }

    return description.getHost();
  }

  public static int extractPort(final String address) {
    DBServerDescription description = fromString(address);

    if (null == description) {
      return -1;
    }

    return description.getPort();
  }

  public String getHostPortString() {
    // The fqhn is shown only if getFQHN has already run and found a name, because this method
    // never starts a lookup itself. A port of 0 or less prints the host alone.
    if (port > 0) {
      return ((fqhn != null && !fqhn.isEmpty()) ? fqhn : host) + ":" + port;
    }
    return host;
  }

  @Override
  public String toString() {
    return getHostPortString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DBServerDescription)) {
      return false;
    }

    if (this == obj) {
      return true;
    }

    final DBServerDescription that = (DBServerDescription) obj;
    // Only host and port are compared, so a subclass instance with the same address passes this
    // check; fqhn is ignored.
    return this.getHost().equals(that.host) && this.getPort() == that.getPort();
  }

  @Override
  public int hashCode() {
    // nullToEmpty keeps a null host from failing here; the sum matches equals, which uses the same
    // two fields.
    return Strings.nullToEmpty(host).hashCode() + port;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int compareTo(Object o) {
    if (!(o instanceof DBServerDescription)) {
      return 0;
    }

    final DBServerDescription other = (DBServerDescription) o;

    // Objects of other types compare as 0. Otherwise hosts sort by text, and equal hosts sort by
    // port difference, for example 27017 against 27018 gives -1.
    final int alphabeticalSort = this.host.compareTo(other.host);
    if (alphabeticalSort == 0) {
      return this.port - other.port;
    }

    return alphabeticalSort;
  }

  private static final XStreamConverter xStreamConverter = new XStreamConverter();

  public static void activateConverters(XStream xstream) {
    xstream.registerConverter(xStreamConverter);
  }

  public static void activateSerializationObfuscation(XStream xstream) {
    xstream.alias("serverDescription", DBServerDescription.class);
  }

  protected static class XStreamConverter implements Converter {

    @Override
    public void marshal(final Object o, final HierarchicalStreamWriter writer, final MarshallingContext context) {
      final DBServerDescription description = (DBServerDescription) o;
      // Node order is VERSION, host, port, and unmarshal expects VERSION to come first.
      writer.startNode("VERSION");
      writer.setValue(DBServerDescription.VERSION.toString());
      writer.endNode();

      writer.startNode("host");
      writer.setValue(description.getHost());
      writer.endNode();

      writer.startNode("port");
      // The port goes through convertAnother so XStream's registered integer converter writes it.
      context.convertAnother(description.getPort());
      writer.endNode();
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
      final DBServerDescription description = new DBServerDescription();
      // ignore version field for now
      reader.moveDown();
      reader.getValue();
      reader.moveUp();
      while (reader.hasMoreChildren()) {
        reader.moveDown();
        switch (reader.getNodeName()) {
          // serverHost and serverPort are accepted as alternative names for host and port.
          case "serverHost":
          case "host":
            description.setHost(reader.getValue());
            break;
          case "serverPort":
          case "port":
            try {
              // If this throws NumberFormatException, the error is logged and the port keeps its
              // default.
              description.setPort((Integer) context.convertAnother(description, Integer.class));
            } catch (NumberFormatException ex) {
              Logger.error(ex, "While importing {0} with port value {1}", this.getClass(), reader.getValue());
            }
            break;
          case "isPreferred":
            // ignore, not used anymore.
            break;
          // Unknown nodes are logged at debug level and skipped, so extra fields do not stop
          // reading.
          default:
            Logger.debug("Read unsupported value: {0}:{1}", reader.getNodeName(), reader.getValue());
        }
        reader.moveUp();
      }

      return description;
    }

    @Override
    public boolean canConvert(Class clazz) {
      return clazz.equals(DBServerDescription.class);
    }
  }
}
