/*
 * Declares what a side-by-side sync view must provide beyond drawing, docs-view callbacks, action
 * handling and JSON validation: copying whole documents, single fields or additional elements
 * between the SOURCE and TARGET sides, refreshing differences, and exposing both DocsView
 * instances.
 */
package t3.utils.syncview;

import org.eclipse.swt.graphics.Drawable;

import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.json.JsonValidationCallback;

public interface SyncViewContainer extends Drawable, DocsViewControllerCallback, DocsView.ActionHandler, JsonValidationCallback {
    boolean isBusy();

    /**
     * The From and To variants each take a SyncLocation, and SyncLocation.getOppositeLocation maps
     * SOURCE to TARGET and back.
     */
    void syncDocumentFrom(SyncLocation sourceLocation);

    void syncDocumentTo(SyncLocation targetLocation);

    void syncFieldFrom(SyncLocation loc);

    void syncFieldTo(SyncLocation loc);

    void syncAdditionalElementsFrom(SyncLocation loc);

    void syncAdditionalElementsTo(SyncLocation loc);

    void refreshDifferenceForAllDocuments();

    void refreshDifferenceForDocument(Document editedDoc);

    void refreshDifferenceForDocument(Object docId, SyncLocation location);

    void replacePartnerDocument(Object docId, SyncLocation location, Object partnerDocId);

    void removeRow(Object docId, SyncLocation location);

    void refreshDifferenceForField(Field field);

    DocsView getSourceDocsView();

    DocsView getTargetDocsView();

    void removeDocument(Document document);
}
