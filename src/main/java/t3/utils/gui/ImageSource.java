/*
 * Loads classpath images once and caches them in one shared ImageRegistry, keyed by the path
 * without its extension. Above 96 DPI, getImage first tries a file with a DPI suffix. Failing
 * that, it takes the largest whole-number variant, upscales it by whole factors and pads it
 * transparently to the target size. getColorTile caches solid or fully transparent tiles keyed by
 * physical size and colour, and getFxImage converts a cached SWT image for JavaFX.
 */
package t3.utils.gui;

import javafx.scene.image.Image;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.gui.javafx.javafx.jdk.sources.SWTFXUtils;
import t3.utils.swt.SwtUtils;

public class ImageSource {
    private static final ImageSource INSTANCE = new ImageSource();
    
    /**
     * Every caller of a path gets the same Image instance from this registry, so disposing one
     * breaks later lookups.
     */
    private final ImageRegistry imageRegistry;
    
    private ImageSource() {
        this.imageRegistry = new ImageRegistry();
    }
    
    
    public static Image getFxImage(String resourcePath) {
    	return SWTFXUtils.toFXImage(ImageSource.getImage(resourcePath).getImageData(), null);
    }
    
    public static org.eclipse.swt.graphics.Image getImage(String path) {
        String basename;
        // The key drops only the text after the last dot, so icon.png and icon.gif in one folder
        // share a single entry, whichever loads first.
        if (path.contains(".")) {
            basename = path.substring(0, path.lastIndexOf("."));
        } else {
            Logger.warn("No extension in image name " + path);
            basename = path; 
        }
        org.eclipse.swt.graphics.Image image = INSTANCE.imageRegistry.get(basename);
        if (null == image) {
            if (needsScaling()) {
                String scaledName = makePathWithScale(path);
                ImageDescriptor descriptor = ImageDescriptor.createFromFile(INSTANCE.getClass(), scaledName);
                // createImage(false) yields null rather than a placeholder for a missing resource,
                // and that null selects the fallback below.
                image = descriptor.createImage(false);
                if (null != image) {
                    INSTANCE.imageRegistry.put(basename, image);
                } else {
                    Logger.warn("Image doesn't exist: " + scaledName);
                    Pair<String, Integer> nameAndScale = imageToScale(path);
                    Logger.warn("Using: " + nameAndScale.getFirst());
                    ImageData imageData = ImageDescriptor.createFromFile(INSTANCE.getClass(), nameAndScale.getFirst()).getImageData();
                    int scale = nameAndScale.getSecond();
                    if (null != imageData) {
                        // newSize is the physical width for the image's logical width (pixels
                        // divided by scale); rescale is how many whole times the image fits into
                        // it. Example: a 16-pixel image at scale 1 converting to 40 gets rescale
                        // 2, becomes 32 pixels, then is padded to 40.
                        int newSize = SwtUtils.logical2PhysicalX(imageData.width / scale);
                        int rescale = rescaleImage(imageData.width, scale);
                        if (rescale > 1) {
                            // Non-interpolating integer upscaling
                            imageData = imageData.scaledTo(imageData.width * rescale, imageData.height * rescale);
                        }
                        if (newSize > imageData.width) {
                            imageData = makePaddedImage(imageData, newSize);
                        }
                        INSTANCE.imageRegistry.put(basename, new org.eclipse.swt.graphics.Image(Display.getDefault(), imageData));

                    } else {
                        Logger.warn("Image doesn't exist: " + nameAndScale.getFirst());
                        // Last resort: the unsuffixed path is loaded as it is.
                        INSTANCE.imageRegistry.put(basename, ImageDescriptor.createFromFile(INSTANCE.getClass(), path).createImage());
                    }
                }
            } else {
                // Below the threshold the path is loaded directly; isImage only decides whether to
                // log a warning.
                if (!isImage(path)) {
                    Logger.warn("Image doesn't exist: " + path);
                }
                INSTANCE.imageRegistry.put(basename, ImageDescriptor.createFromFile(INSTANCE.getClass(), path).createImage());
            }
            image = INSTANCE.imageRegistry.get(basename);
        }
        
        return image;
    }

    /**
     * Integer division rounds the factor down, so a result of 0 or 1 means no upscaling.
     */
    private static int rescaleImage(int imageWidth, int scale) {
        int newWidth = SwtUtils.logical2PhysicalX(imageWidth / scale);
        int newScale = newWidth / imageWidth;
        return newScale;
    }

    /**
     * Centres a square image on a transparent canvas of size by size. Non-square input, a size not
     * larger than the original, or an odd size is logged and the original returned unchanged.
     * Example: 32 into 40 gives 4 pixels of padding on each side and copies the original into
     * 4..35.
     */
    private static ImageData makePaddedImage(ImageData original, int size) {
        if (null == original) { return null; }
        if (original.width != original.height) {
            Logger.error(String.format("We work only with square images, the original is %d X %d", original.width, original.height));
            return original;
        }
        if (original.width >= size) {
            Logger.error(String.format("Requested size %d is smaller or equal than original %d", size, original.width));
            return original;
        }
        if (size % 2 != 0) {
            Logger.error("We support even sizes only, requested %d", size); 
            return original;
        }
        int padding = (size - original.width) / 2;
        ImageData newData = new ImageData(size, size, original.depth, original.palette);
        // Padding pixels take this value with alpha 0, so their colour never shows.
        int redPixel = newData.palette.isDirect ? newData.palette.getPixel(new RGB(255,0,0)) : 0; 
        int[] lineData = new int[newData.width];
        for (int y = 0; y < newData.height; y++) {
            newData.getPixels(0, y, size, lineData, 0);
            for (int x = 0; x < lineData.length; x++) {
                if (x < padding || x >= padding + original.width || y < padding || y >= padding + original.height) {
                    newData.setPixel(x, y, redPixel);
                    newData.setAlpha(x, y, 0);  
                } else {
                    newData.setPixel(x, y, original.getPixel(x - padding, y - padding));
                    newData.setAlpha(x, y, original.getAlpha(x - padding, y - padding));
                }
            }
        }
        return newData;
    }

    /**
     * Inserts the DPI suffix before the last dot, or appends it when there is no dot.
     */
    private static String makePathWithScale(String path) {
        String scalingFactor = getScaledImageSuffix();
        if (path.contains(".")) {
            String base = path.substring(0, path.lastIndexOf('.'));
            String ext = path.substring(path.lastIndexOf('.'));
            return base + scalingFactor + ext;
        }
        return path + scalingFactor; 
    }

    /**
     * Sizes are logical and become physical pixels before keying the cache on high-DPI displays.
     * Images use Display.getCurrent(), which is non-null only on a UI thread.
     */
    public static org.eclipse.swt.graphics.Image getColorTile(Color color, int width, int height) {
        if (needsScaling()) {
            width = SwtUtils.logical2PhysicalX(width);
            height = SwtUtils.logical2PhysicalY(height);
            
        }
        // The key holds the colour's string form, so each colour and size pair gets its own tile,
        // and a null colour gets a separate transparent one.
        String tileID = "$*//color_tile:" + width + "," + height + "," + color;
        org.eclipse.swt.graphics.Image image = INSTANCE.imageRegistry.get(tileID);
        if (null == image) {
            image = new org.eclipse.swt.graphics.Image(Display.getCurrent(), width, height);
            if (null != color) {
                GC gc = null;
                try {
                    gc = new GC(image);
                    gc.setBackground(color);
                    gc.fillRectangle(0, 0, width, height);
                } finally {
                    if (null != gc) {
                        gc.dispose();
                    }
                }
            } else {
                // Using color == null means transparency, not black!
                ImageData imageData = image.getImageData();
                // A fresh image has one uniform pixel value, so marking the value at (0, 0)
                // transparent makes every pixel transparent. The Image is rebuilt because changing
                // a copy of ImageData does not alter the existing Image.
                imageData.transparentPixel = imageData.getPixel(0, 0);
                image.dispose();
                image = new org.eclipse.swt.graphics.Image(Display.getCurrent(), imageData);
            }
            INSTANCE.imageRegistry.put(tileID, image);
        }
        return image;
    }

    /**
     * 96 DPI counts as scale 1; either axis above it turns on scaled lookups.
     */
    public static boolean needsScaling() {
        return SwtUtils.getDpiX() > 96 || SwtUtils.getDpiY() > 96;
    }


    private static String getScaledImageSuffix() {
        double factor = SwtUtils.getDpiFactorX();
        String ret = "";
        if ((factor < 1.1)) {
            ret = "";
        } else if ((factor < 1.6) && (factor > 1.4)) {
            ret = "@1.5x";
        } else if ((factor < 2.37) && (factor > 1.8)) {
            ret = "@2x";
        } else {
            ret = "@" + String.format("%1.1f", factor) + "x";  
        }
        return ret;
    }

    private static Pair<String, Integer> imageToScale(String path) {
        double factor = SwtUtils.getDpiFactorX();
        if (factor < 1.0) {
            factor = 1.0;
        }
        int scaleSuffix = Double.valueOf(Math.floor(factor)).intValue();
        String baseImage = "";
        Integer scale = 1;
        String baseName;
        String ext;
        if (path.contains(".")) {
            baseName = path.substring(0, path.lastIndexOf('.'));
            ext = path.substring(path.lastIndexOf('.'));
        } else {
            baseName = path;
            ext = "";
        }
        for (int i = scaleSuffix; i > 1; i--) {
            String tryName = baseName + "@" + i + "x" + ext;
            if (isImage(tryName)) {
                baseImage = tryName;
                scale = i;
                break;
            }
        }
        if (baseImage.isEmpty()) {
            baseImage = path;
            scale = 1;
        }
        return new Pair<String, Integer>(baseImage, scale);
    }

    /**
     * Tests whether a resource exists by creating an image from it; null means it could not be
     * loaded.
     */
    private static boolean isImage(String path) {
        return (null != (ImageDescriptor.createFromFile(INSTANCE.getClass(), path).createImage(false)));
    }
}
