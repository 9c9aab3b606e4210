package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.events.FocusListener;

/**
 * Functional interface for the action to invoke when <code>DTabFolder</code> gains focus.<br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabFolder</code>.
 */
public interface FolderFocusListenerFactory extends Function<DTabFolder, FocusListener> {
}
