/*
 * Supplies the text, icon and foreground colour for each element of the connection tree. Text and
 * colour come from DNode elements themselves. The icon is chosen by testing the element's node
 * class in a fixed order, then, for collections and replica members, their state. Images are
 * loaded once per provider instance through ImageSource and reused on every call.
 */
package t3.utils.connectiontreemodel;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import t3.utils.StringHelpers;
import t3.utils.gui.ImageSource;

public class ConnectionTreeLabelProvider extends ColumnLabelProvider {

    /**
     * Icons are held in fields so each getImage call returns a shared image instead of loading it
     * again.
     */
    private final Image iconConn = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/database_server.png");
    private final Image iconDB = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/database.png");
    private final Image iconColl = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/collection.png");
    private final Image iconNewColl = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/new_collection_tz.png");
    private final Image iconServerJs = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/code.png");
    private final Image iconGridFs = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/gridfs.png");
    private final Image iconUsers = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/users.png");
    private final Image iconIndexes = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/index.png");
    private final Image iconReplicaSet = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/replica_set.png");
    private final Image iconReplicaMemberPrimary = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/server_primary_v4.png");
    private final Image iconReplicaMemberSecondary = ImageSource.getImage(
            "/t3/utils/fc/connection/16x16/server_secondary_v4.png");

    @Override
    public String getText(Object element) {
        // Any DNode shows its own name; other elements go through StringHelpers.nullToEmpty.
        if (element instanceof DNode) {
            return ((DNode) element).getName();
        }
        return StringHelpers.nullToEmpty(element);
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof ConnectionNode) {
            return iconConn;
        }
        else if (element instanceof DatabaseNode) {
            return iconDB;
        }
        else if (element instanceof ReplicaSetNode) {
            return iconReplicaSet;
        }
        else if (element instanceof ReplicaMemberNode) {
            // A member gets the primary icon only when its most recent state reports primary; any
            // other state gets the secondary icon.
            ReplicaMemberNode node = (ReplicaMemberNode) element;
            if (node.getMember().getRecentState().isPrimary()) {
                return iconReplicaMemberPrimary;
            }
            else {
                return iconReplicaMemberSecondary;
            }
        }
        else if (element instanceof CollectionNode) {
            // Placeholders, such as the loading entry a database adds, get no icon at all.
            if (((CollectionNode) element).isPlaceholder()) {
                return null;
            }

            String collName = ((CollectionNode) element).getName();

            // Reserved system names are tested before the GridFS and new-collection flags, so a
            // collection named system.users gets the users icon even when it is new.
            if (collName.equals("system.js")) {
                return iconServerJs;
            }
            else if (collName.equals("system.users")) {
                return iconUsers;
            }
            else if (collName.equals("system.indexes")) {
                return iconIndexes;
            }

            if (((CollectionNode) element).isGridFsBucket()) {
                return iconGridFs;
            }

            if (((CollectionNode) element).isNew()) {
                return iconNewColl;
            }
            else {
                return iconColl;
            }
        }
        else if (element instanceof IndexNode) {
            // Index placeholders also get no icon, and real indexes share the icon used for
            // system.indexes.
            if (((IndexNode) element).isPlaceholder()) {
                return null;
            }

            return iconIndexes;
        }
        // Elements of any other class take the base provider's image.
        return super.getImage(element);
    }

    @Override
    public Color getForeground(Object element) {
        // DNode.getColor may resolve through parent nodes, so a child without its own colour shows
        // its ancestor's.
        if (element instanceof DNode) {
            return ((DNode) element).getColor();
        }
        return super.getForeground(element);
    }
}
