/*
 * Collects a password in a JFace input dialog whose text field masks typed characters, and keeps
 * it as a char array that the caller reads with getPassword and can blank with wipePassword when
 * finished.
 */
package t3.utils.gui.dialogs;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to input and clear passwords.
 *
 */
public class PasswordInputDialog extends InputDialog {
    /**
     * Null until a button is pressed, and an empty array after any button other than OK.
     */
    private char[] passwordValue;

    public PasswordInputDialog(Shell parentShell, String dialogTitle,
            String dialogMessage, String initialValue,
            IInputValidator validator) {
        super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
    }

    @Override
    protected int getInputTextStyle() {
        return super.getInputTextStyle() | SWT.PASSWORD;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // Read before super.buttonPressed, because for OK that call closes the dialog and the
            // text widget goes with it.
            passwordValue = getText().getTextChars();
        } else {
            passwordValue = new char[0];
        }
        super.buttonPressed(buttonId);
    }

    public char[] getPassword() {
        return passwordValue;
    }

    /**
     * Wipes the original password from memory
     */
    public void wipePassword() {
        if (null != passwordValue) {
            // Overwrites in place the same array that getPassword hands out, so a caller holding
            // it sees the spaces too.
            Arrays.fill(passwordValue, ' ');
        }
    }
}
