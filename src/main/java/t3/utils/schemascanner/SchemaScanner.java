package t3.utils.schemascanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * Scans a collection of MongoDocuments and finds out all the fields.
 */
abstract public class SchemaScanner {

  /**
   * Called on the scanner's worker thread for async scans, not on the caller's thread.
   */
  public interface Callback {
    /**
     * When done scanning.
     * @param schemaDoc Document that represents the "schema"
     * @param error true in case of error(s)
     */
    void schemaScanDone(Document schemaDoc, boolean error);
  }

  /**
   * Read a collection of Mongo documents and analyse the schema.
   * @param con connection
   * @param db database name
   * @param col collection name
   * @param desiredDocCount total desired docs to be read
   * @param isIgnoreArrayElements true to skip the elements of array fields
   * @param callback called when done scanning
   */
  public abstract void readAndScanDocuments(Connection con, String db, String col, int desiredDocCount, boolean isIgnoreArrayElements, Callback callback);

  /**
   * Defaults to scanning array elements too.
   */
  public void readAndScanDocuments(Connection con, String db, String col, int desiredDocCount, Callback callback){
    readAndScanDocuments(con, db, col, desiredDocCount, false, callback);
  }

  /**
   * Cancel the reading of documents.
   */
  public abstract void cancel();

  /**
   * Returns true if the scanning is done.
   * @return return true if is done
   */
  public boolean isDone() {
    return isDone;
  }

  /**
   * Scans the collection of MongoDocuments and returns the schema-document.
   * @param docs to be scanned
   * @return schemaDoc representing the schema
   */
  public static Document scan(Collection<Document> docs, boolean isIgnoreArrayElements) {
    // An empty collection yields an empty schema document.
    Document schemaDoc = new Document();
    for (Document doc : docs) {
      addDocumentFields(schemaDoc, doc, isIgnoreArrayElements);
    }
    return schemaDoc;
  }

  /**
   * @param docs   to be scanned
   * @param callback communicating when schemaDoc is available
   * @return the thread that runs the scanning
   */
  public Thread scanAsync(Collection<Document> docs, Callback callback) {
    return scanAsync(docs, false, callback);
  }

  /**
   * @param docs   to be scanned
   * @param callback communicating when schemaDoc is available
   * @return the thread that runs the scanning
   */
  public Thread scanAsync(Collection<Document> docs, boolean isIgnoreArrayElements, Callback callback) {
    // Snapshot taken on the calling thread, so later changes to the caller's collection don't
    // affect the scan. The documents themselves are shared, not copied.
    final ArrayList<Document> localDocs = new ArrayList<Document>();
    isDone = false;
    for (Document doc : docs) {
      // make a copy the collection of Docs
      localDocs.add(doc);
    }
    Runnable worker = new Runnable() {
      @Override
      public void run() {
        boolean error = false;
        Document schemaDoc = new Document();
        try {
          for (Document doc : localDocs) {
            // Interruption stops early and reports an error along with the partial schema.
            if (Thread.currentThread().isInterrupted()) {
              error = true;
              break;
            }
            addDocumentFields(schemaDoc, doc, isIgnoreArrayElements);
          }
        } catch (Exception ex) {
          // Any failure still delivers whatever schema was built so far.
          error = true;
        }
        // Set before the callback, so code inside the callback sees the scan as done.
        isDone = true;
        callback.schemaScanDone(schemaDoc, error);
      }
    };
    Thread t = new Daemon3TThread(worker, "SchemaScanner::scanAsync");
    t.start();
    return t;
  }


  /**
   * True initially, so a scanner that never started reads as done.
   */
  protected boolean isDone = true;

  /**
   * Adds the field of a document with any sub-fields to the schema doc: breadth-first-search of the field structure.
   * @param schemaDoc     with all accumulated fields known so far
   * @param doc        with the fields we want to add to the schema document
   */
  public static void addDocumentFields(Document schemaDoc, Document doc, boolean isIgnoreArrayElements) {
    // Each field's path is walked from the schema root, creating missing nodes. A path seen in
    // many documents is therefore stored once. Schema nodes are only ever ObjectFields, which the
    // cast below relies on.
    LinkedList<Field> q = new LinkedList<Field>();
    Collection<Field> topLevelFields = doc.getFields();
    for (Field field : topLevelFields) {
      q.addLast(field);
    }
    while (!q.isEmpty()) { // breadth-first-search of the fields
      Field f = q.pop();
      List<String> pathName = f.getPathNameAsList();
      ObjectField schemaPathField = schemaDoc;  // the top-level ObjectField of the schemaDoc
      for (String pathFieldName : pathName) {
        if (schemaPathField.hasField(pathFieldName)) {
          Field field = schemaPathField.getField(pathFieldName);
          schemaPathField = (ObjectField) field;
        } else {
          ObjectField embeddedField = new ObjectField(schemaPathField, pathFieldName);
          schemaPathField.addField(embeddedField);
          schemaPathField = embeddedField;
        }
      }
      if (f instanceof ObjectField) {
        Collection<Field> embeddedFields = ((ObjectField) f).getFields();
        for (Field embeddedField : embeddedFields) {
          q.addLast(embeddedField);
        }
      }else if(!isIgnoreArrayElements && f instanceof ArrayField){
        List<Field> elements = ((ArrayField)f).getElements();
        for (Field element : elements) {
          q.addLast(element);
        }
      }
    }
  }
}
