package t3.utils.swt.DTabFolder;

import java.util.function.Function;

import org.eclipse.swt.widgets.Listener;

/**
 * Functional interface for the action to invoke when <code>DTabItem</code> is activated.<br>
 * Factory is used since a new listener should be created for each new instance of <code>DTabItem</code>.
 */
public interface ItemListenerFactory extends Function<DTabItem, Listener> {
}
