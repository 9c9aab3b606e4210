package t3.utils.swt.DTabFolder;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Point;
import org.pmw.tinylog.Logger;

class DTabFolderDragSourceListener implements DragSourceListener {
	protected DTabFolder folder;
	protected TabData data = null;
	
	public DTabFolderDragSourceListener(DTabFolder folder) {
		this.folder = folder;	
	}
	
	@Override
	public void dragStart(DragSourceEvent event) {
		Logger.debug("dragStart.folder #" + folder + " " + data);

		if(folder.itemIsBeingDragged) Logger.warn("Another DnD operation is already in-progress");

		// The flag stops disposeEmptyFolders from removing this folder while the drag is still
		// running.
		folder.itemIsBeingDragged = true;
		
		// MouseLocation is in original coordinates
		Point mouseLocation = new Point(event.x, event.y);
	
		// Determine which component tab (header) is under the mouse
		DTabItem item = folder.getItem(mouseLocation);
		// Only movable items can be dragged
		if(item != null && item.getIsMovable()) {
			folder.setCapture(true);
			
			// The drop side resolves the tab from these two indexes, which stay valid only while
			// folderList and the item order are unchanged during the drag.
			data = new TabData(folder.dTabFolderComposite.folderList.indexOf(folder), folder.indexOf(item));
		} else {
			// Clearing doit cancels the drag when no movable tab header is under the mouse.
			event.doit = false;
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		// Provide the data for the drop target
		event.data = data;	
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		Logger.debug("dragFinished.folder #" + folder );

		if(!folder.itemIsBeingDragged) Logger.error("NO DnD operation in-progress");
		
		// Reset before cleanup so this source folder can now be disposed if it became empty.
		folder.itemIsBeingDragged = false;
		
		// clean-up in the folder from which we pulled (if any, else this is a no-op)
		folder.dTabFolderComposite.disposeEmptyFolders();
		
		// remove mouse capture from folder if not disposed
		if(!folder.isDisposed()) folder.setCapture(false);
	}

}
