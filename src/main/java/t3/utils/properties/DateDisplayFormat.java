/*
 * Two date display choices whose toString gives a fixed label and whose fromString maps a label
 * back, defaulting to ISO.
 */
package t3.utils.properties;

/** enum for date display settings */
public enum DateDisplayFormat{
    CURRENT_LOCALE,
    ISO;

    @Override
    public String toString() {
        if(this.equals(CURRENT_LOCALE)) {
            return "current locale"; //$NON-NLS-1$
        }
        if(this.equals(ISO)) {
            return "ISO"; //$NON-NLS-1$
        }
        return "";
    }

    /**
     * Labels are matched exactly, so "current locale" gives CURRENT_LOCALE and anything else,
     * including "iso", gives ISO.
     */
    public static DateDisplayFormat fromString(String format) {
        if(format.equals(DateDisplayFormat.CURRENT_LOCALE.toString())) {
            return DateDisplayFormat.CURRENT_LOCALE;
        }
        else if(format.equals(DateDisplayFormat.ISO.toString())) {
            return DateDisplayFormat.ISO;
        }
        else {
            return DateDisplayFormat.ISO;
        }
    }
}
