/*
 * Declares the services a collection viewer host provides: connection access, the docs view
 * controller, background task control and cancellation, JSON validation into a Document,
 * explain-result display, cell editors, value conversion, column comparators and schema scanning.
 */
package t3.utils.collectionview;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.schemascanner.SchemaScanner;

public interface CollectionViewerApp {
	ConnectionManager getConnectionManager();
	DocsViewController getDocsViewController();
	BackgroundOperationController getBackgroundOperationController();
	/**
	 * Throws JsonParseException when the text does not parse.
	 */
	Document validateJson(String result) throws JsonParseException;
	void cancelTask(int tasknum);
	void showExplainResult(QueryResult result);
	CellEditorProvider getCellEditorProvider();
	DBValueConverter createDBValueConverter();
	DocsTableViewComparator createColComparator();
	void collectionViewGotFocus();			// called when the Docs view tab gains focus
	SchemaScanner getSchemaScanner();
}
