/*
 * Fluent builder for SWT GridData whose sizes are given in logical pixels and converted to
 * physical pixels only in create or applyTo. Each setter changes the one held GridData. create
 * copies it before scaling, so the builder keeps its logical values and can be reused or copied
 * for further controls.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public final class DpiGridDataFactory {
	private GridData data;
	
	private DpiGridDataFactory(GridData d) {
		this.data = d;
	}
	
	public static DpiGridDataFactory swtDefaults() {
		return new DpiGridDataFactory(new GridData());
	}
	
	public static DpiGridDataFactory fillDefaults() {
		GridData data = new GridData();
		// These minimums are logical pixels too and get scaled on create.
		data.minimumWidth = 1;
		data.minimumHeight = 1;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		return new DpiGridDataFactory(data);
	}
	
	public DpiGridDataFactory span(int hSpan, int vSpan) {
		data.horizontalSpan = hSpan;
		data.verticalSpan = vSpan;
		return this;
	}
	
	public DpiGridDataFactory span(Point span) {
		data.horizontalSpan = span.x;
		data.verticalSpan = span.y;
		return this;
	}
	
	public DpiGridDataFactory hint(int xHint, int yHint) {
		data.widthHint = xHint;
		data.heightHint = yHint;
		return this;
	}
	
	public DpiGridDataFactory hint(Point hint) {
		data.widthHint = hint.x;
		data.heightHint = hint.y;
		return this;
	}
	
	public DpiGridDataFactory align(int hAlign, int vAlign) {
		// Only the alignment constants listed are accepted. Anything else throws
		// IllegalArgumentException before either field is changed.
		if (hAlign == SWT.BEGINNING || hAlign == SWT.CENTER || hAlign == GridData.CENTER ||
				hAlign == SWT.END || hAlign == GridData.END || hAlign == SWT.FILL ||
				hAlign == SWT.LEFT || hAlign == SWT.RIGHT) {
			// ok
		} else {
			throw new IllegalArgumentException();
		}
		
		if (vAlign == SWT.BEGINNING || vAlign == SWT.CENTER || vAlign == GridData.CENTER ||
				vAlign == SWT.END || vAlign == GridData.END || vAlign == SWT.FILL ||
				vAlign == SWT.TOP || vAlign == SWT.BOTTOM) {
			// ok
		} else {
			throw new IllegalArgumentException();
		}
		
		data.horizontalAlignment = hAlign;
		data.verticalAlignment = vAlign;
		return this;
	}
	
	public DpiGridDataFactory indent(int hIndent, int vIndent) {
		data.horizontalIndent = hIndent;
		data.verticalIndent = vIndent;
		return this;
	}
	
	public DpiGridDataFactory indent(Point indent) {
		data.horizontalIndent = indent.x;
		data.verticalIndent = indent.y;
		return this;
	}
	
	public DpiGridDataFactory grab(boolean horizontal, boolean vertical) {
		data.grabExcessHorizontalSpace = horizontal;
		data.grabExcessVerticalSpace = vertical;
		return this;
	}
	
	public DpiGridDataFactory minSize(int minX, int minY) {
		data.minimumWidth = minX;
		data.minimumHeight = minY;
		return this;
	}
	
	public DpiGridDataFactory minSize(Point min) {
		data.minimumWidth = min.x;
		data.minimumHeight = min.y;
		return this;
	}
	
	public DpiGridDataFactory exclude(boolean shouldExclude) {
		data.exclude = shouldExclude;
		return this;
	}
	
	public GridData create() {
		// Scaling a copy keeps the stored values logical; repeated create calls therefore never
		// scale twice.
		GridData gd = copyData(data);
		gd = scaleGridData(gd);
		return gd;
	}
	
	public DpiGridDataFactory copy() {
		return new DpiGridDataFactory(copyData(data));
	}
	
	/**
	 * The six constructor values plus exclude, the hints, the indents and the minimum sizes are
	 * carried over; any other GridData field keeps its constructor default.
	 */
	public static GridData copyData(GridData data) {
		GridData newData = new GridData(data.horizontalAlignment, data.verticalAlignment,
				data.grabExcessHorizontalSpace, data.grabExcessVerticalSpace,
				data.horizontalSpan, data.verticalSpan);
		newData.exclude = data.exclude;
		newData.heightHint = data.heightHint;
		newData.horizontalIndent = data.horizontalIndent;
		newData.minimumHeight = data.minimumHeight;
		newData.minimumWidth = data.minimumWidth;
		newData.verticalIndent = data.verticalIndent;
		newData.widthHint = data.widthHint;
		
		return newData;
	}
	
	public void applyTo(Control control) {
		control.setLayoutData(create());
	}
	
	/**
	 * Only pixel quantities are converted; spans, alignment, grab flags and exclude stay as they
	 * are.
	 */
	private GridData scaleGridData(GridData data) {
		data.widthHint = l2pX(data.widthHint);
		data.heightHint = l2pY(data.heightHint);
		data.horizontalIndent = l2pX(data.horizontalIndent);
		data.verticalIndent = l2pY(data.verticalIndent);
		data.minimumWidth = l2pX(data.minimumWidth);
		data.minimumHeight = l2pY(data.minimumHeight);
		return data;
	}
	
	private int l2pX(int pixels) {
		// SWT.DEFAULT passes through unchanged, since scaling it would turn "no hint" into a
		// concrete size.
		if (pixels == SWT.DEFAULT) {
			return SWT.DEFAULT;
		}
		return SwtUtils.logical2PhysicalX(pixels);
	}
	
	private int l2pY(int pixels) {
		if (pixels == SWT.DEFAULT) {
			return SWT.DEFAULT;
		}
		return SwtUtils.logical2PhysicalY(pixels);
	}
}
