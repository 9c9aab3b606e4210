/*
 * Builds an SWT table, wrapped in a JFace TableViewer, that shows ConnectionInfo elements in four
 * columns: a color tile, the name with a server icon, a server description, and an authentication
 * description with an optional key icon. Every constructor ends in makeTable, which creates the
 * table and its columns, sets a TableColumnLayout on the parent composite and installs a
 * select-all key listener. Callers fill the rows through getTableViewer().setInput, and the label
 * providers give blank text for any element that isn't a ConnectionInfo.
 */
package t3.utils.connman;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.gui.ImageSource;

public class ConnectionTableContainer {
	private TableViewer tableViewer;
	private Table connectionTable;
	/**
	 * Allows scrolling, a border, whole-row highlighting and selecting several rows at once; the
	 * boolean constructor can add SWT.CHECK on top of this.
	 */
	public final static int DEFAULT_STYLE = SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI;

	public ConnectionTableContainer(Composite parent, int style) {
		makeTable(parent,style);
	}

	public ConnectionTableContainer(Composite parent) {
		this(parent, false);
	}

	/**
	 * With checked true the style becomes DEFAULT_STYLE | SWT.CHECK, which puts a checkbox in
	 * front of each row.
	 */
	public ConnectionTableContainer(Composite parent, boolean checked) {
		this(parent, DEFAULT_STYLE | (checked ? SWT.CHECK : 0));
	}

	/**
	 * this table holds all connection infos from left to right
	 * 1. Color of connection
	 * 2. Name of connection
	 * 3. server info
	 * 4. auth mode/user info
	 */
	protected void makeTable(Composite parent, int style) {
		connectionTable = new Table(parent, style);
		connectionTable.setHeaderVisible(true);
		// Grid lines are hidden on Windows and shown on every other system.
		if(OperatingSystem.isWindows()){
			connectionTable.setLinesVisible(false);
		}else {
			connectionTable.setLinesVisible(true);
		}

		// This column has no header text because its cells only show a color tile image.
		TableColumn tc_connColors = new TableColumn(connectionTable, SWT.NONE);

		TableColumn col1 = new TableColumn(connectionTable, SWT.NONE);
		col1.setText("Name");

		TableColumn col2 = new TableColumn(connectionTable, SWT.NONE);
		col2.setText("DB Server");

		TableColumn col3 = new TableColumn(connectionTable, SWT.NONE);
		col3.setText("Security");

		// This layout handles the stretching of all columns if the table size changes by dragging the window border
		TableColumnLayout tableColumnLayout= new TableColumnLayout();
		// Setting the weights for the columns here affects the size of each column in relation to each other
		// so if one column should be bigger just increase the weight.
		tableColumnLayout.setColumnData(tc_connColors, new ColumnWeightData((connectionTable.getStyle()&SWT.CHECK)>0?2:2));
		// The weights are relative shares of the width: with 2, 20, 15 and 25 (62 in total), Name
		// gets about 32%, DB Server about 24% and Security about 40%.
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(20));
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(15));
		tableColumnLayout.setColumnData(col3, new ColumnWeightData(25));

		// The viewer wraps the existing Table, so the four TableColumns created above become the
		// viewer's columns in the same order.
		tableViewer = new TableViewer(connectionTable);

		TableViewerColumn tvCol0 = new TableViewerColumn(tableViewer, tc_connColors);
		TableViewerColumn tvCol1 = new TableViewerColumn(tableViewer, col1);
		TableViewerColumn tvCol2 = new TableViewerColumn(tableViewer, col2);
		TableViewerColumn tvCol3 = new TableViewerColumn(tableViewer, col3);

		// With ArrayContentProvider, setInput takes an array or a Collection, and each element
		// becomes one row.
		tableViewer.setContentProvider(new ArrayContentProvider());

		tvCol0.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				if (element instanceof ConnectionInfo) {
					// The tile is 16x16 pixels, the same size as the other column icons.
					return ImageSource.getColorTile(((ConnectionInfo) element).getColorStore().getColor(), 16, 16);
				}
				return super.getImage(element);
			}

			// Empty text keeps the color column image-only.
			public String getText(Object element) {
				return "";
			}
		});


		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				// The server icon is returned for every element, including rows that aren't
				// ConnectionInfo.
				return ImageSource.getImage("/t3/utils/fc/connman/16x16/database_server.png");
			}

			public String getText(Object element) {
				if(element != null) {
					ConnectionInfo connectionInfo = null;
					if ( element instanceof ConnectionInfo) {
						connectionInfo = (ConnectionInfo) element;
						return connectionInfo.getName();
					}
				}
				return "";
			}
		});

		tvCol2.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if(element != null) {
					ConnectionInfo connectionInfo = null;
					if ( element instanceof ConnectionInfo) {
						connectionInfo = (ConnectionInfo) element;
						return connectionInfo.getInfoString(true, false);
					}
				}
				return "";
			}
		});

		tvCol3.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				if(element != null && element instanceof ConnectionInfo) {
					ConnectionInfo connectionInfo = (ConnectionInfo) element;
					// The key icon appears only when authentication is in use; otherwise the
					// inherited provider supplies no image.
					if (connectionInfo.isUseAuthentication()) {
						return ImageSource.getImage("/t3/utils/fc/connman/16x16/bullet_key.png");
					}
				}
				return super.getImage(element);
			}

			public String getText(Object element) {
				if(element != null && element instanceof ConnectionInfo) {
					ConnectionInfo connectionInfo = (ConnectionInfo) element;
					return connectionInfo.toAuthString();
				}
				return "";
			}
		});


		// The layout goes on the parent rather than the table, because TableColumnLayout sizes the
		// columns of the table held by that composite, so the parent should hold nothing else.
		parent.setLayout(tableColumnLayout);

		addSelectAllShortcut();
	}


	protected void addSelectAllShortcut() {
		getConnectionTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// MOD1 is Ctrl on most systems and Command on macOS, and both letter cases are
				// accepted.
				if( (e.stateMask & SWT.MOD1) > 0 && (e.keyCode == 'a' || e.keyCode == 'A') ){
					Logger.debug("Select all");
					connectionTable.selectAll();
					// Setting doit to false stops the key press from being processed any further
					// once the rows are selected.
					e.doit = false;
				}
			}
		});
	}

	public Table getConnectionTable() {
		return connectionTable;
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}
}
