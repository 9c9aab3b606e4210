/*
 * Lets the controller report results back to a documents view. Because it extends AsyncUiExecutor,
 * background code can post UI work through the same object. isCurrentTask lets workers and
 * monitors drop results from tasks that are out of date. The overloads of operationDone that take
 * a title and message only call the no-argument form, and queryFailed shows an error and then ends
 * the operation.
 */
package t3.utils.docsview;

import t3.utils.QueryResult;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

public interface DocsViewControllerCallback extends AsyncUiExecutor {

	/**
	 * Tells fieldChanged what kind of edit was made to a field.
	 */
	static enum FieldChangeType {
		FIELD_REMOVED,
		VALUE_EDITED,
		FIELD_RENAMED,
		KEY_ADDED,
		NEW_VALUE_ADDED,
		ELEMENT_REMOVED,
		ELEMENT_ADDED;
	}
	
	public boolean isDisposed();
	
	public void removeField(Field field);

	public void fieldChanged(Field field, FieldChangeType type);
	
	public void fieldValueUpdated(Field field);
	
	public void fieldValueUpdateFailed(Field field, Object newValue, String msg);
	
	public void fieldNameUpdateFailed(Field field, String newName, String msg);

	public void operationDone();
	
	/**
	 * Title and message are ignored unless an implementer overrides this; by default it only ends
	 * the operation.
	 */
	default void operationDone(String title, String message) {
		operationDone();
	}
	
	default void operationDone(String title, String message, boolean showRefreshOption) {
		operationDone();
	}

	public void operationFailed(String operation, String errorMessage);

	public void setTaskId(int taskId);

	public boolean isCurrentTask(int taskId);

	public void refreshDocument(Document field);

	public void refresh();

	public void updateProgress(long completed, long target);

	default void updateStatus(String statusMsg, int statusMsgIndex) {		
	}

	public void documentRefreshed(Document document, Document refreshedVersion);

	default void showResult(QueryResult qr, boolean displayDocsCount) {}

	/**
	 * The error is shown first, and then the operation is marked done.
	 */
	default void queryFailed(String errorMsg) {
		showErrorMessage("Failed to retrieve documents", errorMsg);
		operationDone();
	}

	public void docsContainerChanged(Document selDocument);
	
	public DocsContainer getContainer();
	
	public SyncViewContainer getSyncViewContainer();

	public void showErrorMessage(String title, String message);

	public void showInfoMessage(String title, String message);

	default void showCountMessage(long count) {
	}

}
