/*
 * Extends an SWT menu item so that its keyboard accelerator is also spelled out in the visible
 * text on Windows and Linux. The item keeps the plain text and the accelerator in fields. setText
 * stores the text and then reapplies the accelerator, and setAccelerator rebuilds the label from
 * the stored text plus a readable key combination. On Linux the native accelerator is registered
 * only when the caller asks for a global one.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.OperatingSystem;

public class AccMenuItem extends MenuItem {

	private String text;
	private int accelerator;

	public AccMenuItem(Menu owner, int style) {
		super(owner, style);
		text = "";
		accelerator = 0;
	}

	/**
	 * Same as the two-argument constructor; the isPopup argument is ignored.
	 */
	public AccMenuItem(Menu owner, int style, boolean isPopup) {
		this(owner, style);
	}

	/**
	 * SWT refuses subclasses of its widgets unless this check is overridden to do nothing.
	 */
	protected void checkSubclass() {
	}

	public void setImageBlank() {
		// Every platform except Windows gets a blank 16x16 image; on Windows the item keeps no
		// image.
		if (!OperatingSystem.isWindows()) setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
	}

	@Override
	public void setAccelerator(int accelerator) {
		setAccelerator(accelerator, false);
	}

	public void setAccelerator(int accelerator, boolean isGlobal) {
		this.accelerator = accelerator;
		// Every platform except Linux registers the native accelerator; Linux does so only when
		// isGlobal is true. The field is stored either way, so setText can rebuild the label.
		if (isGlobal || !OperatingSystem.isLinux()) super.setAccelerator(accelerator);
		// Zero means no accelerator; platforms other than Windows and Linux keep their text
		// untouched.
		if (accelerator == 0 || (!OperatingSystem.isWindows() && !OperatingSystem.isLinux())) return;

		// The label starts from the saved plain text, so repeated calls never stack hints. For
		// example, "Save" with CTRL plus 's' gives "Save\tCtrl+s" on Windows and "Save
		// (Ctrl+s)" on Linux.
		StringBuilder mnText = new StringBuilder(text);
		if (OperatingSystem.isWindows()) {
			mnText.append('\t');
		} else if (OperatingSystem.isLinux()) {
			mnText.append("     (");
		}
		if ((accelerator & SWT.CTRL) != 0) mnText.append("Ctrl+");
		if ((accelerator & SWT.SHIFT) != 0) mnText.append("Shift+");
		if ((accelerator & SWT.ALT) != 0) mnText.append("Alt+");
		if ((accelerator & SWT.COMMAND) != 0) mnText.append("Cmd+");

		// Only the parameter is masked here; the field keeps the modifiers for later setText
		// calls. What is left is the key code or character, plus the bit that tells them apart.
		accelerator = accelerator & (SWT.KEYCODE_BIT | SWT.KEY_MASK);

		// Key codes not listed here append nothing, which leaves only the modifier prefix.
		if ((accelerator & SWT.KEYCODE_BIT) != 0) {
			if (accelerator == SWT.F1) mnText.append("F1");
			else if (accelerator == SWT.F2) mnText.append("F2");
			else if (accelerator == SWT.F3) mnText.append("F3");
			else if (accelerator == SWT.F4) mnText.append("F4");
			else if (accelerator == SWT.F5) mnText.append("F5");
			else if (accelerator == SWT.F6) mnText.append("F6");
			else if (accelerator == SWT.F7) mnText.append("F7");
			else if (accelerator == SWT.F8) mnText.append("F8");
			else if (accelerator == SWT.F9) mnText.append("F9");
			else if (accelerator == SWT.F10) mnText.append("F10");
			else if (accelerator == SWT.F11) mnText.append("F11");
			else if (accelerator == SWT.F12) mnText.append("F12");
			else if (accelerator == SWT.PAGE_DOWN) mnText.append("PgDn");
			else if (accelerator == SWT.PAGE_UP) mnText.append("PgUp");
			else if (accelerator == SWT.ARROW_RIGHT) mnText.append("Right");
			else if (accelerator == SWT.ARROW_LEFT) mnText.append("Left");
		} else {
			if (accelerator == SWT.BS) mnText.append("Backspace");
			else if (accelerator == SWT.DEL) mnText.append("Del");
			else if (accelerator == SWT.ESC) mnText.append("Esc");
			else if (accelerator == SWT.SPACE) mnText.append("Space");
			else if (accelerator == SWT.TAB) mnText.append("Tab");
			else if (accelerator == SWT.CR) mnText.append("Enter");
			else {
				// Any other character is shown by its low byte, in the case in which it was given.
				accelerator = accelerator & 0xff;
				char c = (char) accelerator;
				mnText.append(c);
			}
		}
		if (OperatingSystem.isLinux()) {
			mnText.append(')');
		}
		super.setText(mnText.toString());
	}

	/**
	 * The text must be saved before the accelerator is reapplied, because setAccelerator builds
	 * the label from this field; without that, the previous text would come back.
	 */
	@Override
	public void setText(String string) {
		super.setText(string);
		this.text = string;
		if (accelerator != 0) setAccelerator(accelerator);
	}

	/**
	 * Builds a push item with its text, blank image and selection listener in one call.
	 */
	public static AccMenuItem createMenuItem(String text, Menu menu, Listener selectionListener) {
		AccMenuItem menuItem = new AccMenuItem(menu, SWT.PUSH);
		menuItem.setText(text);
		menuItem.setImageBlank();
		menuItem.addListener(SWT.Selection, selectionListener);
		return menuItem;
	}
}
