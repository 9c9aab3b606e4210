/*
 * Shows background operations in an SWT tree. Each operation is an item with a state icon and a
 * title, its description lines are child items, and child operations nest under their parent's
 * item. The package-private add, update and remove methods keep the widget and itemMap in step,
 * and update only finds items that add registered earlier. The Delete key and the context menu do
 * not change the tree themselves: they resolve the selected row to its operation and hand cancel
 * or remove to the controller. clear() instead removes items directly.
 */
package t3.utils.backgroundoperationui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;

public class BackgroundOperationTree extends Composite {

	private Tree tree;
	private final BackgroundOperationController controller;

	// Maps operations and their description lines to their tree items
	private HashMap<Object, TreeItem> itemMap = new HashMap<>(); 
	
	public BackgroundOperationTree(Composite parent, BackgroundOperationController controller) {
		super(parent, SWT.NONE);
		this.controller = controller;
		
		setLayout(Components.zeroMarginGridLayout(1));
		
		this.tree = new Tree(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION); 
		tree.setLinesVisible(false);
		tree.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		// Delete cancels a running or pending operation and removes a finished top-level one; a
		// finished nested operation is left alone. The popup menu applies the same rule.
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					TreeItem[] sel = tree.getSelection();
					if(sel == null || sel.length == 0) {
						return;
					}
					
					// A selected description row stands for the operation that owns it, through
					// its parent field.
					Object selData = sel[0].getData();
					BackgroundOperation op; 
					if(selData instanceof BackgroundOperation) {
						op = (BackgroundOperation) selData;
					} else if(selData instanceof BackgroundOperation.Description){
						op = ((BackgroundOperation.Description)selData).parent;
					} else {
						return;
					}
					
					if(op.getState() == BackgroundOperation.State.RUNNING || op.getState() == BackgroundOperation.State.PENDING) {
						controller.cancelBackgroundOperation(op);
					} else if(op.isRoot()){
						controller.removeBackgroundOperation(op);
					}

				}
			}
		});
		
		// The menu is created empty and rebuilt every time it is shown, so its entries always
		// match the current selection and state.
		final Menu treeMenu = new Menu(getShell(), SWT.POP_UP);
		tree.setMenu(treeMenu);
		treeMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				fillTreePopupMenu(treeMenu);
			}
		});
		
	}

	/**
	 * Removes all top-level operations that are not running
	 */
	public void clear() {
		// Operations are collected first and removed afterwards, so no items are disposed while
		// tree.getItems() is being walked. Only the state RUNNING is kept, so PENDING operations
		// are removed too.
		ArrayList<BackgroundOperation> toDel = new ArrayList<>();
		for(TreeItem tiTitle: tree.getItems()) {
			if(tiTitle.getData() instanceof BackgroundOperation) {
				BackgroundOperation op = (BackgroundOperation)tiTitle.getData();
				if(op.getState() != BackgroundOperation.State.RUNNING) {
					toDel.add(op);
				}
			}
		}
		
		for(BackgroundOperation op: toDel) {
			removeBackgroundOperation(op);
		}
	}
	
	void addBackgroundOperation(BackgroundOperation op) {
		TreeItem tiTitle;
		// New top-level items go in at index 0, so the newest operation is on top. A child whose
		// parent has no item is shown at top level instead.
		if(op.parent == null) {
			tiTitle = new TreeItem(tree, SWT.NONE, 0);
		} else {
			TreeItem tiParent = itemMap.get(op.parent);
			if(tiParent != null) {
				tiTitle = new TreeItem(tiParent, SWT.NONE);
			} else {
				tiTitle = new TreeItem(tree, SWT.NONE, 0);
			}
		}
		
		if(op.isShowProgressInTitle()) {
			tiTitle.setText(padProgress(op.title, op));
		} else {
			tiTitle.setText(op.title);
		}
		tiTitle.setImage(getStateIcon(op));
		tiTitle.setData(op);
		itemMap.put(op, tiTitle);

		// Descriptions are registered in itemMap as well, because updateBackgroundOperation finds
		// their rows by the Description object.
		for(BackgroundOperation.Description desc: op.descriptions) {
			TreeItem tiDesc = new TreeItem(tiTitle, SWT.NONE);
			if(op.progressLine == desc) {
				tiDesc.setText(padProgress(desc.text, op));
			} else if (op.timingLine == desc){
				tiDesc.setText(desc.text);
			} else {
				tiDesc.setText(desc.text);
			}
			tiDesc.setData(desc);
			itemMap.put(desc, tiDesc);
		}
		
		tiTitle.setExpanded(true);
		tree.setSelection(tiTitle);

		
	}
	
	void removeBackgroundOperation(BackgroundOperation op) {
		// Children are removed first so their itemMap entries are dropped too; disposing the
		// parent's item alone would dispose their rows but leave the entries in the map. If op has
		// no item, its children have still been processed before the early return.
		for(BackgroundOperation child: op.childOperations) {
			removeBackgroundOperation(child);
		}
		
		TreeItem tiTitle = itemMap.get(op);
		if(tiTitle == null) {
			return;
		}
		// Disposing the title item also disposes its description rows, so only the map entries for
		// the descriptions need clearing.
		tiTitle.dispose();
		itemMap.remove(op);
		for(BackgroundOperation.Description desc: op.descriptions) {
			itemMap.remove(desc);
		}

	}

	private static Image getStateIcon(BackgroundOperation op) {
		String path = "/t3/utils/fc/background/12x12/";
		// A DONE operation shows the error icon if one of its children failed. A state not handled
		// here falls through to null, which leaves the item without an image.
		switch(op.getState()) 
		{
		case RUNNING:
			return ImageSource.getImage(path + "running.png");
		case DONE:
			if(op.hasChildError()) {
				return ImageSource.getImage(path + "error.png");
			} else {
				return ImageSource.getImage(path + "ok.png");
			}
		case ERROR:
			return ImageSource.getImage(path + "error.png");
		case PENDING:
			return ImageSource.getImage(path + "hourglass.png");
		}
		return null;
	}
	
	void updateBackgroundOperation(BackgroundOperation op) {
		TreeItem tiTitle = itemMap.get(op);
		if(tiTitle == null) {
			Logger.debug("Couldn't find tree item for background op");
			return;
		}
		// The item may already be disposed, for example with its parent's row, while its itemMap
		// entry is still present.
		if(tiTitle.isDisposed()) {
			return;
		}
		
		
		if(op.isShowProgressInTitle()) {
			tiTitle.setText(padProgress(op.title, op));
		} else {
			tiTitle.setText(op.title);
		}
		tiTitle.setImage(getStateIcon(op));
		
		for(BackgroundOperation.Description desc: op.descriptions) {
			TreeItem tiDesc = itemMap.get(desc);
			if(tiDesc == null) {
				Logger.debug("Couldn't find tree item for background op description");
				continue;
			}
			
			if(op.progressLine == desc) {
				tiDesc.setText(padProgress(desc.text, op));
			} else if (op.timingLine == desc){
				// The timing line shows op.getTimeFormatted() and not its stored text, so its row
				// is refreshed with each update.
				tiDesc.setText(op.getTimeFormatted());
			} else {
				tiDesc.setText(desc.text);
			}
		}
	}
	
	
	/**
	 * Adds a space only after a non-empty prefix. "Copying" gives "Copying " followed by
	 * op.getProgress(), and an empty prefix gives the progress alone.
	 */
	private static String padProgress(String prefix, BackgroundOperation op) {
		if(!prefix.isEmpty()) {
			prefix += " ";
		}
		return prefix + op.getProgress();
	}
	
	
	private void fillTreePopupMenu(Menu treeMenu) {
		// Entries from the last time the menu was shown are disposed first, so they do not pile
		// up.
		MenuItem[] items = treeMenu.getItems();
		for(MenuItem item: items) {
			item.dispose();
		}
		
		TreeItem[] sel = tree.getSelection();
		if(sel == null || sel.length == 0) {
			return;
		}
		
		Object selData = sel[0].getData();
		final BackgroundOperation op;
		if(selData instanceof BackgroundOperation) {
			op = (BackgroundOperation) selData;
		} else if(selData instanceof BackgroundOperation.Description){
			op = ((BackgroundOperation.Description)selData).parent;
		} else {
			return;
		}
		
		if(op.getState() == BackgroundOperation.State.RUNNING || op.getState() == BackgroundOperation.State.PENDING) {
			AccMenuItem miCancel = new AccMenuItem(treeMenu, SWT.PUSH);
			miCancel.setText("&Cancel");
			miCancel.setAccelerator(SWT.DEL);
			miCancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					controller.cancelBackgroundOperation(op);
				}
				
			});
		} else if(op.isRoot()){
			AccMenuItem miCancel = new AccMenuItem(treeMenu, SWT.PUSH);
			miCancel.setText("&Remove");
			miCancel.setAccelerator(SWT.DEL);
			miCancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					controller.removeBackgroundOperation(op);
				}
			});
		}
	}

	void select(BackgroundOperation op) {
		if(op == null) {
			return;
		}
		
		TreeItem[] items = tree.getItems();
		if(items == null) {
			return;
		}
		
		// Breadth-first search that compares item data by identity. Top-level items are checked
		// before nested ones, and the search stops at the first match, which is selected and
		// scrolled into view.
		Queue<TreeItem> q = new ArrayDeque<>();
		for(TreeItem item : items) {
			q.add(item);
		}
		
		while(q.size() > 0) {
			TreeItem item = q.poll();
			if(item.getData() == op) {
				tree.select(item);
				tree.showItem(item);
				break;
			}
			
			for(TreeItem child: item.getItems()) {
				q.add(child);
			}
		}
	}

	
}
