/*
 * Static helpers for SWT user interfaces: building status bars, tab items and tab folders, finding
 * and enabling controls, placing shells, moving the caret by row and column, formatting shortcut
 * keys, reading files chosen in a dialog, and converting pixels for screen DPI. The methods keep
 * no state of their own. Any state lives in listener closures or in the AppProperties shell
 * settings. Several helpers work as a pair: tab items made by createControlDisposingCTabItem also
 * dispose their control, and that matters when createExecutingPlaceholderTab or the close-tab menu
 * disposes tabs. The remember-size and remember-weights helpers load saved values at once and save
 * them again when the shell or sash closes or is disposed.
 */
package t3.utils.swt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.ArrayHelpers;
import t3.utils.Daemon3TThread;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.properties.AppProperties;

public class SwtUtils {

	/**
	 * Builds a bordered composite that fills its cell horizontally and lays out numColumns
	 * children of unequal width with 5 pixels of horizontal spacing; the caller then adds one
	 * child per column.
	 */
	public static Composite createStatusBar(Composite parent, int numColumns) {
		Composite statusbar = new Composite(parent, SWT.BORDER);

		statusbar.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.FILL)
				.span(1, 1)
				.grab(true, false)
				.create());

		statusbar.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(numColumns)
				.equalWidth(false)
				.spacing(5, 0)
				.margins(0, 0)
				.extendedMargins(3, 3, 2, 2)
				.create());

		return statusbar;
	}

	public static Composite createStatusBarForToolbars(Composite parent, int numColumns) {
		final Composite statusBar = SwtUtils.createStatusBar(parent, numColumns);
		// The cast relies on createStatusBar having set a GridLayout; zeroing the top and bottom
		// margins lets toolbars in the bar use its full height.
		final GridLayout gridLayout = (GridLayout) statusBar.getLayout();
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		return statusBar;
	}

	/**
	 * The tab item disposes its control when it is disposed itself, so closing the tab also frees
	 * the widgets it showed.
	 */
	public static CTabItem createControlDisposingCTabItem(CTabFolder parent, int style) {
		final CTabItem tabItem = new CTabItem(parent, style);

		SwtUtils.addCTabItemDisposeListener(tabItem);

		return tabItem;
	}

	public static CTabItem createControlDisposingCTabItem(CTabFolder parent, int style, int index) {
		final CTabItem tabItem = new CTabItem(parent, style, index);

		SwtUtils.addCTabItemDisposeListener(tabItem);

		return tabItem;
	}

	/**
	 * The listener reads getControl at dispose time, so it disposes whatever control was set last,
	 * and does nothing if none was set.
	 */
	public static void addCTabItemDisposeListener(final CTabItem tabItem) {
		tabItem.addDisposeListener(e -> {
			if (tabItem.getControl() != null) {
				tabItem.getControl().dispose();
			}
		});
	}

	/**
	 * Sends a synthetic MouseExit to the label's own listeners, so they react as if the pointer
	 * had left the label, and then marks the label's data with the string "exited".
	 */
	public static void forcePopUpMenuToCloseCorrectly(Label buttonLabel) {
		Event e = new Event();
		e.detail = SWT.MouseExit;
		e.widget = buttonLabel;
		buttonLabel.notifyListeners(SWT.MouseExit, e);
		buttonLabel.setData("exited");
	}

	/**
	 * Only finds a tab when the control is a direct child of a CTabFolder and is set as some
	 * item's control; nested controls, disposed controls and null all give null.
	 */
	public static CTabItem getCTabItemOfControl(Control control) {
		if (control != null && !control.isDisposed()) {
			if (control.getParent() instanceof CTabFolder) {
				CTabFolder tabFolder = (CTabFolder) control.getParent();

				for (CTabItem tabItem : tabFolder.getItems()) {
					if (tabItem.isDisposed() == false && tabItem.getControl() == control) {
						return tabItem;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Does nothing when the control is not the direct content of a live tab item, so it is safe to
	 * call for controls that are not in tabs.
	 */
	public static void switchToTabOfControl(Control control) {
		if (control != null && !control.isDisposed()) {
			if (control.getParent() instanceof CTabFolder) {
				CTabFolder tabFolder = (CTabFolder) control.getParent();

				CTabItem tabItem = SwtUtils.getCTabItemOfControl(control);

				if (tabItem != null) {
					tabFolder.setSelection(tabItem);
				}
			}
		}
	}

	/**
	 * The hooks run in list order inside dispose, before super.dispose, so each hook still sees a
	 * live item with its control and data intact.
	 */
	public static CTabItem createCTabItemWithPreDisposeHooks(CTabFolder parent, int style, List<Function<CTabItem, Void>> preDisposeHooks) {
		return new CTabItem(parent, style) {
			public void dispose() {
				for (Function<CTabItem, Void> preDisposeHook : preDisposeHooks) {
					preDisposeHook.apply(this);
				}

				super.dispose();
			};
		};
	}

	public static CTabItem createCTabItemWithPreDisposeHooks(CTabFolder parent, int style, int index, List<Function<CTabItem, Void>> preDisposeHooks) {
		return new CTabItem(parent, style, index) {
			public void dispose() {
				for (Function<CTabItem, Void> preDisposeHook : preDisposeHooks) {
					preDisposeHook.apply(this);
				}

				super.dispose();
			};
		};
	}

	/**
	 * Disposes every live item of the folder, ignoring the show-close flag; a null folder is a
	 * no-op.
	 */
	public static void closeAllTabs(CTabFolder cTabFolder) {
		if (cTabFolder == null) {
			return;
		}

		// The items array is fetched once before the loop, so disposing items while iterating does
		// not skip any.
		for (CTabItem cTabItem : cTabFolder.getItems()) {
			if (cTabItem != null && !cTabItem.isDisposed()) {
				cTabItem.dispose();
			}
		}
	}

	/**
	 * Walks the tree depth-first in pre-order with an explicit stack and returns the first
	 * control, the root included, that is an instance of type, or null if none is.
	 */
	public static <T extends Control> T getFirstControlOfType(Control rootControl, Class<T> type) {
		// do not recurse but use a loop

		Deque<Control> stack = new ArrayDeque<>();

		stack.add(rootControl);

		while (stack.isEmpty() == false) {
			Control control = stack.pop();

			if (type.isInstance(control)) {
				return (T) control;
			}

			if (control instanceof Composite) {
				Composite composite = (Composite) control;

				Control[] children = composite.getChildren();

				// Children are pushed last to first, so the first child is popped next and the
				// search follows the visual child order.
				for (int i = children.length - 1; i >= 0; i--) {
					stack.push(children[i]);
				}
			}
		}

		return null;
	}

	// location is 1-based
	public static int getCaretOffset(int rowNum, int columnNum, StyledText textWidget) {

		// Scans the text from offset 0, advancing the 1-based row and column; for "ab\ncd", row 2
		// column 2 matches at offset 4, the 'd'.
		int currentRow = 1;
		int currentColumn = 1;

		String text = textWidget.getText();
		int n = text.length();

		// The loop includes offset n, so the position just past the last character can be found;
		// for "ab", row 1 column 3 returns 2.
		for (int offset = 0; offset <= n; offset++) {
			if (currentRow == rowNum && currentColumn == columnNum) {
				return offset;
			}
			if (offset < text.length()) {

				if (text.charAt(offset) == '\n') {
					currentRow++;
					currentColumn = 1;
				} else {
					currentColumn++;
				}
			}
		}

		// Reached when the row or column lies beyond the text.
		return -1;
	}

	/**
	 * Null and disposed items are ignored, so callers can toggle items whose owner may already be
	 * gone.
	 */
	public static void enable(ToolItem item, boolean enabled) {

		if (item == null) {
			return;
		}

		if (item.isDisposed()) {
			return;
		}

		item.setEnabled(enabled);
	}

	/**
	 * Same guard as for tool items: null or disposed controls are a no-op.
	 */
	public static void enable(Control control, boolean enabled) {
		if (control == null) {
			return;
		}

		if (control.isDisposed()) {
			return;
		}

		control.setEnabled(enabled);
	}

	// location is 1-based
	public static void setCaretOffset(int rowNum, int columnNum, StyledText textWidget) {
		// A position beyond the text puts the caret at the end of the text instead of failing.
		int offset = getCaretOffset(rowNum, columnNum, textWidget);

		if (offset < 0) {
			offset = textWidget.getText().length();
		}

		textWidget.setCaretOffset(offset);
	}

	/**
	 * Prepares a nice string for the given SWT accelerator ready to be used for a menu.
	 */
	public static String getShortCutString(int accelerator) {
		// Builds the modifiers and then the key; on non-Mac systems Ctrl plus Shift plus 's' gives
		// "Ctrl+Shift+s". The Mac branch appends one symbol per modifier with no separators, and
		// only that branch shows the COMMAND modifier.
		final StringBuilder modChars = new StringBuilder();

		if (OperatingSystem.isMac()) {
			if ((accelerator & SWT.CTRL) > 0) {
				modChars.append('\u2303');
			}

			if ((accelerator & SWT.ALT) > 0) {
				modChars.append('\u2325');
			}

			if ((accelerator & SWT.SHIFT) > 0) {
				modChars.append('\u21e7');
			}

			if ((accelerator & SWT.COMMAND) > 0) {
				modChars.append('\u2318');
			}
		} else {
			if ((accelerator & SWT.CTRL) > 0) {
				modChars.append("Ctrl+");
			}

			if ((accelerator & SWT.ALT) > 0) {
				modChars.append("Alt+");
			}

			if ((accelerator & SWT.SHIFT) > 0) {
				modChars.append("Shift+");
			}
		}

		// now remove the modifiers
		accelerator &= SWT.KEY_MASK;

		// now check special keys

		if ((accelerator & SWT.KEYCODE_BIT) != 0) {

			// Only these keycode keys get a label; any other key with KEYCODE_BIT set adds nothing
			// after the modifiers.
			if (accelerator == SWT.F1) {
				modChars.append("F1");
			} else if (accelerator == SWT.F2) {
				modChars.append("F2");
			} else if (accelerator == SWT.F3) {
				modChars.append("F3");
			} else if (accelerator == SWT.F4) {
				modChars.append("F4");
			} else if (accelerator == SWT.F5) {
				modChars.append("F5");
			} else if (accelerator == SWT.F6) {
				modChars.append("F6");
			} else if (accelerator == SWT.F7) {
				modChars.append("F7");
			} else if (accelerator == SWT.F8) {
				modChars.append("F8");
			} else if (accelerator == SWT.F9) {
				modChars.append("F9");
			} else if (accelerator == SWT.F10) {
				modChars.append("F10");
			} else if (accelerator == SWT.F11) {
				modChars.append("F11");
			} else if (accelerator == SWT.F12) {
				modChars.append("F12");
			} else if (accelerator == SWT.PAGE_DOWN) {
				modChars.append(OperatingSystem.isMac() ? '\u21df' : "PgDn");
			} else if (accelerator == SWT.PAGE_UP) {
				modChars.append(OperatingSystem.isMac() ? '\u21de' : "PgUp");
			} else if (accelerator == SWT.ARROW_RIGHT) {
				modChars.append(OperatingSystem.isMac() ? '\u2192' : "Right");
			} else if (accelerator == SWT.ARROW_LEFT) {
				modChars.append(OperatingSystem.isMac() ? '\u2190' : "Left");
			}
		} else if (accelerator == 0x8) {
			modChars.append(OperatingSystem.isMac() ? '\u232b' : "Backspace");
		} else if (accelerator == 0x7f) {
			modChars.append(OperatingSystem.isMac() ? '\u2326' : "Del");
		} else if (accelerator == 0x1b) {
			modChars.append(OperatingSystem.isMac() ? '\u238b' : "Esc");
		} else if (accelerator == 0x20) {
			modChars.append(OperatingSystem.isMac() ? '\u2423' : "Space");
		} else if (accelerator == 0x9) {
			modChars.append(OperatingSystem.isMac() ? '\u21e5' : "Tab");
		} else if (accelerator == 0xd) {
			modChars.append(OperatingSystem.isMac() ? '\u23ce' : "Enter");
		} else {
			// Any other key is shown as the character in its low byte, unchanged in case.
			accelerator &= 0x00ff;
			char c = (char) accelerator;

			modChars.append(c);
		}

		return modChars.toString();
	}

	public static boolean isAccelerator(KeyEvent event, int accelerator) {
		// Splits the accelerator into its modifier bits and key code.
		final int modifiers = accelerator & SWT.MODIFIER_MASK;
		final int keyCode = accelerator & ~SWT.MODIFIER_MASK;

		// The modifiers must match exactly: an accelerator of CTRL plus 'a' does not match a key
		// event for Ctrl+Shift+a.
		return event.keyCode == keyCode && (event.stateMask & SWT.MODIFIER_MASK) == modifiers;
	}

	/**
	 * Computes absolute paths of the files selected in a FileDialog.
	 */
	public static List<File> getSelectedAbsolutePathsFromDialog(FileDialog fileDialog) {
		// Returns an empty list for a null dialog or when nothing was chosen.
		final List<File> files = new ArrayList<>();

		if (fileDialog == null) {
			return files;
		}

		final String path = fileDialog.getFilterPath();

		// Names that are not absolute are joined to the dialog's filter path using only their last
		// path element.
		for (String fileName : fileDialog.getFileNames()) {
			File selFile = new File(fileName);
			File absolutePath;
			if (selFile.isAbsolute()) {
				absolutePath = selFile;
			} else {
				absolutePath = new File(path, selFile.getName());
			}
			files.add(absolutePath);
		}

		return files;
	}

	/**
	 * The monitor is taken from the top-level shell, so dialogs open on the monitor of their main
	 * window.
	 */
	public static Monitor getPreferredMonitorForShell(Shell shell) {
		return getRootShell(shell).getMonitor();
	}

	/**
	 * Follows parent links while the parent is a Shell; a shell without a Shell parent is returned
	 * as is.
	 */
	public static Shell getRootShell(Shell shell) {
		while (true) {
			if (shell.getParent() instanceof Shell) {
				shell = (Shell) shell.getParent();
			} else {
				return shell;
			}
		}
	}

	/**
	 * For a Shell, getBounds is in display coordinates, the same space as the monitor bounds it is
	 * checked against.
	 */
	public static boolean isControlPartlyOnMonitor(Control control, Monitor monitor) {
		Rectangle bounds = monitor.getBounds();
		Rectangle rect = control.getBounds();
		return bounds.intersects(rect);
	}

	public static void centerShellOnMainWindow(Shell shell) {
		if (shell == null) {
			return;
		}

		// The area to center in is the bounds of the top-level shell, not of the direct parent.
		final Shell rootShell = SwtUtils.getRootShell(shell);
		final Rectangle targetBounds = rootShell.getBounds();

		// ensure that the target bounds are at least as big as the current shell bounds
		final Rectangle currentBounds = shell.getBounds();
		// A target narrower than the shell is widened about its own center; with the root at x
		// 100, width 400 and a shell 600 wide, the target becomes x 0, width 600.
		if (targetBounds.width < currentBounds.width) {
			targetBounds.x -= (currentBounds.width - targetBounds.width) / 2;
			targetBounds.width = currentBounds.width;
		}
		if (targetBounds.height < currentBounds.height) {
			targetBounds.y -= (currentBounds.height - targetBounds.height) / 2;
			targetBounds.height = currentBounds.height;
		}

		// With the root at x 100, width 800 and a shell 400 wide, x is 100 plus 200, which is 300.
		final int x = targetBounds.x + (targetBounds.width - currentBounds.width) / 2;
		final int y = targetBounds.y + (targetBounds.height - currentBounds.height) / 2;

		shell.setLocation(x, y);
	}

	/**
	 * Redirects dragging of the given draggable control to the specified target so that the target is moved accordingly, without the draggable being moved itself.
	 */
	public static void redirectDraggingToTargetControl(Control draggable, Control targetToMove) {
		// The atomic references are mutable holders shared by both listeners: the drag start in
		// display coordinates, and the target's location when the drag began.
		final AtomicReference<Point> dragStart = new AtomicReference<Point>(null);
		final AtomicReference<Point> targetStart = new AtomicReference<Point>(targetToMove.getLocation());

		draggable.addMouseListener(new MouseAdapter() {
			public void mouseDown(final MouseEvent e) {
				// Display coordinates are used because the draggable may itself move during the
				// drag, which would shift its local coordinates.
				dragStart.set(draggable.toDisplay(e.x, e.y));
				targetStart.set(targetToMove.getLocation());
			}

			public void mouseUp(final MouseEvent e) {
				// A null drag start means no button is held, so later moves are ignored.
				dragStart.set(null);
			}
		});

		draggable.addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				if (dragStart.get() == null) {
					return;
				}

				final Point currMouse = draggable.toDisplay(e.x, e.y);

				// The target moves by the mouse's offset from the drag start; with the target at
				// (50,50) and the mouse going from (200,200) to (210,205), it moves to (60,55).
				targetToMove.setLocation((targetStart.get().x - dragStart.get().x) + currMouse.x, (targetStart.get().y - dragStart.get().y) + currMouse.y);
			}
		});
	}

	public static String rgbToHex(RGB rgb) {
		// Each channel becomes two lowercase hex digits, so RGB(255,0,16) gives "#ff0010".
		return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}

	// ================================================================================
	// Class FunctionNameValidator
	// ================================================================================

	public static class FunctionNameValidator implements IInputValidator {

		/**
		 * A name must start with a letter or underscore, followed by letters, digits or
		 * underscores: "_a1" passes, "1a" fails.
		 */
		static Pattern pattern = Pattern.compile("^[_a-zA-Z][_a-zA-Z0-9]*$");

		@Override
		public String isValid(String newText) {
			if (newText.isEmpty()) {
				return "Function name cannot be empty...";
			} else if (pattern.matcher(newText).matches()) {
				return null;
			} else {
				return "The function name \"" + newText + "\" is invalid...";
			}
		}
	}

	// ================================================================================
	// Corrections
	// ================================================================================

	public static void forceRepaintOnLinux(Composite composite) {
		// Only acts on Linux, and only for a composite that has a parent.
		if (OperatingSystem.isLinux()) {
			if (composite.getParent() == null) {
				return;
			}

			// Packs and redraws now, then defers a full relayout of the parent to the event loop.
			composite.pack();
			composite.getParent().redraw();
			composite.getDisplay().asyncExec(() -> {
				// By the time the deferred task runs, the composite or its parent may have been
				// disposed, so each is checked before layout.
				if (composite.isDisposed()) {
					return;
				}
				if (composite.getParent() == null) {
					return;
				}
				if (composite.getParent().isDisposed()) {
					return;
				}

				composite.getParent().layout(true, true);
			});
		}
	}

	// ================================================================================
	// Class CTabCloserInquirer
	// ================================================================================

	public static class CTabCloserInquirer extends CTabFolder2Adapter {

		public interface CanBeAskedWhetherToClose {
			public boolean shouldClose();
		}

		/**
		 * Controls that implement CanBeAskedWhetherToClose can veto closing their tab; a false
		 * answer sets doit to false, and any other tab closes as normal.
		 */
		@Override
		public void close(CTabFolderEvent event) {
			Widget widget = event.item;
			if (widget instanceof CTabItem) {
				Control ctrl = ((CTabItem) widget).getControl();
				if (ctrl instanceof CanBeAskedWhetherToClose) {
					event.doit = ((CanBeAskedWhetherToClose) ctrl).shouldClose();
				}
			}
		}
	}

	// ================================================================================
	// UI Elements
	// ================================================================================

	public static ToolItem createInformationIcon(Composite parent, String infoText) {
		// Creates a flat toolbar of its own in parent to hold the icon.
		return createInformationIcon(new ToolBar(parent, SWT.FLAT), infoText);
	}

	public static ToolItem createInformationIcon(ToolBar toolBar, String infoText) {
		final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));

		// The tooltip is formatted through formatToolTip, so on Linux the stored text is already
		// wrapped.
		item.setToolTipText(formatToolTip(infoText));
		item.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The popup text is the tooltip text formatted into paragraphs with no width
				// limit.
				Shell infoPopup = Components.createInfoPopup(toolBar.getShell(), StringHelpers.formatIntoParagraphs(item.getToolTipText(), Integer.MAX_VALUE), 400, 200, toolBar);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});

		return item;
	}

	public static String formatToolTip(String tooltip) {
		// Wraps tooltips into paragraphs 60 wide on Linux only; on other systems the text is
		// returned unchanged.
		return OperatingSystem.isLinux() ? StringHelpers.formatIntoParagraphs(tooltip, 60) : tooltip;
	}

	// ================================================================================
	// Events
	// ================================================================================

	/**
	 * BiConsumer: filepath and the file contents as text in format "lf" (unix style)
	 */
	public static String asyncOpenFile(Shell shell, String titleText, String[] filterExtensions, String[] filterNames, Consumer<Exception> onException,
			BiConsumer<String, String> onSuccess) {
		// The dialog opens on the calling thread, which must be the UI thread, and blocks until
		// the user chooses a file or cancels.
		final FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
		fileDialog.setText(titleText);
		fileDialog.setOverwrite(true);
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFilterNames(filterNames);

		final String scriptPath = fileDialog.open();

		// Cancelling returns null, and neither callback runs.
		if (scriptPath == null) {
			return null;
		}

		// Reads the whole file on a separate daemon thread, decodes it and converts CRLF line ends
		// to LF; both callbacks run on that worker thread, not on the UI thread.
		Runnable openWorker = () -> {
			final String script;

			try {
				script = StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(StringHelpers.decodeBytes(Files.readAllBytes(Paths.get(scriptPath))));
			} catch (Exception ex) {
				// Without an exception callback, read failures are only logged and onSuccess is
				// not called.
				if (onException != null) {
					onException.accept(ex);
				} else {
					Logger.error(ex);
				}

				return;
			}

			onSuccess.accept(scriptPath, script);

		};

		new Daemon3TThread(openWorker, "openFile").start();

		// The path is returned at once, before the file has been read.
		return scriptPath;
	}

	// ================================================================================
	// TabItem
	// ================================================================================

	public static TabItem getSelectedTabItem(TabFolder tabFolder) {
		TabItem[] sel = tabFolder.getSelection();

		// Returns null when nothing is selected, otherwise the first selected item.
		if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
			return null;
		}

		return sel[0];
	}

	// ================================================================================
	// Shells
	// ================================================================================

	public static void enableRememberSizeLocationMaximized(Shell shell, String shellKey) {
		if (shell == null) {
			return;
		}

		// The settings key joins the caller's key with a hash of the monitor setup, so each
		// display arrangement keeps its own size and position.
		final String idKey = shellKey + hashShellDisplayConfig(shell);

		Logger.debug("Monitor configuration " + SwtUtils.hashShellDisplayConfig(shell));

		// The saved maximized flag is applied first; size and location are only restored when the
		// shell is not maximized.
		shell.setMaximized(AppProperties.INSTANCE.getShellSizePositionSettings().loadMaximized(idKey, shell.getMaximized()));

		if (shell.getMaximized() == false) {
			shell.setSize(AppProperties.INSTANCE.getShellSizePositionSettings().loadSize(idKey, shell.getSize()));

			Point originalLocation = shell.getLocation();
			shell.setLocation(AppProperties.INSTANCE.getShellSizePositionSettings().loadLocation(idKey, originalLocation));

			/*
			 * use the original location instead of the loaded one if the loaded location is not on any monitor
			 */
			if (Arrays.asList(shell.getDisplay().getMonitors()).stream().noneMatch(monitor -> SwtUtils.isControlPartlyOnMonitor(shell, monitor))) {
				shell.setLocation(originalLocation);
			}
		}

		// A one-element array serves as a mutable flag shared by both listeners, so the state is
		// saved on Close and not saved again on the dispose that follows.
		final boolean[] alreadySaved = new boolean[] { false };

		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				saveSizeLocationMaximized(shell, idKey);
				alreadySaved[0] = true;
			}
		});

		// Covers shells that are disposed without a Close event.
		shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (alreadySaved[0]) {
					return;
				}

				saveSizeLocationMaximized(shell, idKey);
			}
		});
	}

	private static void saveSizeLocationMaximized(Shell shell, final String idKey) {
		// Skips saving when the shell has already been disposed.
		if (shell.isDisposed()) {
			return;
		}

		AppProperties.INSTANCE.getShellSizePositionSettings().saveMaximized(idKey, shell.getMaximized());
		AppProperties.INSTANCE.getShellSizePositionSettings().saveSize(idKey, shell.getSize());
		AppProperties.INSTANCE.getShellSizePositionSettings().saveLocation(idKey, shell.getLocation());
	}

	public static void enableRememberSashWeights(Shell shell, String sashKey, DpiSashForm sash) {
		if (shell == null || sash == null) {
			return;
		}

		final String idKey = sashKey + hashShellDisplayConfig(shell);

		Logger.debug("Monitor configuration " + SwtUtils.hashShellDisplayConfig(shell));

		try {
			// Saved weights whose count does not match the sash's children make setWeights throw
			// IllegalArgumentException; the current weights are then kept.
			sash.setWeights(AppProperties.INSTANCE.getShellSizePositionSettings().loadWeights(idKey, sash.getWeights()));
		} catch (IllegalArgumentException ex) {
			Logger.warn("weights value is null or of incorrect length (must match the number of children)");
		}

		// Weights are saved only on dispose, under the same per-monitor-setup key.
		sash.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				saveSashWeights(sash, idKey);
			}
		});
	}

	private static void saveSashWeights(DpiSashForm sash, final String idKey) {
		if (sash.isDisposed()) {
			return;
		}

		AppProperties.INSTANCE.getShellSizePositionSettings().saveWeights(idKey, sash.getWeights());
	}

	public static String hashShellDisplayConfig(Shell shell) {
		// configuration = x/y/w/h, resolution
		StringBuilder hashKey = new StringBuilder();

		// The key text joins the display bounds, client area, DPI, a fixed marker and every
		// monitor's bounds, so adding, moving or rescaling a monitor changes the result.
		final Display display = shell.getDisplay();

		hashKey.append(display.getBounds());
		hashKey.append(display.getClientArea());
		hashKey.append(display.getDPI());
		hashKey.append("DPIAware");

		for (Monitor m : shell.getDisplay().getMonitors()) {
			hashKey.append(m.getBounds());
		}

		try {
			// Returns the MD5 digest as uppercase hex; if MD5 is not available, the raw key text
			// is returned instead.
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] raw = md.digest(hashKey.toString().getBytes());

			return DatatypeConverter.printHexBinary(raw);
		} catch (NoSuchAlgorithmException ex) {
			return hashKey.toString();
		}
	}

	// ================================================================================
	// Cancel and Query Support
	// ================================================================================

	public static boolean showCancelWarning(Shell shell) {
		return SwtUtils.showCancelWarning(shell, "cancel_warning");
	}

	public static boolean showCancelWarning(Shell shell, String dlgId) {
		String msg = "The results of the currently running operation will be discarded.\n\n" + "Please note that due to the distributed nature of MongoDB, MongoDB does not return a handle (opid) to your current operation. " + "Therefore, MongoChef cannot actually cancel the current operation on the server as it does not have any handle to it. " + "MongoChef will therefore merely discard the results of the current operation.\n\n" + "Please consider using MongoChef's Current Operations monitor to explicitly kill long-running, discarded operations.";
		// Returns true only when the first button, the one labeled "Discard Operation", is chosen;
		// dlgId identifies the dialog for its don't-ask-again setting.
		int buttonId = MessageDialogs.openDontAskAgainDialog(shell, "Discard Operation", msg, MessageDialog.QUESTION, dlgId, "Discard Operation", IDialogConstants.CANCEL_LABEL, true, 1);
		return buttonId == 0;
	}

	public static CTabItem createExecutingPlaceholderTab(CTabFolder resultsTabFolder, boolean isShowCancelButton, boolean isDisposeTabOnCancel, Runnable cancelCallback) {
		// The tab is created with createControlDisposingCTabItem, so disposing it also disposes
		// the placeholder composite.
		CTabItem result = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.NONE);
		result.setText("Executing...");

		Runnable callback;
		if (isDisposeTabOnCancel) {
			// When the tab should close on cancel, it is disposed first and the caller's callback
			// runs afterwards.
			callback = () -> {
				result.dispose();
				cancelCallback.run();
			};
		} else {
			callback = cancelCallback;
		}

		Composite executingPlaceholderComposite = createExecutingPlaceholder(resultsTabFolder, isShowCancelButton, callback);
		result.setControl(executingPlaceholderComposite);

		return result;
	}

	public static Composite createExecutingPlaceholder(Composite parent, boolean isShowCancelButton, Runnable cancelCallback) {
		Composite executingPlaceholderComposite = new Composite(parent, SWT.NONE);
		// Three columns by default: a spacer, the progress bar and a spacer; the cancel button
		// adds a fourth column before the bar.
		GridLayout gl = DpiGridLayoutFactory.fillDefaults().numColumns(3).create();
		executingPlaceholderComposite.setLayout(gl);
		executingPlaceholderComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		Label spacer = new Label(executingPlaceholderComposite, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());

		if (isShowCancelButton) {
			// The layout object is already set on the composite, so changing numColumns here still
			// takes effect.
			gl.numColumns++;
			ToolBar toolBar = new ToolBar(executingPlaceholderComposite, SWT.FLAT);
			ToolItem cancelItem = new ToolItem(toolBar, SWT.PUSH);
			cancelItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/cancel.png"));
			cancelItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (cancelCallback != null) {
						cancelCallback.run();
					}
				}
			});
		}

		ProgressBar progressBar = new ProgressBar(executingPlaceholderComposite, SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		spacer = new Label(executingPlaceholderComposite, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
		return executingPlaceholderComposite;
	}

	// ================================================================================
	// Misc.
	// ================================================================================

	public static boolean isNullOrDisposed(Widget widget) {
		// Null counts as disposed, so one check covers both cases.
		if (widget == null) {
			return true;
		}

		return widget.isDisposed();
	}

	public static void drawCustomRectangle(GC gc, Point start, Point end, int halfThicness) {
		// Normalizes the two corners so they can be given in any order, then grows the rectangle
		// by halfThicness on every side.
		int x = Math.min(start.x, end.x);
		int y = Math.min(start.y, end.y);
		int width = Math.max(start.x, end.x) - x;
		int height = Math.max(start.y, end.y) - y;

		// Start (10,20), end (4,8) and halfThicness 2 fill the rectangle x 2, y 6, width 10,
		// height 16.
		gc.fillRectangle(x - halfThicness, y - halfThicness, width + 2 * halfThicness, height + 2 * halfThicness);
	}

	/**
	 * Disposes nothing; it sets each descendant depth-first and the composite itself last; a null
	 * composite is a no-op.
	 */
	public static void setEnabledRecursive(Composite composite, boolean enabled) {
		if (composite == null) {
			return;
		}

		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Composite) {
				setEnabledRecursive((Composite) children[i], enabled);
			} else {
				children[i].setEnabled(enabled);
			}
		}
		composite.setEnabled(enabled);
	}

	public static CTabFolder createCTabFolderWithCloseTabSupport(Composite parent) {
		final CTabFolder tabFolder = new CTabFolder(parent, SWT.BORDER);

		tabFolder.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				// Middle-click on a tab whose close button is shown disposes that tab.
				if (event.button != 2) {// middle mouse buttons are represented by the ID 2.
					return;
				}

				final CTabItem activatedTab = tabFolder.getItem(new Point(event.x, event.y));

				if (activatedTab == null || activatedTab.getShowClose() == false) {
					return;
				}

				activatedTab.dispose();
			}
		});

		tabFolder.addListener(SWT.MenuDetect, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// MenuDetect gives display coordinates, so they are mapped into the folder before
				// looking up the tab under the pointer.
				final Point point = event.display.map(null, tabFolder, new Point(event.x, event.y));
				final CTabItem activatedTab = tabFolder.getItem(point);

				if (activatedTab == null) {
					return;
				}

				// A new popup menu is built for each request and disposed by
				// showPopupMenuAutoDispose once hidden.
				final Menu popupMenu = new Menu(tabFolder.getShell(), SWT.POP_UP);
				AccMenuItem.createMenuItem("&Close Tab", popupMenu, new Listener() {
					@Override
					public void handleEvent(Event event) {
						activatedTab.dispose();
					}
				});

				AccMenuItem.createMenuItem("Close &Other Tabs", popupMenu, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// Skips the clicked tab and any tab that does not show a close button.
						for (CTabItem item : tabFolder.getItems()) {
							if (item != activatedTab && item.getShowClose()) {
								item.dispose();
							}
						}
					}
				}).setEnabled(tabFolder.getItemCount() > 1);

				AccMenuItem.createMenuItem("Close Tabs to The &Right", popupMenu, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// The items array is fetched once, so disposing tabs does not shift the
						// indexes the loop uses.
						CTabItem[] items = tabFolder.getItems();
						int currentTabIndex = -1;
						for (int index = 0; index < items.length; index++) {
							if (items[index] == activatedTab) {
								currentTabIndex = index;
								break;
							}
						}

						if (currentTabIndex < 0) {
							return;
						}

						for (int index = currentTabIndex + 1; index < items.length; index++) {
							if (items[index].getShowClose()) {
								items[index].dispose();
							}
						}
					}
				}).setEnabled(tabFolder.getItemCount() > tabFolder.indexOf(activatedTab) + 1);

				AccMenuItem.createMenuItem("Close &All Tabs", popupMenu, new Listener() {
					@Override
					public void handleEvent(Event event) {
						SwtUtils.closeAllTabs(tabFolder);
					}
				}).setEnabled(tabFolder.getItemCount() > 1);

				SwtUtils.showPopupMenuAutoDispose(popupMenu);
			}
		});

		return tabFolder;
	}

	public static void showPopupMenuAutoDispose(Menu popupMenu) {
		// Rejects null and menus not created with the POP_UP style.
		if (popupMenu == null) {
			throw new NullPointerException();
		}

		if ((popupMenu.getStyle() & SWT.POP_UP) == 0) {
			throw new IllegalArgumentException();
		}

		popupMenu.setVisible(true);

		// dispose the menu asynchronously once it has been hidden
		popupMenu.addListener(SWT.Hide, event -> {
			// Deferring the dispose with asyncExec lets events already queued for the menu, such
			// as an item selection, be handled first.
			event.display.asyncExec(() -> {
				if (popupMenu.isDisposed()) {
					return;
				}

				popupMenu.dispose();
			});
		});
	}

	// ================================================================================
	// DPI
	// ================================================================================

	public static int getDpiX() {
		// Both values come from the default display, not from the monitor a given shell is on.
		return Display.getDefault().getDPI().x;
	}

	public static int getDpiY() {
		return Display.getDefault().getDPI().y;
	}

	/**
	 * Converts a fixed, Windows default 96 DPI based pixel value to the real screen physical pixels.
	 */
	public static int logical2PhysicalX(int pixel) {
		// At or below 96 DPI the value is returned unchanged; at 144 DPI, 10 becomes 15. The float
		// result is truncated toward zero.
		if (getDpiX() <= 96) {
			return pixel;
		}

		return Float.valueOf(pixel * (getDpiX() / 96f)).intValue();
	}

	/**
	 * Converts a fixed, Windows default 96 DPI based pixel value to the real screen physical pixels.
	 */
	public static int logical2PhysicalY(int pixel) {
		if (getDpiY() <= 96) {
			return pixel;
		}

		return Float.valueOf(pixel * (getDpiY() / 96f)).intValue();
	}

	/**
	 * Converts real screen physical pixels to a fixed, Windows default 96 DPI based pixel value.
	 */
	public static int physical2LogicalX(int pixel) {
		// Unchanged unless isHighDpiScreen, which tests the vertical DPI; at 144 DPI, 15 becomes
		// 10.
		if (isHighDpiScreen() == false) {
			return pixel;
		}

		return Float.valueOf(pixel * (96f / getDpiX())).intValue();
	}

	/**
	 * Converts real screen physical pixels to a fixed, Windows default 96 DPI based pixel value.
	 */
	public static int physical2LogicalY(int pixel) {
		if (isHighDpiScreen() == false) {
			return pixel;
		}

		return Float.valueOf(pixel * (96f / getDpiY())).intValue();
	}

	public static double getDpiFactorX() {
		// The factor is never below 1, so at 72 DPI it is 1 rather than 0.75.
		return Math.max(Display.getDefault().getDPI().x / 96d, 1);
	}

	public static boolean isHighDpiScreen() {
		return getDpiY() > 96;
	}

	public static double getDpiFactorY() {
		return Math.max(Display.getDefault().getDPI().y / 96d, 1);
	}

}
