package t3.utils.gui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Functions to avoid having to check for text vs combo vs spinner all the time.
 */
public interface ControlAdapter {
    /**
     * Implementations cast the control to their own widget type, so callers must pair an adapter
     * with a matching control.
     */
    public String getControlContents(Control control);
    public void setControlContents(Control control, String content);
    public void setControlSelection(Control control, int from, int to);
    public Point getControlSelection(Control control);
}
