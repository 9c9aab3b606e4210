package t3.utils.swt.DTabFolder;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

class DTabFolderDropTargetListener extends DropTargetAdapter {
	protected DTabFolder folder;
	protected int targetTabIndex = -1;
	
	public DTabFolderDropTargetListener(DTabFolder folder) {
		this.folder = folder;
	}
	

	public void dragLeave(DropTargetEvent event) {
		folder.disableInsertMark();
	}
	
	public void dragOver(DropTargetEvent event) {
		// event is in absolute coordinates
		Point absMousePos = new Point(event.x, event.y);
		
		// need to compute relative mouse pos wrt to folder
		Point ctrlPosition = folder.getAbsoluteLocation(); // folder's location on the display
		Point relMousePos = new Point(absMousePos.x - ctrlPosition.x, absMousePos.y - ctrlPosition.y);
		Rectangle ctrlBounds = folder.getBounds(); // relative to its parent (the sash)
		// move the bounds into the folder's own coordinates
		ctrlBounds.y = 0;
		ctrlBounds.x = 0;
		
		// Determine where the item should be inserted or not at all
		if(ctrlBounds.contains(relMousePos)) {
			// set the insert mark and get the insert index, or -1 if none
			targetTabIndex = folder.setInsertMark(relMousePos);			
		}
	}

	public void drop(DropTargetEvent event) {
		// Retrieve the index information from the data transfered
		TabData data = (TabData) event.data;
		// Find which folder
		int sourceFolderInd = data.sourceFolderIndex;
		int sourceItemInd = data.sourceTabIndex;
		
		// The item is looked up by index in the shared folderList, so source and target must
		// belong to the same composite, which the ID-keyed transfer enforces.
		DTabItem itemToMove = folder.dTabFolderComposite.folderList.get(sourceFolderInd).getItem(sourceItemInd);
		// A targetTabIndex of -1 is passed through when no insert position was computed.
		itemToMove.moveInto(folder, targetTabIndex);
	}
}
