/*
 * Marks a server as a mongos router, with the same host and port identity as DBServerDescription
 * and " (mongos)" appended to its text. Its XStream converter reads the base form and rewraps it
 * as this type, and the type registers under its own alias.
 */
package t3.utils.connman.ServerDescription;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class DBShardedServerDescription extends DBServerDescription {

  public DBShardedServerDescription(String host, int port) {
    super(host, port);
  }

  @Override
  public String toString() {
    // For example, "db1:27017 (mongos)".
    return super.toString() + " (mongos)";
  }

  public static DBShardedServerDescription fromDBServerDescription(final DBServerDescription d) {
    // Only host and port carry over from the given description.
    return new DBShardedServerDescription(d.getHost(), d.getPort());
  }

  private static final XStreamConverter xStreamConverter = new XStreamConverter();

  public static void activateConverters(XStream xstream) {
    xstream.registerConverter(xStreamConverter);
  }

  public static void activateSerializationObfuscation(XStream xstream) {
    xstream.alias("shardedServerDescription", DBShardedServerDescription.class);
  }

  protected static class XStreamConverter extends DBServerDescription.XStreamConverter {

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      // We first unmarshal a DBServerDescription, then turn it into a DBShardedServerDescription.
      return DBShardedServerDescription.fromDBServerDescription((DBServerDescription) super.unmarshal(reader, context));
    }

    @Override
    public boolean canConvert(Class clazz) {
      // An exact class match means the base and sharded converters each claim only their own type.
      return clazz.equals(DBShardedServerDescription.class);
    }
  }

}
