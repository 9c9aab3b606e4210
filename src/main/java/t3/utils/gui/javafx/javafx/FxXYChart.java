/*
 * Base for XY charts whose value axis is a NumberAxis. updateSeriesInternal mirrors the user
 * series onto the chart's series list by index, rewrites their data through keyMapper, recomputes
 * the key and value axis ranges, and then hands each user entry with its matching chart data point
 * to the subclass's updateDataPoint. Subclasses supply the axes and the per-point behavior.
 */
package t3.utils.gui.javafx.javafx;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javafx.collections.ObservableList;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

public abstract class FxXYChart extends FxChart
{
	protected abstract void updateDataPoint(FxChartEntry userEntry, XYChart.Data<Number, Number> chartEntry);
	
	protected FxXYChart(XYChart chart)
	{
		super(chart);
		// getValueAxis and all value-range settings depend on the Y axis being numeric, so any
		// other axis type is rejected at construction.
		if (!(chart.getYAxis() instanceof NumberAxis))
		{
			throw new IllegalArgumentException("Y axis shall be of type NumberAxis.");
		}
	}

	@Override
	protected XYChart getChart()
	{
		return (XYChart)chart;
	}
	
	@Override
	protected abstract NumberAxis getValueAxis();
	
	public final FxXYChart withFixedValueRange(final double minValue, final double maxValue)
	{
		getValueAxis().setLowerBound(minValue);
		getValueAxis().setUpperBound(maxValue);
		return this;
	}
	
	/**
	 * Pairs series by position, so the chart must already hold at least as many series as the
	 * list; updateSeriesInternal makes the counts equal before calling it.
	 */
	protected final void zipUserAndChartSeries(List<FxChartSeries> allSeries, BiConsumer<FxChartSeries, XYChart.Series> consumer)
	{
		if (chart instanceof XYChart)
		{
			for (int i = 0; i < allSeries.size(); i++)
			{
				XYChart.Series chartSeries = (XYChart.Series)((XYChart)chart).getData().get(i);
				FxChartSeries userSeries = allSeries.get(i);
				consumer.accept(userSeries, chartSeries);
			}
		}
	}
	
	@Override
	protected final void updateSeriesInternal(List<FxChartSeries> allUserSeries)
	{
		ObservableList<XYChart.Series<Object, Number>> allChartSeries = getChart().getData();
		
		boolean seriesUpdates = false;
		while (allChartSeries.size() > allUserSeries.size())
		{
			allChartSeries.remove(allUserSeries.size());
			seriesUpdates = true;
		}
		while (allChartSeries.size() < allUserSeries.size())
		{
			allChartSeries.add(new XYChart.Series<Object, Number>());
			seriesUpdates = true;
		}
		
		// Style sheets are reapplied only when the number of series changed, because the generated
		// CSS has one rule set per series index.
		if (seriesUpdates)
		{
			applyStyleSheets();
		}
		
		double minKey = Double.MAX_VALUE;
		double maxKey = -Double.MAX_VALUE;
		
		double minValue = Double.MAX_VALUE;
		double maxValue = -Double.MAX_VALUE;
		
		// Sum and count of absolute gaps between consecutive numeric keys inside each series,
		// giving the average key spacing; no gap is taken across two series.
		double totalKeyDelta = 0;
		int keyDeltaCount = 0;
		
		for (int iSeries = 0; iSeries < allUserSeries.size(); iSeries++)
		{
			XYChart.Series<Object, Number> chartSeries = allChartSeries.get(iSeries);
			FxChartSeries userSeries = allUserSeries.get(iSeries);
			
			Optional<Double> lastKey = Optional.empty();
			for (int i = 0; i < userSeries.getEntries().size(); i++)
			{
				FxChartEntry entry = userSeries.getEntries().get(i);
				
				if (entry.getKey() instanceof Number)
				{
					double num = ((Number)entry.getKey()).doubleValue();
					maxKey = Math.max(maxKey, num);
					minKey = Math.min(minKey, num);
					
					if (lastKey.isPresent())
					{
						totalKeyDelta += Math.abs(num - lastKey.get());
						keyDeltaCount++;
					}
					lastKey = Optional.of(num);
				}
				
				maxValue = Math.max(maxValue, entry.getValue().doubleValue());
				minValue = Math.min(minValue, entry.getValue().doubleValue());
			}
			
			chartSeries.getData().clear();
			userSeries.getEntries().forEach(x -> chartSeries.getData().add(new XYChart.Data(keyMapper.apply(x.getKey()), x.getValue())));
			
			userSeries.getLegendText().ifPresent(chartSeries::setName);
		}
		
		if (getKeyAxis() instanceof NumberAxis)
		{
			NumberAxis keyAxis = (NumberAxis)getKeyAxis();
			keyAxis.setAutoRanging(false);
			keyAxis.setUpperBound(maxKey);
			keyAxis.setLowerBound(minKey);
			// The tick unit is the larger of 1/200 of the key range and the average key gap; for
			// keys 0, 10, 20 that is max(0.1, 10) = 10.
			keyAxis.setTickUnit(Math.max((maxKey - minKey)/200.0, totalKeyDelta/Math.max(1, keyDeltaCount)));
		}
		
		// When every value is zero a fixed 0 to 1 range is used; with no entries at all min stays
		// above max, so that case falls through to auto-ranging.
		if (minValue == maxValue && minValue == 0.0)
		{
			getValueAxis().setAutoRanging(false);
			getValueAxis().setUpperBound(1);
			getValueAxis().setLowerBound(0);
		}
		else
		{
			getValueAxis().setAutoRanging(true);
		}
		
		// Runs after the data lists are rebuilt and pairs chart data points with user entries by
		// index, which lines up because both lists were filled in the same order.
		zipUserAndChartSeries(allUserSeries, (userSeries, chartSeries) ->
		{
			int i = 0;
			for (Object chartEntry : chartSeries.getData())
			{
				FxChartEntry userEntry = userSeries.getEntries().get(i++);
				updateDataPoint(userEntry, (XYChart.Data)chartEntry);
			}
		});
	}
	
	public FxXYChart setForceZeroOnValueAxis(final boolean forceZeroOnValueAxis)
	{
		getValueAxis().setForceZeroInRange(forceZeroOnValueAxis);
		return this;
	}
	
	@Override
	protected void writeStyleCss(StringBuilder chartSpecificCss, final List<FxChartSeries> series)
	{
		super.writeStyleCss(chartSpecificCss, series);
		
		chartSpecificCss.append(".axis{ -fx-tick-label-font-size: 1em; }\n");
	}
}
