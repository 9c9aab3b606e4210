/*
 * Builds one crumb of a Breadcrumbs bar: a composite holding an optional icon and a bold label.
 * The label highlights on hover and press. On mouse release it reports its index and text to the
 * owner's handler if the last tracked pointer position is within the label's size. Each crumb
 * creates its own bold font and frees it when the composite is disposed.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class Breadcrumb {
	Composite control;
	String label;
	int index;

	private int lastX = 0;
	private int lastY = 0;

	Breadcrumb(final Breadcrumbs owner, final int index, final String label, Image icon) {
		this.label = label;
		this.index = index;
		control = new Composite(owner, SWT.NONE);
		// There are two columns when an icon is present and one otherwise, so the label always
		// takes the last column.
		control.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(icon == null ? 1 : 2).equalWidth(false)
				.margins(0, 0).extendedMargins(0, 0, 0, 0).spacing(1, 0).create());

		if (icon != null) {
			Label lblIcon = new Label(control, SWT.NONE);
			lblIcon.setImage(icon);
			lblIcon.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BOTTOM).span(1, 1).grab(false, false).create());
		}

		Label lblLabel = new Label(control, SWT.NONE);
		lblLabel.setText(label);
		lblLabel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		lblLabel.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(MouseEvent e) {
				lblLabel.setBackground(lblLabel.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				lblLabel.setBackground(null);
			}
		});
		lblLabel.addMouseMoveListener(new MouseMoveListener() {
			
			@Override
			public void mouseMove(MouseEvent e) {
				// These coordinates are relative to the label, and mouseUp uses them to decide
				// whether the release counts as a click.
				lastX = e.x;
				lastY = e.y;
			}
		});
		lblLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				lblLabel.setBackground(lblLabel.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			}

			@Override
			public void mouseUp(MouseEvent e) {
				lblLabel.setBackground(lblLabel.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
				Point sz = lblLabel.getSize();
				// Only the upper bounds are checked; if the last position is at or past the
				// label's width or height, no selection is reported.
				if (lastX < sz.x && lastY < sz.y) {
					owner.handler.selected(index, label);
				}
			}
		});

		// The label's font data is copied with bold style. The new Font belongs to this crumb, so
		// it is disposed with the composite to release its system resource.
		Font initialFont = lblLabel.getFont();
		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setStyle(SWT.BOLD);
		}
		final Font fontEmphasize = new Font(lblLabel.getDisplay(), fontData);
		lblLabel.setFont(fontEmphasize);
		control.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				fontEmphasize.dispose();
			}
		});
	}
}
