/*
 * Stores an int button id per string key in a settings file under the current tool's directory,
 * with -1 meaning no stored choice. reload sets the file path and replaces the map with the file's
 * contents; set and remove change the map and then write it back in full. All methods are
 * synchronized on the instance.
 */
package t3.utils.properties;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import t3.utils.App;
import t3.utils.SettingsReaderWriter;

public class DontAskAgainSettings {

    public static final String COPY_COLLECTION = "copy_collections";

    public static final String GRIDFS_ADD_ABS_PATH = "gridfs_add_abs_path";
    public static final String GRIDFS_REPLACE = "gridfs_replace";
    public static final String GRIDFS_CONFIRM_VIEW = "gridfs_confirm_view";
    public static final String CANCEL_WARNING = "cancel_warning";
    public static final String CANCEL_WARNING_INTELLISHELL = "cancel_warning_intellishell";
    public static final String CANCEL_WARNING_MAPREDUCE = "cancel_warning_mapreduce";

    private Map<String, Object> map = null;
    private Path path = null;

    DontAskAgainSettings() {

    }

    /**
     * Returns -1 when nothing is loaded, the key is absent or the value is not an Integer, so
     * contains also treats a stored -1 as absent.
     */
    public synchronized int get(String key) {
        if (this.map == null) {
            return -1;
        }
        Object value = this.map.get(key);
        if(value instanceof Integer) {
            return (Integer)value;
        }
        else {
            return -1;
        }
    }

    public synchronized boolean contains(String key) {
        return get(key) != -1;
    }

    /**
     * Before reload sets a path the value is held in memory only, and reload later replaces the
     * whole map.
     */
    public synchronized void set(String key, int buttonId) {
        if (this.map == null) {
            this.map = new HashMap<>();
        }
        this.map.put(key, buttonId);
        if(this.path == null) {
            return;
        }
        SettingsReaderWriter.write(this.path, this.map, null);
    }

    public synchronized void remove(String key) {
        if (this.map == null) {
            return;
        }
        this.map.remove(key);
        SettingsReaderWriter.write(this.path, this.map, null);
    }

    public synchronized void reload() {
        this.path = App.getPathToolSettings(App.getCurrentTool(), "dont-ask-again.settings"); //$NON-NLS-1$
        this.map = SettingsReaderWriter.read(this.path, null);
    }
}
