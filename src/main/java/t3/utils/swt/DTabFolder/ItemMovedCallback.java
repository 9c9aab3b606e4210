package t3.utils.swt.DTabFolder;

import java.util.function.BiConsumer;

/**
 * Functional interface for the action to invoke after a <code>DTabItem</code> moving.<br>
 * Needed to reassign callbacks on the resulting <code>DTabItem</code> after a move.
 */
public interface ItemMovedCallback extends BiConsumer<DTabItem, DTabItem> {
    /**
     * Called on the old item before it is disposed, with the replacement that took its place.
     */
    @Override
    void accept(DTabItem oldItem, DTabItem newItem);
}
