/*
 * Shows one reusable help window whose content comes from a JSON help entry parsed as a BSON
 * Document. showHelpEntry parses the entry, builds the shell, styled text and manual link on first
 * use, fills the text through setStyledText, and stores the entry's link for the link's click
 * handler. The window, its text widget and the current link are static and shared, so each call
 * replaces the previous content in the same window. The method is synchronized so these updates
 * happen one at a time.
 */
package t3.utils.editors.json;

import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.gui.ColorSource;
import t3.utils.gui.FontInstance;
import t3.utils.gui.FontSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class InlineHelp {

	/**
	 * The random UUID suffix keeps this marker from matching real help text, but it differs on
	 * each run, so compare only against this field.
	 */
	public static final String NO_HELP_AVAILABLE_TOKEN = "-no-help-available-" + UUID.randomUUID() +"-";
	private static final Point DEFAULT_SIZE = new Point(400, 320);
	private static final Color BACKGROUND_COLOUR = ColorSource.getColor(0xff, 0xfa, 0xe3);

	private static Shell inlineHelpShell;
	private static StyledText inlineHelpStyledText;
	/**
	 * Overwritten on every successful showHelpEntry call, so the link always opens the manual
	 * entry for the help currently shown.
	 */
	private static String link;

	public static synchronized void showHelpEntry(Shell parent, String helpEntryJson) {
		Logger.debug("Showing help for: " + helpEntryJson);

		// Blank or null input leaves any open window unchanged.
		if (Strings.nullToEmpty(helpEntryJson).trim().isEmpty()) {
			return;
		}

		Document doc;
		try {
			doc = Document.parse(helpEntryJson);
		} catch (Throwable t) {
			Logger.debug(t, "Unable to process help entry '" + helpEntryJson + "'.");
			return;
		}

		boolean creatingNew = (inlineHelpShell == null);
		if (creatingNew) {
			inlineHelpShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.TOOL);
			// Clearing the field when the shell is disposed, as happens when its parent shell is
			// disposed, makes the next call build a fresh window.
			inlineHelpShell.addDisposeListener(e -> inlineHelpShell = null);
			inlineHelpShell.addShellListener(new ShellAdapter() {
				@Override
				public void shellClosed(ShellEvent e) {
					inlineHelpShell.setVisible(false);
					e.doit = false; // prevent disposal of the dialog
				}
			});
			inlineHelpShell.setLayout(DpiGridLayoutFactory.fillDefaults().margins(3, 3).create());
			inlineHelpShell.setMinimumSize(DEFAULT_SIZE.x / 4, DEFAULT_SIZE.y / 4);
			inlineHelpShell.setBackground(BACKGROUND_COLOUR);
			inlineHelpShell.setText("Help");

			inlineHelpStyledText = new StyledText(inlineHelpShell,
					SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.RESIZE | SWT.READ_ONLY);
			inlineHelpStyledText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
			inlineHelpStyledText.setBackground(BACKGROUND_COLOUR);
			inlineHelpStyledText.setFont(FontSource
					.getFont(FontInstance.INLINE_HELP_EXAMPLE_CODE_FONT, parent.getDisplay()));

			Link viewOnlineHelpLink = new Link(inlineHelpShell, SWT.NONE);
			viewOnlineHelpLink
					.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BOTTOM).grab(true, false)
							.create());
			viewOnlineHelpLink.setBackground(BACKGROUND_COLOUR);
			viewOnlineHelpLink.setText("<a>View full MongoDB manual entry</a>");
			viewOnlineHelpLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Program.launch(link);
				}
			});
		}
		setStyledText(doc);

		link = doc.getString("link");

		// The position is set only when the window is created, so the user's moves and resizes are
		// kept across entries. The window sits 50 pixels below the parent's top and 50 pixels in
		// from its right edge: a parent at x 100 with width 1000 gives x 100 + 1000 - 450 = 650.
		if (creatingNew) {
			inlineHelpShell.setBounds(
					(parent.getBounds().x + (parent.getBounds().width) - (DEFAULT_SIZE.x + 50)),
					parent.getBounds().y + 50,
					DEFAULT_SIZE.x, DEFAULT_SIZE.y);
		}

		inlineHelpShell.layout();
		inlineHelpShell.setVisible(true);
	}

	/**
	 * Requires a 'signature' string and an 'elements' list of documents that hold 'type' and
	 * 'value' strings. styleStartIdx tracks where the next value starts. For example, signature
	 * 'f(x)' gives the text 'f(x)' plus two newlines, so the first value starts at 6. A
	 * 10-character value moves the index to 16, and the separator moves it to 18.
	 */
	private static void setStyledText(Document doc) {
		String signature = doc.getString("signature").trim();
		if (signature.isEmpty()) {
			inlineHelpStyledText.setText("");
		} else {
			inlineHelpStyledText.setText(signature + "\n\n");
			inlineHelpStyledText.setStyleRange(new StyleRange(0, signature.length(), null, null, SWT.BOLD));
		}
		int styleStartIdx = inlineHelpStyledText.getText().length();

		List<Document> elements = (List<Document>) doc.get("elements");
		Iterator<Document> itr = elements.iterator();
		while (itr.hasNext()) {
			Document element = itr.next();
			String type = element.getString("type");
			String value = element.getString("value");
			inlineHelpStyledText.append(value);

			if (FuncDescElementType.DESCRIPTION.toString().equals(type)) {
				inlineHelpStyledText.setStyleRange(
						new StyleRange(styleStartIdx, value.length(), inlineHelpShell.getDisplay()
								.getSystemColor(SWT.COLOR_DARK_RED), null));
			}
			styleStartIdx += value.length();

			if (itr.hasNext()) {
				inlineHelpStyledText.append("\n\n");
				styleStartIdx += 2;
			}
		}
	}
}
