/*
 * Shows a clock icon next to a duration text in a two-column grid and hides itself while the text
 * is null or empty. setDuration formats a Duration through StringHelpers and hands the result to
 * setText, which toggles visibility and re-lays out the parent.
 */
package t3.utils.gui;

import java.time.Duration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.StringHelpers;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class DurationWidget extends Composite {
    protected Label lblDurationIcon;
    protected Label lblDuration;
    
    public DurationWidget(Composite parent, int style, String initText) {
        super(parent, style);
        
        this.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
        lblDurationIcon = new Label(this, SWT.NONE);
        lblDurationIcon.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.RIGHT, SWT.END)
                .span(1,1)
                .grab(true, false)
                .create());
        lblDurationIcon.setImage(ImageSource.getImage("/t3/utils/fc/16x16/clock-select.png"));

        lblDuration = new Label(this, SWT.NONE);
        lblDuration.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.RIGHT, SWT.END)
                .span(1,1)
                .grab(true, false)
                .create());
        // Created without text, the widget starts hidden until setText supplies a value.
        if (null == initText || initText.isEmpty()) {
            lblDuration.setText("");
            this.setVisible(false);
        } else {
            lblDuration.setText(initText);
        }
    }

    public DurationWidget(Composite parent, int style) {
        this(parent, style, null);
    }
    
    public void setText(String text) {
        if (null == text || text.isEmpty()) {
            this.setVisible(false);
            lblDuration.setText("");
        } else {
            this.setVisible(true);
            lblDuration.setText(text);
        }
        // The parent must lay out again, or the changed text width and the shown or hidden state
        // would not be reflected around the widget.
        this.getParent().layout();
    }

    public void setDuration(Duration duration) {
        setText(StringHelpers.durationToString(duration));
    }

    /**
     * Applies centred, non-grabbing grid data and returns this, so the call can be chained after
     * the constructor.
     */
    public DurationWidget withDefaultLayoutData() {
        this.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(false, false)
                .span(1, 1)
                .create());
        return this;
    }
    
}
