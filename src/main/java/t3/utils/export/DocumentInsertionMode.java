package t3.utils.export;

/** Specifies insertion policies, e.g. when copying a collection to a non-empty target one */
public enum DocumentInsertionMode
{
	INSERT_WITH_NEW_ID_ON_CLASH, // if the new document has a duplicate ID, insert this document with a new ID
	OVERWRITE_EXISTING,          // if the new document has a duplicate ID, replace the one in the target database
	SKIP,                        // if the new document has a duplicate ID, skip inserting this document
	ALWAYS_INSERT_WITH_NEW_ID,   // insert all documents with a new ID, duplicate or not
	/**
	 * Not offered in the copy dialog's documents copy mode list.
	 */
	DROP_EXISTING_COLLECTION,    // drop collection first if it already exists
	ABORT;                        // if the new document has a duplicate ID, abort the data copy
	
	/** Human-readable description of the mode */	
	public String toLongDescription() {
		if (this == INSERT_WITH_NEW_ID_ON_CLASH) {
			return "Insert with new _id if _id exists";
		} else if (this == OVERWRITE_EXISTING) {
			return "Overwrite documents with same _id";
		} else if (this == SKIP) {
			return "Skip documents with existing _id";
		} else if (this == ALWAYS_INSERT_WITH_NEW_ID) {
			return "Always insert with new _id";
		} else if (this == ABORT) {
			return "Abort if _id already exists";
		} else if (this == DROP_EXISTING_COLLECTION) {
			return "Drop collection first if it already exists";
		}
		// Fallback for a constant that has no description of its own: the enum name.
		return this.toString();
	}
}
