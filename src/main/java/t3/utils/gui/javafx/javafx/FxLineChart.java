/*
 * Line chart on two numeric axes that fills in the hooks of FxXYChart: each data point node gets
 * an optional click action and a hover tooltip, and the generated CSS gives every series index its
 * own palette color.
 */
package t3.utils.gui.javafx.javafx;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;

import t3.utils.swt.SwtUtils;

/**
 * A line chart implementation.
 */
public final class FxLineChart extends FxXYChart
{
	public FxLineChart()
	{
		super(new LineChart(new NumberAxis(), new NumberAxis()));
	}
	
	@Override
	protected void updateDataPoint(FxChartEntry userEntry, XYChart.Data chartEntry)
	{
		Node n = chartEntry.getNode();
		
		if (clickHandler.isPresent())
		{
			n.setCursor(Cursor.HAND);
			n.addEventHandler(MouseEvent.MOUSE_CLICKED,  (MouseEvent click) ->
			{
				clickHandler.get().accept(userEntry);
			});
		}
		
		n.setOnMouseEntered(event ->
		{
			// Place the popup above the data point.
			Bounds b = n.getLayoutBounds();
			// The anchor is horizontally centered on the point's symbol and 20 logical pixels
			// above its top edge, converted to physical pixels, and then mapped to screen
			// coordinates for the SWT tooltip.
			Point2D p = new Point2D(b.getMinX() + b.getWidth() / 2, b.getMinY() - SwtUtils.logical2PhysicalY(20));
			p = n.localToScreen(p);
			
			FxTooltipController.getInstance().showTooltip(
				n,
				tooltipProvider.create(
					userEntry, 
					chartEntry.getXValue().toString(),
					valueConverter.toString((Number)chartEntry.getYValue())),
			p.getX(), p.getY());
		});
	}
	
	@Override
	protected NumberAxis getValueAxis()
	{
		return (NumberAxis)getChart().getYAxis();
	}
	
	@Override
	protected Axis getKeyAxis()
	{
		return getChart().getXAxis();
	}
	
	@Override
	protected void writeStyleCss(final StringBuilder builder, final List<FxChartSeries> series)
	{
		super.writeStyleCss(builder, series);
		
		int iFallback = 0;
		for (int i = 0; i < series.size(); i++)
		{
			// Colors cycle through the palette, so with three palette entries the fourth series (i
			// = 3) reuses entry 0; the appended 99 and CC give the line a lighter stroke than the
			// symbol when entries are #RRGGBB strings, and white is a second background layer of
			// the symbol.
			String colorString = FxChartBuilder.DEFAULT_PALETTE.get((iFallback++) % FxChartBuilder.DEFAULT_PALETTE.size());
			builder.append(
				".default-color" + i + ".chart-series-line"
				+ " { -fx-stroke: " + colorString+"99"+"; }");
			builder.append(
				".default-color" + i + ".chart-line-symbol"
				+ " { -fx-background-color: " + colorString+"CC"+", white; }");
		}
	}
}
