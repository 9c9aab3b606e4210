/*
 * Builds a small padded HBox that the caller embeds as a toolbar. Each setPaused call stores the
 * flag and rebuilds the box from scratch, so the box holds a single 24x24 button with an image
 * while paused and is empty otherwise.
 */
package t3.utils.gui.javafx.javafx;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import t3.utils.gui.ImageSource;

public class FxChartToolbar
{
	private final HBox box = new HBox();
	
	private boolean isPaused;
	
	public FxChartToolbar()
	{
		update();
	}
	
	private void update()
	{
		box.getChildren().clear();
		box.setPadding(new Insets(5.0, 0.0, 0.0, 5.0));
		box.setMaxHeight(40);
		if (isPaused)
		{
			box.getChildren().add(createToolButton());
		}
		
	}
	
	private Node createToolButton()
	{
		Button btn = new Button();
		btn.setMaxSize(24, 24);
		btn.setMinSize(24, 24);
		btn.setGraphic(new ImageView(ImageSource.getFxImage("/t3/utils/fc/16x16/execute.png")));
		return btn;
	}
	
	public Region getBox()
	{
		return box;
	}
	
	public void setPaused(boolean isPaused)
	{
		this.isPaused = isPaused;
		update();
	}
}
