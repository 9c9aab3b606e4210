/*
 * Checked exception whose four constructors pass the message and cause straight to Exception,
 * adding no state of its own.
 */
package t3.utils.properties;

public class ShellExecutableNotFoundException extends Exception {

    public ShellExecutableNotFoundException() {
        super();
    }

    public ShellExecutableNotFoundException(String message) {
        super(message);
    }

    public ShellExecutableNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShellExecutableNotFoundException(Throwable cause) {
        super(cause);
    }
}
