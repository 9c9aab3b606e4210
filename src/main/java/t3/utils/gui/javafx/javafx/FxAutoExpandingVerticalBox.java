/*
 * Wraps a VBox whose height always equals the sum of its children's layout heights, so it grows
 * and shrinks with its content instead of taking space from its parent. Children are Regions added
 * directly or wrapped in a VBox, and changes to the child list or to any child's height recompute
 * the height and publish it through a read-only property.
 */
package t3.utils.gui.javafx.javafx;

import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class FxAutoExpandingVerticalBox {
    private VBox box = new VBox();
    private DoubleProperty heightProperty = new SimpleDoubleProperty();

    public FxAutoExpandingVerticalBox() {
        // On each change to the child list, every current child gets a height listener, so later
        // size changes of a child also trigger updateHeight.
        box.getChildren().addListener((Observable o) -> stream().forEach((r) -> {
            r.heightProperty().addListener(new ChangeListener<Number>() {

                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    updateHeight();
                }
            });
        }));
        box.getChildren().addListener((Observable o) -> updateHeight());

    }

    private void updateHeight() {

        // The sum is truncated to whole pixels, e.g. children of 10.5 and 20.3 give 30 rather than
        // 30.8.
        int height = (int) stream().mapToDouble((x) -> x.getLayoutBounds().getHeight()).sum();
        // Minimum, maximum and preferred height are set equal to pin the box to exactly its
        // content height.
        box.setMinHeight(height);
        box.setMaxHeight(height);
        box.setPrefHeight(height);

        heightProperty.setValue(height);
    }

    public Region getNode() {
        return box;
    }

    public void setBackground(Background background) {
        box.setBackground(background);
    }

    public void setMaxWidth(int maxWidth) {
        box.setMaxWidth(maxWidth);
    }

    public void setPrefWidth(int prefWidth) {
        box.setPrefWidth(prefWidth);
    }

    public void setMinWidth(double minWidth) {
        box.setMinWidth(minWidth);
    }

    public void setFillWidth(boolean fillWidth) {
        box.setFillWidth(fillWidth);
    }

    public void setAlignment(Pos alignment) {
        box.setAlignment(alignment);
    }

    public Stream<Region> stream() {
        // The cast holds because add and addWrapped only insert Regions; any other node put into
        // the child list some other way would fail here.
        return box.getChildren().stream().map((x) -> (Region) x);
    }

    public void add(Region region) {
        box.getChildren().add(region);
    }

    public void addWrapped(Node node) {
        // Wrapping lets any Node take part, since height tracking needs a Region.
        VBox wrapper = new VBox();
        wrapper.getChildren().add(node);

        add(wrapper);
    }

    public void clear() {
        box.getChildren().clear();
    }

    /**
     * Read-only view, so only updateHeight can change the value.
     */
    public ReadOnlyDoubleProperty heightProperty() {
        return DoubleProperty.readOnlyDoubleProperty(heightProperty);
    }

}
