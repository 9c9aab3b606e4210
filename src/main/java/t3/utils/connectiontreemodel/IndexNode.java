/*
 * Models one index under a collection node. Creating it registers it with the parent collection,
 * and its colour is kept in the connection's colour store under the database, collection and index
 * names.
 */
package t3.utils.connectiontreemodel;

import org.eclipse.swt.graphics.Color;

public class IndexNode extends DNode {

    private String name;
    private final CollectionNode parent;
    /**
     * Marks the loading entry, which the label provider shows without an icon.
     */
    private boolean isPlaceholder = false;

    public IndexNode(String name, CollectionNode parent) {
        this.name = name;
        this.parent = parent;
        parent.addIndex(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CollectionNode getParent() {
        return parent;
    }

    public boolean isIdIndex() {
        // The default primary-key index is named _id_, and the match is exact.
        return name.equals("_id_");
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    public void setIsPlaceholder(boolean isPlaceholder) {
        this.isPlaceholder = isPlaceholder;
    }

    @Override
    public void setColor(Color color) {
        getConnection().getColorStore().setColor(color, parent.getParent().getName(), parent.getName(), getName());
    }

    @Override
    public Color getColor() {
        return getConnection().getColorStore().getColor(parent.getParent().getName(), parent.getName(), getName());
    }
}
