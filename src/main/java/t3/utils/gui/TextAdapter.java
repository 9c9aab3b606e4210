package t3.utils.gui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Functions to avoid having to check for text vs combo vs spinner all the time.
 */
public class TextAdapter implements ControlAdapter {
    @Override
    public String getControlContents(Control control) {
        // Throws ClassCastException unless the control is a Text.
        return ((Text)control).getText();
    }
    
    @Override
    public Point getControlSelection(Control control) {
        return ((Text)control).getSelection();
    }

    @Override
    public void setControlContents(Control control, String content) {
        ((Text)control).setText(content);
    }

    @Override
    public void setControlSelection(Control control, int from, int to) {
        ((Text)control).setSelection(new Point(from, to));
    }
}
