package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.events.DisposeListener;

/**
 * Functional interface for the action to invoke after a <code>DTabItem</code> disposal.<br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabItem</code>.
 */
public interface ItemDisposeListenerFactory extends Function<DTabItem, DisposeListener> {
}
