/*
 * Base for collection views. It links the view to the app controller's background-operation and
 * docs-view controllers and to the connection, and adds an info bar showing the user, server,
 * database and collection. A subclass must call createDatabaseInfoBar before any non-null result
 * reaches showResult, which writes to the bar's labels without null checks. Cancelling goes
 * through the current background operation if there is one, otherwise through the plain task id.
 * When the widget is disposed, its callback forwarding is released from the background-operation
 * controller.
 */
package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public abstract class AbstractCollectionViewer extends DocsViewContainer {

	protected final CollectionViewerApp controller;

	protected Composite databaseInfoBar = null;
	protected Label lblHostDescription;
	protected Label lblDB;
	
	protected Label lblColl;
	protected Label lblUser;
	
	protected Label collImage;
	protected Label userImage;

	
	public AbstractCollectionViewer(Composite parent, int style, CollectionViewerApp controller, Connection connection) {
		super(parent, style, controller.createDBValueConverter());
		
		this.controller = controller;
		// These fields are inherited. They are set here, after super() has run, from the
		// controller passed in.
		backgroundOperationController = controller.getBackgroundOperationController();
		docsViewController = controller.getDocsViewController();
		this.connection = connection;

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if(backgroundOperationController != null) {
					backgroundOperationController.releaseCallbackForward(AbstractCollectionViewer.this);
				}
			}
		});

	}

	protected void createDatabaseInfoBar() {
		databaseInfoBar = new Composite(this, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Ten columns is enough to hold all eight icons and labels on one row. Only the collection
		// label grabs the extra width.
		databaseInfoBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(10).equalWidth(false).spacing(2, 0).margins(0, 0).extendedMargins(5, 5, 4, 0).create());

		userImage = new Label(databaseInfoBar, SWT.NONE);
		userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
		userImage.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(false).create());
		
		lblUser = new Label(databaseInfoBar, SWT.NONE);
		lblUser.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).exclude(false).create());

		// With no user name, the user icon and label are excluded from the grid layout, so they
		// take up no space.
		if(getUserName().isEmpty()) {
			((GridData)userImage.getLayoutData()).exclude = true; 
			((GridData)lblUser.getLayoutData()).exclude = true;
		}
		
		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
		this.lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		this.lblHostDescription.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
		this.lblDB = new Label(databaseInfoBar, SWT.NONE);
		this.lblDB.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
		
		collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
		this.lblColl = new Label(databaseInfoBar, SWT.NONE);
		this.lblColl.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
	}


	
	@Override
	public void gotOverallFocus() {
		super.gotOverallFocus();
		controller.collectionViewGotFocus();
	}
	
	@Override
	protected void cancelTask() {
		// A background operation is cancelled only through the controller. The plain-task branch
		// also ends the operation locally by calling operationDone().
		if(currBackgroundOp != null) {
			Logger.debug("Cancelling background op " + currBackgroundOp.getTaskId());
			controller.cancelTask(currBackgroundOp.getTaskId());
		} else if(currentTaskId >= 0) {
			Logger.debug("Cancelling task " + currentTaskId);
			// The flag is copied before operationDone() runs, so the warning is decided by the
			// state at the moment of cancelling. A negative currentTaskId means no task is running
			// and nothing is done.
			boolean showWarning = isShowCancelWarning;
			controller.cancelTask(currentTaskId);
			operationDone();
			if (showWarning) {
				SwtUtils.showCancelWarning(getShell());
			}
		}
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// A result that arrives after the viewer is disposed is dropped, so no disposed labels are
		// written.
		if (isDisposed()) {
			return;
		}
		super.showResult(result, displayDocsCount);
		if(result != null) {
			lblHostDescription.setText(result.getServerDescription());
			lblDB.setText(result.getDatabase());
			lblUser.setText(getUserName());
			// A result with no collection, or an empty one, hides the collection icon and blanks
			// its label.
			if(result.getCollection() != null && !result.getCollection().isEmpty()) {
				collImage.setVisible(true);
				lblColl.setText(result.getCollection());
			} else {
				collImage.setVisible(false);
				lblColl.setText(""); 
			}
			// make the label visible
			databaseInfoBar.layout(true, true);
			if (!SwtUtils.isNullOrDisposed(lblStatus) 
					&& result.getType() == QueryResult.Type.FIND_ONE) {
				lblStatus.setText("Found a document");
				isStatusCleared = true;
			}
		}					
	}
	
	protected String getUserName() {
		// Returns the empty string when there is no connection or no current user;
		// createDatabaseInfoBar then hides the user fields.
		String userName = "";
		if(connection!= null && connection.getCurrentUser() != null) {
			userName = connection.getCurrentUser().getName();
		}
		return userName;
	}
	
}
