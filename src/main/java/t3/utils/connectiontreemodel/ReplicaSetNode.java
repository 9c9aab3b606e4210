/*
 * Groups the connection's replica set members under a connection node and rebuilds its member list
 * from the connection each time it is asked. Its colour is stored under the same key that member
 * nodes use first.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;
import t3.utils.connman.ServerDescription.DBReplicaMemberDescription;

public class ReplicaSetNode extends DNode {
    private ConnectionNode parent;
    private List<ReplicaMemberNode> memberNodes = new ArrayList<>();

    public ReplicaSetNode(ConnectionNode parent) {
        this.parent = parent;
    }

    public List<ReplicaMemberNode> getMemberNodes() {
        Connection connection = getConnection();

        List<DBReplicaMemberDescription> currentServers = connection.getReplicaMembers();
        // Reconciles cached nodes with current members by equality: nodes whose member is gone are
        // removed, new members get nodes, and kept nodes are reused. With cached A, B and current
        // B, C, A is dropped, C is added, and the sorted list is B, C.
        memberNodes.removeIf(node -> !currentServers.contains(node.getMember()));

        List<DBReplicaMemberDescription> alreadyHaveServers = memberNodes.stream().map(ReplicaMemberNode::getMember).collect(Collectors.toList());

        currentServers.stream()
                .filter(server -> !alreadyHaveServers.contains(server))
                .forEach(server -> memberNodes.add(new ReplicaMemberNode(server, this)));

        Collections.sort(memberNodes);

        // Returns the cached list itself, not a copy.
        return memberNodes;
    }

    public DNode getParent() {
        return parent;
    }

    public Connection getConnection() {
        return parent.getConnection();
    }

    public String getName() {
        return "Replica Set Members";
    }

    public Color getColor() {
        return getConnection().getColorStore().getColor("$'replica set colors");
    }

    public void setColor(Color color) {
        getConnection().getColorStore().setColor(color, "$'replica set colors");
    }

    public String getToolTipText() {
        return "Replica Set Members";
    }
}
