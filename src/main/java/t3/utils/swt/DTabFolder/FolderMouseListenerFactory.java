package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.events.MouseListener;

/**
 * Functional interface for the action to invoke when <code>DTabFolder</code> is clicked on.<br>
 * <em>Note:</em> this will not register for clicks on top of tabs. <br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabFolder</code>.
 */
public interface FolderMouseListenerFactory extends Function<DTabFolder, MouseListener> {
}
