/*
 * Checked exception whose getMessage falls back to the cause's message, then to "Unknown error",
 * when its own message is null or empty; the cause-only constructor relies on this by passing an
 * empty message.
 */
package t3.utils.connman;

public class ConnectionManagerException extends Exception {
    public ConnectionManagerException(String message) {
        super(message);
    }

    public ConnectionManagerException(Throwable cause) {
        this("");
        withCause(cause);
    }

    public ConnectionManagerException withCause(Throwable cause) {
        super.initCause(cause);
        return this;
    }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        if (m!=null && !m.isEmpty()) return m;
        return getCause()!=null ? getCause().getMessage() : "Unknown error";
    }
}
