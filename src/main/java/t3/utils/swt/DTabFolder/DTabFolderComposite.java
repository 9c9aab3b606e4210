package t3.utils.swt.DTabFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;

/**
 * A collection of {@link DTabFolder}. Essentially fills the job of an overall layout
 * for a bunch of folders.
 * Each tab folder needs to be inside a {@link DpiSashForm} that will adjust their relative sizes.
 * 
 * <p>For this reason, this simulates an actual composite and treats {@link DTabFolder}s as if they
 * were its children.
 */
public class DTabFolderComposite extends Composite {


	/**
	 * A list of the sash forms that are currently in the hierarchy
	 */
	protected List<DpiSashForm> sashList = new ArrayList<>();
	
	/**
	 * A list of all the folders currently in the composite's hierarchy
	 */
	protected final List<DTabFolder> folderList = new ArrayList<>();
	
	/**
	 * Last item that was selected (that has focus)
	 */
	protected DTabItem itemWithFocus = null;

	/**
	 * The id for this composite (currently used only for finding out if items belong to this or that composite).
	 */
	protected final String ID;
	
	/**
	 * Root sash of all sashes in the composite, should always be valid until the composite itself
	 * is disposed
	 */
	protected DpiSashForm baseSashForm = null;
	
	public DTabFolderComposite(Composite parent, int style) {
		// The style argument is not applied to the composite itself; it is passed on to the
		// initial folder.
		super(parent, SWT.NONE);
		
		// initialize id based on random number and hash code
		ID = "" + Math.random() + hashCode();

		// need to create an initial layout
		setLayout(DpiGridLayoutFactory.fillDefaults().create());
		// Both the grid layout and this layout data assume the parent uses a GridLayout.
		setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

		// and a base sash
		baseSashForm = makeSash(this, SWT.HORIZONTAL);
		// The base sash is the only sash whose parent is this composite, so disposeEmptyFolders
		// never collapses it.
		baseSashForm.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

		// and an initial folder
		createTabFolder(style);
	}
	
	/**
	 * Adds a folder in the first base sash form
	 * @param style
	 * @return the new tab folder
	 */
	protected DTabFolder createTabFolder(int style) {
		return createTabFolder(baseSashForm, style);
	}
	
	/**
	 * Creates a new weight array from the provided sash by expanding it. The last element
	 * will be set to the average of the givens
	 * @param sashForm the parent sash form
	 * @return the new weight array
	 */
	protected int[] getExtendedWeights(DpiSashForm sashForm) {
		int[] oldWeights = sashForm.getWeights();
		int[] newWeights = new int[oldWeights.length + 1];
		
		// An empty sash gets the single weight 1.
		if(oldWeights.length < 1) {
			// first weight, so make it 1
			newWeights[0] = 1;
			return newWeights;
		}

		// else, copy the old weight array and change the last element 
		int avg = 0;
		int i;
		for(i = 0; i < oldWeights.length; i++) {
			int w = oldWeights[i];
			newWeights[i] = w;
			avg += w;			
		}
		// set last element to average
		newWeights[i] = avg / oldWeights.length;
		return newWeights;
	}
	
	/**
	 * Creates an empty tab folder in a sash form
	 * @param parentSashForm the parent sash form
	 * @param style
	 * @return the new tab folder
	 */
	protected DTabFolder createTabFolder(DpiSashForm parentSashForm, int style) {
		// we would like to set weights of new sash in the same fashion as the parent sash form, before
		// adding to it so that the correct weights can be computed by default for the new element
		int[] newWeights = getExtendedWeights(parentSashForm);
		
		// Weights are computed before this line because creating the folder adds a child to the
		// sash and changes getWeights.
		DTabFolder folder = new DTabFolder(this, parentSashForm, style);
		addListenersTo(folder);

		// and save the arrangement
		parentSashForm.setWeights(newWeights);
		
		return folder;
	}
	
	/**
	 * Creates a new tab item in a folder
	 * @param parentFolder the parent folder
	 * @param style
	 * @param index where to create it in the tab folder, if negative create at end
	 * @return the new tab
	 */
	public DTabItem createTabItem(DTabFolder parentFolder, int style, int index) {
		// Only folders registered in folderList, which is filled by the DTabFolder constructor,
		// may receive items.
		if(!folderList.contains(parentFolder)) throw new IllegalArgumentException("Parent CTabFolder does not belong here");
		// A negative index means append after the last existing tab.
		if(index < 0) index = parentFolder.getItemCount();
		printDebugReport();
		DTabItem tabItem = new DTabItem(parentFolder, style, index);
		
		// Items created any other way miss the registered dispose listener factories.
		addListenersTo(tabItem);
		
		return tabItem;
	}
	
	public DTabItem createTabItem(DTabFolder parentFolder, int style) {
		return createTabItem(parentFolder, style, -1);
	}

	/**
	 * A folder is considered empty if it has no items or all its items are being moved.
	 * This operation disposes all empty folders that are not part of an ongoing drag,
	 * unless there is only one folder, and then removes sashes that have become useless.
	 */
	protected void disposeEmptyFolders() {
		// dispose all empty folders
		for(int i = 0; i < folderList.size() && folderList.size() >= 2; i++) {
			// The loop condition keeps at least two folders before disposing, so the last
			// remaining folder is never removed even if empty.
			DTabFolder folder = folderList.get(i);
			
			// Items flagged beingMoved do not count, so a folder whose only tabs are leaving is
			// treated as empty; a folder that is the source of an ongoing drag is kept.
			if(!folder.itemIsBeingDragged && !folder.isDisposed() && Arrays.asList(folder.getItems()).stream().filter(tabItem -> !tabItem.beingMoved).count() < 1) {
				folder.dispose();
			}
		}

		// remove disposed elements from the lists
		folderList.removeIf(Widget::isDisposed);
		
		// Remove useless sashes
		int numberOfSashes = -1;
		// Disposing or collapsing one sash can make its parent useless too, so the pass repeats
		// until the sash count stops changing.
		while(numberOfSashes != sashList.size()) {
			// amount of sashes has changed, repeat the disposal process
			numberOfSashes = sashList.size();
			
			// remove all sashes whose children are all disposed (a child can't be disposed while having parent isDisposed()==false, so we can be sure no child is going to be disposed after this)
			sashList.stream().filter(sash -> !sash.isDisposed()).filter(sash -> Arrays.asList(sash.getChildren()).stream().allMatch(Widget::isDisposed)).forEach(DpiSashForm::dispose);
			
			// change all useless sashes with 1 child and parent not of this type with a move of their child into the parent
			sashList.stream().filter(sash -> !sash.isDisposed()).filter(sash -> sash.getParent() != this).filter(sash -> sash.getChildren().length == 1).filter(sash -> sash.getChildren()[0] instanceof DpiSashForm).forEach(sash -> {
				// Only sashes with a sash parent reach this point, since the base sash, whose
				// parent is this composite, is filtered out.
				Composite parent = sash.getParent();

				// Parent weights are saved before reparenting because moving and disposing
				// children resets them.
				int[] weights = null;
				if(parent instanceof DpiSashForm) {
					weights = ((DpiSashForm) parent).getWeights();
				}

				// move sash below
				DpiSashForm child = (DpiSashForm) sash.getChildren()[0];
				// The single child sash takes the place of its wrapper: reparented, placed right
				// after it, and then the wrapper is disposed.
				child.setParent(parent);
				child.moveBelow(sash);
				sash.dispose();
				
				if(weights != null) {
					((DpiSashForm) parent).setWeights(weights);
				}
			});
			
			// remove disposed sashes from the list
			sashList.removeIf(Widget::isDisposed);			
		}
		
		sashList.forEach(sash -> {
			// Layout is refreshed after the structure changed so remaining children fill the freed
			// space.
			sash.layout();
		});
		printDebugReport();
	}

	public List<DTabFolder> getFolderList() {
		// The view is read-only; folders are added and removed only through the constructor,
		// dispose and disposeEmptyFolders.
		return Collections.unmodifiableList(folderList);
	}
	
	/**
	 * Split the tab into a new folder, using the provided orientation of the split
	 * @param tabToSplit
	 * @param orientation Either SWT.VERTICAL or SWT.HORIZONTAL
	 */
	public void split(DTabItem tabToSplit, int orientation) {
		// Most recent folder containing the tab
		DTabFolder parentFolder = tabToSplit.getParent();
		// Sash form containing the parent folder
		Composite parentOfFolder = parentFolder.getParent();
		
		DTabFolder newFolder = null;
		// if differs, create new sash-folder combo inside the old one (at the position of the old)
		if(parentOfFolder instanceof DpiSashForm) {
			DpiSashForm parentSash = (DpiSashForm) parentOfFolder;
			// When the split direction matches the parent sash, the new folder simply becomes
			// another child of that sash.
			if(orientation == parentSash.getOrientation()) {
				// same orientation as parent sash: just add to it and place beside old folder
				newFolder = createTabFolder(parentSash, parentFolder.getStyle());
				// this will position it right beside parentFolder
				newFolder.moveBelow(parentFolder);
				
			} else {
				// record weights before creation
				int[] savedWeights = ((DpiSashForm) parentOfFolder).getWeights();
				// orientation is different: must create new sash to involve all 3 (parent sash, new sash and new folder)
				DpiSashForm newSash = makeSash(parentSash, orientation);
				// same parent as parent folder, but place it above to keep weights
				newSash.moveAbove(parentFolder);
				// move parent folder into new sash
				parentFolder.setParent(newSash);
				// The new folder is added after the old one inside the new sash, giving the 2-way
				// split in the requested orientation.
				newFolder = createTabFolder(newSash, parentFolder.getStyle());
				
				// reset weights of parent sash
				parentSash.setWeights(savedWeights);
			}
			if(newFolder != null) {
				// move into new tab folder
				tabToSplit.moveInto(newFolder);
			} else {
				Logger.error("Something went wrong...");
			}
		} else {
			Logger.error("Unexpected: folder of tabToSplit is not in a DpiSashForm");
		}
		
	}
	
	public void printDebugReport() {
		boolean thisDebugIsEnabled = false;
		// Reports are turned off by this constant regardless of the logger level.
		if(thisDebugIsEnabled) {
			if(Logger.getLevel().compareTo(Level.DEBUG) >= 0) {
				StringBuilder report = new StringBuilder();
				report.append("Report for " + getClass() + "." + hashCode() + "\n");
				
				report.append("Sashes:\n");
				sashList.forEach(sash -> report.append("\t in " + sash + " --> " + Arrays.asList(sash.getChildren()) + "\n"));
	
				report.append("Folders:\n");
				folderList.forEach(folder -> report.append("\t in " + folder + " --> " + Arrays.asList(folder.getItems()).stream().map(item -> item.isDisposed() ? "*disposed" : item.getText()).collect(Collectors.toList()) + "\n"));
				
				Logger.debug(report);
			}
		}
	}

	/**
	 * Records the last item that received focus. Doesn't do anything useful by itself.
	 * @param itemWithFocus
	 */
	public void setItemWithFocus(DTabItem itemWithFocus) {
		this.itemWithFocus = itemWithFocus;
	}

	/**
	 * @return the last item that had focus. Might not be valid!
	 */
	public DTabItem getItemWithFocus() {
		return itemWithFocus;
	}

	
	/**
	 * Returns the currently selected folder that has focus. Makes a best effort by cascading the following steps:
	 * <ol>
	 * <li>If the display reports a focus control (not always accurate), and its parent hierarchy
	 * includes an instance of {@link DTabFolder} of this composite, that folder is used.
	 * <li>If there is an item with focus ({@link DTabFolderComposite#getItemWithFocus()}), its parent is used.
	 * <li>The first non-disposed DTabFolder is used.
	 * <li>If none is available, a new one is created with style 0.
	 * </ol>
	 * @return a folder that should be used for adding new content.
	 */
	public DTabFolder getSelectedFolder() {
		// find the folder containing the focus control
		Control ctrl = Display.getCurrent().getFocusControl();
		while(ctrl != null) {
			// Folders of other composites in the focus ancestry are ignored because they are not
			// in this folderList.
			if(ctrl instanceof DTabFolder && folderList.contains(ctrl)) {
				return (DTabFolder) ctrl;
			}
			ctrl = ctrl.getParent();
		}
		
		// if there is an itemWithFocus, its parent is the folder with focus
		if(itemWithFocus != null && !itemWithFocus.isDisposed() && !itemWithFocus.getParent().isDisposed()) return itemWithFocus.getParent();
		
		// otherwise take the first folder that isn't disposed 
		for(DTabFolder folder : folderList) {
			if(!folder.isDisposed()) return folder;
		}
		
		// fallback: create one!
		Logger.error("No valid folder found, creating new!");
		// Creating a folder here means getSelectedFolder never returns null.
		return createTabFolder(SWT.NONE);
	}

	public DTabItem getSelection() {
		DTabFolder selectedTab = getSelectedFolder();
		return selectedTab == null ? null : selectedTab.getSelection();
	}
	
	/**
	 * @return the tabitem that has this control as body, or null if none
	 */
	public DTabItem getTabItem(Control control) {
		for(DTabFolder folder : folderList) {
			for(DTabItem tabItem : folder.getItems()) {
				if(tabItem.getControl() == control) return tabItem; 
			}
		}
		return null;
	}

	/**
	 * @return the tab items of all folders in this composite
	 */
	public DTabItem[] getItems() {
		List<DTabItem> items = new ArrayList<>();
		folderList.forEach(folder -> items.addAll(Arrays.asList(folder.getItems())));
		return items.toArray(new DTabItem[items.size()]);
	}

	/**
	 * Sets the selection of the provided item (without making the containing folder take focus)
	 * @param item
	 */
	public void setSelection(DTabItem item) {
		item.getParent().setSelection(item);
	}

	// event listener factories
	public void addFolderSelectionListenerFactory(FolderSelectionListenerFactory factory) {
		folderSelectionListenerFactories.add(factory);
		// Already existing folders get the listener now; folders created later get it through
		// addListenersTo.
		folderList.forEach(folder -> folder.addSelectionListener(factory.apply(folder)));
	}
	protected List<FolderSelectionListenerFactory> folderSelectionListenerFactories = new ArrayList<>();

	public void addFolderFocusListenerFactory(FolderFocusListenerFactory factory) {
		folderFocusListenerFactories.add(factory);
		folderList.forEach(folder -> folder.addFocusListener(factory.apply(folder)));
	}
	protected List<FolderFocusListenerFactory> folderFocusListenerFactories = new ArrayList<>();

	public void addFolderMouseListenerFactory(FolderMouseListenerFactory factory) {
		folderMouseListenerFactories.add(factory);
		folderList.forEach(folder -> folder.addMouseListener(factory.apply(folder)));
	}
	protected List<FolderMouseListenerFactory> folderMouseListenerFactories = new ArrayList<>();

	public void addFolderListenerFactory(int eventType, FolderListenerFactory factory) {
		folderListenerFactories.add(new Pair<>(eventType, factory));
		folderList.forEach(folder -> folder.addListener(eventType, factory.apply(folder)));
	}
	protected List<Pair<Integer, FolderListenerFactory>> folderListenerFactories = new ArrayList<>();

	public void addFolderPaintListenerFactory(FolderPaintListerFactory factory) {
		folderPaintListerFactories.add(factory);
		folderList.forEach(folder -> folder.addPaintListener(factory.apply(folder)));
	}
	protected List<FolderPaintListerFactory> folderPaintListerFactories = new ArrayList<>();

	protected void addListenersTo(DTabFolder folder) {
		folderSelectionListenerFactories.forEach(factory -> folder.addSelectionListener(factory.apply(folder)));
		folderFocusListenerFactories.forEach(factory -> folder.addFocusListener(factory.apply(folder)));
		folderMouseListenerFactories.forEach(factory -> folder.addMouseListener(factory.apply(folder)));
		folderListenerFactories.forEach(pair -> folder.addListener(pair.getFirst(), pair.getSecond().apply(folder)));
		folderPaintListerFactories.forEach(factory -> folder.addPaintListener(factory.apply(folder)));
	}

	public void addItemDisposeListenerFactory(ItemDisposeListenerFactory factory) {		
		itemDisposeListenerFactories.add(factory);
	}
	protected List<ItemDisposeListenerFactory> itemDisposeListenerFactories = new ArrayList<>();

	protected void addListenersTo(DTabItem tabItem) {
		// Each item calls the registered factories itself; factories added later do not reach
		// existing items.
		itemDisposeListenerFactories.forEach(tabItem::addDisposeListenerFactory);
	}
	
	/**
	 * Class adapted for debugging purposes: some toString() methods will
	 * offer additional insight
	 */
	protected static class DebuggedSashForm extends DpiSashForm {
		
		protected static int sashCount = 0;

		private int counter = sashCount++;
		public DebuggedSashForm(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public String toString() {
			// A VERTICAL sash lays children out top to bottom, so it is named Horizontal by the
			// divider direction.
			return (((getOrientation() & SWT.VERTICAL) > 0) ? "Horizontal" : "Vertical") + " Sash #" + counter;
		}
	}
	
	protected DpiSashForm makeSash(Composite parent, int orientation) {
		DpiSashForm sash = new DebuggedSashForm(parent, orientation);
		// Every sash must be created here so disposeEmptyFolders can find and collapse it.
		sashList.add(sash);
		return sash;
	}

	/**
	 * Depending on the status of the DnD operation, the entire folder might need to be
	 * refreshed, such as to draw any insert markers.
	 */
	@Override
	public void redraw() {
		super.redraw();
		// must also redraw the folders
		folderList.forEach(Control::redraw);
	}

}
