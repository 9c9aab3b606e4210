/*
 * Shows a resizable JFace dialog holding a JsonEditor, with Validate, OK and Cancel buttons. Text
 * given to setContent is cached and copied into the editor's document once createDialogArea has
 * fetched it, so content can be supplied before or after the dialog area is built; getContent
 * reads the document back. Validate passes the text to the supplied callback and reports success
 * or the error position without closing the dialog.
 */
package t3.utils.json;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class JsonDocEditorDialog extends SmartSizeDialogBase {

	private JsonEditor jsonEditor = null;
	private String contentCache = null;
	private IDocument document = null;
	private JsonValidationCallback validationCallback;

	private int initialCursorStart = 0;
	private int initialCursorEnd = 0;

	private String title = "";

	protected String okTitle = IDialogConstants.OK_LABEL;

	/**
	 * Starts with an empty selection, the caret placed at initialCursorStart.
	 */
	public JsonDocEditorDialog(Shell parentShell, JsonValidationCallback callback, int initialCursorStart) {
		this(parentShell, callback, initialCursorStart, initialCursorStart);
	}

	public JsonDocEditorDialog(Shell parentShell, JsonValidationCallback callback, int initialCursorStart,
			int initialCursorEnd) {
		super(parentShell);
		this.validationCallback = callback;
		this.initialCursorStart = initialCursorStart;
		this.initialCursorEnd = initialCursorEnd;
		setRememberSizePos("JsonDocEditorDialog_");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOkTitle(String okTitle) {
		this.okTitle = okTitle;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(5, 5).margins(5, 5).create());

		// The layout hint below asks for a width of 640 and a height of about twenty editor lines,
		// converted from physical to logical units.
		jsonEditor = new JsonEditor(container, SWT.NONE, 13);

		// add SWT.FILL to align
		jsonEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.hint(640, SwtUtils.physical2LogicalY(jsonEditor.getLineHeight() * 20)).create());

		document = jsonEditor.getDocument();
		// Applies content cached by an earlier setContent call; without it that text would never
		// reach the editor.
		assignContent();

		// This must be done after the content has been set into the document
		jsonEditor.setSelection(initialCursorStart, initialCursorEnd);
		jsonEditor.resetUndo();

		return container;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control composite = super.createButtonBar(parent);
		composite.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// 13 is the id of the "Validate" button
		createButton(parent, 13, "Validate", false);
		addButtonBarPadding(parent);
		createButton(parent, IDialogConstants.OK_ID, okTitle, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {

		// The callback's boolean result is ignored: any return without an exception counts as
		// valid. On a parse error the caret moves to the reported offset and the text widget gets
		// focus; super.buttonPressed is not called, so the dialog stays open. Other ids, including
		// OK and Cancel, go to the default handling.
		if (buttonId == 13) {
			try {
				validationCallback.validateJson(document.get());
				MessageDialog.openInformation(getShell(), "JSON Validation", "The text contains valid JSON.");
			} catch (JsonParseException ex) {
				MessageDialog.openInformation(getShell(), "JSON Validation",
						ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				jsonEditor.setSelection(ex.getErrPos(), ex.getErrPos());
				jsonEditor.getViewer().getTextWidget().setFocus();

			}
		} else
			super.buttonPressed(buttonId);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Fixes the first computed size as the minimum, so the dialog can be enlarged but not
		// shrunk below it.
		getShell().setMinimumSize(getShell().getSize());
	}

	public void setContent(String json) {
		// A null argument is ignored and any previously cached text is kept.
		if (null == json)
			return;

		contentCache = json;
		assignContent();
	}

	private void assignContent() {
		if (document != null && contentCache != null) {
			document.set(contentCache);
		}
	}

	/**
	 * document is only assigned in createDialogArea, so this needs the dialog area to exist first.
	 */
	public String getContent() {
		return document.get();
	}
}
