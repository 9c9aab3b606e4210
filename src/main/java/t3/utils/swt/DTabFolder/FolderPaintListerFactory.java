package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.events.PaintListener;

/**
 * Functional interface for the action to invoke when <code>DTabFolder</code> is repainted.<br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabFolder</code>.
 */
public interface FolderPaintListerFactory extends Function<DTabFolder, PaintListener> {
}
