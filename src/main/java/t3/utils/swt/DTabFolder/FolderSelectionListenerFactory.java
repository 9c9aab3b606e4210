package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.events.SelectionListener;

/**
 * Functional interface for the action to invoke when selection within a <code>DTabFolder</code> changes.<br>
 * Selection in this case, is defined as the active tab in a <code>DTabFolderComposite</code>.<br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabFolder</code>.
 */
public interface FolderSelectionListenerFactory extends Function<DTabFolder, SelectionListener> {
}
