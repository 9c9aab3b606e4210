/*
 * Stand-in for OpenJFX's javafx.embed.swt.FXCanvas, which no package registry here serves: own
 * code, only what the library calls. It runs the JavaFX toolkit on SWT's own thread and, on each
 * pulse of its own, lays out a snapshot of the scene's root sized to the canvas and shows it when
 * the picture has changed.
 */
package t3.utils.gui.javafx.javafx.jdk.sources;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

public class FXCanvas extends Canvas {

    private static final int PULSE_MILLIS = 50;
    private static boolean toolkitStarted = false;

    private Scene scene;
    private Image image;
    private int[] shownPixels;

    /**
     * Unlike OpenJFX's FXCanvas, this stub forwards no mouse, key or focus events to the scene; it
     * only draws snapshots of it, taken every 50 ms.
     */
    public FXCanvas(Composite parent, int style) {
        super(parent, style);
        startToolkit();
        addPaintListener(e -> {
            if (image != null) {
                e.gc.drawImage(image, 0, 0);
            }
        });
        addListener(SWT.Resize, e -> render());
        getDisplay().timerExec(PULSE_MILLIS, this::pulse);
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
        scene = newScene;
        render();
    }

    public Scene getScene() {
        return scene;
    }

    /** A change anywhere in the scene, deep inside a chart too, shows by the next pulse. */
    private void pulse() {
        if (isDisposed()) {
            return;
        }
        if (isVisible()) {
            render();
        }
        getDisplay().timerExec(PULSE_MILLIS, this::pulse);
    }

    private void render() {
        if (isDisposed() || scene == null) {
            return;
        }
        Point size = getSize();
        if (size.x <= 0 || size.y <= 0) {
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
        if (Arrays.equals(argb, shownPixels)) {
            return;
        }
        shownPixels = argb;
        ImageData data = new ImageData(size.x, size.y, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.setPixels(0, 0, argb.length, argb, 0);
        if (image != null) {
            image.dispose();
        }
        image = new Image(getDisplay(), data);
        redraw();
    }
}
