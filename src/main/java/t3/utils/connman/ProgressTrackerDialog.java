/*
 * Shows a modal connecting dialog that also serves as an IProgressTracker. start, update and
 * getLastOperation forward to a QueuedProgressTracker, and open starts a background thread that
 * takes updates from its queue and applies each on the UI thread with syncExec, adding or
 * refreshing a table row, a one-line summary and, for errors, a text box below the table. The
 * first start can open the dialog itself without blocking; done either closes it or enables OK and
 * fills the progress bar. Cancel and Escape run the cancel listeners, and disposal of the dialog
 * area runs the close listeners and stops the thread.
 */
package t3.utils.connman;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ProgressTrackerDialog extends SmartSizeDialogBase implements IProgressTracker {

    /**
     * Marker types over Runnable, so close and cancel callbacks are registered through separate,
     * type-checked methods.
     */
    @FunctionalInterface
    public interface CloseListener extends Runnable {
    }

    @FunctionalInterface
    public interface CancelListener extends Runnable {
    }

    /**
     * Insertion-ordered sets: listeners run in the order added, and adding the same listener twice
     * has no effect.
     */
    private final LinkedHashSet<CloseListener> closeListeners = new LinkedHashSet<>();
    private final LinkedHashSet<CancelListener> cancelListeners = new LinkedHashSet<>();

    /**
     * Set by open to refuse a second open; start reads it to decide whether to open the dialog
     * itself.
     */
    private boolean isOpen = false;
    private boolean openOnStart = true;
    private boolean isVerbose;
    /**
     * Defaults to the opposite of isVerbose, so a verbose dialog stays open after done and its
     * table can be read.
     */
    private boolean closeOnDone;
    private Image icon;
    private String actionMessage = "";
    private String targetMessage = "";

    //Components
    private Button toggleDetailsBtn;
    private Label lastOperation;
    private Composite tableContainer;
    private Table statusTable;
    /**
     * One read-only error box per update that carried an error, reused when the same update
     * reports again.
     */
    private Map<QueuedProgressTracker.ProgressUpdate, Text> errorTexts = new HashMap<>();
    private StackLayout progressBarContainerLayout;
    private ProgressBar progressBar;

    /**
     * Receives start and update calls from any thread and queues them for processProgress.
     */
    private QueuedProgressTracker progressTracker = new QueuedProgressTracker();

    /**
     * Maps each update to its table row so a later equal update rewrites that row instead of
     * adding another.
     */
    private Map<QueuedProgressTracker.ProgressUpdate, TableItem> tableItems = Collections.synchronizedMap(new HashMap<>());

    private Thread progressProcessor = null;
    /**
     * Loop condition for processProgress; an interrupt alone only wakes a waiting take, so the
     * thread stops once this is false or the shell is gone.
     */
    private boolean keepProcessingProgress = true;

    /**
     * Non-verbose dialogs start with details hidden and close themselves when done; verbose ones
     * show the table and wait for OK. Blocking open is the default.
     */
    public ProgressTrackerDialog(Shell parent, boolean isVerbose) {
        super(parent);
        this.isVerbose = isVerbose;
        this.closeOnDone = !isVerbose;
        setBlockOnOpen(true);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        setShellText("Connecting");
        icon = ImageSource.getImage("/t3/utils/fc/connman/16x16/database_server.png");
        targetMessage = "Connecting...";
    }

    public ProgressTrackerDialog(Shell parent) {
        this(parent, false);
    }

    @Override
    public void create() {
        super.create();
        // Escape runs the cancel listeners, as the Cancel button does.
        getShell().addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_ESCAPE) {
                Logger.debug("Escape pressed");
                cancelListeners.forEach(Runnable::run);
            }
        });
    }

    public void setMessage(String action, String target) {
        setActionMessage(action);
        setTargetMessage(target);
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = Strings.nullToEmpty(actionMessage);
    }

    public void setTargetMessage(String targetMessage) {
        this.targetMessage = Strings.nullToEmpty(targetMessage);
    }

    public void setInfoMessageConnectingTo(ConnectionInfo connectionInfo) {
        setMessage("Connecting to:", connectionInfo.getName());
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public void setOpenOnStart(boolean openOnStart) {
        this.openOnStart = openOnStart;
    }

    public void setTitle(String title) {
        setShellText(title);
    }

    /**
     * JFace builds the dialog area before the button bar, so toggleDetails can already use
     * tableContainer and lastOperation when it sets the initial state from isVerbose.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        parent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        toggleDetailsBtn = createButton(parent, IDialogConstants.NO_ID,
                "Show details", true);
        toggleDetailsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetails(!tableContainer.getVisible());
            }
        });
        toggleDetails(isVerbose);

        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        // createButton adds a column for each button, but the plain spacer label does not, so one
        // column is added by hand; the grabbing spacer pushes OK and Cancel to the right.
        GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns++;
        layout.makeColumnsEqualWidth = false;

        // OK stays disabled until done enables it on a dialog that does not close itself.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setEnabled(false);
        
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false)
                .addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        Logger.debug("Canceled");
                        //TODO Disable cancel button
                        cancelListeners.forEach(Runnable::run); //Abort the process
                    }
                });
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridData containerData = DpiGridDataFactory.fillDefaults().hint(500, SWT.DEFAULT).grab(true, true).create();
        container.setLayoutData(containerData);

        GridLayout containerLayout = DpiGridLayoutFactory.fillDefaults().margins(10, 10).spacing(10, 10).create();
        container.setLayout(containerLayout);
        // Runs however the dialog closes. The flag is cleared before the interrupt because
        // processProgress swallows InterruptedException and would otherwise go back to waiting.
        container.addDisposeListener(d -> {
            Logger.debug("Disposing/Closing");
            closeListeners.forEach(Runnable::run);
            if (progressProcessor != null && progressProcessor.isAlive()) {
                keepProcessingProgress = false;
                progressProcessor.interrupt();
            }
        });

        Composite infoComposite = new Composite(container, SWT.NONE);
        infoComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        infoComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(10, 10).numColumns(2).create());

        // The action line appears only if a non-empty action message was set before the area was
        // built; later setMessage calls change only the fields, not built labels.
        if (!actionMessage.isEmpty()) {
            Label actionLabel = new Label(infoComposite, SWT.NONE);
            actionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());
            actionLabel.setText(actionMessage);
        }

        Label lblIcon = new Label(infoComposite, SWT.NONE);
        lblIcon.setImage(icon);
        lblIcon.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());

        Label lblMessage = new Label(infoComposite, SWT.NONE);
        lblMessage.setText(targetMessage);

        Composite barComposite = new Composite(container, SWT.NONE);
        barComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        barComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(10, 10).create());

        Composite progressBarComposite = new Composite(barComposite, SWT.NONE);
        GridData progressBarCompositeData = DpiGridDataFactory.fillDefaults().grab(true, false).create();
        progressBarComposite.setLayoutData(progressBarCompositeData);
        // A StackLayout holds the bar so stopProgressBar can swap the indeterminate bar for a
        // filled one in place.
        progressBarContainerLayout = new StackLayout();
        progressBarComposite.setLayout(progressBarContainerLayout);
        progressBar = new ProgressBar(progressBarComposite, SWT.INDETERMINATE);
        progressBarContainerLayout.topControl = progressBar;

        makeStatusDetailsTable(container);

        container.layout();
        return container;
    }

    /**
     * Builds both detail views: lastOperation is a one-line summary, and the table lists each
     * update with a 75/25 width split between operation and status. toggleDetails shows exactly
     * one of them.
     */
    protected void makeStatusDetailsTable(Composite parent) {
        lastOperation = new Label(parent, SWT.NONE);
        lastOperation.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

        tableContainer = new Composite(parent, SWT.NONE);
        tableContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(500, 220).create());

        statusTable = new Table(tableContainer, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
        statusTable.setHeaderVisible(true);
        statusTable.setLinesVisible(true);
        TableColumn column1 = new TableColumn(statusTable, SWT.NONE);
        column1.setText("Operation");
        TableColumn column2 = new TableColumn(statusTable, SWT.NONE);
        column2.setText("Status");
        TableColumnLayout tblLayout = new TableColumnLayout();
        tableContainer.setLayout(tblLayout);

        tblLayout.setColumnData(column1, new ColumnWeightData(75));
        tblLayout.setColumnData(column2, new ColumnWeightData(25));
    }

    /**
     * Setting exclude on the hidden control removes its space from the grid, and the packs run
     * from the inner composites outward so the dialog resizes to what is visible.
     */
    protected void toggleDetails(boolean tableIsVisible) {
        //Show or hide the details
        if (tableIsVisible) {
            toggleDetailsBtn.setText("Hide details");
        } else {
            toggleDetailsBtn.setText("Show details");
        }

        GridData tableData = (GridData) tableContainer.getLayoutData();
        tableData.exclude = !tableIsVisible;
        tableContainer.setVisible(tableIsVisible);
        Composite tableParent = tableContainer.getParent();

        GridData labelData = (GridData) lastOperation.getLayoutData();
        labelData.exclude = tableIsVisible;
        lastOperation.setVisible(!tableIsVisible);

        tableParent.pack();
        lastOperation.getParent().pack();
        tableParent.getParent().pack();
        updateLayout();
    }

    @Override
    public int open() {
        // Returns -1 on a repeated call, including when start has already opened the dialog.
        if (isOpen) {
            Logger.warn("Already open or opening");
            return -1;
        }
        isOpen = true;

        if (progressProcessor != null) {
            Logger.warn("Thread already exists");
        }
        // The override skips interrupting a thread that has already ended.
        progressProcessor = new Daemon3TThread(this::processProgress, "ProgressTrackerDialog.ProgressProcessor") {
            @Override
            public void interrupt() {
                if (this.isAlive()) {
                    super.interrupt();
                }
            }
        };
        progressProcessor.start();
        // With blocking open this returns after the dialog has closed; after a non-blocking open
        // from start it returns at once, and the interrupt then only wakes the queue wait while
        // keepProcessingProgress stays true.
        int result = super.open();
        if (progressProcessor != null) {
            progressProcessor.interrupt();
        }
        return result;
    }

    private void processProgress() {
        getShell();
        // take blocks until an update is queued, so this thread is idle between updates; each
        // update is applied synchronously, one at a time, in queue order.
        do {
            try {
                QueuedProgressTracker.ProgressUpdate next = progressTracker
                        .getQueue().take();  //Request updates to process
                // An update marked finishAfterThis closes the dialog and ends the loop without
                // being shown.
                if (next.finishAfterThis) {
                    Display.getDefault().syncExec(this::close);
                    break;
                }

                Display.getDefault().syncExec(() -> processProgressUpdate(next));
            } catch (SWTException ex) {
                break; //shell disposed
            } catch (InterruptedException ie) {
                //Interrupt - usually shutdown or close
            }
        } while (keepProcessingProgress);
        // Clearing the field lets a later open create a fresh thread without the warning.
        progressProcessor = null;
    }

    private void processProgressUpdate(QueuedProgressTracker.ProgressUpdate progressUpdate) {
        // Updates that arrive after the table is disposed are dropped.
        if (statusTable.isDisposed()) {
            return;
        }

        TableItem item = tableItems.get(progressUpdate);
        if (item == null) {
            item = new TableItem(statusTable, SWT.NONE);
            tableItems.put(progressUpdate, item);
        }

        item.setText(0, progressUpdate.operation);
        // isSuccessful has three states: null shows "In progress" in dark blue, true shows "OK" in
        // green, false shows "Failed" in red.
        if (progressUpdate.isSuccessful == null) {
            item.setForeground(1, getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
            item.setText(1, "In progress");
        } else if (progressUpdate.isSuccessful) {
            item.setForeground(1, getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
            item.setText(1, "OK");
        } else {
            item.setForeground(1, getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
            item.setText(1, "Failed");
        }

        statusTable.setSelection(item);
        // The summary ends in "  ..." unless the update failed, e.g. a failed operation named
        // Authenticate reads "Authenticate  FAILED".
        lastOperation.setText(progressUpdate.operation + (progressUpdate.isSuccessful != Boolean.FALSE ? "  ..." : "  FAILED"));

        // The table's grandparent is the dialog area, so error boxes stack below the table.
        Composite parent = statusTable.getParent().getParent();
        if (progressUpdate.error != null) {
            Logger.error(new Exception(progressUpdate.error), "Update is {0}", new Object[]{progressUpdate});
            Text statusText = errorTexts.get(progressUpdate);
            if (statusText == null) {
                statusText = new Text(parent, SWT.BORDER
                        | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
                statusText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
                errorTexts.put(progressUpdate, statusText);
            }

            // E.g. "A caused by B" becomes "A caused by", a blank line, then " B": each newline,
            // including the one added after "caused by", is replaced by two of the widget's own
            // line delimiters.
            String twoLines = statusText.getLineDelimiter() + statusText.getLineDelimiter();
            statusText.setText(Strings.nullToEmpty(progressUpdate.error.getMessage()).trim()
                    .replaceAll("caused by", "caused by\n")
                    .replaceAll("\\n", twoLines));
            // An error ends the indeterminate animation even if done is never called.
            stopProgressBar();
        }
        updateLayout();
    }

    @Override
    public void start(String operation) {
        // The check is repeated inside the posted task because several start calls may queue opens
        // before the first one runs, and open then sets isOpen. Non-blocking open keeps this UI
        // task from waiting for the dialog to close.
        if (openOnStart && !isOpen) {
            Display.getDefault().asyncExec(() -> {
                if (openOnStart && !isOpen) {
                    setBlockOnOpen(false);
                    open();
                }
            });
        }
        // The update is queued even before the dialog exists; the thread started by open takes it
        // later.
        progressTracker.start(operation);
    }

    @Override
    public void update(String operation, boolean success, Throwable error) {
        progressTracker.update(operation, success, error);
    }

    @Override
    public String getLastOperation() {
        return progressTracker.getLastOperation();
    }

    @Override
    public void done() {
        // Posted to the UI thread because done may be called from the thread doing the work.
        Display.getDefault().asyncExec(() -> {

            //enable OK, stop progress
            if (closeOnDone) {
                close();
            } else {
                getButton(IDialogConstants.OK_ID).setEnabled(true);
                stopProgressBar();
            }
        });
    }

    private void stopProgressBar() {
        // The new bar is created first because it needs the old bar's parent; the old top control
        // is then disposed and the SMOOTH bar set to its maximum to show completion. A second
        // call, e.g. after an error and then done, swaps the bar again.
        progressBar = new ProgressBar(progressBar.getParent(), SWT.SMOOTH);
        progressBarContainerLayout.topControl.dispose();
        progressBarContainerLayout.topControl = progressBar;
        progressBar.setSelection(progressBar.getMaximum());
    }

    public void setCloseOnDone(boolean closeOnDone) {
        this.closeOnDone = closeOnDone;
    }

    public void addCloseListener(CloseListener listener) {
        closeListeners.add(listener);
    }

    public void addCancelListener(CancelListener listener) {
        cancelListeners.add(listener);
    }
}
