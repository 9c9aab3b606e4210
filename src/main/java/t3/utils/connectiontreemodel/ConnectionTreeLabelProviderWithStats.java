/*
 * Adds tooltips to the connection tree labels, using a DNode's own tooltip text when it returns
 * one and otherwise the base provider's tooltip.
 */
package t3.utils.connectiontreemodel;

public class ConnectionTreeLabelProviderWithStats extends ConnectionTreeLabelProvider {

    @Override
    public String getToolTipText(Object element) {
        String tooltip = null;
        if (element instanceof DNode) {
            tooltip = ((DNode) element).getToolTipText();
        }

        if (tooltip != null) {
            return tooltip;
        }

        return super.getToolTipText(element);
    }

}
