/*
 * Embeds an FXCanvas in an SWT composite whose one-column fill layout lets the canvas grab all of
 * this composite's space, and passes scene reads and writes straight through to it.
 */
package t3.utils.gui.javafx.javafx.jdk.sources;

import javafx.scene.Scene;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class JavaFxCanvas extends Composite {

    private FXCanvas fxCanvas;

    public JavaFxCanvas(Composite parent, int style) {
        super(parent, style);

        setLayout(GridLayoutFactory.fillDefaults().create());

        // The override ignores both hints and returns the parent's current size, so the canvas
        // asks for exactly the area this composite already has rather than its own preferred size.
        fxCanvas = new FXCanvas(this, SWT.NONE){
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                return getParent().getSize();
            }
        };

        fxCanvas.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
    }

    public void setScene(Scene scene){
        fxCanvas.setScene(scene);
    }

    public Scene getScene(){
        return fxCanvas.getScene();
    }
}
