/*
 * Supplies cached SWT colours. Every request is keyed by an "r,g,b" string in one shared JFace
 * ColorRegistry, so equal RGB values share one Color instance. Helpers derive colours by scaling
 * saturation or brightness in HSB space, blending two colours or averaging a list, then pass the
 * result through the same cache. A few methods choose table colours by operating system.
 */
package t3.utils.gui;

import java.util.List;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import t3.utils.OperatingSystem;

public class ColorSource {
	private final static ColorSource INSTANCE = new ColorSource();
	private final ColorRegistry colorRegistry = new ColorRegistry();

	private ColorSource() {
	}

	public static Color getColor(RGB rgb) {
		// The key joins the decimal components with commas; for example red gives "255,0,0".
		String rgbKey = Integer.toString(rgb.red) + "," + Integer.toString(rgb.green) + "," + Integer.toString(rgb.blue);
		Color color = INSTANCE.colorRegistry.get(rgbKey);

		if (null == color) {
			// The registry creates the Color on the first get after put and keeps ownership of it.
			INSTANCE.colorRegistry.put(rgbKey, rgb);
			color = INSTANCE.colorRegistry.get(rgbKey);
		}
		return color;
	}

	public static Color getColor(int R, int G, int B) {
		return getColor(new RGB(R, G, B));
	}

	public static Color getSaturatedColor(RGB rgb, float saturationFactor) {
		float[] baseColorHSB = rgb.getHSB();
		// Hue and brightness stay the same while saturation is multiplied. The float RGB
		// constructor takes hue, saturation and brightness, and requires the last two to stay
		// within 0..1, so the factor must keep the result in range.
		RGB brighterColourRGB = new RGB(baseColorHSB[0], baseColorHSB[1] * saturationFactor, baseColorHSB[2]);
		return getColor(brighterColourRGB);
	}

	public static Color getLuminosotyColor(RGB rgb, float luminosityFactor) {
		float[] baseColorHSB = rgb.getHSB();
		RGB brighterColourRGB = new RGB(baseColorHSB[0], baseColorHSB[1], baseColorHSB[2] * luminosityFactor);
		return getColor(brighterColourRGB);
	}
	
	public static Color interpolateColors(RGB rgb1, RGB rgb2, float interpolatedPoint) {
		// Returns null for points outside [0,1), and 0 yields rgb1's colour. Each HSB component is
		// blended linearly, so hues 350 and 10 at 0.5 give 180.
		if (interpolatedPoint < 0 || interpolatedPoint >= 1) return null;
		float[] baseColorHSB1 = rgb1.getHSB();
		float[] baseColorHSB2 = rgb2.getHSB();
		RGB interpolatedColourRGB = new RGB((1 - interpolatedPoint) * baseColorHSB1[0] + interpolatedPoint * baseColorHSB2[0],
				(1 - interpolatedPoint) * baseColorHSB1[1] + interpolatedPoint * baseColorHSB2[1],
				(1 - interpolatedPoint) * baseColorHSB1[2] + interpolatedPoint * baseColorHSB2[2]);
		return getColor(interpolatedColourRGB);
	}

	public static Color brighter(Color colour, float saturationFactor) {
		float[] baseColorHSB = colour.getRGB().getHSB();
		RGB brighterColourRGB = new RGB(baseColorHSB[0], baseColorHSB[1] * saturationFactor, baseColorHSB[2]);
		return getColor(brighterColourRGB);
	}

	public static Color brighter(Color colour) {
		// Scales saturation to a tenth, so for example 0.8 becomes 0.08.
		return brighter(colour, 0.1f);
	}

	/**
	 * Blends the given colours.
	 *
	 * @param colours
	 *            colours to blend. May be null or empty, in which case the list background colour is returned.
	 * @return the blended colour.
	 */
	public static Color blendColours(Device device, List<Color> colours) {
		if (colours == null || colours.isEmpty()) {
			return device.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		}

		double totalRed = 0;
		double totalGreen = 0;
		double totalBlue = 0;

		for (Color c : colours) {
			totalRed += c.getRed();
			totalGreen += c.getGreen();
			totalBlue += c.getBlue();
		}
		// Each channel is the rounded mean; for example (255,0,0) and (0,0,255) give (128,0,128).
		return ColorSource.getColor(new RGB((int) Math.round(totalRed / colours.size()), (int) Math.round(totalGreen / colours.size()), (int) Math.round(totalBlue / colours.size())));
	}

	public static Color getOddRowTableBackground() {
		// Mac uses a fixed light grey for odd rows, and other platforms use white.
		if (OperatingSystem.isMac()) return getMacOddRawTableBackground();
		return Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	}

	public static Color getTableSelectionFgColor() {
		if (OperatingSystem.isWindows()) return Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
		return Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	}

	public static Color getTableSelectionBgColor() {
		// Windows gets a fixed light blue, and other platforms get the system title background.
		if (OperatingSystem.isWindows()) return getColor(193, 225, 255);
		return Display.getDefault().getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
	}

	public static Color getMacOddRawTableBackground() {
		return getColor(242, 242, 242);
	}
}
