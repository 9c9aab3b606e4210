/*
 * Builds small reusable SWT pieces: info buttons on a flat toolbar that open a wrapped text popup
 * beside themselves, press feedback for image labels, and a grid layout without margins. Both
 * info-button methods share one path. Their selection listener calls createInfoPopup, which builds
 * the shell through buildInfoPopup and then moves it to the first of four spots around the anchor
 * control that passes a check against the monitor holding that control. The popup hides when it
 * loses focus and is disposed a second later, so each press creates a new shell.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Provides methods for creating frequently used GUI components.
 */
public class Components {
    public static String IMG_INFO = "/t3/utils/fi/16x16/information-3t.png"; //$NON-NLS-1$

    /**
     * Creates an info button (the "i" icon) and shows the given text when pressed.
     *
     * @param parent The parent for the button (typically the dialog shell)
     * @param message The Message to show
     * @param width The width of the popup to show, if the message exceeds this,
     *              it will be split up into several lines.
     * @return The toolbar holding the button
     */
    public static ToolBar createInfoButton(Composite parent, String message, int width) {
        // The toolbar is both the returned widget and the placement anchor, since a ToolItem is
        // not a Control and has no location of its own.
        ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.swtDefaults()
                                   .align(SWT.LEFT, SWT.CENTER)
                                   .grab(false, false)
                                   .create());
        ToolItem tbitNonAdminUserInfo = new ToolItem(toolBar, SWT.PUSH);
        tbitNonAdminUserInfo.setImage(ImageSource.getImage(IMG_INFO));
        tbitNonAdminUserInfo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The popup height is fixed at 200 logical units here; only the wrap width comes
                // from the caller.
                Shell infoPopup = createInfoPopup(parent.getShell(), message, width, 200, toolBar);
                infoPopup.setVisible(true);
                // Giving the popup focus lets its focus-lost listener fire later, and that
                // listener is what hides and disposes it.
                infoPopup.setFocus();
            }
        });
        return toolBar;
    }

    /**
     * Gives a plain label button-like feedback: pressedImage while a mouse button is down on it,
     * standardImage after release. This method never disposes either image.
     */
    public static void makeIconButton(Label lbl, Image standardImage, Image pressedImage) {
        lbl.setImage(standardImage);
        lbl.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                lbl.setImage(pressedImage);
            }

            @Override
            public void mouseUp(MouseEvent e) {
                lbl.setImage(standardImage);
            }
        });

    }

    /**
     * Creates the popup at (x, y) with the tooltip background colour and one wrapping label. The
     * label's width hint makes long text wrap at suggestedWidth, and the final pack(true)
     * recomputes the shell size from the layout, replacing the size set from the suggested
     * dimensions.
     */
    private static Shell buildInfoPopup(Shell parent, int x, int y, int suggestedWidth, int suggestedHeight,
                                        String message) {
        Shell shell = new Shell(parent, 4096);
        shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        shell.setLayout(DpiGridLayoutFactory.swtDefaults()
                                              .numColumns(1)
                                              .equalWidth(false)
                                              .create());
        shell.setSize(SwtUtils.logical2PhysicalX(suggestedWidth), SwtUtils.logical2PhysicalY(suggestedHeight));
        shell.setLocation(x, y);

        Label info = new Label(shell, SWT.WRAP);
        info.setText(message);
        info.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        info.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.FILL)
                .hint(suggestedWidth, -1)
                .span(1,1)
                .grab(true, true)
                .create());
        // The shell is hidden at once but disposed only by a 1000 ms timer on the default display,
        // so a held reference must not be used after focus moves away.
        shell.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                shell.setVisible(false);
                Display.getDefault().timerExec(1000, new Runnable() {
                    public void run() {
                        shell.dispose();
                    }
                });
            }
        });
        shell.pack(true);

        return shell;
    }

    /**
     * Works from the anchor's top-left in display coordinates plus its size. If no monitor
     * contains that point, the popup keeps its first location: right of the anchor, tops aligned.
     * Otherwise four spots are tried in order, each by testing one corner against the monitor
     * bounds. If none passes, the first location stays.
     */
    public static Shell createInfoPopup(Shell parent, String text, int suggestedWidth, int suggestedHeight, Control nextTo) {
        Rectangle nextToBounds = nextTo.getBounds();
        Point nextToOnDisplay = nextTo.getParent().toDisplay(nextTo.getLocation());
        Monitor activeMonitor = null;
        Monitor[] monitors = parent.getDisplay().getMonitors();
        for (int i = 0; i < monitors.length; i++) {
            if (monitors[i].getBounds().contains(nextToOnDisplay)) {
                activeMonitor = monitors[i];
                break;
            }
        }
        Point pt = new Point(nextToOnDisplay.x + nextToBounds.width, nextToOnDisplay.y);
        Shell infoPopup = buildInfoPopup(parent, pt.x, pt.y, suggestedWidth, suggestedHeight, text);
        if (null == activeMonitor) {
            return infoPopup;
        }
        // The size is read back here because pack has already resized the shell.
        int realWidth = infoPopup.getBounds().width;
        int realHeight = infoPopup.getBounds().height;
        Point cornerUpLeft = new Point(nextToOnDisplay.x + nextToBounds.width, nextToOnDisplay.y);
        Point cornerDownRight = new Point(cornerUpLeft.x + realWidth, cornerUpLeft.y + realHeight);
        // Example: an anchor at (100, 50) sized 24x22 and a 200x80 popup give top-left (124, 50)
        // and bottom-right (324, 130). That corner lies on a 1920x1080 monitor at the origin, so
        // this spot is used.
        if (activeMonitor.getBounds().contains(cornerDownRight)) {
            infoPopup.setLocation(cornerUpLeft);
            return infoPopup;
        }
        // Second spot: left of the anchor with tops aligned. With the numbers above, the
        // bottom-right is (100, 130) and the top-left is (-100, 50).
        cornerDownRight = new Point(nextToOnDisplay.x, nextToOnDisplay.y + realHeight);
        cornerUpLeft = new Point(cornerDownRight.x - realWidth, cornerDownRight.y - realHeight);
        if (activeMonitor.getBounds().contains(cornerDownRight)) {
            infoPopup.setLocation(cornerUpLeft);
            return infoPopup;
        }
        // Third spot: right of the anchor with bottoms aligned, so the popup grows upward; only
        // its top-right corner is tested.
        cornerUpLeft = new Point(nextToOnDisplay.x + nextToBounds.width, nextToOnDisplay.y
                - realHeight + nextToBounds.height);
        cornerDownRight = new Point(cornerUpLeft.x + realWidth, cornerUpLeft.y);
        if (activeMonitor.getBounds().contains(cornerDownRight)) {
            infoPopup.setLocation(cornerUpLeft);
            return infoPopup;
        }
        // Fourth spot: left of the anchor with bottoms aligned; only its top-left corner is
        // tested.
        cornerUpLeft = new Point(nextToOnDisplay.x - realWidth,nextToOnDisplay.y
                - realHeight + nextToBounds.height);
        if (activeMonitor.getBounds().contains(cornerUpLeft)) {
            infoPopup.setLocation(cornerUpLeft);
            return infoPopup;
        }
        return infoPopup;
    }

    /**
     * Gives nCols columns of unequal width, with both the plain and the extended margins set to
     * zero.
     */
    public static GridLayout zeroMarginGridLayout(int nCols) {
        return DpiGridLayoutFactory.swtDefaults()
                .numColumns(nCols).equalWidth(false)
                .margins(0,0).extendedMargins(0, 0, 0, 0)
                .create();
    }

    /**
     * Behaves like createInfoButton, except that the toolbar is right-aligned, the popup height
     * comes from the caller and the toolbar is not returned.
     */
    public static void createInfoIcon(Composite parent, String infoText, int width, int height) {
        ToolBar toolbarInfo =  new ToolBar(parent, SWT.FLAT);
        toolbarInfo.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.RIGHT, SWT.CENTER)
                .grab(false, false)
                .create());
       ToolItem tbitInfo = new ToolItem(toolbarInfo, SWT.PUSH);
       tbitInfo.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
       tbitInfo.addSelectionListener(new SelectionAdapter() {
           @Override
           public void widgetSelected(SelectionEvent e) {
               Shell infoPopup = createInfoPopup(parent.getShell(), infoText, width, height, toolbarInfo);
               infoPopup.setVisible(true);
               infoPopup.setFocus();
           }
       });
    }
}
