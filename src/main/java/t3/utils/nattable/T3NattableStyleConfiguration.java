package t3.utils.nattable;

import org.eclipse.nebula.widgets.nattable.config.DefaultNatTableStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/** Default NatTable cell style with text left-aligned, as T3NattableThemeConfiguration has it. */
public class T3NattableStyleConfiguration extends DefaultNatTableStyleConfiguration {

    public T3NattableStyleConfiguration() {
        // Only the horizontal alignment changes; the other inherited cell style fields keep their
        // defaults.
        hAlign = HorizontalAlignmentEnum.LEFT;
    }
}
