package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * {@link SashForm} which scales {@link #SASH_WIDTH} from logical to physical
 * pixels for the display's DPI.
 */
public class DpiSashForm extends SashForm {

	public DpiSashForm(Composite parent, int style) {
		super(parent, style);
		// SASH_WIDTH is an instance field set before this line, so each instance is scaled exactly
		// once.
		SASH_WIDTH = SwtUtils.logical2PhysicalX(SASH_WIDTH);
	}

}
