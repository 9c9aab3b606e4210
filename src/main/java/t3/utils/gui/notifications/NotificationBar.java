/*
 * Shows one message at a time in a colored strip, drawn from a stack of at most six pending
 * entries whose top is the one shown. notify drops any entry equal in color and message, pushes
 * the new one, trims the oldest past six, then shows the top. The close button or a link click
 * pops the top and shows the next entry, or collapses the bar when none remain. Showing and hiding
 * work by swapping this bar's layout data height hint between SWT.DEFAULT and 0 and asking the
 * parent to lay out again.
 */
package t3.utils.gui.notifications;

import java.util.Stack;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.ColorSource;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class NotificationBar extends Composite {

    final Label lblTopSpace;
    final Label lblBottomSpace;
    final Link linkMessage;
    final ToolBar toolbar;
    final ToolItem btnClose;

    /**
     * Every access is synchronized on the stack itself, while widget calls in displayNext happen
     * after the lock is released.
     */
    private final Stack<NotificationEntry> notificationEntries = new Stack<>();

    public NotificationBar(Composite parent, int style) {
        super(parent, style);
        // Two columns: the left holds the top spacer, message and bottom spacer in three rows, and
        // the toolbar fills the right column across all three rows.
        setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(4, 0, 0, 0).spacing(8, 0).create());

        lblTopSpace = new Label(this, SWT.NONE);
        lblTopSpace.setLayoutData(DpiGridDataFactory.fillDefaults().hint(0, 2).create());

        toolbar = new ToolBar(this, SWT.FLAT);
        toolbar.setLayoutData(DpiGridDataFactory.fillDefaults().span(1, 3).grab(false, false).align(SWT.END, SWT.TOP).create());

        btnClose = new ToolItem(toolbar, SWT.PUSH);
        btnClose.setImage(ImageSource.getImage("/t3/utils/fi/16x16/cross-circle-frame.png"));
        btnClose.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                closeActiveNotification();
            }
        });

        linkMessage = new Link(this, SWT.WRAP);
        linkMessage.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).align(SWT.BEGINNING, SWT.CENTER).create());
        linkMessage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The event text is the selected link's target, opened with the system program;
                // the notification is then dismissed as if closed.
                Program.launch(e.text);
                closeActiveNotification();
            }
        });

        lblBottomSpace = new Label(this, SWT.NONE);
        lblBottomSpace.setLayoutData(DpiGridDataFactory.fillDefaults().hint(0, 2).create());

        // Starts with a zero height hint, so the bar is collapsed until the first notify.
        setLayoutData(DpiGridDataFactory.fillDefaults().hint(0,0).create());
    }

    /**
     * Popping is guarded, so a close with an empty stack just falls through to hide.
     */
    private void closeActiveNotification() {
        synchronized (notificationEntries) {
            if (notificationEntries.size() > 0) {
                notificationEntries.pop();
            }
        }
        displayNext();
    }

    private void displayNext() {
        NotificationEntry nextEntry = null;
        synchronized (notificationEntries) {
            if (notificationEntries.size() > 0) {
                nextEntry = notificationEntries.peek();
            }
        }

        if (null != nextEntry) {
            displayEntry(nextEntry);
        } else {
            hide();
        }
    }

    public void notify(NotificationEntry entry) {
        synchronized (notificationEntries) {
            // Removing an equal entry first means repeating a message moves it to the top instead
            // of stacking a duplicate.
            notificationEntries.removeIf(new Predicate<NotificationEntry>() {
                @Override
                public boolean test(NotificationEntry notificationEntry) {
                    return notificationEntry.color.equals(entry.color) && notificationEntry.message.equals(entry.message);
                }
            });
            notificationEntries.add(entry);
            // With six entries held, a seventh add makes the size 7 and firstElement, the bottom
            // and oldest, is removed, leaving 6.
            if (notificationEntries.size() > 6) {
                notificationEntries.remove(notificationEntries.firstElement());
            }
        }
        displayNext();
    }

    private void displayEntry(NotificationEntry entry) {
        // Only BLUE and RED set a color; the previous background stays for anything else.
        switch (entry.color) {
            case BLUE:
                setBackground(ColorSource.getColor(new RGB(193, 228, 255)));
                break;
            case RED:
                setBackground(ColorSource.getColor(new RGB(255, 191, 191)));
                break;
        }
        linkMessage.setText(entry.message);
        // The children copy the bar's background so the whole strip reads as one colored area.
        lblBottomSpace.setBackground(getBackground());
        linkMessage.setBackground(getBackground());
        lblTopSpace.setBackground(getBackground());
        toolbar.setBackground(getBackground());
        // The SWT.DEFAULT height lets the bar take its preferred height; layout() re-flows the
        // children and the parent's layout re-measures the bar.
        setLayoutData(DpiGridDataFactory.fillDefaults().hint(0,SWT.DEFAULT).create());
        layout();
        getParent().layout();
    }

    private void hide() {
        linkMessage.setText("");
        setLayoutData(DpiGridDataFactory.fillDefaults().hint(0,0).create());
        getParent().layout();
    }
}
