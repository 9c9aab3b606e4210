package t3.utils.export;

/**
 * Which documents the export reads from.
 */
public enum ExportSource {
    /**
     * Selected Documents
     */
    SELECTED_DOCS,
    /**
     * All documents of result set
     */
    CURRENT_RESULT,
    /**
     * All documents in the collection
     */
    ENTIRE_COLLECTION
}
