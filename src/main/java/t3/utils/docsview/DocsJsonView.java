/*
 * Shows a set of documents as one JSON text in an editor, and maps caret and selection offsets
 * back to the documents they fall in. showDocuments serializes each document in the current format
 * and records its start offset in docStartPos and its offset and length in docRegions. The
 * selection queries and editJson look up those maps, so they hold only until the next
 * showDocuments call. Key, mouse and selection events on the text widget are passed to the
 * controller to run commands or update state.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportFormat;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class DocsJsonView extends Composite {
	private JsonEditor jsonEditor;
	/**
	 * Last text passed to setContent; it is kept so assignContent can apply it once the editor
	 * document exists.
	 */
	private String contentCache;
	private IDocument document;
	private ExportFormat jsonFormat = ExportFormat.JSON_MONGO_SHELL;  // default
	
	// protected fields for interop with DocsView class
	protected final DocsView.ActionHandler controller;
	protected DBValueConverter valueConverter;
	/**
	 * Start offset of each document in the editor text, sorted so floorEntry finds the document
	 * that holds a given offset.
	 */
	protected TreeMap<Integer,Document> docStartPos = new TreeMap<Integer,Document>();
	/**
	 * Offset and length of each document's JSON, without its trailing newline or any marker line.
	 */
	protected HashMap<Document,Pair<Integer,Integer>> docRegions = new HashMap<Document,Pair<Integer,Integer>>();
	

	public DocsJsonView(Composite parent, int style, DocsView.ActionHandler controller, DBValueConverter valueConverter) {
		super(parent, style);
		this.controller = controller;
		this.valueConverter = valueConverter;
		
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.margins(0, 0).extendedMargins(0, 0, 0, 0).create());
		
		// editor toolbar flags
		jsonEditor = new JsonEditor(this, 0, 21);
		jsonEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).create());
		document = jsonEditor.getDocument();
		// No text has been set yet at this point, so this call does nothing.
		assignContent();
		// add listener for keys
		jsonEditor.getViewer().getTextWidget().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// check key modifiers
				if (e.keyCode == '1' && (e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.ALT) > 0) {
					e.doit = false;
					controller.activateTreeView();
				}
				else if (e.keyCode == '2' && (e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.ALT) > 0) {
					e.doit = false;
					controller.activateTableView();
				}
				else if (e.keyCode == '3' && (e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.ALT) > 0) {
					e.doit = false;
					controller.activateJsonView();
				}
				else if (e.keyCode == 'j' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					// Editing needs a single document, so the shortcut is ignored while the
					// selection spans several.
					if (!isMultiSelection())
						editJson();
				}
				else if (e.keyCode == 'u' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					controller.showUpdateDialog(false);
				}
				else if (e.keyCode == 'v' && (e.stateMask & SWT.MOD1) > 0) {
					e.doit = false;
					controller.pasteDocuments();
				}
				else if (e.keyCode == SWT.F8) {
					e.doit = false;
					controller.showRemoveDialog(false);
				}
				else if (e.keyCode == SWT.DEL) {
					e.doit = false;
					// Delete removes every document in a selection that spans several, otherwise
					// only the document under the caret.
					if (isMultiSelection())
						controller.removeMultipleItems();
					else 
						controller.deleteDocument();
				}
				else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) {
					// don't override 'select all' but perform status bar update in any case
					controller.selectionChanged();
				}
			}
		});
		jsonEditor.getViewer().getTextWidget().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.selectionChanged();
			}
		});
		jsonEditor.getViewer().getTextWidget().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				controller.selectionChanged();
			}
		});
	}


	public Menu getContextMenu() {
		return jsonEditor.getEditorContextMenu();
	}

	
	private void setContent(String content) {
		contentCache = content;
		assignContent();
	}
	
	
	/**
	 * The document is replaced as a whole.
	 */
	private void assignContent() {
		// assign content to editor only when both document and cache are assigned/set		
		if (document != null && contentCache != null)
			document.set(contentCache);
	}
	
	
	public void registerFocusListener(FocusListener listener) {
		StyledText textWidget = jsonEditor.getViewer().getTextWidget();
		if (textWidget != null && !textWidget.isDisposed())
			textWidget.addFocusListener(listener);
	}
	
	
	public JsonEditor getJsonEditor() {
		return jsonEditor;
	}
	
	
	/**
	 * Rebuilds both offset maps from scratch. Example: a new document is preceded by its
	 * 24-character marker line, so it starts at 24; if its JSON is 10 characters, the next
	 * document starts at 24 + 10 + 1 = 35.
	 */
	public void showDocuments(DocsContainer docs, boolean retainTopLine) {
		StringBuilder json = new StringBuilder();
		int index = 0;
		docStartPos.clear();
		docRegions.clear();
		for (Document doc : docs.getDocuments()) {
			// The marker line comes before the recorded start offset, so its length is counted too.
			if (doc.isNew) {
				String marker = "// Newly added document\n";
				json.append(marker);
				index += marker.length();
			}
			DBValueSerializer.Result jsonResult = valueConverter.getSerializer(jsonFormat).serialize(doc);
			json.append(jsonResult.text);
			docStartPos.put(index, doc);
			docRegions.put(doc, new Pair<>(index, jsonResult.text.length()));
			json.append('\n');
			index += jsonResult.text.length() + 1;
		}
		// Read before the text is replaced so the scroll position can be restored afterwards.
		int topIndex = jsonEditor.getViewer().getTopIndex();
		setContent(json.toString());
		if (retainTopLine)
			jsonEditor.getViewer().setTopIndex(topIndex);
	}
	
	
	public void setJsonFormat(ExportFormat jsonFormat) {
		this.jsonFormat = jsonFormat;
	}


	public Document getSelectedDocument() {
		Point sel = jsonEditor.getViewer().getTextWidget().getSelection();
		// The document whose start is at or before the caret; a caret before the first start, such
		// as inside a leading marker line, gives null.
		Map.Entry<Integer, Document> entry = docStartPos.floorEntry(sel.x);
		if (entry == null) return null;
		return entry.getValue();
	}
	
	
	/**
	 * Collects each document whose start lies before the selection end, beginning with the one
	 * holding the selection start. With starts 0 and 35, a selection from 10 to 40 gives both
	 * documents, and 10 to 35 gives only the first.
	 */
	public List<Document> getSelectedDocuments() {
		List<Document> selDocs = new ArrayList<Document>();
		Point sel = jsonEditor.getViewer().getTextWidget().getSelection();
		Map.Entry<Integer, Document> entry = docStartPos.floorEntry(sel.x);
		// The key must be strictly below the end, so a collapsed caret exactly on a document's
		// start offset yields an empty list.
		while (entry != null && entry.getKey() < sel.y) {
			selDocs.add(entry.getValue());
			entry = docStartPos.higherEntry(entry.getKey());
		}
		return selDocs;
	}
	
	
	public List<Field> getSelectedFields() {
		List<Field> selFields = new ArrayList<Field>();
		for (Document doc : getSelectedDocuments())		// Document implements Field !
			selFields.add(doc);
		return selFields;
	}
	
	
	public int getSelectionCount() {
		return getSelectedDocuments().size();
	}
	
	
	/**
	 * The viewer range is an offset and a length, so the end is x + y; a selection ending exactly
	 * on the next document's start counts as multiple.
	 */
	public boolean isMultiSelection() {
		Point sel = jsonEditor.getViewer().getSelectedRange();
		Map.Entry<Integer, Document> m1 = docStartPos.floorEntry(sel.x);
		Map.Entry<Integer, Document> m2 = docStartPos.floorEntry(sel.x + sel.y);
		if (m1 == null || m2 == null)
			return false;
		else
			return m1.getValue() != m2.getValue();
	}
	
	
	DocsView.MenuItemStates determineMenuItemStates() {
		DocsView.MenuItemStates states = new DocsView.MenuItemStates();
		
		boolean isMultiSel = isMultiSelection();
		// Export is offered only when some document is shown.
		states.mnCollectionExportDocs = !docStartPos.isEmpty();
		states.mnCollectionRefresh = true;
		states.mnCollectionAddDoc = true;
		states.mnCollectionRefreshDoc = false;
		states.mnCollectionCopyValue = false;
		
		if (isMultiSel)
			states.mnCollectionRemoveMultiple = true;
		else {
			Document selectedDoc = getSelectedDocument();
			// Delete and Edit JSON are enabled only when the caret lies inside a document.
			if (selectedDoc != null) {
				states.mnCollectionDeleteDoc = true;
				states.mnCollectionEditJSON = true;
			}
		}
		
		return states;
	}

	
	
	/****** Controller methods ******/
	
	
	void documentRefreshed (DocsContainer docsContainer, Document refreshedDoc) {
		// Redraws every document, keeping the top line.
		showDocuments(docsContainer, true);
	}
	
	
	
	/****** Private methods (UI-specific) ******/
	
	
	
	private void editJson() {
		Document doc = getSelectedDocument();
		if (doc == null) return;
		
		Pair<Integer, Integer> region = docRegions.get(doc);
		if (region == null) return;
		int docStart = region.getFirst();
		Point sel = jsonEditor.getViewer().getSelectedRange();
		// Converts the selection to offsets inside the document's JSON, clamped at 0. E.g. a
		// document at 24 with a selection at 30 of length 5 gives 6 to 11.
		int selStart = Math.max(sel.x - docStart, 0);
		int selEnd = Math.max((sel.x + sel.y) - docStart, 0);
		controller.editDocumentJson(selStart, selEnd);
	}
	
	
	public void revealDocument(Document doc) {
		Pair<Integer, Integer> region = docRegions.get(doc);
		if (region == null) return;
		// Scrolls so the document's whole JSON region is visible; unknown documents are ignored.
		jsonEditor.getViewer().revealRange(region.getFirst(), region.getSecond());
	}
	

	public boolean isReady() {
		return !SwtUtils.isNullOrDisposed(this) && !SwtUtils.isNullOrDisposed(jsonEditor);
	}

}
