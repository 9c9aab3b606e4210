package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.widgets.Listener;

/**
 * Functional interface for the action to invoke when <code>DTabFolder</code> is activated.<br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabFolder</code>.
 */
public interface FolderListenerFactory extends Function<DTabFolder, Listener> {
}
