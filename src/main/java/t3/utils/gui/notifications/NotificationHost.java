/*
 * Lets a window expose its notification bar and shell; the default progress tracker is a new
 * dialog on that shell per call.
 */
package t3.utils.gui.notifications;

import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.IProgressTracker;
import t3.utils.connman.ProgressTrackerDialog;

public interface NotificationHost  {
    NotificationBar getNotificationBar();

    Shell getShell();

    default IProgressTracker getProgressTracker(){
        ProgressTrackerDialog progressTrackerDialog = new ProgressTrackerDialog(getShell());
        return progressTrackerDialog;
    }
}
