/*
 * Adds type-ahead completion to a control. When a letter key is pressed, it forms the text that
 * would result and looks for a proposal that starts with it, ignoring case. On a match it fills
 * the control with that proposal and selects the completed remainder.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class AutoCompleteExtension {
	public AutoCompleteExtension(final Control control, final ControlAdapter adapter, String[] proposals) {
		final int proposalsLength = proposals.length;
		// Proposals are lowercased once, so each keystroke compares case-insensitively without
		// converting them again.
		final String[] lowerCaseProposals = new String[proposalsLength];
		for (int i = 0; i < proposalsLength; i++) {
			lowerCaseProposals[i] = proposals[i].toLowerCase();
		}
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.type != SWT.KeyDown) return;
			    if (Character.isLetter(event.character)) {
					String currText = adapter.getControlContents(control);
					final int selectionStart = adapter.getControlSelection(control).x;
					// Only the text before the selection start counts, with the typed letter
					// appended; for example "ab" with the caret at 2 and key 'c' gives "abc".
					String futureTextPrefix = currText.substring(0, Math.min(selectionStart, currText.length()));
			    	futureTextPrefix += event.character;
			    	futureTextPrefix = futureTextPrefix.toLowerCase();
					// The loop has no break, so the last matching proposal wins. Setting doit to
					// false cancels the native keystroke, because the letter is already part of
					// the filled text.
					for(int i = 0; i < proposalsLength; i++) {
						if(lowerCaseProposals[i].startsWith(futureTextPrefix)) {
							adapter.setControlContents(control, proposals[i]);
							adapter.setControlSelection(control, Math.min(futureTextPrefix.length(), proposals[i].length()), proposals[i].length());
							event.doit = false;
						}
					}
			    }
			}
		};
	    control.addListener(SWT.KeyDown, listener);
	}
}
