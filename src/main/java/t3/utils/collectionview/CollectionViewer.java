/*
 * Provides the query area of a collection view and the controls around its results. These include
 * a query box with optional projection, sort, skip and limit fields, a run menu for find, findOne,
 * count and explain, a history and bookmark toolbar, a document counter and an export wizard. Text
 * typed into the query box is mirrored into queryJson. Each run reads queryJson together with
 * getProjection, getSort, getSkip and getLimit, hands them to docsViewController and keeps the
 * returned task id in currentTaskId. Result and count callbacks drop any answer whose task id no
 * longer matches, and every run refuses to start while isBusy is set. The optional fields are
 * created and disposed on demand, so their getters read the widget when it exists and a cache
 * string otherwise.
 */
package t3.utils.collectionview;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.JavaScript;
import t3.utils.OperatingSystem;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.backgroundoperationui.DiscardingBackgroundTaskRunner;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonDocEditorDialog;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.stringsearch.DefaultFullTextIndex;
import t3.utils.stringsearch.JsonTokenizer;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

public abstract class CollectionViewer extends AbstractCollectionViewer {

    /**
     * Query text that runs use. It mirrors the query box, but after the multi-line editor it keeps
     * the editor's line breaks while the box holds a compacted one-line copy.
     */
    protected String      queryJson = "";
    /**
     * Copy of queryJson taken when a find or findOne last started successfully; refresh compares
     * it with queryJson to decide whether to restart at the first page.
     */
    protected String      lastRunQueryJson = "";
    /**
     * False means queryJson is raw box text that getQueryJson still has to format; true means it
     * was already formatted or came from the multi-line editor with its own layout.
     */
    protected boolean     queryJsonHasUserFormatting = false;

    /**
     * Always created by createSearchBox, unlike the optional projection, sort, skip and limit
     * boxes, which are null while their rows are hidden.
     */
    protected Text        txtQueryBase = null;

    private Text          txtProjection = null;
    /**
     * Holds the projection while txtProjection is null, and is refreshed from the box whenever the
     * row is hidden; starts as an empty JSON object.
     */
    private String        queryFieldsCache = "{}";

    private Text          txtSort = null;
    /**
     * Plays the same role as queryFieldsCache, for the sort field.
     */
    private String        querySortCache = "{}";

    /**
     * Taken from the last result passed to showResult; while true, addTableColumn refuses to add
     * columns.
     */
    protected boolean    hasProjection = false;

    protected Text        txtSkip = null;
    /**
     * Skip text kept while the skip row is hidden; an empty string parses to 0 in getSkip, and
     * queryLimitCache below works the same way for the limit.
     */
    protected String      querySkipCache = "";

    protected Text        txtLimit = null;
    protected String      queryLimitCache = "";

    protected Label       lblSkip;
    protected Label       lblLimit;

    private Label         lblProjection;
    private Label         lblSort;

    /**
     * Four-column grid holding the query row and, when shown, the projection/sort row, the
     * skip/limit row and a closing separator.
     */
    private Composite     searchBox;

    /**
     * Popup behind the bookmark drop-down; its items are rebuilt each time it opens.
     */
    protected Menu        bookmarkMenu;
    private   ToolItem    tbitBookmark;
    /**
     * Bookmark the visible query matches, or null once any query field is edited; it picks the
     * star image and gates what plain clicks on the history and bookmark buttons do.
     */
    private   PreviousQuery currentBookmark = null;

    /**
     * Only createHistoryToolbar sets this; while it is null, bookmark icon updates and history
     * recording are skipped.
     */
    private   ToolBar     toolbarHistory = null;

    private   ToolItem    tbitFind;
    private   ToolItem    tbitMultiLine;

    /**
     * Whether the projection, sort, skip and limit rows are shown; read from AppProperties in
     * createSearchBox and flipped by the toggle button.
     */
    private boolean       showProjectionSort;
    private ToolItem      tbitProjSort;
    private Label         lblProjSortSep;
    /**
     * Extra top indent for the skip/limit row and the separator. It is 5 on Mac when a query
     * builder is shown, because the search grid then has no vertical spacing, and 0 elsewhere.
     */
    private int           searchBoxVIndent = 0;

    private ToolItem      tbitLastPage;
    private ToolItem      tbitCounter;
    /**
     * Last count shown in the status bar, or null when none is current; copyCountItem is enabled
     * exactly while this is set.
     */
    private Long          docCount = null;
    private MenuItem      copyCountItem;

    public CollectionViewer(Composite parent, int style, CollectionViewerApp controller, Connection connection) {
        super(parent, style, controller, connection);
        // trigger loading of history and bookmarks
        PreviousQuery.getHistory();
        PreviousQuery.getBookmarks();
    }

    /**
     * Switches the star between the empty and filled images and records the bookmark as current.
     * It returns at once when the history toolbar was never built, since tbitBookmark is then null
     * while the modify listeners on the query fields still call here.
     */
    private void updateBookmarkIcon(final PreviousQuery bookmark) {
        if (toolbarHistory == null)
            return;
        currentBookmark = bookmark;
        tbitBookmark.setToolTipText("Bookmark current query");
        if (currentBookmark == null) {
            tbitBookmark.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/star_empty_tz.png"));
        }
        else {
            tbitBookmark.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/star.png"));
        }
    }

    /**
     * Copies all five parts of a saved query into the boxes, or into the caches for hidden rows.
     * Setting the query box fires its modify listener, which clears the current bookmark, so
     * callers that want the star filled must call updateBookmarkIcon afterwards, as the bookmark
     * menu does.
     */
    protected void applyQuery(final PreviousQuery query) {
        setQueryBase(query.query);
        setQueryFields(query.projection);
        setQuerySort(query.sort);
        setQueryLimit(query.limit);
        setQuerySkip(query.skip);

        // set caret to end of string
        setCaretToEnd(txtQueryBase);
        // Hidden rows leave these boxes null, and setCaretToEnd skips them.
        setCaretToEnd(txtProjection);
        setCaretToEnd(txtSort);
        setCaretToEnd(txtLimit);
        setCaretToEnd(txtSkip);
    }

    private void setCaretToEnd(final Text textBox) {
        if (textBox != null)
            textBox.setSelection(textBox.getText().length());
    }

    /**
     * Search model for the history popup: refresh builds a full-text index over the history, and
     * each change of the search text queries that index on a background runner and posts the
     * matches back through makeResultsAvailable.
     */
    private static class HistorySearchModel extends InteractiveSearchPopup.ModelBase<PreviousQuery> {

        private DefaultFullTextIndex searchIndex = new DefaultFullTextIndex();
        private JsonTokenizer tokenizer = new JsonTokenizer();
        private DiscardingBackgroundTaskRunner runner = new DiscardingBackgroundTaskRunner();

        @Override
        public String getDialogTitle() {
            return "Search Query History:";
        }

        @Override
        public String getDisplayString(final PreviousQuery query) {
            return query.toQueryString();
        }

        /**
         * Bookmarked entries are left out of the index, so the popup finds only plain history.
         * Each entry is stored with the tokens JsonTokenizer produces from its full-text document.
         */
        @Override
        public void refresh() {
            // index the non-bookmarked history entries
            searchIndex.store(PreviousQuery.getHistory()
                                          .stream()
                                          .filter(x -> !x.isBookmarked())
                                          .map(e -> new AbstractMap.SimpleEntry<>(e, tokenizer.tokenize(e.getDocumentForFullTextIndex())))
                                          .collect(Collectors.toList()));
        }

        /**
         * Seeds the popup with the initial text and routes a chosen entry to applyQuery on the
         * owning viewer.
         */
        public HistorySearchModel(CollectionViewer viewer, String initialSearchText) {
            setQueryString(initialSearchText);
            addListener(new InteractiveSearchPopup.ModelListener<PreviousQuery>() {
                @Override
                public void onItemSelected(PreviousQuery item) {
                    viewer.applyQuery(item);
                }
                @Override
                public void onQueryTextChanged() {
                    // The search text is read here on the calling thread and captured by the task,
                    // so the background search uses the text as it was when this change fired.
                    final String queryString = getQueryString();
                    runner.submit(() -> {
                        // The index hands back untyped items; each is cast to PreviousQuery, which
                        // holds because refresh stores only PreviousQuery keys.
                        List<PreviousQuery> results = searchIndex.query(tokenizer.tokenize(queryString))
                                                                 .stream()
                                                                 .map(x -> (PreviousQuery)x)
                                                                 .collect(Collectors.toList());
                        makeResultsAvailable(results);
                    });
                }
            });
        }


        @Override
        public String getTooltip(PreviousQuery selectedItem) {
            // The tooltip shows the selected query run through quickFormat rather than the
            // one-line display string.
            return JsonFormattingStrategy.quickFormat(selectedItem.toQueryString());
        }
    }

    /**
     * Builds the history toolbar: a history drop-down with search and clear actions, a bookmark
     * drop-down whose menu is rebuilt on each open, and a copy button. The parent must use a
     * GridLayout, since its column count is raised by one to make room for the toolbar.
     */
    protected void createHistoryToolbar(final Composite parent) {

        Menu historyMenu = new Menu(getShell(), SWT.POP_UP);
        MenuItem itemSearchHistory = new MenuItem(historyMenu, SWT.NONE);
        itemSearchHistory.setText("Search Query History...");

        itemSearchHistory.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                showHistorySearchWindow("");
            }
        });

        MenuItem itemClearHistory = new MenuItem(historyMenu, SWT.NONE);
        itemClearHistory.setText("Clear Query History");

        itemClearHistory.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clearing needs confirmation; declining leaves the history untouched.
                if (MessageDialog.openConfirm(getShell(), "Are you sure?", "Do you really want to clear all of your query history?")) {
                    PreviousQuery.clearHistory();
                }
            }
        });

        bookmarkMenu = new Menu(getShell(), SWT.POP_UP);

        bookmarkMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // The menu is rebuilt from scratch on each open, with the old items disposed
                // first, so it lists the bookmarks as they stand at that moment.
                MenuItem items[] = bookmarkMenu.getItems();
                for (MenuItem item : items) {
                    item.dispose();
                }

                MenuItem itemManager = new MenuItem(bookmarkMenu, SWT.NONE);
                itemManager.setText("&Bookmark Manager...");
                itemManager.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Bookmarks are reloaded before the manager dialog opens; a query chosen
                        // there is applied only when the dialog ends with OK and returns a
                        // selection.
                        PreviousQuery.reloadBookmarks();

                        BookmarkedQueryManager dlg = new BookmarkedQueryManager(getShell());
                        int res = dlg.open();
                        if (res == Window.OK) {
                            PreviousQuery selectedQuery = dlg.getSelectedQuery();
                            if (selectedQuery != null) {
                                // Focus moves to the query box before the fields are filled.
                                // updateBookmarkIcon comes after applyQuery because applyQuery's
                                // text change clears the star.
                                txtQueryBase.setFocus();
                                applyQuery(selectedQuery);
                                updateBookmarkIcon(selectedQuery);
                            }
                        }
                    }
                });

                // The separator is added only when at least one bookmark follows it.
                if (PreviousQuery.getBookmarks().size() > 0) {
                    // divider
                    new MenuItem(bookmarkMenu, SWT.SEPARATOR);
                }

                PreviousQuery.getBookmarks().forEach(bookmark -> {
                    MenuItem item = new MenuItem(bookmarkMenu, SWT.NONE);
                    item.setText(bookmark.toString());

                    item.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            txtQueryBase.setFocus();
                            applyQuery(bookmark);
                            updateBookmarkIcon(bookmark);
                        }
                    });
                });
            }
        });

        ((GridLayout) parent.getLayout()).numColumns++;

        toolbarHistory = new ToolBar(parent, SWT.FLAT);
        toolbarHistory.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        ToolItem tbitHistory = new ToolItem(toolbarHistory, SWT.DROP_DOWN);
        tbitHistory.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/history.png"));
        tbitHistory.setToolTipText("Search query history");
        tbitHistory.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The arrow part of the drop-down opens the menu just below the item. Its
                // bottom-left corner is taken in toolbar coordinates, e.g. bounds x=20, y=2,
                // height=22 give (20, 24), and toDisplay turns that into screen coordinates for
                // setLocation.
                if (e.detail == SWT.ARROW) {
                    final Rectangle rect = tbitHistory.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolbarHistory.toDisplay(pt);
                    historyMenu.setLocation(pt.x, pt.y);
                    historyMenu.setVisible(true);
                }
                else {
                    // A plain click opens the history search only while no bookmark is current.
                    if (currentBookmark == null) {
                        showHistorySearchWindow("");
                    }
                }
            }
        });

        tbitBookmark = new ToolItem(toolbarHistory, SWT.DROP_DOWN);
        tbitBookmark.setToolTipText("Bookmark current query");
        tbitBookmark.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.detail == SWT.ARROW) {
                    final Rectangle rect = tbitBookmark.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolbarHistory.toDisplay(pt);
                    bookmarkMenu.setLocation(pt.x, pt.y);
                    bookmarkMenu.setVisible(true);
                }
                else {
                    // A plain click bookmarks the query only when it is not already the current
                    // bookmark.
                    if (currentBookmark == null) {
                        // Captured before the name dialog opens, so the bookmark holds the fields
                        // as they were when the star was clicked.
                        PreviousQuery currQuery = grabCurrentQuery();
                        InputDialog dlg = new InputDialog(getShell(), "Bookmark Query", "Enter a name for this bookmark:", "", null);
                        int res = dlg.open();
                        if (res == Window.OK) {
                            currQuery.name = dlg.getValue();
                            // A null value becomes empty and any other name is trimmed, e.g. "
                            // daily  " becomes "daily".
                            currQuery.name = currQuery.name == null ? "" : currQuery.name.trim();
                            // Calls reloadBookmarks, bookmark and commitBookmarks in that order,
                            // then marks the new bookmark as current so the star shows filled.
                            PreviousQuery.reloadBookmarks();
                            currQuery.bookmark();
                            PreviousQuery.commitBookmarks();
                            updateBookmarkIcon(currQuery);
                        }
                    }
                }
            }
        });

        // The toolbar starts with the empty star and no current bookmark.
        updateBookmarkIcon(null);


        // Copies the command text from buildCurrentQueryCommand to the clipboard.
        ToolItem tbitCopy = new ToolItem(toolbarHistory, SWT.PUSH);
        tbitCopy.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));
        tbitCopy.setToolTipText("Copy query to clipboard");
        tbitCopy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                copyQueryToClipboard();
            }
        });
    }

    /**
     * Builds the four-column search grid: a label cell with the show/hide toggle, then a container
     * spanning the other three columns for the query text, its run toolbar and, on request, a
     * query builder button. showProjectionSortSkipLimit later adds its rows to the same grid.
     */
    protected void createSearchBox(final Composite parent, boolean showQueryBuilder, boolean showExplainOption) {
        searchBox = new Composite(parent, SWT.NONE);
        searchBox.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());

        // On Mac with a query builder the grid gets no vertical spacing and searchBoxVIndent
        // restores 5 for the skip/limit row only; elsewhere the grid spacing is 5 and the indent
        // is 0.
        if (OperatingSystem.isMac() && showQueryBuilder) {
            searchBox.setLayout(DpiGridLayoutFactory.swtDefaults()
                    .numColumns(4)
                    .equalWidth(false)
                    .margins(0, 0)
                    .spacing(2, 0)
                    .extendedMargins(3, 3, 5, 0)
                    .create());
            searchBoxVIndent = 5;
        }
        else {
            searchBox.setLayout(DpiGridLayoutFactory.swtDefaults()
                    .numColumns(4)
                    .equalWidth(false)
                    .margins(0, 0)
                    .spacing(2, 5)
                    .extendedMargins(3, 3, 5, 0)
                    .create());
            searchBoxVIndent = 0;
        }

        Composite queryLabelContainer = new Composite(searchBox, SWT.NONE);
        queryLabelContainer.setLayout(Components.zeroMarginGridLayout(2));

        Label lblQuery = new Label(queryLabelContainer, SWT.NONE);
        lblQuery.setText("Query");

        // Read before the toggle is built so the click handler below flips the stored state.
        showProjectionSort = AppProperties.INSTANCE.isShowProjectionSort();

        final ToolBar toolBarToggle = new ToolBar(queryLabelContainer, SWT.FLAT);
        toolBarToggle.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        tbitProjSort = new ToolItem(toolBarToggle, SWT.PUSH);
        tbitProjSort.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_arrow_down.png"));
        tbitProjSort.setToolTipText("Shows/Hides the projection, sort, skip, and limit options of the query");
        tbitProjSort.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The new state is stored in AppProperties, applied to the widgets, and then
                // saved.
                showProjectionSort = !showProjectionSort;
                AppProperties.INSTANCE.setShowProjectionSort(showProjectionSort);
                showProjectionSortSkipLimit(showProjectionSort);
                AppProperties.INSTANCE.save();
            }
        });

        // create the query controls container
        Composite qContainer = new Composite(searchBox, SWT.NONE);
        qContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(3, 1).grab(true, false).create());
        // Three columns when the builder button is present (text, toolbar, button), otherwise two.
        qContainer.setLayout(Components.zeroMarginGridLayout(showQueryBuilder ? 3 : 2));

        txtQueryBase = createSingleLineText(qContainer);

        txtQueryBase.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter runs a find from the first page; arrow down opens the history search
                // pre-filled with the box text.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    startQuery(currPageSize, 0);
                }
                else if (e.keyCode == SWT.ARROW_DOWN) {
                    showHistorySearchWindow(txtQueryBase.getText());
                }
            }
        });

        txtQueryBase.addFocusListener(focusAdapter);

        txtQueryBase.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Each edit replaces queryJson with the raw box text, marks it unformatted and
                // clears the current bookmark, since the fields no longer match it.
                queryJson = txtQueryBase.getText();
                queryJsonHasUserFormatting = false;
                updateBookmarkIcon(null);
            }
        });

        txtQueryBase.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, true).create());
        // setText fires the modify listener above, so queryJson also becomes "{}".
        txtQueryBase.setText("{}");

        final Menu findMenu = new Menu(getShell(), SWT.POP_UP);

        MenuItem miFind = new MenuItem(findMenu, SWT.PUSH);
        miFind.setText("Run \"find(...)\"");
        miFind.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                startQuery(currPageSize, 0);
            }
        });
        // The find entry is the menu's default item.
        findMenu.setDefaultItem(miFind);

        MenuItem miFindOne = new MenuItem(findMenu, SWT.PUSH);
        miFindOne.setText("Run \"findOne(...)\"");
        miFindOne.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                findOne();
            }
        });

        MenuItem miCount = new MenuItem(findMenu, SWT.PUSH);
        miCount.setText("Run \"count(...)\"");
        miCount.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passing true also shows the count in a message box, unlike the status bar
                // button.
                getDocCount(true);
            }
        });

        // The explain entry is added only when the caller asks for it.
        if (showExplainOption) {
            MenuItem miExplain = new MenuItem(findMenu, SWT.PUSH);
            miExplain.setText("Run \"explain(...)\"");
            miExplain.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    explainQuery();
                }
            });
        }

        final ToolBar toolBarFind = new ToolBar(qContainer, SWT.FLAT);
        toolBarFind.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        tbitMultiLine = new ToolItem(toolBarFind, SWT.PUSH);
        tbitMultiLine.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page-edit.png"));
        tbitMultiLine.setToolTipText("Open multi-line query editor");
        tbitMultiLine.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openQueryMultilineEditor();
            }
        });

        // A separator 10 wide whose control is a disabled, zero-size label, leaving a gap between
        // the editor button and the run button.
        final ToolItem tbitFeedbackSeparator = new ToolItem(toolBarFind, SWT.SEPARATOR);
        tbitFeedbackSeparator.setWidth(10);
        final Label dummyLabel = new Label(toolBarFind, SWT.NONE);
        dummyLabel.setEnabled(false);
        dummyLabel.setSize(0, 0);
        tbitFeedbackSeparator.setControl(dummyLabel);

        tbitFind = new ToolItem(toolBarFind, SWT.DROP_DOWN);
        tbitFind.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        tbitFind.setToolTipText("(Re-)Run query (" + (OperatingSystem.isMac() ? "\u2318R" : "Ctrl+R") + ")");
        tbitFind.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same drop-down handling as the history buttons: the arrow opens the run menu
                // below the item, and a plain click runs find from index 0.
                if (e.detail == SWT.ARROW) {
                    final Rectangle rect = tbitFind.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolBarFind.toDisplay(pt);
                    findMenu.setLocation(pt.x, pt.y);
                    findMenu.setVisible(true);
                }
                else {
                    startQuery(currPageSize, 0);
                }
            }
        });

        if (showQueryBuilder) {
            // The button goes into the third column that qContainer reserves when showQueryBuilder
            // is true.
            Button btnQueryBuilder = new Button(qContainer, SWT.PUSH);
            btnQueryBuilder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).create());
            btnQueryBuilder.setText("Query Builder");
            btnQueryBuilder.setToolTipText("Shows/hides the visual query builder (" + (OperatingSystem.isMac() ? "\u2318F" : "Ctrl+F") + ")");
            btnQueryBuilder.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    toggleQueryBuilder();
                }
            });
        }
    }

    /**
     * Opens the history search with no preset text; the overload below turns null into an empty
     * string.
     */
    public void showHistorySearchWindow() {
        showHistorySearchWindow(null);
    }

    /**
     * A fresh model is built for each popup, seeded with the given text.
     */
    public void showHistorySearchWindow(String queryText) {
        InteractiveSearchPopup.open(getShell(), new HistorySearchModel(this, StringHelpers.nullToEmpty(queryText)));
    }

    /**
     * Shows or hides the projection, sort, skip and limit rows. Showing creates the widgets only
     * if none exist, fills them from the caches and wires Enter to run the query. Hiding copies
     * each widget's text into its cache, disposes the widget and nulls the field, which is how
     * getters and setters know where the value lives. The viewer is laid out again at the end.
     */
    public void showProjectionSortSkipLimit(final boolean isVisible) {
        showProjectionSort = isVisible;
        if (showProjectionSort) {
            tbitProjSort.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_arrow_up.png"));
        }
        else {
            tbitProjSort.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_arrow_down.png"));
        }
        // When the rows already exist and isVisible is true, only the arrow image changes.
        if (isVisible && txtProjection == null) {
            // Widgets fill the four-column grid in creation order, so projection and sort share
            // one row and skip and limit the next, each as a label followed by its text box.
            lblProjection = new Label(searchBox, SWT.NONE);
            lblProjection.setText("Projection");
            txtProjection = createSingleLineText(searchBox);
            txtProjection.setText(queryFieldsCache);
            txtProjection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
            txtProjection.addFocusListener(focusAdapter);
            txtProjection.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        startQuery(currPageSize, 0);
                    }
                    else if (e.keyCode == SWT.ARROW_DOWN) {
                        showHistorySearchWindow(txtProjection.getText());
                    }
                }
            });

            txtProjection.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateBookmarkIcon(null);
                }
            });

            lblSort = new Label(searchBox, SWT.NONE);
            lblSort.setText("Sort");
            txtSort = createSingleLineText(searchBox);
            txtSort.setText(querySortCache);
            txtSort.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

            txtSort.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        startQuery(currPageSize, 0);
                    }
                    else if (e.keyCode == SWT.ARROW_DOWN) {
                        showHistorySearchWindow(txtSort.getText());
                    }
                }
            });

            txtSort.addFocusListener(focusAdapter);
            txtSort.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateBookmarkIcon(null);
                }
            });

            // On Mac the toolbar row gets a top margin of 5 once the rows are shown.
            if (OperatingSystem.isMac()) {
                // add additional space below query toolbar
                GridLayout gl = (GridLayout) toolbarRow.getLayout();
                gl.marginTop = 5;
            }

            lblSkip = new Label(searchBox, SWT.NONE);
            lblSkip.setText("Skip");
            lblSkip.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).indent(0, searchBoxVIndent).create());
            lblSkip.setToolTipText("Skip this number of documents");

            txtSkip = createSingleLineText(searchBox);

            txtSkip.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, searchBoxVIndent).create());
            txtSkip.setText(querySkipCache);
            txtSkip.setToolTipText("Skip this number of documents");

            // Leaving the box runs the overall-focus handling and then checks the text with
            // Validator.checkIntegerInput and 0; Enter runs the same check before starting the
            // query.
            txtSkip.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    gotOverallFocus();
                    Validator.checkIntegerInput(txtSkip, 0);
                }
            });

            txtSkip.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        Validator.checkIntegerInput(txtSkip, 0);
                        startQuery(currPageSize, 0);
                    }
                }
            });

            // NumberVerifier is attached as a verify listener to the skip box, and to the limit
            // box further down.
            txtSkip.addVerifyListener(new NumberVerifier());

            lblLimit = new Label(searchBox, SWT.NONE);
            lblLimit.setText("Limit");
            lblLimit.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).indent(0, searchBoxVIndent).create());
            lblLimit.setToolTipText("Number of documents to display");

            txtLimit = createSingleLineText(searchBox);

            txtLimit.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, searchBoxVIndent).create());
            txtLimit.setToolTipText("Maximum number of documents to retrieve");
            txtLimit.setText(queryLimitCache);

            txtLimit.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    gotOverallFocus();
                    Validator.checkIntegerInput(txtLimit, 0);
                }
            });

            txtLimit.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        Validator.checkIntegerInput(txtLimit, 0);
                        startQuery(currPageSize, 0);
                    }
                }
            });

            txtLimit.addVerifyListener(new NumberVerifier());

            // divider
            lblProjSortSep = new Label(searchBox, SWT.SEPARATOR | SWT.HORIZONTAL);
            // The separator spans all four columns and closes off the optional rows.
            lblProjSortSep.setLayoutData(DpiGridDataFactory.fillDefaults().span(4, 1).grab(true, false).indent(0, searchBoxVIndent).create());
        }
        else if (!isVisible) {
            if (lblProjection != null) {
                lblProjection.dispose();
                lblProjection = null;
            }
            if (txtProjection != null) {
                // Each text is saved into its cache before dispose, so hiding and showing again
                // keeps the values and the getters keep returning them meanwhile.
                queryFieldsCache = txtProjection.getText();
                txtProjection.dispose();
                txtProjection = null;
            }

            if (lblSort != null) {
                lblSort.dispose();
                lblSort = null;
            }
            if (txtSort != null) {
                querySortCache = txtSort.getText();
                txtSort.dispose();
                txtSort = null;
            }

            if (lblSkip != null) {
                lblSkip.dispose();
                lblSkip = null;
            }
            if (txtSkip != null) {
                querySkipCache = txtSkip.getText();
                txtSkip.dispose();
                txtSkip = null;
            }
            if (lblLimit != null) {
                lblLimit.dispose();
                lblLimit = null;
            }
            if (txtLimit != null) {
                queryLimitCache = txtLimit.getText();
                txtLimit.dispose();
                txtLimit = null;
            }
            if (lblProjSortSep != null) {
                lblProjSortSep.dispose();
                lblProjSortSep = null;
            }
            if (OperatingSystem.isMac()) {
            }
        }
        // Both flags true make the layout recompute sizes for all descendants, so added or removed
        // rows take effect.
        layout(true, true);
    }

    @Override
    protected void createNavigationBar(final Composite owner) {
        super.createNavigationBar(owner);

        // Adds a last-page button after the inherited navigation items, then fills toolBarSpace
        // with the document tools.
        tbitLastPage = new ToolItem(toolBar, SWT.PUSH);
        tbitLastPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
        tbitLastPage.setToolTipText("Show last page of results");
        tbitLastPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                skipToLastPage();
            }
        });

        createToolBar();
    }

    /**
     * Without a live cursor, the last page is built from the cache with start = max(0, lastIndex -
     * pageSize + 1); e.g. lastIndex 249 and page size 50 give 200, while lastIndex 10 gives 0.
     * With a live cursor the query is restarted with -1 as its start index.
     */
    private void skipToLastPage() {
        if (!hasLiveCursor()) {
            getPage(Math.max(0, pageCache.getLastIndex() - currPageSize + 1), currPageSize);
        }
        else {
            startQuery(currPageSize, -1);
        }
    }

    /**
     * Two columns: a vertical separator, then a toolbar of add, edit, update and remove buttons,
     * each of which first runs gotOverallFocus.
     */
    protected void createToolBar() {
        toolBarSpace.setLayout(Components.zeroMarginGridLayout(2));

        Label lblSep = new Label(toolBarSpace, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16).align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        ToolBar toolBar = new ToolBar(toolBarSpace, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        ToolItem tiAddDoc = new ToolItem(toolBar, SWT.PUSH);
        tiAddDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_add.png"));
        tiAddDoc.setToolTipText("Add Document (" + (OperatingSystem.isMac() ? "\u2318D" : "Ctrl+D") + ")");
        tiAddDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                addDocument();
            }

        });

        ToolItem tiEditDoc = new ToolItem(toolBar, SWT.PUSH);
        tiEditDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
        tiEditDoc.setToolTipText("Edit Document (" + (OperatingSystem.isMac() ? "\u2318J" : "Ctrl+J") + ")");
        tiEditDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                // When determineMenuOptions reports JSON editing as unavailable, the user is asked
                // to select a document and the edit is skipped.
                DocsView.MenuItemStates states = determineMenuOptions();
                if (!states.mnCollectionEditJSON) {
                    MessageDialog.openInformation(getShell(), "Edit", "Please select the specific document to edit.");
                    return;
                }
                editDocumentJson();
            }

        });

        ToolItem tiUpdate = new ToolItem(toolBar, SWT.PUSH);
        tiUpdate.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/update_tz.png"));
        tiUpdate.setToolTipText("Show update dialog (" + (OperatingSystem.isMac() ? "\u2318U" : "Ctrl+U") + ")");
        tiUpdate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                showUpdateDialog(false);
            }

        });

        ToolItem tiDelete = new ToolItem(toolBar, SWT.PUSH);
        tiDelete.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/remove_tz.png"));
        tiDelete.setToolTipText("Show remove dialog");
        tiDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                showRemoveDialog(false);
            }

        });
    }

    @Override
    public void addTableColumn() {
        // Column adding is blocked while the shown result came from a query with projection, as
        // recorded by showResult.
        if (hasProjection) {
            MessageDialog.openInformation(getShell(), "Add Column",
                    "You're currently viewing a result set with projection.\nAdding columns is currently not possible.");
            return;
        }
        super.addTableColumn();
    }

    @Override
    protected String getCurrentQuery() {
        // Returns the box text, which after the multi-line editor is the compacted form rather
        // than queryJson.
        return txtQueryBase.getText();
    }

    /**
     * Opens the JSON editor on the formatted query and, on OK, runs the edited query from the
     * first page.
     */
    protected void openQueryMultilineEditor() {
        JsonDocEditorDialog editor = new JsonDocEditorDialog(getShell(), this, 1);
        editor.setTitle("Query JSON Editor");
        editor.setOkTitle("Find");
        editor.setContent(getQueryJson());
        int res = editor.open();
        if (res == IDialogConstants.OK_ID) {
            // The order matters. setText fires the modify listener, which overwrites queryJson
            // with the compacted text and clears the flag, so queryJson and the flag are set
            // afterwards to keep the editor's layout. The pattern removes every CR and LF, e.g.
            // "{\n  a: 1\n}" becomes "{  a: 1}".
            txtQueryBase.setText(editor.getContent().replaceAll("(\\r|\\n|\\r\\n)+", ""));
            queryJson = editor.getContent();
            queryJsonHasUserFormatting = true;
            startQuery(currPageSize, 0);
        }
    }

    // lazy reformat of the query JSON
    @Override
    protected String getQueryJson() {
        // Formats at most once per change: the flag stops repeated calls from reformatting, and
        // the modify listener resets it on the next edit.
        if (!queryJsonHasUserFormatting) {
            queryJson = JsonFormattingStrategy.quickFormat(queryJson);
            queryJsonHasUserFormatting = true;
        }
        return queryJson;
    }

    @Override
    protected void handleJsonParseException(JsonParseException ex) {
        // The error code picks the field to report: 0 the query box, 1 projection and 2 sort, as
        // their messages say; any other code shows nothing. For the query box, the caret moves to
        // the error position when that is not negative.
        switch (ex.getErrCode()) {
            case 0:
                MessageDialog.openInformation(getShell(), "Parse Error",
                        "Invalid search criteria: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
                txtQueryBase.setFocus();
                if (ex.getErrPos() >= 0) {
                    txtQueryBase.setSelection(ex.getErrPos(), ex.getErrPos());
                    txtQueryBase.setTopIndex(ex.getErrPos());
                }
                break;
            case 1:
                MessageDialog.openInformation(getShell(), "Parse Error",
                        "Invalid projection: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
                // Projection and sort rows may be hidden, in which case only the message appears.
                if (txtProjection != null) {
                    txtProjection.setFocus();
                    if (ex.getErrPos() >= 0) {
                        txtProjection.setSelection(ex.getErrPos(), ex.getErrPos());
                        txtProjection.setTopIndex(ex.getErrPos());
                    }
                }
                break;
            case 2:
                MessageDialog.openInformation(getShell(), "Parse Error",
                        "Invalid sort options: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
                if (txtSort != null) {
                    txtSort.setFocus();
                    if (ex.getErrPos() >= 0) {
                        txtSort.setSelection(ex.getErrPos(), ex.getErrPos());
                        txtSort.setTopIndex(ex.getErrPos());
                    }
                }
                break;
        }
    }

    /**
     * Returns the widget text while the row is shown, otherwise the cached value; getSort follows
     * the same rule.
     */
    protected String getProjection() {
        if (txtProjection != null)
            return txtProjection.getText();
        else
            return queryFieldsCache;
    }

    protected String getSort() {
        if (txtSort != null)
            return txtSort.getText();
        else
            return querySortCache;
    }

    public int getSkip() {
        // Blank or non-numeric text yields 0 through NumberUtils.toInt, e.g. "" gives 0 and "25"
        // gives 25.
        return NumberUtils.toInt(txtSkip == null ? querySkipCache : txtSkip.getText(), 0);
    }

    public int getLimit() {
        return NumberUtils.toInt(txtLimit == null ? queryLimitCache : txtLimit.getText(), 0);
    }

    @Override
    public void enableNavigation(boolean enabled) {
        // Locks or unlocks the query fields and tool items together with the inherited navigation.
        // Each one is checked for null or disposal because the optional rows, the history toolbar
        // and the counter may not exist.
        super.enableNavigation(enabled);

        if (!SwtUtils.isNullOrDisposed(txtQueryBase)) txtQueryBase.setEditable(enabled);
        if (!SwtUtils.isNullOrDisposed(txtProjection)) txtProjection.setEditable(enabled);
        if (!SwtUtils.isNullOrDisposed(txtSort)) txtSort.setEditable(enabled);
        if (!SwtUtils.isNullOrDisposed(txtSkip)) txtSkip.setEditable(enabled);
        if (!SwtUtils.isNullOrDisposed(txtLimit)) txtLimit.setEditable(enabled);

        if (!SwtUtils.isNullOrDisposed(tbitFind)) tbitFind.setEnabled(enabled);
        if (!SwtUtils.isNullOrDisposed(tbitMultiLine)) tbitMultiLine.setEnabled(enabled);
        if (!SwtUtils.isNullOrDisposed(tbitBookmark)) tbitBookmark.setEnabled(enabled);

        // The last-page button stays disabled at the end of results, even when navigation is
        // enabled.
        if (!SwtUtils.isNullOrDisposed(tbitLastPage)) tbitLastPage.setEnabled(enabled && !isEOF());

        if (!SwtUtils.isNullOrDisposed(tbitCounter)) tbitCounter.setEnabled(enabled);
    }

    @Override
    protected void createCustomBottomStatusBarControls() {

        GridLayout gl = (GridLayout) bottomStatusBar.getLayout();
        // Three columns are added for the three children created below: a separator, the counter
        // container and another separator.
        gl.numColumns += 3;
        Label lblSep = new Label(bottomStatusBar, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());

        Composite counterContainer = new Composite(bottomStatusBar, SWT.NONE);
        counterContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        counterContainer.setLayout(Components.zeroMarginGridLayout(2));

        ToolBar counterBar = new ToolBar(counterContainer, SWT.FLAT | SWT.RIGHT);
        counterBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false, false).create());

        tbitCounter = new ToolItem(counterBar, SWT.PUSH);
        tbitCounter.setImage(ImageSource.getImage("/t3/utils/fc/16x16/docs_count_was_page_number.png"));
        // The default label is stored on the item so clearCounter can restore it later.
        tbitCounter.setData("default_text", "Count Documents");
        tbitCounter.setText(tbitCounter.getData("default_text").toString());
        tbitCounter.setToolTipText("Count documents matching current query");
        tbitCounter.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passing false counts for the status bar only, without a message box.
                getDocCount(false);
            }
        });

        Menu menuCounter = new Menu(counterBar);
        counterBar.setMenu(menuCounter);
        addMenuToCounter(menuCounter);

        lblSep = new Label(bottomStatusBar, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
    }

    /**
     * Adds the copy entry, enabled only while a count is held.
     */
    protected void addMenuToCounter(Menu menu) {
        copyCountItem = new AccMenuItem(menu, SWT.NONE);
        copyCountItem.setText("Copy Value To Clipboard");
        copyCountItem.setEnabled(docCount != null);
        copyCountItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    final TextTransfer textTransfer = TextTransfer.getInstance();
                    final Clipboard cb = new Clipboard(getDisplay());
                    // Copies the plain number from docCount without the grouping used in the
                    // label, e.g. 1234567 rather than "1,234,567". The clipboard is disposed after
                    // use, and any failure is only logged.
                    cb.setContents(new Object[] { docCount.toString() }, new Transfer[] { textTransfer });
                    cb.dispose();
                }
                catch (Throwable t) {
                    Logger.error(t, "Failed to copy value to clipbpard.");
                }
            }
        });
    }

    /**
     * Restores the default label, drops docCount and disables copying; startQuery calls it first
     * because the old count no longer applies.
     */
    protected void clearCounter() {
        tbitCounter.setText(tbitCounter.getData("default_text").toString());
        bottomStatusBar.layout(true, true);
        docCount = null;
        copyCountItem.setEnabled(false);
    }

    protected void updateCounter(long count) {
        docCount = Long.valueOf(count);
        // Uses US grouping, e.g. 1234567 formats as "1,234,567", followed by the result of
        // StringHelpers.pluralise for "document" and the count.
        tbitCounter.setText(String.format("%s %s", NumberFormat.getNumberInstance(Locale.US).format(count), StringHelpers.pluralise("document", count)));
        copyCountItem.setEnabled(true);
        bottomStatusBar.layout(true, true);
    }

    @Override
    protected int displayCachedPage(int pageStartIndex, int pageSize) {
        int res = super.displayCachedPage(pageStartIndex, pageSize);
        // Once a cached page is shown, the last-page button is enabled only when not at EOF.
        if (!SwtUtils.isNullOrDisposed(tbitLastPage)) tbitLastPage.setEnabled(!isEOF());
        return res;
    }

    @Override
    public void refresh() {
        // A disposed viewer ignores refresh.
        if (isDisposed())
            return;
        // A changed query restarts at the first page instead of reloading the current one.
        if (StringHelpers.compare(queryJson, lastRunQueryJson) != 0) {
            Logger.debug("Query JSON has changed, resetting page index");
            startQuery(currPageSize, 0);
        }
        else {
            super.refresh();
        }
    }

    @Override
    public void startQuery(int nDocsToLoad, int initialPageStartIndex) {
        // Refuses to start while another operation runs.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // The counter is reset first so an old count never sits beside new results; this happens
        // even if parsing fails below.
        clearCounter();

        try {
            // startNewQuery can throw JsonParseException for a bad query, projection or sort. In
            // that case lastRunQueryJson keeps its old value, navigation stays unlocked and no
            // status is shown.
            currentTaskId = docsViewController.startNewQuery(connection, database, collection, this, queryJson, getProjection(), getSort(), getSkip(), getLimit(),
                    nDocsToLoad, initialPageStartIndex);
            lastRunQueryJson = queryJson;

            clearPreviousQuery();
            enableNavigation(false);
            // History is recorded only when the history toolbar exists, and the entry is committed
            // at once.
            if (toolbarHistory != null) {
                grabCurrentQuery().addToHistory();
                PreviousQuery.commitHistory();
            }
        }
        catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }
        catch (Exception ex) {
            MessageDialog.openInformation(getShell(), "Run Query", ex.getMessage());
            return;
        }

        // The status display and cancel flags are set only after a successful start.
        showOperationStatus("Running query", false, false);

        isCancelableOp = true;
        isShowCancelWarning = true;
    }

    @Override
    public void retrievePage(int pageStartIndex, int pageSize) {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // A fully cached page is displayed without touching the database.
        if (pageCache.hasFullPage(pageStartIndex, pageSize)) {
            displayCachedPage(pageStartIndex, pageSize);
            return;
        }

        if (pageCache.getStartingIndex() > pageStartIndex) {
            // go back behind cache start
            startQuery(pageSize, pageStartIndex);
        }
        else if (pageCache.getLastIndex() + 1 < getCurrentCursorIndex()) {
            // double check - we should have found it in the cache in this case!
            startQuery(pageSize, pageStartIndex);
        }
        else if (isCursorExhausted()) {
            // this will show back what it can, there's no possibility to get a page further
            displayCachedPage(pageStartIndex, pageSize);
        }

        else if (!hasLiveCursor()) {
            startQuery(pageSize, pageStartIndex);
        }
        else {
            // Reads only the documents the cache lacks from the live cursor; e.g. start 100, page
            // size 50 and 20 missing give the arguments 100, 130 and 20. A negative task id means
            // no read started, so navigation is unlocked again and no status is shown.
            int nDocsToRead = pageCache.getNumberOfMissingDocs(pageStartIndex, pageSize);

            enableNavigation(false);
            int taskId = docsViewController.retrieveNextPage(connection, database, collection, result.getCursor(), pageStartIndex,
                    pageStartIndex + pageSize - nDocsToRead, nDocsToRead, this);
            if (taskId < 0) {
                enableNavigation(true);
                return;
            }
            currentTaskId = taskId;
            showOperationStatus("Reading documents", false, false);
            isCancelableOp = true;
            isShowCancelWarning = true;
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        // The task id check applies only to non-null results; a null result goes to the inherited
        // handling and clears hasProjection.
        if (isDisposed())
            return;

        // ignore possible late callbacks from cancelled queries
        if (result != null && result.getTaskId() != currentTaskId) {
            Logger.debug("Discarding cancelled result for " + result.getTaskId());
            return;
        }

        // Explain results bypass the document view: the connection is attached and the result goes
        // to the controller.
        if (result != null && result.getType() == QueryResult.Type.EXPLAIN_RESULT) {
            result.setConnection(connection);

            // show explain in separate window
            controller.showExplainResult(result);
            return;
        }

        super.showResult(result, displayDocsCount);

        if (result != null) {
            // Recorded after display so addTableColumn can consult it.
            this.hasProjection = result.hasProjection();
        }
        else {
            this.hasProjection = false;
        }
    }

    @Override
    public void operationDone() {
        if (isDisposed())
            return;

        super.operationDone();

        // After an operation that modified data, a non-trivial query gets a status warning and the
        // progress and cancel controls collapse to zero width. The pattern matches text made only
        // of whitespace, opening braces and then closing braces, e.g. "{}", "{ }" or "{{}}", which
        // skip the warning, while "{a: 1}" triggers it.
        if (txtQueryBase != null) {
            String q = queryJson.trim();
            if (isDataModified && !q.isEmpty() && !q.matches("(\\s*\\{*\\s*)*\\s*(\\s*\\}*\\s*)*")) {
                lblStatus.setText("Shown documents may no longer match search criteria");
                GridData gridData = (GridData) progressContainer.getLayoutData();
                gridData.widthHint = 0;
                progressContainer.setLayoutData(gridData);

                gridData = (GridData) cancel.getLayoutData();
                gridData.widthHint = 0;
                cancel.setLayoutData(gridData);

                bottomStatusBar.layout(true);
            }
        }
    }

    protected SchemaScanner getSchemaScanner() {
        return null;
    }

    /**
     * Builds a shell-style find command from the box text, projection and sort. E.g. collection
     * users, query {a: 1}, projection {name: 1} and sort {age: -1} give db.users.find({a: 1},
     * {name: 1}).sort({age: -1}). A name rejected by isValidJavaScriptVariableName is written as
     * db['name'], and projection or sort is left out when isEmptyJson holds for it.
     */
    protected String buildCurrentQueryCommand() {
        String q = getCurrentQuery();
        String p = getProjection();
        String s = getSort();
        StringBuilder query = new StringBuilder("db");
        if (JavaScript.isValidJavaScriptVariableName(collection)) {
            query.append('.');
            query.append(collection);
        }
        else {
            query.append("['");
            query.append(collection);
            query.append("']");
        }

        query.append(".find(");
        query.append(q);
        if (JavaScript.isEmptyJson(p)) {
            query.append(')');
        }
        else {
            query.append(String.format(", %s)", p));
        }
        if (!JavaScript.isEmptyJson(s)) {
            query.append(String.format(".sort(%s)", s));
        }
        return query.toString();
    }

    /**
     * Returns false when the view is not ready, the wizard is cancelled, an operation is running,
     * no documents are selected for a selected-docs export or parsing fails.
     */
    public boolean exportDocuments() {
        if (!docsView.isReady())
            return false;

        // The result is supplied through a lambda, so the wizard reads the viewer's result field
        // when it calls it.
        ExportWizard wizard = new ExportWizard(controller.getConnectionManager(), controller.getSchemaScanner(), connection, database, collection, () -> result);
        wizard.setLimit(getLimit());
        wizard.setSkip(getSkip());
        if (result != null) {
            wizard.setSampleDocs(result.getDocsContainer().getDocuments());
        }
        wizard.setQuery(buildCurrentQueryCommand());
        // More than one selected document makes the wizard preselect the selected-docs source.
        if (docsView.getSelectionCount() > 1) {
            wizard.setPreselectSelectedDocs(true);
        }

        WizardDialog dlg = new ExportWizardDialog(getShell(), wizard);
        dlg.setPageSize(SwtUtils.logical2PhysicalX(700), SwtUtils.logical2PhysicalY(300));
        int res = dlg.open();
        if (res != Window.OK) {
            return false;
        }

        // Busy is checked after the wizard closes, just before any export starts.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return false;
        }

        ExportOptions options = wizard.getOptions();
        ExportSource source = wizard.getExportSource();
        // The wizard's skip and limit, seeded above from the viewer, are what current-result
        // exports use.
        int skip = wizard.getSkip();
        int limit = wizard.getLimit();
        Logger.debug(skip + " " + limit);

        if (options.getTarget() == ExportContainer.FILE) {
            ExportOptions.FileOptions fileOptions = options.getFileOptions();
            try {
                // Entire-collection exports pass an empty query, projection and sort with skip and
                // limit 0; current-result exports pass queryJson, projection, sort and the
                // wizard's skip and limit. Every branch registers the returned task id on its
                // callbacks.
                if (source == ExportSource.ENTIRE_COLLECTION) {
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("Target: %s", fileOptions.filePath));
                    int taskId = docsViewController.exportDocumentsToFile(
                            connection, database, collection, callbacks,
                            fileOptions.filePath, fileOptions.format, fileOptions.formatOptions,
                            "", "", "", 0, 0);
                    callbacks.setTaskId(taskId);
                    return true;
                }
                else if (source == ExportSource.CURRENT_RESULT) {
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("-> result from: %s, %s", queryJson, getProjection()),
                            String.format("Target: %s", fileOptions.filePath));
                    int taskId = docsViewController.exportDocumentsToFile(
                            connection, database, collection, callbacks,
                            fileOptions.filePath, fileOptions.format, fileOptions.formatOptions,
                            queryJson, getProjection(), getSort(), skip, limit);
                    callbacks.setTaskId(taskId);
                    return true;
                }
                else if (source == ExportSource.SELECTED_DOCS) {
                    // obtain all selected docs
                    List<Field> selFields = docsView.getSelectedFields();
                    // With nothing selected, nothing is exported and the method returns false.
                    if (selFields == null || selFields.size() < 1)
                        return false;
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            "-> selected documents only",
                            String.format("Target: %s", fileOptions.filePath));
                    int taskId = docsViewController.exportSelectedDocumentsToFile(
                            selFields, callbacks,
                            fileOptions.filePath, fileOptions.format, fileOptions.formatOptions);
                    callbacks.setTaskId(taskId);
                    return true;
                }
            }
            catch (JsonParseException ex) {
                handleJsonParseException(ex);
                return false;
            }
        }
        else if (options.getTarget() == ExportContainer.COLLECTION) {
            ExportOptions.CollectionOptions collectionOptions = options.getCollectionOptions();
            try {
                // The same three sources for a collection target, which adds the wizard's target
                // connection, database, collection and duplicate-id policy.
                if (source == ExportSource.ENTIRE_COLLECTION) {
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("Target: %s.%s @ %s", collectionOptions.targetDatabase, collectionOptions.targetCollection,
                                    wizard.getTargetConnection().getConnectionInfo().toShortString()));
                    int taskId = docsViewController.exportDocumentsToCollection(connection, database, collection, callbacks,
                            "", "", "", 0, 0,
                            wizard.getTargetConnection(), collectionOptions.targetDatabase, collectionOptions.targetCollection,
                            true, collectionOptions.duplicateIdPolicy, controller.getConnectionManager(), false);
                    callbacks.setTaskId(taskId);
                    return true;
                }
                else if (source == ExportSource.CURRENT_RESULT) {
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("-> result from: %s, %s", queryJson, getProjection()),
                            String.format("Target: %s.%s @ %s", collectionOptions.targetDatabase, collectionOptions.targetCollection,
                                    wizard.getTargetConnection().getConnectionInfo().toShortString()));
                    int taskId = docsViewController.exportDocumentsToCollection(connection, database, collection, callbacks,
                            queryJson, getProjection(), getSort(), skip, limit,
                            wizard.getTargetConnection(), collectionOptions.targetDatabase, collectionOptions.targetCollection,
                            true, collectionOptions.duplicateIdPolicy, controller.getConnectionManager(), false);
                    callbacks.setTaskId(taskId);
                    return true;
                }
                else if (source == ExportSource.SELECTED_DOCS) {
                    // obtain all selected docs
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1)
                        return false;
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            "-> selected documents only",
                            String.format("Target: %s.%s @ %s", collectionOptions.targetDatabase, collectionOptions.targetCollection,
                                    wizard.getTargetConnection().getConnectionInfo().toShortString()));
                    int taskId = docsViewController.exportSelectedDocumentsToCollection(
                            selFields, callbacks,
                            wizard.getTargetConnection(), collectionOptions.targetDatabase, collectionOptions.targetCollection,
                            collectionOptions.duplicateIdPolicy, controller.getConnectionManager());
                    callbacks.setTaskId(taskId);
                    return true;
                }
            }
            catch (JsonParseException ex) {
                handleJsonParseException(ex);
                return false;
            }
        }
        else if (options.getTarget() == ExportContainer.CLIPBOARD) {
            ExportOptions.ClipboardOptions clipboardOptions = options.getClipboardOptions();
            try {
                // The same three sources for the clipboard, with the shell passed to the
                // controller.
                if (source == ExportSource.ENTIRE_COLLECTION) {
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            "Target: clipboard");
                    int taskId = docsViewController.exportDocumentsToClipboard(
                            connection, database, collection, callbacks,
                            clipboardOptions.format, clipboardOptions.formatOptions,
                            "", "", "", 0, 0, getShell());
                    callbacks.setTaskId(taskId);
                    return true;
                }
                else if (source == ExportSource.CURRENT_RESULT) {
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("-> result from: %s, %s", queryJson, getProjection()),
                            "Target: clipboard");
                    int taskId = docsViewController.exportDocumentsToClipboard(connection, database, collection, callbacks,
                            clipboardOptions.format, clipboardOptions.formatOptions,
                            queryJson, getProjection(), getSort(), skip, limit, getShell());
                    callbacks.setTaskId(taskId);
                    return true;
                }
                else if (source == ExportSource.SELECTED_DOCS) {
                    // obtain all selected docs
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1)
                        return false;
                    DocsViewControllerCallback callbacks = createBackgroundOperation(null, null, null, false, "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            "-> selected documents only",
                            "Target: clipboard");
                    int taskId = docsViewController.exportSelectedDocumentsToClipboard(callbacks,
                            selFields, clipboardOptions.format, clipboardOptions.formatOptions,
                            true, getShell());
                    callbacks.setTaskId(taskId);
                    return false;
                }
            }
            catch (JsonParseException ex) {
                handleJsonParseException(ex);
                return false;
            }
        }

        // Reached when the target or source matched none of the branches above.
        return true;
    }

    public void setQueryBase(String json) {
        // Fires the modify listener, so queryJson updates and the current bookmark is cleared.
        txtQueryBase.setText(json);
    }

    public void setQuerySort(String json) {
        if (txtSort != null)
            txtSort.setText(json);
        else
            querySortCache = json;
    }

    public void setQueryLimit(int number) {
        // Zero and negatives become an empty field, e.g. 0 gives "" and 25 gives "25"; getLimit
        // turns "" back into 0. setQuerySkip below does the same.
        String strNum = number > 0 ? Integer.toString(number) : "";
        if (txtLimit != null)
            txtLimit.setText(strNum);
        else
            queryLimitCache = strNum;
    }

    public void setQuerySkip(int number) {
        String strNum = number > 0 ? Integer.toString(number) : "";
        if (txtSkip != null)
            txtSkip.setText(strNum);
        else
            querySkipCache = strNum;
    }

    public void setQueryFields(String json) {
        // Writes to the shown box, or to the cache while the row is hidden.
        if (txtProjection != null)
            txtProjection.setText(json);
        else
            queryFieldsCache = json;
    }

    // --------------------------------------------------------------------------------
    // Search
    // --------------------------------------------------------------------------------

    protected void findOne() {
        // Works like startQuery but goes through retrieveOne with only the query and projection;
        // it neither clears the counter nor locks navigation.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        try {
            currentTaskId = docsViewController.retrieveOne(connection, database, collection, this, queryJson, getProjection());
            lastRunQueryJson = queryJson;

            clearPreviousQuery();
            if (toolbarHistory != null) {
                PreviousQuery thisQuery = grabCurrentQuery();
                thisQuery.addToHistory();
                PreviousQuery.commitHistory();
            }
        }
        catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        showOperationStatus("Reading document", true, false);

        isCancelableOp = true;
        isShowCancelWarning = true;
    }

    /**
     * Snapshot of the current fields. The query comes from queryJson, so it may carry editor
     * formatting, and skip and limit are parsed, so blanks give 0.
     */
    protected PreviousQuery grabCurrentQuery() {
        PreviousQuery thisQuery = new PreviousQuery();
        thisQuery.database = database;
        thisQuery.collection = collection;
        thisQuery.query = this.queryJson;
        thisQuery.projection = getProjection();
        thisQuery.sort = getSort();
        thisQuery.limit = getLimit();
        thisQuery.skip = getSkip();
        return thisQuery;
    }

    /**
     * Counts the current query with skip and limit. The callback ignores a disposed viewer and
     * stale task ids, then updates or clears the counter depending on whether errMsg is empty. It
     * shows a message box only when showMessageBox is true and ends with operationDone in both
     * cases.
     */
    protected void getDocCount(final boolean showMessageBox) {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        try {
            currentTaskId = docsViewController.getDocumentCount(connection, database, collection, this, queryJson, getSkip(), getLimit(), (taskId, count, errMsg) -> {
                if (isDisposed())
                    return;

                // ignore possible late callbacks from cancelled queries
                if (taskId.intValue() != currentTaskId) {
                    Logger.debug("Discarding cancelled count result for " + taskId);
                    return;
                }

                if (errMsg.isEmpty()) {
                    updateCounter(count);
                    if (showMessageBox) {
                        showCountMessage(count);
                    }
                }
                else {
                    showErrorMessage("Document Count", "Couldn't determine document count:\n\n" + errMsg);
                    clearCounter();
                }

                operationDone();
            });
        }
        catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        showOperationStatus("Counting documents", true, false);

        isCancelableOp = true;
        isShowCancelWarning = true;
    }

    protected void explainQuery() {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // Yes (0) uses the viewer's skip and limit, No (1) uses 0 for both, and any other result
        // cancels.
        int res = MessageDialogs.openDialog(getShell(), "Explain Query", "Apply skip and limit to explain() ?", MessageDialog.QUESTION,
                "Yes", "No", "Cancel", true);

        int skip, limit;
        if (res == 0) {
            skip = getSkip();
            limit = getLimit();
        }
        else if (res == 1) {
            skip = 0;
            limit = 0;
        }
        else {
            return;
        }

        try {
            currentTaskId = docsViewController.explain(connection, database, collection, this, queryJson, getProjection(), getSort(), skip, limit);
        }
        catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        showOperationStatus("Gathering query information", true, false);
        isCancelableOp = true;
        isShowCancelWarning = true;
    }

    private void copyQueryToClipboard() {
        // Copies the same text the copy button and the export wizard get; failures are only
        // logged.
        String query = buildCurrentQueryCommand();
        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            Clipboard cb = new Clipboard(getDisplay());
            cb.setContents(new Object[] { query }, new Transfer[] { textTransfer });
            cb.dispose();
        }
        catch (Throwable t) {
            Logger.error(t, "Failed to copy query to clipboard");
        }
    }

    private static Text createSingleLineText(Composite parent) {
        Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
        // keep entered text on a single line: drop CR, turn LF into a space
        text.addListener(25, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // E.g. "a\r\nb" becomes "a b": the CR is dropped and the LF turns into a space, so
                // the result is never longer than the input.
                StringBuilder buffer = new StringBuilder(event.text.length());
                for (int i = 0; i < event.text.length(); ++i) {
                    char chr = event.text.charAt(i);
                    if (chr != '\r') // ignore CR
                    {
                        buffer.append(chr == '\n' ? ' ' : chr);
                    }
                }
                event.text = buffer.toString();
            }
        });
        return text;
    }
}
