package t3.utils.docsview;

import t3.utils.export.ExportSource;

/**
 * Implemented by views that can run a document export and be notified once it has started.
 */
public interface IExportable {

    /**
     * Should export documents.
     * @return true if the export was started, otherwise false
     */
    boolean exportDocuments();

    /**
     * Called when export has started.
     * @param exportSource denotes the source of the export
     */
    default void onExportStarted(ExportSource exportSource) {
        
    }

}
