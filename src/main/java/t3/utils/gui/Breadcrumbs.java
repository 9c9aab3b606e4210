/*
 * Shows a horizontal trail of crumbs, each with a label and an optional icon, separated by ">"
 * labels. crumbLabels and crumIcons are parallel lists that push and pop keep equal in length.
 * show disposes every crumb and separator widget and rebuilds them from those lists. Clicks on a
 * crumb reach the SelectionHandler given at construction.
 */
package t3.utils.gui;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class Breadcrumbs extends Composite {

	protected SelectionHandler handler;
	protected ArrayList<Breadcrumb> crumbs = new ArrayList<Breadcrumb>();
	protected ArrayList<Label> separators = new ArrayList<Label>();
	protected ArrayList<String> crumbLabels = new ArrayList<String>();
	protected ArrayList<Image> crumIcons = new ArrayList<Image>();

	public Breadcrumbs(Composite parent, SelectionHandler handler) {
		super(parent, SWT.NONE);
		this.handler = handler;
	}

	/**
	 * Only the stored label changes, and the visible crumb updates on the next show; an index past
	 * the end is ignored.
	 */
	public void setLabel(int index, String label) {
		if (crumbLabels.size() > index) {
			crumbLabels.set(index, label);
		}
	}

	public void show() {
		for (Breadcrumb crumb : crumbs) {
			crumb.control.dispose();
		}
		crumbs.clear();
		for (Label sep : separators) {
			sep.dispose();
		}
		separators.clear();

		// Two columns are reserved per crumb to leave room for a separator after each one, though
		// the last crumb gets none.
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(crumbLabels.size() * 2).equalWidth(false).margins(0, 0).extendedMargins(5, 0, 0, 5)
				.spacing(0, 0).create());
		int sz = crumbLabels.size();
		for (int i = 0; i < sz; i++) {
			String label = crumbLabels.get(i);
			Image icon = crumIcons.get(i);
			Breadcrumb crumb = new Breadcrumb(this, i, label, icon);
			crumbs.add(crumb);
			crumb.control.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).create());
			if (i + 1 < sz) {
				Label separator = new Label(this, SWT.NONE);
				separator.setText(">");
				separator.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
				separators.add(separator);
			}
		}
		// Passing true makes the composite recompute sizes for the children it just created.
		layout(true);
	}

	public void push(String label, Image icon) {
		crumbLabels.add(label);
		crumIcons.add(icon);
		show();
	}

	/**
	 * Returns null and leaves the widgets as they are when the trail is empty.
	 */
	public String pop() {
		if (crumbLabels.size() == 0) return null;
		String label = crumbLabels.remove(crumbLabels.size() - 1);
		crumIcons.remove(crumIcons.size() - 1);
		show();
		return label;
	}

	public interface SelectionHandler {
		public void selected(int index, String label);
	}
}
