/*
 * Builds the preferences dialog as a set of tabs, fills each tab's widgets from the shared
 * AppProperties.INSTANCE, and writes the edited values back only when OK is pressed. The General,
 * Legacy UUID and Online tabs are always built, while the IntelliShell and Background tabs exist
 * only for the DM tool, so their widget fields stay null otherwise. The constructor's optional
 * Category chooses which tab is shown first. okPressed runs one setter per tab in a fixed order
 * and stops at the first that returns false, keeping the dialog open; AppProperties.INSTANCE.save
 * and the close happen only after every setter succeeds. After the dialog closes, isDateChanged
 * reports whether the date time zone or date format was changed.
 */
package t3.utils.gui.dialogs;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.gui.Components;
import t3.utils.gui.FontInstance;
import t3.utils.gui.FontSource;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;
import t3.utils.properties.ShellExecutablePath;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.validation.Validator;

/**
 * Suppresses the unused-member and magic-number warnings for the whole class.
 */
@SuppressWarnings({"unused","MagicNumber"})

/**
 *
 * PropertiesDialog is a dialog where the user can change his
 * preference values.
 * The values are loaded from AppProperties. Once the user clicks "OK",
 * they will be saved again.
 *
 */
public class PropertiesDialog extends SmartSizeDialogBase {

    // Entry 0 is the label for the local zone and the rest are UTC offsets. The selected entry's
    // text is stored verbatim as the date display time zone and matched back by exact string
    // equality, so an entry must not be reworded without also changing the values already stored.
    private static final String[] TIME_ZONES = {"Local Time Zone", "-12:00", "-11:00", "-10:00", "-09:30", "-09:00",
        "-08:00", "-07:00", "-06:00", "-05:00", "-04:30", "-04:00", "-03:30", "-03:00", "-02:00", "-01:00", "UTC",
        "+01:00", "+02:00", "+03:00", "+03:30", "+04:00", "+04:30", "+05:00",
        "+05:30", "+05:45", "+06:00", "+06:30", "+07:00", "+08:00", "+08:45",
        "+09:00", "+09:30", "+10:00", "+10:30", "+11:00", "+11:30", "+12:00",
        "+12:45", "+13:00", "+14:00"
    };

    // Exists only for the DM tool, because createBackgroundTab builds it; setBackOpsProperties
    // parses it on OK.
    private Text txtBackOps;
    
    // Kept as a field so that a validation failure in setBackOpsProperties can switch back to this
    // tab.
    private TabItem tiBackOps;
    
    // Created empty; updateContents fills it with a text that quotes MAX_NUM_BACK_OPS. It is null
    // for tools other than DM.
    private Label lblBackOpsHint;

    // Inclusive upper bound for parallel background operations, shared by the focus-loss check,
    // the OK validation and the hint text; the lower bound is always 1.
    private static final int MAX_NUM_BACK_OPS = 25;
    
    /** The time zone combo box. */
    protected Combo comboTZs;

    /** The Combo for the date display format. */
    protected Combo comboDateFormat;
    
    // Null until the user confirms a choice in the FontDialog during this session. On OK the
    // editor font is changed only when this is non-null, so cancelling the font picker leaves the
    // saved font unchanged.
    private FontData editorFontData; 

    /** The t3 tool. */
    private final T3Tools tool;

    /** The properties mode. */
    private final PropertiesMode propertiesMode;

    // Shared by all tab builders and by the validators, which call setSelection on it to bring a
    // failing tab into view.
    private TabFolder tabFolder;
    private TabItem generalTabItem;
    // Left empty when created and filled in updateContents; setGeneralProperties requires a
    // positive integer here.
    protected Text txtInitDocNum;

    // Null unless the DM tool built the IntelliShell tab.
    private TabItem intelliShellTabItem;

    /** The path to the mega shell executable, can be empty. */
    private Text megaShellExecutablePathText;
    // Starts as the stored source, is changed by the radio listeners, the text modify listener and
    // the file picker, and is written back in setIntelliShellProperties.
    private ShellExecutablePath.Source shellExecutablePathSource;
    // Holds the trimmed stored path at creation or a path picked with the file dialog;
    // setIntelliShellProperties overwrites it from the text field before saving.
    private String megaShellExecutablePath;
    
    /**
     * The T3Tools enum identifies the different tools in the tool suite.
     */
    public static enum T3Tools {
        DM,
        SE,
        DCS,
    }

    /**
     * The PropertiesMode enum determines if properties for a commercial or a non-commercial user
     * are being read or saved.
     */
    public static enum PropertiesMode {
        /** The commercial license user. */
        CommercialLicenseUser,
        /** The non commercial license user. */
        NonCommercialLicenseUser,
    }

    /**
     * The category to open when showing
     * the dialog.
     */
    public static enum Category {
        /**
         * GENERAL, LEGACY_UUID and UPDATES are applied while their tabs are built, and MEGA_SHELL
         * is applied later in updateContents. A null category matches none of them, so the tab
         * folder keeps its own initial selection.
         */
        GENERAL, MEGA_SHELL, LEGACY_UUID, GRID_FS, UPDATES
    }

   /**
     * Instantiates a new properties dialog.
     */
    public PropertiesDialog(final Shell parentShell, T3Tools tool, PropertiesMode propertiesMode,
            Category defaultCategory) {
        // Stores the tool, mode and category before any widget exists, because createDialogArea
        // and the tab builders branch on them.
        super(parentShell);
        this.tool = tool;
        // May be null; every later check is written as Category.X.equals(defaultCategory), which
        // simply yields false for null.
        this.defaultCategory = defaultCategory;
        this.propertiesMode = propertiesMode;
    }

    public PropertiesDialog(final Shell parentShell, T3Tools tool, PropertiesMode propertiesMode) {
            // Passes a null category, so no tab is forced to the front.
            this(parentShell, tool, propertiesMode, null);
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Preferences");
        // The minimum size of 400 by 200 is given in logical units and scaled to physical pixels,
        // so it holds on high-DPI displays.
        newShell.setMinimumSize(SwtUtils.logical2PhysicalX(400), SwtUtils.logical2PhysicalY(200));
    }

    /**
     * @see org.eclipse.jface.dialogs.TrayDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // OK is the default button, so pressing Enter runs okPressed and its validation.
        createButton(parent, OK, "OK", true);
        createButton(parent, CANCEL, "Cancel", false);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        // The base dialog supplies the container; its layout is replaced with a single-column grid
        // that holds the tab folder.
        final Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1)
                .equalWidth(false).spacing(10, 10).margins(10, 10).create());

        tabFolder = new TabFolder(container, SWT.NONE);
        // FILL alignment with grab on both axes lets the tab folder take all space when the dialog
        // is resized.
        tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true)
                .create());

        // Create the tabs.
        createGeneralTab(tabFolder);

        // Tabs appear in the order their builders are called: General, IntelliShell for DM, Legacy
        // UUID, Background for DM, and Online.
        if (T3Tools.DM == tool) {
            createIntelliShellTab(tabFolder);
        }

        createLegacyUuidTab(tabFolder);

        if (T3Tools.DM == tool) {
            createBackgroundTab(tabFolder);
        }

        createUpdatesTab(tabFolder);

        return container;
    }

    /**
     * Creates the General tab (The initial number of documents to display when opening a collection, etc).
     *
     * @param tabFolder the tab folder
     */
    private void createGeneralTab(final TabFolder tabFolder) {
        // Each TabItem needs a child composite of the folder attached through setControl; the
        // General tab uses a two-column grid of labels and inputs.
        generalTabItem = new TabItem(tabFolder, SWT.NONE);
        generalTabItem.setText("General");

        final Composite generalContainer = new Composite(tabFolder, SWT.NONE);
        generalContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10)
                .margins(10, 10).create());

        generalTabItem.setControl(generalContainer);

        final Label lblInitDocs = new Label(generalContainer, SWT.NONE);
        // The label text contains a line break so the long text uses two rows in the left column.
        lblInitDocs.setText("Initial page size when showing\nresult documents:");

        txtInitDocNum = new Text(generalContainer, SWT.BORDER);
        txtInitDocNum.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(true,
                false).create());

        // The General tab is selected here only when the dialog was opened for GENERAL.
        if (Category.GENERAL.equals(defaultCategory)) {
            tabFolder.setSelection(generalTabItem);
        }

        final Label lblDateDisplayTZ = new Label(generalContainer, SWT.NONE);
        lblDateDisplayTZ.setText("Local time zone to display date values in:");

        // READ_ONLY keeps the combo text equal to one of TIME_ZONES, which setGeneralProperties
        // stores through getText.
        comboTZs = new Combo(generalContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboTZs.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.TOP).grab(true, false)
                .create());

        for (String tz : TIME_ZONES) {
            comboTZs.add(tz);
        }

        // Select the Local Time zone by default.
        comboTZs.select(0);

        // Now select the time zone saved in the properties if it is available.
        for (int i = 0; i < TIME_ZONES.length; i++) {
            // If the stored zone matches no entry, index 0 chosen above remains selected. The loop
            // stops at the first exact match.
            if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals(TIME_ZONES[i])) {
                comboTZs.select(i);
                break;
            }
        }
        
        final Label lblDateDisplayFormat = new Label(generalContainer, SWT.NONE);
        lblDateDisplayFormat.setText("Format to display date values in:");
        
        comboDateFormat = new Combo(generalContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboDateFormat.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.TOP).grab(true, false)
        		.create());
        
        // The item order matters: setGeneralProperties maps index 0 to ISO and any other index to
        // CURRENT_LOCALE.
        comboDateFormat.add("ISO Date Format");
        comboDateFormat.add("Default Locale");
        // Every stored format other than CURRENT_LOCALE is shown as the ISO item.
        if(AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.CURRENT_LOCALE) {
        	comboDateFormat.select(1);
        } else {
        	comboDateFormat.select(0);
        }
        
        
        Label editorFontLabel = new Label(generalContainer, SWT.NONE);
        editorFontLabel.setText("Editor font:");
        
        final Button changeEditorFontButton = new Button(generalContainer, SWT.PUSH);
        changeEditorFontButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        
        // The first FontData of the current editor font describes the starting face, style and
        // height. This local copy shadows the field and is captured by the listener as the
        // fallback when no font has been picked yet.
        Font editorFont = FontSource.getFont(FontInstance.EDITOR_FONT, getShell().getDisplay());
        final FontData editorFontData = editorFont.getFontData()[0];
        
        // The button shows the current font, e.g. "Mono (Bold) - 11", and clicking it opens the
        // font picker.
        setChangeEditorFontButtonText(editorFontData, changeEditorFontButton);
        changeEditorFontButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = PropertiesDialog.this.getShell();

                FontDialog dlg = new FontDialog(shell);
                
                // Seeds the picker with the last font chosen in this session, or with the current
                // editor font if none was chosen.
                dlg.setFontList(new FontData[]{PropertiesDialog.this.editorFontData == null ? editorFontData : PropertiesDialog.this.editorFontData});
                // FontDialog.open returns null when the user cancels.
                FontData fontData = dlg.open();
                
                if (fontData != null) {
                	// The choice is only recorded here; it is applied and persisted in
                	// setGeneralProperties when OK is pressed.
                	PropertiesDialog.this.editorFontData = fontData;
                	
               		setChangeEditorFontButtonText(fontData, changeEditorFontButton);
                }

			}

        	
		});
        

        // The checkbox area spans both columns of the General grid and lays the checkboxes out two
        // per row.
        if (T3Tools.DM == tool || T3Tools.SE == tool) {
        	
        	Composite checkBoxContainer = new Composite(generalContainer, SWT.NONE);
        	
        	checkBoxContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2,1).create());
        	checkBoxContainer.setLayout(DpiGridLayoutFactory.fillDefaults().equalWidth(true).margins(0, 0).extendedMargins(0,0,0,0).numColumns(2).create());

            // These buttons stay null for tools other than DM and SE, which is why
            // setGeneralProperties checks each one for null before reading it.
            btnShowTypeIconsTreeView = new Button(checkBoxContainer, SWT.CHECK);
            btnShowTypeIconsTreeView.setText("Show type icons in tree view");
            btnShowTypeIconsTreeView.setLayoutData(DpiGridDataFactory.fillDefaults().create());
            btnShowTypeIconsTreeView.setSelection(AppProperties.INSTANCE.isShowTypeIconsTreeView());
            

            btnAutoExpandFirst = new Button(checkBoxContainer, SWT.CHECK);
            btnAutoExpandFirst.setText("Auto-expand first document in tree view");
            btnAutoExpandFirst.setLayoutData(DpiGridDataFactory.fillDefaults().create());
            btnAutoExpandFirst.setSelection(AppProperties.INSTANCE.isAutoExpandFirstDoc());

            btnShowTypeIconsTableView = new Button(checkBoxContainer, SWT.CHECK);
            btnShowTypeIconsTableView.setText("Show type icons in table view");
            btnShowTypeIconsTableView.setLayoutData(DpiGridDataFactory.fillDefaults().create());
            btnShowTypeIconsTableView.setSelection(AppProperties.INSTANCE.isShowTypeIconsTableView());

        	

            // The collection-tab options are added only for DM.
            if (T3Tools.DM == tool) {
                btnAllowMultipleCollViewTabs = new Button(checkBoxContainer, SWT.CHECK);
                btnAllowMultipleCollViewTabs.setText("Allow multiple tabs per collection");
                btnAllowMultipleCollViewTabs.setLayoutData(DpiGridDataFactory.fillDefaults().create());
                btnAllowMultipleCollViewTabs.setSelection(AppProperties.INSTANCE.isAllowMultipleCollectionTabs());
                
                btnShowDbInCollectionTabs = new Button(checkBoxContainer, SWT.CHECK);
                btnShowDbInCollectionTabs.setText("Show database in collection tabs");
                btnShowDbInCollectionTabs.setLayoutData(DpiGridDataFactory.fillDefaults().create());
                btnShowDbInCollectionTabs.setSelection(AppProperties.INSTANCE.isShowDbInCollectionTabs());
            } else {
                // For SE the third checkbox leaves an empty cell in the two-column grid, and this
                // blank label fills it.
                new Label(checkBoxContainer, SWT.NONE);
            }

        }

    }

	// Formats the button text as name, style and height, e.g. "Mono (Bold Italic) - 11".
	private void setChangeEditorFontButtonText(FontData editorFontData, final Button changeEditorFontButton) {

		String editorFontStyle = "";
		// getStyle is a bit mask, so bold plus italic needs its own case. Any other value leaves
		// the style text empty and produces two spaces in the label.
		switch(editorFontData.getStyle()) {
			case SWT.NORMAL:
				editorFontStyle = "(Regular)";
				break;
			case SWT.BOLD:
				editorFontStyle = "(Bold)";
				break;
			case SWT.ITALIC:
				editorFontStyle = "(Italic)";
				break;
			case SWT.BOLD|SWT.ITALIC:
				editorFontStyle = "(Bold Italic)";
				break;
				
		}
		changeEditorFontButton.setText(
				editorFontData.getName()+" "+editorFontStyle+" - "+editorFontData.getHeight());
	}

    /**
     * Sets the document initial number. Shows an error dialog if there is an error.
     * 
     * @return true, if successful
     */
    private boolean setGeneralProperties() {
        // -1 is a sentinel, so text that cannot be parsed and values of zero or below reach the
        // same error path. For example "abc" and "0" are both rejected, and so is " 5", because
        // parseInt does not accept spaces.
        int initNumDocs = -1;
        try {
            initNumDocs = Integer.parseInt(txtInitDocNum.getText());
        } catch (NumberFormatException e) {
            // ignore
            // 'initNumDocs' is already '-1'.
        }

        if (initNumDocs <= 0) {
            // Brings the General tab to the front so the user can see the invalid field behind the
            // error dialog.
            tabFolder.setSelection(generalTabItem);

            // The message quotes the trimmed text, or says "empty" when nothing usable was typed.
            final String docNum = Strings.nullToEmpty(txtInitDocNum.getText()).trim();
            MessageDialog.openError(getShell(), "Invalid Collection View Preferences",
                    "The initial number of documents to load when opening a connection must be 1 or more. Currently, it's "
                            + (docNum.isEmpty() ? "empty" : "'" + docNum + "'") + ".");
            // Returning false makes okPressed stop before the other setters and before save, so
            // the dialog stays open.
            return false;
        }

        // From here on, values go into the in-memory AppProperties.INSTANCE right away, while
        // writing them to storage is left to okPressed.
        AppProperties.INSTANCE.setInitNumDocsInDocsView(initNumDocs);
        
        // Each checkbox is read only if it was created for the current tool; otherwise the stored
        // value is left as it was.
        if (btnShowTypeIconsTreeView != null) {
        	AppProperties.INSTANCE.setShowTypeIconsTreeView(btnShowTypeIconsTreeView.getSelection());
        }
        
        if (btnShowTypeIconsTableView != null) {
            AppProperties.INSTANCE.setShowTypeIconsTableView(btnShowTypeIconsTableView.getSelection());
        }

        if (btnAutoExpandFirst != null) {
            AppProperties.INSTANCE.setAutoExpandFirstDoc(btnAutoExpandFirst.getSelection());
        }
        
        if (btnAllowMultipleCollViewTabs != null) {
            AppProperties.INSTANCE.setAllowMultipleCollectionTabs(btnAllowMultipleCollViewTabs.getSelection());
        }

        if (btnShowDbInCollectionTabs != null) {
            AppProperties.INSTANCE.setShowDbInCollectionTabs(btnShowDbInCollectionTabs.getSelection());
        }
        
        // The flag must be computed before the new zone is stored, because it compares the
        // previous stored zone with the combo text.
        isDateChanged = !AppProperties.INSTANCE.getDateDisplayTimeZone().equals(comboTZs.getText());
        AppProperties.INSTANCE.setDateDisplayTimeZone(comboTZs.getText());

    	// The previous format is captured before it is overwritten. The flag can only be set to
    	// true here, so a change of either zone or format marks the date as changed.
    	DateDisplayFormat prevFormat = AppProperties.INSTANCE.getDateDisplayFormat();
        if (comboDateFormat.getSelectionIndex() == 0) {
        	AppProperties.INSTANCE.setDateDisplayFormat(DateDisplayFormat.ISO);
        } else {
        	AppProperties.INSTANCE.setDateDisplayFormat(DateDisplayFormat.CURRENT_LOCALE);
        }
        if(AppProperties.INSTANCE.getDateDisplayFormat() != prevFormat) {
        	isDateChanged = true;
        }
        
        // Updates the live editor font through FontSource and then persists its name, style and
        // height, but only if a font was picked during this session.
        if(editorFontData != null) {
        	FontSource.setFont(FontInstance.EDITOR_FONT, editorFontData);
        	
        	AppProperties.INSTANCE.setEditorFontName(editorFontData.getName());
            AppProperties.INSTANCE.setEditorFontStyle(editorFontData.getStyle());
            AppProperties.INSTANCE.setEditorFontHeight(editorFontData.getHeight());
        }
        
        return true;
    }

    // False until setGeneralProperties runs on OK; after that it tells the opener whether the date
    // time zone or date format was changed.
    private boolean isDateChanged = false;
    public boolean isDateChanged() {
        return isDateChanged;
    }
    /**
     * Creates the mega shell tab apt for the mega shell integration
     * (where to search for the mega shell executable).
     *
     * @param tabFolder
     *            the composite
     */
    private void createIntelliShellTab(final TabFolder tabFolder) {
        // Builds a two-column grid in which the radio buttons and labels span both columns, while
        // the path text field and its browse button share one row.
        intelliShellTabItem = new TabItem(tabFolder, SWT.NONE);
        intelliShellTabItem.setText("IntelliShell");

        final Composite composite = new Composite(tabFolder, SWT.NONE);
        composite.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).spacing(5, 10).create());

        intelliShellTabItem.setControl(composite);

        // Read once here; the radio buttons below are pre-selected by comparing against this
        // value.
        shellExecutablePathSource = AppProperties.INSTANCE.getShellExecutablePathSource();

        // Display the option to use the bundled mega shell executable only where it is applicable.
        final Button useBundledShellButton;
        // The bundled option appears only when it applies. Otherwise the reference is null, and
        // the later listeners check for null before clearing it.
        if (ShellExecutablePath.isBundledApplicable()) {
            useBundledShellButton = new Button(composite, SWT.RADIO);
            useBundledShellButton.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
            useBundledShellButton.setText("Use the 'mongo' shell executable bundled with MongoChef");
            useBundledShellButton.setSelection(ShellExecutablePath.Source.BUNDLED.equals(shellExecutablePathSource));

            useBundledShellButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The radio listeners only record which source is chosen; SWT already groups
                    // radio buttons that share a parent.
                    shellExecutablePathSource = ShellExecutablePath.Source.BUNDLED;
                }
            });
        } else {
            useBundledShellButton = null;
        }

        final Button useShellOnPathButton = new Button(composite, SWT.RADIO);
        useShellOnPathButton.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
        useShellOnPathButton
                .setText("Use the 'mongo' shell executable found on the 'PATH' environment variable");
        useShellOnPathButton.setSelection(ShellExecutablePath.Source.ON_PATH.equals(shellExecutablePathSource));

        useShellOnPathButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shellExecutablePathSource = ShellExecutablePath.Source.ON_PATH;
            }
        });

        // Now try to find the path to the mega shell executable.
        final String shellOnPath = PathScanner.findShell();

        final Label currentShellOnPath = new Label(composite, SWT.NONE);
        currentShellOnPath.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).indent(36, 0).create());
        // A null or blank result shows the not-found message instead of a path.
        currentShellOnPath.setText(Strings.nullToEmpty(shellOnPath).trim().isEmpty()
                ? "The 'mongo' shell executable cannot be found." : "Found '" + shellOnPath + "'");

        final Button useSpecifiedShellPathButton = new Button(composite, SWT.RADIO);
        useSpecifiedShellPathButton.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
        useSpecifiedShellPathButton.setText("Use the following 'mongo' shell executable:");
        useSpecifiedShellPathButton.setSelection(ShellExecutablePath.Source.USER_SPECIFIED
                .equals(shellExecutablePathSource));

        useSpecifiedShellPathButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shellExecutablePathSource = ShellExecutablePath.Source.USER_SPECIFIED;
            }
        });

        // Now initialise the text field with the current mega shell executable path.
        megaShellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();

        megaShellExecutablePathText = new Text(composite, SWT.BORDER);
        megaShellExecutablePathText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(36, 0)
                .create());
        // The text is set before the modify listener is added, so filling in the stored path does
        // not switch the selection to the user-specified option.
        megaShellExecutablePathText.setText(megaShellExecutablePath);

        // Any edit to the path forces the user-specified source. The other radio buttons are
        // cleared by hand because setSelection called from code does not update the rest of the
        // group.
        megaShellExecutablePathText.addModifyListener(e -> {
            if (null != useBundledShellButton) {
                useBundledShellButton.setSelection(false);
            }
            useShellOnPathButton.setSelection(false);
            useSpecifiedShellPathButton.setSelection(true);
            shellExecutablePathSource = ShellExecutablePath.Source.USER_SPECIFIED;            
        });

        // A flat toolbar with a single push item serves as an icon-only browse button next to the
        // path field.
        final ToolBar choosePathButton = new ToolBar(composite, SWT.FLAT);
        choosePathButton.setLayoutData(DpiGridDataFactory.fillDefaults().create());

        final ToolItem itm = new ToolItem(choosePathButton, SWT.PUSH);

        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
        itm.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The handler does nothing when the item's data is the string "exited".
                if ("exited".equals(e.widget.getData())) {
                    return;
                }

                try {
                    final FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
                    fileDialog.setText("Select Shell Executable Path");
                    // FileDialog.open returns null when the user cancels, and then nothing
                    // changes.
                    final String selected = fileDialog.open();

                    if (selected != null) {

                        if(null != useBundledShellButton) {
                            useBundledShellButton.setSelection(false);
                        }
                        
                        useShellOnPathButton.setSelection(false);
                        
                        useSpecifiedShellPathButton.setSelection(true);
                        shellExecutablePathSource = ShellExecutablePath.Source.USER_SPECIFIED;
                        
                        megaShellExecutablePath = selected;
                        // setText also fires the modify listener, which applies the same radio
                        // state once more.
                        megaShellExecutablePathText.setText(selected);
                        // Puts the caret at the end of the path so the file name is visible in the
                        // field.
                        megaShellExecutablePathText.setSelection(selected.length());
                        megaShellExecutablePathText.setFocus();
                        // Enables the OK button once a path has been chosen.
                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                    }
                } catch (Throwable t) {
                    MessageDialog.openError(getShell(), "Execution Error",
                            "Could not execute the operation. Please try again.");
                    Logger.error(t, "Could not execute the operation. Please try again.");

                }
            }
        });

        // Created empty; updateContents sets its text. It is non-null only when this tab exists.
        lblIntelliShellHintText = new Label(composite, SWT.WRAP);
        final DpiGridDataFactory gdf = DpiGridDataFactory.fillDefaults().span(2, 1).indent(0, 5);
        if(OperatingSystem.isLinux()) { // let the hint label take the remaining space on Linux
            gdf.grab(true, true);
        }
        lblIntelliShellHintText.setLayoutData(gdf.create());
    }

    /**
     * Sets the intelli shell properties.
     * 
     * @return true, if successful
     */
    private boolean setIntelliShellProperties() {
        // The text field is the final source of the path, so typed edits win over a value picked
        // earlier with the file dialog; the path is trimmed before it is stored.
        megaShellExecutablePath = Strings.nullToEmpty(megaShellExecutablePathText.getText()).trim();

        // The path is saved even when another source is chosen, so it is kept for a later switch
        // back; this setter never fails.
        AppProperties.INSTANCE.setShellExecutablePathSource(shellExecutablePathSource);
        AppProperties.INSTANCE.setMegaShellExecutablePath(megaShellExecutablePath);

        return true;
    }

    /**
     * Creates the LUUID tab to determine which encoding should be used by default.
     * 
     * @param tabFolder
     *            the composite
     *            */
    private void createLegacyUuidTab(final TabFolder tabFolder) {
        final TabItem tiLUUID = new TabItem(tabFolder, SWT.NONE);
        tiLUUID.setText("Legacy UUID");

        final Composite compLUUID = new Composite(tabFolder, SWT.NONE);
        // Three columns: label, encoding combo and info button; the link below spans all three.
        compLUUID.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(10, 10)
                .margins(10, 10).create());

        tiLUUID.setControl(compLUUID);

        final Label lblNewLabel = new Label(compLUUID, SWT.NONE);
        lblNewLabel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, GridData.CENTER).span(1, 1)
                .grab(false, false).create());
        lblNewLabel.setText("Legacy UUID (0x03) Encoding:");
        comboLUUID = new Combo(compLUUID, SWT.READ_ONLY);
        comboLUUID.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.CENTER).span(1, 1)
                .grab(true, false).create());
        // Adds the enum values in declaration order and stores each one under its index as a
        // string key. For example, the third value is stored under "2", and
        // setLegacyUuidProperties uses that key to map the selection index back to the enum.
        for (final AppProperties.EncodingLUUID encoding : AppProperties.EncodingLUUID.values()) {
            final int currentIndex = comboLUUID.getItemCount();
            comboLUUID.add(encoding.toString());
            comboLUUID.setData("" + currentIndex, encoding);

            // Selects the item whose encoding equals the stored one.
            if (AppProperties.INSTANCE.getEncodignLUUID().equals(encoding)) {
                comboLUUID.select(currentIndex);
            }
        }

        // The Legacy UUID tab is selected only when the dialog was opened for LEGACY_UUID.
        if (Category.LEGACY_UUID.equals(defaultCategory)) {
            tabFolder.setSelection(tiLUUID);
        }

        // Display the explanation information button.
        Components.createInfoButton(
            compLUUID,
            "Legacy .NET / C# Encoding:\n"
                    + "The default encoding used by the .NET/C# driver. MongoChef will read, store and display the UUID the same way a .NET application would do.\n\n"
                    + "Legacy Java Encoding:\n"
                    + "The default encoding used by the Java driver. MongoChef will read, store and display the UUID the same way a Java application would do.\n\n"
                    + "Legacy Python Encoding:\n"
                    + "The default encoding used by the Python driver. MongoChef will read, store and display the UUID the same way a Python application would do.\n\n"
                    + "No Encoding / Raw Data:\n"
                    + "No conversion is being performed, the data is read, stored and displayed in the existing byte order.", 400);

        final Link lblExplainUUID = new Link(compLUUID, SWT.WRAP);
        lblExplainUUID.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.END).span(3, 1)
                .grab(true, true).create());
        lblExplainUUID
                .setText("<a href=\"http://blog.vendor.example/post/100751830478/best-practices-for-uuid-data-in-your-mongodb?utm_source=PropTabLUUID&utm_medium=app&utm_campaign=inapp\">"
                        + "Best Practices for UUID Data in Your MongoDB Database (blog.vendor.example)" + "</a>");
        lblExplainUUID.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // For an SWT Link, e.text carries the href of the clicked anchor, which
                // Program.launch opens with the system's default handler.
                Program.launch(e.text);
            }
        });
    }
    
    /**
     * Sets the LUUID properties
     * 
     * @return true, if successful
     */
    private boolean setLegacyUuidProperties() {
        // Apply the new value.
        final Object selectedEncoding = comboLUUID.getData("" + comboLUUID.getSelectionIndex());
        // If no encoding is stored for the selected index, only an error is logged; the stored
        // setting stays as it was and OK still goes through.
        if (null != selectedEncoding) {
            AppProperties.INSTANCE
                    .setEncodingLUUID((AppProperties.EncodingLUUID) selectedEncoding);
        } else {
            Logger.error("Unexpected data, no EncodingLUUID cached for {0}",
                    comboLUUID.getItem(comboLUUID.getSelectionIndex()));
        }
        
         
        return true;
    }

    /**
     * Creates the Updates tab for the online settings (Fetching of update data).
     *
     * @param tabFolder
     *            the composite
     */
    private void createUpdatesTab(final TabFolder tabFolder) {
        final TabItem tiUpdates = new TabItem(tabFolder, SWT.NONE);
        tiUpdates.setText("Online");

        final Composite compUpdates = new Composite(tabFolder, SWT.NONE);
        tiUpdates.setControl(compUpdates);

        compUpdates.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10)
                .margins(10, 10).create());

        // Only one of the two update checkboxes is created, depending on the license mode, and
        // setUpdatesProperties reads only that one.
        switch (propertiesMode) {
            case CommercialLicenseUser:
                btnCheckForUpdates = new Button(compUpdates, SWT.CHECK);
                btnCheckForUpdates.setText("Check for new updates.");
                btnCheckForUpdates
                        .setToolTipText("When checked, we'll check for new releases of this tool periodically.");
                btnCheckForUpdates.setSelection(AppProperties.INSTANCE.getCheckForUpdates());
                btnCheckForUpdates.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP)
                        .span(1, 1).grab(false, false).create());
                break;

            case NonCommercialLicenseUser:
                btnNotifyAboutUpdates = new Button(compUpdates, SWT.CHECK);
                btnNotifyAboutUpdates.setText("Notify me about new updates.");
                btnNotifyAboutUpdates
                        .setToolTipText("When checked, we'll let you know about new releases of this tool.");
                btnNotifyAboutUpdates.setSelection(AppProperties.INSTANCE.getNotifyAboutUpdates());
                btnNotifyAboutUpdates.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP)
                        .span(1, 1).grab(false, false).create());
                break;
            
        }

        // The welcome-page option exists only for DM with a commercial license. On Linux it is
        // created but hidden, so its stored value is still read and written back.
        if (T3Tools.DM == tool && PropertiesMode.CommercialLicenseUser == propertiesMode) {
            btnUseRichContentWelcomePage = new Button(compUpdates, SWT.CHECK);
            btnUseRichContentWelcomePage.setText("Enable rich-content welcome page.");
            btnUseRichContentWelcomePage
                    .setToolTipText("When checked, we'll display the dynamic welcome page when MongoChef is started.");
            btnUseRichContentWelcomePage.setSelection(AppProperties.INSTANCE.isUseRichContentWelcomePage());
            btnUseRichContentWelcomePage.setLayoutData(DpiGridDataFactory.swtDefaults()
                    .align(SWT.LEFT, SWT.TOP).span(1, 1).grab(false, false).create());
            if (OperatingSystem.isLinux()) {
                btnUseRichContentWelcomePage.setVisible(false);
            }
        }

        // The Online tab is selected only when the dialog was opened for UPDATES.
        if (Category.UPDATES.equals(defaultCategory)) {
            tabFolder.setSelection(tiUpdates);
        }
    }

    /**
     * Creates the tab for number of allowed background operations.
     * 
     * @param tabFolder
     * 			  the composite
     */
    private void createBackgroundTab(final TabFolder tabFolder) {
        tiBackOps = new TabItem(tabFolder, SWT.NONE);
        tiBackOps.setText("Background");
    
        final Composite compBackOps = new Composite(tabFolder, SWT.NONE);
        tiBackOps.setControl(compBackOps);

        // A two-column grid holds the label and its input, and the hint label below spans both
        // columns.
        compBackOps.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false)
                .spacing(10, 10).margins(10, 10).create());

    
    	Label lblBackOps = new Label(compBackOps, SWT.NONE);
    	lblBackOps.setText("Maximum number of parallel background operations:");
    
    	txtBackOps = new Text(compBackOps, SWT.BORDER);
    	txtBackOps.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
    	// Shows the stored maximum as the starting value.
    	txtBackOps.setText(String.valueOf(AppProperties.INSTANCE.getMaxNumBackOps()));
    
    	txtBackOps.addFocusListener(new FocusAdapter() {
            @Override
        	public void focusLost(FocusEvent e) {
        		// Checks the field whenever it loses focus, passing the stored value and the range
        		// from 1 to MAX_NUM_BACK_OPS.
        		Validator.checkIntegerInput(txtBackOps,
        				AppProperties.INSTANCE.getMaxNumBackOps(), 1, MAX_NUM_BACK_OPS);
        	}
    	});
    
    
    	lblBackOpsHint = new Label(compBackOps, SWT.WRAP);
    	// Hint text is set later in updateContents; grab on the width lets the wrapped text use
    	// the full row.
    	lblBackOpsHint.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());
    }   

    /**
     * Save the updates values.
     * 
     * @return true, if successful
     */
    private boolean setUpdatesProperties() {
        // Both update properties are written from the one checkbox that exists for the mode, so
        // they always end up equal.
        switch (propertiesMode) {
            case CommercialLicenseUser:
                AppProperties.INSTANCE.setCheckForUpdates(btnCheckForUpdates.getSelection());
                AppProperties.INSTANCE.setNotifyAboutUpdates(btnCheckForUpdates.getSelection());
                // The welcome-page button exists only for DM in commercial mode, and this case is
                // already commercial, so checking for DM is enough here.
                if (T3Tools.DM == tool) {
                    AppProperties.INSTANCE.setUseRichContentWelcomePage(btnUseRichContentWelcomePage.getSelection());
                }
                break;

            case NonCommercialLicenseUser:
                AppProperties.INSTANCE.setNotifyAboutUpdates(btnNotifyAboutUpdates.getSelection());
                AppProperties.INSTANCE.setCheckForUpdates(btnNotifyAboutUpdates.getSelection());
                break;

        }

        return true;
    }
    
  

    /**
     * Save the background operations to the properties if valid
     * 
     * @return true, if successful
     */
    private boolean setBackOpsProperties() {
       	int maxNumBackOps;
    	
		try {
			// Non-numeric input brings the Background tab to the front, focuses the field and
			// keeps the dialog open.
			maxNumBackOps = Integer.parseInt(txtBackOps.getText());
		} catch (NumberFormatException ex) {
    		MessageDialog.openInformation(this.getShell(), "Background", "Please specify a valid number of parallel background operations.");
    		tabFolder.setSelection(tiBackOps);
    		txtBackOps.setFocus();
    		return false;
		}
    		
       		
       	// The range is inclusive: 0 and 26 are rejected, while 1 and 25 are accepted.
       	if (maxNumBackOps < 1 || maxNumBackOps > MAX_NUM_BACK_OPS) {
    		MessageDialog.openInformation(this.getShell(), "Background", "Please specify a number of parallel background operations between 1 and " + MAX_NUM_BACK_OPS + ".");
    		tabFolder.setSelection(tiBackOps);
    		txtBackOps.setFocus();
    		return false;
       	}

       	
    	AppProperties.INSTANCE.setMaxNumBackOps(maxNumBackOps);
    	return true;    	
    }
    
    
    /**
     * @see t3.utils.gui.dialogs.SmartSizeDialogBase#updateContents()
     */
    @Override
    protected void updateContents() {
        // Fills the page-size field from the stored value, which setGeneralProperties later
        // validates.
        txtInitDocNum.setText(String.valueOf(AppProperties.INSTANCE.getInitNumDocsInDocsView()));
        
        // Null when the IntelliShell tab was not built.
        if (null != lblIntelliShellHintText) {
            lblIntelliShellHintText
                    .setText("IntelliShell requires access to a 'mongo' shell executable in order to operate. The shell executable is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found in the 'bin' directory of your local MongoDB installation.\n");
        }

        // The IntelliShell tab is selected here for MEGA_SHELL, unlike the other categories, which
        // are applied while their tabs are built.
        if (Category.MEGA_SHELL.equals(defaultCategory)) {
            tabFolder.setSelection(intelliShellTabItem);
        }

       	// Null when the Background tab was not built; the hint quotes MAX_NUM_BACK_OPS so it
       	// matches the validation.
       	if (lblBackOpsHint != null) {
       		lblBackOpsHint.setText("You can specify a number between 1 to " + MAX_NUM_BACK_OPS + ". This will determine the maximum number of background operations that can be running in parallel at any given time.\nFor example, if you specify 5 here and you export 10 collections at once, the first 5 exports will start in parallel (provided no other previous operations are running), and the other 5 are queued and will wait for the next available slot.\n\nYou will need to restart MongoChef for your changes to take effect.");
       	}

 	
    }

    /**
     * Save changes and close the dialog on OK.
     */
    @Override
    protected void okPressed() {
        // The setters run in tab order and stop at the first failure. Values written by earlier
        // setters are already in AppProperties.INSTANCE in memory, but nothing is saved to storage
        // until every check passes.
        if (!setGeneralProperties()) {
            return;
        }

        // The IntelliShell and Background setters run only for DM, because only then do their
        // widgets exist.
        if (T3Tools.DM == tool && !setIntelliShellProperties()) {
            return;
        }

        if (!setLegacyUuidProperties()) {
            return;
        }

        if(T3Tools.DM == tool && !setBackOpsProperties()) {
        	return;
        }

        if (!setUpdatesProperties()) {
            return;
        }

        // Writes all updated properties to storage in one step, only after every tab's values have
        // been accepted.
        AppProperties.INSTANCE.save();

        // Closes the dialog with the OK return code; every early return above keeps it open.
        super.okPressed();
    }
       
    /** The lbl intelli shell hint text. */
    Label lblIntelliShellHintText = null;

    /** The legacy UUID encoding combo. */
    private Combo comboLUUID;

    /** The Button for determining if new versions should be checked for. */
    private Button btnCheckForUpdates;
    
    /** The Button for determining if we should notify about new versions. */
    private Button btnNotifyAboutUpdates;

    /** The button to determine whether the default non-parameterized welcome page, or the dynamic one should be displayed. */
    private Button btnUseRichContentWelcomePage;

    /** The default category. */
    private Category defaultCategory;

    /** The Button for determining if the field types should be displayed in the tree view. */
    private Button btnShowTypeIconsTreeView = null;
    
    /** The Button for determining if the field types should be displayed in the table view. */
    private Button btnShowTypeIconsTableView = null;
    
    /** The Button for determining if the first document in tree views shall automatically be expanded. */
    private Button btnAutoExpandFirst = null;
    
    /** The Button for determining if multiple tabs are allowed per collection. */
    private Button btnAllowMultipleCollViewTabs = null;
    
    /** The Button for determining if the database name should be prefixed to the collection name in collection view tabs. */
    private Button btnShowDbInCollectionTabs;
    
}
