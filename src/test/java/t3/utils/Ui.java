package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Test helpers that drive SWT widgets as a user would: find, type, click, wait. */
public final class Ui {

    private Ui() {
    }

    public static Display display() {
        return Display.getDefault();
    }

    public static Shell shell() {
        Shell shell = new Shell(display());
        shell.setSize(800, 600);
        return shell;
    }

    /** Runs the event loop until nothing is left to do. */
    public static void flush() {
        // readAndDispatch is false once the queue is empty. Timers not yet due are not waited for.
        while (display().readAndDispatch()) {
            // keep going
        }
    }

    /** Runs the event loop until the condition holds or the time is up; false when it timed out. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tested first, so one already true returns true even with millis 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The thread sleeps only when no event was handled, so the loop does not spin. An
            // interrupt is kept but does not stop waiting.
            if (!display().readAndDispatch()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return true;
    }

    public static <T extends Widget> List<T> findAll(Composite root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        collect(root, type, filter, found);
        return found;
    }

    private static <T extends Widget> void collect(Control control, Class<T> type, Predicate<T> filter, List<T> found) {
        // The root itself counts. The search is depth-first, and find returns the first match in
        // that order.
        if (type.isInstance(control) && filter.test(type.cast(control))) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, type, filter, found);
            }
        }
    }

    public static <T extends Widget> T find(Composite root, Class<T> type, Predicate<T> filter) {
        List<T> all = findAll(root, type, filter);
        if (all.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " found in " + root);
        }
        return all.get(0);
    }

    public static Button button(Composite root, String text) {
        // Mnemonic ampersands and outer spaces are ignored, so "&OK " matches "OK".
        return find(root, Button.class, b -> b.getText().replace("&", "").trim().equals(text));
    }

    /** Clicks a button: a check box or radio button changes its state first, as a click would. */
    public static void click(Button button) {
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0) {
            // A click always selects a radio button but flips a check box or toggle.
            button.setSelection(!button.getSelection() || (button.getStyle() & SWT.RADIO) != 0);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Drives a blocking dialog: once a shell with the title is open, hands it to the driver from
     * inside the dialog's own event loop. Call before the code that opens the dialog.
     */
    public static void whenShellOpens(String title, Consumer<Shell> driver) {
        whenShellOpens(s -> title.equals(s.getText()), driver);
    }

    /** As above, for the first open shell that the test accepts. */
    public static void whenShellOpens(Predicate<Shell> which, Consumer<Shell> driver) {
        // Polls every 20 ms for up to 20 seconds, then stops without failing. The array lets the
        // lambda schedule itself again.
        long end = System.currentTimeMillis() + 20000;
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell s : display().getShells()) {
                if (!s.isDisposed() && s.isVisible() && which.test(s)) {
                    try {
                        driver.accept(s);
                    } catch (Throwable failure) {
                        // a failing driver must not leave the dialog blocking the test
                        failure.printStackTrace();
                        // Disposing the shell ends the dialog's event loop so the blocked call
                        // returns.
                        s.dispose();
                    }
                    // The driver runs once; polling stops at the first match.
                    return;
                }
            }
            if (System.currentTimeMillis() < end) {
                display().timerExec(20, poll[0]);
            }
        };
        // The first poll runs from a timer, so it fires inside whichever event loop is spinning,
        // the dialog's included.
        display().timerExec(20, poll[0]);
    }
}
