/*
 * notifyFocusGained walks up from getParent() until it reaches null. It calls notifyForFocus on
 * every ancestor that is a FocusTarget, nearest ancestor first.
 */
package t3.utils;

import org.eclipse.swt.widgets.Composite;

public interface HandlesFocus {
    interface FocusTarget {
        void notifyForFocus();
    }

    Composite getParent();

    default void notifyFocusGained() {
        Composite parent = getParent();
        while (parent != null) {
            if (parent instanceof FocusTarget) {
                ((FocusTarget)parent).notifyForFocus();
            }
            parent = parent.getParent();
        }
    }
}
