/*
 * Runs document operations for the UI in the background, keeps track of the tasks that are
 * running, and supplies shared helpers. Two executors carry the work: an unbounded cached pool for
 * work that must start at once, and a fixed pool whose size is read from app properties. Running
 * tasks are kept in a map from an int id to their future and worker. registerAssociatedTask adds
 * entries, and removeAssociatedTask or cancelTask takes them out; increaseTaskId hands out the
 * ids. monitorTask starts a thread that polls a worker's progress and posts it to the callback on
 * the UI thread. The static and protected helpers rebuild field paths in the in-memory document
 * tree, and split a mixed selection into whole documents, fields and array indexes.
 */
package t3.utils.docsview;

import com.mongodb.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.CurrentOptQuery;
import t3.utils.Daemon3TThread;
import t3.utils.SerializationOption;
import t3.utils.StringHelpers;
import t3.utils.TriConsumer;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Serves as the general API for UI classes that want to carry out an action
 * on documents. Rather than having one method to execute, there are a number
 * of different methods, each with their respective parameters.
 */
public abstract class DocsViewController {

	/**
	 * Keyed by task id; each value pairs the task's future with its worker, and either part may be
	 * null, which cancelTask allows for.
	 */
	protected Map<Integer, Pair<Future<?>, BackgroundWorker>> currentTasks = new HashMap<>();
	/**
	 * A cached pool makes new threads on demand, so submitted work never waits in a queue behind
	 * other tasks.
	 */
	protected ExecutorService immediateBackgroundExecutor;
	/**
	 * Fixed-size pool: once every thread is busy, further submissions queue until a thread frees
	 * up.
	 */
	protected ExecutorService pooledBackgroundExecutor;

	/**
	 * The last id handed out by increaseTaskId; it is 0 before the first call, so the first id is
	 * 1.
	 */
	private int currentTaskId = 0;
	
	/**
	 * Both executors are built once per instance, and the pool size is read only here, so a later
	 * change to the property does not resize this controller's pool.
	 */
	public DocsViewController() {
		immediateBackgroundExecutor = Executors.newCachedThreadPool(r -> new Daemon3TThread(r, "immediate background worker thread"));
		int maxBackOps = AppProperties.INSTANCE.getMaxNumBackOps();
		pooledBackgroundExecutor = Executors.newFixedThreadPool(maxBackOps, Daemon3TThread.getFactory("pooled background worker thread"));
		Logger.info("Created background pool of size " + maxBackOps);
	}
	

	/**
	 * Polls one worker from its own thread and pushes the completed and target counts to the
	 * client while the task stays live and stays the client's current task.
	 */
	private class WorkerProgressMonitor implements Runnable {
		
		private final BackgroundWorker worker;
		private final Future<?> task;
		private final DocsViewControllerCallback client;
		private final int taskId;
		
		WorkerProgressMonitor(DocsViewControllerCallback client, BackgroundWorker worker, Future<?> task, int taskId) {
			this.worker = worker;
			this.task = task;
			this.client = client;
			this.taskId = taskId;
		}
		
		@Override
		public void run() {
			Logger.debug("Worker progress monitor thread started: client=" + client + " worker=" + worker);
			try {
				// The first check is delayed by 250 ms, so a task that finishes faster never sends
				// a progress update.
				Thread.sleep(250);
				// The loop stops on interrupt, when the worker reports finished, when the future
				// is cancelled or done, or once the client has moved on to another task id, which
				// makes this monitor stale.
				while (!Thread.currentThread().isInterrupted() && !worker.hasFinished() && !task.isCancelled() && !task.isDone() && client.isCurrentTask(taskId)) {

					// Nothing is posted until the worker has started, so the UI never shows counts
					// from a worker that is not yet running.
					if (worker.hasStarted()) {
						// Both counts are read on the monitor thread and captured as effectively
						// final values for the UI runnable.
						long completed = worker.getProgressCount();
						long target = worker.getProgressTarget();
	
						client.asyncExecOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again on the UI thread, because a new task may have
								// become current between posting and running; without this, stale
								// progress would overwrite the new task's display.
								if (!client.isCurrentTask(taskId)) {
									return;
								}
								client.updateProgress(completed, target);
							}
						});
					}
					
					// Polling interval: after the initial delay, progress is sampled about twice a
					// second.
					Thread.sleep(500);
				}
			} catch (InterruptedException ie) {
				// Restores the interrupt flag that sleep cleared, so code further up the thread
				// can still see it; the monitor then exits.
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
				// only logged, not shown to the user
				Logger.debug(ex);
			}
			Logger.debug("Worker progress monitor thread terminated: client=" + client + " worker=" + worker);
		}
	}
	
	/**
	 * Uses put, so registering an id that is already present replaces the earlier future and
	 * worker without cancelling them.
	 */
	public void registerAssociatedTask(int taskId, Future<?> task, BackgroundWorker worker) {
		currentTasks.put(taskId, new Pair<>(task, worker));
	}
	
	public void removeAssociatedTask(int taskId) {
		// Removes the entry without cancelling anything; an id that is not registered is only
		// logged.
		Pair<Future<?>, BackgroundWorker> assocTask = currentTasks.remove(taskId);
		if (assocTask == null) {
			Logger.debug("No associated task for " + taskId);
			return;
		}		
		Logger.debug("Task removed for " + taskId);
	}
	
	public void cancelTask(int taskId) {
		// The entry is removed before cancelling, so a second cancelTask for the same id returns
		// at once.
		Pair<Future<?>, BackgroundWorker> task = currentTasks.remove(taskId);
		if (task == null) {
			return;
		}
		
		if (task.getFirst() != null) {
			try {
				// cancel(true) may interrupt the running thread; any exception is swallowed so
				// that the worker-level cancel below still runs.
				task.getFirst().cancel(true);				
			} catch (Exception e) {
				
			}
		}
		
		if (task.getSecond() != null) {
			// Cancels at worker level as well, which reaches work that does not react to thread
			// interrupts.
			task.getSecond().cancel();
		}

		Logger.debug("task cancelled: " + taskId);		
	}
	
	
	/**
	 * Each call starts a new daemon thread and returns at once; the thread ends by itself under
	 * the loop conditions in WorkerProgressMonitor.
	 */
	public void monitorTask(DocsViewControllerCallback client, BackgroundWorker worker, Future<?> task, int taskId) {
		WorkerProgressMonitor monitor = new WorkerProgressMonitor(client, worker, task, taskId);
		Thread t = new Daemon3TThread(monitor, "Worker Progress Monitor");
		t.start();
	}

	protected int increaseTaskId() {
		// Math.max keeps ids non-negative on overflow: from Integer.MAX_VALUE, +1 wraps to
		// Integer.MIN_VALUE, which clamps to 0, so the sequence runs MAX_VALUE, 0, 1, 2.
		currentTaskId = Math.max(0, currentTaskId + 1);
		return currentTaskId;
	}

	/**
	 * shutdownNow interrupts running work and drops queued tasks; monitor threads are separate
	 * daemon threads and are not stopped here.
	 */
	public void shutDown() {
		immediateBackgroundExecutor.shutdownNow();
		pooledBackgroundExecutor.shutdownNow();
	}
	
	// ---------------- field UI API ---------------------------------

	public abstract boolean updateFieldValue(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			Field field, FieldType newType, Object newValue);

	public abstract boolean updateFieldName(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			Field field, String newName);


	public abstract boolean renameField(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			Field field, String query, String newKey, MultiWriteOption writeOption);


	// -------- refresh methods and indexes UI API -------------------------------

	public abstract int refreshDocument(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			Document oldDocument, Object id);


	public abstract int refreshCurrentOps(Connection connection, String dbName, DocsViewControllerCallback callback, int opThreshold,
			boolean showSystemOps, CurrentOptQuery query, Runnable afterQuery);

	public abstract boolean refreshIndexProperties(Connection connection, String dbName, String collectionName, String indexId, DocsViewControllerCallback callback);


	public abstract boolean addDocument(Connection connection, String dbName, String collectionName,
			String json, BiConsumer<String, Document> onAdded) throws JsonParseException;


	public abstract boolean deleteDocument(Connection connection, String dbName, String collectionName,
			Document document, Consumer<String> onDeleted);


	public abstract boolean editValue(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			Field field, String highlitedValue, Object currValue, MultiWriteOption writeOption);

	public abstract String addKey(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			ObjectField parent, String key, FieldType fieldType, String value, Object boolVal,
			MultiWriteOption writeOption);


	public abstract boolean addNewValue(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			Field newField, List<Field> fieldPath, int offset,
			Field parentFieldPath, MultiWriteOption writeOption, String keyName, 
			Function<Field, Boolean> onFinished);

	/**
	 * Walks down from root along the names in fieldPath, starting at pathOffset. It creates
	 * missing object levels and replaces non-object nodes on the way, then appends a new field
	 * built from field's name, type and value. Example: root {a: 5}, path [a, b], offset 0, field
	 * c. Here a is found as a scalar and replaced by an empty object a, b is created under it, and
	 * c is added, giving {a: {b: {c}}}. It returns false only when a non-object node has no
	 * parent, or has a parent that is neither an object nor an array.
	 */
	protected static boolean addFieldPath(Field root, List<Field> fieldPath, int pathOffset, Field field) {
		Field curr = root;
		int sz = fieldPath.size();
		int offset = pathOffset;

		while (true) {
			// The replacement object is empty, so the scalar's old value is dropped from the
			// in-memory tree.
			if (!(curr instanceof ObjectField)) {
				// user might have changed a scalar field into a compound field
				// we need to fix this in the UI
				ObjectField replField = new ObjectField(curr.getName());

				// Without a parent there is nowhere to swap the replacement in; this is also the
				// case when root itself is not an object.
				Field parent = curr.getParent();
				if (parent == null) {
					return false;
				}
				if (parent instanceof ObjectField) {
					((ObjectField)parent).replaceField(curr, replField);
				} else if (parent instanceof ArrayField) {
					((ArrayField)parent).replaceElement(curr, replField);
				} else {
					return false;
				}

				curr = replField;
			}

			// All path segments are used up, so curr is the target object; at this point it is
			// always an ObjectField because of the replacement above.
			if (offset >= sz) {
				// A fresh field is built rather than attaching the given one; for ARRAY and OBJECT
				// types, createField makes an empty container, so the given field's contents are
				// not carried over.
				Field newField = createField(field.getName(), field.getType(), field.getValue());
				((ObjectField)curr).addField(newField);
				return true;
			}

			ObjectField currObjectField = (ObjectField)curr;

			Field pathField = fieldPath.get(offset);
			// Lookup is by name only, so an existing child with that name is reused whatever its
			// type, and is replaced on the next pass if it is not an object.
			Field next = currObjectField.getField(pathField.getName());
			if (next == null) {
				next = new ObjectField(pathField.getName());
				currObjectField.addField(next);
			}

			curr = next;
			offset++;
		}
	}

	/**
	 * ARRAY and OBJECT types yield empty containers and fieldValue is ignored; every other type
	 * yields a plain Field holding fieldValue.
	 */
	protected static Field createField(String fieldName, FieldType type, Object fieldValue) {
		Field field;

		switch (type) {
		case ARRAY:
			field = new ArrayField(fieldName);
			break;
		case OBJECT:
			field = new ObjectField(fieldName);
			break;
		default:
			field = new Field(fieldName, type);
			field.setValue(fieldValue);
		}

		return field;
	}


	public abstract boolean removeField(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			Field field, boolean dirty);

	// -------------------- delete, update, clone, export actions for multiple items -----------------------
	
	public abstract boolean removeMultipleItems(Connection connection, String dbName, String collectionName,
			TriConsumer<String, Collection<Document>, Map<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>>> onSuccess, Function<Triple<Integer, Integer, Integer>, Boolean> afterQueryFailed,
			List<Field> items);

	public abstract void removeAll(Connection connection, String dbName, String collectionName, String filter,
			AsyncUiExecutor uiExecutor,Function<String, ?> onSuccess, Function<String, ?> onError) throws JsonParseException;

	public abstract void updateAll(Connection connection, String dbName, String collectionName, String filter, String update, boolean multi,
			boolean upsert,  AsyncUiExecutor uiExecutor, Function<String, ?> onSuccess, Function<String, ?> onError) throws JsonParseException;

	public abstract String copySelectedFieldToClipboard(DocsViewControllerCallback callback, Field field, CopyFormat format);


	public abstract String copyMultipleItemsToClipboard(
			DocsViewControllerCallback callback, 
			List<Field> fields);


	public abstract int exportSelectedDocumentsToClipboard(
			DocsViewControllerCallback updateCallback, 
			List<Field> docFields, 
			ExportFormat format, Object formatOptions, boolean includeIndexes, Shell shell);


	public abstract int exportDocumentsToClipboard(
			DocsViewControllerCallback updateCallback, 
			List<Document> documents,
			Cursor iterCursor,
			ExportFormat format, 
			Object formatOptions, 
			boolean includeIndexes, Shell shell);



	public abstract boolean addElement(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			ArrayField field, FieldType type, Object value);

	public abstract boolean removeElement(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			ArrayField field, boolean dirty);

	public abstract boolean removeElement(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, 
			ArrayField field, String value);


	public abstract boolean updateFromJson(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			Document toReplace, String json) throws JsonParseException;	
	
	// ====================== API for retrieving documents  =======================

	public abstract int startNewQuery(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, String filter,
			String projection, String sort, int maxNumDocuments, int numDocumentsToSkip, int maxTimeMS, int batchSize) throws Exception;


	public abstract int startNewQuery(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			List<ShellMethodCall> commandChain, int batchSize, int maxTimeMS) throws Exception;


	public abstract int retrieveNextPage(Connection connection, String dbName, 
			String collectionName, Object cursor, int numDocumentsToSkip, 
			int numDocsLeft, int pageSize, DocsViewControllerCallback callback);


	public abstract int retrieveOne(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, String filterStr, String sortStr) throws JsonParseException;


	public abstract int getDocument(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, Object id, BiConsumer<Document, String> callbackOnDocument);


	public abstract int getDocumentCount(Connection connection, String dbName, String collectionName,
			AsyncUiExecutor uiExecutor, String filterStr, int maxTimeMS, 
			int limit, TriConsumer<Integer, Long, String> uiUpdater) throws JsonParseException;


	public abstract int explain(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, String filterStr, String projectionStr, String limit,
			int timeout, int numDocumentsToFind) throws JsonParseException;

	
	public abstract int exportDocumentsToFile(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			String filterStr, ExportFormat format, Object formatOptions,
			String projection, String sort, String fileLocation, int maxTimeMS, int maxNoOfDocs) throws JsonParseException;


	public abstract int exportDocumentsToFile(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, String fileLocation,
			ExportFormat format, Object formatOptions,
			List<ShellMethodCall> methodCalls, int maxTimeMS, int maxNoOfDocs) throws Exception;


	public abstract int exportDocumentsToFile(
			List<Document> documents,
			DocsViewControllerCallback callback, ExportFormat format,
			String fileSystemPath, Cursor iterator, Object formatSpecificOptions);

	public abstract int exportSelectedDocumentsToFile(List<Field> docFields,
			DocsViewControllerCallback callback, String fileSystemPath,
			ExportFormat format, Object formatSpecificOptions);

	public abstract int exportDocumentsToCollection(DocsViewControllerCallback callback,
			List<Document> documents, Cursor dbIterator,
			Connection targetConnection, String targetDatabase,
			String targetCollection, DocumentInsertionMode insertionMode, ConnectionManager connManager);

	public abstract int exportDocumentsToCollection(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, String filter, String projection, String sort,
			int maxNumDocuments, int skip, Connection targetConnection, String targetDatabase,
			String targetCollection, boolean drop, DocumentInsertionMode insertionMode,
			ConnectionManager connManager, boolean ordered) throws JsonParseException;

	public abstract int exportDocumentsToCollection(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback, List<ShellMethodCall> methodCalls,
			int maxTimeMS, int skip, 
			Connection targetConnection,
			String targetDatabase, String targetCollection, boolean drop,
			DocumentInsertionMode insertionMode, ConnectionManager connManager, boolean ordered) throws Exception;

	public abstract int copyCollection(Connection connection, String dbName, String sourceCollection,
			DocsViewControllerCallback callback,
			Connection targetConnection, String targetDatabase,
			String targetCollection, DocumentInsertionMode insertionMode, boolean drop, ConnectionManager connManager, boolean ordered);

	public abstract int exportSelectedDocumentsToCollection(List<Field> docFields,
			DocsViewControllerCallback callback, Connection targetConnection, String targetDatabase,
			String targetCollection, DocumentInsertionMode insertionMode, ConnectionManager connManager);

	public abstract int exportDocumentsToClipboard(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			ExportFormat format, Object formatOptions,
			String filter, String projection, String sort, int maxNoOfDocs, int maxTimeMS, Shell shell) throws JsonParseException;


	public abstract int exportDocumentsToClipboard(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback callback,
			ExportFormat format, Object formatOptions,
			List<ShellMethodCall> methodCalls, int maxTimeMS, int maxNumDocments, Shell shell) throws Exception;
	
	public abstract int importDocumentsFromJsonFile(
			Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback updateCallback,
			String filePath,
			DocumentInsertionMode insertionType);


	public abstract int importDocumentsFromCSVFile(String filePath,
			CsvOptions options, Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback updateCallback,
			DocumentInsertionMode insertionType);


	public abstract int validateJsonFile(String filePath, DocsViewControllerCallback updateCallback);

	public abstract int importDocumentsFromClipboard(Connection connection, String dbName, String collectionName, String text, 
			DocsViewControllerCallback updateCallback, ExportFormat format, DocumentInsertionMode insertionType);

	public abstract int importDocumentsFromCollection(Connection connection, String dbName, String collectionName,
			DocsViewControllerCallback updateCallback,
			Connection sourceConnection, String sourceDbName,
			String sourceCollection, DocumentInsertionMode insertionType, ConnectionManager connManager);
	
	// ====================== utility methods ===================================

	/**
	 * Returns the provider of cell-editors used for editing fields.
	 */
	public abstract CellEditorProvider getCellEditorProvider();
	

	public abstract boolean validateJson(String json) throws JsonParseException;

	public abstract String serializeFieldToJson(Field field, SerializationOption serialOption);

	// ====================== helpers ===================================

	protected void extractDocsAndFieldsFromItems(List<Field> items, LinkedHashSet<Document> selectedDocs, 
			LinkedHashMap<Document, Pair<List<Field>, Map<ArrayField, List<Integer>>>> selectedFieldsAndElements, 
			Triple<Integer, Integer, Integer> triple) {
		
		// Maps each document to the non-document fields selected within it; LinkedHashMap keeps
		// the order in which documents are first seen.
		LinkedHashMap<Document, List<Field>> selectedFields = new LinkedHashMap<>();
		
		for (Field field : items) {
			// Items that are documents count as whole-document selections; every other item is
			// grouped under its root document.
			if (field instanceof Document) {
				selectedDocs.add((Document)field);
			} else {
				Document doc = field.getDocRoot();
				// Fields with no root document are skipped entirely and appear in no output.
				if (doc == null) {
					continue;
				}
				List<Field> docFields = selectedFields.get(doc);
				if (docFields == null) {
					docFields = new ArrayList<>();
					selectedFields.put(doc, docFields);
				}
				docFields.add(field);
			}
		}
		
		// A document selected as a whole is removed in full, so any per-field selections inside it
		// are dropped, otherwise they would be removed twice.
		for (Document doc : selectedDocs) {
			selectedFields.remove(doc);
		}
		
		int nDelFields = 0;
		
		// nDelFields counts the kept fields plus every array index collected for removal, across
		// all documents.
		for (Document doc : selectedFields.keySet()) {
			Pair<List<Field>, Map<ArrayField, List<Integer>>> prunedFields = weedOutFields(selectedFields.get(doc));
			if (prunedFields != null) {
				selectedFieldsAndElements.put(doc, prunedFields);
				nDelFields += prunedFields.getFirst().size();
				for (ArrayField array : prunedFields.getSecond().keySet()) {
					nDelFields += prunedFields.getSecond().get(array).size();
				}
			}
		}
		
		int nDelDocs = selectedDocs.size();
		int nFieldRemovalDocs = selectedFieldsAndElements.size(); 
		
		// The triple is an optional out-parameter. Example: items D1, x in D1, y in D2 and z[1] in
		// D2 give counts (1, 2, 1): one whole document, y plus index 1 of z, and one document that
		// has field removals.
		if (triple != null) {
			triple.first = nDelDocs;
			triple.second = nDelFields;
			triple.third = nFieldRemovalDocs;
		}
	}

	/**
	 * Maps each item to its root document, dropping duplicates while keeping first-seen order;
	 * null items and fields without a root are skipped.
	 */
	protected LinkedHashSet<Document> extractSelectedDocuments(List<Field> items) {
		
		LinkedHashSet<Document> selectedDocs = new LinkedHashSet<>();
		
		for (Field field : items) {
			if (field == null) {
				continue;
			}
			Document doc = field.getDocRoot();
			if (doc == null) {
				continue;
			}
			if (!selectedDocs.contains(doc)) {
				selectedDocs.add(doc);
			}
		}
		
		return selectedDocs;
	}
	
	/**
	 * Returns a pair: first, the fields left after dropping any whose ancestor is also in the
	 * list, since removing the ancestor already removes them; second, the selected array elements
	 * moved out into per-array index lists. Example: [a, a.b, arr[2], arr[5]] yields ([a], {arr:
	 * [2, 5]}).
	 */
	protected Pair<List<Field>, Map<ArrayField, List<Integer>>> weedOutFields(List<Field> fields) {
		List<Field> prunedFieldList = new ArrayList<>();
		for (Field field : fields) {
			boolean weedOut = false;
			for (Field potentialAncestor : fields) {
				if (field.hasAncestor(potentialAncestor)) {
					weedOut = true;
					break;
				}
			}
			if (!weedOut) {
				prunedFieldList.add(field);
			}
		}
		
		Map<ArrayField, List<Integer>> toBeRemovedElements = new HashMap<>();
		// i advances only when a field is kept; remove(i) shifts the next field into slot i, so it
		// is checked on the next pass.
		for (int i = 0; i < prunedFieldList.size();) {
			Field field = prunedFieldList.get(i);
			if (field.isArrayElement()) {
				// extract this information and delete as a different request
				prunedFieldList.remove(i);
				// An array element whose parent is not an ArrayField has already been removed from
				// the field list, so it is dropped from both results.
				if (!(field.getParent() instanceof ArrayField)) {
					// should not happen
					continue;
				}
				ArrayField array = (ArrayField)field.getParent();
				List<Integer> removalList = toBeRemovedElements.get(array);
				if (removalList == null) {
					removalList = new ArrayList<>();
					toBeRemovedElements.put(array, removalList);
				}
				try {
					// The element's name holds its index; a name that is not a number is left out
					// of the removal list.
					int index = Integer.parseInt(field.getName());
					removalList.add(index);
				} catch (NumberFormatException nfe) {
					// do nothing, this should not happen
				}
			} else {
				i++;
			}
		}
		
		return new Pair<List<Field>, Map<ArrayField,List<Integer>>>(prunedFieldList, toBeRemovedElements);
	}
	
	/**
	 * Scans the chain from its second call on, taking the first argument of each skip and limit
	 * call. A later call overrides an earlier one, and an absent call leaves null. Example:
	 * [find(), skip(10), limit(5)] gives (10, 5).
	 */
	public static Pair<Number, Number> getSkipAndLimit(List<ShellMethodCall> methodCallChain) {

		Number skip = null;
		Number limit = null;
		for (int i = 1; i < methodCallChain.size(); i++) {
			ShellMethodCall methodCall = methodCallChain.get(i);
			if ("limit".equals(methodCall.getMethodName())) {
				limit = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
			} else if ("skip".equals(methodCall.getMethodName())) {
				skip = StringHelpers.parseNumber(StringHelpers.nullOrToString(methodCall.getArgumentValues().get(0)));
			}
		}
		
		return new Pair<Number, Number>(skip, limit);
	}
	
	// ===================== sync methods ==========================
	
	public abstract int syncDocumentsTo(
			List<SyncPair> syncPaths, 
			List<Object> ids, 
			SyncLocation target,
			boolean deleteExtra, 
			Connection sourceConnection,
			String sourceDatabase,
			String sourceCollection,
			Connection targetConnection,
			String targetDatabase,
			String targetColleciton,
			DocsViewControllerCallback callback,
			boolean insertMissing,
			boolean overwriteExisting);


	public abstract boolean syncFieldTo(
			Field field, 
			SyncLocation target, 
			Object id,
			Connection sourceConnection,
			String sourceDatabase,
			String sourceCollection,
			Connection targetConnection,
			String targetDatabase,
			String targetColleciton,
			DocsViewControllerCallback callback,
			boolean overwrite);
	

	public abstract boolean syncArrayElementsTo(
			List<Field> items, 
			SyncLocation target, 
			Object id,
			Connection sourceConnection,
			String sourceDatabase,
			String sourceCollection,
			Connection targetConnection,
			String targetDatabase,
			String targetColleciton,
			DocsViewControllerCallback callback,
			boolean overwrite);

}
