package t3.utils.swt;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

/**
 * Mouse listener for icon buttons which ignores mouse events while the
 * widget's data is marked as "exited", so the button does not react as if the
 * mouse had left it on high DPI displays. Subclasses override the
 * {@code doMouse...} methods instead of the listener methods.
 */
public abstract class IconButtonMouseAdapter implements MouseListener {

	/**
	 * Events are ignored while the widget's data equals "exited". Subclasses override the doMouse
	 * methods, because these listener methods are final.
	 */
	public final void mouseDoubleClick(MouseEvent e) {
		if (!"exited".equals(e.widget.getData())) {
			doMouseDoubleClick(e);
		}
	}

	public final void mouseDown(MouseEvent e) {
		if (!"exited".equals(e.widget.getData())) {
			doMouseDown(e);
		}
	}

	public final void mouseUp(MouseEvent e) {
		if (!"exited".equals(e.widget.getData())) {
			doMouseUp(e);
		}
	}

	protected void doMouseDoubleClick(MouseEvent e) {
	}

	protected void doMouseDown(MouseEvent e) {
	}

	protected void doMouseUp(MouseEvent e) {
	}
}
