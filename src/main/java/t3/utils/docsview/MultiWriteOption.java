/*
 * Enumerates five write scopes, from the current document to all documents with the field present.
 */
package t3.utils.docsview;

public enum MultiWriteOption {
	CURRENT_DOCUMENT,
	RESULT_SET,
	RESULT_SET_WITH_FIELD_PRESENT,
	ALL_DOCUMENTS,
	ALL_DOCUMENTS_WITH_FIELD_PRESENT;
}
