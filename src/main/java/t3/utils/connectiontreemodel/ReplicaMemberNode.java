/*
 * Wraps one replica set member description as a child of the replica set node, exposing its name,
 * primary status, state tooltip and per-member colour. Sorting delegates to the member
 * descriptions' own ordering.
 */
package t3.utils.connectiontreemodel;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ServerDescription.DBReplicaMemberDescription;

public class ReplicaMemberNode extends DNode implements Comparable {
    ReplicaSetNode parent;
    DBReplicaMemberDescription member;

    public ReplicaMemberNode(DBReplicaMemberDescription member, ReplicaSetNode parent) {
        this.member = member;
        this.parent = parent;
    }

    public boolean isPrimary() {
        return getMember().getRecentState().isPrimary();
    }

    public Connection getConnection() {
        return parent.getConnection();
    }

    public ReplicaSetNode getParent() {
        return parent;
    }

    public String getName() {
        return member.toString();
    }

    public DBReplicaMemberDescription getMember() {
        return member;
    }

    public ConnectionInfo getConnectionInfo() {
        return getConnection().getConnectionInfo();
    }

    public Color getColor() {
        // The colour key pairs the shared replica set key with host and port concatenated with no
        // separator, so host a and port 27017 give a27017.
        return getConnection().getColorStore().getColor("$'replica set colors", member.getHost() + member.getPort());
    }

    public void setColor(Color color) {
        getConnection().getColorStore().setColor(color, "$'replica set colors", member.getHost() + member.getPort());
    }

    public String getToolTipText() {
        return getMember().getRecentState().stateStr;
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not a member node compares as equal.
        if (!(o instanceof ReplicaMemberNode)) return 0;
        return member.compareTo(((ReplicaMemberNode) o).getMember());
    }
}
