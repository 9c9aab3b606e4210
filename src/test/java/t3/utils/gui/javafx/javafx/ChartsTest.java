/*
 * Feeds JavaFX line, area and pie charts with series of numbers and embeds each one in a
 * JavaFxCanvas inside an SWT shell. Each check covers both the chart model, found by walking the
 * scene graph, and the pixels copied back from the SWT window. series turns plain values into
 * entries keyed by position, find searches the node tree depth first, and pixelsOn samples the
 * drawn canvas for comparisons and colour counts. A canvas is created before any chart is built,
 * and the image test also makes one before converting an image.
 */
package t3.utils.gui.javafx.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.Chart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;
import t3.utils.Ui;
import t3.utils.gui.ImageSource;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;

/** JavaFX charts fed with series and shown inside an SWT window. */
class ChartsTest {

    /**
     * Values become entries keyed by their index: series("r", 1, 3, 2) gives (0, 1.0), (1, 3.0),
     * (2, 2.0).
     */
    private static FxChartSeries series(String legend, double... values) {
        List<Map.Entry<Integer, Double>> entries = new java.util.ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            entries.add(new SimpleEntry<>(i, values[i]));
        }
        return FxChartSeries.withMapEntries(entries).setLegendText(legend);
    }

    /**
     * Depth first, in child order, so the first matching node wins; returns null when no node in
     * the tree has the type.
     */
    private static <T> T find(Node node, Class<T> type) {
        if (type.isInstance(node)) {
            return type.cast(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The pixels the canvas shows in the window, every third one each way. */
    private static List<Integer> pixelsOn(JavaFxCanvas canvas) {
        // Pending paints run first so the copy shows the latest picture.
        Ui.flush();
        org.eclipse.swt.graphics.Point size = canvas.getSize();
        Image image = new Image(canvas.getDisplay(), size.x, size.y);
        GC gc = new GC(canvas);
        // Copies what the canvas shows on screen, from its top-left corner, into the image.
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageData data = image.getImageData();
        List<Integer> pixels = new java.util.ArrayList<>();
        // Sampling every third pixel each way keeps about a ninth of the area: a 300 by 200 canvas
        // gives 100 by 67, which is 6700 entries.
        for (int y = 0; y < data.height; y += 3) {
            for (int x = 0; x < data.width; x += 3) {
                pixels.add(data.getPixel(x, y));
            }
        }
        // The image holds native resources and is released once its pixels are read.
        image.dispose();
        return pixels;
    }

    /** How many different colours the canvas shows: a drawn chart has many, an empty canvas one. */
    private static int coloursOn(JavaFxCanvas canvas) {
        return new HashSet<>(pixelsOn(canvas)).size();
    }

    private static JavaFxCanvas show(Shell shell, Region chart) {
        JavaFxCanvas canvas = new JavaFxCanvas(shell, SWT.NONE);
        canvas.setScene(new Scene(chart));
        shell.layout(true, true);
        // The condition is never true, so this waits the full 300 ms to give JavaFX time to lay
        // out and draw.
        Ui.waitFor(() -> false, 300);
        return canvas;
    }

    @Test
    void lineAreaAndBuiltChartsShowTheirSeries() {
        Shell shell = Ui.shell();
        shell.setLayout(new FillLayout(SWT.VERTICAL));
        shell.open();
        // the first canvas starts JavaFX, which the charts need
        JavaFxCanvas first = new JavaFxCanvas(shell, SWT.NONE);

        FxLineChart line = new FxLineChart();
        // Two series with 3 and 4 points, which the asserts below match against the chart's data.
        line.updateSeries(Arrays.asList(series("reads", 1, 3, 2), series("writes", 2, 2, 5, 4)));
        first.setScene(new Scene(line.getNode()));
        shell.layout(true, true);
        Ui.waitFor(() -> false, 300);
        XYChart<?, ?> lineChart = find(first.getScene().getRoot(), XYChart.class);
        assertEquals(2, lineChart.getData().size());
        assertEquals(3, lineChart.getData().get(0).getData().size());
        assertEquals(4, lineChart.getData().get(1).getData().size());
        assertEquals("writes", lineChart.getData().get(1).getName());
        // More than three distinct colours means something beyond a flat background was drawn.
        assertTrue(coloursOn(first) > 3, "the chart is drawn in the SWT window");
        List<Integer> before = pixelsOn(first);
        line.updateSeries(Arrays.asList(series("reads", 5, 1, 4), series("writes", 1, 6, 2, 3)));
        // The earlier sample is compared with fresh ones until they differ or 3 s pass; new values
        // change the chart only through updateSeries.
        assertTrue(Ui.waitFor(() -> !before.equals(pixelsOn(first)), 3000), "a shown chart is drawn again when its series change");

        FxAreaChart area = new FxAreaChart();
        area.updateSeries(Arrays.asList(series("a", 1, 2), series("b", 3, 4), series("c", 5, 6)));
        JavaFxCanvas second = show(shell, area.getNode());
        XYChart<?, ?> areaChart = find(second.getScene().getRoot(), XYChart.class);
        assertEquals(3, areaChart.getData().size());
        // Series c is (0, 5.0), (1, 6.0), so its point at index 1 has y 6.0.
        assertEquals(6.0, ((Number) areaChart.getData().get(2).getData().get(1).getYValue()).doubleValue());

        // The builder takes series both one by one and as a list; each single-value series becomes
        // one slice, so x, y, z give three slices and the third is worth 60.
        Region pie = new FxChartBuilder().addSeries(series("x", 10), series("y", 30)).addSeries(Arrays.asList(series("z", 60))).createPieChart();
        JavaFxCanvas third = show(shell, pie);
        PieChart pieChart = find(third.getScene().getRoot(), PieChart.class);
        assertEquals(3, pieChart.getData().size());
        assertEquals(60.0, pieChart.getData().get(2).getPieValue());
        assertTrue(find(third.getScene().getRoot(), Chart.class) != null);
        shell.dispose();
    }

    @Test
    void swtImagesBecomeJavaFxImages() {
        // This canvas is made only to start JavaFX before the image is converted.
        new JavaFxCanvas(Ui.shell(), SWT.NONE);
        javafx.scene.image.Image image = ImageSource.getFxImage("/t3/utils/blank-16x16.png");
        assertEquals(16, image.getWidth());
        // An unsigned shift of 24 leaves only the alpha byte of the ARGB value; 0 means pixel (3,
        // 3) is fully transparent.
        assertEquals(0, image.getPixelReader().getArgb(3, 3) >>> 24, "a blank image stays transparent");
    }
}
