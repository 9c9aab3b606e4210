/*
 * Shows a resizable popup with a search field, a result table and a JSON pane for the hovered
 * item, all driven by a ModelBase that holds the query text and the hovered item and reports
 * changes to its listeners. Typing writes the query into the model. Results come back through
 * makeResultsAvailable, which refills the table and moves the hover to its first row. Once the
 * shell exists, each model notification is posted to the SWT UI thread and dropped after the shell
 * is disposed. A static field keeps one popup at a time. Enter, double-click, the close button or
 * losing focus ends it.
 */
package t3.utils.collectionview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

public class InteractiveSearchPopup {

	/**
	 * Shared by every listener and widget callback below; each one reads the current query and
	 * hover state from it.
	 */
	private final ModelBase model;

	public interface ModelListener<TResultItem> {
		default void onQueryTextChanged() {
		}

		default void onHoverItemChanged() {
		}

		default void onItemSelected(TResultItem item) {
		}

		default void onResultsUpdated(List<TResultItem> results) {
		}

		default void onClose() {
		}
	}

	@SuppressWarnings("rawtypes")
	public static abstract class ModelBase<TResultItem> implements Model<TResultItem> {

		private String queryString;
		private TResultItem hoverItem;

		/**
		 * Listeners are never removed here; a HashSet calls them in no defined order and holds a
		 * given instance only once.
		 */
		private Set<ModelListener> listeners = new HashSet<>();

		/**
		 * Runs each notification; the default set up in the constructor calls it at once on the
		 * caller's thread.
		 */
		private Consumer<Runnable> dispatcher;

		public ModelBase() {
			setDispatcher(null);
		}

		/**
		 * Passing null restores the run-at-once default, so the field is never null.
		 */
		final synchronized void setDispatcher(Consumer<Runnable> dispatcher) {
			this.dispatcher = dispatcher;
			if (dispatcher == null) {
				this.dispatcher = (runnable) -> {
					runnable.run();
				};
			}
		}

		@Override
		final public synchronized void addListener(ModelListener listener) {
			listeners.add(listener);
		}

		@Override
		final public synchronized String getQueryString() {
			return queryString;
		}

		/**
		 * The list is handed unchanged to each listener's onResultsUpdated inside one dispatched
		 * task.
		 */
		@Override
		final public synchronized void makeResultsAvailable(List<TResultItem> results) {
			dispatcher.accept(() -> {
				listeners.forEach(listener -> listener.onResultsUpdated(results));
			});
		}

		/**
		 * Notifies listeners even when the text is unchanged.
		 */
		@Override
		final public synchronized void setQueryString(String text) {
			queryString = text;
			notifyQueryStringChange();
		}

		public final synchronized void notifyQueryStringChange() {
			dispatcher.accept(() -> {
				listeners.forEach(listener -> listener.onQueryTextChanged());
			});
		}

		@Override
		final public synchronized void setHoverItem(TResultItem selectedItem) {
			hoverItem = selectedItem;
			dispatcher.accept(() -> {
				listeners.forEach(listener -> listener.onHoverItemChanged());
			});
		}

		@Override
		final public synchronized TResultItem getHoverItem() {
			return hoverItem;
		}

		/**
		 * The hovered item is read again when the task runs, not when it is queued. onItemSelected
		 * is queued only if something is hovered. The close is queued after it either way, so with
		 * the run-at-once or the asyncExec dispatcher listeners see the selection before onClose.
		 */
		final synchronized void selectHoveredItem() {
			if (getHoverItem() != null) {
				dispatcher.accept(() -> {
					listeners.forEach(listener -> listener.onItemSelected(getHoverItem()));
				});
			}
			close();
		}

		/**
		 * Only notifies; the popup closes its shell in its own onClose listener.
		 */
		final public synchronized void close() {
			dispatcher.accept(() -> {
				listeners.forEach(listener -> listener.onClose());
			});
		}
	}

	public interface Model<TResultItem> {
		String getDialogTitle();

		String getDisplayString(TResultItem item);

		void makeResultsAvailable(List<TResultItem> results);

		void refresh();

		public String getTooltip(TResultItem item);
		
		void addListener(ModelListener<TResultItem> listener);

		public String getQueryString();

		public void setQueryString(String text);

		public void setHoverItem(TResultItem tResultItem);

		public TResultItem getHoverItem();
	}

	/**
	 * Created once from the first font passed in and reused for the life of the process.
	 */
	private static Optional<Font> boldFont = Optional.empty();

	private static InteractiveSearchPopup onlyOneAtATime;

	/**
	 * The previous popup is only asked to close through its model's dispatcher, which may run
	 * later. The new popup is built at once.
	 */
	public static void open(final Shell parent, final InteractiveSearchPopup.ModelBase model) {
		if (onlyOneAtATime != null) {
			onlyOneAtATime.model.close();
			onlyOneAtATime = null;
		}

		onlyOneAtATime = new InteractiveSearchPopup(parent, model);
	}

	/**
	 * refresh and the hover reset run before the shell exists, so they go through whatever
	 * dispatcher the model already has.
	 */
	private InteractiveSearchPopup(final Shell parent, final InteractiveSearchPopup.ModelBase model) {
		this.model = model;

		model.refresh();
		model.setHoverItem(null);

		createSplitShell(parent);
	}

	private void createSplitShell(final Shell parent) {
		String shellKey = InteractiveSearchPopup.class.getSimpleName();

		Shell shell = new Shell(parent, SWT.RESIZE);
		// Installed before any widget listener is registered. From here on, model methods can be
		// called from any thread, because the work is posted with asyncExec and skipped once the
		// shell is disposed.
		model.setDispatcher((Consumer<Runnable>) runnable -> {
			Display.getDefault().asyncExec(() -> {
				if (shell.isDisposed() == false) {
					runnable.run();
				}
			});
		});
		shell.setText(shellKey);
		shell.setSize(SwtUtils.logical2PhysicalX(640), SwtUtils.logical2PhysicalY(480));
		shell.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());
		shell.setMinimumSize(SwtUtils.logical2PhysicalX(400), SwtUtils.logical2PhysicalY(200));

		createShellHeader(shell);
		final Text searchField = createSearchField(shell);
		final DpiSashForm splitter = new DpiSashForm(shell, SWT.VERTICAL);
		letControlUseAllSpace(splitter);
		createResultTable(searchField, splitter);
		createTooltip(splitter);

		// The monitor is taken before the saved size and location are restored; if the restored
		// bounds leave the shell off that monitor, it is centered again.
		Monitor monitor = SwtUtils.getPreferredMonitorForShell(shell);
		SwtUtils.centerShellOnMainWindow(shell);
		SwtUtils.enableRememberSizeLocationMaximized(shell, shellKey + "_SizeLoc_");
		SwtUtils.enableRememberSashWeights(shell, shellKey + "_Sash_", splitter);
		if (SwtUtils.isControlPartlyOnMonitor(shell, monitor) == false) {
			SwtUtils.centerShellOnMainWindow(shell);
		}
		// A shell close from deactivation does not reach the model's onClose listeners.
		closeShellWhenFocusLost(shell);

		model.addListener(new ModelListener<Object>() {
			@Override
			public void onClose() {
				shell.close();
			}
		});

		shell.open();
	}

	private Text createSearchField(Shell shell) {
		Text searchField = new Text(shell, SWT.BORDER);
		// Pre-filled with the last query and fully selected, so the first keystroke replaces it.
		String text = StringHelpers.nullToEmpty(model.getQueryString());
		searchField.setText(text);
		searchField.setSelection(0, text.length());
		searchField.forceFocus();

		// Each edit pushes the whole text into the model, which notifies onQueryTextChanged
		// listeners.
		searchField.addModifyListener(event -> {
			model.setQueryString(searchField.getText());
		});

		stretchControlHorizontally(searchField);

		return searchField;
	}

	private void createTooltip(Composite parent) {
		JsonEditor tooltipLabel = new JsonEditor(parent, SWT.NONE, 17);
		
		model.addListener(new ModelListener<Object>() {
			@Override
			public void onHoverItemChanged() {
				updateTooltipContent(tooltipLabel);
			}
		});
		// Fills the pane once for the hover state that exists when it is created.
		updateTooltipContent(tooltipLabel);
	}

	/**
	 * Shows the model's tooltip for the hovered item, or empties the pane when nothing is hovered.
	 */
	private void updateTooltipContent(JsonEditor tooltipLabel) {
		Object selectedItem = model.getHoverItem();
		if (selectedItem != null) {
			tooltipLabel.getDocument().set(this.model.getTooltip(selectedItem));
		} else {
			tooltipLabel.getDocument().set("");
		}
	}

	private void createShellHeader(Composite parent) {

		Composite shellHeader = new Composite(parent, SWT.NONE);
		shellHeader.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).create());
		// The size-all cursor and the drag redirection below let the header move the whole shell;
		// the toolbar sets the arrow cursor back.
		shellHeader.setCursor(new Cursor(shellHeader.getDisplay(), SWT.CURSOR_SIZEALL));
		stretchControlHorizontally(shellHeader);

		Label description = new Label(shellHeader, SWT.NONE);
		description.setText(model.getDialogTitle());
		description
				.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, false).align(SWT.LEFT, SWT.CENTER).create());

		Label noMatches = new Label(shellHeader, SWT.NONE);
		noMatches.setText("No matches found.");
		noMatches.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, false).align(SWT.RIGHT, SWT.CENTER).create());

		ToolBar hideSearch = new ToolBar(shellHeader, SWT.FLAT);
		hideSearch.setLayoutData(DpiGridDataFactory.swtDefaults().grab(false, false).align(SWT.RIGHT, SWT.CENTER).create());
		hideSearch.setCursor(new Cursor(shellHeader.getDisplay(), SWT.CURSOR_ARROW));
		ToolItem itm = new ToolItem(hideSearch, SWT.PUSH);
		itm.setImage(ImageSource.getImage("/t3/utils/other/close-3t-2.png"));
		itm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.close();
			}
		});

		description.setFont(getBoldFont(description.getFont()));

		SwtUtils.redirectDraggingToTargetControl(shellHeader, parent);
		SwtUtils.redirectDraggingToTargetControl(description, parent);

		// The hover is null exactly when the result table is empty, because updateSearchResults
		// syncs it after every refill.
		model.addListener(new ModelListener<Object>() {
			@Override
			public void onHoverItemChanged() {
				noMatches.setVisible(model.getHoverItem() == null);
			}
		});
	}

	/**
	 * Later calls ignore baseFont and return the cached font.
	 */
	private static Font getBoldFont(Font baseFont) {
		if (boldFont.isPresent()) {
			return boldFont.get();
		}
		FontDescriptor boldDescriptor = FontDescriptor.createFrom(baseFont).setStyle(SWT.BOLD);
		boldFont = Optional.of(boldDescriptor.createFont(Display.getDefault()));
		return boldFont.get();
	}

	/**
	 * Clicking outside the popup deactivates it and closes it.
	 */
	private static void closeShellWhenFocusLost(final Shell shell) {
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellDeactivated(ShellEvent e) {
				shell.close();
			}
		});
	}

	private static void stretchControlHorizontally(Control control) {
		control.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
	}

	private static void letControlUseAllSpace(Control control) {
		control.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).create());
	}

	private void createResultTable(final Text searchField, Composite parent) {
		final Composite tableContainer = new Composite(parent, SWT.NONE);
		final Table table = new Table(tableContainer,
				SWT.BORDER | SWT.RESIZE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		TableColumn queryColumn = new TableColumn(table, SWT.NONE);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// One column with weight 1 takes the full table width.
		tableColumnLayout.setColumnData(queryColumn, new ColumnWeightData(1, false));
		tableContainer.setLayout(tableColumnLayout);

		if (OperatingSystem.isWindows()) {
			table.setLinesVisible(false);
		} else {
			table.setLinesVisible(true);
		}

		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ensureSomethingIsHoveredAndSyncToModel(table);
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				ensureSomethingIsHoveredAndSyncToModel(table);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				ensureSomethingIsHoveredAndSyncToModel(table);
				if (model.getHoverItem() != null) {
					model.selectHoveredItem();
				}
			}
		});
		table.setToolTipText("");

		// The same handler goes on the search field, so the arrows and Enter work while focus
		// stays in the field.
		table.addKeyListener(createKeyboardBehaviour(table));
		searchField.addKeyListener(createKeyboardBehaviour(table));

		model.addListener(new ModelListener<Object>() {
			@Override
			public void onResultsUpdated(@SuppressWarnings("rawtypes") List results) {
				updateSearchResults(results, table);
			}
		});

		// Sent after the results listener is registered, so query listeners can produce results
		// for the pre-filled text.
		model.notifyQueryStringChange();
	}

	/**
	 * A selected row's data is pushed into the model only if it is a different object (identity).
	 * With no selection, an empty table clears the hover; otherwise the first row is selected and
	 * becomes the hover.
	 */
	private void ensureSomethingIsHoveredAndSyncToModel(Table table) {
		Object tableHoverItem = getTableSelection(table);
		if (tableHoverItem != null) {
			if (tableHoverItem != model.getHoverItem()) {
				model.setHoverItem(tableHoverItem);
			}
		} else {
			if (table.getItemCount() == 0) {
				model.setHoverItem(null);
			} else {
				table.setSelection(0);
				model.setHoverItem(getTableSelection(table));
			}
		}
	}

	/**
	 * The table has no SWT.MULTI, so at most one row is selected; returns its data or null.
	 */
	private static Object getTableSelection(Table table) {
		return Arrays.stream(table.getSelection()).map(sel -> sel.getData()).findAny().orElse(null);
	}

	/**
	 * Rows are reused in place and only the surplus is removed. Example: 5 rows and 3 results
	 * overwrite rows 0–2, leave i at 3, then remove rows 4 and 3. With no results, setSelection(0)
	 * selects nothing and the hover becomes null.
	 */
	private void updateSearchResults(@SuppressWarnings("rawtypes") List queries, Table table) {
		int tableLen = table.getItemCount();
		int i = 0;
		for (i = 0; i < queries.size(); i++) {
			TableItem tableItem;
			if (i < tableLen) {
				tableItem = table.getItem(i);
			} else {
				tableItem = new TableItem(table, SWT.NONE);
			}
			Object query = queries.get(i);
			String displayString = model.getDisplayString(query);
			tableItem.setText(0, displayString);
			tableItem.setData(query);
		}
		// delete trailing rows if the result set shrunk
		for (int j = table.getItemCount() - 1; j >= i; j--) {
			table.remove(j);
		}
		table.setSelection(0);
		ensureSomethingIsHoveredAndSyncToModel(table);
	}

	private KeyAdapter createKeyboardBehaviour(Table table) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {

				// Keys are consumed by default; only unhandled keys are let through, so typing
				// still reaches the search field.
				e.doit = false;

				int selIndex = table.getSelectionIndex();
				if (e.keyCode == SWT.ARROW_UP) {
					// Wraps around: with 4 rows and row 0 selected, up gives -1 and then 3. With
					// no selection the index starts at -1, so up goes to the last row and down to
					// row 0.
					selIndex--;
					if (selIndex < 0) {
						selIndex = table.getItemCount() - 1;
					}
					table.setSelection(selIndex);
					ensureSomethingIsHoveredAndSyncToModel(table);
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					selIndex++;
					if (selIndex >= table.getItemCount()) {
						selIndex = 0;
					}
					table.setSelection(selIndex);
					ensureSomethingIsHoveredAndSyncToModel(table);
				} else if (e.keyCode == SWT.CR) {
					ensureSomethingIsHoveredAndSyncToModel(table);
					model.selectHoveredItem();
				} else {
					e.doit = true;
				}
			}
		};
	}

}
