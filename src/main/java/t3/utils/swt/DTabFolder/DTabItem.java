package t3.utils.swt.DTabFolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * Extension for CTabItem that:<br>
 * &emsp;- Gives ability to set tab color /visually indicate the tab as active...
 * @see CTabItem
 */
public class DTabItem extends CTabItem {
    /**
     * Shared counter, incremented on construction only, so it is not synchronized; tab ids are
     * unique only while items are created on one thread.
     */
    private static int tabsCreatedSoFar = 0;
    /**
     * Assigned once per instance; toString uses it, so a moved tab shows a new id because moveInto
     * builds a new item.
     */
    private final int tabId = tabsCreatedSoFar++;
    protected boolean isMovable = true; // used to enable/disable ability to move an item elsewhere
    protected final DTabFolderComposite dTabFolderComposite;
    protected List<ItemDisposeListenerFactory> disposeListenerFactories = new ArrayList<>();
    protected List<ItemPredisposeHook> predisposeHooks = new ArrayList<>();
    protected List<Pair<Integer, ItemListenerFactory>> listenerFactories = new ArrayList<>();
    protected List<ItemMovedCallback> itemMovedCallbacks = new ArrayList<>();
    protected boolean beingMoved = false;
    protected boolean executeDisposeListeners = true;
    protected boolean isControlDisposing = true;

    public DTabItem(DTabFolder parent, int style, int index) {
        super(parent, style, index);
        dTabFolderComposite = parent.dTabFolderComposite;
        // Registered through super so it bypasses the overridden addDisposeListener, which would
        // only record a factory and never attach it.
        super.addDisposeListener(this::handleDisposeEvent);
    }

    protected void handleDisposeEvent(DisposeEvent event) {
        // Set false by moveInto so moving a tab does not fire user dispose listeners or dispose
        // the control that now lives in the new item.
        if (executeDisposeListeners) {
            disposeListenerFactories.forEach(
                    factory -> factory.apply(this).widgetDisposed(event));
            // Each factory receives this item and builds its listener at dispose time, so
            // listeners can refer to the exact item being disposed.
            if (isControlDisposing) {
                Control ctrl = getControl();
                if (ctrl != null && !ctrl.isDisposed())
                    ctrl.dispose();
            }
        }
    }

    // region move
    protected DTabItem moveInto(DTabFolder tabFolder) {
        // Appends at the end, since getItemCount is one past the last valid index.
        return moveInto(tabFolder, tabFolder.getItemCount());
    }

    protected DTabItem moveInto(DTabFolder targetFolder, int targetIndex) {
        // Moves are only allowed between folders of the same composite, because focus tracking and
        // empty-folder cleanup belong to that composite.
        if (targetFolder.dTabFolderComposite != dTabFolderComposite)
            throw new IllegalArgumentException("Tabs belong to different DTabFolderComposites");

        // Move the control over
        final Control control = getControl();

        // Detach the control first so disposing this item later cannot dispose it; getControl must
        // not be null here or setParent throws.
        setControl(null);
        control.setParent(targetFolder);

        // Create a new tabItem where this one was
        DTabItem newItem = new DTabItem(targetFolder, getStyle(), (targetIndex < 0) ? targetFolder.getItemCount() : targetIndex);
        // Reapply listeners from this existing tab to new tab item
        disposeListenerFactories.forEach(newItem::addDisposeListenerFactory);
        // Factories rather than built listeners are copied, so each one is applied again against
        // newItem, not the old item.
        predisposeHooks.forEach(newItem::addPredisposeHookFactory);
        listenerFactories.forEach(newItem::addListenerFactory);
        itemMovedCallbacks.forEach(newItem::addItemMovedCallback);

        // The control is set only after reparenting, because a tab item's control must be a child
        // of the item's folder.
        newItem.setControl(control);
        newItem.setShowClose(getShowClose());
        newItem.setText(getText());
        newItem.setToolTipText(getToolTipText());
        newItem.setTabColor(getTabColor());

        targetFolder.setSelection(newItem);

        // setting the control to null hides it
        control.setVisible(true);

        // Mark this item as being moved
        beingMoved = true;

        // Focus is handed over before this item is disposed so the composite never keeps a
        // reference to a disposed item.
        if (dTabFolderComposite.getItemWithFocus() == this)
            dTabFolderComposite.setItemWithFocus(newItem);

        // Callbacks run while the old item is still alive, letting them read its state and repoint
        // references to newItem.
        itemMovedCallbacks.forEach(ifactory -> ifactory.accept(this, newItem));

        // Must come right before dispose: it skips predispose hooks and dispose listeners, which
        // now belong to newItem.
        executeDisposeListeners = false;
        dispose();

        return newItem;
    }

    /**
     * Move to a given position in the items array of target dtabFolder
     *
     * @param targetIndex index of the target position; a negative value places the item at the end
     * @return an equivalent instance of TabItem placed at target DTabFolder
     */
    public DTabItem moveToIndex(int targetIndex) {
        // Moving within the same folder still makes a new item and disposes this one; callers must
        // use the returned item.
        return moveInto(getParent(), targetIndex);
    }
    // endregion move

    public void setIsMovable(boolean isMovable) {
        this.isMovable = isMovable;
    }

    public boolean getIsMovable() {
        return isMovable;
    }

    // region disposal
    @Override
    public void dispose() {
        // Predispose hooks run before super.dispose so they still see a live item; a move skips
        // them.
        if (executeDisposeListeners)
            predisposeHooks.forEach(factory -> factory.accept(this));
        super.dispose();
        // Runs after every dispose, including moves, so a folder left empty by a move is cleaned
        // up.
        dTabFolderComposite.disposeEmptyFolders();
    }
    // endregion

    // region parent
    @Override
    public DTabFolder getParent() {
        return (DTabFolder) super.getParent();
    }
    // endregion parent

    // region disposelisteners
    @Override
    public void addDisposeListener(DisposeListener listener) {
        // Stored as a factory so moveInto can copy it to the new item; it is fired by
        // handleDisposeEvent, not by SWT directly.
        addDisposeListenerFactory(tabItem -> listener);
    }

    public void addDisposeListenerFactory(ItemDisposeListenerFactory factory) {
        disposeListenerFactories.add(factory);
    }
    // endregion disposelisteners

    // region predisposelisteners
    public void addPredisposeHookFactory(ItemPredisposeHook factory) {
        predisposeHooks.add(factory);
    }
    // endregion predisposelisteners

    // region listeners
    @Override
    public void addListener(int eventType, Listener listener) {
        addListenerFactory(eventType, tabItem -> listener);
    }

    /**
     * We can't just use <code>addListener()</code> to create and add a listener here, since we need a reference to the <code>DTabItem</code> that we're currently attaching the listener to.
     * @param eventType event type
     * @param factory a factory that takes a <code>DTabItem</code> and creates a listener
     */
    public void addListenerFactory(int eventType, ItemListenerFactory factory) {
        // Recorded with its event type so moveInto can rebuild the listener on the new item; it is
        // also attached right away.
        listenerFactories.add(new Pair<>(eventType, factory));
        super.addListener(eventType, factory.apply(this));
    }

    public void addListenerFactory(Pair<Integer, ItemListenerFactory> factoryPair) {
        addListenerFactory(factoryPair.getFirst(), factoryPair.getSecond());
    }
    // endregion listeners

    // region move callbacks
    public void addItemMovedCallback(ItemMovedCallback callback) {
        itemMovedCallbacks.add(callback);
    }
    // endregion move callbacks

    // region other overrides
    @Override
    public String toString() {
        return "DTI." + tabId;
    }
    // endregion other overrides

    // region tab color
    public void setTabColor(Color tabColor) {
        this.tabColor = tabColor;
        // Redraw so the new color shows at once; a null color is allowed and is what new items
        // start with.
        getParent().redraw();
    }

    public Color getTabColor() {
        return tabColor;
    }

    protected Color tabColor = null;
    // endregion tab color
}
