/*
 * Base for JavaFX charts that wraps a Chart together with a toolbar in a StackPane and sets up
 * formatting, tooltips, click handling and pausing through chainable with... methods. Subclasses
 * supply the two axes and updateSeriesInternal, which updateSeries calls unless the chart is
 * paused and the series count is unchanged. The constructor disables animation, labels, legend and
 * title, installs default formatters and applies the generated stylesheet. Style CSS is rebuilt
 * only by the constructor and setPaused; the paused state swaps the plot background for a pause
 * image and resumes with the latest series when unpaused.
 */
package t3.utils.gui.javafx.javafx;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.swt.graphics.RGB;

import t3.utils.StringHelpers;
import t3.utils.gui.ImageSource;
import t3.utils.swt.SwtUtils;

public abstract class FxChart {

    private final static RGB ACTIVE_PLOT_BACKGROUND = new RGB(0xFF, 0xFF, 0xFF);

    /**
     * Assigned first in the constructor because the abstract axis getters called there read it
     * through getChart.
     */
    protected final Chart chart;
    private Object userData;

    /**
     * Maps a user-supplied key to the built-in key (by default the identity
     * function).
     */
    protected Function<Object, Object> keyMapper;
    /**
     * Stored but not read anywhere in this class; keysAreNumbers and withKeyFormatter only replace
     * it.
     */
    private Function<Object, String> keyFormatter;
    protected CustomTooltipFactory tooltipProvider;
    protected Optional<Consumer<FxChartEntry>> clickHandler = Optional.empty();
    protected StringConverter<Number> valueConverter;
    /**
     * Empty means writeStyleCss uses a default bottom padding of 20 logical pixels under the
     * title.
     */
    protected Optional<Insets> titleInsets = Optional.empty();
    private boolean isPaused;
    private FxChartToolbar toolbar = new FxChartToolbar();
    private StackPane componentContainer = new StackPane();

    /**
     * The last list of series passed will always be saved, even if this chart
     * is currently paused. This is used to update the chart when it is
     * unpaused.
     */
    private List<FxChartSeries> currentUserSeries = Collections.emptyList();

    /**
     * The series last shown; may be out of date while the chart is paused.
     */
    private List<FxChartSeries> pausedUserSeries = Collections.emptyList();

    protected abstract Axis<Number> getValueAxis();

    protected abstract Axis<Number> getKeyAxis();

    protected Chart getChart() {
        return chart;
    }

    protected abstract void updateSeriesInternal(List<FxChartSeries> series);

    protected FxChart(Chart chart) {
        this.chart = chart;

        chart.setAnimated(false);
        // Axis labels start hidden; showValueLabels and showKeyLabels turn them on.
        getValueAxis().setTickLabelsVisible(false);
        getKeyAxis().setTickLabelsVisible(false);
        chart.setLegendVisible(false);
        chart.setTitle(null);

        // Passing null installs each default, so every field is non-null before subclasses use it.
        withValueFormatter(null);
        withKeyFormatter(null);
        withCustomTooltips((CustomTooltipFactory) null);
        withKeyMapper(null);

        // At this point currentUserSeries is still empty, so subclasses writing per-series CSS add
        // no rules yet.
        applyStyleSheets();

        componentContainer.getChildren().addAll(chart, toolbar.getBox());

    }

    public final void updateSeries(List<FxChartSeries> allSeries) {

        // Stored even when the update is skipped, so setPaused(false) can redraw with the latest
        // data.
        currentUserSeries = allSeries;

        // A paused chart still redraws when the number of series changes, e.g. 3 shown and 4
        // passed in.
        if (isPaused && pausedUserSeries.size() == allSeries.size()) {
            // Rather than doing an exact deep compare of both, check only the
            // number of series
            return;
        } else {
            pausedUserSeries = currentUserSeries;
            updateSeriesInternal(allSeries);
        }

    }

    public final Region getNode() {
        // Lets code holding only the scene node get back to this chart via getUserData.
        componentContainer.setUserData(this);
        return componentContainer;
    }

    public FxChart withTitle(String title) {
        chart.setTitle(title);
        return this;
    }

    public final FxChart withTitle(String title, Side side) {
        withTitle(title);
        chart.setTitleSide(side);
        return this;
    }

    public final FxChart withMaxHeight(double height) {
        chart.setMaxHeight(height);
        return this;
    }

    public final FxChart withMaxWidth(double width) {
        chart.setMaxWidth(width);
        return this;
    }

    public final FxChart withMaxSize(double width, double height) {
        withMaxWidth(width);
        withMaxHeight(height);
        return this;
    }

    public final FxChart withMinHeight(double height) {
        chart.setMinHeight(height);
        return this;
    }

    public final FxChart withMinWidth(double width) {
        chart.setMinWidth(width);
        return this;
    }

    public final FxChart withMinSize(double width, double height) {
        withMinWidth(width);
        withMinHeight(height);
        return this;
    }

    public final FxChart keysAreNumbers() {
        Function<Double, String> formatter = defaultNumberFormatter();
        // Reads the keyMapper field each time a key is formatted, so a mapper set later with
        // withKeyMapper still applies, and its result must be a Number.
        withKeyFormatter(obj -> formatter.apply(((Number) keyMapper.apply(obj)).doubleValue()));
        return this;
    }

    public final FxChart withValueFormatter(Function<Double, String> numberToString) {
        if (numberToString == null) {
            numberToString = defaultNumberFormatter();
        }

        Function<Double, String> lambda = numberToString;

        // Only the Number-to-text direction is supported; fromString throws
        // NotImplementedException.
        valueConverter = new StringConverter<Number>() {

            @Override
            public String toString(Number number) {
                return lambda.apply(number.doubleValue());
            }

            @Override
            public Double fromString(String string) {
                throw new NotImplementedException();
            }
        };

        // The converter becomes the tick label formatter only for a NumberAxis; other axis types
        // keep their own labels but tooltips still use valueConverter.
        if (getValueAxis() instanceof NumberAxis) {
            ((NumberAxis) getValueAxis()).setTickLabelFormatter(valueConverter);
        }

        return this;
    }

    public final FxChart withKeyFormatter(Function<Object, String> keyToDisplayString) {
        if (keyToDisplayString == null) {
            keyToDisplayString = x -> Objects.toString(x);
        }

        this.keyFormatter = keyToDisplayString;
        return this;
    }


    private final Function<Double, String> defaultNumberFormatter() {

        Function<Double, String> numberToString = (num) -> {
            return StringHelpers.doubleToLossyHumanReadable(num);
        };
        return numberToString;
    }

    public final FxChart withPercentageScale() {

        // English locale with exactly one decimal, so 0.125 is shown as "12.5%".
        NumberFormat formatter = NumberFormat.getPercentInstance(Locale.ENGLISH);
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        withValueFormatter(num -> {
            // We get numbers in 0..1 scale, and the formatter display them
            // correctly
            // (e.g. 0.1 -> 10%)
            return formatter.format(num);
        });

        return this;

    }

    public final FxChart showValueLabels(boolean visible) {
        getValueAxis().setTickLabelsVisible(visible);
        return this;
    }

    public final FxChart showKeyLabels(boolean visible) {
        getKeyAxis().setTickLabelsVisible(visible);
        return this;
    }

    public final FxChart showLegend(boolean visible) {
        chart.setLegendVisible(visible);
        return this;
    }

    public final FxChart setLegendSide(Side side) {
        chart.setLegendSide(side);
        return this;
    }

    @SuppressWarnings("unchecked")
    public final <TKey> FxChart withKeyMapper(Function<TKey, Object> keyMapper) {
        if (keyMapper == null) {
            this.keyMapper = Function.identity();
        } else {
            // The cast to TKey is checked only when the mapper runs, so a key of the wrong type
            // fails at formatting time.
            this.keyMapper = obj -> keyMapper.apply((TKey) obj);
        }

        return this;
    }

    public final FxChart onClick(Consumer<FxChartEntry> clickHandler) {
        this.clickHandler = Optional.ofNullable(clickHandler);
        return this;
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    public final Object getUserData() {
        return userData;
    }

    public final FxChart withTitleInsets(Insets insets) {
        titleInsets = Optional.ofNullable(insets);
        return this;
    }


    public final FxChart withCustomTooltips(CustomTooltipFactory entryToString) {
        if (entryToString == null) {
            // Default tooltip text joins key and formatted value, e.g. "3 => 12".
            entryToString = (entry, key, value) -> key + " => " + value;
        }

        this.tooltipProvider = entryToString;
        return this;
    }

    public final FxChart withCustomTooltips(BiFunction<String, String, String> entryToString) {
        // Adapts a two-argument function by dropping the entry argument.
        return withCustomTooltips((entry, key, value) -> entryToString.apply(key, value));
    }

    public final FxChart setPaused(boolean isPaused) {
        this.isPaused = isPaused;
        // Regenerates the CSS so the plot background reflects the new paused state.
        applyStyleSheets();

        if (!isPaused) {
            // isPaused is already false here, so updateSeries always redraws with the series last
            // passed in.
            updateSeries(currentUserSeries);
        }

        return this;
    }

    public final boolean isPaused() {
        return isPaused;
    }

    protected final void applyStyleSheets() {
        StringBuilder builder = new StringBuilder();
        writeStyleCss(builder, currentUserSeries);

        // Shorthand to always reset the styles by just overriding all
        chart.getStylesheets().clear();
        StylesheetInjector.injectCss(chart, builder.toString());

    }


    protected void writeStyleCss(StringBuilder builder, List<FxChartSeries> series) {
        // Set spacing around title
        Insets in = titleInsets.orElse(new Insets(0, 0, SwtUtils.logical2PhysicalY(20), 0));

        // Override plot background color if the chart is currently paused
        if (!isPaused) {
            builder.append(".chart-plot-background { -fx-background-color: "
                    + SwtUtils.rgbToHex(ACTIVE_PLOT_BACKGROUND) + "; }\n");
        } else {
            // Loads the pause image from the classpath, choosing the @2x variant when the display
            // needs scaling.
            String imgUrl = ImageSource.class
                    .getClassLoader()
                    .getResource("t3/utils/other/pause" + (ImageSource.needsScaling() ? "@2x" : "") + ".png")
                    .toExternalForm();
            builder.append(".chart-plot-background { -fx-background-image: url('" + imgUrl + "'); ");
            builder.append("-fx-background-position: 1em 1em;");
            builder.append("-fx-background-size: 4em 4em;");
            builder.append("-fx-background-repeat: no-repeat; }");
        }

        // CSS padding order is top, right, bottom, left, matching the Insets getters used here.
        builder.append(".chart-title { -fx-label-padding: " + in.getTop() + " " + in.getRight() + " " + in.getBottom()
                + " " + in.getLeft() + ";}\n");

    }

    @FunctionalInterface
    public static interface CustomTooltipFactory {
        /**
         * @param entry
         *            The entry which is hovered
         * @param key
         *            The key of that entry
         * @param value
         *            The formatted value of that entry
         * @return The custom tooltip text
         */
        String create(FxChartEntry entry, String key, String value);
    }

}
