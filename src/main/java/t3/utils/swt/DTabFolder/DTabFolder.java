package t3.utils.swt.DTabFolder;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import t3.utils.HandlesFocus;
import t3.utils.gui.ColorSource;
import t3.utils.swt.SwtUtils;

/**
 * A CTabFolder (component tab folder) that supports "dragging out" the sub-items, so as to
 * create new DTabFolder instances.
 */
public class DTabFolder extends CTabFolder implements HandlesFocus.FocusTarget {
	
	/**
	 * Counts the number of folders created since the start of the application.
	 * Will be used as an id for each folder.
	 */
	private static int foldersCreatedSoFar = 0;
	
	
	/**
	 * This folder's ID (determined upon creation)
	 */
	private final int folderId = foldersCreatedSoFar++;

	
	/**
	 * The overall composite holding this folder
	 */
	protected final DTabFolderComposite dTabFolderComposite;
	
		
	/* ====================================== Drag-related elements ======================================*/
	
	
	protected boolean itemIsBeingDragged = false;
	
	/**
	 * The height of the tabs for this folder, needed for drawing the insert mark
	 */
	protected int tabHeight;
	
	/**
	 * Location of the current insertion mark. null if not visible
	 */
	protected Point insertMarkerPos = null;
	
	/**
	 * Draws the insert mark located at insertMarkerPos, if any. 
	 */
	protected void insertMarkPainterListener(PaintEvent painEvent) {
		// The mark is only drawn while a drop position is known; setInsertMark and
		// disableInsertMark reset it to null otherwise.
		if(insertMarkerPos != null) {
			GC gc = painEvent.gc;
			// stem thickness
			int halfThickness = SwtUtils.logical2PhysicalX(1);			
			// halfwidth: 2*hw > ht
			int halfwidth = SwtUtils.logical2PhysicalX(3);
			// height: ht < tabHeight/2
			int height = SwtUtils.logical2PhysicalX(6);

			// Sizes are converted from logical to physical pixels so the marker keeps its
			// proportions on high DPI displays.
			gc.setBackground(ColorSource.getColor(255, 120, 120));
			
			// upper arc
			gc.fillArc(insertMarkerPos.x - halfwidth, insertMarkerPos.y - height, 2 * halfwidth, height, 0, 360);
			// lower arc
			gc.fillArc(insertMarkerPos.x - halfwidth, insertMarkerPos.y - tabHeight, 2 * halfwidth, height, 0, 360);
			// stem
			gc.fillRectangle(insertMarkerPos.x - halfThickness, insertMarkerPos.y - tabHeight + height/2, 2 * halfThickness, tabHeight - height);
		}
		
	}

	/**
	 * Override to always have the insert mark painter listener in front of any other paint listener
	 * @param listener
	 */
	@Override
	public void addPaintListener(PaintListener listener) {
		// ensure that the insert mark painter listener is always in front of any listener (so it gets invoked
		// last and will be over top of any other drawing
		removePaintListener(this::insertMarkPainterListener);
		// Removing and re-adding the marker painter after each new listener keeps it last in the
		// list, so it paints over everything else.
		super.addPaintListener(listener);
		// During the constructor this adds the painter a second time after the first add, but the
		// earlier removal keeps only one copy registered at a time for later calls.
		super.addPaintListener(this::insertMarkPainterListener);
	}

	
	/**
	 * @return the location of this composite wrt to the display
	 */
	public Point getAbsoluteLocation() {
		// this is folder's location wrt to the parent sash
		Point relativeLocation = getLocation();
		// convert from the parent's coordinates to display coordinates
		return getParent().toDisplay(relativeLocation);
	}

	/**
	 * Sets and properly draws the insert mark during a DnD operation
	 * @param relativePos the mouse position relative to this folder
	 * @return the index in this folder where the tab should be inserted or -1 if it should
	 * not be inserted here at all.
	 */
	protected int setInsertMark(Point relativePos) {
		// Stays -1 when the position is null, meaning the tab should not be dropped here.
		int insertionIndex = -1;
		Point newMarkerPos;
		if(relativePos != null) {
			// An empty folder accepts the tab at index 0 and shows no marker, since there is no
			// tab header to anchor it to.
			if(getItemCount() == 0) {
				insertionIndex = 0;
				newMarkerPos = null;
			} else {
				// get item; point might not be in a valid tab, use last if nothing found
				CTabItem overItem = getItem(relativePos);
				// A point past the last tab or below the headers is treated as being over the last
				// tab, so dropping there appends.
				if(overItem == null) overItem = getItem(getItemCount() - 1);
				// set initial index to place the tab BEFORE the item it is over
				insertionIndex = indexOf(overItem);
				Rectangle bounds = overItem.getBounds(); // tab header bounds
				
				// check to see if the mouse position is in the left or right half of the source tab
				int dx = bounds.width / 2;
				// Example: a tab at x=100 with width 80 has a left half from 100 to 139; a mouse
				// at x=150 falls in the right half and inserts after it.
				Rectangle halfLeft = new Rectangle(bounds.x, bounds.y, dx, bounds.height);
				if(halfLeft.contains(relativePos)) {
					// in left half, place marker under this item and "before" this index
					newMarkerPos = new Point(bounds.x, bounds.y + bounds.height);
				} else {
					// in right half, place marker under the NEXT item and "after" this index
					newMarkerPos = new Point(bounds.x + bounds.width, bounds.y + bounds.height);
					// The right half inserts after the tab, so an index of 2 becomes 3.
					insertionIndex++;
				}
				
				// save for the painter listener
				tabHeight = bounds.height;
			}
		} else {// relativePos == null
			// A null position hides the marker while still returning -1.
			newMarkerPos = null;
		}
		
		// and refresh, because we changed the position of the insert mark and it will need to be
		// undrawn and re-drawn at the new position
		if(insertMarkerPos != newMarkerPos && (insertMarkerPos == null || !insertMarkerPos.equals(newMarkerPos))) {
			// refresh the potentially new region of the mark
			insertMarkerPos = newMarkerPos;
			// Redrawing only when the position really changes avoids flicker on every dragOver
			// event with the same result.
			redraw();
		}

		return insertionIndex;
	}

	/**
	 * Clears the insert mark and refreshes
	 */
	protected void disableInsertMark() {
		insertMarkerPos = null;
		redraw();		
		
	}


	/**
	 * Sets up drag-out and drop-in support for this folder.
	 * <p>Must be called only once per folder.
	 */
	protected void enableDnDSupport() {

		// create drag source
		DragSource source = new DragSource (this, DND.DROP_COPY | DND.DROP_MOVE);
		// The transfer is keyed by the composite ID, so tabs can only be exchanged between folders
		// of the same DTabFolderComposite.
		source.setTransfer(new Transfer[] {new TabTransfer(dTabFolderComposite.ID)});
		source.addDragListener(new DTabFolderDragSourceListener(this));

		// and drop target
		DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(new Transfer[] {new TabTransfer(dTabFolderComposite.ID)});
		target.addDropListener(new DTabFolderDropTargetListener(this));

	}
	
	
	@Override
	public String toString() {
		return "DTF." + folderId;
	}

	protected DTabFolder(DTabFolderComposite dTabFolderComposite, Composite immediateParent, int style) {
		super(immediateParent, style);
		
		this.dTabFolderComposite = dTabFolderComposite;
		
		// Must run before enableDnDSupport so the marker painter exists before any drag can set a
		// marker position.
		addPaintListener(this::insertMarkPainterListener);
		
		enableDnDSupport();
		
		// register this folder to the composite
		dTabFolderComposite.folderList.add(this);
		
		// and unregister on dispose
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dTabFolderComposite.folderList.remove(DTabFolder.this);
			}
		});

	}
	
	
	/**
	 * Need to re-define this method to avoid having to do unnecessary casting out-of-the-block to get a DTabItem
	 */
	@Override
	public DTabItem getSelection() {
		// Safe only as long as every item is created as a DTabItem, as createTabItem does.
		return (DTabItem) super.getSelection();
	}
	
	/**
	 * Need to re-define this method to avoid having to do unnecessary casting out-of-the-block to get an array of DTabItem
	 */
	@Override
	public DTabItem[] getItems() {
		CTabItem[] items = super.getItems();
		
		// convert to list then map to DTabItem and collect to list
		return Arrays.asList(items).stream().map(item -> (DTabItem) item).collect(Collectors.toList()).toArray(new DTabItem[items.length]);
	}

	/**
	 * Need to re-define this method to avoid having to do unnecessary casting out-of-the-block to get a DTabItem
	 */
	@Override
	public DTabItem getItem(Point pt) {
		return (DTabItem) super.getItem(pt);
	}

	/**
	 * Need to re-define this method to avoid having to do unnecessary casting out-of-the-block to get a DTabItem
	 */	
	@Override
	public DTabItem getItem(int index) {
		return (DTabItem) super.getItem(index);
	}

	@Override
	public void notifyForFocus() {
		// Call to use this folder in the handling of an upcoming focus event
		// Try to find the item with which we should give focus, it should be the item with the focus
		Control ctrl = Display.getCurrent().getFocusControl();
		while(ctrl != null && !ctrl.isDisposed()) {
			// Walks up from the focused control so that a focus inside a tab body still finds the
			// tab owning that body.
			DTabItem item = dTabFolderComposite.getTabItem(ctrl);
			if(item != null) {
				dTabFolderComposite.setItemWithFocus(item);
				return;
			}
			ctrl = ctrl.getParent();
		}
		
		//If not found, it should be one of our tab items without focus
		DTabItem[] items = getItems();
		if(items.length > 0) {
			// Falls back to the first tab when the focus is not inside any tab body; an empty
			// folder leaves the recorded item unchanged.
			dTabFolderComposite.setItemWithFocus(items[0]);
		}	
	}
	
}
