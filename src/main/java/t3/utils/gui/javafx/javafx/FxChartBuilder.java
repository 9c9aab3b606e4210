/*
 * Collects FxChartSeries and display options through chained setters, then builds a vertical bar,
 * horizontal bar, stacked bar or pie chart from them in one create call. Each create call sets up
 * axes and injects a stylesheet that colors each series from DEFAULT_PALETTE. It then applies the
 * shared options and fills JavaFX series from the user entries. Finally it walks chart data and
 * user entries side by side by index to attach hover tooltips and, on vertical bars, click
 * handlers. The constructor installs default formatters, key mapper and tooltip factory, so these
 * fields are never null. Set options before calling create, and add series before
 * withPercentageScale, which inspects the series already added.
 */
package t3.utils.gui.javafx.javafx;

import com.google.common.collect.ImmutableList;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.math.NumberRange;

import t3.utils.StringHelpers;
import t3.utils.swt.SwtUtils;

public class FxChartBuilder {
	/**
	 * Six-digit hex colors; an alpha suffix such as LEGEND_OPACITY is appended to form #RRGGBBAA,
	 * and indexes wrap modulo the 8 entries.
	 */
	public final static List<String> DEFAULT_PALETTE = ImmutableList.of("#57b757", "#f3622d", "#41a9c9", "#fba71b", "#4258c9", "#9a42c8", "#c84164", "#888888");

	/**
	 * Order matters: index i here pairs with chart series i in zipUserAndChartSeries and with the
	 * ".series i" rules in setBarChartStyle.
	 */
	private final List<FxChartSeries> allSeries = new ArrayList<>();
	private Optional<String> title = Optional.empty();
	private boolean showKeyLabels;
	private boolean showValueLabels;
	/**
	 * Raw converter wrapping a Double-to-String function; it is used for tick labels, tooltips,
	 * legend names and pie labels.
	 */
	private StringConverter valueConverter;
	private boolean showLegend;
	/**
	 * Applied to raw keys when inferring a numeric key axis, building stacked-bar categories, pie
	 * labels and the keysAreNumbers formatter.
	 */
	private Function<Object, Object> keyMapper;
	private Function<Object, String> keyFormatter;
	private CustomTooltipFactory tooltipProvider;
	/**
	 * Set through Optional.ofNullable on a primitive double, which autoboxes, so each bound is
	 * present once its setter has been called.
	 */
	private Optional<Double> minHeight = Optional.empty(), minWidth = Optional.empty(), maxHeight = Optional.empty(), maxWidth = Optional.empty();
	private Optional<Consumer<FxChartEntry>> clickHandler = Optional.empty();
	private Optional<NumberRange> valueAxisRange = Optional.empty();
	private Optional<Side> titleSide = Optional.empty();
	private Optional<Side> legendSide = Optional.empty();
	/**
	 * Maps each displayed category string to its user entry; registerUniqueKeyString fills it and
	 * nothing here clears it, so keys from earlier charts built by this builder still count as
	 * taken.
	 */
	private final Map<String, FxChartEntry> categoryToUserEntry = new HashMap<>();
	private double fontScale = 1;
	/**
	 * Two-digit hex alpha suffixes appended to palette colors.
	 */
	public final static String AREA_OPACITY = "99", LEGEND_OPACITY = "CC", DISABLED_AREA = "CCCCCC";

	public FxChartBuilder() {
		// Installs the defaults so later code can call these fields without null checks.
		withValueFormatter(null);
		withKeyFormatter(null);
		withCustomTooltips((CustomTooltipFactory) null);
		withKeyMapper(null);
	}

	public FxChartBuilder addSeries(final FxChartSeries... series) {
		Arrays.stream(series).forEach(allSeries::add);
		return this;
	}

	public FxChartBuilder addSeries(final List<FxChartSeries> series) {
		allSeries.addAll(series);
		return this;
	}

	public FxChartBuilder withTitle(final String title) {
		this.title = Optional.ofNullable(title);
		return this;
	}

	public FxChartBuilder withTitle(final String title, final Side side) {
		withTitle(title);
		this.titleSide = Optional.ofNullable(side);
		return this;
	}

	public FxChartBuilder withMaxHeight(final double height) {
		this.maxHeight = Optional.ofNullable(height);
		return this;
	}

	public FxChartBuilder withMaxWidth(final double width) {
		this.maxWidth = Optional.ofNullable(width);
		return this;
	}

	public FxChartBuilder withMaxSize(final double width, final double height) {
		withMaxWidth(width);
		withMaxHeight(height);
		return this;
	}

	public FxChartBuilder withMinHeight(final double height) {
		this.minHeight = Optional.ofNullable(height);
		return this;
	}

	public FxChartBuilder withMinWidth(final double width) {
		this.minWidth = Optional.ofNullable(width);
		return this;
	}

	public FxChartBuilder withMinSize(final double width, final double height) {
		withMinWidth(width);
		withMinHeight(height);
		return this;
	}

	/**
	 * Interprets keys as numerical values.
	 */
	public FxChartBuilder keysAreNumbers() {
		// The lambda reads the keyMapper field when it runs, so a mapper set after this call is
		// still used; every mapped key must be a Number or the cast throws ClassCastException.
		final Function<Double, String> formatter = defaultNumberFormatter();
		withKeyFormatter(obj -> formatter.apply(((Number) keyMapper.apply(obj)).doubleValue()));
		return this;
	}

	public FxChartBuilder withValueFormatter(Function<Double, String> numberToString) {
		// Passing null restores the default human-readable formatter.
		if (numberToString == null) numberToString = defaultNumberFormatter();
		final Function<Double, String> lambda = numberToString;
		valueConverter = new StringConverter<Double>() {
			@Override
			public String toString(final Double number) {
				return lambda.apply(number);
			}

			@Override
			public Double fromString(final String string) {
				// Converting back is not supported and throws for any input.
				throw new NotImplementedException();
			}
		};
		return this;
	}

	public FxChartBuilder withKeyFormatter(Function<Object, String> keyToDisplayString) {
		// Objects.toString turns a null key into "null".
		if (keyToDisplayString == null) keyToDisplayString = x -> Objects.toString(x);
		this.keyFormatter = keyToDisplayString;
		return this;
	}

	private Function<Double, String> defaultNumberFormatter() {
		Function<Double, String> numberToString = num -> StringHelpers.doubleToLossyHumanReadable(num);
		return numberToString;
	}

	/**
	 * Sets the range of the numerical value axis to fixed values, independent of the actual value range of the data.
	 *
	 * @param minValue The smallest number to display
	 * @param maxValue The largest number to display
	 *
	 * @return Builder
	 */
	public FxChartBuilder withFixedValueRange(final double minValue, final double maxValue) {
		// createValueAxis derives the tick unit as one twentieth of this span, e.g. 0 to 1 gives
		// ticks every 0.05.
		valueAxisRange = Optional.of(new NumberRange(minValue, maxValue));
		return this;
	}

	/**
	 * Interprets values as percentage values. Checks whether values are between 0 and 1.
	 */
	public FxChartBuilder withPercentageScale() {
		// English percent format with exactly one fraction digit, e.g. 0.1234 becomes "12.3%".
		final NumberFormat formatter = NumberFormat.getPercentInstance(Locale.ENGLISH);
		formatter.setMinimumFractionDigits(1);
		formatter.setMaximumFractionDigits(1);
		withValueFormatter(num -> formatter.format(num));
		// The axis is fixed to 0..1 only when every value lies in [0,1] and at least one reaches
		// 0.9. For example, a maximum of 0.95 fixes it, while a maximum of 0.5 keeps auto-ranging.
		// With no series, allMatch is true but anyMatch is false, so nothing is fixed.
		final boolean areValidPercentages = allSeries.stream().allMatch(series -> series.getEntries().stream().allMatch(entry -> entry.getValue() <= 1 && entry.getValue() >= 0));
		final boolean areCloseTo100 = allSeries.stream().anyMatch(series -> series.getEntries().stream().anyMatch(entry -> entry.getValue() >= 0.9));
		if (areValidPercentages && areCloseTo100) withFixedValueRange(0, 1);
		return this;
	}

	public FxChartBuilder showValueLabels() {
		showValueLabels = true;
		return this;
	}

	public FxChartBuilder showKeyLabels() {
		showKeyLabels = true;
		return this;
	}

	public FxChartBuilder showLegend() {
		showLegend = true;
		return this;
	}

	public FxChartBuilder showLegend(final Side side) {
		showLegend();
		this.legendSide = Optional.ofNullable(side);
		return this;
	}

	public <TKey> FxChartBuilder withKeyMapper(final Function<TKey, Object> keyMapper) {
		// Unchecked cast: the supplied mapper receives the raw entry key as its TKey.
		if (keyMapper == null) this.keyMapper = Function.identity();
		else this.keyMapper = obj -> keyMapper.apply((TKey) obj);
		return this;
	}

	public FxChartBuilder onClick(final Consumer<FxChartEntry> clickHandler) {
		this.clickHandler = Optional.ofNullable(clickHandler);
		return this;
	}

	public FxChartBuilder withCustomTooltips(CustomTooltipFactory entryToString) {
		// The default tooltip reads "key => value", e.g. "A => 12.3%".
		if (entryToString == null) entryToString = (entry, key, value) -> key + " => " + value;
		this.tooltipProvider = entryToString;
		return this;
	}

	public FxChartBuilder withCustomTooltips(final BiFunction<String, String, String> entryToString) {
		// Adapts a two-argument function; the entry itself is not passed on.
		return withCustomTooltips((entry, key, value) -> entryToString.apply(key, value));
	}

	/**
	 * The Y axis is the NumberAxis from createValueAxis, so the cast holds; key labels go on X and
	 * value labels on Y.
	 */
	private void configureValueYKeyXChart(final XYChart<?, Number> chart) {
		((NumberAxis) chart.getYAxis()).setTickLabelFormatter(valueConverter);
		chart.getXAxis().setTickLabelsVisible(showKeyLabels);
		chart.getYAxis().setTickLabelsVisible(showValueLabels);
		configureGeneralChartProperties(chart);
	}

	private void configureValueXKeyYChart(final XYChart<Number, ?> chart) {
		((NumberAxis) chart.getXAxis()).setTickLabelFormatter(valueConverter);
		chart.getXAxis().setTickLabelsVisible(showValueLabels);
		chart.getYAxis().setTickLabelsVisible(showKeyLabels);
		configureGeneralChartProperties(chart);
	}

	/**
	 * Only options that were set are applied, and the rest keep JavaFX defaults. Because this runs
	 * after createStackedBarChart sets its legend side to the right, a user legendSide still wins.
	 */
	private void configureGeneralChartProperties(final Chart chart) {
		chart.setLegendVisible(showLegend);
		title.ifPresent(chart::setTitle);
		titleSide.ifPresent(chart::setTitleSide);
		legendSide.ifPresent(chart::setLegendSide);
		minHeight.ifPresent(chart::setMinHeight);
		minWidth.ifPresent(chart::setMinWidth);
		maxHeight.ifPresent(chart::setMaxHeight);
		maxWidth.ifPresent(chart::setMaxWidth);
	}

	private NumberAxis createValueAxis() {
		// Without a fixed range, a plain auto-ranging NumberAxis is returned.
		return valueAxisRange.map(r -> new NumberAxis(r.getMinimumDouble(), r.getMaximumDouble(), (r.getMaximumDouble() - r.getMinimumDouble()) / 20)).orElse(new NumberAxis());
	}

	/**
	 * The result is a numeric axis only if every mapped key of every series is a Number, including
	 * the vacuous case of no entries.
	 */
	private Axis createKeyAxis() {
		// Infer whether categorical axis or linear axis should be selected
		if (allSeries.stream().allMatch(series -> series.getEntries().stream().allMatch(entry -> keyMapper.apply(entry.getKey()) instanceof Number))) {
			return new NumberAxis();
		} else {
			return new CategoryAxis();
		}
	}

	/**
	 * Requires chart.getData() to hold one series per allSeries element, in the same order; the
	 * create methods add all series before calling this.
	 */
	private void zipUserAndChartSeries(final XYChart<?, ?> chart, final BiConsumer<FxChartSeries, XYChart.Series> consumer) {
		for (int i = 0; i < allSeries.size(); i++) {
			final XYChart.Series chartSeries = (XYChart.Series) chart.getData().get(i);
			final FxChartSeries userSeries = allSeries.get(i);
			consumer.accept(userSeries, chartSeries);
		}
	}

	/**
	 * Pairs the k-th chart data point with the k-th user entry of the same series using a
	 * per-series counter; points without a node are skipped.
	 */
	private <TKey> void configureValueYKeyXDataPoints(final XYChart<TKey, Number> chart, final BiConsumer<XYChart.Data<TKey, Number>, FxChartEntry> configureDataPoint) {
		zipUserAndChartSeries(chart, (userSeries, chartSeries) -> {
			int i = 0;
			for (final XYChart.Data<TKey, Number> entry : (List<XYChart.Data<TKey, Number>>) chartSeries.getData()) {
				final FxChartEntry chartEntry = userSeries.getEntries().get(i++);
				if (entry.getNode() != null) {
					configureDataPoint.accept(entry, chartEntry);
				}
			}
		});
	}

	private <TKey> void configureValueXKeyYDataPoints(final XYChart<Number, TKey> chart, final BiConsumer<XYChart.Data<Number, TKey>, FxChartEntry> configureDataPoint) {
		zipUserAndChartSeries(chart, (userSeries, chartSeries) -> {
			int i = 0;
			for (final XYChart.Data<Number, TKey> entry : (List<XYChart.Data<Number, TKey>>) chartSeries.getData()) {
				final FxChartEntry chartEntry = userSeries.getEntries().get(i++);
				configureDataPoint.accept(entry, chartEntry);
			}
		});
	}

	public Region createVerticalBarChart() {
		// String keys on a category X axis, values on the Y axis.
		final BarChart<String, Number> chart = new BarChart<>(createKeyCategoryAxis(), createValueAxis());
		// The stylesheet is built from the full series list, giving series i the palette color of
		// index i.
		StylesheetInjector.injectCss(chart, setBarChartStyle(allSeries));
		configureValueYKeyXChart(chart);
		chart.setCategoryGap(1);
		// The 5-unit bar gap is converted by SwtUtils.logical2PhysicalX.
		chart.setBarGap(SwtUtils.logical2PhysicalX(5));
		allSeries.forEach(userSeries -> {
			final XYChart.Series<String, Number> chartSeries = new XYChart.Series<>();
			// Each key goes through registerUniqueKeyString, so entries whose display strings
			// collide become separate categories instead of sharing one.
			userSeries.getEntries().forEach(x -> chartSeries.getData().add(new XYChart.Data<>(registerUniqueKeyString(x), x.getValue())));
			userSeries.getLegendText().ifPresent(chartSeries::setName);
			chart.getData().add(chartSeries);
		});
		// The click handler and hand cursor are added only when onClick was given; the hover
		// tooltip is always added.
		configureValueYKeyXDataPoints(chart, (chartEntry, userEntry) -> {
			final Node entryNode = chartEntry.getNode();
			if (clickHandler.isPresent()) {
				entryNode.setCursor(Cursor.HAND);
				entryNode.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> clickHandler.get().accept(userEntry));
			}
			entryNode.setOnMouseEntered(event -> {
				Bounds b = entryNode.getLayoutBounds();
				// The tooltip anchor sits at the bar's horizontal center, 20 logical units above
				// its top edge, converted to screen coordinates.
				Point2D p = new Point2D(b.getMinX() + b.getWidth() / 2.0, b.getMinY() - SwtUtils.logical2PhysicalY(20));
				p = entryNode.localToScreen(p);
				// The key passed to the tooltip is the category string, which may carry appended
				// "\0" characters.
				FxTooltipController.getInstance().showTooltip(entryNode, tooltipProvider.create(userEntry, chartEntry.getXValue(), valueConverter.toString(chartEntry.getYValue())), p.getX(), p.getY());
			});
		});
		return chart;
	}

	private CategoryAxis createKeyCategoryAxis() {
		return new CategoryAxis();
	}

	private String registerUniqueKeyString(final FxChartEntry x) {
		// Display strings are cut to 30 characters first, so distinct keys with the same prefix
		// also collide here.
		final String keyString = StringHelpers.cutOff(keyFormatter.apply(x.getKey()), 30);
		final String adaptedKeyString = keyString;
		String adaptedKeyString2 = adaptedKeyString;
		// A "\0" is appended until the string is unused, e.g. two entries shown as "A" become "A"
		// and "A\0".
		while (categoryToUserEntry.containsKey(adaptedKeyString2)) {
			adaptedKeyString2 += "\0"; // Make key unique
		}
		categoryToUserEntry.put(adaptedKeyString2, x);
		return adaptedKeyString2;
	}

	public Region createHorizontalBarChart() {
		// Axes are swapped: values on X, categories on Y.
		final BarChart<Number, String> chart = new BarChart<>(createValueAxis(), createKeyCategoryAxis());
		StylesheetInjector.injectCss(chart, setBarChartStyle(allSeries));
		configureValueXKeyYChart(chart);
		chart.setCategoryGap(1);
		chart.setBarGap(SwtUtils.logical2PhysicalX(5));
		allSeries.forEach(userSeries -> {
			final XYChart.Series<Number, String> chartSeries = new XYChart.Series<>();
			// reverse() is called on the user series before its entries are read;
			// configureValueXKeyYDataPoints later reads entries of the same series by index.
			userSeries.reverse();
			userSeries.getEntries().forEach(x -> chartSeries.getData().add(new XYChart.Data<>(x.getValue(), registerUniqueKeyString(x))));
			userSeries.getLegendText().ifPresent(chartSeries::setName);
			chart.getData().add(chartSeries);
		});
		configureValueXKeyYDataPoints(chart, (chartEntry, userEntry) -> {
			final Node entryNode = chartEntry.getNode();
			entryNode.setOnMouseEntered(event -> {
				Bounds b = entryNode.getLayoutBounds();
				Point2D p = new Point2D(b.getMinX() + b.getWidth() / 2.0, b.getMinY() - SwtUtils.logical2PhysicalY(20));
				p = entryNode.localToScreen(p);
				// Axes are swapped, so the key comes from Y and the value from X.
				FxTooltipController.getInstance().showTooltip(entryNode, tooltipProvider.create(userEntry, chartEntry.getYValue(), valueConverter.toString(chartEntry.getXValue())), p.getX(), p.getY());
			});
		});
		return chart;
	}

	public Region createStackedBarChart() {
		// Values on X, keys on a category Y axis.
		final StackedBarChart<Number, String> chart = new StackedBarChart<>(createValueAxis(), createKeyCategoryAxis());
		// This default is overridden by a user legendSide, which configureValueXKeyYChart applies
		// next.
		chart.setLegendSide(Side.RIGHT);
		StylesheetInjector.injectCss(chart, setBarChartStyle(allSeries));
		configureValueXKeyYChart(chart);
		chart.setCategoryGap(0);
		allSeries.forEach(userSeries -> {
			final XYChart.Series<Number, String> chartSeries = new XYChart.Series<>();
			// Keys use keyMapper and toString without the uniqueness suffix, so equal keys in
			// different series share one category and stack on the same bar.
			userSeries.getEntries().forEach(x -> chartSeries.getData().add(new XYChart.Data<>(x.getValue(), keyMapper.apply(x.getKey()).toString())));
			userSeries.getLegendText().ifPresent(chartSeries::setName);
			chart.getData().add(chartSeries);
		});
		zipUserAndChartSeries(chart, (userSeries, chartSeries) -> {
			// Define 1) custom legend, or 2) default legend for single-element series, or 3) suppress legend for multi-element series.
			if (userSeries.getLegendText().isPresent()) {
				chartSeries.setName(userSeries.getLegendText().get());
			} else if (userSeries.getEntries().size() == 1) {
				final FxChartEntry chartEntry = userSeries.getEntries().get(0);
				// For example, a lone entry with key "A" and value 0.5 under withPercentageScale
				// gets the legend name "A: 50.0%".
				chartSeries.setName(keyFormatter.apply(chartEntry.getKey()) + ": " + valueConverter.toString(chartEntry.getValue()));
			}
		});
		configureValueXKeyYDataPoints(chart, (chartEntry, userEntry) -> {
			final Node entryNode = chartEntry.getNode();
			entryNode.setOnMouseEntered(event -> {
				Bounds b = entryNode.getLayoutBounds();
				Point2D p = new Point2D(b.getMinX() + b.getWidth() / 2.0, b.getMinY() - SwtUtils.logical2PhysicalY(20));
				p = entryNode.localToScreen(p);
				// The tooltip key is formatted from the user entry through keyFormatter rather
				// than taken from the axis string.
				FxTooltipController.getInstance().showTooltip(entryNode, tooltipProvider.create(userEntry, keyFormatter.apply(userEntry.getKey()), valueConverter.toString(chartEntry.getXValue())), p.getX(), p.getY());
			});
		});
		return chart;
	}

	public Region createPieChart() {
		// One slice per non-empty series, built from its first entry only; its label reads
		// "mappedKey: formattedValue".
		final PieChart chart = new PieChart(FXCollections.observableArrayList(allSeries.stream().filter(series -> !series.getEntries().isEmpty()).map(series -> {
			final FxChartEntry chartEntry = series.getEntries().get(0);
			final PieChart.Data data = new PieChart.Data(keyMapper.apply(chartEntry.getKey()) + ": " + valueConverter.toString(chartEntry.getValue()), chartEntry.getValue());
			return data;
		}).collect(Collectors.toList())));
		// Slice labels are hidden; the labels appear in the legend on the right.
		chart.setLabelsVisible(false);
		chart.setLegendSide(Side.RIGHT);
		StylesheetInjector.injectCss(chart, setPieChartStyle(allSeries));
		configureGeneralChartProperties(chart);
		// start accumulates the angles, in degrees, of the slices already placed.
		double start = 0;
		// Empty series have no pie slice, so the slice index is tracked separately
		int dataIndex = 0;
		for (int i = 0; i < allSeries.size(); i++) {
			if (allSeries.get(i).getEntries().isEmpty()) continue;
			final FxChartEntry chartEntry = allSeries.get(i).getEntries().get(0);
			final PieChart.Data dataEntry = chart.getData().get(dataIndex++);
			final Node n = dataEntry.getNode();
			final double angle = calcAngle(dataEntry);
			// The slice's mid-angle is negated. For example, a first slice of 90 degrees gives -45
			// degrees, with cos about 0.707 and sin about -0.707, so the point below is (0.707 d,
			// 0.707 d): right and down in node coordinates.
			final double cos = Math.cos(Math.toRadians(0 - start - angle / 2));
			final double sin = Math.sin(Math.toRadians(0 - start - angle / 2));
			// This tooltip uses the raw key's toString, not keyMapper or keyFormatter.
			final String tooltip = tooltipProvider.create(chartEntry, chartEntry.getKey().toString(), valueConverter.toString(chartEntry.getValue()));
			start += calcAngle(dataEntry);
			n.setOnMouseEntered(event -> {
				// Recomputed on every hover from the current slice bounds, so it follows resizing;
				// diameter ends up as half the combined width of all slices.
				double minX = Double.MAX_VALUE;
				double maxX = -Double.MAX_VALUE;
				for (final PieChart.Data d : chart.getData()) {
					minX = Math.min(minX, d.getNode().getBoundsInParent().getMinX());
					maxX = Math.max(maxX, d.getNode().getBoundsInParent().getMaxX());
				}
				final double diameter = (maxX - minX) / 2;
				Point2D p = new Point2D(diameter * cos, -diameter * sin);
				p = n.localToScreen(p);
				FxTooltipController.getInstance().showTooltip(n, tooltip, p.getX(), p.getY());
			});
		}
		return chart;
	}

	/**
	 * Returns the slice's share of the sum of all pie values in degrees, e.g. values 1 and 3 give
	 * 90 and 270; a zero total yields NaN.
	 */
	private static double calcAngle(final PieChart.Data d) {
		double total = 0;
		for (final PieChart.Data tmp : d.getChart().getData()) {
			total += tmp.getPieValue();
		}
		return 360d * (d.getPieValue() / total);
	}

	/**
	 * Series i gets palette color i mod 8, with LEGEND_OPACITY for its legend symbol and
	 * AREA_OPACITY for every bar. One rule is emitted per data index j, so every bar of the series
	 * matches, e.g. series 9 uses "#f3622d".
	 */
	private String setBarChartStyle(final List<FxChartSeries> series) {
		final StringBuilder builder = new StringBuilder();
		builder.append(".chart-plot-background { -fx-background-color: #FFFFFF; }\n");
		builder.append(".chart-title { -fx-label-padding: 0 0 20 0;}\n");
		builder.append(".axis{ -fx-tick-label-font-size: 1em; }\n");
		// Advances once per series, so it always equals i here.
		int iPalette = 0; // increase palette counter on by one each time something is drawn
		for (int i = 0; i < series.size(); i++) {
			final List<FxChartEntry> entries = series.get(i).getEntries();
			final String colorString = DEFAULT_PALETTE.get(iPalette++ % DEFAULT_PALETTE.size());
			builder.append(".bar-legend-symbol.series" + i + ".chart-bar {-fx-background-color: " + colorString + LEGEND_OPACITY + ";} \n");
			for (int j = 0; j < entries.size(); j++) {
				builder.append(".data" + j + ".series" + i + ".chart-bar {\n" + //
				"   -fx-bar-fill: " + colorString + AREA_OPACITY + ";\n" + //
				"} \n");
			}
		}
		return builder.toString();
	}

	/**
	 * Emits a slice rule and a legend rule for each series index, colored by getUniqueDefaultColor
	 * with area and legend alpha respectively.
	 */
	private String setPieChartStyle(final List<FxChartSeries> allSeries) {
		final StringBuilder builder = new StringBuilder();
		builder.append(".chart-title { -fx-label-padding: 0 0 20 0; }\n");
		int iFallback = 0;
		for (int i = 0; i < allSeries.size(); i++) {
			builder.append(".data" + i + ".chart-pie { -fx-pie-color: " + getUniqueDefaultColor(iFallback, false) + ";}\n");
			builder.append(".data" + i + ".pie-legend-symbol { -fx-background-color: " + getUniqueDefaultColor(iFallback++, true) + ";}\n");
		}
		return builder.toString();
	}

	/**
	 * Generate the color for an arbitrary index. Uses the default palette and changes opacity or brightness for each repetition.
	 *
	 * @param i
	 *            The index to get a color for.
	 * @param forLegend
	 *            Whether the color should include opacity values for the legend
	 * @return A color for the given index.
	 */
	private String getUniqueDefaultColor(final int i, final boolean forLegend) {
		// Every full pass through the 8 palette colors switches the variant, cycling 0, 1, 2. For
		// example, i = 10 gives shift 1 and subIndex 2: "#41a9c9" with its opacity multiplied by
		// 5, capped at 1.
		final int shift = (i / DEFAULT_PALETTE.size()) % 3;
		final int subIndex = i % DEFAULT_PALETTE.size();
		final String subColor = DEFAULT_PALETTE.get(subIndex) + (forLegend ? LEGEND_OPACITY : AREA_OPACITY);
		Color result;
		if (shift == 0) {
			result = Color.valueOf(subColor);
		} else if (shift == 1) {
			// More opaque shade
			result = Color.valueOf(subColor).deriveColor(0, 1, 1, 5);
		} else {
			// Darker shade
			result = Color.valueOf(subColor).deriveColor(0, 1, 0.3, 1);
		}
		// Convert JavaFX color to hex string
		final int r = (int) Math.round(result.getRed() * 255);
		final int g = (int) Math.round(result.getGreen() * 255);
		final int b = (int) Math.round(result.getBlue() * 255);
		final int o = (int) Math.round(result.getOpacity() * 255);

		// Lowercase eight-digit hex in red, green, blue, alpha order.
		return String.format("#%02x%02x%02x%02x", r, g, b, o);
	}

	/**
	 * Receives the user entry, its display key string and its formatted value, and returns the
	 * tooltip text.
	 */
	@FunctionalInterface
	public interface CustomTooltipFactory {
		public String create(FxChartEntry entry, String key, String value);
	}
}
