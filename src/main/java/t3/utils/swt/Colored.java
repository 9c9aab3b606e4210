/*
 * Functional interface for anything able to supply an SWT Color.
 */
package t3.utils.swt;

import org.eclipse.swt.graphics.Color;

@FunctionalInterface
public interface Colored {
	public Color getColor();
}
