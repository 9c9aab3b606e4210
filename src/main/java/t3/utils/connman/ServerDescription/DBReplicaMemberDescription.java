/*
 * Describes a replica set member as a server description plus a LiveState holding its state text,
 * replica set name and primary flag. Equality adds the live state to the host and port check.
 * Ordering puts primaries before other members and otherwise falls back to host and port, and
 * toString appends the state text. The XStream converter reuses the base reader, so only host and
 * port survive a round trip and the live state starts empty after reading.
 */
package t3.utils.connman.ServerDescription;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.Objects;

public class DBReplicaMemberDescription extends DBServerDescription {

  /**
   * Inner class, so each LiveState belongs to one member; callers set its public fields directly.
   */
  public class LiveState {

    public boolean isPrimary() {
      return primary;
    }

    /**
     * Any non-primary state counts as secondary here, including the empty default state.
     */
    public boolean isSecondary() {
      return !primary;
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof LiveState)) {
        return false;
      }

      final LiveState that = (LiveState) obj;

      return
              Objects.equals(this.stateStr, that.stateStr)
              && Objects.equals(this.replicaSetName, that.replicaSetName)
              && this.primary == that.primary;
    }

    public String stateStr = "";
    public String replicaSetName = "";
    public boolean primary = false;

    @Override
    public String toString() {
      return stateStr;
    }
  }

  public DBReplicaMemberDescription() {
    super();
  }

  // LiveState is created when needed.
  private LiveState recentState = null;

  /**
   * Lazy creation means this never returns null, so equals, compareTo and toString can call it on
   * either side without checks.
   */
  public LiveState getRecentState() {
    if (recentState == null) {
      recentState = new LiveState();
    }

    return recentState;
  }

  @Override
  public boolean equals(Object obj) {
    // Host and port must match first; only then are the live states compared.
    if (!super.equals(obj)) {
      return false;
    }

    if (this == obj) {
      return true;
    }

    if (!(obj instanceof DBReplicaMemberDescription)) {
      return false;
    }

    final DBReplicaMemberDescription that = (DBReplicaMemberDescription) obj;
    return this.getRecentState().equals(that.getRecentState());
  }

  @Override
  public String toString() {
    final String recentState = getRecentState().toString().trim();

    // For example, host "db1", port 27017 and state "PRIMARY" give "db1:27017 - PRIMARY"; a blank
    // state adds nothing.
    return super.toString() + (recentState.isEmpty() ? "" : (" - " + recentState));
  }

  public static DBReplicaMemberDescription fromDBServerDescription(final DBServerDescription serverDescription) {
    final DBReplicaMemberDescription newMemberDesc = new DBReplicaMemberDescription();
    newMemberDesc.setHost(serverDescription.getHost());
    newMemberDesc.setPort(serverDescription.getPort());
    // Only host and port are copied; the live state starts empty and fqhn is resolved again on
    // demand.
    return newMemberDesc;
  }

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof DBReplicaMemberDescription)) {
      return super.compareTo(o);
    }

    final DBReplicaMemberDescription other = (DBReplicaMemberDescription) o;

    // Members with the same primary flag are ordered by host and then port; otherwise the primary
    // sorts first.
    if (this.getRecentState().isPrimary() == other.getRecentState().isPrimary()) {
      return super.compareTo(other);
    }

    return this.getRecentState().isPrimary() ? -1 : 1;
  }

  private static final XStreamConverter xStreamConverter = new XStreamConverter();

  public static void activateSerializationObfuscation(XStream xstream) {
    xstream.alias("replicaSetMemberDescription", DBReplicaMemberDescription.class);
  }

  public static void activateConverters(XStream xstream) {
    xstream.registerConverter(xStreamConverter);
  }

  protected static class XStreamConverter extends DBServerDescription.XStreamConverter {

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      // We first unmarshal a DBServerDescription, then a DBReplicaMemberDescription.
      // This DBReplicaMemberDescription has the recentState left uninitialized.
      return DBReplicaMemberDescription.fromDBServerDescription((DBServerDescription) super.unmarshal(reader, context));
    }

    @Override
    public boolean canConvert(Class clazz) {
      return clazz.equals(DBReplicaMemberDescription.class);
    }
  }

}
