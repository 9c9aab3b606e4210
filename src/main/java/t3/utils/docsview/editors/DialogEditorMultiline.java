/*
 * Modal, resizable dialog for editing a string over several lines. setContent stores the value and
 * copies it into the text widget once the widget exists; createDialogArea seeds the widget from
 * that stored value. On OK the typed text is escaped and then parsed back as a JSON string. Only a
 * successful parse replaces the stored value and closes the dialog, so getContent returns the new
 * text after OK and the old value after cancel.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class DialogEditorMultiline extends DialogEditor<String> {
	
	/**
	 * One parser shared by every instance of the dialog.
	 */
	private static JsonParser jsonParser = new JsonParser();
	
	protected String input = "";
	protected Text text;

	public DialogEditorMultiline(Shell parentShell, DBValueConverter dbValueConverter) {
		super(parentShell, dbValueConverter);
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Multiline Editor: Text");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

		text = new Text(container, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		
		// The height hint is ten text lines, with the line height converted from physical to
		// logical units before the DPI-aware factory scales it.
		text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(450, SwtUtils.physical2LogicalY(text.getLineHeight())*10).create());
		text.setText(input);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+Enter, or Cmd+Enter on Mac, confirms the dialog as if OK were pressed, so
				// it runs the same parse check.
				if (e.keyCode == SWT.CR //enter
						&& (e.stateMask&SWT.MOD1)>0) { //ctrl (mac cmd)
					okPressed();
				}
			}
		});
		return container;
	}

	@Override  
	protected void createButtonsForButtonBar(Composite parent) {  
	    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);  
	    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);      
	}


	@Override
	public void setContent(Object content) {
		// Null is ignored, so the previous content, initially empty, is kept.
		if (null==content) {
			return;
		}
		input = content.toString();
		// The widget is null until createDialogArea runs; before that, createDialogArea applies
		// the stored input.
		if (text!=null) {
			text.setText(input);
		}
	}


	@Override
	public String getContent() {
		return input;
	}
	
	@Override
	protected void okPressed() {
		try {
			// Escaping with the editor-specific escaper and then parsing turns the raw text into
			// the resulting string. The field changes only if parsing succeeds.
			input = jsonParser.parseJsonString(JSONEscapers.STRING_ESCAPER_MULTILINE_EDITOR.escape(text.getText()));
		} catch (JsonParseException e) {
			// On failure the dialog stays open, with the caret at the error position so the user
			// can correct the text.
			MessageDialog.openInformation(getShell(), "Input Parse Error", "Invalid input: " + e.getMessage() +" at line " + e.getErrRow() +", col " + e.getErrCol());
			text.setSelection(e.getErrPos());
			text.setFocus();
			return;
		}
		super.okPressed();
	}

	@Override
	protected void initializeBounds() {
		// Setting the minimum size to the first computed size stops the user from shrinking the
		// dialog below its default layout.
		super.initializeBounds();
		//minsize = defaultsize
		getShell().setMinimumSize(getShell().getSize());
	}
}
