/*
 * Shows a single borderless, focus-free toast near the top right of a parent shell that fades in,
 * then fades out and disposes itself when clicked or after a given time. The static toasterShell
 * holds the one live toast, and a new notify disposes it before building the next. Fading runs
 * Display.timerExec runnables that reschedule themselves every FADE_TIMER ms, stepping the alpha
 * up to FINAL_ALPHA or down to zero. Colors and the bold font are freed by dispose listeners on
 * the toast shell, and the parent's move and resize events keep the toast placed.
 */
package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class NotificationToaster {

    private static final int FADE_TIMER = 40; /* shorter intervals --> faster steps --> more CPU time */
    private static final int FADE_IN_STEP = 30; /* higher steps = less steps = faster */
    private static final int FADE_OUT_STEP = 15;
    private static final int FINAL_ALPHA = 200; /* max alpha --> more opaque */

    /**
     * Listeners read this field when they fire, not when they are added, so they always act on the
     * newest toast.
     */
    private static Shell toasterShell = null;

    /**
     * Shows a non-obtrusive notification that fades in and, when closed, fades out. The notification will cover an
     * area in the parent shell but not steal focus from other controls. The Link in the notification will launch the
     * Link's target with the system program when the link is clicked.
     *
     * @param title    To display in bold text
     * @param message  To display
     * @param parent   that this notification will be placed over. Nothing is shown if null.
     * @param duration to display for before auto-closing; no auto-closing if not positive
     */
    public static void notify(final String title, final String message, final Shell parent, final int duration) {

        if (null == parent) {
            return;
        }

        // Disposing the old toast also fires its dispose listeners, freeing its colors and font.
        if (null != toasterShell) {
            if (!toasterShell.isDisposed()) {
                toasterShell.dispose();
            }
            toasterShell = null;
        }

        // Created for each toast and freed by the dispose listener below, since SWT colors hold
        // system resources.
        final Color clGreen = new Color(Display.getDefault(), 80, 229, 79);
        final Color clDarkGreen = new Color(Display.getDefault(), 50, 117, 30);

        toasterShell = new Shell(parent, SWT.NO_FOCUS | SWT.NO_TRIM);
        toasterShell.setBackground(clDarkGreen);
        toasterShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        toasterShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                clDarkGreen.dispose();
                clGreen.dispose();
            }
        });

        // One-pixel margins let the dark green shell background show around the green content as a
        // thin border.
        toasterShell.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(1, 1).create());

        final Composite content = new Composite(toasterShell, SWT.NONE);
        content.setBackground(clGreen);
        content.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(2, 2).margins(2, 4).create());
        // The 320 width hint matches the 320 used when placing the toast against the parent's
        // right edge.
        content.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(320, SWT.DEFAULT).grab(true, true).create());

        final Label lblTitle = new Label(content, SWT.NONE);
        lblTitle.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).indent(5, 0).grab(true, false).create());
        lblTitle.setText(title);

        final Font fontHeader;
        FontData[] fontData = lblTitle.getFont().getFontData();
        if (fontData.length > 0) {
            String fontName = fontData[0].getName();
            // Integer math keeps the height unchanged, e.g. 9 becomes 90 and then 9.
            int fontHeight = fontData[0].getHeight() * 10 / 10;
            fontHeader = new Font(Display.getDefault(), fontName, fontHeight, SWT.BOLD);

            // Only the font created here gets a dispose listener; the else branch reuses the
            // label's font, which this code does not own.
            toasterShell.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    if (fontHeader != null && !fontHeader.isDisposed()) {
                        fontHeader.dispose();
                    }
                }
            });
        } else {
            fontHeader = lblTitle.getFont();
        }

        lblTitle.setFont(fontHeader);

        final Link linkMessage = new Link(content, SWT.WRAP);
        linkMessage.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).indent(5, 0).grab(true, false).create());
        linkMessage.setText(message);
        linkMessage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Program.launch(e.text);
            }
        });

        // Clicking the content, title or message starts the fade out on the current toast.
        content.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                fadeOut(toasterShell);
            }
        });
        lblTitle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                fadeOut(toasterShell);
            }
        });
        linkMessage.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                fadeOut(toasterShell);
            }
        });

        toasterShell.pack(true);

        updateRelativeToasterLocation(parent, toasterShell);

        // updateRelativeToasterLocation skips disposed shells, so these handlers do nothing once
        // the toast is gone.
        parent.addListener(SWT.Move, new Listener() {
            @Override
            public void handleEvent(Event event) {
                updateRelativeToasterLocation(parent, toasterShell);
            }
        });

        parent.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                updateRelativeToasterLocation(parent, toasterShell);
            }
        });

        toasterShell.setVisible(true);
        fadeIn(toasterShell);

        // The duration is in milliseconds, as timerExec takes it.
        if (duration > 0)
            startFadeOutTimer(toasterShell, duration);
    }

    private static void updateRelativeToasterLocation(Shell parentShell, Shell toasterShell) {
        if (null != parentShell && !parentShell.isDisposed() && null != toasterShell && !toasterShell.isDisposed()) {
            final Point parentLocation = parentShell.getLocation();
            // With the parent at x 100 and width 1000, the toast goes to x 100 + 1000 - 320 - 20 =
            // 760, 40 pixels below the parent's top.
            Point toasterLocation = new Point(parentLocation.x + parentShell.getSize().x - 320 - 20, parentLocation.y + 40);
            toasterShell.setLocation(toasterLocation);
        }
    }

    /**
     * Each tick adds FADE_IN_STEP; from alpha 0 that gives 30, 60, and so on up to 180, then 210
     * exceeds 200, so the alpha is pinned at 200 on the seventh tick, about 280 ms.
     */
    static private void fadeIn(final Shell _shell) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if (_shell == null || _shell.isDisposed())
                        return;
                    int cur = _shell.getAlpha();
                    cur += FADE_IN_STEP;
                    if (cur > FINAL_ALPHA) {
                        _shell.setAlpha(FINAL_ALPHA);
                        return;
                    }
                    _shell.setAlpha(cur);
                    // Passing this reschedules the same runnable, continuing the fade until the
                    // cap or disposal ends it.
                    Display.getDefault().timerExec(FADE_TIMER, this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        };
        Display.getDefault().timerExec(FADE_TIMER, run);

    }

    /**
     * After the delay it starts the fade out, unless the shell was already disposed by a click or
     * a newer toast.
     */
    static private void startFadeOutTimer(final Shell _shell, int delay) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if (_shell == null || _shell.isDisposed())
                        return;
                    fadeOut(_shell);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        };
        Display.getDefault().timerExec(delay, run);
    }

    /**
     * From 200, each tick subtracts 15: after 13 ticks the alpha is 5, and the 14th reaches -10,
     * so it sets 0 and disposes the shell, about 560 ms in all.
     */
    static private void fadeOut(final Shell _shell) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if (_shell == null || _shell.isDisposed())
                        return;
                    int cur = _shell.getAlpha();
                    cur -= FADE_OUT_STEP;
                    if (cur <= 0) {
                        _shell.setAlpha(0);
                        // Disposal triggers the shell's dispose listeners, releasing its colors
                        // and bold font.
                        _shell.dispose();
                        return;
                    }
                    _shell.setAlpha(cur);
                    Display.getDefault().timerExec(FADE_TIMER, this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        };
        Display.getDefault().timerExec(FADE_TIMER, run);
    }
}
