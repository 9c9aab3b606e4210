package t3.utils.swt.DTabFolder;

import java.util.function.Consumer;

/**
 * Functional interface for the action to invoke <em>before</em> a <code>DTabItem</code> disposal.<br>
 * "Predispose hooks" is the name given to the listeners used to get callbacks from tab disposal.
 */
public interface ItemPredisposeHook extends Consumer<DTabItem> {
}
