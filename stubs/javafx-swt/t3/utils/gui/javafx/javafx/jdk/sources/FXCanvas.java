/*
 * Stand-in for OpenJFX's javafx.embed.swt.FXCanvas, which no package registry here serves: own
 * code, only what the library calls. It runs the JavaFX toolkit on SWT's own thread and paints a
 * snapshot of the scene's root, sized to the canvas, whenever the root asks to be laid out anew.
 */
package t3.utils.gui.javafx.javafx.jdk.sources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

public class FXCanvas extends Canvas {

    private static boolean toolkitStarted = false;

    private Scene scene;
    private final ChangeListener<Boolean> repaint = (observable, wasDirty, isDirty) -> {
        if (isDirty) {
            requestRepaint();
        }
    };
    private Image image;

    public FXCanvas(Composite parent, int style) {
        super(parent, style);
        startToolkit();
        addPaintListener(e -> {
            paintSnapshot();
            if (image != null) {
                e.gc.drawImage(image, 0, 0);
            }
        });
        addListener(SWT.Resize, e -> redraw());
        addDisposeListener(e -> {
            setScene(null);
            if (image != null) {
                image.dispose();
            }
        });
    }

    /** JavaFX runs on this (SWT's) thread: the property must be set before the toolkit starts. */
    private static synchronized void startToolkit() {
        if (toolkitStarted) {
            return;
        }
        System.setProperty("javafx.embed.isEventThread", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started elsewhere in this process: use it as it is
        }
        Platform.setImplicitExit(false);
        toolkitStarted = true;
    }

    public void setScene(Scene newScene) {
        if (scene != null) {
            scene.getRoot().needsLayoutProperty().removeListener(repaint);
        }
        scene = newScene;
        if (scene != null) {
            scene.getRoot().needsLayoutProperty().addListener(repaint);
        }
        requestRepaint();
    }

    public Scene getScene() {
        return scene;
    }

    private void requestRepaint() {
        if (!isDisposed()) {
            redraw();
        }
    }

    private void paintSnapshot() {
        Point size = getSize();
        if (scene == null || size.x <= 0 || size.y <= 0) {
            return;
        }
        Parent root = scene.getRoot();
        if (root instanceof Region) {
            // the scene takes its size from its root's preferred size
            ((Region) root).setPrefSize(size.x, size.y);
        }
        root.resize(size.x, size.y);
        root.applyCss();
        root.layout();
        WritableImage snapshot = root.snapshot(new SnapshotParameters(), new WritableImage(size.x, size.y));
        int[] argb = new int[size.x * size.y];
        snapshot.getPixelReader().getPixels(0, 0, size.x, size.y, PixelFormat.getIntArgbInstance(), argb, 0, size.x);
        ImageData data = new ImageData(size.x, size.y, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.setPixels(0, 0, argb.length, argb, 0);
        if (image != null) {
            image.dispose();
        }
        image = new Image(getDisplay(), data);
    }
}
