package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Builds tooltips that are placed below a given control.
 * The tool tip offset is also provided here.
 */
public class ToolTipFactory {
	static final int TOOLTIP_OFFSET_X = 5;
	static final int TOOLTIP_OFFSET_Y = 5;

	static final int TOOLTIP_HIDE_DELAY = 300;
	static final int TOOLTIP_SHOW_DELAY = 1000;

	/**
	 * Build a tooltip with the tips text (title) and the contents of the tip itself
	 *
	 * @param parent The parent for the tooltip
	 * @param tooltipText The Title of the tooltip
	 * @param tooltipMessage The message of the tooltip
	 * @return The tooltip for the given component
	 */
	public static ToolTip createManualToolTip(Control parent,
											  String tooltipText,
											  String tooltipMessage ) {

		ToolTip tooltip = new ToolTip(parent.getShell(), SWT.NONE);
		tooltip.setText(tooltipText);
		tooltip.setMessage(tooltipMessage);
		tooltip.setAutoHide(false);
		updateToolTipPosition(tooltip, parent);
		return tooltip;
	}

	/**
	 * Calculate and set the new position.
	 *
	 * @param tooltip The tooltip to move
	 * @param parent The control the tooltip is placed below
	 */
    public static void updateToolTipPosition(ToolTip tooltip, Control parent) {
		// Location is parent-relative, so it is converted through the parent to display
		// coordinates.
		Point location = parent.getLocation();
		Control parentsParent = parent.getParent();
		if (null != parentsParent) {
			location = parent.getParent().toDisplay(location);
		} else {
			location = parent.toDisplay(location);
		}
		location.x += TOOLTIP_OFFSET_X;
		// Places the tooltip just below the control: its height plus 5 pixels down, 5 pixels
		// right.
		location.y += parent.getSize().y + TOOLTIP_OFFSET_Y;

		tooltip.setLocation(location);
	}
}
