/*
 * Stand-in for OpenJFX's javafx.embed.swt.SWTFXUtils, which no package registry here serves:
 * own code, only the conversion the library calls.
 */
package t3.utils.gui.javafx.javafx.jdk.sources;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

public class SWTFXUtils {

    /**
     * Copies the SWT pixels, alpha and transparent pixel included, into the given image when it is
     * large enough, else into a new one.
     */
    public static WritableImage toFXImage(ImageData imageData, WritableImage image) {
        int width = imageData.width;
        int height = imageData.height;
        if (image == null || image.getWidth() < width || image.getHeight() < height) {
            image = new WritableImage(width, height);
        }
        PixelWriter writer = image.getPixelWriter();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = imageData.getPixel(x, y);
                RGB rgb = imageData.palette.getRGB(pixel);
                int alpha = imageData.alphaData != null ? imageData.getAlpha(x, y) : imageData.alpha != -1 ? imageData.alpha : 255;
                if (imageData.transparentPixel != -1 && imageData.transparentPixel == pixel) {
                    alpha = 0;
                }
                writer.setArgb(x, y, alpha << 24 | rgb.red << 16 | rgb.green << 8 | rgb.blue);
            }
        }
        return image;
    }
}
