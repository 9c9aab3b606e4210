package t3.utils.gui.javafx.javafx;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Contains controller logic for custom tooltips.
 * 
 * The tooltip is an SWT tooltip positioned on screen for a JavaFx node.
 * 
 * The strategy we employ is as follows:
 *   - we show the tooltip on hover
 *   - we only hide the tooltip on exit if we haven't hovered over the node in a short amount of time; 
 *     this takes care of unwanted state changes
 */
public final class FxTooltipController
{
	private static final FxTooltipController instance = new FxTooltipController();
	private ToolTip tooltip;
	
	private final EventHandler<MouseEvent> hideEvent = this::scheduleHiding;
	private final EventHandler<MouseEvent> showEvent = this::reinforceShow;
	
	private Node owner;
	
	private boolean shouldStayVisible = false;
	
	private FxTooltipController()
	{
		// The controller is a singleton built on first use of the class, so the SWT display and
		// its active shell must exist at that point.
		tooltip = new ToolTip(Display.getDefault().getActiveShell(), 4 | (1<<11));
		tooltip.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
			}
		});
	}
	
	/**
	 * Any enter or move over the owner keeps the tooltip alive through the next hiding check.
	 */
	private void reinforceShow(MouseEvent mouseEvent)
	{
		shouldStayVisible = true;
	}
	
	private void scheduleHiding(MouseEvent mouseEvent)
	{
		shouldStayVisible = false;
		deferHiding();
	}
	
	/**
	 * Every 500 ms the flag is checked again; while the mouse keeps returning to the owner the
	 * check repeats, otherwise the tooltip hides.
	 */
	private void deferHiding()
	{
		Timeline timeline = new Timeline(new KeyFrame(
			Duration.millis(500), 
			ae -> 
			{
				if (shouldStayVisible)
				{
					deferHiding();
				}
				else
				{
					hideTooltip();
				}
			}));
		timeline.play();
	}
	
	public void hideTooltip()
	{
		tooltip.setVisible(false);
		// The handlers are detached so a node that no longer owns the tooltip cannot hide it or
		// keep it alive.
		if (owner != null)
		{
			owner.removeEventHandler(MouseEvent.MOUSE_EXITED, hideEvent);
			owner.removeEventHandler(MouseEvent.MOUSE_ENTERED, showEvent);
			owner.removeEventHandler(MouseEvent.MOUSE_MOVED, showEvent);
		}
		shouldStayVisible = false;
		owner = null;
	}
	
	public void showTooltip(Node node, String title, double screenX, double screenY)
	{
		// The title is shown as the tooltip message; the text itself is left empty.
		if (node == owner && tooltip.getMessage().equals(title) && shouldStayVisible)
		{
			return;
		}
		hideTooltip();
		
		this.owner = node;
		tooltip.setText(title);
		owner.addEventHandler(MouseEvent.MOUSE_EXITED, hideEvent);
		owner.addEventHandler(MouseEvent.MOUSE_ENTERED, showEvent);
		owner.addEventHandler(MouseEvent.MOUSE_MOVED, showEvent);
		// This is set before showing so that a hiding check already pending from the previous
		// owner does not hide the new tooltip.
		reinforceShow(null);
		tooltip.setLocation((int)screenX, (int)screenY);
		tooltip.setMessage(title);
		tooltip.setText("");
		
		tooltip.setVisible(true);
	}
	
	public static FxTooltipController getInstance()
	{
		return instance;
	}
}
