/*
 * Declares the operations an implementer must supply: disposal checks, access to the SWT display
 * and shell, and notices to show a result, update or refresh the view, add or remove a file and
 * report progress.
 */
package t3.utils.gridfs;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public interface GridFsViewControllerCallbacks {
	public boolean isDisposed();
	public Display getDisplay();
	public Shell getShell();
	public void operationDone();
	public void showResult(GridFsResult result);
	public void updateView();
	public void updateView(GridFsFile gridFsFile);
	public void refreshView();
	public void removeFile(GridFsFile gridFsFile);
	public void addFile(GridFsFile gridFsFile, boolean select);
	public void updateProgress(int size);
}
