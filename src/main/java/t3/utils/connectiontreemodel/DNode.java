/*
 * Base of every connection tree node, where connection and colour default to the parent's, so an
 * unset colour is inherited down the tree.
 */
package t3.utils.connectiontreemodel;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;

public abstract class DNode {
    private Color color = null;

    abstract public DNode getParent();
    /**
     * These defaults recurse through getParent, so a node whose parent is null must override them.
     */
    public Connection getConnection() {
        return getParent().getConnection();
    }
    public Color getColor() {
        if (color == null) {
            return getParent().getColor();
        }
        return color;
    }
    public void setColor(Color color) {this.color = color;}

    abstract public String getName();

    public String getToolTipText() {return null;}

    @Override
    public String toString() {
        return getName();
    }
}
