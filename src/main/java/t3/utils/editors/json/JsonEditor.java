/*
 * A configurable SWT text editor built on a JFace SourceViewer with a line-number ruler. The
 * constructor reads bit flags to choose a JSON or shell-output viewer configuration and
 * partitioner, and to turn on an inline find/replace bar, undo support and read-only mode.
 * Keyboard shortcuts, the context menu and the find/replace widgets all go through one search
 * method, which keeps its position between calls in isNewSearch and the text widget's current
 * selection. Caret and focus listeners installed by the constructor keep the current line and
 * matching bracket pairs highlighted. In shell-output mode, cut and copy rewrite the clipboard to
 * remove ZERO_WIDTH_SPACE characters.
 */
package t3.utils.editors.json;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberChangeRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.JavaScript;
import t3.utils.OperatingSystem;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ColorSource;
import t3.utils.gui.Components;
import t3.utils.gui.FontInstance;
import t3.utils.gui.FontSource;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class JsonEditor extends Composite {

	 /**
	  * Each entry is a pair of chars: index 0 is the opening bracket and index 1 the closing
	  * bracket. highlightBrackets checks every pair at the caret.
	  */
	 private static final char[][] BRACKETS = { };

	 /**
	  * Bit flags combined with OR into editorFlags. Each is tested with a mask, so any combination
	  * can be passed, for example EDITOR_FLAG_JSON | EDITOR_FLAG_ENABLE_SEARCH.
	  */
	 public static final int EDITOR_FLAG_JSON = 1;
	 public static final int EDITOR_FLAG_SHELL_OUTPUT = 2; //MegaShell output style
	 public static final int EDITOR_FLAG_ENABLE_SEARCH = 4;
	 public static final int EDITOR_FLAG_ENABLE_UNDO = 8;
	 public static final int EDITOR_FLAG_DISABLE_EDIT = 16;
	 /**
	  * In shell-output mode this is compared with the single character at the caret when skipping
	  * with the arrow keys, and it is stripped from clipboard text after cut or copy.
	  */
	 private static final String ZERO_WIDTH_SPACE = "";


	 /**
	  * The one viewer this composite wraps. Every public operation here reaches the text through
	  * its StyledText widget or its find/replace target.
	  */
	 final SourceViewer viewer;
	 /**
	  * Created once in the constructor and returned by getDocument. Replace All writes the new
	  * text straight into it.
	  */
	 private IDocument currentDocument;

	 // search-related
	 protected Composite searchContainer;
	 protected Composite searchOptionsContainer;


	 protected Text txtSearch;
	 protected Label lblNoMatch;

	 /**
	  * Layout data of the search bar. showSearchBox switches its heightHint between 0 and
	  * SWT.DEFAULT, so the bar takes no space while hidden.
	  */
	 protected GridData gdSearchContainer;

	 protected Button btnMatchCase;
	 protected Composite replaceTextContainer;
	 protected Text txtReplace;
	 protected Composite replaceButtonsContainer;
	 protected Button btnReplace;
	 protected Button btnReplaceAll;

	 /**
	  * Layout data of the Replace buttons column. showReplaceBar collapses it to height 0 in the
	  * same way.
	  */
	 protected GridData gdReplaceButtons;

	 /**
	  * When true, the next search starts at offset 0 and not next to the current selection. It is
	  * set back to true whenever the search or replace text changes or the bar is closed with
	  * Escape.
	  */
	 private boolean isNewSearch = true;

	 // context menu
	 private Menu editorContextMenu;
	 /**
	  * Bit set of EDITOR_FLAG_* values, fixed at construction and read by the is... predicates.
	  */
	 private final int editorFlags;
	 private final boolean isMac;

	 /**
	  * Optional callback, may be null. It runs after Select All from either the keyboard or the
	  * context menu.
	  */
	 private Runnable onSelectAll;

	//bracket highlight
	 private final Color bracketHighlightColour = ColorSource.getColor(new RGB(0x99, 0xCC, 0xFF));
	 private final Color unmatchedBracketHighlightColour = ColorSource.getColor(new RGB(0xFF, 0xDC, 0xDC));
	 /**
	  * Set once a bracket highlight has been applied, so clearBracketHighlights only scans the
	  * style ranges when something may need clearing.
	  */
	 private boolean isHighlighted;

	//Line highlights
	 private final Color currentLineHighlight = ColorSource.getColor(new RGB(0xFF, 0xFA, 0xE3));
	 /**
	  * Line that currently carries the line highlight. -1 means none, so the first caret move has
	  * no previous line to restore.
	  */
	 private int currentLineIdx = -1;

	//Help entry json to load
	 private String helpEntryJson;

	 /**
	  * Builds an editor with no content-assist processor and no select-all callback.
	  */
	 public JsonEditor(final Composite parent, final int style, final int editorFlags) {
		 this(parent, style, editorFlags, null, null);
	 }

	 /**
	  * Builds an editor with a content-assist processor for JSON mode and no select-all callback.
	  */
	 public JsonEditor(final Composite parent, final int style, final int editorFlags,
			 final IContentAssistProcessor megaShellContentAssistProcessor) {
		 this(parent, style, editorFlags, megaShellContentAssistProcessor, null);
	 }

	 /**
	  * Widgets are created top-down in a one-column grid: first the optional search bar, then the
	  * bordered viewer container. The search bar therefore sits above the text. Listeners for
	  * keys, Escape, undo, the context menu and highlighting are attached only after the viewer
	  * and document exist.
	  */
	 public JsonEditor(final Composite parent, final int style, final int editorFlags,
			 final IContentAssistProcessor megaShellContentAssistProcessor,
			 final Runnable onSelectAll) {
		 super(parent, style);

		 this.editorFlags = editorFlags;
		 this.onSelectAll = onSelectAll;
		 isMac =  OperatingSystem.isMac();

		 //Switch viewer configuration
		 JsonSourceViewerConfiguration viewerConfiguration = null;
		 // Shell output is checked first, so it wins when both EDITOR_FLAG_SHELL_OUTPUT and
		 // EDITOR_FLAG_JSON are set. With neither flag the partitioner stays null and the document
		 // gets no partitioning.
		 FastPartitioner partitioner = null;
		 if (isShellOutput()) {
			 viewerConfiguration = new MegaShellSourceViewerConfiguration();
			 partitioner = new FastPartitioner(new MegaShellPartitionScanner(), MegaShellPartitionScanner.PARTITION_TYPES);
		 }
		 else if (isJsonEditor()) {
			 // Only the JSON configuration receives the content-assist processor and this editor.
			 viewerConfiguration = new JsonSourceViewerConfiguration(megaShellContentAssistProcessor, this);
			 partitioner = new FastPartitioner(new JsonPartitionScanner(), JsonPartitionScanner.PARTITION_TYPES);
		 }
		 else {
			 viewerConfiguration = new JsonSourceViewerConfiguration();
		 }

	//layout for main composite
	 setLayout(DpiGridLayoutFactory.swtDefaults()
	       .numColumns(1)
	       .equalWidth(false)
	       .spacing(5, 0)
	       .margins(0, 0)
	       .create());

	//search
	 if (isSearchEnabled()) {
		 searchContainer = new Composite(this, SWT.NONE);
		 gdSearchContainer = new GridData(SWT.FILL, SWT.CENTER, true, false);
		 // Starts collapsed at height 0 and invisible. showSearchBox(true, ...) restores the
		 // default height.
		 gdSearchContainer.heightHint = 0;
		 searchContainer.setLayoutData(gdSearchContainer);

		 int marginLeft;
		 // Windows gets no extra left margin. Other platforms get 5 logical pixels before the
		 // search widgets.
		 if(OperatingSystem.isWindows()) {
			 marginLeft = 0;
		 }
		 else {
			 marginLeft = 5;
		 }

		 searchContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
					 .numColumns(3)
					 .equalWidth(false)
				     .spacing(5, 0)
				     .margins(0, 0)
				     .extendedMargins(marginLeft, 0, 2, 0)
				     .create());
		 searchContainer.setVisible(false);
		 // The search row must be created before the replace row. Both are children of the
		 // three-column searchContainer grid, so creation order decides which row each one lands
		 // in.
		 createSearchWidgets();
		 createReplaceWidgets();
	   }

	//create the viewer
	final Font font = FontSource.getFont(FontInstance.EDITOR_FONT, getDisplay());

	    // Decorator 0 is the line-number column and decorator 1 is a narrow annotation column that
	    // works as a spacer between the numbers and the text.
	    final CompositeRuler ruler = new CompositeRuler();
	    // Colors are served from the shared ColorSource, so dispose does nothing here and the
	    // colors are not released by this ruler.
	    LineNumberChangeRulerColumn lineNumberChangeRulerColumn = new LineNumberChangeRulerColumn(new ISharedTextColors() {
			@Override
			public Color getColor(RGB rgb) {
				return ColorSource.getColor(rgb);
			}

			@Override
			public void dispose() { }
		});
	    lineNumberChangeRulerColumn.setBackground(Display.getDefault().getSystemColor(22));
	    lineNumberChangeRulerColumn.setForeground(Display.getDefault().getSystemColor(4));
	    lineNumberChangeRulerColumn.setFont(font);
	    ruler.addDecorator(0, lineNumberChangeRulerColumn);

	    AnnotationRulerColumn spacer = new AnnotationRulerColumn(3); // A width of 3 is sufficient.
	    ruler.addDecorator(1, spacer);

	    final int sourceViewerStyle = SWT.V_SCROLL | SWT.H_SCROLL;

	    Composite sourceViewerContainer = new Composite(this, SWT.BORDER);
	    sourceViewerContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
	    sourceViewerContainer.setLayout(DpiGridLayoutFactory.fillDefaults().create());


	    viewer = new SourceViewer(sourceViewerContainer, ruler, sourceViewerStyle);

	    viewer.getControl().setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

	    // Configuring before setDocument lets the configuration's presentation and assist settings
	    // apply to the document as soon as it is attached.
	    viewer.configure(viewerConfiguration);

	    viewer.setEditable(isEditable());

	    currentDocument = new Document();
	    // The partitioner has to be connected to the document and registered on it before the
	    // viewer receives the document, so partition-based highlighting sees the text from the
	    // start.
	    if(partitioner != null) {
	    	partitioner.connect(currentDocument);
	    	currentDocument.setDocumentPartitioner(partitioner);
	    }
	    viewer.setDocument(currentDocument);

	    final StyledText textWidget = viewer.getTextWidget();
	    textWidget.setFont(font);

	    // add keyboard shortcuts
	    textWidget.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// All key shortcuts for the text widget are handled in processKeyShortcuts.
				processKeyShortcuts(textWidget, e);
			}
			public void keyReleased(final KeyEvent e) {
				 if (e.keyCode == 'f') {
					 e.doit = false;
				 }
			 }
		});

	    // Escape inside the text closes a visible search bar and is consumed. When the bar is
	    // hidden, the traversal goes ahead as usual.
	    if (isSearchEnabled()) {
	    	textWidget.addTraverseListener(e -> {
	    		if(e.detail == SWT.TRAVERSE_ESCAPE && searchContainer.isVisible()) {
	    			hideSearchBox();
	    			e.doit = false;
	    		}
	    	});
	    }

	    // An undo manager is created only if the configured viewer has none. It has a history of
	    // 256 steps and must be connected to the viewer to start recording edits.
	    if (isUndoEnabled()){
			  IUndoManager undoManager = getViewer().getUndoManager();
			  if ( undoManager == null ) {
				 undoManager = new TextViewerUndoManager(256 );
				 getViewer().setUndoManager(undoManager);
				 undoManager.connect(getViewer());
			  }
		}

	    // prepare context menu
	    editorContextMenu = new Menu(this);
	    // The context menu is rebuilt each time it opens. Old items are disposed first, so
	    // enablement follows the current selection, editability, undo state and search text.
	    editorContextMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(final MenuEvent e) {
				for(MenuItem menuItem : editorContextMenu.getItems()) {
					menuItem.dispose();
				}
				createDynamicContextMenu(editorContextMenu);
			}
		});

	    textWidget.setMenu(editorContextMenu);

	    // Both features hook caret listeners, so they react to every caret move from then on.
	    enableBracketHighlighting();
	    enableCurrentLineHighlighting();
	    textWidget.setWordWrap(false);
	 }

	 /**
	  * Lets callers observe focus on the text widget itself, not on this composite.
	  */
	 public void addFocusListenerToTextWidget(FocusListener focusListener) {
		 getViewer().getTextWidget().addFocusListener(focusListener);
	 }

	 /**
	  * Caret moves and focus gain recompute the bracket highlight. Any selection change or focus
	  * loss clears it. highlightBrackets also skips its work while text is selected.
	  */
	 private void enableBracketHighlighting() {
			// On caret move highlight any brackets
			 viewer.getTextWidget().addCaretListener(event -> { highlightBrackets(event.caretOffset); });

			// On selection change clear any bracket highlighting
			 viewer.addSelectionChangedListener(event -> { clearBracketHighlights();	});

			// On focus, highlight any relevant brackets and on focus loss, clear any highlighting
			 viewer.getTextWidget().addFocusListener(new FocusListener() {
				 @Override
				 public void focusGained(final FocusEvent e) {
					 highlightBrackets(viewer.getTextWidget().getCaretOffset());
				 }
				 @Override
				 public void focusLost(final FocusEvent e) {
					 clearBracketHighlights();
				 }
			 });
	 }

		private void enableCurrentLineHighlighting() {
			// On caret move highlight current line
			 viewer.getTextWidget().addCaretListener(event -> { highlightCurrentLine(event.caretOffset); });
		}

		private void highlightCurrentLine(final int caretOffset) {
			StyledText textWidget = viewer.getTextWidget();
			int lineIdx = textWidget.getLineAtOffset(caretOffset);

			if(lineIdx != currentLineIdx) {
				// setLineBackground throws on a line index that no longer exists, for example
				// after text was deleted. Those failures are ignored so the caret listener keeps
				// working.
				if(currentLineIdx >= 0) {
					try {
						textWidget.setLineBackground(currentLineIdx, 1, textWidget.getBackground());
					}
					catch(RuntimeException ex) {
						// Ignore
					}
				}
				try {
					textWidget.setLineBackground(lineIdx, 1, currentLineHighlight);
				}
				catch(RuntimeException ex) {
					// Ignore
				}
			}
			if(lineIdx == 0){
				try {
					textWidget.setLineBackground(lineIdx, 1, currentLineHighlight);
				}
				catch(RuntimeException ex) {
					// Ignore
				}
			}
			// Stored even when painting failed, so the next call restores from this line.
			currentLineIdx = lineIdx;
		}

	/**
	 * The work runs through asyncExec, so it happens after the current event. By then the widget
	 * may be disposed or the text changed, which is why disposal, selection and the caret range
	 * are checked again inside.
	 */
	public void highlightBrackets(final int caretOffset) {
		 Display.getDefault().asyncExec(()->{
			 StyledText textWidget = viewer.getTextWidget();
			 // Exit if null or disposed
			 if(textWidget == null || textWidget.isDisposed()) {
				 return;
			 }
			 //Don't highlight brackets when there is any text selected
			 if(textWidget.getSelectionCount() > 0){
				 return;
			 }
			 int textLength = textWidget.getCharCount();

			 //Exit if caret offset is out of range
			 if(caretOffset < 0 || caretOffset > textLength) {
				 return;
			 }
			 //Clear previous highlights
			 if(isHighlighted) {
				 clearBracketHighlights();
			 }
			 String text = textWidget.getText();
			 // For every pair, the caret counts if the char right after it opens a bracket or the
			 // char right before it closes one. Example: in a three-char text whose index 0 and
			 // index 2 form a pair, caret 0 tests index 0 and caret 3 tests index 2.
			 for(char[] brackets : BRACKETS) {
				 char openingBracket = brackets[0];
				 char closingBracket = brackets[1];

				//Checks when caret is before the opening bracket
				 boolean isCaretAtOpeningBracket = caretOffset < textLength && text.charAt(caretOffset) == openingBracket;
				 if(isCaretAtOpeningBracket) {
					 int matchingBracketIdx = JavaScript.getMatchingBracketIdx(caretOffset, text);
					 // A result of -2 skips highlighting. Any other result is passed on, and a
					 // negative one selects the unmatched colour.
					 if(matchingBracketIdx != -2) {
						 highlightBrackets(caretOffset, matchingBracketIdx);
					 }
				 }
				//Checks when caret is behind the closing bracket
				boolean isCaretAtClosingBracket = caretOffset > 0 && text.charAt(caretOffset - 1) == closingBracket;
				if(isCaretAtClosingBracket) {
					int bracketIdx = caretOffset - 1;
					int matchingBracketIdx = JavaScript.getMatchingBracketIdx(bracketIdx, text);
					if(matchingBracketIdx != -2) {
						highlightBrackets(bracketIdx, matchingBracketIdx);
					}
				}
			 }
		 });
	}

	/**
	 * Colours the two bracket positions by changing the background of the style range already at
	 * each offset and writing it back over one character. An offset without a style range gets no
	 * colour. Negative offsets are skipped, and then the other bracket gets the unmatched colour.
	 */
	private void highlightBrackets(final int bracketIdx, final int matchingBracketIdx) {
		 StyledText textWidget = viewer.getTextWidget();
		 // Exit if null or disposed
		 if(textWidget == null || textWidget.isDisposed()) {
			 return;
		 }
		 //Determine background highlight colour
		 Color highlightColour = bracketIdx >= 0 && matchingBracketIdx >= 0 ?
				 bracketHighlightColour : unmatchedBracketHighlightColour;

		 // For opening and closing bracket
		  for(int offset : new int[] {bracketIdx, matchingBracketIdx} ) {
				 if(offset >= 0) {
					 StyleRange styleRange = textWidget.getStyleRangeAtOffset(offset);
					 if(styleRange != null) {
						 styleRange.background = highlightColour;
						 textWidget.replaceStyleRanges(offset, 1, new StyleRange[] {styleRange});
					 }
			  }
		   }
		 isHighlighted = true;
	 }


/**
 * Finds bracket highlights by their background colour. Any style range with either highlight
 * colour gets its background cleared over its whole start and length.
 */
private void clearBracketHighlights() {
	 if(isHighlighted) {
		 StyledText textWidget = viewer.getTextWidget();
		 // Exit if null or disposed
		 if(textWidget == null || textWidget.isDisposed()) {
			 return;
		 }
		 StyleRange[] styleRanges = textWidget.getStyleRanges();
		 for(StyleRange styleRange : styleRanges) {
			 if(styleRange != null && ( bracketHighlightColour.equals(styleRange.background) ||
					 unmatchedBracketHighlightColour.equals(styleRange.background))) {
				 styleRange.background = null;
				 textWidget.replaceStyleRanges(styleRange.start, styleRange.length, new StyleRange[] {styleRange});
			 }
		 }
		 isHighlighted = false;
	 }
 }

	/**
	 * Changes editability of the viewer only. editorFlags stays as it is, so isEditable keeps
	 * reporting the flag.
	 */
	public void setEditable(final boolean editable) {
		viewer.setEditable(editable);
	}

	/**
	 * Checks run in order, and a matched shortcut usually consumes the key and returns. Ctrl+Space
	 * returns only when content assist is available. F1 fires only with none of the tested
	 * modifier bits held. Select All, Cut, Copy and the arrow-key handling fall through to the
	 * search and undo checks.
	 */
	protected void processKeyShortcuts(final StyledText textWidget, final KeyEvent e) {
		 // Ctrl+Space opens auto-completion
		 if (e.stateMask == SWT.CTRL && e.keyCode ==  ' ' ) {
			 SourceViewer sourceViewer = getViewer();
			 if ( sourceViewer.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS) ) {
				 sourceViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
				 e.doit = false;
				 return;
			 }
		 }

		 //F1 OPEN HELP POP UP
		 if (e.keyCode == SWT.F1
				 && ((e.stateMask & SWT.MOD1) == 0)
				 && ((e.stateMask & SWT.MOD2) == 0)
				 && ((e.stateMask & SWT.MOD3) == 0)
				 && ((e.stateMask & SWT.MOD4) == 0)
				 && ((e.stateMask & 0x20000) == 0)) {
			 showHelpEntry();
			 e.doit = false;
			 return;
		 }

		 // Select all
		 if ( e.stateMask == SWT.MOD1 && e.keyCode == 97 ) {
			 textWidget.selectAll();
			 if (onSelectAll != null) {
				 onSelectAll.run();
			 }
		 }

		 // Cut
		 final String selText = textWidget.getSelectionText();
		 // Cut needs a selection and an editable widget. Copy needs only a selection.
		 if ( !selText.isEmpty() && textWidget.getEditable() && e.stateMask == SWT.MOD1 && e.keyCode == 'x') {
			 cut(textWidget);
		 }

		 // Copy
		 if (!selText.isEmpty() && e.stateMask == SWT.MOD1 && e.keyCode == 'c' ) {
			 copy(textWidget);
		 }

		 // Skip over 0-width chars in shell output
		 if(isShellOutput()) {
			 // If the char at the caret equals ZERO_WIDTH_SPACE, the caret is moved one more
			 // position in the arrow's direction, limited to offsets 0 through length minus 1.
			 if ( e.keyCode == SWT.ARROW_LEFT ) {  //LEFT ARROW PRESSED
				 int caretOffset = textWidget.getCaretOffset();
				 if(caretOffset < textWidget.getCharCount() && ZERO_WIDTH_SPACE.equals(textWidget.getTextRange(caretOffset, 1))) {
					 textWidget.setCaretOffset(Math.max(caretOffset - 1 , 0));
				 }
			 }
			 if ( e.keyCode == SWT.ARROW_RIGHT ) { //RIGHT ARROW PRESSED
				 int caretOffset = textWidget.getCaretOffset();
				 if(caretOffset < textWidget.getCharCount() && ZERO_WIDTH_SPACE.equals(textWidget.getTextRange(caretOffset, 1))) {
					 int documentLength = textWidget.getCharCount() == 0 ? 0 : textWidget.getCharCount() - 1;
					 textWidget.setCaretOffset(Math.min(caretOffset + 1 , documentLength));
				 }
			 }
		 }

		 // Handle special shortcuts when the search bar is enabled
		 if(isSearchEnabled()) {
			 // Show find and replace popups
			 if((e.stateMask == SWT.MOD1 && e.keyCode == 102) )  {
				 e.doit = false;
				 showSearchBox(true, false);
				 return;
			 }else if(e.keyCode == SWT.F3) {
				 // F3 searches down unless the state mask is exactly SHIFT. Shift+F3 searches up.
				 search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
				 e.doit = false;
				 return;
			 //MAC
			 }else if(isMac && (e.keyCode == 'g') ) {
				 if(e.stateMask == SWT.MOD1) {
					 search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
					 e.doit = false;
					 return;
				 }else if(e.stateMask == (SWT.SHIFT + SWT.MOD1) ) {
					 search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
					 e.doit = false;
					 return;
				 }
			 }
			 // The replace bar opens only in editable editors: Cmd+Shift+F on Mac, MOD1+H
			 // elsewhere.
			 if(isEditable()) {
				 boolean showReplace = false;
				 if(isMac) {
					 if (e.stateMask == (SWT.MOD1 + SWT.SHIFT) && e.keyCode == 'f' ) {
						 showReplace = true;
					 }
				 }else if(e.stateMask == SWT.MOD1 && e.keyCode == 'h' ) {
					 showReplace = true;
				 }
				 if(showReplace) {
					 e.doit = false;
					 showSearchBox(true, true);
				 }
			 }
		}

		// Undo
		if(isUndoEnabled()) {
			// MOD1+Z undoes and, with the extra modifier bit 0x20000 also set, redoes instead.
			// MOD1+Y always redoes. Both are consumed.
			if((e.stateMask & SWT.MOD1) > 0 && e.keyCode == 'z') {
				 e.doit = false;

				 if((e.stateMask & 0x20000 ) > 0)
				 {
					 redo();
				 }
				 else
				 {
					 undo();
				 }
			}else if((e.stateMask & SWT.MOD1) > 0 && e.keyCode == 'y') {
				 e.doit = false;
				 redo();
			}
		}

	}

	/**
	 * Called by the menu listener after the old items are disposed. It adds edit items, then
	 * undo/redo, search and content-assist groups, each gated by the same flags and viewer
	 * capabilities as the keyboard shortcuts. The accelerators shown here are labels only, because
	 * the keys themselves are handled in processKeyShortcuts.
	 */
	private Menu createDynamicContextMenu(Menu contextMenu) {
		// create the menu items
		 // select all
		   final AccMenuItem selectAllItem = new AccMenuItem(contextMenu, SWT.PUSH);
		   selectAllItem.addSelectionListener(new SelectionAdapter() {
			  @Override
			  public void widgetSelected(final SelectionEvent e) {
				  viewer.getTextWidget().selectAll();
				  if (onSelectAll != null) {
					  onSelectAll.run();
				  }
			  }
		   });
		   selectAllItem.setImageBlank();
		   selectAllItem.setText("Select &All");
		   selectAllItem.setAccelerator(SWT.MOD1 + 'A');

		   // Read once while the menu is built, so Cut and Copy enablement reflects the selection
		   // at the moment the menu opened.
		   final String selText = viewer.getTextWidget().getSelectionText();

		   final MenuItem cutItem = new AccMenuItem(contextMenu, SWT.PUSH);
		   cutItem.addSelectionListener(new SelectionAdapter() {
			 @Override
			 public void widgetSelected(final SelectionEvent e) {
				 cut(viewer.getTextWidget());
			 }
		   });
		   cutItem.setImage(ImageSource.getImage(""));
		   cutItem.setText("");
		   cutItem.setAccelerator(SWT.MOD1 + 'X');
		   cutItem.setEnabled(!selText.isEmpty() && viewer.getTextWidget().getEditable());

		   // copy
		   final MenuItem copyItem = new AccMenuItem(contextMenu, SWT.PUSH);
		   copyItem.addSelectionListener(new SelectionAdapter() {
			 @Override
			 public void widgetSelected(final SelectionEvent e) {
				 copy(viewer.getTextWidget());
			 }
		   });
		   copyItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png"));
		   copyItem.setText("&Copy");
		   copyItem.setAccelerator(SWT.MOD1 + 'C');
		   copyItem.setEnabled(!selText.isEmpty());

		   // paste
		   final MenuItem pasteItem = new AccMenuItem(contextMenu, SWT.PUSH);
		   pasteItem.addSelectionListener(new SelectionAdapter() {
		      @Override
		      public void widgetSelected(final SelectionEvent e) {
		          paste(viewer.getTextWidget());
		       }
		   });
		   pasteItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/paste.png"));

		   pasteItem.setText("&Paste");
		   pasteItem.setAccelerator(SWT.MOD1 + 'V');
		 	pasteItem.setEnabled(viewer.getTextWidget().getEditable());




	   if(isUndoEnabled()) {
		   new MenuItem(contextMenu, SWT.SEPARATOR);


		   final MenuItem undoItem = new AccMenuItem(contextMenu, SWT.PUSH);
		   undoItem.setText("");
		   undoItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/undo.png"));
		   undoItem.setAccelerator(SWT.MOD1 + 'Z');
		   // With no undo manager, both undo and redo items stay disabled. Otherwise they follow
		   // undoable and redoable.
		   if(getViewer().getUndoManager() == null) {
			   undoItem.setEnabled(false);
		   }else {
		  	 undoItem.setEnabled(getViewer().getUndoManager().undoable());
		   }
		   undoItem.addSelectionListener(new SelectionAdapter() {
		         @Override
				 public void widgetSelected(final SelectionEvent e) {
		        	 undo();
		         }
		      });

		   final MenuItem redoItem = new AccMenuItem(contextMenu, SWT.PUSH);
		   redoItem.setText("&Redo");
		   redoItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/redo.png"));
		   redoItem.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'Z');
		   if(getViewer().getUndoManager() == null) {
			   redoItem.setEnabled(false);
		   }else {
		     redoItem.setEnabled(getViewer().getUndoManager().redoable());
		   }
		   redoItem.addSelectionListener(new SelectionAdapter() {
		         @Override
				 public void widgetSelected(final SelectionEvent e) {
		        	 redo();
		         }
		      });

	   }

	   if(isSearchEnabled()) {

		       new MenuItem(contextMenu, SWT.SEPARATOR);

		       // create the menu items
			   final AccMenuItem item = new AccMenuItem(contextMenu, SWT.PUSH);
			   item.setText("&Find");
			   item.setAccelerator(SWT.MOD1 + 'F');
			   item.setImage(ImageSource.getImage("/t3/utils/fc/16x16/page_white_find.png"));
			   item.addSelectionListener(new SelectionAdapter() {
			         @Override
					 public void widgetSelected(final SelectionEvent e) {
			        	 showSearchBox(true, false);
			         }
			      });

			   final MenuItem itemReplace = new AccMenuItem(contextMenu, SWT.PUSH);
			   itemReplace.setText("&Replace");
			   if(isMac){
				   itemReplace.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'F');
			   }else {
				   itemReplace.setAccelerator(SWT.MOD1 + 'H');
			   }
			   itemReplace.setImage(ImageSource.getImage("/t3/utils/fc/16x16/replace.png"));
			   itemReplace.setEnabled(isEditable());
			   itemReplace.addSelectionListener(new SelectionAdapter() {
			      @Override
				  public void widgetSelected(final SelectionEvent e) {
			        	 showSearchBox(true, true);
			     }
			   });

			   final AccMenuItem popupNext = new AccMenuItem(contextMenu, SWT.PUSH);
			   popupNext.setText("Find &Next");
			   if(isMac) {
				   popupNext.setAccelerator(SWT.MOD1 + 'G');
			   }else {
				   popupNext.setAccelerator(SWT.F3);
			   }
			   popupNext.setImageBlank();
			   popupNext.addSelectionListener(new SelectionAdapter() {
				      @Override
					  public void widgetSelected(final SelectionEvent e) {
				        	 search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
				         }
				      });
			   // Find Next and Find Previous need a non-empty search string, which stays in
			   // txtSearch even while the bar is hidden.
			   popupNext.setEnabled(!txtSearch.getText().isEmpty());

			   final AccMenuItem popupPrev = new AccMenuItem(contextMenu, SWT.PUSH);
			   popupPrev.setText("Find &Previous");
			   if(isMac) {
				   popupPrev.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'G');
			   }else {
				   popupPrev.setAccelerator(SWT.SHIFT + SWT.F3);
			   }
			   popupPrev.setImageBlank();
			   popupPrev.addSelectionListener(new SelectionAdapter() {
				      @Override
					  public void widgetSelected(final SelectionEvent e) {
				        	 search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
				         }
				      });
			   popupPrev.setEnabled(!txtSearch.getText().isEmpty());



	   }



	    // Auto-completion
		   if ( getViewer().canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS) ) {
		      new MenuItem(contextMenu, SWT.SEPARATOR);

			      final AccMenuItem openAutoCompletion = new AccMenuItem(contextMenu, SWT.PUSH);
			      openAutoCompletion.setImageBlank();
			      openAutoCompletion.setText("Open Au&to-Completion");
			      openAutoCompletion.setAccelerator(SWT.CONTROL + ' ');
			      openAutoCompletion.addSelectionListener(new SelectionAdapter() {
				         @Override
						 public void widgetSelected(final SelectionEvent e) {
				        	 SourceViewer sourceViewer = getViewer();
							 if ( sourceViewer.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS) ) {
								 sourceViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
							 }
				         }
				      });
		   }

	    return contextMenu;

	}

	/**
	 * True when keyboard focus is in the text, the search field or the Match Case check box.
	 * Replace widgets are not counted.
	 */
	public boolean isInsideJsonViewer() {

		boolean res = getViewer().getTextWidget().isFocusControl();
		if(!res) {
			if(txtSearch != null && txtSearch.isFocusControl()) {
				return true;
			 }
		 }
		 if(!res) {
			 if(btnMatchCase != null && btnMatchCase.isFocusControl()) {
				 return true;
			 }
		 }
	    return res;
	}


	/**
	 * Each predicate masks one flag bit out of editorFlags.
	 */
	public boolean isSearchEnabled() {
		return (editorFlags & (EDITOR_FLAG_ENABLE_SEARCH)) > 0;
	}

	public boolean isUndoEnabled() {
		return (editorFlags & (EDITOR_FLAG_ENABLE_UNDO)) > 0;
	}

	public boolean isShellOutput() {
		return (editorFlags & (EDITOR_FLAG_SHELL_OUTPUT)) > 0;
	}

	public boolean isJsonEditor() {
		return (editorFlags & (EDITOR_FLAG_JSON)) > 0;
	}

	//Undo
	public void undo(){

		  // Does nothing without an undo manager, without EDITOR_FLAG_ENABLE_UNDO, or when there
		  // is nothing left to undo.
		  if ( getViewer().getUndoManager() == null ) {
			     return;
		  }
		  if(!isUndoEnabled()) {
			return;
		  }

		  if ( getViewer().getUndoManager().undoable() ) {
			   getViewer().getUndoManager().undo();
		  }
	}

	//Redo
	public void redo(){
		// Same guards as undo, applied to the redo history.
		if ( getViewer().getUndoManager() == null ) {
		    return;
		}

		if(!isUndoEnabled()) {
		    return;
		}

		if ( getViewer().getUndoManager().redoable() ) {
			getViewer().getUndoManager().redo();
		}
	}

	/**
	 * Calls reset on the viewer's undo manager directly, so the viewer must already have one.
	 */
	public void resetUndo() {
		getViewer().getUndoManager().reset();
	}

	/**
	 * Fills the first row of searchContainer: the search field with the no-match label, spanning
	 * two columns, and an options strip with up and down arrows, Match Case, a stretching spacer
	 * and a close button. The field's key listener repeats the editor's search shortcuts so they
	 * also work while the field has focus.
	 */
	private void createSearchWidgets() {
		//Top search container (text & match)

		Composite searchTextContainer = new Composite(searchContainer, SWT.NONE);
		searchTextContainer.setLayout(Components.zeroMarginGridLayout(2));
		searchTextContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1)
				.grab(true, false).create());

		txtSearch = new Text(searchTextContainer, SWT.BORDER);
		txtSearch.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		txtSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// MOD1+F inside the field selects its text and does not reopen the bar.
				if (e.stateMask == SWT.MOD1 && e.keyCode == 'f' ) {
					e.doit = false;
					txtSearch.selectAll();
				}else if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					e.doit = false;
					search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
				}else if(e.keyCode == SWT.F3) {
					search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
					e.doit = false;
				}else if(isMac && (e.keyCode == 'g') ) {
					if(e.stateMask == SWT.MOD1) {
						search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
						e.doit = false;
					}else if(e.stateMask == (SWT.SHIFT + SWT.MOD1) ) {
						search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
						e.doit = false;
					}
				 }else if(isEditable()) {
					 boolean showReplace = false;
					 if(isMac) {
						 if (e.stateMask == (SWT.MOD1 + SWT.SHIFT) && e.keyCode == 'f' ) {
							 showReplace = true;
						 }
					 }else if(e.stateMask == SWT.MOD1 && e.keyCode == 'h' ) {
						 showReplace = true;
					 }
					 if(showReplace) {
						 e.doit = false;
						 showSearchBox(true, true);
					 }
				 }
			}
		});
		// Each edit restarts the search from offset 0 and selects the first match. If nothing
		// matches, the selection collapses to its start so a stale match is not left selected.
		txtSearch.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				resetSearchState();
				int offset = search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
				if(offset < 0) {
					viewer.getTextWidget().setSelection(viewer.getTextWidget().getSelection().x);
				}
			}
		});
		txtSearch.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(final TraverseEvent e) {
				// Escape hides the bar and marks the next search as new, and the key does not
				// travel further.
				if(e.detail == SWT.TRAVERSE_ESCAPE) {
					hideSearchBox();
					resetSearchState();
					e.doit = false;
				}else if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});

		lblNoMatch = new Label(searchTextContainer, SWT.NONE);
		lblNoMatch.setVisible(false);

		searchOptionsContainer = new Composite(searchContainer, SWT.NONE);
		searchOptionsContainer.setLayout(Components.zeroMarginGridLayout(5));
		searchOptionsContainer.setLayoutData(
				DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

		GridData gdSearchButtons = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create();
		ToolBar searchUp = new ToolBar(searchOptionsContainer, SWT.FLAT);
		searchUp.setLayoutData(
				DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).create());
		ToolItem itmup = new ToolItem(searchUp, SWT.PUSH);
		itmup.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up_shorter_3t.png"));
		if (isMac) {
			itmup.setToolTipText("Find previous" + " (" + '\u21e7' + '\u2318' + "G)");
		} else {
			itmup.setToolTipText("Find previous" + " (" + "Shift+F3" + ")");
		}
		itmup.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// A click is ignored when the tool item's data is the string "exited".
				if ("exited".equals(e.widget.getData())) {
					return;
				} else {
					search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
				}
			}
		});

		ToolBar searchDown = new ToolBar(searchOptionsContainer, SWT.FLAT);
		searchDown.setLayoutData(
				DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(false, false).create());
		ToolItem itmdown = new ToolItem(searchDown, SWT.PUSH);
		itmdown.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down_shorter_3t.png"));
		if (isMac) {
			itmdown.setToolTipText("Find" + " (" + '\u2318' + "G)");
		} else {
			itmdown.setToolTipText("Find" + " (" + "F3" + ")");
		}
		itmdown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				} else {
					search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
				}
			}
		});

		btnMatchCase = new Button(searchOptionsContainer, SWT.CHECK);
		btnMatchCase.setText("Match &Case");
		btnMatchCase.setSelection(false);

	   Label lblBuffer = new Label(searchOptionsContainer, SWT.NONE);
	   lblBuffer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

	   // Close button
	   final ToolBar hideSearch = new ToolBar(searchOptionsContainer, SWT.FLAT);
	   hideSearch.setLayoutData(gdSearchButtons);
	   final ToolItem itm = new ToolItem(hideSearch, SWT.PUSH);
	   itm.setImage(ImageSource.getImage("/t3/utils/other/close-3t-2.png"));
	   itm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				} else {
					hideSearchBox();
				}
			}
		});

	}

	/**
	 * Adds the second row of searchContainer: the replace field spanning two columns and a column
	 * holding Replace and Replace all. The row starts hidden with zero height until
	 * showReplaceBar(true).
	 */
	private void createReplaceWidgets() {

		 //Replace
		 replaceTextContainer = new Composite(searchContainer, SWT.NONE);
		 replaceTextContainer.setLayout(Components.zeroMarginGridLayout(2));
		 replaceTextContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
		       .align(SWT.FILL, SWT.CENTER)
		       .span(2, 1)
		       .grab(true, false)
		       .create());

		 replaceTextContainer.setVisible(false);

		 txtReplace = new Text(replaceTextContainer, SWT.BORDER);
		 txtReplace.setLayoutData(DpiGridDataFactory.swtDefaults()
		       .align(SWT.FILL, SWT.CENTER)
		       .grab(true, false)
		       .create());
		 txtReplace.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(final KeyEvent e) {
					// MOD1+F moves nothing but selects the search text. Enter replaces the current
					// match, and F3 or Cmd+G search as in the search field.
					if (e.stateMask == SWT.MOD1 && e.keyCode == 'f' ) {
						e.doit = false;
						txtSearch.selectAll();
					}else if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
						e.doit = false;
						replaceNext();
					}else if(e.keyCode == SWT.F3) {
						search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
						e.doit = false;
					}else if(isMac && (e.keyCode == 'g') ) {
						if(e.stateMask == SWT.MOD1) {
							search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
							e.doit = false;
						}else if(e.stateMask == (SWT.SHIFT + SWT.MOD1) ) {
							search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
							e.doit = false;
						}
					 }
				}
			});
		 txtReplace.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					// Changing the replacement text also restarts the next search from offset 0.
					resetSearchState();
				}
		 });
		 txtReplace.addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(final TraverseEvent e) {
					if(e.detail == SWT.TRAVERSE_ESCAPE) {
						hideSearchBox();
						resetSearchState();
						e.doit = false;
					}else if (e.detail == SWT.TRAVERSE_RETURN) {
						e.doit = false;
					}
				}
			});

		 txtReplace.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
				}
		 });

		  Label lblReplace = new Label(replaceTextContainer, SWT.NONE);

		  replaceButtonsContainer = new Composite(searchContainer, SWT.NONE);
		  replaceButtonsContainer.setLayout( DpiGridLayoutFactory.swtDefaults()
				    .margins(0, 0)
				    .extendedMargins(0, 0, 0, 0)
				    .spacing(0, 5)
				    .create());
		  gdReplaceButtons = new GridData(SWT.FILL, SWT.CENTER, false, false);
		  gdReplaceButtons.heightHint = 0;
		  replaceButtonsContainer.setVisible(false);
		  replaceButtonsContainer.setLayoutData(gdReplaceButtons);

		  btnReplace = new Button(replaceButtonsContainer, SWT.PUSH);
		  btnReplace.setText("Replace");
		  btnReplace.setLayoutData(DpiGridDataFactory.swtDefaults()
			       .align(SWT.FILL, SWT.CENTER)
			       .grab(true, false)
			       .create());
		  btnReplace.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {
					replaceNext();
				}
			});

		  btnReplaceAll = new Button(replaceButtonsContainer, SWT.PUSH);

		  btnReplaceAll.setText("Replace all");
		  btnReplaceAll.setLayoutData(DpiGridDataFactory.swtDefaults()
			       .align(SWT.FILL, SWT.CENTER)
			       .grab(true, false)
			       .create());
		  // Replaces every literal, regex-quoted occurrence in one pass over the widget text.
		  // Without Match Case, matching is case-insensitive with Unicode case folding.
		  // quoteReplacement keeps $ and \ in the replacement literal. The document is set only
		  // when the text actually changed.
		  btnReplaceAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					if(txtSearch.getText().isEmpty()) {
						return;
					}
					String text = viewer.getTextWidget().getText();
					int flags = btnMatchCase.getSelection() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
					text = Pattern.compile(Pattern.quote(txtSearch.getText()), flags).matcher(text).replaceAll(Matcher.quoteReplacement(txtReplace.getText()));
					if(!text.equals(viewer.getTextWidget().getText())) {
						getDocument().set(text);
					}
				}
			});

	}

	/**
	 * Searches with direction 0, which starts at the selection start itself. If the match found
	 * begins where the selection began, it is replaced. Otherwise the call has only selected the
	 * next match, and the next call replaces it. Example: "foo foo" with "foo" selected at 0 and
	 * replacement "x" gives "x foo", with the caret at 1 and the next search selecting offset 2.
	 */
	protected void replaceNext() {

	   int currPos = viewer.getTextWidget().getSelection().x;
	   int offset = search(txtSearch.getText(), 0, btnMatchCase.getSelection());

	   String replText = txtReplace.getText();

	    if(offset < 0) {
	    	return;
	    }
	    if(currPos != offset) {
	    	return;
	    }
		viewer.getFindReplaceTarget().replaceSelection(replText);
		// The caret is placed after the inserted text before searching on, so the replacement
		// itself is not matched again. If no further match exists, the caret is put back there.
		viewer.getTextWidget().setSelection(offset + replText.length());
		if(search(txtSearch.getText(), 0, btnMatchCase.getSelection()) < 0) {
			viewer.getTextWidget().setSelection(offset + replText.length());
		}
	}

	/**
	 * In shell-output mode the clipboard is rewritten after the cut, so ZERO_WIDTH_SPACE
	 * characters do not reach other applications.
	 */
	public void cut(StyledText textWidget){
		 textWidget.cut();
		 // 0-width chars should not end up in clipboard
		 if(isShellOutput()) {
			 stripZeroWidthSpacesFromClipboardContent();
		 }
	 }

	/**
	 * Copies from the search field when it has focus, otherwise from the editor text.
	 */
	public void copy(){
		if(txtSearch != null && txtSearch.isFocusControl()) {
			txtSearch.copy();
		}else {
			copy(viewer.getTextWidget());
		}
	}


	public void copy(StyledText textWidget){
		textWidget.copy();
	 	// 0-width chars should not end up in clipboard
	 	if(isShellOutput()) {
	 		stripZeroWidthSpacesFromClipboardContent();
	 	}
	}

	/**
	 * Pastes into the search field when it has focus. Otherwise it pastes into the editor, but
	 * only if the editor is editable.
	 */
	public void paste(){
		if(txtSearch != null && txtSearch.isFocusControl()) {
			txtSearch.paste();
		}else {
			paste(viewer.getTextWidget());
		}
	}

	public void paste(StyledText textWidget){
		if(isEditable()) {
			textWidget.paste();
	    }
	}

	  /**
	   * Reads the clipboard as plain text, removes ZERO_WIDTH_SPACE with replaceAll and writes the
	   * result back as plain text only. Non-text contents are left as they are. Any error is
	   * logged and not thrown.
	   */
	  public void stripZeroWidthSpacesFromClipboardContent() {
			 try {
				 Clipboard clipboard = new Clipboard(getDisplay());
				 TextTransfer plainTextTransfer = TextTransfer.getInstance();
				 Object contents = clipboard.getContents(plainTextTransfer);

				 if(contents instanceof String) {
					 // strip 0-width spaces
					 String text = (String) contents;
					 text = text.replaceAll(ZERO_WIDTH_SPACE, "");
					 clipboard.setContents(new Object[] { text }, new Transfer[] { plainTextTransfer });
				 }

				 clipboard.dispose();
			 } catch(Throwable t) {
				Logger.error(t, "Can't remove 0-width spaces from clipboard");
			 }
	  }

	  protected void resetSearchState() {

		  isNewSearch = true;

	  }

	  /**
	   * Returns the offset of the selected match, or a negative value when nothing matches. A new
	   * search starts at 0. Otherwise it starts one char before the selection start for UP, one
	   * char after for DOWN, or at the selection start for direction 0. A miss wraps once, to the
	   * end of the text for UP or to offset 0 otherwise. Example: in "abab" with the match at 2
	   * selected, DOWN starts at 3, misses, wraps to 0 and selects 0.
	   */
	  protected int search(final String findString, final int searchDirection, boolean caseSensitive) {
		    final boolean searchForward = searchDirection != SWT.UP;
			int cursor = 0;

			if(isNewSearch){
				cursor = 0;
			}else {
				if(SWT.UP == searchDirection) {//up
					cursor = viewer.getTextWidget().getSelection().x - 1;
				}else if(SWT.DOWN == searchDirection) {//next
					cursor = viewer.getTextWidget().getSelection().x + 1;
				}else if(0 == searchDirection) {//replace
					cursor = viewer.getTextWidget().getSelection().x;
				}
			}

		    // Cleared before searching, so later calls continue from the selection until
		    // resetSearchState runs.
		    isNewSearch = false;

			int offset = viewer.getFindReplaceTarget().findAndSelect(cursor, findString, searchForward, caseSensitive, false);

			if(offset < 0){
				if(searchDirection == SWT.UP) {
					cursor = viewer.getTextWidget().getText().length();
				}else {
					cursor = 0;
				}
				offset = viewer.getFindReplaceTarget().findAndSelect(cursor, findString, searchForward, caseSensitive, false);
	      	}

			// The "No matches" label is shown only for a non-empty search string. Re-layout
			// happens only when visibility actually changes.
			if(offset < 0 && findString.length() > 0) {
				if(!lblNoMatch.isVisible()) {
					lblNoMatch.setText("No matches");
					lblNoMatch.setVisible(true);
					searchContainer.layout(true, true);
				}
			}else {
				if(lblNoMatch.isVisible()) {
					lblNoMatch.setText("");
					lblNoMatch.setVisible(false);
					searchContainer.layout(true, true);
				}
			}

			return offset;
	  }

	/**
	 * Editable unless EDITOR_FLAG_DISABLE_EDIT is set.
	 */
	public boolean isEditable() {
		return (editorFlags & (EDITOR_FLAG_DISABLE_EDIT)) == 0; // if no flag set, we can edit
	}

	protected void hideSearchBox() {
		 showSearchBox(false, false);
	 }

	/**
	 * Requires EDITOR_FLAG_ENABLE_SEARCH, since the search widgets exist only then. On show,
	 * selected editor text replaces the search string, and that change runs a fresh search from
	 * offset 0. Focus then moves to the field with its text selected, ready to type over.
	 */
	public void showSearchBox(final boolean visible, final boolean showReplaceBar) {

		if (visible) {
			gdSearchContainer.heightHint = SWT.DEFAULT;
			searchContainer.setVisible(true);

			showReplaceBar(showReplaceBar);

			layout(true, true);

			String sel = viewer.getTextWidget().getSelectionText();

			if(!sel.isEmpty()) {
				txtSearch.setText(sel);
			}

			txtSearch.setFocus();
			txtSearch.selectAll();

		} else {
			gdSearchContainer.heightHint = 0;
			searchContainer.setVisible(false);
			layout(true, true);
		}
	 }

	/**
	 * Sets the parent grid's vertical spacing and bottom margin, converted from logical to
	 * physical pixels, together with the row's visibility and height. Hidden widgets keep their
	 * space otherwise, so setVisible alone is not enough.
	 */
	protected void showReplaceBar(boolean visible){
		  if(visible) {
			  ((GridLayout)replaceTextContainer.getParent().getLayout()).verticalSpacing = SwtUtils.logical2PhysicalY(2);
			  ((GridLayout)replaceTextContainer.getParent().getLayout()).marginBottom = isMac ? 0 : SwtUtils.logical2PhysicalY(2);
			  replaceTextContainer.setVisible(true);
			  ((GridData)replaceTextContainer.getLayoutData()).heightHint = -1;
			  replaceButtonsContainer.setVisible(true);
			  gdReplaceButtons.heightHint = SWT.DEFAULT;
		  }else {
			  ((GridLayout)replaceTextContainer.getParent().getLayout()).verticalSpacing = 0;
			  ((GridLayout)replaceTextContainer.getParent().getLayout()).marginBottom = SwtUtils.logical2PhysicalY(2);

			  replaceTextContainer.setVisible(false);
			  ((GridData)replaceTextContainer.getLayoutData()).heightHint = 0;
			  replaceButtonsContainer.setVisible(false);
			  gdReplaceButtons.heightHint = 0;
		  }
	}

	/**
	 * False when search is not enabled, because searchContainer is then never created.
	 */
	protected boolean isSearchBoxVisible() {
		if(isSearchEnabled()) {
			return searchContainer.isVisible();
		}
		return false;
	}

	public IDocument getDocument() {
		return currentDocument;
	}

	private Map<Integer, Boolean> cache = new HashMap<Integer, Boolean>();

	  public void setTopIndex(final int index) {
		    viewer.setTopIndex(index);
		  }




	  /**
	   * Runs the configuration's formatter through the viewer's FORMAT operation.
	   */
	  public void format() {
		  viewer.doOperation(ISourceViewer.FORMAT);
	  }

	public SourceViewer getViewer() {
		return viewer;
	}

	public int getLineHeight() {
		return (viewer.getTextWidget().getLineHeight());
	}

	/**
	 * Selects the range and scrolls it into view.
	 */
	public void setSelection(int start, int end) {
		viewer.getTextWidget().setSelection(start, end);
		viewer.getTextWidget().showSelection();
	}

	public Menu getEditorContextMenu() {
		return editorContextMenu;
	}

    //This method also disables/enables editing.
	@Override
	public void setEnabled(boolean enabled) {
		// Editability follows the enabled state: true makes the viewer editable without looking at
		// editorFlags. The background switches between white and dark gray.
		super.setEnabled(enabled);
		getViewer().setEditable(enabled);
		if(enabled) {

		    setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		}else {
			setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		}

	}

	public String getHelpEntryJson() {
		return helpEntryJson;
	}

	public void setHelpEntryJson(String helpEntryJson) {
		this.helpEntryJson = helpEntryJson;
	}

	/**
	 * Passes the stored entry to InlineHelp, then clears it, so each entry set is shown once until
	 * setHelpEntryJson is called again.
	 */
	public void showHelpEntry() {
		InlineHelp.showHelpEntry(getShell(), helpEntryJson);
		helpEntryJson = null;
	}

	////////////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) {

		// Stand-alone demo: a shell with a JSON editor that has search enabled, preset text, and a
		// button that appends two lines to the text widget. It runs the event loop until the shell
		// is disposed.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(DpiGridLayoutFactory.swtDefaults()
		      .numColumns(1)
		      .equalWidth(false)
		      .create());

		// Search is enabled here and undo is not, so the undo shortcuts and menu items are off in
		// this demo.
		JsonEditor editor = new JsonEditor(shell, SWT.NONE, EDITOR_FLAG_JSON | EDITOR_FLAG_ENABLE_SEARCH);

	    editor.setLayoutData(DpiGridDataFactory.swtDefaults()
	          .align(SWT.FILL, SWT.FILL)
	          .grab(true, true)
	          .create());

				IDocument doc = editor.getDocument();
				doc.set("function() () ()");

		final Button btn = new Button(shell, SWT.NONE);
		btn.setText("");
		btn.addSelectionListener(new SelectionAdapter () {
		    @Override
		    public void widgetSelected(final SelectionEvent e) {
		    	editor.getViewer().getTextWidget().append(new String(new char[] { }) +
		    			"first line\n" +
		    			new String(new char[] { } )+
		    			"second line\n");
		    }
		  });



	    shell.open();



		// Standard SWT event loop: dispatch events and sleep when idle until the shell closes,
		// then release the display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

}
