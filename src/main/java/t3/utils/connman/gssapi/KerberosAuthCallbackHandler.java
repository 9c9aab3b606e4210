/*
 * Caches a Kerberos user name and password in static fields shared by every instance and thread,
 * and answers the JAAS callbacks of a GSSAPI login from that cache. Callers set the user name and
 * password through the static setters before a login starts. handle then fills name and password
 * callbacks from the cache. When no password is cached it asks for one in an SWT dialog and caches
 * the answer for later logins. Text and confirmation callbacks are shown as dialogs on the UI
 * thread through syncExec, which blocks the login thread until the user closes them.
 * clearSensitiveInformation wipes the cached password afterwards.
 */
package t3.utils.connman.gssapi;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.gui.dialogs.PasswordInputDialog;

public class KerberosAuthCallbackHandler implements CallbackHandler {
	/**
	 * Held only around the password branch of handle, so two concurrent logins cannot both open
	 * the prompt; a thread that waits here then finds the password the first one cached, if that
	 * user pressed OK.
	 */
	private static final Object syncForPassword = new Object();
	private static String globalUser = null;
	private static char[] globalPass = null;
	
	
	// Utility methods for the GSSAPI login dialog
	
	public static void setPasswordChars (char[] chars) {
		Logger.debug("On thread ID {0} setting password", getID());
		// The old array is overwritten with '0' characters before it is dropped, and a copy is
		// stored so the caller can wipe its own array.
		if (globalPass != null) Arrays.fill(globalPass, '0');
		if (chars == null)
			globalPass = null;
		else
			globalPass = Arrays.copyOf(chars, chars.length);
	}
	
	public static void setUsername (String name) {
		Logger.debug("On thread ID {0} username={1}", getID(), name);
		globalUser = name;
	}
	
	protected static String getUsername () {
		Logger.debug("Username: {0}", globalUser);
		return globalUser;
	}
	
	/**
	 * Returns the cached array itself rather than a copy.
	 */
	protected static char[] getPasswordChars () {
		Logger.debug("Password char array set: {0}", globalPass != null);
		return globalPass;
	}
	
	
	public static void clearSensitiveInformation () {
		Logger.debug("On Thread ID {0} : Deleting passwords from memory", getID());
		if (globalPass != null) Arrays.fill(globalPass, '0');
		globalPass = null;
	}
	
	private static String getID () {
		// Thread id and name, e.g. "12 (main)", used only to tag log messages.
		return String.format("%d (%s)", Thread.currentThread().getId(), Thread.currentThread().getName());
	}
	// Callback handler
	
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Only the class names of the callbacks are logged, never their values.
		Logger.debug("On thread ID {0} with callbacks {1}", getID(), Arrays.asList(callbacks).stream().map(c -> c.getClass().toString()).collect(Collectors.toList()));
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof TextOutputCallback) {
				TextOutputCallback tc = (TextOutputCallback) callbacks[i];
				String text = "";
				// The message type only picks a prefix; an unknown type throws before any dialog
				// opens.
				switch (tc.getMessageType()) {
				case TextOutputCallback.INFORMATION:
					text = "";
					break;
				case TextOutputCallback.WARNING:
					text = "Warning: ";
					break;
				case TextOutputCallback.ERROR:
					text = "Error: ";
					break;
				default:
					throw new UnsupportedCallbackException(callbacks[i], "Unrecognized message type");
				}
				String message = tc.getMessage();
				if (message != null) {
					text += message;
				}
				String finalText = text;
				// Every message type is shown as an information dialog, and the text is then also
				// logged at error level.
				Display.getDefault().syncExec(() -> { 
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Kerberos Authentication",
						finalText); 
				});
				Logger.error(text);
			} else if (callbacks[i] instanceof NameCallback) {
				NameCallback nc = (NameCallback) callbacks[i];
				// A null cached user name is passed on as an empty string.
				String user = Strings.nullToEmpty(getUsername());
				nc.setName(user);
				Logger.debug("On Thread ID {0} handled the username request and set to {1}", getID(), user);
			} else if (callbacks[i] instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) callbacks[i];
				synchronized (syncForPassword) {
					char[] pwd = getPasswordChars();
					// An empty cached array counts as no password and leads to the prompt.
					if (pwd != null && pwd.length > 0) {
						pc.setPassword(pwd);
						Logger.debug("On Thread ID {0} handled the password request, returned cached password.", getID());
					} else {
						// Copied into a local so the UI-thread lambda can capture it.
						String finalUsername = getUsername();
						// Ask the user for the password and set that value back to the local password field
						Display.getDefault().syncExec(() -> {
							PasswordInputDialog pwdInput = null;
							try {
								String userPart = "";
								if (!Strings.isNullOrEmpty(finalUsername))
									userPart = String.format("%nUser: %s%n", finalUsername);
								pwdInput = new PasswordInputDialog(Display.getDefault().getActiveShell(),
										"Kerberos (GSSAPI) Authentication: Password", String.format(
												"Please provide the password to connect to your MongoDB:%n%n%s will obtain the Kerberos Service Ticket from your local KDC.%n%s%nPassword (it will not be stored):"
												, App.getCurrentTool().getName(), userPart),"",null);
								int result = pwdInput.open();
								// Only OK stores the password; on cancel or failure the callback
								// gets none and the cache stays empty, so the next request prompts
								// again.
								if (Window.OK == result) {
									setPasswordChars(pwdInput.getPassword());
									pc.setPassword(pwdInput.getPassword());
								}
							} catch (Exception ex) {
								Logger.error(ex, "Failed to prompt for credentials");
							} finally {
								// Wipes the dialog's copy of the password even when the prompt
								// threw.
								if (null != pwdInput) pwdInput.wipePassword();
							}
						});
						Logger.debug("On Thread ID {0} handled the password request by asking the user for the password", getID());
					}
				}
			} else if (callbacks[i] instanceof ConfirmationCallback) {
				ConfirmationCallback confirmation = (ConfirmationCallback) callbacks[i];
				try {
					Display.getDefault().syncExec(() -> {
						MessageDialog dlg = new MessageDialog(Display.getDefault().getActiveShell(), "Confirm", null,
								confirmation.getPrompt(), MessageDialog.CONFIRM, confirmation.getOptions(), 
								confirmation.getDefaultOption()) {
							@Override
							protected void buttonPressed(int buttonId) {
								// MessageDialog gives each button its index in the label array as
								// its id, so the id maps straight back to the callback's options.
								confirmation.setSelectedIndex(buttonId);
								close();
							}
						};
						dlg.open();
					});
				} catch (Throwable t) {
					// A failed confirmation dialog is only logged; the selection is left unchanged
					// and the loop goes on.
					Logger.error(t, "Error asking user confirmation through UI MessageDialog on Thread ID {0}", 
							getID());
				}
			} else {
				// Any other callback type aborts the whole handle call.
				throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
			}
		}
	}
}
