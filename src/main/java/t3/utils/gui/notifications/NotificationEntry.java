/*
 * Holds one notification bar message and its color, defaulting to empty and blue.
 */
package t3.utils.gui.notifications;

public class NotificationEntry {
    public String message = "";
    public NotificationEntryColors color = NotificationEntryColors.BLUE;

    public enum NotificationEntryColors {
        BLUE,
        RED
    }
}
