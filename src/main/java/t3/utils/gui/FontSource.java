package t3.utils.gui;

import com.google.common.base.Strings;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

import t3.utils.OperatingSystem;
import t3.utils.properties.AppProperties;

/**
 * This class is used for cross-platform font handling.<br>
 */
public class FontSource {

	//--------------------------------------------------------------------------
	// Constants
	//

    /**
     * The base fonts for different systems
     * We rely on font names which will be available on the
     * system of interest.
     */

    private static final Map<FontInstance, FontData[]> DEFAULT_FONT_DATA = initDefaultFontData();
    /**
     * Fonts set by the user; entries here override the defaults in every registry built later.
     */
    private static final Map<FontInstance, FontData[]> FONT_DATA = new EnumMap<FontInstance, FontData[]>(FontInstance.class);

    /** Maps each font instance to a FontRegistry per Display for easy access to fonts from various threads */
    private static final Map<FontInstance, Map<Display, FontRegistry>> FONT_REGISTRIES = initFontRegistries();

	//--------------------------------------------------------------------------
	// Methods
	//
    /**
     * This provides default fonts for all font types we use in the software.
     * If you add a new font, add the defaults here. <br>
     *
     * @return map from FontInstance to FontData
     */
    private static Map<FontInstance, FontData[]> initDefaultFontData() {
        Map<FontInstance, FontData[]> result = new EnumMap<FontInstance, FontData[]>(FontInstance.class);


        // Fixed monospace fonts on Windows and Linux; other systems use the JFace text font, which
        // needs JFace resources ready when this class loads.
        result.put( FontInstance.EDITOR_FONT, OperatingSystem.isWindows() ?
                new FontData[] { new FontData("Consolas", 10, SWT.NORMAL)} :
                OperatingSystem.isLinux() ?
                new FontData[] { new FontData("Monospace", 9, SWT.NORMAL)}:
                JFaceResources.getFont(JFaceResources.TEXT_FONT).getFontData());
        result.put( FontInstance.INLINE_HELP_EXAMPLE_CODE_FONT, OperatingSystem.isWindows() ?
                    new FontData[] { new FontData("Consolas", 10, SWT.NORMAL)} :
           OperatingSystem.isLinux() ?
                    new FontData[] { new FontData("Monospace", 9, SWT.NORMAL)}:
                    JFaceResources.getFont(JFaceResources.TEXT_FONT).getFontData());


        return result;
    }

    /**
     * Initialize the map from font instances to a map from Display to FontRegistry
     *
     * @return A map to fill with FontRegistries
     */
    private static Map<FontInstance, Map<Display, FontRegistry>> initFontRegistries() {
        Map<FontInstance, Map<Display, FontRegistry>> result = new EnumMap<FontInstance, Map<Display, FontRegistry>>(FontInstance.class);
        for(FontInstance fontInstance : FontInstance.values()) {
            result.put(fontInstance, new HashMap<Display, FontRegistry>());
        }
        return result;
    }

    /**
     * Set a font for a specific font instance
     *
     * @param fontInstance to apply the font to
     * @param fontData to apply
     */
    public static void setFont(FontInstance fontInstance, FontData fontData) {
        // Stored first so Displays whose registry does not yet exist pick the font up later in
        // getFont.
        FONT_DATA.put(fontInstance, new FontData[] { fontData });
        if(FONT_REGISTRIES.containsKey(fontInstance)) {
            Map<Display, FontRegistry> dfr = FONT_REGISTRIES.get(fontInstance);
            for(FontRegistry fr : dfr.values()) {
                // Existing registries are updated in place, so fonts already looked up by each
                // Display follow the change.
                fr.put(fontInstance.name(), new FontData[] { fontData });
            }
        }
    }

    /**
     * Provides the current font to use for the specified font instance
     *
     * @param fontInstance The font for which you want to request a font
     * @param display The Display to use for the font
     * @return The Font matching the font instance
     */
    public static Font getFont(FontInstance fontInstance, Display display) {
        Map<Display, FontRegistry> fontRegistries = FONT_REGISTRIES.get(fontInstance);
        FontRegistry fontRegistry;
        // One registry per Display is created lazily and cached, since SWT fonts belong to the
        // Display they were made on.
        if(fontRegistries.containsKey(display)) {
            fontRegistry = fontRegistries.get(display);
        } else {
            fontRegistry = new FontRegistry(display);
            for (Map.Entry<FontInstance, FontData[]> entry : DEFAULT_FONT_DATA.entrySet()) {
                FontInstance fi = entry.getKey();
                // Defaults are put only where no user font exists; the user fonts are then put in
                // the next loop.
                if(!FONT_DATA.containsKey(fi)) {
                    FontData[] fd = entry.getValue();
                    fontRegistry.put(fi.name(), fd);
                }
            }
            for (Map.Entry<FontInstance, FontData[]> entry : FONT_DATA.entrySet()) {
                FontInstance fi = entry.getKey();
                FontData[] fd =entry.getValue();
                fontRegistry.put(fi.name(), fd);
            }
            fontRegistries.put(display, fontRegistry);
        }
        return fontRegistry.get(fontInstance.name());
    }

    public static void initFromProperties() {
        String editorFontName = AppProperties.INSTANCE.getEditorFontName();
        int editorFontStyle = AppProperties.INSTANCE.getEditorFontStyle();
        int editorFontHeight = AppProperties.INSTANCE.getEditorFontHeight();
        // Applies only when a non-blank name and non-negative style and height come from the
        // properties; otherwise the default stays.
        if(!Strings.nullToEmpty(editorFontName).trim().isEmpty() &&
                editorFontStyle >= 0 &&
                editorFontHeight >= 0) {
            setFont(FontInstance.EDITOR_FONT,
                    new FontData(editorFontName, editorFontHeight, editorFontStyle));
        }
    }
}
