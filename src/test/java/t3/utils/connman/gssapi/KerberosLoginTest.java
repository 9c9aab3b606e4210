/*
 * Checks that a JAAS login under the "mongo" entry of T3LoginConfiguration routes name and
 * password callbacks through KerberosAuthCallbackHandler, and that a second login reuses the
 * password entered the first time. A throwaway krb5.conf points the realm at a loopback port that
 * was just closed, so each login fails only after the credentials are gathered. A wrapping handler
 * delegates to the library's handler and then records what it filled in. The handler's static
 * state is cleared before and after so other tests start without a stored username or password.
 */
package t3.utils.connman.gssapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import t3.utils.Ui;

/** A JAAS Kerberos login through the library's configuration asks the library's handler. */
class KerberosLoginTest {

    @Test
    void loginAsksTheHandlerForNameAndPasswordPromptingOnce() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket when the try ends leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // a realm whose KDC is a closed port on this machine: the login gets as far as asking for
        // credentials, then fails quickly
        Path conf = Paths.get("target/krb5.conf").toAbsolutePath();
        // udp_preference_limit = 1 makes the client use TCP, which fails at once on a closed port,
        // and the short timeout with one retry keeps the failure quick.
        Files.write(conf, ("[libdefaults]\n default_realm = T3.TEST\n udp_preference_limit = 1\n kdc_timeout = 1000\n max_retries = 1\n"
                + "[realms]\n T3.TEST = {\n  kdc = 127.0.0.1:" + closedPort + "\n }\n").getBytes());
        // Set before any LoginContext is built so the Kerberos module reads this file; the
        // property stays set for the rest of the JVM.
        System.setProperty("java.security.krb5.conf", conf.toString());

        List<String> names = new ArrayList<>();
        List<String> passwords = new ArrayList<>();
        KerberosAuthCallbackHandler handler = new KerberosAuthCallbackHandler();
        CallbackHandler recording = callbacks -> {
            // Delegate first, so the values read below are the ones the library's handler filled
            // in.
            handler.handle(callbacks);
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    names.add(((NameCallback) callback).getName());
                } else if (callback instanceof PasswordCallback) {
                    // getPassword returns a char array, copied into a String for comparison.
                    passwords.add(new String(((PasswordCallback) callback).getPassword()));
                }
            }
        };

        // Clears state other tests may have left, so the first login has to prompt.
        KerberosAuthCallbackHandler.clearSensitiveInformation();
        KerberosAuthCallbackHandler.setUsername("alice");
        // Registered before the login that opens the dialog; it types into the field with the
        // SWT.PASSWORD style and presses OK.
        Ui.whenShellOpens("Kerberos (GSSAPI) Authentication: Password", s -> {
            Ui.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("pa55");
            Ui.click(Ui.button(s, "OK"));
        });
        // A null subject lets LoginContext create its own; the exception is expected because no
        // KDC answers.
        assertThrows(LoginException.class, () -> new LoginContext("mongo", null, recording, new T3LoginConfiguration()).login());
        assertEquals(List.of("alice"), names);
        assertEquals(List.of("pa55"), passwords);

        // the password given once is handed on again without a prompt
        assertThrows(LoginException.class, () -> new LoginContext("mongo", null, recording, new T3LoginConfiguration()).login());
        assertEquals(List.of("pa55", "pa55"), passwords);
        KerberosAuthCallbackHandler.clearSensitiveInformation();
    }
}
