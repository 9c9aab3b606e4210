/*
 * Base for dialogs that size their shell to the computed content size, centre it over the parent
 * and can restore a stored size and location. The create method sets the order: content is built,
 * then updateLayout sizes the shell, updatePosition places it, the resize listener starts tracking
 * user resizes, and updateContents lets subclasses fill in text. The userControlsSize flag shared
 * between the listener and updateLayout decides whether a later re-layout may shrink the shell. A
 * non-blank key from setRememberSizePos makes close store the bounds and updatePosition load them,
 * keyed per display configuration.
 */
package t3.utils.gui.dialogs;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.SwtUtils;

/**
 * Dialog that sizes itself to its contents, is centered on the parent shell
 * and can remember its size and position.
 *
 */
public abstract class SmartSizeDialogBase extends Dialog {

    /**
     * Set by the resize listener once the shell is resized after create has sized it; it stops
     * updateLayout from shrinking below the current size.
     */
    private boolean userControlsSize;
    /**
     * Kept so configureShell can apply a title set before the shell exists.
     */
    private String shellText;
    /**
     * Blank (after trimming) or null turns off saving and restoring of bounds.
     */
    private String rememberSizePosKey = "";

    protected SmartSizeDialogBase(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public void create() {
        super.create();
        updateLayout();
        updatePosition();

        // invoked when this window is resized
        getShell().addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                userControlsSize = true;
            }
        });

        // Runs after sizing, so text set here is not taken into account by the initial
        // updateLayout.
        updateContents();
        
    }

    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (null != shellText) {
            newShell.setText(shellText);
        }
        // Gives the dialog the same window icons as the parent shell.
        Image[] images = getParentShell().getImages();
        if (null != images) {
            newShell.setImages(images);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite container = (Composite) super.createDialogArea(parent);

        container.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                // Return only triggers the default button together with the
                // MOD1 modifier key
                if (SWT.TRAVERSE_RETURN == e.detail) {
                    // MOD1 is the platform command modifier (Ctrl, or Command on macOS); plain
                    // Return is cancelled here so it does not fire the default button.
                    if (0 == (SWT.MOD1 & e.stateMask)) {
                        e.doit = false;
                    }
                }
            }

        });

        return container;

    }

    /**
     * Override this to adjust the content
     */
    protected void updateContents() {

    }

    /**
     * Adds a label that grabs spare horizontal space in the button bar; the column count goes up
     * by one because each cell in the GridLayout is one column, and unequal widths let the padding
     * take the slack and push the buttons aside.
     */
    protected void addButtonBarPadding(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns++;
        ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
        Label padding = new Label(parent, SWT.NONE);
        padding.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false)
                .create());
    }

    public String getShellText() {
        return shellText;
    }

    public void setShellText(String shellText) {
        this.shellText = shellText;
        // Before create there is no shell yet, and configureShell applies the stored text later.
        if (null != getShell()) {
            getShell().setText(shellText);
        }
    }

    protected void updateLayout() {

        boolean userControlledSize = userControlsSize;

        // Clears the old minimum first so the shell can shrink to a smaller computed size.
        getShell().setMinimumSize(0, 0);
        getShell().layout(true, true);
        Point requiredSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        Point currentSize = getShell().getSize();

        if (!userControlledSize) {
            getShell().setSize(requiredSize);
        } else {
            // Keeps each dimension at the larger of required and current, e.g. required 400x300
            // and current 500x250 give 500x300.
            Point newSize = new Point(Math.max(requiredSize.x, currentSize.x), Math.max(requiredSize.y, currentSize.y));
            getShell().setSize(newSize);
        }
        // The computed size becomes the floor, so the user cannot shrink the shell below its
        // content.
        getShell().setMinimumSize(requiredSize);
        // resizing here fires the resize listener, so restore the flag
        userControlsSize = userControlledSize;

    }

    public void setRememberSizePos(String key) {
        rememberSizePosKey = key;
    }

    protected void updatePosition() {

        // Nothing to centre on, or no shell yet.
        if (getParentShell() == null || getShell() == null) {
            return;
        }
        Rectangle parentBounds = getParentShell().getBounds();
        Rectangle ownBounds = getShell().getBounds();

        // Centres on the parent, e.g. parent x=100 and width 800 with a 400-wide dialog gives x =
        // (800-400)/2+100 = 300.
        int locationX = (parentBounds.width - ownBounds.width) / 2 + parentBounds.x;
        int locationY = (parentBounds.height - ownBounds.height) / 2 + parentBounds.y;

        getShell().setLocation(new Point(locationX, locationY));

        if (!Strings.nullToEmpty(rememberSizePosKey).trim().isEmpty()) {
            // Appending the display configuration hash keeps separate stored bounds for each
            // screen setup; the centred size and location serve as fallbacks when nothing is
            // stored.
            String idKey = rememberSizePosKey + SwtUtils.hashShellDisplayConfig(getShell());
            getShell().setSize(AppProperties.INSTANCE.getShellSizePositionSettings()
                    .loadTempSize(idKey, getShell().getSize()));
            getShell().setLocation(AppProperties.INSTANCE.getShellSizePositionSettings()
                    .loadTempLocation(idKey, getShell().getLocation()));
        }
    }

    /**
     * Walks the tree depth first, setting leaf controls, then each nested composite, and finally
     * the composite passed in.
     */
    protected void setEnabledRecursive(Composite composite, boolean enabled) {

        Control[] children = composite.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Composite) {
                setEnabledRecursive((Composite) children[i], enabled);
            } else {
                children[i].setEnabled(enabled);
            }
        }
        composite.setEnabled(enabled);
    }

    @Override
    public boolean close() {
        // Stores the bounds before super.close disposes the shell, while getSize and getLocation
        // still work.
        if (!Strings.nullToEmpty(rememberSizePosKey).trim().isEmpty() &&
                !SwtUtils.isNullOrDisposed(getShell())) {
            String idKey = rememberSizePosKey + SwtUtils.hashShellDisplayConfig(getShell());
            AppProperties.INSTANCE.getShellSizePositionSettings().saveTempSize(idKey, getShell().getSize());
            AppProperties.INSTANCE.getShellSizePositionSettings().saveTempLocation(idKey, getShell().getLocation());
        }

        return super.close();
    }


}
