/*
 * Mutable key-value pair for one chart data point, with a key of any type, a primitive double
 * value, and optional color and user data.
 */
package t3.utils.gui.javafx.javafx;

import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.graphics.RGB;

public class FxChartEntry implements Map.Entry<Object, Double> {
	private Object key;
	private double value;
	private RGB color;
	private Object userData;

	public FxChartEntry() {

	}

	public FxChartEntry(final Object key, final double value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public Double getValue() {
		return value;
	}

	/**
	 * Returns the value just stored.
	 */
	@Override
	public Double setValue(final Double value) {
		this.value = value;
		return value;
	}

	public void setColor(final RGB color) {
		this.color = color;
	}

	public Optional<RGB> getColor() {
		return Optional.ofNullable(color);
	}

	/**
	 * Accepts only a String, although the key field and the constructor take any Object.
	 */
	public void setKey(final String key) {
		this.key = key;
	}

	public FxChartEntry setUserData(final Object userData) {
		this.userData = userData;
		return this;
	}

	public Object getUserData() {
		return userData;
	}
}
