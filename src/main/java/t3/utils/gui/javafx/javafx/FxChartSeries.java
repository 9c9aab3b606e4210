/*
 * Holds one chart series as an ordered, mutable list of entries plus an optional legend text and
 * color. The factories copy the given entries into a new list, so later changes to the caller's
 * collection don't reach the series. getEntries hands out a read-only view that still reflects
 * later sortBy and reverse calls, and multiplex splits the series into single-entry series.
 */
package t3.utils.gui.javafx.javafx;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.NullArgumentException;
import org.eclipse.swt.graphics.RGB;

/**
 * Contains a chart series to be injected into the fx chart.
 */
public class FxChartSeries
{
	private final List<FxChartEntry> entries;
	private Optional<String> legendText = Optional.empty();
	private RGB color;
	
	private FxChartSeries(final Iterable<FxChartEntry> entries)
	{
		this.entries = Lists.newArrayList(entries);
	}
	
	public static <TKey> FxChartSeries withMapEntries(final Iterable<Map.Entry<TKey, Double>> keyValues)
	{
		return withCustomEntries(
			StreamSupport.stream(keyValues.spliterator(), false).map(x ->
			{
				// Keys are kept as plain objects and only the value must be non-null; one null
				// value makes the whole conversion fail with NullArgumentException.
				Object key = x.getKey();
				Double value = x.getValue();
				if (value == null)
				{
					throw new NullArgumentException("Chart values of [null] are not supported.");
				}
				return new FxChartEntry(key, value.doubleValue());
			}).collect(Collectors.toList()) );
	}
	
	public static FxChartSeries withCustomEntries(final Iterable<FxChartEntry> entries)
	{
		return new FxChartSeries(entries);
	}
	
	public FxChartSeries setLegendText(final String text)
	{
		this.legendText = Optional.ofNullable(text);
		return this;
	}
	
	public FxChartSeries setColor(RGB color)
	{
		this.color = color;
		return this;
	}
	
	public Optional<RGB> getColor()
	{
		return Optional.ofNullable(color);
	}
	
	public List<FxChartEntry> getEntries()
	{
		return Collections.unmodifiableList(entries);
	}
	
	public Optional<String> getLegendText()
	{
		return legendText;
	}
	
	/**
	 * Creates many FxChartSeries out of this one by mapping each entry to its own series.
	 */
	public List<FxChartSeries> multiplex()
	{
		return entries.stream().map(e ->
		{
			// Color falls back from the entry's own color to the series color and then to none;
			// the legend text is copied unchanged into every new series.
			return new FxChartSeries(Lists.newArrayList(e))
				.setColor(e.getColor().orElse(getColor().orElse(null))) 
				.setLegendText(getLegendText().orElse(null)); 
		}).collect(Collectors.toList());
	}
	
	public void sortBy(Comparator<FxChartEntry> comparator)
	{
		entries.sort(comparator);
	}
	
	public void reverse()
	{
		// Lists.reverse returns a view backed by its argument, so reversing entries directly and
		// then clearing it would empty the view too; the copy avoids that.
		List<FxChartEntry> tmp = Lists.newArrayList(entries);
		entries.clear();
		entries.addAll(Lists.reverse(tmp));
	}
}
