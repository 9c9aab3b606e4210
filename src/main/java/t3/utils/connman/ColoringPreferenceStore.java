/*
 * Keeps color preferences per UUID, each store keyed by a sequence of strings, in a shared map
 * that is loaded once from a zip file in the roamed settings folder when the class initializes.
 * getStore hands out stores from that map, and getRGB and getColor resolve a color by trimming ids
 * from the end. Every setColor or copyFrom writes the whole map back through save. Persistence
 * uses XStream with XStreamConverter, which writes a version node, the color map and an optional
 * default color for each store.
 */
package t3.utils.connman;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.gui.ColorSource;

// This is a version of PreferenceStore where the key is a variable number of strings. Caching is implemented
public class ColoringPreferenceStore implements Cloneable, Serializable
{
    /**
     * Written as the first child of each stored store; unmarshal reads past it without checking
     * the number.
     */
    private static final Integer VERSION = 1;
    private static final String COLOR_PREFERENCES_FILE = "color_preferences.dat";
    private static final String ZIP_RECORD_NAME = "3T.colors.properties";

    // For caching
    private static Map<UUID, ColoringPreferenceStore> INSTANCES = load();

    /* When requesting a color, progressive generalization takes place: the last id is dropped
    until a color is found, e.g.
        getColor("nq-dev", "db.coll.find()", "column")
        get("nq-dev", "db.coll.find()")
        get("nq-dev")
        default color
     */

    public static ColoringPreferenceStore getStore(UUID storeID)
    {
        // A store created here for an unknown id reaches disk only with the next save, which any
        // setter on any store triggers.
        ColoringPreferenceStore store = INSTANCES.get(storeID);
        if (store == null) {
            store = new ColoringPreferenceStore();
            INSTANCES.put(storeID, store);
        }
        return store;
    }

    protected static boolean save()
    {
        if (INSTANCES == null) {
            Logger.error("Nothing to save.");
            return false;
        }
        Path path = App.getPathCommonSettingsRoamed(COLOR_PREFERENCES_FILE);
        if (path == null) {
            Logger.error("Unable to save color preferences. Failed to create path.");
            return false;
        }
        // All stores go into a single zip entry as XML; any exception is logged and reported as
        // false.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            out.putNextEntry(new ZipEntry(ZIP_RECORD_NAME));
            XStream xStream = new XStream();
            xStream.autodetectAnnotations(true);
            // This alias must match the one set in load, or stored stores would not be recognized
            // when read back.
            xStream.aliasType("CPS", ColoringPreferenceStore.class);
            activateConverters(xStream);
            xStream.toXML(INSTANCES, out);
        }
        catch (Exception ex) {
            Logger.error(ex, "Unable to save color preferences");
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    protected static Map<UUID, ColoringPreferenceStore> load()
    {
        Path path = App.getPathCommonSettingsRoamed(COLOR_PREFERENCES_FILE);
        if (path == null) {
            Logger.error("Unable to load color properties. Failed to create path.");
            return new HashMap<>();
        }
        // Any exception while opening or reading the file, including its absence, yields an empty
        // map, so the class starts with no stores instead of failing.
        try (ZipFile zip = new ZipFile(path.toFile())) {
            try (InputStream in = zip.getInputStream(zip.getEntry(ZIP_RECORD_NAME))) {
                XStream xStream = new XStream();
                xStream.autodetectAnnotations(true);
                xStream.aliasType("CPS", ColoringPreferenceStore.class);
                activateConverters(xStream);
                // Adds the store, RGB and UUID types to those XStream will instantiate from the
                // stored XML.
                xStream.allowTypes(new Class[] { ColoringPreferenceStore.class, RGB.class, UUID.class });
                return (Map)xStream.fromXML(in);
            }
        } catch (Exception ex) {
            Logger.error(ex,"Unable to load color preferences.");
            return new HashMap<>();
        }
    }

    /**
     * Drops every store whose id is not in idsToKeep; ids are gathered first so the map is not
     * modified while forEach walks it, and nothing is saved here.
     */
    public static void cleanUp(Collection<UUID> idsToKeep)
    {
        List<UUID> forRemoval = new ArrayList<>();
        INSTANCES.forEach((id,_ignored)->{
            if (!idsToKeep.contains(id))
                forRemoval.add(id);
        });
        forRemoval.forEach(INSTANCES::remove);
    }

    /**
     * Separator joining ids into one map key, so ids a and b give the key a:$:b.
     */
    protected static final String JOINSTRING = ":$:";

    /**
     * Returned when no key matches; null means no color at all.
     */
    protected RGB defaultRGB = null;
    protected Map<String,RGB> colorMap = new HashMap<>();

    private ColoringPreferenceStore() { }

    public Color getColor(String... ids)
    {
        return toColor(getRGB(ids));    // lookup scheme, see getRGB
    }

    // The ids are joined into one key, then progressively removed from the end until a color is found.
    public RGB getRGB(String... ids)
    {
        if (ids == null || ids.length == 0)
            return defaultRGB;

        List<String> idList = Arrays.asList(ids);
        String key = String.join(JOINSTRING, idList);
        RGB rgb = colorMap.get(key);
        if (rgb != null)
            return rgb;

        // No exact match: drop the last id and retry
        if (ids.length == 1)
            return defaultRGB;

        // E.g. ids nq-dev, q, column look up nq-dev:$:q:$:column, then nq-dev:$:q, then nq-dev,
        // then fall back to defaultRGB.
        String[] reducedIds = idList.subList(0, ids.length - 1).toArray(new String[ids.length-1]);
        return getRGB(reducedIds);
    }

    public String getRGBString(String... ids)
    {
        RGB rgb = getRGB(ids);
        // Empty string when nothing resolves; otherwise r,g,b, the form toRGB parses back.
        if (rgb == null)
            return "";
        else
            return rgb.red + "," + rgb.green + "," + rgb.blue;
    }

    public void setColor(RGB rgb, String... ids)
    {
        if (ids == null || ids.length == 0) {
            defaultRGB = rgb;
            // Resetting the default also discards every specific color, so all lookups afterwards
            // resolve to the new default.
            colorMap.keySet().removeIf((s)->true);
        }
        else {
            String key = String.join(JOINSTRING, ids);
            // A null color removes only this exact key, letting lookups fall through to more
            // general ids.
            if (rgb == null)
                colorMap.remove(key);
            else
                colorMap.put(key, rgb);
            // Any more specific color below this key is discarded, e.g. setting a, b removes
            // a:$:b:$:c; appending the separator keeps a sibling key such as a:$:bc.
            String removeKey = key+JOINSTRING;
            colorMap.keySet().removeIf(id->id.startsWith(removeKey));
        }
        save();
    }

    public void setColor(Color color, String... ids)
    {
        if (color != null)
            setColor(color.getRGB(), ids);
        else
            setColor((RGB)null, ids);
    }

    public void setColor(String rgbString, String... ids)
    {
        setColor(toRGB(rgbString), ids);
    }

    /**
     * Merges the other store's keys over this one's, keeping keys only this store has, and takes
     * its default color even when that is null.
     */
    public void copyFrom(ColoringPreferenceStore from)
    {
        this.colorMap.putAll(from.colorMap);
        this.defaultRGB = from.defaultRGB;
        save();
    }

    protected static Color toColor(RGB rgb)
    {
        if (rgb != null)
            return ColorSource.getColor(rgb);
        else
            return null;
    }

    protected static RGB toRGB(String rgbString)
    {
        if (rgbString.isEmpty())
            return null;
        try {
            // E.g. " 12, 34 ,56" trims to RGB(12,34,56); "1,2" fails the count check, "300,0,0"
            // fails the range check, and those or non-numeric parts are logged and give null.
            List<Integer> ints = Arrays.asList(rgbString.split(",")).stream()
                    .map(String::trim).map(Integer::new).collect(Collectors.toList());
            if (ints.size() != 3)
                throw new NumberFormatException("Number of arguments is wrong");
            if (ints.stream().anyMatch((n)->(n<0 || n>255)))
                throw new NumberFormatException("Argument out of range");
            return new RGB(ints.get(0), ints.get(1), ints.get(2));
        }
        catch (NumberFormatException ex) {
            Logger.warn(ex, rgbString);
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "ColorPreferenceStore - default: "+defaultRGB+"\n"+colorMap;
    }

    // ---------------------------------------------------------------------------------

    public static void activateConverters(XStream xstream)
    {
        xstream.registerConverter(new XStreamConverter());
    }

    public static class XStreamConverter implements Converter
    {
        @Override
        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context)
        {
            // Children are written as VERSION, colorMap, then defaultRGB only when set; unmarshal
            // relies on VERSION coming first.
            ColoringPreferenceStore store = (ColoringPreferenceStore) o;
            writer.startNode("VERSION");
            writer.setValue(VERSION.toString());
            writer.endNode();

            writer.startNode("colorMap");
            context.convertAnother(store.colorMap);
            writer.endNode();

            if (store.defaultRGB != null) {
                writer.startNode("defaultRGB");
                context.convertAnother(store.defaultRGB);
                writer.endNode();
            }
        }

        @Override @SuppressWarnings("unchecked")
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            // The first child is consumed as VERSION whatever its name; later children are matched
            // by name, unknown ones are skipped, and a missing defaultRGB stays null.
            ColoringPreferenceStore store = new ColoringPreferenceStore();

            // skip the VERSION node
            reader.moveDown();
            reader.getValue();
            reader.moveUp();

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                switch (reader.getNodeName()) {
                    case "colorMap":
                        store.colorMap = (Map)context.convertAnother(store, Map.class);
                        break;
                    case "defaultRGB":
                        store.defaultRGB = (RGB)context.convertAnother(store, RGB.class);
                        break;
                }
                reader.moveUp();
            }
            return store;
        }

        @Override
        public boolean canConvert(Class clazz)
        {
            // Only stores use this converter; the map, RGB and UUID values inside are handed back
            // to XStream through convertAnother.
            return clazz.equals(ColoringPreferenceStore.class);
        }
    }

}
