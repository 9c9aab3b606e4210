package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import t3.utils.OperatingSystem;

/**
 * Dialog cell editor that on macOS replaces the default label with a read-only Text, so keyboard
 * traversal and space/escape work in table cells.
 */
public abstract class TraversableDialogCellEditor extends DialogCellEditor {
	
	protected Text textLabel;
	protected Button editButton;
	private FocusListener textBoxFocusListener;
	
	public TraversableDialogCellEditor(Composite parent) {
		super(parent);
	}
	
	@Override 
	protected final Object openDialogBox(Control cellEditorWindow) {
		//detach the focus listener while the dialog is open
		//deactivate() removes it as well
		if (null!=textLabel) { 
			textLabel.removeFocusListener(getTextBoxFocusListener());
		}
		Object obj = openDialog(cellEditorWindow);
		 
		if (null!=textLabel) { //complete dialog finished, reactivate editor
			textLabel.addFocusListener(getTextBoxFocusListener());
		}
		return obj;
	}
	
	protected abstract Object openDialog(Control cellEditorWindow);
	
	@Override
	protected Button createButton(Composite parent) {
		editButton = super.createButton(parent);
		if (OperatingSystem.isMac()) {
			return editButton;
		} 
		
		//attach traversal logic for forward/backward movement out of the embedded editor
		editButton.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(final TraverseEvent e) {
				//support for traverse events if only a simple table cell is rendered, the cursor is in the button
				//forward or backward direction, with CTRL pressed down
				if((e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
					getControl().traverse(e.detail, e);
					e.doit = false;
				}
				// Set again outside the if, so every traversal from the button is cancelled, not
				// just the forwarded ones.
				e.doit = false;
			}
		});
		
		
		return editButton;
	}
	
	@Override
	protected Control createContents(Composite cell) {
		if (!OperatingSystem.isMac()) {
			return super.createContents(cell);
		}
		//create a real traversable composite, able to wrap forward and reverse
		textLabel = new Text(cell, SWT.NONE);
		textLabel.setFont(cell.getFont());
		textLabel.setBackground(cell.getBackground());
		textLabel.setEditable(false); //act like a label
		textLabel.setDoubleClickEnabled(false);
		textLabel.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(final TraverseEvent e) {
				//return moves on to the next cell, shift+return to the previous one
				if(e.detail == SWT.TRAVERSE_RETURN) {
					e.detail = SWT.TRAVERSE_TAB_NEXT;
					e.stateMask |= SWT.CTRL;
					e.character = 0x00;
					e.keyCode = 0x00;
					if((e.stateMask & SWT.SHIFT) == SWT.SHIFT) {
						e.detail = SWT.TRAVERSE_TAB_PREVIOUS;
					}
				}
				if((e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
					getControl().traverse(e.detail, e);
					e.doit = false;
				}
				e.doit = false;
			}
		});
		
		//handle space key for keyboard access to editor, escape cancels
		textLabel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The space key fires the edit button's selection listeners directly,
				// which opens the dialog as a click would.
				if (e.keyCode == SWT.SPACE) {
					Event selectionEvent = new Event();
					selectionEvent.type = SWT.Selection;
					selectionEvent.widget = editButton;
					for (final Listener listener : editButton.getListeners(SWT.Selection)) {
						selectionEvent.doit = true;
						listener.handleEvent(selectionEvent);
					}
					e.doit = false;
				}
				if (e.character == SWT.ESC) {
					fireCancelEditor();
					e.doit = false;
				}
				super.keyPressed(e);
			}
		});
		
		return textLabel;
	}
	
	@Override
	protected void updateContents(Object value) {
		if (OperatingSystem.isMac()) {
			// textLabel only exists on macOS, so this branch must match createContents.
			if (null == value) {
				textLabel.setText(""); //$NON-NLS-1$
			} else {
				textLabel.setText(value.toString());
			}
		} else {
			super.updateContents(value);
		}
	}
	
	@Override
	protected void doSetFocus() {
		if (OperatingSystem.isMac()) {
			textLabel.setFocus();
			// The listener is shared and cached, so adding it again after removal in openDialogBox
			// or deactivate keeps at most the one instance.
			textLabel.addFocusListener(getTextBoxFocusListener()); // losing focus ends editing via focusLost()
		} else {
			super.doSetFocus();
		}
	}
	
	
	private FocusListener getTextBoxFocusListener() {
		if(textBoxFocusListener == null) {
			textBoxFocusListener = new FocusListener() {
	            public void focusGained(FocusEvent e) {
	            }
	
	            public void focusLost(FocusEvent e) {
	                TraversableDialogCellEditor.this.focusLost();
	            }
	
	        };
		}
		return textBoxFocusListener;
	}
	
	
	@Override
	public void deactivate() {
		// The control may already be disposed while the table shuts down.
		if(textLabel != null && !textLabel.isDisposed()) {
			textLabel.removeFocusListener(getTextBoxFocusListener());
		}
		super.deactivate();
	}
	
}
