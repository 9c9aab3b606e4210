/*
 * Base for modal dialogs that edit one value: callers set it with setContent and read the typed
 * result with getContent.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;

public abstract class DialogEditor<T> extends Dialog {

	/**
	 * Kept for subclasses that need to convert database values; it may be null.
	 */
	protected final DBValueConverter dbValueConverter;

	protected DialogEditor(Shell parentShell, DBValueConverter dbValueConverter) {
		super(parentShell);
		this.dbValueConverter=dbValueConverter;
	}

	public abstract void setContent(Object content);

	public abstract T getContent();
}
