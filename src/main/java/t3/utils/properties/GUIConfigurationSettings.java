/*
 * Remembers window sizes, locations, maximized flags and sash weights per component id, under keys
 * formed as the id plus a fixed suffix. Persistent values live in map, which reload fills from a
 * settings file and each save method rewrites in full; temporary sizes and locations live only in
 * tempMap for the life of this object. Points are stored as "x,y" strings and weights as a list
 * string such as "[30, 70]"; every load method falls back to the caller's default when nothing is
 * loaded, the entry is missing or it cannot be parsed. All public methods are synchronized on the
 * instance.
 */
package t3.utils.properties;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Point;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.SettingsReaderWriter;

public class GUIConfigurationSettings {

    /**
     * Null until reload or the first save; load methods then return their defaults.
     */
    private Map<String,Object> map = null;
    /**
     * Never written to disk and never cleared by reload or remove.
     */
    private Map<String,Object> tempMap = new HashMap<>();
    private Path path = null;

    /**
     * Suffixes appended to a component id, so id "main" stores its size under "main_size".
     */
    private static String SIZE_KEY = "_size";
    private static String LOCATION_KEY = "_location";
    private static String WEIGHTS_KEY = "_sash_weights";
    private static String MAXIMIZED_KEY = "_maximized";

    GUIConfigurationSettings() {

    }

    public synchronized void saveMaximized(String id, boolean isMaximized) {
        if (this.map == null) {
            this.map = new HashMap<>();
        }
        // Stored as the strings "true" or "false" rather than as a Boolean.
        this.map.put(id + MAXIMIZED_KEY, isMaximized ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$

        // Without a path, before reload, the change is kept in memory only.
        if(this.path == null) {
            return;
        }

        SettingsReaderWriter.write(this.path, this.map, null);
    }

    /** determine if the component (window, shell, etc.) for the specified id should be maximized or not */
    public synchronized boolean loadMaximized(String id, boolean defaultValue) {
        if(this.map == null) {
            return defaultValue;
        }

        Object value = this.map.get(id + MAXIMIZED_KEY);

        try {
            if(value == null) {
                return defaultValue;
            }
            // Any non-null value other than "true" (ignoring case) parses to false rather than to
            // the default.
            return Boolean.parseBoolean(value.toString());
        }
        catch(Exception ex) {
            Logger.error("Maximized state of " + id + " not found: " + ex + " saved object: " + value); //$NON-NLS-1$ //$NON-NLS-2$
            return defaultValue;
        }
    }

    public synchronized Point loadSize(String id, Point defaultSize) {
        if(this.map == null) {
            return defaultSize;
        }

        Object value = this.map.get(id + SIZE_KEY);

        try {
            if(!(value instanceof String)) {
                return defaultSize;
            }
            Point size = stringToPoint((String)value);
            // A saved size below 100 in either dimension is raised, e.g. "50,700" loads as (100,
            // 700).
            return enforceMinimum(size, 100, 100);
        }
        catch(Exception ex) {
            Logger.error(ex, "size for id: {0} not found. Value was {1}", id, value); //$NON-NLS-1$

            return defaultSize;
        }
    }

    /** save the size for the specified id to disk */
    public synchronized void saveSize(String id, Point size) {
        if (this.map == null) {
            this.map = new HashMap<>();
        }
        this.map.put(id + SIZE_KEY, pointToString(size));

        if(this.path == null) {
            return;
        }

        SettingsReaderWriter.write(this.path, this.map, null);
    }

    /** load the temporary (in-memory) size saved for the specified id */
    @SuppressWarnings("boxing")
    public synchronized Point loadTempSize(String id, Point defaultSize) {
        Object value = this.tempMap.get(id + SIZE_KEY);

        try {
            if(!(value instanceof String)) {
                return defaultSize;
            }
            Point size = stringToPoint((String)value);
            return enforceMinimum(size, 100, 100);
        }
        catch(Exception ex) {
            Logger.error(ex, "size for id: {0} not found. Value was {1}", id, value); //$NON-NLS-1$
            return defaultSize;
        }
    }

    /** save the temporary (in-memory) size for the specified id
     *
     * @param id
     * @param size
     */
    public synchronized void saveTempSize(String id, Point size) {
        this.tempMap.put(id + SIZE_KEY, pointToString(size));
    }

    /** load the location for the specified id saved to disk */
    @SuppressWarnings("boxing")
    public synchronized Point loadLocation(String id, Point defaultLocation) {
        if(this.map == null) {
            return defaultLocation;
        }

        Object value = this.map.get(id + LOCATION_KEY);

        try {
            if(!(value instanceof String)) {
                return defaultLocation;
            }

            // Locations get no minimum, so zero or negative coordinates come back as saved.
            return stringToPoint((String)value);

        }
        catch(Exception ex) {
            Logger.error("location of " + id + " not found: " + ex + " saved object: " + value); //$NON-NLS-1$ //$NON-NLS-2$
            return defaultLocation;
        }
    }

    /** save the location for the specified id to disk */
    public synchronized void saveLocation(String id, Point location) {
        if (this.map == null) {
            this.map = new HashMap<>();
        }
        this.map.put(id + LOCATION_KEY, pointToString(location));

        if(this.path == null) {
            return;
        }

        SettingsReaderWriter.write(this.path, this.map, null);
    }

    /** load the temporary (in-memory) location saved for the specified id */
    @SuppressWarnings("boxing")
    public synchronized Point loadTempLocation(String id, Point defaultLocation) {
        Object value = this.tempMap.get(id + LOCATION_KEY);

        try {
            if(!(value instanceof String)) {
                return defaultLocation;
            }

            return stringToPoint((String)value);

        }
        catch(Exception ex) {
            Logger.error("location of " + id + " not found: " + ex + " saved object: " + value); //$NON-NLS-1$ //$NON-NLS-2$
            return defaultLocation;
        }
    }

    /** save the temporary (in-memory) location for the specified id */
    public synchronized void saveTempLocation(String id, Point location) {
        this.tempMap.put(id + LOCATION_KEY, pointToString(location));
    }

    /** load the weights saved in the settings file for the specified id */
    public synchronized int[] loadWeights(String id, int[] defaultWeights) {
        if (this.map == null) {
            return defaultWeights;
        }

        Object value = this.map.get(id + WEIGHTS_KEY);

        try {
            // A missing entry makes value null and toString throws, which the catch turns into
            // defaultWeights; for "[30, 70]" the brackets are cut off, the parts split on commas
            // and trimmed, giving {30, 70}.
            String str = value.toString();
            String[] parts = str.substring(1, str.length()-1).split(","); //$NON-NLS-1$
            int[] weights = new int[parts.length];
            for(int i=0; i<parts.length; i++) {
                weights[i] = Integer.parseInt(parts[i].trim());
            }
            return weights;
        }
        catch(Exception ex) {
            Logger.error("weights of " + id + " not found: " + ex + " saved object: " + value); //$NON-NLS-1$ //$NON-NLS-2$
            return defaultWeights;
        }
    }

    /** save the sash weights to disk under the specified id */
    public synchronized void saveWeights(String id, int[] weights) {
        if (this.map == null) {
            this.map = new HashMap<>();
        }
        // Boxing into a List lets its toString produce the bracketed, comma-and-space form that
        // loadWeights parses back.
        List<Integer> list = Arrays.stream(weights).boxed().collect(Collectors.toList());
        Logger.debug(list);
        this.map.put(id + WEIGHTS_KEY, list.toString());

        if(this.path == null) {
            return;
        }

        SettingsReaderWriter.write(this.path, this.map, null);
    }

    /**
     * Clears size, location and weights for the id from the persistent map, then writes it; the
     * maximized flag and any temporary values are left in place.
     */
    public synchronized void remove(String id) {
        if (this.map == null) {
            return;
        }
        this.map.remove(id + SIZE_KEY);
        this.map.remove(id + LOCATION_KEY);
        this.map.remove(id + WEIGHTS_KEY);

        SettingsReaderWriter.write(this.path, this.map, null);
    }

    public synchronized void reload() {
        // The path depends on App.getCurrentTool(), and the file's contents replace map entirely,
        // including entries saved before a path was set.
        this.path = App.getPathToolSettings(App.getCurrentTool(), "shell-size-position.settings"); //$NON-NLS-1$
        this.map = SettingsReaderWriter.read(this.path, null);

        Logger.debug(this);
    }

    protected static String pointToString(Point point) {
        return point.x + "," + point.y;
    }

    /**
     * Splits on commas and uses the first two parts; text without a comma or with non-numbers
     * throws, which each caller catches.
     */
    protected static Point stringToPoint(String str) {
        String[] parts = str.split(","); //$NON-NLS-1$
        return new Point(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
    }

    /**
     * Returns a new Point, leaving the argument unchanged.
     */
    protected Point enforceMinimum(Point p, int minWidth, int minHeight) {
        return new Point(Math.max(p.x, minWidth), Math.max(p.y, minHeight));
    }

    /**
     * Lists each persisted entry on its own tab-indented line; reload logs it at debug level.
     */
    @Override
    public String toString() {
        if (this.map == null) {
            return getClass() + " no config loaded"; //$NON-NLS-1$
        }
        StringBuilder out = new StringBuilder(getClass().toString());

        this.map.forEach((k,v)->out.append("\n\t" + k + ": " + v)); //$NON-NLS-1$ //$NON-NLS-2$

        return out.toString();
    }
}
