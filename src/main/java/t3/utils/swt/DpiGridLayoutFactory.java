/*
 * Fluent builder for SWT GridLayout whose margins and spacing are kept in logical pixels and
 * scaled to physical pixels in create and applyTo. It can also start from an existing physical
 * layout, or from a composite's layout, by inverse-scaling a copy. Setters change the one held
 * layout, while copy, create and applyTo all work on a fresh copy, so one builder can configure
 * many composites.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public final class DpiGridLayoutFactory {
	private GridLayout l;

	private DpiGridLayoutFactory(GridLayout l) {
		super();
		this.l = l;
	}

	public static DpiGridLayoutFactory createFromDpiAwareLayout(GridLayout l) {
		// The layout is copied first so that the caller's layout is not altered by the inverse
		// scaling.
		return new DpiGridLayoutFactory(inverseScaleLayout(copyLayout(l)));
	}

	public static DpiGridLayoutFactory createFromDpiAwareLayout(Composite c) {
		// The composite's layout must be a GridLayout, or the cast throws ClassCastException.
		return new DpiGridLayoutFactory(inverseScaleLayout(copyLayout((GridLayout) c.getLayout())));
	}

	public DpiGridLayoutFactory copy() {
		return new DpiGridLayoutFactory(copyLayout(this.l));
	}

	/**
	 * Use all the SWT default (what would have been used if you were to call the
	 * GridLayout constructor)
	 */
	public static DpiGridLayoutFactory swtDefaults() {
		return new DpiGridLayoutFactory(new GridLayout());
	}

	/**
	 * Use following defaults:
	 * <ul>
	 * <li>Margin = (0,0)</li>
	 * <li>Spacing = (as per {@link LayoutConstants#getSpacing()})</li>
	 * </ul>
	 */
	public static DpiGridLayoutFactory fillDefaults() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		Point defaultSpacing = LayoutConstants.getSpacing();
		// The JFace spacing is divided by the DPI factor to store a logical value, which create
		// scales back up. Truncation can lose a pixel: 7 at factor 2.0 is stored as 3.
		layout.horizontalSpacing = Double.valueOf(defaultSpacing.x / SwtUtils.getDpiFactorX()).intValue();
		layout.verticalSpacing = Double.valueOf(defaultSpacing.y / SwtUtils.getDpiFactorY()).intValue();
		return new DpiGridLayoutFactory(layout);
	}

	public DpiGridLayoutFactory equalWidth(boolean equal) {
		l.makeColumnsEqualWidth = equal;
		return this;
	}

	public DpiGridLayoutFactory spacing(int hSpacing, int vSpacing) {
		l.horizontalSpacing = hSpacing;
		l.verticalSpacing = vSpacing;
		return this;
	}

	public DpiGridLayoutFactory spacing(Point spacing) {
		l.horizontalSpacing = spacing.x;
		l.verticalSpacing = spacing.y;
		return this;
	}

	public DpiGridLayoutFactory margins(Point margins) {
		l.marginWidth = margins.x;
		l.marginHeight = margins.y;
		return this;
	}

	public DpiGridLayoutFactory margins(int width, int height) {
		l.marginWidth = width;
		l.marginHeight = height;
		return this;
	}

	public DpiGridLayoutFactory extendedMargins(int left, int right, int top, int bottom) {
		l.marginLeft = left;
		l.marginRight = right;
		l.marginTop = top;
		l.marginBottom = bottom;
		return this;
	}

	/**
	 * Reads the rectangle as the offset between inner and outer bounds. For example (-5, -3, 10,
	 * 6) gives left 5, top 3, right 5 and bottom 3.
	 */
	public DpiGridLayoutFactory extendedMargins(Rectangle differenceRect) {
		this.l.marginLeft = -differenceRect.x;
		this.l.marginTop = -differenceRect.y;
		this.l.marginBottom = differenceRect.y + differenceRect.height;
		this.l.marginRight = differenceRect.x + differenceRect.width;
		return this;
	}

	public DpiGridLayoutFactory numColumns(int numColumns) {
		l.numColumns = numColumns;
		return this;
	}

	public GridLayout create() {
		// Scaling a copy leaves the held layout logical, so create can be called again safely.
		GridLayout gl = copyLayout(l);
		gl = scaleLayout(gl);
		return gl;
	}

	public void applyTo(Composite c) {
		c.setLayout(scaleLayout(copyLayout(l)));
	}

	/**
	 * Copies the column count, the equal-width flag, all six margins and both spacings; other
	 * fields keep GridLayout defaults.
	 */
	public static GridLayout copyLayout(GridLayout l) {
		GridLayout result = new GridLayout(l.numColumns, l.makeColumnsEqualWidth);
		result.horizontalSpacing = l.horizontalSpacing;
		result.marginBottom = l.marginBottom;
		result.marginHeight = l.marginHeight;
		result.marginLeft = l.marginLeft;
		result.marginRight = l.marginRight;
		result.marginTop = l.marginTop;
		result.marginWidth = l.marginWidth;
		result.verticalSpacing = l.verticalSpacing;
		return result;
	}

	/**
	 * Converts the same eight margin and spacing fields in place from logical to physical pixels;
	 * numColumns and the equal-width flag are left alone.
	 */
	private GridLayout scaleLayout(GridLayout layout) {
		layout.marginWidth = SwtUtils.logical2PhysicalX(layout.marginWidth);
		layout.marginHeight = SwtUtils.logical2PhysicalY(layout.marginHeight);
		layout.marginLeft = SwtUtils.logical2PhysicalX(layout.marginLeft);
		layout.marginTop = SwtUtils.logical2PhysicalY(layout.marginTop);
		layout.marginRight = SwtUtils.logical2PhysicalX(layout.marginRight);
		layout.marginBottom = SwtUtils.logical2PhysicalY(layout.marginBottom);
		layout.horizontalSpacing = SwtUtils.logical2PhysicalX(layout.horizontalSpacing);
		layout.verticalSpacing = SwtUtils.logical2PhysicalY(layout.verticalSpacing);
		return layout;
	}

	/**
	 * This is the reverse of scaleLayout, used when the builder is seeded from a layout that is
	 * already physical.
	 */
	private static GridLayout inverseScaleLayout(GridLayout layout) {
		layout.marginWidth = SwtUtils.physical2LogicalX(layout.marginWidth);
		layout.marginHeight = SwtUtils.physical2LogicalY(layout.marginHeight);
		layout.marginLeft = SwtUtils.physical2LogicalX(layout.marginLeft);
		layout.marginTop = SwtUtils.physical2LogicalY(layout.marginTop);
		layout.marginRight = SwtUtils.physical2LogicalX(layout.marginRight);
		layout.marginBottom = SwtUtils.physical2LogicalY(layout.marginBottom);
		layout.horizontalSpacing = SwtUtils.physical2LogicalX(layout.horizontalSpacing);
		layout.verticalSpacing = SwtUtils.physical2LogicalY(layout.verticalSpacing);
		return layout;
	}

}
