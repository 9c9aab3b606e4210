/*
 * Checked exception with a message only; the SSH session code throws it when connecting,
 * authenticating or tunnelling fails.
 */
package t3.utils.ssh;

public class SshException extends Exception {
  public SshException(String message) {
    super(message);
  }
}
