package t3.utils.docsview;

import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.Connected;
import t3.utils.DBValueConverter;
import t3.utils.Daemon3TThread;
import t3.utils.HandlesFocus;
import t3.utils.QueryResult;
import t3.utils.Refreshable;
import t3.utils.SerializationOption;
import t3.utils.StringHelpers;
import t3.utils.Triple;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connman.Connection;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.updatedialogs.AddDocDialog;
import t3.utils.docsview.updatedialogs.AddElementDialog;
import t3.utils.docsview.updatedialogs.AddKeyValueDialog;
import t3.utils.docsview.updatedialogs.EditValueDialog;
import t3.utils.docsview.updatedialogs.RemoveDialog;
import t3.utils.docsview.updatedialogs.RenameKeyDialog;
import t3.utils.docsview.updatedialogs.UpdateDialog;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.DurationWidget;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonDocEditorDialog;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.syncview.SyncViewContainer;

/**
 * The panel acts as its own controller callback, as the action handler for its views, and as the
 * JSON validation callback that the JSON editor dialogs receive. Connected exposes the connection,
 * database and collection used in every controller call. Refreshable's refresh re-runs startQuery
 * for the page currently shown. Hooks such as startQuery, cancelTask, followReference,
 * getCurrentQuery and toggleQueryBuilder do nothing in this class.
 */
public abstract class DocsViewContainer extends Composite implements DocsViewControllerCallback, DocsView.ActionHandler, JsonValidationCallback, Connected, Refreshable
                                                                        , HandlesFocus
{
    /**
     * The declaration order matches the item order of comboViewType: index 0 is TREE, 1 is TABLE
     * and 2 is JSON. getComboSelectedView and setComboSelectedView depend on that mapping.
     */
    public static enum Views
    {
        TREE,
        TABLE,
        JSON
    }

    // connection details
    protected Connection connection;
    protected String database;
    protected String collection;

    // query result
    protected QueryResult result = null;

    // status display
    protected Label lblStatus;
    protected DurationWidget durationWidget;                // displays query duration
    protected Duration duration;                            // query duration
    protected Composite progressContainer;
    /**
     * SWT fixes a widget's style when it is created, so moving between a determinate and an
     * indeterminate bar means disposing this bar and creating a new one. displayStatus and
     * updateProgress do that. The field stays null until the first status is shown and again after
     * operationDone.
     */
    protected ProgressBar progressBar = null;
    /**
     * Hidden until displayStatus shows it and hidden again by operationDone. Its button runs
     * cancelTask only while isCancelableOp is true.
     */
    protected ToolBar cancel;
    protected Composite bottomStatusBar;

    // the main views
    protected DocsView docsView;
    protected DocsViewController docsViewController;

    // background operations
    protected BackgroundOperation currBackgroundOp = null;
    /**
     * Holds the id of the running background task, or -1 when none runs. showResult drops any
     * result whose task id differs, so results from cancelled or replaced tasks never reach the
     * view.
     */
    protected int currentTaskId = -1;
    /**
     * When this is null, createBackgroundOperation returns the panel itself, and controller
     * callbacks come here directly instead of through a tracked operation.
     */
    protected BackgroundOperationController backgroundOperationController = null;

    // icons
    protected Image iconBlank16x16 = null;
    protected Image iconCopy16x16 = null;
    protected Image iconCopyMultiple16x16 = null;
    protected Image iconPaste16x16 = null;
    protected Image iconFind16x16 = null;
    protected Image iconCancel16x16 = null;

    // navigation bar and view options
    protected Composite toolbarRow = null;
    protected Composite toolBarSpace = null;
    protected Combo comboViewType = null;
    private MenuItem miSortOrderAlphabetical;
    private MenuItem miSortOrderNatural;
    private MenuItem miShellFormat;
    private MenuItem miSimpleJsonFormat;
    private MenuItem miMongoExportFormat;

    // background operations
    protected boolean isCancelableOp = false;
    protected boolean isShowCancelWarning = false;

    // status display
    protected boolean isBusy = false;
    /**
     * Set when a page display or result count has written its own text into lblStatus.
     * operationDone then leaves that text in place instead of blanking the label.
     */
    protected boolean isStatusCleared = false;
    /**
     * The thread that waits before showing a status, if a delayed status is pending. A newer
     * showOperationStatus and operationDone both interrupt it.
     */
    protected Thread currDelayedStatusPresenter = null;
    /**
     * A counter for status requests. Each showOperationStatus and each operationDone raises it,
     * and displayStatus acts only when its own id still equals the counter, so a status that has
     * been replaced or finished is never drawn.
     */
    protected int currDelayedStatusId = 0;

    // data modification
    protected boolean isDataModified = false;

    // value converter
    protected DBValueConverter valueConverter;

    // focus handling
    protected FocusAdapter focusAdapter = new FocusAdapter()
    {
        @Override
        public void focusGained(FocusEvent e)
        {
            gotOverallFocus();
        }
    };

    // page navigation
    private ToolItem tbitFirstPage;
    private ToolItem tbitPrevPage;
    private ToolItem tbitNextPage;
    private Combo comboDocsPerPage;
    private Label lblPage;

    /**
     * Base text for the status label. updateProgress adds the counters to it, so "Importing" with
     * 37 of 150 done reads "Importing (37/150)".
     */
    protected String currStatusText = "";            // current status text in delayed status presentation

    /**
     * Caches documents from the result by their absolute position in the result set. Pages already
     * fetched are shown from here without a new query, and document refreshes and deletions are
     * applied here as well as in the view.
     */
    protected PageCache pageCache = new PageCache();
    /**
     * Documents inserted through addDocument while the current page is shown. They are not part of
     * the result set, so the page counts subtract them and getPage asks before leaving the page.
     */
    protected List<Document> addedDocuments = new ArrayList<>();
    /**
     * Zero-based position in the result set of the first document on the current page.
     * reindexDocuments numbers the documents from it.
     */
    protected int currPageStartIndex = 0;
    /**
     * Starts at the configured default. Later it changes through the page-size combo,
     * checkPageSize or setCurrPageSize.
     */
    protected int currPageSize = AppProperties.INSTANCE.getInitNumDocsInDocsView();
    protected ToolBar toolBar;

    /**
     * The cancel icon is loaded here rather than with the other icons because
     * createBottomStatusBar needs it, and a subclass may build the status bar without building the
     * navigation bar.
     */
    public DocsViewContainer(Composite parent, int style, final DBValueConverter valueConverter)
    {
        super(parent, style);

        iconCancel16x16 = ImageSource.getImage("/t3/utils/fc/16x16/cancel.png");

        this.valueConverter = valueConverter;

        // On disposal the panel detaches from the background controller and closes any open
        // cursor, so nothing keeps forwarding results to it or holding the cursor after the widget
        // is gone.
        addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                // The controller otherwise keeps this panel as its forwarding target and could
                // call into the disposed widget.
                if (backgroundOperationController != null)
                    backgroundOperationController.releaseCallbackForward(DocsViewContainer.this);

                // clearPreviousQuery also empties the cache and the added-documents list before
                // the cursor is closed. It runs only while a cursor is open.
                if (hasLiveCursor())
                    clearPreviousQuery();

                // help the garbage collector
                addedDocuments = null;
                // After this point the cache and added list are null. The callback methods check
                // isDisposed() before they touch them.
                pageCache = null;
            }
        });
    }

    protected void createNavigationBar(Composite owner)
    {
        createNavigationBar(owner, true);
    }


    /**
     * The row uses 8 grid columns for the page toolbar, separator, page-size combo, separator,
     * page label, stretching filler, view-type combo and options button, in that order of
     * creation. Adding a control to the row needs a matching change to numColumns.
     */
    protected void createNavigationBar(Composite owner, boolean isVisible)
    {
        // The extended margins leave room on the right, top and bottom of the row only.
        toolbarRow = new Composite(owner, SWT.NORMAL);
        toolbarRow.setLayout(
                DpiGridLayoutFactory.swtDefaults()
                    .numColumns(8)
                    .equalWidth(false)
                    .spacing(5, 0)
                    .margins(0, 0)
                    .extendedMargins(0, 5, 5, 5) // EXTENDED MARGIN
                    .create()
        );
        toolbarRow.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                    .align(SWT.FILL, SWT.CENTER)
                    .span(1, 1)
                    .grab(true, false)
                    .create()
        );

        // The first/previous/next buttons share one flat toolbar so they sit together in the first
        // grid column.
        toolBar = new ToolBar( toolbarRow, SWT.FLAT );
        toolBar.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.FILL, SWT.CENTER)
                        .grab(false, false)
                        .create()
        );

        tbitFirstPage = new ToolItem( toolBar, SWT.PUSH );
        tbitFirstPage.setImage( ImageSource.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png") );
        tbitFirstPage.setToolTipText( "Show first page of results" );
        tbitFirstPage.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Always jumps to position 0 with the current page size. getPage may still stop on
                // the added-documents prompt.
                getPage( 0, currPageSize );
            }
        });

        tbitPrevPage = new ToolItem( toolBar, SWT.PUSH );
        tbitPrevPage.setImage( ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png") );
        tbitPrevPage.setToolTipText( "Show previous page of results" );
        tbitPrevPage.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                pageBackward();
            }
        });

        tbitNextPage = new ToolItem( toolBar, SWT.PUSH );
        tbitNextPage.setImage( ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png") );
        tbitNextPage.setToolTipText( "Show next page of results" );
        tbitNextPage.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                pageForward();
            }
        });

        Label lblSep = new Label(toolbarRow, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(
                DpiGridDataFactory.fillDefaults()
                        .hint( 8, 16 )
                        .align( SWT.CENTER, SWT.CENTER )
                        .grab( false, false )
                        .create()
        );

        comboDocsPerPage = new Combo(toolbarRow, SWT.DROP_DOWN | SWT.FLAT);
        // The entries appear in the order of PageCache.availablePageSizes, so a combo index maps
        // straight back to an array index in the selection handler.
        for ( int sz : PageCache.availablePageSizes )
            comboDocsPerPage.add( "" + sz );
        // The combo's width hint is three text heights, which leaves room for a few digits.
        comboDocsPerPage.setLayoutData(
                DpiGridDataFactory.fillDefaults()
                        .align( SWT.FILL, SWT.CENTER)
                        .hint( 3 * comboDocsPerPage.getTextHeight(), -1 )
                        .create()
        );
        comboDocsPerPage.setText( "" + currPageSize );
        comboDocsPerPage.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // getSelectionIndex is -1 when the user typed text instead of picking an entry.
                // The page size then stays unchanged, and the page is still reloaded at the
                // current start.
                int selIndex = comboDocsPerPage.getSelectionIndex();
                if ( selIndex >= 0 )
                    currPageSize = PageCache.availablePageSizes[ selIndex ];
                getPage( currPageStartIndex, currPageSize );
            }
        });
        // Leaving the combo only checks and stores the typed size. The page shown is not reloaded
        // until Enter is pressed or a list entry is chosen.
        comboDocsPerPage.addFocusListener( new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                gotOverallFocus();
                currPageSize = checkPageSize();
            }
        } );
        comboDocsPerPage.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Enter applies a typed size. checkPageSize first turns bad input into a valid
                // number, then the page is reloaded from the current start with that size.
                if ( e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR )
                {
                    currPageSize = checkPageSize();
                    getPage( currPageStartIndex, currPageSize );
                }
            }
        } );
        comboDocsPerPage.setToolTipText( "Sets the number of documents to show per page" );

        lblSep = new Label(toolbarRow, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(
                DpiGridDataFactory.fillDefaults()
                        .hint( 8, 16 )
                        .align( SWT.CENTER, SWT.CENTER )
                        .grab( false, false )
                        .create()
        );

        lblPage = new Label(toolbarRow, SWT.NORMAL);
        lblPage.setLayoutData(
                DpiGridDataFactory.fillDefaults()
                        .align( SWT.FILL, SWT.CENTER )
                        .create()
        );

        // This filler takes all spare width, which pushes the view-type combo and options button
        // to the right end of the row. Its own one-column layout lets controls be placed inside
        // it.
        toolBarSpace = new Composite(toolbarRow, SWT.NORMAL);
        toolBarSpace.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.FILL, SWT.CENTER)
                        .span(1, 1)
                        .grab(true, false)
                        .create()
        );
        toolBarSpace.setLayout(Components.zeroMarginGridLayout(1));

        // Must come after toolbarRow exists, because the view-type combo and options button are
        // added to it as the last two columns.
        createViewOptions();

        // fillPopupMenu uses these images, so the navigation bar must be created before any popup
        // menu is filled.
        iconBlank16x16 = ImageSource.getImage("/t3/utils/blank-16x16.png");
        iconCopy16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
        iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png");
        iconPaste16x16 = ImageSource.getImage("/t3/utils/fc/16x16/paste.png");
        iconFind16x16 = ImageSource.getImage("/t3/utils/fc/16x16/find.png");

    }

    /**
     * The next page starts after the result documents actually shown, not after currPageSize
     * positions. With start 40, 22 documents in the view and 2 of them added by the user, the next
     * page starts at 60.
     */
    protected void pageForward()
    {
        getPage( currPageStartIndex + getNumberOfResultDocsOnPage(), currPageSize );
    }

    /**
     * Going back from the start does nothing. Otherwise the new start is clamped at 0: start 30
     * with size 20 gives 10, and start 10 with size 20 gives 0.
     */
    protected void pageBackward()
    {
        if ( currPageStartIndex == 0 )
            return;

        int pageStartIndex = Math.max( 0, currPageStartIndex - currPageSize );
        getPage( pageStartIndex, currPageSize );
    }


    /**
     * Reads the typed page size from the combo. Text that is not an integer returns the configured
     * default and leaves the text as typed. Values below 1 become 1 and are written back, so "0"
     * or "-5" both show and return 1. There is no upper limit.
     */
    protected int checkPageSize()
    {
        int val;

        try
        {
            val = Integer.parseInt( comboDocsPerPage.getText() );
        }
        catch ( NumberFormatException ex )
        {
            return AppProperties.INSTANCE.getInitNumDocsInDocsView();
        }

        if ( val < 1 )
        {
            comboDocsPerPage.setText( "" + ( val = 1 ) );
        }

        return val;
    }


    /**
     * Adds the view-type combo and the options button, which opens a settings menu with key-order
     * and JSON-format choices. The combo starts on the tree view; setViewSelection can later move
     * it to a stored default.
     */
    protected void createViewOptions()
    {
        comboViewType = new Combo( toolbarRow, SWT.DROP_DOWN | SWT.READ_ONLY );
        comboViewType.setItems( new String[] { "Tree View", "Table View", "JSON View" } );
        comboViewType.select( 0 );

        comboViewType.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();

                // Each activate method returns false and changes nothing while an operation is
                // running.
                switch ( getComboSelectedView() )
                {
                    case TREE:
                        activateTreeView();
                        break;

                    case TABLE:
                        activateTableView();
                        break;

                    case JSON:
                        activateJsonView();
                        break;
                }
            }
        });

        // The settings menu is a pop-up owned by the shell. Its items appear in the order the two
        // add methods create them: sort choices first, then a separator and the JSON formats.
        final Menu menuSettings = new Menu( getShell(), SWT.POP_UP );
        addFieldSortMenu( menuSettings );
        addJsonViewFormatMenu( menuSettings );

        // Each time the menu opens, the item states are set from the active view. Key ordering
        // applies only to the tree and table views, and the JSON formats apply only to the JSON
        // view.
        menuSettings.addMenuListener( new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                boolean isJsonActive = isJsonViewActive();
                miSortOrderAlphabetical.setEnabled( !isJsonActive );
                miSortOrderNatural.setEnabled( !isJsonActive );
                miShellFormat.setEnabled( isJsonActive );
                miSimpleJsonFormat.setEnabled( isJsonActive );
                miMongoExportFormat.setEnabled( isJsonActive );
            }
        });


        // The options button has its own toolbar so it can take its own grid column at the row's
        // right end.
        final ToolBar btnOptons = new ToolBar(toolbarRow, SWT.FLAT);
        btnOptons.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.CENTER, SWT.CENTER)
                        .span(1, 1)
                        .grab(false, true)
                        .create()
        );

        ToolItem itm = new ToolItem( btnOptons, SWT.PUSH );
        itm.setImage( ImageSource.getImage("/t3/utils/fc/16x16/cog_with_bullet_arrow_down_edited.png") );

        itm.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Returns without opening the menu when the item's data is the string "exited".
                // Nothing in this class sets that data.
                if ( "exited".equals( e.widget.getData() ) )
                    return;

                // The menu opens just below the button. The button's bounds are relative to
                // toolbarRow, so the bottom-left corner is turned into display coordinates: bounds
                // x=300, y=2, height 24 give point (300, 26) in the row, which is then mapped to
                // the screen.
                Rectangle rect = btnOptons.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolbarRow.toDisplay(pt);
                menuSettings.setLocation( pt.x, pt.y );
                menuSettings.setVisible( true );
            }
        } );
    }

    protected void addFieldSortMenu( Menu menu )
    {
        // The two radio items start from the stored preference. Each handler sets both selections
        // itself, applies the order to both the tree and the table view, and saves the preference
        // at once.
        miSortOrderAlphabetical = new AccMenuItem( menu, SWT.RADIO );
        miSortOrderAlphabetical.setText( "Show keys in alphabetical order" );

        miSortOrderNatural = new AccMenuItem( menu, SWT.RADIO );
        miSortOrderNatural.setText( "Show keys in natural order" );

        if ( AppProperties.INSTANCE.isKeysSortOrderAlpha() )
            miSortOrderAlphabetical.setSelection( true );
        else
            miSortOrderNatural.setSelection( true );

        // The tree sorts keys and the table orders its columns alphabetically. Both views change
        // together so they stay consistent when the user switches between them.
        miSortOrderAlphabetical.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                miSortOrderAlphabetical.setSelection( true );
                miSortOrderNatural.setSelection( false );
                docsView.getDocsTreeView().setSortKeys( true );
                docsView.getDocsTableView().setColsAlphabeticallyOrdered( true );
                AppProperties.INSTANCE.setKeysSortOrderAlpha( true );
                AppProperties.INSTANCE.save();
            }
        } );

        miSortOrderNatural.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                miSortOrderAlphabetical.setSelection( false );
                miSortOrderNatural.setSelection( true );
                docsView.getDocsTreeView().setSortKeys( false );
                docsView.getDocsTableView().setColsAlphabeticallyOrdered( false );
                AppProperties.INSTANCE.setKeysSortOrderAlpha( false );
                AppProperties.INSTANCE.save();
            }
        } );
    }

    /**
     * Three radio choices set how the JSON view renders documents. The separator divides them from
     * the key-order items added before.
     */
    protected void addJsonViewFormatMenu( Menu menu )
    {
        MenuItem sep = new MenuItem( menu, SWT.SEPARATOR );

        miShellFormat = new AccMenuItem( menu, SWT.RADIO );
        miShellFormat.setText( "JSON: Mongo Shell Format" );

        miSimpleJsonFormat = new AccMenuItem( menu, SWT.RADIO );
        miSimpleJsonFormat.setText( "JSON: Simple Format" );

        miMongoExportFormat = new AccMenuItem( menu, SWT.RADIO );
        miMongoExportFormat.setText( "JSON: Mongoexport Format" );

        // Any stored format other than the shell format or the simple multiline format selects the
        // mongoexport item, so an unexpected stored value still leaves one item checked.
        ExportFormat jsonViewFormat = AppProperties.INSTANCE.getJsonViewFormat();
        if ( jsonViewFormat == ExportFormat.JSON_MONGO_SHELL )
            miShellFormat.setSelection( true );
        else
        if ( jsonViewFormat == ExportFormat.JSON_SIMPLE_MULTILINE )
            miSimpleJsonFormat.setSelection( true );
        else
            miMongoExportFormat.setSelection( true );

        // Each format handler sets all three selections itself, then re-renders the current
        // container in the new format so the change shows at once, and saves the choice.
        miShellFormat.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                miShellFormat.setSelection( true );
                miSimpleJsonFormat.setSelection( false );
                miMongoExportFormat.setSelection( false );
                docsView.getDocsJsonView().setJsonFormat( ExportFormat.JSON_MONGO_SHELL );
                // Passing true to showDocuments redraws the documents already loaded with the new
                // format; no new query is run.
                docsView.getDocsJsonView().showDocuments( docsView.getDocsContainer(), true );
                AppProperties.INSTANCE.setJsonViewFormat( ExportFormat.JSON_MONGO_SHELL );
                AppProperties.INSTANCE.save();
            }
        });

        miSimpleJsonFormat.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                miShellFormat.setSelection( false );
                miSimpleJsonFormat.setSelection( true );
                miMongoExportFormat.setSelection( false );
                docsView.getDocsJsonView().setJsonFormat( ExportFormat.JSON_SIMPLE_MULTILINE );
                docsView.getDocsJsonView().showDocuments( docsView.getDocsContainer(), true );
                AppProperties.INSTANCE.setJsonViewFormat( ExportFormat.JSON_SIMPLE_MULTILINE );
                AppProperties.INSTANCE.save();
            }
        });

        miMongoExportFormat.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                miShellFormat.setSelection( false );
                miSimpleJsonFormat.setSelection( false );
                miMongoExportFormat.setSelection( true );
                docsView.getDocsJsonView().setJsonFormat( ExportFormat.JSON_MONGOEXPORT );
                docsView.getDocsJsonView().showDocuments( docsView.getDocsContainer(), true );
                AppProperties.INSTANCE.setJsonViewFormat( ExportFormat.JSON_MONGOEXPORT );
                AppProperties.INSTANCE.save();
            }
        });
    }


    /**
     * Only moves the combo to the stored default view. It does not activate that view in docsView,
     * so callers have to do that separately.
     */
    protected void setViewSelection( AppProperties.CollectionView view )
    {
        switch ( view )
        {
            case TREE_VIEW:
                comboViewType.select( 0 );
                break;

            case TABLE_VIEW:
                comboViewType.select( 1 );
                break;

            case JSON_VIEW:
                comboViewType.select( 2 );
                break;
        }
    }

    /**
     * Switches the main view to the tree. The default view is saved only when the tree was not
     * already active, which avoids writing preferences on repeated clicks. The combo is
     * synchronised in case the call came from a shortcut rather than the combo.
     */
    @Override
    public boolean activateTreeView()
    {
        if ( isBusy )
            return false;

        // Must be read before activateTreeView, because afterwards the tree is always active.
        boolean store = !docsView.isTreeViewActive();
        docsView.activateTreeView();
        setComboSelectedView( Views.TREE );
        if ( store )
        {
            AppProperties.INSTANCE.setDefaultCollectionView( AppProperties.CollectionView.TREE_VIEW );
            AppProperties.INSTANCE.save();
        }
        return true;
    }


    /**
     * Same pattern as activateTreeView for the table: refuses while busy, syncs the combo, and
     * saves the default only on an actual change.
     */
    @Override
    public boolean activateTableView()
    {
        if ( isBusy )
            return false;

        boolean store = !docsView.isTableViewActive();
        docsView.activateTableView();
        setComboSelectedView( Views.TABLE );
        if ( store )
        {
            AppProperties.INSTANCE.setDefaultCollectionView( AppProperties.CollectionView.TABLE_VIEW );
            AppProperties.INSTANCE.save();
        }
        return true;
    }


    /**
     * Same pattern for the JSON view: refused while busy, combo synced, default saved only when
     * the view changes.
     */
    @Override
    public boolean activateJsonView()
    {
        if ( isBusy )
            return false;

        boolean store = !docsView.isJsonViewActive();
        docsView.activateJsonView();
        setComboSelectedView( Views.JSON );
        if ( store )
        {
            AppProperties.INSTANCE.setDefaultCollectionView( AppProperties.CollectionView.JSON_VIEW );
            AppProperties.INSTANCE.save();
        }
        return true;
    }


    public boolean isTreeViewActive()
    {
        return docsView.isTreeViewActive();
    }

    public boolean isTableViewActive()
    {
        return docsView.isTableViewActive();
    }

    public boolean isJsonViewActive()
    {
        return docsView.isJsonViewActive();
    }


    /**
     * Even with enabled true, first and previous stay disabled on the first page and next stays
     * disabled at the end of the results. Each widget is checked for null or disposal because a
     * subclass may never create the navigation bar.
     */
    public void enableNavigation( boolean enabled )
    {
        if ( ! SwtUtils.isNullOrDisposed( tbitFirstPage ) )
            tbitFirstPage.setEnabled( enabled && currPageStartIndex > 0 );

        if ( ! SwtUtils.isNullOrDisposed( tbitPrevPage ) )
            tbitPrevPage.setEnabled( enabled && currPageStartIndex > 0 );

        if ( ! SwtUtils.isNullOrDisposed(tbitNextPage) )
            tbitNextPage.setEnabled( enabled && !isEOF() );

        if ( ! SwtUtils.isNullOrDisposed(comboDocsPerPage) )
            comboDocsPerPage.setEnabled( enabled );
    }

    /**
     * The end is reached when the last document shown is at or past the cache's last index and, if
     * a result exists, its cursor has been closed. With start 40 and 20 result documents, the last
     * index shown is 59; a cache ending at 59 with a null cursor counts as the end.
     */
    protected boolean isEOF()
    {
        // The subtraction of 1 turns start plus count into the index of the last document shown.
        boolean res = currPageStartIndex + getNumberOfResultDocsOnPage() - 1 >= pageCache.getLastIndex();
        // While the cursor is still open, more documents can be fetched, so the end is not reached
        // even when the cache has run out.
        if ( result != null )
            res = res && result.getCursor() == null;
        return res;
    }

    /**
     * Without a result there is no cursor to inspect, so the answer is false.
     */
    protected boolean isCursorExhausted()
    {
        if ( result != null )
            return result.isCursorExhausted();
        return false;
    }

    /**
     * Here it only shows whatever the cache holds for the range, which may be fewer than pageSize
     * documents. getPage calls it when the cache lacks a full page.
     */
    public void retrievePage( int pageStartIndex, int pageSize )
    {
        displayCachedPage( pageStartIndex, pageSize );
    }


    /**
     * Starts a query; does nothing unless overridden.
     * @param nDocsToLoad The number of documents to load.
     * @param initialPageStartIndex The starting index of the collection window to load.
     */
    public void startQuery(int nDocsToLoad, int initialPageStartIndex)
    {
    }

    /**
     * Resets everything tied to the previous result: the cached pages, the user-added documents
     * and the open cursor.
     */
    protected void clearPreviousQuery()
    {
        pageCache.clear();

        addedDocuments.clear();
        closeCursor();
    }


    /**
     * The tree and table pop-up menus are rebuilt on every show: old items are disposed, then
     * determineMenuOptions adds items that fit the current selection and busy state.
     */
    protected void addPopupHandler()
    {
        docsView.getDocsTreeView().registerPopupMenuListener( new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                // Disposing every item first keeps items from earlier shows from piling up in the
                // menu.
                Menu popup = docsView.getDocsTreeView().getPopupMenu();

                // cleanup existing entries
                MenuItem[] items = popup.getItems();
                for ( MenuItem item : items )
                    item.dispose();

                determineMenuOptions( popup );
            }

            // On hide, every item's accelerator is removed; the next show rebuilds the items with
            // their accelerators.
            @Override
            public void menuHidden(MenuEvent e)
            {
                Menu popup = docsView.getDocsTreeView().getPopupMenu();
                MenuItem[] items = popup.getItems();
                for ( MenuItem item : items )
                    item.setAccelerator( SWT.NONE );
            }
        } );

        docsView.getDocsTableView().registerPopupMenuListener( new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                Menu popup = docsView.getDocsTableView().getPopupMenu();

                // cleanup existing entries
                MenuItem[] items = popup.getItems();
                for ( MenuItem item : items )
                    item.dispose();

                determineMenuOptions( popup );
            }

            @Override
            public void menuHidden(MenuEvent e)
            {
                Menu popup = docsView.getDocsTableView().getPopupMenu();
                MenuItem[] items = popup.getItems();
                for ( MenuItem item : items )
                    item.setAccelerator( SWT.NONE );
            }
        } );

        // The JSON view's context menu gets its options through determineMenuOptions each time it
        // is shown.
        docsView.getDocsJsonView().getContextMenu().addMenuListener( new MenuAdapter()
        {
            @Override
            public void menuShown( MenuEvent e )
            {
                Menu menu = docsView.getDocsJsonView().getContextMenu();
                determineMenuOptions( menu );
            }
        } );
    }


    /**
     * The status bar has 5 columns. This method creates the cancel button, progress area, status
     * label and duration widget in that order, and createCustomBottomStatusBarControls can add a
     * control between the label and the duration widget.
     */
    protected Composite createBottomStatusBar()
    {
        // The status bar comes from SwtUtils with 5 columns.
        bottomStatusBar = SwtUtils.createStatusBarForToolbars( this, 5 );

        cancel = new ToolBar(bottomStatusBar, SWT.FLAT);
        cancel.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.BEGINNING, SWT.CENTER)
                        .grab(false, false)
                        .create()
        );

        ToolItem cancelItm = new ToolItem(cancel, SWT.PUSH);
        cancelItm.setImage(iconCancel16x16);
        // The cancel toolbar stays hidden until displayStatus presents a running operation.
        cancel.setVisible(false);

        cancelItm.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // showOperationStatus sets isCancelableOp to false, and only callers that set it
                // to true afterwards make the button cancel; otherwise the user gets a message
                // that the operation cannot be stopped.
                if (isCancelableOp)
                    cancelTask();
                else
                    MessageDialog.openInformation(getShell(), "Cancel operation", "The current server-side operation cannot be cancelled.");
            }
        });

        // The progress area starts with default size. displayStatus widens it to 250 logical
        // pixels, and operationDone shrinks it to width 0 and hides it.
        progressContainer = new Composite(bottomStatusBar, SWT.NONE);
        progressContainer.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.FILL, SWT.CENTER)
                        .span(1, 1)
                        .grab(false, false)
                        .create()
        );
        progressContainer.setLayout( DpiGridLayoutFactory
                                        .swtDefaults()
                                        .numColumns(1)
                                        .equalWidth(false)
                                        .spacing(0, 0)
                                        .margins(0, 0)
                                        .extendedMargins(0, 0, 0, 0)
                                        .create()
        );

        lblStatus = new Label(bottomStatusBar, SWT.NORMAL);
        lblStatus.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.FILL, SWT.CENTER)
                        .span(1, 1)
                        .grab(true, false)
                        .create()
        );

        // Runs after the status label is created and before the duration widget, so subclass
        // controls take the columns between them.
        createCustomBottomStatusBarControls();

        // query duration
        durationWidget = new DurationWidget( bottomStatusBar, SWT.NONE ).withDefaultLayoutData();

        return bottomStatusBar;
    }


    /**
     * A hook for subclasses to add status bar controls; it adds nothing here.
     */
    protected void createCustomBottomStatusBarControls()
    {
    }

    /**
     * Called by the cancel button when the operation is cancelable. It does nothing in this class.
     */
    protected void cancelTask()
    {
    }


    /**
     * @param callbackForward The callback to forward the background operation callbacks to.
     * @param completionCallback A callback that is called when the background operation has completed successfully.
     * @param failureCallback A callback that is called when the background operation has failed.
     * @param isIndeterminate True if the length of the operation is unknown or subject to change.
     * @param title Title of the background operation to display.
     * @param description Description under operation title.
     * @return The actual callback to be given to the background operation.
     */
    protected DocsViewControllerCallback createBackgroundOperation(DocsViewControllerCallback callbackForward, Function<String, Void> completionCallback, Function<String, Void> failureCallback,
            boolean isIndeterminate, String title, String ... description)
    {
        // background operation flags
        int flags = 131072;
        // When the length is unknown, one more bit is set in the flags given to the controller.
        if ( isIndeterminate )
            flags |= 0x100000;

        // With a controller, the new operation becomes the callback that the caller hands to
        // docsViewController, and it forwards progress and results to callbackForward.
        // currBackgroundOp keeps it until operationDone.
        if ( backgroundOperationController != null )
        {
            currBackgroundOp = backgroundOperationController.createBackgroundOperation( callbackForward, completionCallback, failureCallback, title, flags, description  );
            return currBackgroundOp;
        }

        // Without a controller, results and progress come straight back to this panel.
        return this;
    }

    /**
     * Shows the progress of a running operation. With count 37 and target 150 the bar shows 24
     * percent, since 24.66 is cut off; a target of 0 gives 0, and a count above the target is
     * capped at 100. A count of 0 swaps in an indeterminate bar labelled "Waiting for
     * database...". Any other count swaps back to a determinate bar and shows the counters after
     * the status text.
     */
    @Override
    public void updateProgress(long count, long target)
    {
        if ( isDisposed() )
            return;

        // Progress that arrives after operationDone is ignored so it cannot redraw a finished
        // status.
        if ( ! isBusy )
            return;     // no operation is running any more

        // The division is done in double to avoid long integer division, which would give 0 for
        // any count below the target.
        int percentage = 0;
        if ( target > 0L )
            percentage = (int)(100.0 * ((double)count / (double)target));
        percentage = Math.min( 100, percentage );       // limit to 100%

        if ( progressBar != null && ! progressBar.isDisposed() )
        {
            progressBar.setSelection( percentage );

            // The style check prevents rebuilding the bar on every zero-count call when it is
            // already indeterminate.
            if ( count == 0L )
            {
                lblStatus.setText("Waiting for database...");
                if ( (progressBar.getStyle() & SWT.INDETERMINATE) == 0 )
                {
                    // switch over
                    progressBar.dispose();
                    progressBar = new ProgressBar(progressContainer, SWT.INDETERMINATE | SWT.HORIZONTAL);

                    progressBar.setLayoutData(
                            DpiGridDataFactory.swtDefaults()
                                    .align(SWT.FILL, SWT.FILL)
                                    .span(1, 1)
                                    .grab(true, false)
                                    .create()
                    );

                    progressContainer.layout( true );
                }
            }
            else
            {
                // regular callback
                if ( (progressBar.getStyle() & SWT.INDETERMINATE) != 0 )
                {
                    // switch over
                    progressBar.dispose();
                    // Leaving the waiting state needs a determinate bar again, or setSelection
                    // would have no visible effect.
                    progressBar = new ProgressBar(progressContainer, SWT.HORIZONTAL);

                    progressBar.setLayoutData(
                            DpiGridDataFactory.swtDefaults()
                                    .align(SWT.FILL, SWT.FILL)
                                    .span(1, 1)
                                    .grab(true, false)
                                    .create()
                    );

                    progressContainer.layout( true );
                }

                // Uses the stored status text, so a caller's status such as "Importing" becomes
                // "Importing (37/150)".
                lblStatus.setText( String.format( "%s (%d/%d)", currStatusText, count, target ) );
            }
        }
    }

    protected void showOperationStatus( String status )
    {
        showOperationStatus( status, true );
    }

    protected void showOperationStatus(final String status, final boolean isIndeterminate)
    {
        showOperationStatus(status, isIndeterminate, true);
    }

    /**
     * Marks the panel busy and shows a status, either at once or after 500 ms. Any earlier pending
     * presenter is interrupted, and the new id means it could no longer show its status anyway.
     * With the delay, an operation that calls operationDone within 500 ms never shows a progress
     * bar: status id 7 is scheduled, operationDone raises the counter to 8, and displayStatus(7)
     * then does nothing.
     */
    protected void showOperationStatus(final String status, final boolean isIndeterminate, boolean isDelayed)
    {
        // Stops the previous delayed presenter so only the newest status can appear.
        if ( currDelayedStatusPresenter != null )
            currDelayedStatusPresenter.interrupt();

        final Display display = getDisplay();
        // The id is captured by the presenter thread, so displayStatus can tell later whether this
        // status is still current.
        int myId = ++currDelayedStatusId;

        currStatusText = status;
        // Every new status starts as not cancelable and not cleared. Callers that allow cancelling
        // set isCancelableOp after this call, not before.
        isCancelableOp = false;
        isBusy = true;
        isStatusCleared = false;

        // The delayed path keeps quick operations from flashing a progress bar and cancel button.
        if ( isDelayed )
        {
            Runnable statusPresenter = new Runnable()
            {
                @Override
                public void run()
                {
                    // number of milliseconds a status has to be active, until it is presented
                    final int DELAY = 500;

                    try
                    {
                        // An interrupt during the sleep comes from a newer status or from
                        // operationDone, so the presenter stops without showing anything.
                        Thread.sleep( DELAY );
                    }
                    catch (InterruptedException ex)
                    {
                        return;
                    }

                    // Covers an interrupt that arrives just after the sleep ends.
                    if ( Thread.currentThread().isInterrupted() )
                        return;

                    // SWT widgets may only be changed on the UI thread, so the status is drawn
                    // through asyncExec. displayStatus then checks the id again, because
                    // operationDone may run before this queued runnable.
                    display.asyncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            displayStatus( myId, isIndeterminate );
                        }
                    });
                }
            };

            // The thread name carries the status id.
            currDelayedStatusPresenter = new Daemon3TThread( statusPresenter, "DelayedStatusPresenter " + myId);
            currDelayedStatusPresenter.start();
        }
        else
        {
            // The immediate path clears the presenter reference so later calls have nothing to
            // interrupt.
            currDelayedStatusPresenter = null;
            displayStatus( myId, isIndeterminate );
        }
    }


    /**
     * Replaces any existing progress bar with a new one of the requested style, widens and shows
     * the progress area, shows the cancel button and lays out the status bar again.
     */
    protected void displayStatus( int myId, boolean isIndeterminate )
    {
        if ( isDisposed() )
            return;

        // A stale id means a newer status or operationDone has replaced this request, and drawing
        // it would show a finished or replaced operation.
        if ( currDelayedStatusId == myId )
        {
            if ( progressBar != null && ! progressBar.isDisposed() )
                progressBar.dispose();

            lblStatus.setText(currStatusText);

            GridData gridData = (GridData) progressContainer.getLayoutData();
            // 250 logical pixels are converted to physical pixels so the bar keeps its size on
            // high-DPI screens.
            gridData.widthHint = SwtUtils.logical2PhysicalX(250);
            progressContainer.setLayoutData(gridData);

            progressContainer.setVisible(true);
            int style = SWT.HORIZONTAL;
            if (isIndeterminate)
                style = style | SWT.INDETERMINATE;
            // The bar is created inside progressContainer, which has a single grid column, and its
            // layout data makes it fill that column.
            progressBar = new ProgressBar(progressContainer, style);
            progressBar.setLayoutData(
                DpiGridDataFactory.swtDefaults()
                        .align(SWT.FILL, SWT.FILL)
                        .span(1, 1)
                        .grab(true, false)
                        .create()
            );

            gridData = (GridData) cancel.getLayoutData();
            // -1 is SWT.DEFAULT, so the cancel toolbar takes its natural width again.
            gridData.widthHint = -1;
            cancel.setLayoutData(gridData);
            cancel.setVisible(true);

            // One layout pass on the status bar applies both the new progress width and the now
            // visible cancel button.
            bottomStatusBar.layout(true);
        }
    }


    @Override
    public Connection getConnection()
    {
        return connection;
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    @Override
    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    @Override
    public String getCollection()
    {
        return collection;
    }

    public void setCollection(String collection)
    {
        this.collection = collection;
    }

    /**
     * Stores the size and shows it in the combo when the combo exists. No page is reloaded.
     */
    public void setCurrPageSize(int currPageSize)
    {
        this.currPageSize = currPageSize;
        if ( ! SwtUtils.isNullOrDisposed( comboDocsPerPage ) )
            comboDocsPerPage.setText( "" + currPageSize );
    }

    /**
     * While an operation runs the menu is filled from a fresh MenuItemStates instead of the view's
     * selection state, so menus built during a busy period do not offer selection-based actions.
     */
    public void determineMenuOptions( Menu menu )
    {
        DocsView.MenuItemStates states = new DocsView.MenuItemStates();

        // Only when the panel is idle is the selection asked which actions apply.
        if ( ! isBusy )
            states = docsView.determineMenuItemStates();

        fillPopupMenu( menu, states );
    }

    public DocsView.MenuItemStates determineMenuOptions()
    {
        DocsView.MenuItemStates states = new DocsView.MenuItemStates();

        if ( ! isBusy )
            states = docsView.determineMenuItemStates();

        return states;
    }


    /**
     * Copies the selection in the requested format. The JSON view copies its own editor selection.
     * A single value and a multi-item selection go through the controller, which returns the text.
     * Any text is then placed on the system clipboard, and a failure is logged and reported.
     */
    @Override
    public void copySelectionToClipboard(CopyFormat copyFormat)
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView.MenuItemStates states = determineMenuOptions();
        String text = null;

        // In the JSON view, the editor's copy handles the clipboard itself, so text stays null and
        // the clipboard step is skipped.
        if ( isJsonViewActive() )
        {
            docsView.getDocsJsonView().getJsonEditor().copy();
        }
        else
        if ( states.mnCollectionCopyValue )
        {
            Field selField = docsView.getSelectedField();
            text = docsViewController.copySelectedFieldToClipboard(this, selField, copyFormat);
        }
        else
        if ( states.mnCollectionCopyMultiple )
        {
            List<Field> selFields = docsView.getSelectedFields();
            if ( selFields == null || selFields.size() < 1 )
                return;

            text = docsViewController.copyMultipleItemsToClipboard(this, selFields);
        }

        // text remains null when nothing was copyable or the controller returned nothing, and the
        // clipboard is then left untouched.
        if (text != null)
        {
            Clipboard cb;

            try
            {
                TextTransfer textTransfer = TextTransfer.getInstance();
                cb = new Clipboard(getDisplay());
                cb.setContents(new Object[]{text}, new Transfer[]{textTransfer});
                cb.dispose();
            }
            catch (Throwable t)
            {
                String err = "Failed to copy selection to clipboard:\n\n" + t.getMessage();
                Logger.error( err );

                MessageDialog.openConfirm(getShell(), "Copy Selection", err);
            }
        }
    }


    /**
     * Exports the selected documents to the clipboard as a background task in the shell format.
     * Unlike copySelectionToClipboard this runs asynchronously, so it records the task id and
     * shows a cancelable status.
     */
    @Override
    public void copyDocumentsToClipboard()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView.MenuItemStates states = determineMenuOptions();

        if ( states.mnCollectionCopyValue || states.mnCollectionCopyMultiple )
        {
            List<Field> selFields = docsView.getSelectedFields();
            if ( selFields == null || selFields.size() < 1 )
                return;

            // The returned id becomes the current task so only this export's result is accepted.
            currentTaskId = docsViewController.exportSelectedDocumentsToClipboard(this, selFields, ExportFormat.JSON_MONGO_SHELL, new JsonOptions(), false, getShell());

            showOperationStatus( "Copying documents to clipboard", false );
            // Set after showOperationStatus, because that call resets the flag to false.
            isCancelableOp = true;
        }
    }


    /**
     * In the JSON view paste goes into the editor as text. Elsewhere the clipboard is imported as
     * documents into the collection.
     */
    public void paste()
    {
        if ( isJsonViewActive() )
            docsView.getDocsJsonView().getJsonEditor().paste();
        else
            pasteDocuments();
    }


    @Override
    public void pasteDocuments()
    {
        pasteDocuments( ExportFormat.JSON_MONGO_SHELL, DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH );
    }


    /**
     * Imports JSON documents from the clipboard after the user confirms. It needs clipboard text,
     * creates a background operation titled with the target and source, starts the import through
     * the controller and shows a cancelable status with a determinate bar after the usual delay.
     */
    public void pasteDocuments( ExportFormat format, DocumentInsertionMode documentInsertionMode )
    {
        if ( isBusy )
        {
            MessageDialog.openInformation( getShell(), "Busy", "Previous operation still running!" );
            return;
        }

        // Declining the confirmation leaves the panel idle; nothing has been marked busy yet.
        if ( ! MessageDialog.openConfirm(getShell(), "Paste Documents", "Import documents from clipboard?") )
            return;

        // get clipboard text
        String cbText = getClipboardText( getDisplay() );
        if ( cbText == null  )
        {
            showErrorMessage( "Import Documents", "Clipboard doesn't contain JSON text" );
            return;
        }

        // The returned callback is either a tracked background operation or this panel, depending
        // on backgroundOperationController.
        DocsViewControllerCallback callbacks = createBackgroundOperation(this, null, null, false,
                    "Import Documents",
                    String.format( "Target: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString() ),
                    "Source: clipboard");

        // The import runs in the background, and its callbacks go to the object created just
        // above.
        currentTaskId = docsViewController.importDocumentsFromClipboard( connection, database, collection, cbText, callbacks, format, documentInsertionMode );

        // Gives the task id to the callback object too. When that object is this panel, this sets
        // currentTaskId again to the same value.
        callbacks.setTaskId( currentTaskId );
        // false asks for a determinate bar, since the import reports counts through
        // updateProgress.
        showOperationStatus( "Importing documents from clipboard", false );
        isCancelableOp = true;
    }


    /**
     * Returns the clipboard's plain text, or null when it holds no text or reading fails. Failures
     * are only logged, so callers must treat null as "nothing to paste". The clipboard is disposed
     * right after reading.
     */
    public static String getClipboardText( Display display )
    {
        Clipboard cb;
        Object rawContents;

        try
        {
            TextTransfer textTransfer = TextTransfer.getInstance();
            cb = new Clipboard( display );
            rawContents = cb.getContents(textTransfer);
            cb.dispose();

            // get clipboard text
            if ( rawContents == null || ! (rawContents instanceof String) )
                return null;
            return (String) rawContents;
        }
        catch ( Throwable t )
        {
            Logger.error( t );
        }

        return null;
    }


    /**
     * Updates are allowed when nothing is selected, or when the selected document has an _id
     * field; a document shown without _id cannot be targeted for writes. fillPopupMenu uses this
     * to enable or disable editing items.
     */
    public boolean isAllowUpdates()
    {
        boolean allowUpdates = true;

        Document doc = docsView.getSelectedDocument();
        if ( doc != null )
            allowUpdates = doc.getIdField() != null;

        return allowUpdates;
    }


    /**
     * In the table view the new element goes into the array the table is showing. Elsewhere addKey
     * decides between a new field and a new array element from the selection.
     */
    public void addElement()
    {
        if ( docsView.isTableViewActive() )
            addElementInTableView();
        else
            addKey();
    }


    /**
     * Builds the context menu from the action states, in sections separated by separators: field
     * actions, document actions, copy and paste, expand and collapse, follow reference, stepping,
     * query builder, refresh and the update/remove dialogs. Items that change data are enabled
     * only when isAllowUpdates is true. SWT.MOD1 is Ctrl on Windows and Linux and Command on
     * macOS.
     */
    protected void fillPopupMenu( Menu menu, DocsView.MenuItemStates states )
    {
        boolean allowUpdates = isAllowUpdates();

        // With several items selected, the single-field section is left out entirely, and only the
        // multi-item removal below applies.
        if ( ! states.mnCollectionRemoveMultiple )
        {
            // Editing an existing value and adding a value to an empty table cell share the same
            // label and Ctrl+E shortcut, and only one of them is added.
            if ( states.mnCollectionEditValue )
            {
                MenuItem miEditValue = new AccMenuItem( menu, SWT.PUSH );
                miEditValue.setText("Edit Value / Type...");
                miEditValue.setEnabled(allowUpdates);
                miEditValue.setAccelerator(SWT.MOD1 + 'E');
                miEditValue.setImage( iconBlank16x16 );

                miEditValue.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        editValue();
                    }
                });
            }
            else if ( states.mnCollectionAddNewValue )
            {
                MenuItem miAddNewValue = new AccMenuItem( menu, SWT.PUSH );
                miAddNewValue.setText("Edit Value / Type...");
                miAddNewValue.setEnabled(allowUpdates);
                miAddNewValue.setAccelerator(SWT.MOD1 + 'E');
                miAddNewValue.setImage( iconBlank16x16 );

                miAddNewValue.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        addNewValue();
                    }
                });
            }

            // Removing a field and removing an array element both call removeField(), which tells
            // array elements apart by itself.
            if ( states.mnCollectionRemoveField )
            {
                MenuItem miRemoveKey = new AccMenuItem( menu, SWT.PUSH );
                miRemoveKey.setText( "Remove Field..." );
                miRemoveKey.setAccelerator( SWT.DEL );
                miRemoveKey.setEnabled( allowUpdates );
                miRemoveKey.setImage( iconBlank16x16 );

                miRemoveKey.addSelectionListener( new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected( SelectionEvent e )
                    {
                        removeField();
                    }
                } );
            }
            else if ( states.mnCollectionRemoveElement )
            {
                MenuItem miRemoveKey = new AccMenuItem( menu, SWT.PUSH );
                miRemoveKey.setText( "Remove Element..." );
                miRemoveKey.setAccelerator( SWT.DEL );
                miRemoveKey.setEnabled( allowUpdates );
                miRemoveKey.setImage( iconBlank16x16 );

                miRemoveKey.addSelectionListener( new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected( SelectionEvent e )
                    {
                        removeField();
                    }
                } );
            }

            // Renaming uses Shift+F2 and is enabled only when isAllowUpdates is true, like the
            // other data-changing items.
            if ( states.mnCollectionRenameKey )
            {
                MenuItem miRenameKey = new AccMenuItem(menu, SWT.PUSH);
                miRenameKey.setText("Rename Field...");
                miRenameKey.setEnabled(allowUpdates);
                miRenameKey.setAccelerator(SWT.SHIFT + SWT.F2);
                miRenameKey.setImage( iconBlank16x16 );

                miRenameKey.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        renameKey();
                    }
                });
            }

            // Adding an element, a field or a table column are alternatives: the first state that
            // is true wins, and all three use Ctrl+K.
            if ( states.mnCollectionAddElement )
            {
                MenuItem miAddElement = new AccMenuItem( menu, SWT.PUSH );
                miAddElement.setText("Add Element...");
                miAddElement.setEnabled(allowUpdates);
                miAddElement.setAccelerator(SWT.MOD1 + 'K');
                miAddElement.setImage( iconBlank16x16 );

                miAddElement.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        addElement();
                    }
                });
            }
            else
            if ( states.mnCollectionAddKey )
            {
                MenuItem miAddKey = new AccMenuItem( menu, SWT.PUSH );
                miAddKey.setText("Add Field/Value...");
                miAddKey.setEnabled(allowUpdates);
                miAddKey.setAccelerator(SWT.MOD1 + 'K');
                miAddKey.setImage(iconBlank16x16);

                miAddKey.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        addKey();
                    }
                });
            }
            else
            if ( states.mnCollectionAddColumn )
            {
                MenuItem miAddKey = new AccMenuItem( menu, SWT.PUSH );
                miAddKey.setText("Add Field (Column)...");
                miAddKey.setEnabled(allowUpdates);
                miAddKey.setAccelerator(SWT.MOD1 + 'K');
                miAddKey.setImage(iconBlank16x16);

                miAddKey.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        addTableColumn();
                    }
                });
            }

            // Closes the field section, whichever items it got.
            MenuItem mnSep = new MenuItem(menu, SWT.SEPARATOR);
        }

        // Adding a document does not depend on a field selection, so it sits outside the
        // multi-select check.
        if ( states.mnAddDocument )
        {
            MenuItem miAddDoc = new AccMenuItem( menu, SWT.PUSH );
            miAddDoc.setText("Add Document...");
            miAddDoc.setAccelerator(SWT.MOD1 + 'D');
            miAddDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_add.png"));
            miAddDoc.setEnabled(allowUpdates);

            miAddDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    addDocument();
                }
            });
        }

        // A single document delete and the multi-item removal share Delete-type shortcuts and
        // exclude each other. The multi-item label names documents in the JSON view and items
        // elsewhere.
        if ( states.mnCollectionDeleteDoc )
        {
            MenuItem miDelDoc = new AccMenuItem( menu, SWT.PUSH );
            miDelDoc.setText("Remove Document...");
            miDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
            miDelDoc.setEnabled(allowUpdates);
            miDelDoc.setImage( iconBlank16x16 );

            miDelDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    deleteDocument();
                }
            });
        }
        else
        if ( states.mnCollectionRemoveMultiple )
        {
            MenuItem miDelDoc = new AccMenuItem( menu, SWT.PUSH );

            if ( isJsonViewActive() )
                miDelDoc.setText("Remove Selected Documents...");
            else
                miDelDoc.setText("Remove Selected Items...");

            miDelDoc.setAccelerator( SWT.DEL );
            miDelDoc.setEnabled(allowUpdates);
            miDelDoc.setImage( iconBlank16x16 );

            miDelDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    removeMultipleItems();
                }
            });
        }

        if ( states.mnCollectionEditJSON )
        {
            MenuItem miEditJSON = new AccMenuItem( menu, SWT.PUSH );
            miEditJSON.setText("Edit JSON...");
            miEditJSON.setAccelerator(SWT.MOD1 + 'J');
            miEditJSON.setEnabled(allowUpdates);
            miEditJSON.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
            miEditJSON.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    editDocumentJson();
                }
            });
        }

        // The separator after the document section appears only when at least one of its items was
        // added.
        if ( states.mnAddDocument || states.mnCollectionDeleteDoc || states.mnCollectionRemoveMultiple || states.mnCollectionEditJSON )
        {
            MenuItem mnSep = new MenuItem(menu, SWT.SEPARATOR);
        }

        // For a single value there are four copy choices, each with its own shortcut: value as
        // text, raw value, whole field and whole document. The document copy goes through the
        // background export in copyDocumentsToClipboard.
        if ( states.mnCollectionCopyValue )
        {
            MenuItem miCopyValueAsText = new AccMenuItem( menu, SWT.PUSH );
            miCopyValueAsText.setText("Copy Value As Text");
            miCopyValueAsText.setAccelerator(SWT.MOD1 + 'C');
            miCopyValueAsText.setImage(iconCopy16x16);
            miCopyValueAsText.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard( CopyFormat.VALUE_AS_TEXT );
                }
            });

            MenuItem miCopyValue = new AccMenuItem( menu, SWT.PUSH );
            miCopyValue.setText("Copy Value");
            miCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + 'C');
            miCopyValue.setImage( iconBlank16x16 );
            miCopyValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard( CopyFormat.VALUE );
                }
            });

            MenuItem miCopyField = new AccMenuItem( menu, SWT.PUSH );
            miCopyField.setText("Copy Field");
            miCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
            miCopyField.setImage( iconBlank16x16 );
            miCopyField.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard( CopyFormat.FIELD );
                }
            });

            MenuItem miCopyDoc = new AccMenuItem( menu, SWT.PUSH );
            miCopyDoc.setText("Copy Document");
            miCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            miCopyDoc.setImage( iconBlank16x16 );
            miCopyDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copyDocumentsToClipboard();
                }
            });
        }
        else
        if ( states.mnCollectionCopyMultiple )
        {
            // For a multi-selection, copying items uses the field format, while copying documents
            // goes through the background export.
            MenuItem miCopyValue = new AccMenuItem( menu, SWT.PUSH );
            miCopyValue.setText("Copy Selected Items");
            miCopyValue.setAccelerator(SWT.MOD1 + 'C');
            miCopyValue.setImage( iconCopy16x16 );
            miCopyValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copySelectionToClipboard( CopyFormat.FIELD );
                }
            });

            MenuItem miCopyDoc = new AccMenuItem( menu, SWT.PUSH );
            miCopyDoc.setText("Copy Selected Documents");
            miCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            miCopyDoc.setImage( iconCopyMultiple16x16 );
            miCopyDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    copyDocumentsToClipboard();
                }
            });
        }

        // Pasting imports documents from the clipboard with the default shell format and insertion
        // mode.
        if ( states.mnPasteDocument )
        {
            MenuItem miPaste = new AccMenuItem(menu, SWT.PUSH);
            miPaste.setText("Paste Document(s)...");
            miPaste.setAccelerator(SWT.MOD1 + 'V');
            miPaste.setImage(iconPaste16x16);
            miPaste.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    pasteDocuments();
                }
            });
        }

        // A separator is added before the expand and collapse items only when at least one of them
        // will follow.
        if (states.mnExpand || states.mnCollapse || states.mnExpandRecursive)
        {
            MenuItem mnSep = new MenuItem(menu, SWT.SEPARATOR);
        }

        // expandItems(true, false) opens one level, (true, true) opens recursively and (false,
        // false) collapses. All three act on the tree view.
        if (states.mnExpand)
        {
            MenuItem miExpand = new AccMenuItem( menu, SWT.PUSH );
            miExpand.setText("Expand");
            miExpand.setAccelerator(SWT.ARROW_RIGHT);
            miExpand.setImage( iconBlank16x16 );
            miExpand.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    docsView.getDocsTreeView().expandItems( true, false );
                }
            });
        }

        if (states.mnExpandRecursive)
        {
            MenuItem miExpand = new AccMenuItem( menu, SWT.PUSH );
            miExpand.setText("Expand Recursively");
            miExpand.setAccelerator(SWT.ALT + SWT.ARROW_RIGHT);
            miExpand.setImage( iconBlank16x16 );
            miExpand.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    docsView.getDocsTreeView().expandItems( true, true );
                }
            });
        }

        if (states.mnCollapse)
        {
            MenuItem miCollapse = new AccMenuItem( menu, SWT.PUSH );
            miCollapse.setText("Collapse");
            miCollapse.setAccelerator(SWT.ARROW_LEFT);
            miCollapse.setImage( iconBlank16x16 );
            miCollapse.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    docsView.getDocsTreeView().expandItems( false, false );
                }
            });
        }

        // Following a reference gets its own separated entry and has no shortcut.
        if ( states.mnCollectionFollowId )
        {
            MenuItem mnSep2 = new MenuItem(menu, SWT.SEPARATOR);
            MenuItem miFollowId = new AccMenuItem( menu, SWT.PUSH );
            miFollowId.setText("Follow Reference");
            miFollowId.setImage( iconBlank16x16 );
            miFollowId.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    followReference();
                }
            });
        }

        // A separator is added before the step items only when at least one of them is enabled.
        if ( states.mnCollectionStepInto || states.mnCollectionStepIntoIndividually || states.mnCollectionStepOut )
        {
            MenuItem mnSep = new MenuItem(menu, SWT.SEPARATOR);
        }

        if ( states.mnCollectionStepInto )
        {
            MenuItem miStepInto = new AccMenuItem( menu, SWT.PUSH );
            miStepInto.setText("Step Into");
            miStepInto.setAccelerator(SWT.CR);
            miStepInto.setImage( iconBlank16x16 );
            miStepInto.addSelectionListener( new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    stepInto();
                }
            });

            // Step Into becomes the menu's default item, matching its Enter shortcut.
            menu.setDefaultItem( miStepInto );
        }

        if ( states.mnCollectionStepIntoIndividually )
        {
            MenuItem miStepIntoIndividually = new AccMenuItem( menu, SWT.PUSH );
            miStepIntoIndividually.setText("Step Into Individually");
            miStepIntoIndividually.setAccelerator(SWT.SHIFT + SWT.CR);
            miStepIntoIndividually.setImage( iconBlank16x16 );
            miStepIntoIndividually.addSelectionListener( new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    stepIntoIndividually();
                }
            });
        }

        if ( states.mnCollectionStepOut )
        {
            MenuItem miStepIntoIndividually = new AccMenuItem( menu, SWT.PUSH );
            miStepIntoIndividually.setText("Step Out");
            miStepIntoIndividually.setAccelerator(SWT.BS);
            miStepIntoIndividually.setImage( iconBlank16x16 );
            miStepIntoIndividually.addSelectionListener( new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    stepOut();
                }
            });
        }

        // The query builder item is always preceded by a separator.
        if ( states.mnCollectionFind )
        {
            MenuItem mnSep = new MenuItem(menu, SWT.SEPARATOR);

            MenuItem miQueryBuilder= new AccMenuItem( menu, SWT.PUSH );
            miQueryBuilder.setText("Query Builder...");
            // The Ctrl+F shortcut is attached only outside the JSON view.
            if ( ! isJsonViewActive() )
                miQueryBuilder.setAccelerator(SWT.MOD1 + 'F');
            miQueryBuilder.setImage(iconFind16x16);
            miQueryBuilder.addSelectionListener( new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    toggleQueryBuilder();
                }
            });
        }

        // Refresh View is always present and is only enabled or disabled, so the menu never ends
        // on an empty section.
        MenuItem mnSep4 = new MenuItem(menu, SWT.SEPARATOR);
        MenuItem miRefreshView = new AccMenuItem( menu, SWT.PUSH );
        miRefreshView.setText("Refresh View");
        miRefreshView.setAccelerator(SWT.MOD1 + 'R');
        miRefreshView.setImage( iconBlank16x16 );
        miRefreshView.setEnabled( states.mnCollectionRefresh );

        miRefreshView.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                refresh();
            }
        });

        if ( states.mnCollectionRefreshDoc )
        {
            MenuItem miRefreshDoc = new AccMenuItem( menu, SWT.PUSH );
            miRefreshDoc.setText("Refresh Document");
            miRefreshDoc.setEnabled( allowUpdates );
            miRefreshDoc.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'R');
            miRefreshDoc.setImage( iconBlank16x16 );
            miRefreshDoc.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    refreshDocument();
                }
            });
        }

        // Both dialogs open with preselectQuery false, so they prefill the query from the current
        // selection instead of the search query.
        if ( states.mnUpdateRemoveDialog )
        {
            MenuItem mnSep2 = new MenuItem(menu, SWT.SEPARATOR);
            MenuItem miAddNewValue = new AccMenuItem( menu, SWT.PUSH );
            miAddNewValue.setText("Update Dialog...");
            miAddNewValue.setEnabled(allowUpdates);
            miAddNewValue.setAccelerator(SWT.MOD1 + 'U');
            miAddNewValue.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/update_tz.png"));

            miAddNewValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    showUpdateDialog(false);
                }
            });

            MenuItem miRemove = new AccMenuItem( menu, SWT.PUSH );
            miRemove.setText("Remove Dialog...");
            miRemove.setEnabled(allowUpdates);
            miRemove.setAccelerator(SWT.F8);
            miRemove.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/remove_tz.png"));
            miRemove.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    showRemoveDialog(false);
                }
            });
        }
    }

    /**
     * Focus gained on any child control is reported as focus on the whole panel through
     * notifyFocusGained.
     */
    public void gotOverallFocus()
    {
        notifyFocusGained();
    }


    /**
     * Stepping always acts on the table view's current level, whichever view is active; the table
     * view is only checked for null.
     */
    public void stepInto()
    {
        DocsTableView docsTableView = docsView.getDocsTableView();
        if ( docsTableView != null )
            docsTableView.stepInto( false );
    }

    public void stepIntoIndividually()
    {
        DocsTableView docsTableView = docsView.getDocsTableView();
        if ( docsTableView != null )
            docsTableView.stepInto( true );
    }

    public void stepOut()
    {
        DocsTableView docsTableView = docsView.getDocsTableView();
        if ( docsTableView != null )
            docsTableView.stepOut();
    }


    // *********************************************************************************
    // DocsViewCallback

    @Override
    public void expandDocument(Document doc, TreeViewer source)
    {
        // override to implement lazy load
    }

    @Override
    public void expandObject(ObjectField objectField, TreeViewer source)
    {
        // override to implement lazy load
    }

    @Override
    public void expandArray(ArrayField arrayField, TreeViewer source)
    {
        // override to implement lazy load
    }

    @Override
    public void collapseDocument(Document document, TreeViewer source)
    {
        // override to implement lazy load
    }

    @Override
    public void collapseObject(ObjectField objectField, TreeViewer source)
    {
        // override to implement lazy load
    }

    @Override
    public void collapseArray(ArrayField arrayField, TreeViewer source)
    {
        // override to implement lazy load
    }

    // *********************************************************************************
    // DocsViewControllerCallback


    @Override
    public void updateFieldValue( Field field, FieldType newType, Object newValue )
    {
        // Writes one field's new type and value. The status is shown only when the controller
        // reports that the write started, because a refused request has no running operation to
        // end.
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        // The controller receives this panel as callback and later calls fieldValueUpdated or
        // fieldValueUpdateFailed.
        if ( docsViewController.updateFieldValue( connection, database, collection, this, field, newType, newValue ) )
        {
            showOperationStatus("Setting value of '" + field.getPathName() + "'");
        }
    }


    /**
     * Adds a value below root, following fieldPath from pathOffset. The new field is built here,
     * and the controller also gets the current query for multi-document writes and a callback that
     * asks before overwriting a parent key.
     */
    @Override
    public void addNewValue( Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption multiWriteOption )
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // The field is detached here; the controller decides where in the path it goes.
        Field field = new Field( fieldName, type, value );
        if ( docsViewController.addNewValue( connection, database, collection, this, root, fieldPath, pathOffset, field, multiWriteOption,
                                             getCurrentQuery(), createOverwriteConfirmCallback(getShell()) ) )
        {
            showOperationStatus("Adding new key and value");
        }
    }

    /**
     * Returns a check that asks the user before a parent key is overwritten, showing its path,
     * type and value. It returns true only when the first button, Overwrite, is chosen; Cancel or
     * closing the dialog gives false.
     */
    public static Function<Field, Boolean> createOverwriteConfirmCallback( Shell shell )
    {
        return curr ->
        {
            int res = MessageDialogs.openDialog(shell, "Set Value", "Do you want to overwrite parent key\n'" + curr.getPathName() + "' of type " + curr.getType().toString()
                            + ":\n" + curr.toString() + "\n?", MessageDialog.QUESTION, "&Overwrite", "&Cancel", true);
            // Index 0 is the first button passed to openDialog, "&Overwrite".
            return res == 0;
        };
    }


    @Override
    public void updateFieldName( Field field, String newName )
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        if ( docsViewController.updateFieldName( connection, database, collection, this, field, newName ) )
        {
            showOperationStatus("Renaming field '" + field.getPathName() + "'");
        }
    }


    /**
     * Shows how many entries are selected, counting documents in the JSON view and items
     * elsewhere, and blanks the label when nothing is selected.
     */
    @Override
    public void selectionChanged()
    {
        // While busy the label shows progress, so selection changes must not overwrite it.
        if ( isBusy )
            return;

        int nSelCount = docsView.getSelectionCount();
        if ( nSelCount == 0 )
            lblStatus.setText("");
        else if ( isJsonViewActive() )
            lblStatus.setText( nSelCount + StringHelpers.pluralise(" document", nSelCount) + " selected" );
        else
            lblStatus.setText( nSelCount + StringHelpers.pluralise(" item", nSelCount) + " selected" );
    }


    /**
     * Shows the cached documents for a range and returns how many were shown. A hidden container
     * is filled with the cached documents, the start index is updated, documents are renumbered,
     * and the view, page label, page buttons and status label are updated.
     */
    protected int displayCachedPage( int pageStartIndex, int pageSize )
    {
        // The cache returns what it holds for the range, which can be fewer than pageSize
        // documents at the end of the results or before a query has filled it.
        List<Document> docs = pageCache.getPage( pageStartIndex, pageSize );
        DocsContainer container = new DocsContainer( getCollection() );
        container.setVisible( false );        // suppress any incoming update events
        container.setDocuments(docs);

        // update navigation
        currPageStartIndex = pageStartIndex;
        // Must follow the start index update, since numbering starts from currPageStartIndex.
        reindexDocuments( container );
        // Must come before updatePageInfo and isEOF, because both count documents through the
        // view's container.
        docsView.showDocuments( container );
        // At this point the added-documents list is usually empty, so the label shows only result
        // documents.
        updatePageInfo( pageStartIndex );

        // enable page transport
        if ( ! SwtUtils.isNullOrDisposed( tbitFirstPage ) )
            tbitFirstPage.setEnabled( pageStartIndex > 0 );

        if ( ! SwtUtils.isNullOrDisposed( tbitPrevPage ) )
            tbitPrevPage.setEnabled( pageStartIndex > 0);

        if ( ! SwtUtils.isNullOrDisposed( tbitNextPage ) )
            tbitNextPage.setEnabled( ! isEOF() );

        // update status
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed( true );
        StringBuilder s = new StringBuilder();
        s.append( "Displaying " );
        s.append(nf.format( docs.size() ) );
        s.append(StringHelpers.pluralise(" document", docs.size()) );
        lblStatus.setText( s.toString() );
        // Keeps this text when a later operationDone would otherwise blank the label.
        isStatusCleared = true;
        return docs.size();
    }

    /**
     * Renames the given documents according to their index on the current page.
     * @param container Documents to rename.
     */
    protected void reindexDocuments(DocsContainer container)
    {
        // A null container is ignored, so callers can pass the view's container without checking
        // it.
        if ( container == null )
            return;

        // Numbers are one-based and absolute: with start 40 the first document is named "(41) {_id
        // : ...}".
        int index = currPageStartIndex;
        // Documents the user added keep their "(added)" name and do not use up a number, so result
        // documents stay numbered by their position in the result set.
        for ( Document document : container.getDocuments() )
            if ( document != null && ! document.isNew )
                document.setName( "(" + (++index) + ") {_id : " + valueConverter.convertToDisplayString(document.getIdField()) + "}" );
    }

    /**
     * Counts only documents from the result on the current page, which is what paging must advance
     * by and show.
     */
    protected int getNumberOfResultDocsOnPage()
    {
        DocsContainer container = getContainer();
        if ( container == null )
            return 0;

        // With 22 documents in the view and 2 added by the user, this returns 20.
        return container.size() - addedDocuments.size();
    }

    /**
     * Sets the page label, for example "Documents 1,001 to 1,020 (+ 2 added)". Numbers always use
     * US grouping.
     */
    protected void updatePageInfo( int pageStartIndex )
    {
        if ( SwtUtils.isNullOrDisposed( lblPage ) )
            return;

        // Counts only result documents, so added documents do not stretch the displayed range.
        int pageSize = getNumberOfResultDocsOnPage();

        StrBuilder sb = new StrBuilder();
        sb.append( "Documents " );

        // With no result documents the range reads "-- to --" instead of an empty range such as "1
        // to 0".
        if ( pageSize > 0 )
        {
            sb.append( NumberFormat.getNumberInstance( Locale.US ).format( pageStartIndex + 1 ) );
            sb.append( " to " );
            sb.append( NumberFormat.getNumberInstance( Locale.US ).format( pageStartIndex + pageSize ) );
        }
        else
            sb.append( "-- to --" );

        // The added count appears only when the user has inserted documents on this page.
        if ( addedDocuments.size() > 0 )
        {
            sb.append( " (+ " );
            sb.append( NumberFormat.getNumberInstance( Locale.US ).format( addedDocuments.size() ) );
            sb.append( " added)" );
        }

        lblPage.setText( sb.toString() );
        // The label's text width changes, so the whole row is laid out again to make room.
        lblPage.getParent().layout( true, true );
    }


    /**
     * Changes the page. If documents were added on the current page, the user is warned first that
     * they will not appear again. A page fully present in the cache is shown at once with a
     * duration of "0s"; otherwise retrievePage handles the range.
     */
    protected void getPage( int pageStartIndex, int pageSize )
    {
        // added documents will be cut off by the next view, prompt user about that
        if ( addedDocuments.size() > 0 )
        {
            // The prompt explains that added documents were already written to the collection but
            // are not part of the result, so they vanish from the view once the page changes.
            String text = "You have manually added documents on this page. " +
                    "These documents have been written to your collection." +
                    "\n\n" +
                    "Note that these newly added documents were not part of your current result set " +
                    "and will not be shown again here when you move away from the current page.";
            int res = MessageDialogs.openDialog( getShell(), "Added Documents", text, MessageDialog.INFORMATION, IDialogConstants.OK_LABEL, "Stay On Page", true );
            // Only the OK button, index 0, continues. "Stay On Page" or closing the dialog keeps
            // the page and its added documents.
            if ( res != 0 )
                return;

            // Once the user accepts, the added list is emptied so page counts no longer subtract
            // those documents.
            addedDocuments.clear();
        }

        // Cached pages need no database round trip.
        if ( pageCache.hasFullPage( pageStartIndex, pageSize ) )
        {
            displayCachedPage( pageStartIndex, pageSize );
            // Shows "0s" because no query ran.
            durationWidget.setText( "0s" );
            docsView.focus();
        }
        else
            retrievePage( pageStartIndex, pageSize );
    }

    /**
     * True only while a result exists and its cursor is still open; closeCursor sets the cursor to
     * null.
     */
    protected boolean hasLiveCursor()
    {
        if ( result != null && result.getCursor() != null )
            return true;
        return false;
    }

    /**
     * Returns the cursor's position in the result set, or -1 when there is no open cursor.
     */
    protected int getCurrentCursorIndex()
    {
        if ( result != null && result.getCursor() != null )
        {
            return result.getCursorDocIndex();
        }

        return -1;
    }


    /**
     * Accepts a query result for display. A result from another task is dropped. A null result
     * shows the cache from position 0 and can report zero documents. A real result adds its
     * documents to the cache at their first index, then shows the page from the result's page
     * start.
     */
    @Override
    public void showResult( QueryResult result, boolean displayDocsCount )
    {
        if ( isDisposed() )
            return;

        // Results from a cancelled or replaced task still arrive, and the task id check keeps them
        // from replacing the current page.
        if ( result != null && result.getTaskId() != currentTaskId )
        {
            Logger.debug("Discarding cancelled result for " + result.getTaskId() );
            return;
        }

        // Storing the result also gives closeCursor, isEOF and hasLiveCursor access to its cursor.
        this.result = result;
        addedDocuments.clear();

        // A null result clears the display using whatever the cache holds at position 0.
        if ( result == null )
        {
            // clear display
            displayCachedPage( 0, currPageSize );

            // Marking the status cleared keeps the "0 documents" text after operationDone.
            if ( displayDocsCount )
            {
                lblStatus.setText("0 documents in result");
                isStatusCleared = true;
            }
        }
        else
        {
            // add this page to the cache
            pageCache.addPage( result.getDocsContainer().getDocuments(), result.getFirstDocIndex() );
            // The page start may differ from the first cached index, and the page size is
            // currPageSize rather than the result's document count.
            displayCachedPage( result.getPageStartIndex(), currPageSize );

            // A result shown with counts is a new query result, so earlier edits no longer count
            // as modifications.
            if ( displayDocsCount )
                isDataModified = false;

            durationWidget.setText( result.getDuration() );
            docsView.focus();
        }
    }


    /**
     * Shows the error, ends the operation, then closes the cursor so isEOF can become true and the
     * failed query keeps no server resources.
     */
    @Override
    public void queryFailed(String errMsg)
    {
        showErrorMessage( "Failed to retrieve documents", errMsg );
        operationDone();
        closeCursor();
    }


    /**
     * Closes the result's cursor if one is open. Close errors are ignored, and the reference is
     * cleared in finally either way, so later checks treat the cursor as closed.
     */
    protected void closeCursor()
    {
        if ( result != null && result.getCursor() != null )
        {
            try
            {
                Logger.debug("Closing previous cursor");
                // Any error while closing is ignored; the finally block still marks the cursor as
                // closed.
                result.getCursor().close();
            }
            catch ( Throwable e )
            {
                // ignore
            }
            finally
            {
                // invalidate
                result.setCursor( null );
            }
        }
    }


    /**
     * Sets the query duration.
     */
    public void setQueryDuration( Duration duration )
    {
        // Only stores the value; the duration widget shown in the status bar is set from result
        // durations elsewhere.
        this.duration = duration;
    }

    /**
     * Redraws a field whose value was written and marks the data as modified.
     */
    @Override
    public void fieldValueUpdated( Field field )
    {
        if ( isDisposed() )
            return;

        isDataModified = true;
        docsView.updateField( field );
    }

    /**
     * Removes a field from the view after the database removal. Only fields with an object parent
     * are handled. The next sibling is found before the field is removed, so selection can move to
     * the entry that takes its place.
     */
    @Override
    public void removeField( Field field )
    {
        if ( isDisposed() )
            return;

        // find next element to select
        Field p = field.getParent();
        // Fields inside arrays are not removed here; element removal goes through fieldChanged
        // with ELEMENT_REMOVED instead.
        if ( p != null && p instanceof ObjectField )
        {
            ObjectField parent = (ObjectField) p;
            Field next;
            // With alphabetical key order in the tree, the next sibling must follow the same
            // sorted order so the selection lands on the entry that is visually next.
            if ( docsView.isTreeViewActive() )
            {
                if ( docsView.getDocsTreeView().isSortKeys() )
                    next = parent.getNextSiblingSorted( field );
                else
                    next = parent.getNextSibling( field );
            }
            else
                next = parent.getNextSibling( field );

            // remove the field
            parent.removeField( field );
            // Tells the view that the parent's children changed so it redraws that part of the
            // tree or table.
            fieldChanged( parent, FieldChangeType.FIELD_REMOVED );
            docsView.setSelection( next );
        }
    }

    /**
     * Marks the data as modified and passes the change type to the view, which updates the
     * affected part.
     */
    @Override
    public void fieldChanged( Field field, FieldChangeType type )
    {
        if ( isDisposed() )
            return;

        isDataModified = true;
        docsView.fieldChanged( field, type );
    }

    /**
     * Reloads one document from the database. The current result's projection is passed along so
     * the reloaded document has the same fields as the others on the page. A negative task id
     * means nothing started. Otherwise the status shows at once and is cancelable.
     */
    @Override
    public void refreshDocument( Document document )
    {
        if ( isDisposed() )
            return;

        // Without a result there is no projection, and null is passed.
        Object k = result != null ? result.getProjection() : null;
        int taskId = docsViewController.refreshDocument( connection, database, collection, this, document, k );
        // Only a started task becomes the current task and shows a status.
        if ( taskId >= 0 )
        {
            currentTaskId = taskId;
            showOperationStatus( "Refreshing document", true, false );
            isCancelableOp = true;
            isShowCancelWarning = true;
        }
    }


    /**
     * Runs a task on the UI thread when both the panel and its display are still alive; otherwise
     * the runnable is silently dropped.
     */
    @Override
    public void asyncExecOnUiThread( Runnable runnable )
    {
        if ( isDisposed() )
            return;
        if ( getDisplay().isDisposed() )
            return;
        getDisplay().asyncExec( runnable );
    }


    /**
     * Ends the operation and shows the message only when it is not empty.
     */
    @Override
    public void operationDone( String title, String msg )
    {
        if ( isDisposed() )
            return;
        operationDone();
        if ( ! Strings.isNullOrEmpty( msg ) )
            MessageDialog.openInformation( getShell(), title, msg );
    }


    /**
     * Ends the operation and, when asked, offers to refresh. Button index 1, "Refresh View",
     * re-runs the query for the current page.
     */
    @Override
    public void operationDone(String title, String msg, boolean showRefreshOption)
    {
        if ( isDisposed() )
            return;
        operationDone();
        if ( Strings.isNullOrEmpty( msg ) )
            return;
        if ( showRefreshOption )
        {
            // The refresh question is added to the message only in the variant that offers the
            // refresh button.
            msg += "\n\n" + "Would you like to refresh your view?";
            int buttonIndex = MessageDialogs.openDialog( getShell(), title, msg, MessageDialog.INFORMATION, IDialogConstants.CLOSE_LABEL, "Refresh View", true );
            if ( buttonIndex == 1 )
                refresh();
        }
        else
            MessageDialog.openInformation(getShell(), title, msg);
    }


    /**
     * Ends the operation, then shows the error with Close and Refresh View buttons. An empty error
     * message ends the operation silently.
     */
    @Override
    public void operationFailed( String title, String errMsg )
    {
        if ( isDisposed() )
            return;
        operationDone();
        if ( ! Strings.isNullOrEmpty( errMsg ) )
        {
            int buttonIndex = MessageDialogs.openDialog( getShell(), title, errMsg, MessageDialog.ERROR, IDialogConstants.CLOSE_LABEL,"Refresh View", false );
            if ( buttonIndex == 1 )
                refresh();

        }
    }


    /**
     * Returns the panel to idle: navigation is enabled again, any pending status is cancelled, the
     * progress bar is removed and its area collapsed, the cancel button is hidden, and all
     * operation flags and the task id are reset. Because the task id becomes -1, a result that
     * arrives after this call is dropped by showResult.
     */
    @Override
    public void operationDone()
    {
        if ( isDisposed() )
            return;

        // Page buttons still follow enableNavigation's first-page and end-of-results rules.
        enableNavigation( true );

        if ( currDelayedStatusPresenter != null )
            currDelayedStatusPresenter.interrupt();
        // Raising the id invalidates any queued displayStatus call, even one already handed to
        // asyncExec.
        currDelayedStatusId++;

        // Text written by displayCachedPage or showResult is kept; only operation status text is
        // blanked.
        if ( ! isStatusCleared )
            lblStatus.setText("");

        if ( progressBar != null )
        {
            progressBar.dispose();
            progressBar = null;
        }

        // Width 0 together with invisibility removes the progress area from the status bar layout.
        GridData gridData = (GridData)progressContainer.getLayoutData();
        gridData.widthHint = 0;
        progressContainer.setLayoutData( gridData );
        progressContainer.setVisible(false);

        cancel.setVisible( false );
        bottomStatusBar.layout( true );

        isCancelableOp = false;
        isShowCancelWarning = false;
        isBusy = false;
        currBackgroundOp = null;
        // -1 matches no real task, so stray callbacks fail isCurrentTask.
        currentTaskId = -1;
    }


    /**
     * Lets a controller or background operation set the task whose results are accepted.
     */
    @Override
    public void setTaskId(int taskId)
    {
        currentTaskId = taskId;
    }


    /**
     * Background tasks use this to check whether their result is still wanted before they report
     * it.
     */
    @Override
    public boolean isCurrentTask(int taskId)
    {
        return taskId == currentTaskId;
    }


    @Override
    public void showErrorMessage(String title, String errMsg)
    {
        if ( isDisposed() )
            return;

        MessageDialog.openError(getShell(), title, errMsg);
    }


    @Override
    public void showInfoMessage(String title, String infoMsg)
    {
        if ( isDisposed() )
            return;

        MessageDialog.openInformation(getShell(), title, infoMsg);
    }


    /**
     * Shows a document count, such as "1,234 documents found matching your search criteria" with
     * US grouping. The second button copies the bare number, "1234", without grouping, to the
     * clipboard.
     */
    @Override
    public void showCountMessage(long count)
    {
        if ( isDisposed() )
            return;

        String title = "Document Count";
        // The count is grouped for reading, while the clipboard copy uses Long.toString so it can
        // be pasted as a number.
        String infoMsg = NumberFormat.getNumberInstance( Locale.US ).format( count ) + " " + StringHelpers.pluralise( "document", count ) + " found matching your search criteria";

        int res = MessageDialogs.openDialog( getShell(), "Document Count", infoMsg, MessageDialog.INFORMATION, "&OK", "&Copy Value To Clipboard", true );
        // Index 1 is "&Copy Value To Clipboard". Clipboard errors are only logged.
        if ( res == 1 )
        {
            Clipboard cb;

            try
            {
                TextTransfer textTransfer = TextTransfer.getInstance();
                cb = new Clipboard( getDisplay() );
                cb.setContents(new Object[]{ Long.toString( count ) }, new Transfer[]{textTransfer});
                cb.dispose();
            }
            catch ( Throwable t )
            {
                Logger.error( t );
            }
        }
    }


    /**
     * Reports a failed value write and puts the old value back into the model and the view, so the
     * display matches the database again, then ends the operation.
     */
    @Override
    public void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg)
    {
        if ( isDisposed() )
            return;

        errMsg = "Couldn't store value in field '" + field.getPathName() + "'!\n" + errMsg;
        MessageDialog.openError(getShell(), "Update error", errMsg);

        // The old value is restored after the error dialog, and the field is redrawn with it.
        field.setValue(oldValue);
        docsView.updateField(field);

        operationDone();
    }


    /**
     * Reports a failed rename and restores the old name in the model and the view before ending
     * the operation.
     */
    @Override
    public void fieldNameUpdateFailed(Field field, String oldName, String errMsg)
    {
        if ( isDisposed() )
            return;

        // The path in the message is read before setName(oldName) runs, so it is the path with the
        // name the field holds at that point.
        errMsg = "Couldn't rename field to '" + field.getPathName() + "'!\n" + errMsg;
        MessageDialog.openError( getShell(), "Rename error", errMsg);

        field.setName( oldName );
        docsView.updateField( field );

        operationDone();
    }

    /**
     * Replaces a document with its reloaded version in the cache and in the view.
     */
    @Override
    public void documentRefreshed(Document originalDoc, Document refreshedDoc)
    {
        if ( isDisposed() )
            return;

        // Keeps the numbered display name, which depends on the page position that the reloaded
        // document does not carry.
        refreshedDoc.setName( originalDoc.getName() );
        // Updating the cache too means a later return to this page shows the reloaded version.
        pageCache.replaceDocument( originalDoc, refreshedDoc );

        docsView.refreshDocument( originalDoc, refreshedDoc );
    }

    /**
     * Marks the data as modified, lets the view redraw around the given document, and updates the
     * page label, because added or removed documents change its counts.
     */
    @Override
    public void docsContainerChanged( Document focus )
    {
        if ( isDisposed() )
            return;

        isDataModified = true;

        docsView.docsContainerChanged( focus );
        // Page counts may have changed, since added documents count separately.
        updatePageInfo( currPageStartIndex );
    }

    /**
     * Returns null before a view exists; getNumberOfResultDocsOnPage and reindexDocuments accept
     * that.
     */
    @Override
    public DocsContainer getContainer()
    {
        if ( docsView == null )
            return null;
        return docsView.getDocsContainer();
    }

    /**
     * This panel has no sync view, so it returns null.
     */
    @Override
    public SyncViewContainer getSyncViewContainer()
    {
        return null;
    }

    /**
     * Re-runs the query for the current page with the current size. startQuery does nothing in
     * this class.
     */
    @Override
    public void refresh()
    {
        if ( isDisposed() )
            return;

        // The current size goes in as the number of documents to load, and the current start as
        // the starting position.
        startQuery( currPageSize, currPageStartIndex );
    }

    /**
     * Inserts a new document from the add-document dialog. The document is written in the
     * background. On success it is marked new, named "(added) ...", added to the view and recorded
     * in addedDocuments, so paging leaves it out and getPage warns before it disappears. Invalid
     * JSON shows the parse position.
     */
    @Override
    public void addDocument()
    {
        if ( isBusy )
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        AddDocDialog dlg = new AddDocDialog( getShell(), valueConverter, docsViewController.getCellEditorProvider(), this );
        // The dialog opens with an "_id" field of type ObjectId prepared.
        int res = dlg.open( database, collection, "_id", FieldType.OBJECT_ID, true );
        if ( res != 0 )
            return;

        String json = dlg.getJson();

        try
        {
            // The callback can run off the UI thread, so it checks disposal and hands all widget
            // work to asyncExecOnUiThread.
            if ( docsViewController.addDocument( connection, database, collection, json, (errMsg, doc) ->
            {
                if ( isDisposed() )
                    return;

                // Both success and failure end in operationDone on the UI thread.
                asyncExecOnUiThread(() ->
                {
                    if ( Strings.isNullOrEmpty( errMsg ) )
                    {
                        // The new flag keeps reindexDocuments from renumbering this document and
                        // routes later deletes to addedDocuments instead of the cache.
                        doc.isNew = true;
                        doc.setName( "(added) {_id : " + valueConverter.convertToDisplayString( doc.getIdField() ) + "}" );
                        getContainer().addDocument( doc );
                        docsContainerChanged( doc );
                        // Recording it here makes getNumberOfResultDocsOnPage subtract it and
                        // makes getPage show its warning.
                        addedDocuments.add( doc );
                        updatePageInfo( currPageStartIndex );
                    }
                    else
                        showErrorMessage( "Failed to insert document", errMsg );

                    operationDone();
                } );
            } ) )
            {
                showOperationStatus( "Adding document" );
            }
        }
        catch ( JsonParseException ex )
        {
            // Parse errors show the message with row and column, and no status is shown because
            // nothing started.
            MessageDialog.openInformation( getShell(), "JSON Parse Error", ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol() );
        }
    }


    /**
     * Reloads the whole document that contains the current selection.
     */
    @Override
    public void refreshDocument()
    {
        if ( isBusy )
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = docsView.getSelectedObject();
        if ( field == null )
            return;
        // Any selected field stands for the document it belongs to.
        refreshDocument( field.getDocRoot() );
    }


    /**
     * Deletes the document that contains the selection after the static helper has confirmed it.
     * On success the document is taken out of the added list or the cache, removed from the view,
     * and the remaining documents are renumbered; failures show an error. Both paths end in
     * operationDone.
     */
    @Override
    public void deleteDocument()
    {
        if ( isBusy )
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = docsView.getSelectedObject();
        if ( field == null )
            return;

        Document document = field.getDocRoot();
        // Only when the helper reports a started deletion is the panel marked busy.
        if ( deleteDocument( connection, database, collection, this, document, docsViewController, valueConverter, getShell(), errMsg ->
        {
            if ( isDisposed() )
                return;

            // All list and widget updates happen on the UI thread.
            asyncExecOnUiThread( () ->
            {
                if ( Strings.isNullOrEmpty( errMsg ) )
                {
                    // remove from container
                    if ( document.isNew )
                        addedDocuments.remove( document );
                    else
                    {
                        // Documents from the result are taken out of the cache so a later visit to
                        // this page does not show them again.
                        pageCache.removeDocument( document );
                        if ( result != null )
                            // cursor will skip one element in this case, so lets take care of that
                            result.decreaseCursorDocIndex();
                    }

                    DocsContainer docsContainer = docsView.getDocsContainer();
                    if ( docsContainer != null )
                    {
                        docsContainer.removeDocument( document );
                        // Renumbering closes the gap: after deleting document (42), the old (43)
                        // becomes (42).
                        reindexDocuments( docsContainer );
                    }

                    // Passing null gives the view no document to focus after the removal.
                    docsContainerChanged( null );
                }
                else
                    showErrorMessage( "Failed to delete document", errMsg );

                operationDone();
            } );
        } ) )
            showOperationStatus( "Deleting document" );
    }


    /**
     * Asks the user and starts a document deletion; reusable by other panels through its
     * parameters. It fails with an error when the document has no _id value, when the user
     * cancels, or when the controller refuses. It returns true only when the deletion has started,
     * and callback later receives an error message, empty on success.
     */
    public static boolean deleteDocument( Connection connection, String database, String collection,
                                          DocsViewControllerCallback client, Document document, DocsViewController docsViewController,
                                          DBValueConverter valueConverter, Shell shell, Consumer<String> callback )
    {
        // The raw _id is needed both to name the document in the question and to target the
        // delete.
        Object id = document.getRawIdValue( valueConverter );
        if ( id == null )
        {
            client.showErrorMessage( "Failed to delete document", "_id field is currently excluded." );
            return false;
        }

        // remove document
        int res = MessageDialogs.openDialog( shell, "Delete document", "Delete document with _id '"
                                             + valueConverter.convertValueToString(id) + "' ?", MessageDialog.QUESTION, "&Delete Document", "&Cancel", true );
        // Only the first button, "&Delete Document", continues.
        if ( res != 0 )
            return false;

        // The controller gives false when it cannot build the delete; the reported reason is the
        // same missing _id.
        boolean valid = docsViewController.deleteDocument( connection, database, collection, document, callback );
        if ( !valid )
        {
            client.showErrorMessage( "Failed to delete document", "_id field is currently excluded." );
            return false;
        }

        return true;
    }


    /**
     * Opens the value editor for the selected field and marks the panel busy only when the write
     * has started.
     */
    @Override
    public void editValue()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = docsView.getSelectedField();
        if ( field == null )
            return;

        // The current query lets the dialog offer writing the value to every document that matches
        // the query.
        if ( editValue( connection, database, collection, this, field, getCurrentQuery(), getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider() ) )
        {
            showOperationStatus("Editing value of '" + field.getPathName() + "'");
        }
    }


    // database and collection last chosen in the reference dialog
    protected String referenceDatabase = "";

    /**
     * Both start empty and are filled with the current database and collection the first time an
     * ObjectId reference is followed. After that they keep the user's last choice from the dialog.
     */
    protected String referenceCollection = "";
    /**
     * Follows the selected field as a reference. For an ObjectId value the user first picks the
     * target database and collection, starting from the last choice. Any other type goes straight
     * to followReference(Field), which does nothing in this class.
     */
    public void followReference()
    {
        Field refField = docsView.getSelectedField();
        if ( refField == null )
            return;

        // Only ObjectId values need a target collection to be chosen; other reference types go on
        // without the dialog.
        if ( refField.getType() == FieldType.OBJECT_ID )
        {
            // The first time through, the dialog starts on the panel's own database and
            // collection.
            if ( referenceDatabase.isEmpty() )
                referenceDatabase = database;
            if ( referenceCollection.isEmpty() )
                referenceCollection = collection;

            // The ObjectId is given to the dialog as its serialized JSON text.
            ReferenceDialog dlg = new ReferenceDialog( getShell(), connection,
                    valueConverter.getJsonSerializer().serialize( refField.getValue() ).text,
                    referenceDatabase, referenceCollection );
            int res = dlg.open();
            if ( res != 0 )
                return;

            referenceDatabase = dlg.getDatabase();
            referenceCollection = dlg.getCollection();
        }

        // Reached directly for non-ObjectId fields, or after the dialog's OK for ObjectId fields.
        followReference( refField );
    }


    /**
     * A hook that receives the field to follow; it does nothing in this class.
     */
    protected void followReference( Field refField )
    {
    }


    /**
     * An empty string means no search query. Several dialogs then leave their options for writing
     * to all matching documents disabled.
     */
    protected String getCurrentQuery()
    {
        return "";
    }


    /**
     * The query shown in the update and remove dialogs; by default the same as getCurrentQuery.
     */
    protected String getQueryJson()
    {
        return getCurrentQuery();
    }


    /**
     * A hook for reacting to JSON parse errors; it does nothing here.
     */
    protected void handleJsonParseException( JsonParseException ex )
    {
    }


    /**
     * Opens the update dialog with two prepared queries and a prepared $set update. The selection
     * query matches the selected documents by _id: one document gives "{ _id: X }", several give
     * "{ _id: { $in: [X,Y] } }", and none give "". The update sets each selected non-document,
     * non-_id field under its full path. After OK the update runs in the background, and both
     * success and failure end the operation, refresh the page and show the message.
     */
    @Override
    public void showUpdateDialog(boolean preselectQuery)
    {
        String query;
        List<Document> selDocs = docsView.getSelectedDocuments();
        // Each selected document contributes its _id value, separated by commas, so two documents
        // give "[X,Y]".
        if ( selDocs.size() > 1 )
        {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append( "{ _id: { $in: [" );
            for ( int i = 0; i < selDocs.size(); ++i )
            {
                queryBuilder.append( docsViewController.serializeFieldToJson( selDocs.get( i ).getIdField(), SerializationOption.FIELD_VALUE_ONLY ) );
                if ( i < selDocs.size() - 1 )
                    queryBuilder.append( ',' );
            }
            queryBuilder.append( "] } }" );
            query = queryBuilder.toString();
        }
        else
        if ( selDocs.size() == 1 )
            query = "{ _id: " + docsViewController.serializeFieldToJson( selDocs.get( 0 ).getIdField(), SerializationOption.FIELD_VALUE_ONLY ) + " }";
        else
            query = "";

        // The dialog gets both queries; preselectQuery decides which one starts selected.
        UpdateDialog dlg = new UpdateDialog( getShell(), this );
        dlg.setCurrQuery( getQueryJson() );
        dlg.setCurrSelectionQuery( query );

        // Without explicit preselection, the selection query is preselected only when there is a
        // selection to match.
        if ( preselectQuery )
            dlg.setPreselect( UpdateDialog.QueryPreselect.SEARCH_QUERY );
        else
        if ( ! query.isEmpty() )
            dlg.setPreselect( UpdateDialog.QueryPreselect.SELECTION );

        StringBuilder updateBuilder = new StringBuilder();
        List<Field> selFields = docsView.getSelectedFields();

        // Counts the fields actually placed in the $set document; whole documents and _id fields
        // are skipped, since _id cannot be updated.
        int nFieldPresets = 0;
        if ( selFields.size() == 0 )
            dlg.setUpdateJson( "{ $set: {} }" );
        else
        {
            updateBuilder.append("{ $set: {");
            boolean isFirst = true;
            for ( Field selField : selFields )
            {
                // Skipped entries leave nFieldPresets unchanged, so a selection made only of
                // documents ends with "{ $set: { } }" before the fallback below.
                if (selField instanceof Document || selField.isDocId())
                    continue;

                if ( !isFirst )
                    updateBuilder.append(",");
                updateBuilder.append( docsViewController.serializeFieldToJson( selField, SerializationOption.FIELD_WITH_FULL_PATHNAME ) );
                isFirst = false;
                nFieldPresets++;
            }

            updateBuilder.append(" } }");
        }

        // if nothing has been selected on document level, we take selected value
        if ( nFieldPresets == 0 )
        {
            // When no multi-selected field qualified, the single focused field fills the $set
            // instead, with the same rules against documents and _id.
            Field selField = docsView.getSelectedField();
            if ( selField != null && !(selField instanceof Document) && !selField.isDocId() )
            {
                updateBuilder = new StringBuilder();
                updateBuilder.append("{ $set: { ");
                updateBuilder.append(docsViewController.serializeFieldToJson(selField, SerializationOption.FIELD_WITH_FULL_PATHNAME));
                updateBuilder.append(" } }");
            }
        }

        // This value replaces the "{ $set: {} }" set earlier when nothing was selected.
        dlg.setUpdateJson( updateBuilder.toString() );

        int res = dlg.open();
        if ( res != 0 )
            return;

        // The same callback serves success and failure, since both only need the operation ended,
        // the page reloaded and the message shown.
        Function<String, Void> callback = new Function<String, Void>()
        {
            @Override
            public Void apply(String msg)
            {
                if ( isDisposed() )
                    return null;

                operationDone();
                refresh();

                MessageDialog.openInformation(getShell(), "Update Documents", msg );

                return null;
            }
        };

        try
        {
            // The dialog's multi and upsert choices are passed through unchanged; a parse error
            // stops here before any status is shown.
            docsViewController.updateAll(connection, database, collection, dlg.getQueryJson(), dlg.getUpdateJson(), dlg.isMulti(), dlg.isUpsert(), this, callback, callback);
        }
        catch ( JsonParseException ex )
        {
            MessageDialog.openInformation(getShell(), "Parse Error", "Invalid update JSON: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol() );
            return;
        }

        // The status shows at once rather than after the delay, and cancelling is not offered.
        showOperationStatus("Updating documents", true, false);
        isCancelableOp = false;
    }


    /**
     * Opens the remove dialog with a prepared query. Several selected documents become an _id $in
     * query. Within a single document, the selected fields become equality conditions, with
     * documents standing in as their _id and _id listed only once. With nothing suitable selected,
     * the focused field is used. After OK the removal runs in the background, and both outcomes
     * end the operation, refresh the page and show the message.
     */
    @Override
    public void showRemoveDialog(boolean preselectQuery)
    {
        String query;
        List<Document> selDocs = docsView.getSelectedDocuments();
        // The $in form is built the same way as in showUpdateDialog, from each selected document's
        // _id value.
        if ( selDocs.size() > 1 )
        {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("{ _id: { $in: [");
            for ( int i = 0; i < selDocs.size(); ++i )
            {
                queryBuilder.append( docsViewController.serializeFieldToJson( selDocs.get( i ).getIdField(), SerializationOption.FIELD_VALUE_ONLY ) );
                if ( i < selDocs.size() - 1 )
                    queryBuilder.append(',');
            }
            queryBuilder.append("] } }");
            query = queryBuilder.toString();
        }
        else
        if ( selDocs.size() == 1 )
        {
            // With one document, the query is built from the selected fields instead, so it can
            // match on their values.
            List<Field> selFields = docsView.getSelectedFields();
            if ( selFields.size() == 0 )
                query = "";
            else
            {
                int nFieldPresets = 0;      // number of fields that are included in the remove json document
                StringBuilder removeBuilder = new StringBuilder();
                removeBuilder.append("{ ");
                boolean isFirst = true;
                boolean isIdIncluded = false;
                // Tracks _id so that selecting a document and its _id field together produces the
                // _id condition once.
                for ( Field selField : selFields )
                {
                    if ( selField instanceof Document )
                        selField = ((Document)selField).getIdField();   // a selected document is represented by its _id field
                    if ( selField == null )
                        continue;

                    // A second _id entry is skipped, since a repeated key in the query document
                    // would add nothing.
                    if ( selField.isDocId() )
                    {
                        if ( isIdIncluded )
                            continue;
                        isIdIncluded = true;
                    }

                    if ( !isFirst )
                        removeBuilder.append(",");
                    removeBuilder.append( docsViewController.serializeFieldToJson( selField, SerializationOption.FIELD_WITH_FULL_PATHNAME ) );

                    isFirst = false;
                    nFieldPresets++;
                }

                removeBuilder.append(" }");

                // if nothing has been selected on document level, we take selected value
                if ( nFieldPresets == 0 )
                {
                    // When no selected entry qualified, the focused field alone forms the query,
                    // unless it is a whole document.
                    Field selField = docsView.getSelectedField();
                    if ( selField != null && !(selField instanceof Document) )
                    {
                        removeBuilder = new StringBuilder();
                        removeBuilder.append("{ ");
                        removeBuilder.append(docsViewController.serializeFieldToJson(selField, SerializationOption.FIELD_WITH_FULL_PATHNAME));
                        removeBuilder.append(" }");
                    }
                }

                query = removeBuilder.toString();
            }
        }
        else
            query = "";

        // The remove dialog gets the same search query and selection query as the update dialog.
        RemoveDialog dlg = new RemoveDialog( getShell(), this );
        dlg.setCurrQuery( getQueryJson() );
        dlg.setCurrSelectionQuery( query );

        if ( preselectQuery )
            dlg.setPreselect( RemoveDialog.QueryPreselect.SEARCH_QUERY );
        else
        if ( ! query.isEmpty() )
            dlg.setPreselect( RemoveDialog.QueryPreselect.SELECTION );

        int res = dlg.open();
        if ( res != 0 )
            return;

        // Like the update callback, it handles success and failure alike.
        Function<String, Void> callback = (String msg) ->
        {
            if ( isDisposed() )
                return null;

            operationDone();
            refresh();

            MessageDialog.openInformation( getShell(), "Remove Documents", msg );

            return null;
        };

        try
        {
            // Only the dialog's query is needed; a parse error reports the position and stops
            // before a status is shown.
            docsViewController.removeAll( connection, database, collection, dlg.getQueryJson(), this, callback, callback );
        }
        catch ( JsonParseException ex )
        {
            MessageDialog.openInformation( getShell(), "Parse Error", "Invalid remove JSON: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol() );
            return;
        }

        // Shown at once, and not cancelable.
        showOperationStatus("Removing documents", true, false);
        isCancelableOp = false;
    }


    /**
     * Opening or closing the query builder does nothing in this class.
     */
    @Override
    public void toggleQueryBuilder()
    {
    }


    /**
     * Starts the editor with the cursor at position 0 and nothing selected.
     */
    @Override
    public void editDocumentJson()
    {
        editDocumentJson( 0, 0 );
    }

    /**
     * Loads the selected document from the database by its _id, then opens the JSON editor on that
     * loaded version. A missing _id stops with an error. The load is cancelable, and its callback
     * ends the operation before it opens the editor or reports a failure.
     */
    @Override
    public void editDocumentJson(int selStart, int selEnd)
    {
        Field selObj = docsView.getSelectedObject();
        if ( selObj == null || selObj.getDocRoot() == null )
            return;

        Document doc = selObj.getDocRoot();
        if ( doc == null )
            return;

        // Documents shown without _id cannot be loaded again or written back.
        Object _id = doc.getRawIdValue( valueConverter );
        if ( _id == null )
        {
            MessageDialog.openError( getShell(), "Edit Document JSON", "No document _id available." );
            return;
        }

        // The default delayed status hides quick loads.
        showOperationStatus( "Retrieving document..." );
        isCancelableOp = true;
        isShowCancelWarning = true;

        // The returned task id lets showResult and isCurrentTask reject other tasks while the load
        // runs.
        currentTaskId = docsViewController.getDocument( connection, database, collection, this, _id, (document, errMsg) ->
        {
            // The load is finished before the modal editor opens, so the panel is not busy while
            // the user edits.
            operationDone();

            if ( document == null )
            {
                MessageDialog.openError( getShell(), "Edit Document JSON", "Couldn't retrieve document to edit:\n\n" + errMsg );
                return;
            }

            _editDocumentJson( document, doc, selStart, selEnd );
        } );
    }


    /**
     * Edits fullDoc as JSON and writes the result back to the document shown, refreshDoc. The
     * editor reopens after each parse error with the cursor on the error position, so the user's
     * text is never lost. Cancelling ends without a write, and a started update shows a status.
     */
    private void _editDocumentJson( Document fullDoc, Document refreshDoc, int selStart, int selEnd )
    {
        // The editor starts from the loaded document, not the displayed one.
        String json = docsViewController.serializeFieldToJson( fullDoc, SerializationOption.NONE );
        int cursorStart = selStart;
        int cursorEnd = selEnd;

        // reopen the editor until the JSON parses
        while ( true )
        {
            JsonDocEditorDialog editor = new JsonDocEditorDialog( getShell(), this, cursorStart, cursorEnd );
            editor.setTitle("Document JSON Editor");
            editor.setOkTitle("Update");
            editor.setContent( json );

            // Any result other than 0, the Update button, ends editing without writing anything.
            int res = editor.open();
            if ( res != 0 )
                return;

            // The edited text is kept across retries so the next editor opens with it.
            json = editor.getContent();

            boolean resUpdate;
            try
            {
                resUpdate = docsViewController.updateFromJson( connection, database, collection, this, refreshDoc, json );
            }
            catch ( JsonParseException ex )
            {
                MessageDialog.openInformation( getShell(), "JSON Parse Error", ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol() );
                // Putting both cursor ends on the error position makes the next editor open with
                // the caret at the fault.
                cursorStart = cursorEnd = ex.getErrPos();
                continue;
            }

            // The controller reports false when it starts nothing, and then no status is shown.
            if ( resUpdate )
                showOperationStatus( "Update document..." );
            return;
        }
    }


    /**
     * Asks for a new value for one field and writes it. It refuses a missing field, a field
     * without a parent, the top-level _id, and a document shown without _id, each with a message.
     * Multi-document options are offered only for fields outside arrays, and writing to all query
     * matches only when a query exists. It returns true only when the controller has started the
     * write.
     */
    public static boolean editValue( Connection connection, String dbName, String collName,
                                   DocsViewControllerCallback client, Field field, String currQuery, Shell shell,
                                   DocsViewController docsViewController, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider )
    {
        String msgTitle = "Edit Value";

        if ( field == null )
        {
            MessageDialog.openError(shell, msgTitle, "No field found to edit");
            Logger.error( "No field found to edit" );
            return false;
        }

        // The parent is needed for the dialog and for finding the document's _id.
        Field parent = field.getParent();
        if ( parent == null )
        {
            MessageDialog.openError(shell, msgTitle, "Field has no parent");
            Logger.error( "edit value: field has no parent" );
            return false;
        }

        // Only the top-level _id is protected; nested fields named _id can be edited.
        if ( field.isTopLevelField() && field.getName().equals( "_id" ) )
        {
            MessageDialog.openError(shell, msgTitle, "_id field cannot be changed");
            return false;
        }

        EditValueDialog dlg = new EditValueDialog( shell, valueConverter, cellEditorProvider );
        // Array elements have positions that differ between documents, so writing them to several
        // documents is not offered.
        boolean canOverwriteMulti = field.getParentArray() == null;
        // The fifth argument enables writing to documents matching the current query, which needs
        // a non-empty query; the sixth enables the other multi-document option.
        int res = dlg.open( parent, field.getName(), field.getValue(), field.getType(), canOverwriteMulti && ! Strings.isNullOrEmpty( currQuery ), canOverwriteMulti );
        if ( res != 0 )
            return false;

        // The _id check comes after the dialog, so the user sees the dialog even for a document
        // without _id.
        Object id = parent.getRawDocIdValue( valueConverter );
        if ( id == null )
        {
            client.showErrorMessage( msgTitle, "_id field is currently excluded." );
            Logger.error( "edit value: document has no ID" );
            return false;
        }

        Object dbValue = dlg.getValue();
        MultiWriteOption multiWriteOption = dlg.getMultiWriteOption();

        // The value returned by the dialog goes to the controller together with the chosen
        // multi-write option.
        return docsViewController.editValue( connection, dbName, collName, client, field, currQuery, dbValue, multiWriteOption );
    }


    /**
     * JSON editors opened with this panel as callback validate through the controller; invalid
     * text raises JsonParseException.
     */
    @Override
    public boolean validateJson(String json) throws JsonParseException
    {
        return docsViewController.validateJson( json );
    }


    /**
     * Maps the combo index back to a view; with no combo or no selection it falls back to the tree
     * view.
     */
    protected Views getComboSelectedView()
    {
        if ( comboViewType == null )
            return Views.TREE;

        switch ( comboViewType.getSelectionIndex() )
        {
            case 0:
                return Views.TREE;
            case 1:
                return Views.TABLE;
            case 2:
                return Views.JSON;
        }

        return Views.TREE;
    }


    /**
     * Moves the combo without triggering view changes; a null combo is ignored because subclasses
     * may never create it.
     */
    protected void setComboSelectedView( Views view )
    {
        if ( null == comboViewType )
            return;

        switch ( view )
        {
            case TREE:
                comboViewType.select( 0 );
                break;

            case TABLE:
                comboViewType.select( 1 );
                break;

            case JSON:
                comboViewType.select( 2 );
                break;

            default:
                break;
        }
    }

    /**
     * Fills an empty table cell. The cell must lie in a selected row and a named column and have
     * no field yet. The field's type defaults to the column's type, and its path joins the table's
     * view levels from the current offset with the column name.
     */
    @Override
    public void addNewValue()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsTableView tableView = docsView.getDocsTableView();
        Field field = tableView.getSelectedField();
        Field root = tableView.getSelectedObject();
        String colName = tableView.getSelectedColumnName();

        // An existing field goes through editValue instead; this handles only missing cells.
        if ( field == null && root != null && ! colName.isEmpty() )
        {
            // get type from column
            FieldType colType = tableView.getColumnType( colName );

            // construct pathname to selected field
            List<Field> viewLevels = tableView.getViewLevels();
            // View levels before the offset are not part of the path inside the selected row.
            int offset = tableView.getCurrentFieldPathOffset();
            StringBuilder pathName = new StringBuilder();
            int sz = viewLevels.size();
            // Levels named "address" and "geo" after the offset and column "lat" give the path
            // "address.geo.lat".
            for ( int i = offset; i < sz; ++i )
            {
                pathName.append( viewLevels.get( i ).getName() );
                pathName.append( '.' );
            }
            pathName.append( colName );

            EditValueDialog dlg = new EditValueDialog( getShell(), valueConverter, docsViewController.getCellEditorProvider() );
            // Rows inside an array do not get the multi-document options.
            boolean canAddMulti = root.getParentArray() == null;
            int res = dlg.open( root, pathName.toString(), null, colType , canAddMulti && getCurrentQuery() != null, canAddMulti );
            if ( res != 0 )
                return;

            // The path levels, offset and column name go on separately, since the controller
            // builds the missing levels below root.
            addNewValue( root, viewLevels, offset, colName, dlg.getFieldType(), dlg.getValue(), dlg.getMultiWriteOption() );
        }
    }

    /**
     * Renames the selected field and shows a status only when the rename has started.
     */
    @Override
    public void renameKey()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = docsView.getSelectedField();
        if ( field == null )
            return;

        if ( renameField( connection, database, collection, this, field, getCurrentQuery(), getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider() ) )
        {
            showOperationStatus("Renaming field '" + field.getPathName() + "'");
        }
    }

    /**
     * Asks for a new key name and starts the rename. The field must have an object parent and its
     * document must have an _id value. Array elements have no key to rename across documents, so
     * they get no multi-document options. Returns true only when the controller started the
     * rename.
     */
    public static boolean renameField( Connection connection, String database, String collection,
                                       DocsViewControllerCallback client, Field field, String currQuery, Shell shell,
                                       DocsViewController docsViewController, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider )
    {
        String msgTitle = "Rename Field";

        Field parent = field.getParent();
        // Array elements are named by index, so only object members can be renamed.
        if ( parent == null || ! (parent instanceof ObjectField) )
        {
            MessageDialog.openError(shell, msgTitle, "Field has no Object parent");
            return false;
        }

        Object id = parent.getRawDocIdValue( valueConverter );
        if ( id == null )
        {
            MessageDialog.openError(shell, msgTitle, "_id field is currently excluded.");
            return false;
        }

        // Decides whether the dialog offers the multi-document choices.
        boolean isArrayElement = field.getParentArray() != null;
        RenameKeyDialog dlg = new RenameKeyDialog( shell, valueConverter, cellEditorProvider );
        // Writing to all documents matching the query is offered only for object members when a
        // query exists.
        int res = dlg.open( (ObjectField) parent, field.getName(), field.getValue(), field.getType(), ! isArrayElement && ! Strings.isNullOrEmpty( currQuery ), ! isArrayElement );
        if ( res != 0 )
            return false;

        String newKey = dlg.getFieldName();
        MultiWriteOption multiWriteOption = dlg.getMultiWriteOption();

        return docsViewController.renameField( connection, database, collection, client, field, currQuery, newKey, multiWriteOption );
    }


    /**
     * Asks for a name, type and value and adds the field to parent. It returns what the controller
     * returns, which callers show as the new field's path, or null when the dialog is cancelled.
     */
    public static String addKey( Connection connection, String database, String collection,
                                 DocsViewControllerCallback client, ObjectField parent, String currQuery, Shell shell,
                                 DocsViewController docsViewController, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider )
    {
        AddKeyValueDialog dlg = new AddKeyValueDialog( shell, valueConverter, cellEditorProvider );
        // Multi-document adds are not offered inside arrays.
        boolean canAddMulti = parent.getParentArray() == null;
        int res = dlg.open( parent, canAddMulti && ! Strings.isNullOrEmpty( currQuery ), canAddMulti );
        if ( res != 0 )
            return null;

        FieldType fieldType = dlg.getFieldType();
        String fieldName = dlg.getFieldName();
        Object fieldValue = dlg.getValue();
        MultiWriteOption multiWriteOption = dlg.getMultiWriteOption();

        // The controller may also return null, and the caller then shows no status.
        return docsViewController.addKey( connection, database, collection, client, parent, currQuery, fieldType, fieldName, fieldValue, multiWriteOption );
    }

    /**
     * Adds below the selection: an object gets a new field, and an array gets a new element. A
     * selected scalar is replaced by its parent, so adding next to a value targets the object or
     * array holding it.
     */
    @Override
    public void addKey()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = docsView.getSelectedField();
        if ( field == null )
            return;

        // Only objects and arrays can take new entries, so a scalar selection moves up one level.
        if ( ! (field instanceof ObjectField) &&
             ! (field instanceof ArrayField) )
            field = field.getParent();

        if ( field instanceof ObjectField )
        {
            String newPathName = addKey( connection, database, collection, this, (ObjectField) field, getCurrentQuery(), getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider() );
            if ( newPathName != null )
                showOperationStatus("Adding field '" + newPathName + "'");
        }
        else
        if ( field instanceof ArrayField )
        {
            // Arrays take an element instead of a key-value pair.
            if ( addElement( connection, database, collection, this, (ArrayField) field, getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider() ) )
            {
                showOperationStatus("Adding element to '" + field.getPathName() + "'");
            }
        }
    }


    /**
     * Adds an element to the array the table is currently showing. Without such an array it does
     * nothing.
     */
    @Override
    public void addElementInTableView()
    {
        if ( isBusy )
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        ArrayField array = docsView.getDocsTableView().getCurrentArray();
        if ( array == null )
            return;

        if ( addElement( connection, database, collection, this, array, getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider() ) )
            showOperationStatus("Adding element to '" + array.getPathName() + "'");
    }


    /**
     * Asks for an element and appends it to array. The document must have an _id value. The
     * dialog's default type is the type of the last element, so appending to a list of numbers
     * starts with a number type, and an empty array defaults to string. Returns true only when the
     * controller started the write.
     */
    public static boolean addElement( Connection connection, String database, String collection, DocsViewControllerCallback client, ArrayField array, Shell shell, DocsViewController docsViewController, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider )
    {
        String errTitle = "Failed to add element";
        Object id = array.getDocIdValue();
        if ( id == null )
        {
            client.showErrorMessage(errTitle, "_id field is currently excluded.");
            return false;
        }

        // The element list is read only to choose the default type.
        List<Field> elements = array.getElements();
        FieldType defaultType = FieldType.STRING;
        // The last element stands for the array's current content type.
        if ( elements.size() > 0 )
            defaultType = elements.get(elements.size() - 1).getType();

        AddElementDialog dlg = new AddElementDialog( shell, valueConverter, cellEditorProvider, defaultType );
        int res = dlg.open( array );
        if (res != 0)
            return false;

        FieldType elementType = dlg.getFieldType();
        Object elementValue = dlg.getValue();

        return docsViewController.addElement( connection, database, collection, client, array, elementType, elementValue );
    }

    /**
     * Removes the selected entry. A document goes to deleteDocument. An array element that is
     * first or last is removed by position. Other elements are removed by their name, the index.
     * Object fields go through the static removeField, which also offers removal from all
     * documents. A status is shown only once removal has started.
     */
    @Override
    public void removeField()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = docsView.getSelectedField();
        if ( field == null )
            return;

        // Deleting a document needs its own confirmation and bookkeeping, which deleteDocument
        // provides.
        if ( field instanceof Document )
        {
            // redirect to deleteDocument
            deleteDocument();
            return;
        }

        // Array elements need confirmation and removal by position or index, because they have no
        // key.
        if ( field.isArrayElement() )
        {
            Field parent = field.getParent();
            if ( parent != null && parent instanceof ArrayField )
            {
                ArrayField array = (ArrayField) parent;
                boolean started;
                // First and last elements can be removed by end. In an array with one element,
                // that element is both first and last and counts as the last.
                if ( array.getFirstElement() == field || array.getLastElement() == field )
                {
                    if ( ! confirmRemoveElement( getShell(), array.getLastElement() == field ) )
                        return;
                    // The boolean asks the controller to remove the last element when true and the
                    // first when false.
                    started = docsViewController.removeElement( connection, database, collection, this, array, array.getLastElement() == field );
                }
                else
                {
                    // A middle element is removed through its name, which holds its index.
                    if ( ! confirmRemoveElement( getShell(), field.getName() ) )
                        return;
                    started = docsViewController.removeElement( connection, database, collection, this, array, field.getName() );
                }

                if ( started )
                    showOperationStatus("Removing element " + field.getName() + " from '" + array.getPathName() + "'");
            }
        }
        else
        {
            if ( removeField( connection, database, collection, this, field, getShell(), docsViewController ) )
                showOperationStatus("Removing field '" + field.getPathName() + "'");
        }
    }


    /**
     * Asks whether to remove one field from this document or from all documents, then starts the
     * removal. The field needs an object parent and its document an _id value. Returns true only
     * when the controller started the removal.
     */
    public static boolean removeField( Connection connection, String database, String collection,
                                       DocsViewControllerCallback client, Field field, Shell shell,
                                       DocsViewController docsViewController )
    {
        String msgTitle = "Remove Field";

        Field p = field.getParent();
        if ( p != null && p instanceof ObjectField )
        {
            Object id = field.getDocIdValue();
            if ( id == null )
            {
                String errMsg = "_id field is currently excluded.";
                client.showErrorMessage(msgTitle, errMsg);
                return false;
            }

            // Three buttons: 0 removes from this document, 1 removes from all documents, and
            // anything else, including closing, cancels.
            int res = MessageDialogs.openDialog( shell, "Remove Field", "Remove '" + field.getPathName() + "' ?", MessageDialog.QUESTION, "&Remove", "Remove from &all documents", "&Cancel", true );
            boolean removeFromAllDocs;

            // Button index 1 sets the flag that removes the field from every document.
            if ( res == 1 )
                removeFromAllDocs = true;
            else if ( res == 0 )
                removeFromAllDocs = false;
            else
                // cancelled
                return false;

            return docsViewController.removeField( connection, database, collection, client, field, removeFromAllDocs );
        }
        else
        {
            client.showErrorMessage( msgTitle, "Removed field has no object parent" );
            return false;
        }
    }


    // ---------------------------------------------------------------------
    // Element removal

    public static boolean confirmRemoveElement( Shell shell, String index )
    {
        // The element is named by its index text, so index "3" reads "Remove element 3?". Only the
        // first button confirms.
        int res = MessageDialogs.openDialog( shell, "Remove element", "Remove element " + index + "?", MessageDialog.WARNING, "&Remove Element", "&Cancel", true );
        return res == 0;
    }


    /**
     * removeLast picks the wording "last" or "first"; only the first button confirms.
     */
    public static boolean confirmRemoveElement( Shell shell, boolean removeLast )
    {
        String pos = removeLast ? "last" : "first";

        int res = MessageDialogs.openDialog( shell, "Remove element", "Remove " + pos + " element?", MessageDialog.QUESTION, "&Remove Element", "&Cancel", true );
        return res == 0;
    }


    /**
     * Removes every selected item in one operation after confirmation. The controller reports
     * fully deleted documents and, for each partly changed document, the removed fields and array
     * indices. The view is updated from that report on the UI thread; on error the page is
     * reloaded so the view matches the database.
     */
    @Override
    public void removeMultipleItems()
    {
        if ( isBusy )
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        List<Field> selFields = docsView.getSelectedFields();
        if ( selFields == null || selFields.size() < 1 )
            return;

        // The counters hold fully deleted documents, removed fields or elements, and the documents
        // they come from. The message lists only the non-zero parts, for example "2 full
        // document(s)" followed by "5 field(s) or element(s) from 3 document(s)!".
        Function<Triple<Integer, Integer, Integer>, Boolean> confirmCallback = counters -> {
            int res = MessageDialogs.openDialog(getShell(), "Remove Selected Items", "You are about to remove\n"
                    + (counters.first > 0 ? counters.first + " full document(s)\n" : "")
                    + (counters.second > 0 ? counters.second + " field(s) or element(s) from " + counters.third + " document(s)!" : ""),
                    MessageDialog.QUESTION, "&Remove Items", "&Cancel", true);
            return res == 0;
        };

        // The callback may run off the UI thread, so the display is checked before any widget work
        // is queued.
        if ( docsViewController.removeMultipleItems( connection, database, collection, (errMsg, deletedDocs, removalFields) ->
        {
            // The display is read from the panel and checked for null or disposal before asyncExec
            // is called.
            Display display = getDisplay();
            if (display == null || display.isDisposed())
                return;
            display.asyncExec(() ->
            {
                if ( isDisposed() )
                    return;

                operationDone();

                if ( ! Strings.isNullOrEmpty( errMsg ) )
                {
                    showErrorMessage( "Failed to delete selected items", errMsg );
                    refresh();
                    return;
                }

                // remove documents from view that have been purely deleted
                DocsContainer docsContainer = docsView.getDocsContainer();
                // Fully deleted documents are handled as in deleteDocument: taken from the added
                // list or the cache, and the cursor index is moved back for result documents.
                for ( Document doc : deletedDocs )
                {
                    if ( doc.isNew )
                        addedDocuments.remove( doc );
                    else
                    {
                        pageCache.removeDocument( doc );
                        if ( result != null )
                            // cursor will skip one element in this case, so lets take care of that
                            result.decreaseCursorDocIndex();
                    }

                    if ( docsContainer != null )
                        docsContainer.removeDocument( doc );
                }
                // Renumbering runs once after all deletions instead of once per document.
                reindexDocuments( docsContainer );
                docsContainerChanged( null );

                // now proceed with partials
                Set<Document> prunedDocs = removalFields.keySet();
                // Partial removals follow only after full deletions are handled, since documents
                // removed as a whole need no field updates.
                if ( prunedDocs == null )
                    return;

                for ( Document doc : prunedDocs )
                {
                    Pair<List<Field>, Map<ArrayField, List<Integer>>> removalSet = removalFields.get( doc );
                    // Removed object fields are taken out of their parents and the view is told
                    // about each one; fields whose parent is not an object are left as they are.
                    for ( Field removedField : removalSet.getFirst() )
                    {
                        Field parent = removedField.getParent();
                        if ( parent instanceof ObjectField )
                        {
                            // remove field from tree view
                            ((ObjectField) parent).removeField( removedField );
                            fieldChanged( parent, FieldChangeType.FIELD_REMOVED );
                        }
                    }

                    // remove array elements from view (in reverse order)
                    for ( ArrayField array : removalSet.getSecond().keySet() )
                    {
                        List<Integer> indices = removalSet.getSecond().get( array );
                        // Iterating from the end keeps earlier indices valid: with indices [1, 3],
                        // element 3 goes first, so index 1 still names the same element.
                        for ( int i = indices.size() - 1; i >= 0; --i )
                        {
                            int index = indices.get( i );
                            array.removeElement( index );
                        }

                        // After removal the remaining elements are numbered again, so their names
                        // match their new positions before the view redraws.
                        array.renumerateElements();
                        fieldChanged( array, FieldChangeType.ELEMENT_REMOVED );
                    }
                }
            });
        }, confirmCallback, selFields ) )
        {
            showOperationStatus("Removing selected items");
        }
    }


    /**
     * Adds an empty column to the table view under a name the user enters, with "new_key" offered
     * as the default. Names containing '.' are refused, because a dot separates path levels. The
     * column exists only in the view; nothing is written to the database.
     */
    @Override
    public void addTableColumn()
    {
        if (isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        InputDialog dlg = new InputDialog(getShell(), "Add Table Column", "Column Name", "new_key", null);
        int res = dlg.open();
        if (res != 0)
            return;

        String colName = dlg.getValue();
        // A dot would be read as a nested path, as in "address.geo.lat", so it cannot be part of a
        // single field name.
        if ( colName.indexOf( '.') >= 0 )
        {
            MessageDialog.openError( getShell(), "Add Table Column", "Field names cannot contain a '.'" );
            return;
        }

        // An empty name adds no column.
        if ( colName != null && !colName.isEmpty() )
        {
            DocsTableView tableView = docsView.getDocsTableView();
            tableView.addColumn( colName );
        }
    }


    /**
     * Expands every node of the tree view, whichever view is active.
     */
    public void expandAll()
    {
        docsView.getDocsTreeView().getTreeViewer().expandAll();
    }
}
