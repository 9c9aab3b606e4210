/*
 * Shows the saved query bookmarks in a dialog table, one row per PreviousQuery with columns for
 * name, query, projection and sort, and lets the user pick one, rename it in place, remove
 * selected rows or clear them all. createDialogArea builds the table, its viewer, the name-column
 * editor, key handling and the context menu. Selection changes drive the enabled state of the Use
 * Bookmark button through selectionChanged. okPressed stores the chosen row in selectedQuery
 * before the dialog closes, so callers read getSelectedQuery after the dialog returns.
 */
package t3.utils.collectionview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.OperatingSystem;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class BookmarkedQueryManager extends SmartSizeDialogBase {
	private Table bookmarkTable;
	/**
	 * Stays null unless okPressed ran with a selection, so a cancelled dialog yields null from
	 * getSelectedQuery.
	 */
	private PreviousQuery selectedQuery = null;
	
	private T3TableViewer tvBookmarks;
	
	public BookmarkedQueryManager(Shell parentShell) {
		super(parentShell);
		setShellText("Bookmark Manager");
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Starts disabled because the table has no selection yet; selectionChanged enables it once
		// exactly one row is selected.
		createButton(parent, IDialogConstants.OK_ID, "&Use Bookmark", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "&Close", false);
	}

	@Override
	protected void okPressed() {
		// Also reached from the Enter key and the context menu, which do not check the button's
		// state; with several rows selected only the first row's query is taken, and with none the
		// dialog stays open.
		TableItem[] sel = bookmarkTable.getSelection();
		if (sel == null || sel.length == 0) return;
		
		selectedQuery = (PreviousQuery) sel[0].getData();
		super.okPressed();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The 500 by 250 hint sets the initial size, and the 400 by 100 minimum keeps the table
		// usable when the dialog shrinks.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).hint(500, 250).grab(true, true).minSize(400, 100).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());
	
		// The table sits in its own composite because a TableColumnLayout must be the layout of
		// the table's parent.
		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
		
		// MULTI allows several rows to be selected for removal, while using a bookmark needs
		// exactly one.
		bookmarkTable = new Table(containerTable, SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		bookmarkTable.setHeaderVisible(true);
		if (OperatingSystem.isWindows()) {
			bookmarkTable.setLinesVisible(false);
		} else {
			bookmarkTable.setLinesVisible(true);
		}

		bookmarkTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		
		TableColumn col1 = new TableColumn(bookmarkTable, SWT.NONE);
		col1.setText("Name");
		
		TableColumn col2 = new TableColumn(bookmarkTable, SWT.NONE);
		col2.setText("Query");
		
		TableColumn col3 = new TableColumn(bookmarkTable, SWT.NONE);
		col3.setText("Projection");

		TableColumn col4 = new TableColumn(bookmarkTable, SWT.NONE);
		col4.setText("Sort");
		
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		
		// Weights 2:2:1:1 split the available width in sixths: of 600 px, Name and Query get 200
		// each and Projection and Sort 100 each, and the columns keep these proportions on resize.
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(2));
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(2));
		tableColumnLayout.setColumnData(col3, new ColumnWeightData(1));
		tableColumnLayout.setColumnData(col4, new ColumnWeightData(1));

		containerTable.setLayout(tableColumnLayout);
		
		tvBookmarks = new T3TableViewer(bookmarkTable);
		
		TableViewerColumn tvCol1 = new TableViewerColumn(tvBookmarks, col1);
		// Each label provider shows an empty string for any element that is not a PreviousQuery.
		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery)) return "";
				return ((PreviousQuery)element).name;
			}
		});
		
		TableViewerColumn tvCol2 = new TableViewerColumn(tvBookmarks, col2);
		tvCol2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery)) return "";
				return ((PreviousQuery)element).query;
			}
		});
		
		TableViewerColumn tvCol3 = new TableViewerColumn(tvBookmarks, col3);
		tvCol3.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery)) return "";
				return ((PreviousQuery)element).projection;
			}
		});
		
		TableViewerColumn tvCol4 = new TableViewerColumn(tvBookmarks, col4);
		tvCol4.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery)) return "";
				return ((PreviousQuery)element).sort;
			}
		});
		
		// Only the Name column is editable; BookmarkCellEditor handles the in-place rename.
		tvCol1.setEditingSupport(new BookmarkCellEditor(tvBookmarks));
		
		TableViewerFocusCellManager focusCellManager = 
				new TableViewerFocusCellManager(tvBookmarks, new T3FocusCellOwnerDrawHighlighter(tvBookmarks));

		tvBookmarks.setFocusCellManager(focusCellManager);
		
		// Decides which viewer events open the name editor.
		ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tvBookmarks) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if (event.eventType == 3) {
					// ignore right mouse button
					return !(event.sourceEvent instanceof MouseEvent) || (
							((MouseEvent)event.sourceEvent).button != 3
							);
				}
				
				// Every other trigger requires exactly one selected row, so editing never starts
				// while several rows are selected; F2 and Enter are the accepted keys.
				boolean singleSelect = ((IStructuredSelection) tvBookmarks.getSelection()).size() == 1;

				return singleSelect && ((event.eventType == 4)
						|| (event.eventType == 1 && event.keyCode == SWT.F2) 
						|| (event.eventType == 1 && event.keyCode == SWT.CR)
						|| (event.eventType == 5));
			}
		};
		
		TableViewerEditor.create(tvBookmarks, focusCellManager, activationSupport, 40);
		
		// ArrayContentProvider turns the bookmark collection from PreviousQuery.getBookmarks into
		// one row per element.
		tvBookmarks.setContentProvider(new ArrayContentProvider());
		tvBookmarks.setInput(PreviousQuery.getBookmarks());
		
		// Del removes the selected rows, Enter or keypad Enter uses the bookmark, and MOD1+A
		// (Ctrl, or Command on macOS) selects all rows.
		bookmarkTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					removeQuery();
				} else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					okPressed();
				} else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) {
					bookmarkTable.selectAll();
				}
			}
		});
		
		addPopup();
		
		return container;
	}

	/**
	 * Enables Use Bookmark only for a single selected row; called after selection events and after
	 * removals, because refreshing the viewer changes the selection without firing a selection
	 * event.
	 */
	private void selectionChanged() {
		TableItem[] sel = bookmarkTable.getSelection();
		
		getButton(IDialogConstants.OK_ID).setEnabled(sel != null && sel.length == 1);
	}

	private void addPopup() {
		// The menu is rebuilt each time it opens so its items match the current selection.
		final Menu popupMenu = new Menu(bookmarkTable);
		bookmarkTable.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				{
					// Old items are disposed first; otherwise each opening would append another
					// full set.
					MenuItem[] items = popupMenu.getItems();
					for (MenuItem item : items) {
						item.dispose();
					}
				}
				
				TableItem[] sel = bookmarkTable.getSelection();
				// With no selection the menu opens empty.
				if (sel == null || sel.length == 0) return;
				
				AccMenuItem mnRun = new AccMenuItem(popupMenu, SWT.NONE);
				mnRun.setText("&Use Bookmark");
				mnRun.setAccelerator(SWT.CR);
				// Listed for any selection but only enabled when exactly one row is selected.
				mnRun.setEnabled(sel.length == 1);
				mnRun.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						okPressed();
					}
				});
				popupMenu.setDefaultItem(mnRun);
				
				AccMenuItem mnRemove = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemove.setText("&Remove");
				mnRemove.setAccelerator(SWT.DEL);
				mnRemove.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeQuery();
					}
				});

				new MenuItem(popupMenu, SWT.SEPARATOR);
				
				AccMenuItem mnRemoveAll = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemoveAll.setText("Clear &Bookmarks");
				mnRemoveAll.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Clears every bookmark, not just the selected rows, then refreshes the
						// viewer and re-evaluates the OK button.
						PreviousQuery.clearBookmarks();
						tvBookmarks.refresh(true, true);
						selectionChanged();
					}
				});
			}
		});
	}

	private void removeQuery() {
		TableItem[] sel = bookmarkTable.getSelection();
		if (sel == null || sel.length == 0) return;

		// Each selected PreviousQuery is deleted individually, then commitBookmarks runs once for
		// the whole batch; rows holding other data are skipped.
		for (TableItem item : sel) {
			if (item.getData() instanceof PreviousQuery) {
				((PreviousQuery) item.getData()).deleteFromBookmarks();
			}
		}
		PreviousQuery.commitBookmarks();
		tvBookmarks.refresh(true, true);
		selectionChanged();
	}

	public PreviousQuery getSelectedQuery() {
		return selectedQuery;
	}

}
