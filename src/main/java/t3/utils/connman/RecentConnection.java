/*
 * Plain holder pairing a connection id with its description text.
 */
package t3.utils.connman;

public class RecentConnection {

  public String connectionId;
  public String description;

  public RecentConnection() {

  }

  public String getConnectionId() {
    return connectionId;
  }

}
