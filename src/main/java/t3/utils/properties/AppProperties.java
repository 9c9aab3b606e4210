/*
 * Keeps one process-wide set of application settings in the INSTANCE singleton and stores them as
 * an XStream XML map inside a single entry of a zip file under the tool settings path. load
 * records the running class and calls reload. reload reads the zip, deserializes the map and hands
 * it to fillFromMap; any failure, or a flag raised while filling, makes reload write the file back
 * through save and toMap. fillFromMap reads each key only when the stored file version is at least
 * the version that introduced it, so older files keep field defaults for newer settings. toMap
 * writes every key together with FILE_VERSION, so a file saved here passes every version gate on
 * the next reload. Getters and setters change only the in-memory fields; nothing reaches disk
 * until save runs.
 */
package t3.utils.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.OperatingSystem;
import t3.utils.export.ExportFormat;

/**
 * Holds global application properties
 */
@SuppressWarnings({"FieldCanBeLocal", "unchecked", "WeakerAccess"})
public class AppProperties {
    // Set only by generateNewInstallationUUID, so it is true for a run in which an installation ID
    // had to be created; nothing sets it back to false.
    private boolean isFirstTimeAppIsUsed = false;
    // Raised when fillFromMap had to create an installation ID, so that reload saves even after a
    // successful read; nothing resets it, so later reloads on this instance save as well.
    private boolean forcePropertiesSave = false;

    // Key of the oldest file format; fillFromMap checks it only for the value "1.0.0", to decide
    // how checkForUpdates is read.
    private static final String KEY_FILE_VERSION_LEGACY = "VERSION";
    private static final String KEY_FILE_VERSION = "PropertiesFileVersion";
    // toMap writes this under KEY_FILE_VERSION, and fillFromMap compares the stored value against
    // thresholds from 1 up to 24 to decide which keys to read, so a new key needs both a higher
    // number here and a matching gate there.
    private static final Integer FILE_VERSION = 24;

    private static final String KEY_ACCEPTED_EULAS = "acceptedEulaVersions";
    // fillFromMap replaces this field with the deserialized set, so after a load it is whatever
    // Set XStream produced rather than this HashSet.
    private Set<String> acceptedEulaVersions = new HashSet<>();

    private static final String KEY_CHECK_FOR_UPDATES = "checkForUpdates";
    private boolean checkForUpdates = true;

    private static final String KEY_LUUID_ENCODING = "EncodingLUUID";
    // Kept as a plain string; getEncodignLUUID and setEncodingLUUID translate it to and from
    // EncodingLUUID, with "RAWUUID" standing for RAW.
    private String encodingLUUID = "RAWUUID";

    // Set by load; reload and save use it in their error messages, so call load before either of
    // them.
    private Class<?> appClass;

    private static final String KEY_INSTALLATION_UUID = "AnonymousID";
    // Null until fillFromMap reads or creates it; toMap creates one if it is still null or empty,
    // so every saved file carries an ID.
    private String installationUUID = null;


    private static final String KEY_INIT_NUM_DOCS_IN_DOCS_VIEW = "initNumDocsInDocsView";
    private int initNumDocsInDocsView = 50;

    private static final String KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH = "useMegaShellExecutableOnPath";
    // Read only when no shell path source is stored, to map the older boolean setting onto
    // ShellExecutablePath.Source; toMap does not write this key.
    private static final String KEY_MEGA_SHELL_EXECUTABLE_PATH = "megaShellExecutablePath";
    private String megaShellExecutablePath = "";

    private static final String KEY_MEGA_SHELL_LOAD_RESOURCE_FILE = "megaShellLoadResourceFile";
    private boolean megaShellLoadResourceFile = false;

    private static final String KEY_MEGA_SHELL_ENTER_EXECUTES = "megaShellEnterExecutes";
    private boolean megaShellEnterExecutes = true;

    private static final String KEY_DEFAULT_COLLECTION_VIEW = "defCollView";
    private CollectionView defaultCollectionView = CollectionView.TREE_VIEW;

    private static final String KEY_DATE_DISPLAY_TIMEZONE = "dateDisplayTZ";
    private String dateDisplayTimeZone = "UTC";

    private static final String KEY_DATE_DISPLAY_FORMAT = "dateDisplayFormat";
    private DateDisplayFormat dateDisplayFormat = DateDisplayFormat.ISO;

    private static final String KEY_CHECK_FOR_UPDATES_COMMERCIAL = "checkForUpdatesCommercial";
    private boolean checkForUpdatesCommercial = true;

    private static final String KEY_SHOW_PROJECTION_SORT = "showProjectionSort";
    private boolean showProjectionSort = true;

    private static final String KEY_SHOW_TYPE_ICONS_TREE_VIEW = "showTypeIconsTreeView";
    private boolean showTypeIconsTreeView = true;

    private static final String KEY_USE_RICH_WELCOME_PAGE = "useRichContentWelcomePage";
    private boolean useRichContentWelcomePage = true;

    private static final String KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP = "startupWithCM";
    private boolean showConnectionManagerOnStartup = true;

    private static final String KEY_SORT_ORDER = "keysSortOrder";
    private String keysSortOrder = "natural"; // can be "natural" or "alpha"

    private static final String KEY_JSON_VIEW_FORMAT = "jsonViewFormat";
    private String jsonViewFormat = "shell"; // can be "shell", "mongoexport" or "simple"

    private static final String KEY_AUTO_EXPAND_FIRST = "autoExpandFirstDoc";
    private boolean isAutoExpandFirstDoc = false;

    private static final String KEY_SHOW_TYPE_ICONS_TABLE_VIEW = "showTypeIconsTableView";
    private boolean showTypeIconsTableView = true;

    private static final String KEY_ALLOW_MULTIPLE_COLLECTION_TABS = "allowMultipleCollectionTabs";
    private boolean allowMultipleCollectionTabs = true;

    private static final String KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY = "IntelliShellRetainPreviousResultTabs";
    private static final String KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY = "IntelliShellShowRawShellOutput";

    private static final String KEY_MAX_NUMBER_BACK_OPS = "maxNumberBackOps";
    private int maxNumBackOps=5;

    // These three objects stay the same for the whole run; reload asks the last two to reload
    // themselves, while the first is filled and saved through fillFromMap and toMap.
    private final IntelliShellProperties intelliShellProperties = new IntelliShellProperties();
    private final DontAskAgainSettings dontAskAgainSettings = new DontAskAgainSettings();
    private final GUIConfigurationSettings shellSizePositionSettings = new GUIConfigurationSettings();

    //---------------------------------
    private static final String KEY_TASKMONITOR_FILTEROPTIONS = "taskMonitorFilterOps";
    // Holds TaskMonitorOption names (their toString values), not enum constants, and is stored as
    // one string joined with TASKMONITOR_SERIALIZE_SEPARATOR; fillFromMap adds to it without
    // clearing it first.
    private final Set<String> taskMonitorOptions = new HashSet<>();
    private static final String TASKMONITOR_SERIALIZE_SEPARATOR = ";";

    private static final String KEY_TASKMONITOR_AUTOREFRESH_PERIOD = "taskMonitorAutoRefreshPeriod";
    private int taskMonitorAutoRefreshPeriod = 8000;

    private static final String KEY_TASKMONITOR_SLOW_DEF = "taskMonitorSlowDefinition";
    private int taskMonitorSlowDefinition = 3;
    //---------------------------------

    //---------------------------------
    private static final String KEY_EDITOR_FONT_NAME = "editorFontName";
    private String editorFontName;

    private static final String KEY_EDITOR_FONT_STYLE = "editorFontStyle";
    // The value -1 for style and height is kept until a file at version 22 or above supplies a
    // stored value.
    private int editorFontStyle = -1;

    private static final String KEY_EDITOR_FONT_HEIGHT = "editorFontHeight";
    private int editorFontHeight = -1;
    //---------------------------------

   /**
    *  List of unchecked import sources - everything else is checked
    */
    private static final String KEY_DISABLED_IMPORT_SOURCES = "uncheckedImportSources";
    // A source counts as enabled unless its name is in this set; the set is stored as one
    // comma-joined string, so names must not contain a comma or reload would split them.
    private Set<String> disabledImportSources = new HashSet<>();

    /**
     * Where the shell executable path is taken from
     */
    private static final String KEY_SHELL_EXECUTABLE_PATH_SOURCE = "shellExecutablePathSource";
    // Evaluated when INSTANCE is built: BUNDLED when the bundled shell applies, otherwise ON_PATH;
    // fillFromMap may replace it from the stored file.
    private ShellExecutablePath.Source shellExecutablePathSource =
            ShellExecutablePath.isBundledApplicable() ? ShellExecutablePath.Source.BUNDLED : ShellExecutablePath.Source.ON_PATH;

    //---------------------------------
    private static final String KEY_SERVER_STATUS_CHARTS_PERIOD_MILLIS = "serverStatusPeriodMillis";
    // Stays 0 unless a version-24 file supplies it or setServerStatusProperties is called.
    private int serverStatusPeriodMillis;

    private static final String KEY_SERVER_STATUS_CHARTS_SELECTED_CHARTS = "serverStatusSelectedCharts";
    private final Set<Integer> serverStatusSelectedCharts = new HashSet<>();
    //---------------------------------

    private static final String KEY_SHOW_DB_IN_COLLECTIONS_TAB = "showDbInCollectionsTab";
    private boolean showDbInCollectionTabs;

    // Private so that INSTANCE is the only instance and every caller shares its state.
    private AppProperties() {
    }

    // Built during class initialization with field defaults only; nothing is read from disk until
    // load is called.
    public final static AppProperties INSTANCE = new AppProperties();

    /**
     * Fill this instance's properties from the XStream deserialized map generated by {@link #toMap()}
     * @param map The map containing the information
     * @return Did load the properties?
     */
    private boolean fillFromMap(Map<String, Object> map) {

        // The accepted EULA set is the one key every format must carry; if the check reports it
        // missing, the method returns false before touching any field and reload falls back to
        // saving the current values.
        Set<String> missingFields = FieldChecker.getMissingFields(Sets.newHashSet(KEY_ACCEPTED_EULAS), map);
        if (!missingFields.isEmpty()) {
            Logger.error("App properties has missing fields: " + missingFields);
            return false;
        }

        // For the legacy string "1.0.0" the update flag is set to true without reading the map;
        // any other legacy string reads it from KEY_CHECK_FOR_UPDATES.
        if (map.containsKey(KEY_FILE_VERSION_LEGACY)) {
            String fileVersion = (String) map.get(KEY_FILE_VERSION_LEGACY);
            if (fileVersion.equals("1.0.0")) {
                checkForUpdates = true;
            }
            else {
                checkForUpdates = (boolean) map.get(KEY_CHECK_FOR_UPDATES);
            }
        }

        acceptedEulaVersions = (Set<String>) map.get(KEY_ACCEPTED_EULAS);

        // A file without KEY_FILE_VERSION counts as version 0, so every gate below is skipped. For
        // example, a version-5 file reads the time zone and date format but fails the version-6
        // test and copies checkForUpdates into checkForUpdatesCommercial.
        int fileVersion = 0;
        if (map.containsKey(KEY_FILE_VERSION)) {
            fileVersion = (Integer) map.get(KEY_FILE_VERSION);
        }
        if (fileVersion >= 1) {
            // These casts have no try, so a missing key (unboxing null) or a value of another type
            // throws; reload's catch handles it, fields set before the failure keep their new
            // values, and the finally block saves them.
            checkForUpdates = (boolean) map.get(KEY_CHECK_FOR_UPDATES);
            encodingLUUID = (String) map.get(KEY_LUUID_ENCODING);
            // Set to true whatever the file says; from version 7 a stored value may override it.
            showProjectionSort =  true;
        }
        // Without a stored ID a fresh one is generated, and forcePropertiesSave makes reload write
        // it out at once; generating it also marks this run as first use for isFirstTime.
        if (fileVersion >= 2) {
            Object uuid = map.get(KEY_INSTALLATION_UUID);
            if (null != uuid) {
                installationUUID = (String) uuid;
            }
            else {
                generateNewInstallationUUID();
                forcePropertiesSave = true;
            }
        }
        else {
            generateNewInstallationUUID();
            forcePropertiesSave = true;
        }
        if (fileVersion >= 3) {
            if (map.containsKey(KEY_INIT_NUM_DOCS_IN_DOCS_VIEW)) {
                initNumDocsInDocsView = (Integer) map.get(KEY_INIT_NUM_DOCS_IN_DOCS_VIEW);
            }
            else {
                initNumDocsInDocsView = 50;
            }
        }
        if (fileVersion >= 4) {
            if (map.containsKey(KEY_MEGA_SHELL_EXECUTABLE_PATH)) {
                // nullToEmpty then trim turns a stored null into an empty string and strips
                // surrounding spaces.
                megaShellExecutablePath = Strings.nullToEmpty((String) map.get(KEY_MEGA_SHELL_EXECUTABLE_PATH)).trim();
            }
            else {
                megaShellExecutablePath = "";
            }
            if (map.containsKey(KEY_MEGA_SHELL_LOAD_RESOURCE_FILE)) {
                megaShellLoadResourceFile = (Boolean) map.get(KEY_MEGA_SHELL_LOAD_RESOURCE_FILE);
            }
            else {
                // A version-4-or-later file missing this key gets true, unlike the field default
                // of false.
                megaShellLoadResourceFile = true;
            }
            if (map.containsKey(KEY_MEGA_SHELL_ENTER_EXECUTES)) {
                megaShellEnterExecutes = (Boolean) map.get(KEY_MEGA_SHELL_ENTER_EXECUTES);
            }
            else {
                megaShellEnterExecutes = true;
            }
            if (map.containsKey(KEY_DEFAULT_COLLECTION_VIEW)) {
                Object asObject = map.get(KEY_DEFAULT_COLLECTION_VIEW);
                // A non-string value leaves the current view unchanged, while an unknown string
                // maps to TREE_VIEW inside fromPropertiesString.
                if (asObject instanceof String) {
                    defaultCollectionView = CollectionView.fromPropertiesString((String) asObject);
                }
            }
            else {
                defaultCollectionView = CollectionView.TREE_VIEW;
            }
        }

        if (fileVersion >= 5) {
            // instanceof is false for null, so a missing or non-string value keeps the current
            // setting.
            if (map.get(KEY_DATE_DISPLAY_TIMEZONE) instanceof String) {
                dateDisplayTimeZone = (String) map.get(KEY_DATE_DISPLAY_TIMEZONE);
            }

            if (map.get(KEY_DATE_DISPLAY_FORMAT) instanceof String) {
                dateDisplayFormat = DateDisplayFormat.fromString((String) map.get(KEY_DATE_DISPLAY_FORMAT));
            }
        }

        if (fileVersion >= 6) {
            // Files at version 6 or above must carry this key; older files copy checkForUpdates,
            // which by this point holds the value read above.
            checkForUpdatesCommercial = (boolean) map.get(KEY_CHECK_FOR_UPDATES_COMMERCIAL);

        }
        else {
            checkForUpdatesCommercial = checkForUpdates;
        }

        // From here on each key is checked with containsKey first, so a missing key keeps the
        // current value instead of throwing.
        if (fileVersion >= 7) {
            if (map.containsKey(KEY_SHOW_PROJECTION_SORT)) {
                showProjectionSort = (boolean) map.get(KEY_SHOW_PROJECTION_SORT);
            }
            if (map.containsKey(KEY_SHOW_TYPE_ICONS_TREE_VIEW)) {
                showTypeIconsTreeView = (boolean) map.get(KEY_SHOW_TYPE_ICONS_TREE_VIEW);
            }
        }
        if (fileVersion >= 9) {
            if (map.containsKey(KEY_USE_RICH_WELCOME_PAGE)) {
                useRichContentWelcomePage = (boolean)map.get(KEY_USE_RICH_WELCOME_PAGE);
            }
            if (map.containsKey(KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP)) {
                showConnectionManagerOnStartup = (boolean)map.get(KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP);
            }
        }

        if (fileVersion >= 11) {
            if (map.containsKey(KEY_SORT_ORDER)) {
                // Any string is accepted here; isKeysSortOrderAlpha treats everything except
                // "alpha" as natural order.
                keysSortOrder = (String)map.get(KEY_SORT_ORDER);
            }
        }
        if(fileVersion >= 12) {
            if (map.containsKey(KEY_JSON_VIEW_FORMAT)) {
                jsonViewFormat = (String)map.get(KEY_JSON_VIEW_FORMAT);
            }
        }

        if(fileVersion >= 13) {
            if (map.containsKey(KEY_AUTO_EXPAND_FIRST)) {
                isAutoExpandFirstDoc = (boolean)map.get(KEY_AUTO_EXPAND_FIRST);
            }
        }
        if(fileVersion >= 14) {
            if (map.containsKey(KEY_SHOW_TYPE_ICONS_TABLE_VIEW)) {
                showTypeIconsTableView = (boolean)map.get(KEY_SHOW_TYPE_ICONS_TABLE_VIEW);
            }

            if (map.containsKey(KEY_ALLOW_MULTIPLE_COLLECTION_TABS)) {
                allowMultipleCollectionTabs = (boolean)map.get(KEY_ALLOW_MULTIPLE_COLLECTION_TABS);
            }
        }
        if(fileVersion >= 15) {
            if(map.containsKey(KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY)) {
                intelliShellProperties.setRetainPreviousResultTabs((boolean)map.get(KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY), false);
            }

            if(map.containsKey(KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY)) {
                intelliShellProperties.setShowRawShellOutput((boolean)map.get(KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY), false);
            }
        }

        if(fileVersion >= 17) {
            if(map.containsKey(KEY_MAX_NUMBER_BACK_OPS)) {
                try {
                    // Casting an Object to int unboxes it as an Integer; a value of any other type
                    // throws ClassCastException, which is caught so the default of 5 is kept.
                    maxNumBackOps = (int)map.get(KEY_MAX_NUMBER_BACK_OPS);
                }
                catch(Exception e) {
                    //keep the default value
                }
            }
        }

        // Stays true unless a stored option string is parsed without throwing; in that case the
        // defaults below are skipped even if none of its names was recognized.
        boolean setDefaultTaskMonitorOptions=true;
        if(fileVersion >= 18) {
            if(map.containsKey(KEY_TASKMONITOR_FILTEROPTIONS)) {
                try {
                    String temp = (String) map.get(KEY_TASKMONITOR_FILTEROPTIONS);
                    // For example "insert;query" splits into two names, each looked up with
                    // TaskMonitorOption.fromString; unknown names are logged and left out.
                    for (String optString : temp.split(TASKMONITOR_SERIALIZE_SEPARATOR)) {
                        TaskMonitorOption option = TaskMonitorOption.fromString(optString);
                        if(option!=null) {
                            taskMonitorOptions.add(option.name);
                        }
                        else {
                            Logger.error("AppProperties.fillFromMap(): unknown option " + optString);
                        }
                    }
                    setDefaultTaskMonitorOptions = false;
                }
                catch(Exception e) {
                    //in case of string splitting error will use default assignment below
                }
            }
        }
        // The defaults select every option except OP_SLOW and OP_ALL.
        if(setDefaultTaskMonitorOptions) {
            taskMonitorSetOption(TaskMonitorOption.OP_NONE);
            taskMonitorSetOption(TaskMonitorOption.OP_INSERT);
            taskMonitorSetOption(TaskMonitorOption.OP_UPDATE);
            taskMonitorSetOption(TaskMonitorOption.OP_QUERY);
            taskMonitorSetOption(TaskMonitorOption.OP_GETMORE);
            taskMonitorSetOption(TaskMonitorOption.OP_REMOVE);
            taskMonitorSetOption(TaskMonitorOption.OP_KILLCURSORS);
        }

        if(fileVersion >=19)
        {
            if(map.containsKey(KEY_TASKMONITOR_AUTOREFRESH_PERIOD)) {
                try {
                    // Same pattern as the back-ops count: a missing key is skipped and a
                    // non-integer value is caught, keeping the field initializer's value.
                    taskMonitorAutoRefreshPeriod = (int) map.get(KEY_TASKMONITOR_AUTOREFRESH_PERIOD);
                }
                catch(Exception e)
                {
                    //use default init value
                }
            }
        }

        if(fileVersion >=20)
        {
            if(map.containsKey(KEY_TASKMONITOR_SLOW_DEF)) {
                try {
                    taskMonitorSlowDefinition = (int) map.get(KEY_TASKMONITOR_SLOW_DEF);
                }
                catch(Exception e)
                {
                    //use default init value
                }
            }
        }

        // Each font value has its own try, so one bad entry does not stop the other two from
        // loading.
        if(fileVersion >= 22) {
            if(map.containsKey(KEY_EDITOR_FONT_NAME))
                try{ editorFontName = (String)map.get(KEY_EDITOR_FONT_NAME);} catch (Exception e){}

            if(map.containsKey(KEY_EDITOR_FONT_STYLE))
                try{ editorFontStyle = (int)map.get(KEY_EDITOR_FONT_STYLE);} catch (Exception e){}

            if(map.containsKey(KEY_EDITOR_FONT_HEIGHT))
                try{ editorFontHeight = (int)map.get(KEY_EDITOR_FONT_HEIGHT);} catch (Exception e){}
        }

        if (fileVersion >= 23) {
            if (map.containsKey(KEY_DISABLED_IMPORT_SOURCES)) {
                try {
                    String stored = (String) map.get(KEY_DISABLED_IMPORT_SOURCES);
                    // Adds to the current set without clearing it; for example a stored "a,b" adds
                    // the names a and b.
                    Arrays.asList(stored.split(",")).forEach(disabledImportSources::add);
                    Logger.debug("Unchecked import sources: " + disabledImportSources);
                }
                catch (Exception ignored) {}
            }
        }

        // Not gated by file version: a stored source name is looked up with valueOf, and a name
        // that is not a Source constant throws there and keeps the current value.
        if (map.containsKey(KEY_SHELL_EXECUTABLE_PATH_SOURCE)) {
            try {
                shellExecutablePathSource = ShellExecutablePath.Source.valueOf((String) map.get(KEY_SHELL_EXECUTABLE_PATH_SOURCE));
            } catch (Exception ignored) {}
        }
        else {
            // No stored source: derive it from the bundled shell or the older on-path setting
            if (ShellExecutablePath.isBundledApplicable()) {
                shellExecutablePathSource = ShellExecutablePath.Source.BUNDLED;
            }
            else {
                // Maps the older boolean onto a source: true gives ON_PATH and false gives
                // USER_SPECIFIED, while a non-boolean or null value lands in the catch and gives
                // ON_PATH.
                if (map.containsKey(KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH)) {
                    try {
                        boolean useMegaShellExecutableOnPath = (Boolean) map.get(KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH);
                        shellExecutablePathSource = useMegaShellExecutableOnPath ? ShellExecutablePath.Source.ON_PATH : ShellExecutablePath.Source.USER_SPECIFIED;
                    }
                    catch (Exception e) {
                        shellExecutablePathSource = ShellExecutablePath.Source.ON_PATH;
                    }
                }
                else {
                    shellExecutablePathSource = ShellExecutablePath.Source.ON_PATH;
                }
            }
        }

        if (fileVersion >= 24) {
            if (map.containsKey(KEY_SHOW_DB_IN_COLLECTIONS_TAB)) {
                showDbInCollectionTabs = (boolean)map.get(KEY_SHOW_DB_IN_COLLECTIONS_TAB);
            }

            // The period is cast first, so if it is missing the chart set is left untouched too;
            // the stored set replaces the current selection rather than adding to it.
            try {
                serverStatusPeriodMillis = (int) map.get(KEY_SERVER_STATUS_CHARTS_PERIOD_MILLIS);
                serverStatusSelectedCharts.clear();
                serverStatusSelectedCharts.addAll((Set<Integer>) map.get(KEY_SERVER_STATUS_CHARTS_SELECTED_CHARTS));
            }
            catch (Exception ignored) {}
        }

        // Reached even when single values above were skipped, so true only means the required key
        // was present and no unguarded cast failed.
        return true;
    }

    /**
     * Generate a new installation UUID
     */
    private void generateNewInstallationUUID() {
        // UUID.randomUUID gives a random type-4 ID; whether called from fillFromMap or toMap, any
        // new ID marks the run as first use.
        installationUUID = UUID.randomUUID().toString();
        isFirstTimeAppIsUsed = true;
    }

    /**
     * Is this the first time a user is using the application?
     * @return Yes or no?
     */
    public boolean isFirstTime() {
        // True once an ID had to be generated during this run, so read it after load has finished.
        return isFirstTimeAppIsUsed;
    }

    /**
     * @return This instance's properties as a map to be used in conjunction with XStream for serialization
     */
    private Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the XML lists keys in the order they are put
        // below.
        Map<String, Object> result = new LinkedHashMap<>();

        result.put(KEY_FILE_VERSION, FILE_VERSION);
        result.put(KEY_CHECK_FOR_UPDATES, checkForUpdates);
        result.put(KEY_ACCEPTED_EULAS, acceptedEulaVersions);
        result.put(KEY_LUUID_ENCODING, encodingLUUID);
        // Covers a save with no ID yet, such as a first run with no file: reload fails, save calls
        // this, a new ID is stored and isFirstTime turns true.
        if (Strings.isNullOrEmpty(installationUUID)) {
            generateNewInstallationUUID();
        }
        result.put(KEY_INSTALLATION_UUID, installationUUID);
        result.put(KEY_INIT_NUM_DOCS_IN_DOCS_VIEW, initNumDocsInDocsView);
        result.put(KEY_SHOW_PROJECTION_SORT, showProjectionSort);
        result.put(KEY_SHOW_TYPE_ICONS_TREE_VIEW, showTypeIconsTreeView);
        result.put(KEY_MEGA_SHELL_EXECUTABLE_PATH, megaShellExecutablePath);
        result.put(KEY_MEGA_SHELL_LOAD_RESOURCE_FILE, megaShellLoadResourceFile);
        result.put(KEY_MEGA_SHELL_ENTER_EXECUTES, megaShellEnterExecutes);
        // Enums are written through their own string forms so fillFromMap can read them back with
        // fromPropertiesString and DateDisplayFormat.fromString.
        result.put(KEY_DEFAULT_COLLECTION_VIEW, defaultCollectionView.toPropertiesString());
        result.put(KEY_DATE_DISPLAY_TIMEZONE, dateDisplayTimeZone);
        result.put(KEY_DATE_DISPLAY_FORMAT, dateDisplayFormat.toString());
        result.put(KEY_CHECK_FOR_UPDATES_COMMERCIAL, checkForUpdatesCommercial);
        result.put(KEY_USE_RICH_WELCOME_PAGE, useRichContentWelcomePage);
        result.put(KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP, showConnectionManagerOnStartup);
        result.put(KEY_SORT_ORDER, keysSortOrder);
        result.put(KEY_JSON_VIEW_FORMAT, jsonViewFormat);
        result.put(KEY_AUTO_EXPAND_FIRST, isAutoExpandFirstDoc);
        result.put(KEY_SHOW_TYPE_ICONS_TABLE_VIEW, showTypeIconsTableView);
        result.put(KEY_ALLOW_MULTIPLE_COLLECTION_TABS, allowMultipleCollectionTabs);
        result.put(KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY, intelliShellProperties.getRetainPreviousResultTabs());
        result.put(KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY, intelliShellProperties.getShowRawShellOutput());
        result.put(KEY_MAX_NUMBER_BACK_OPS, maxNumBackOps);
        // Options are joined, for example, as "none;insert"; HashSet iteration order is
        // unspecified, so the joined order can differ between saves.
        result.put(KEY_TASKMONITOR_FILTEROPTIONS, String.join(TASKMONITOR_SERIALIZE_SEPARATOR, taskMonitorOptions));
        result.put(KEY_TASKMONITOR_AUTOREFRESH_PERIOD, taskMonitorAutoRefreshPeriod);
        result.put(KEY_TASKMONITOR_SLOW_DEF, taskMonitorSlowDefinition);
        result.put(KEY_EDITOR_FONT_NAME, editorFontName);
        result.put(KEY_EDITOR_FONT_STYLE, editorFontStyle);
        result.put(KEY_EDITOR_FONT_HEIGHT, editorFontHeight);
        result.put(KEY_DISABLED_IMPORT_SOURCES, String.join(",", disabledImportSources));
        result.put(KEY_SHELL_EXECUTABLE_PATH_SOURCE, shellExecutablePathSource.toString());
        // The Set<Integer> itself goes into the map, and fillFromMap casts the deserialized value
        // back to a Set.
        result.put(KEY_SERVER_STATUS_CHARTS_SELECTED_CHARTS, serverStatusSelectedCharts);
        result.put(KEY_SERVER_STATUS_CHARTS_PERIOD_MILLIS, serverStatusPeriodMillis);
        result.put(KEY_SHOW_DB_IN_COLLECTIONS_TAB, showDbInCollectionTabs);

        return result;
    }

    /**
     * Load properties from the archive and create it if it does not currently exist
     * @param appClass The class from which the calling app is running
     * @return Was it able to load?
     */
    public boolean load(Class<?> appClass) {
        // Stored before anything else because reload and save use it in their log messages.
        this.appClass = appClass;

        // the connection manager is not shown on startup for this app on Windows or macOS
        if(appClass.getName().equals("t3.dataman.mongodb.app.AppRunner") && (OperatingSystem.isWindows() || OperatingSystem.isMac())) {
            showConnectionManagerOnStartup = false;
        }


        return reload();
    }

    /**
     * Reload the instances properties from disk
     * @return Can it be read properly?
     */
    public boolean reload() {
        // Flow: resolve the path, read the zip entry, fill from the map; a failure at any step, or
        // a raised forcePropertiesSave, leads to save, whose result becomes the return value.
        boolean success = false;
        Path path = App.getPathToolSettings("properties.dat");
        // Returning here comes before the try, so the finally block does not run: nothing is saved
        // and the two nested settings objects are not reloaded.
        if (path == null) {
            Logger.error("Unable to load properties for '" + appClass.getCanonicalName() + "'. Failed to create path.");
            return false;
        }
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // The entry name must match the one save writes; a missing file or entry ends in the
            // catch with success still false.
            ZipEntry entry = zip.getEntry("3T." + App.getInternalAppName() + ".properties");
            try (InputStream in = zip.getInputStream(entry)) {
                // A root object that is not a Map throws ClassCastException on this cast and is
                // caught below.
                Map<String, Object> map = (Map<String, Object>) new XStream().fromXML(in);
                success = fillFromMap(map);
            }
        }
        catch (Exception e) {
            Logger.error(e, "Unable to load properties for '" + appClass.getCanonicalName() + "'.");
        }
        finally {
            // Saving after a failed read recreates the file from the in-memory values, which is
            // how a first run creates it; if that save succeeds the method returns true even
            // though nothing was read.
            if ((false == success) || (true == forcePropertiesSave)) {
                Logger.debug("Saving properties");
                success = save();
            }
        }
        // Runs on every path past the null-path check, whether or not this file was read.
        dontAskAgainSettings.reload();
        shellSizePositionSettings.reload();
        return success;
    }

    public boolean save() {
        Path path = App.getPathToolSettings("properties.dat");
        if (path == null) {
            Logger.error("Unable to save properties for '" + appClass.getCanonicalName() + "'. Failed to create path.");
            return false;
        }
        // Files.newOutputStream truncates an existing file, and closing the ZipOutputStream closes
        // the entry and writes the zip directory, so the file ends up holding this single entry.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            ZipEntry entry = new ZipEntry("3T." + App.getInternalAppName() + ".properties");
            out.putNextEntry(entry);
            // toMap may create an installation ID, so saving can turn isFirstTime true.
            Map<String, Object> map = toMap();
            XStream xStream = new XStream();
            xStream.toXML(map, out);
            return true;
        }
        catch (Exception e) {
            Logger.error(e, "Unable to save properties for '" + appClass.getCanonicalName() + "'.");
            return false;
        }
    }

    // Gives each constant a display name; the stored form lives separately in encodingLUUID, so
    // renaming a constant changes no saved file as long as the two switches below are kept in
    // step.
    public enum EncodingLUUID{
        CSUUID, JUUID, PYUUID, RAW;

        public String toString() {
            String result;
            switch (this) {
                case CSUUID:
                    result = "Legacy .NET/C# Encoding";
                    break;
                case JUUID:
                    result = "Legacy Java Encoding";
                    break;
                case PYUUID:
                    result = "Legacy Python Encoding";
                    break;
                case RAW:
                    result = "No Encoding / Raw Data";
                    break;
                // Only reached if a constant without its own case is added; it then logs a warning
                // and yields an empty label.
                default:
                    result = "";
                    Logger.warn("Reached unexpected code path. toString not defined for {0}", this);
                    break;
            }
            return result;
        }

        /**
         * Shorter labels for each constant; RAW and any constant without its own case both give
         * "LUUID".
         */
        public String toShortString() {
            String result;
            switch (this) {
                case CSUUID:
                    result = ".NET UUID";
                    break;
                case JUUID:
                    result = "Java UUID";
                    break;
                case PYUUID:
                    result = "Python UUID";
                    break;
                case RAW:
                    result = "LUUID";
                    break;
                default:
                    result = "LUUID";
                    Logger.warn("Reached unexpected code path. toString not defined for {0}", this);
                    break;
            }
            return result;
        }

    }

    // Adding a name twice changes nothing, and enabling a name that was never disabled also
    // changes nothing.
    public void disableImportSource(String sourceName) {
        disabledImportSources.add(sourceName);
    }

    public boolean isImportSourceEnabled(String sourceName) {
        return !disabledImportSources.contains(sourceName);
    }

    public void enableImportSource(String sourceName) {
        disabledImportSources.remove(sourceName);
    }

    public int getTaskMonitorSlowDefinition()
    {
        return taskMonitorSlowDefinition;
    }

    // Pairs with getTaskMonitorSlowDefinition despite its different name; only the in-memory value
    // changes until save runs.
    public void setKeyTaskmonitorSlowDefinition(int secs)
    {
        taskMonitorSlowDefinition=secs;
    }

    public int getTaskMonitorAutoRefreshPeriod()
    {
        return taskMonitorAutoRefreshPeriod;
    }

    public void setTaskMonitorAutoRefreshPeriod(int milli)
    {
        taskMonitorAutoRefreshPeriod=milli;
    }

    // Options are matched by their name string, so a set loaded from disk and one filled through
    // these methods compare alike.
    public boolean taskMonitorOptionIsSet(TaskMonitorOption option)
    {
        return taskMonitorOptions.contains(option.toString());
    }
    public void taskMonitorSetOption(TaskMonitorOption option)
    {
        taskMonitorOptions.add(option.toString());
    }

    public void taskMonitorUnsetOption(TaskMonitorOption option)
    {
        taskMonitorOptions.remove(option.toString());
    }

    // Flips membership: toggling OP_SLOW twice, for example, leaves the set as it was.
    public void taskMonitorToggleOption(TaskMonitorOption option)
    {
        if(taskMonitorOptions.contains(option.toString()))
        {
            taskMonitorOptions.remove(option.toString());
        }
        else
        {
            taskMonitorOptions.add(option.toString());
        }
    }


    // Exact string match against every version accepted so far, including those loaded from disk.
    public boolean hasAcceptedEula(String version) {
        return acceptedEulaVersions.contains(version);
    }

    // Returns the live set, so changes made through it are what the next save writes.
    Set<String> getAcceptedEulaVersions() {
        return acceptedEulaVersions;
    }

    public void acceptEula(String version) {
        acceptedEulaVersions.add(version);
    }

    // Returns checkForUpdates, the flag stored under KEY_CHECK_FOR_UPDATES; getCheckForUpdates
    // further down returns the separate commercial flag.
    public boolean getNotifyAboutUpdates() {
        return checkForUpdates;
    }

    public void setNotifyAboutUpdates(boolean value) {
        checkForUpdates = value;
    }

    public String getInstallationUUID() {
        return installationUUID;
    }

    // Null, "RAWUUID" and any unknown string all give RAW.
    public EncodingLUUID getEncodignLUUID() {
        if(null == encodingLUUID) {
            return EncodingLUUID.RAW;
        }
        switch(encodingLUUID) {
            case "CSUUID":
                return EncodingLUUID.CSUUID;
            case "JUUID":
                return EncodingLUUID.JUUID;
            case "PYUUID":
                return EncodingLUUID.PYUUID;
            case "RAWUUID":
                return EncodingLUUID.RAW;

            default:
                return EncodingLUUID.RAW;
        }
    }

    // Inverse of getEncodignLUUID; encoding must not be null, since a switch on a null enum throws
    // NullPointerException.
    public void setEncodingLUUID(EncodingLUUID encoding) {
        switch (encoding) {
            case CSUUID:
                encodingLUUID = "CSUUID";
                break;
            case JUUID:
                encodingLUUID = "JUUID";
                break;
            case PYUUID:
                encodingLUUID = "PYUUID";
                break;
            case RAW:
                encodingLUUID = "RAWUUID";
                break;
        }
    }

    // Copies the given charts into the existing set, so later changes to selectedCharts do not
    // reach this object.
    public void setServerStatusProperties(int periodMillis, Set<Integer> selectedCharts) {
        this.serverStatusPeriodMillis = periodMillis;
        this.serverStatusSelectedCharts.clear();
        this.serverStatusSelectedCharts.addAll(selectedCharts);
    }

    public int getServerStatusPeriodMillis() {
        return serverStatusPeriodMillis;
    }

    // Returns the live set; changes made through it are what the next save writes.
    public Set<Integer> getServerStatusSelectedCharts() {
        return serverStatusSelectedCharts;
    }

    public boolean isShowDbInCollectionTabs() {
        return showDbInCollectionTabs;
    }

    public void setShowDbInCollectionTabs(boolean showDbInCollectionTabs) {
        this.showDbInCollectionTabs = showDbInCollectionTabs;
    }

    public enum CollectionView {
        TREE_VIEW,
        TABLE_VIEW,
        JSON_VIEW;

        /**
         * Lower-case names used in the file; fromPropertiesString maps them back and turns any
         * unknown string into TREE_VIEW.
         */
        protected String toPropertiesString() {
            switch(this) {
                case TREE_VIEW: return "tree_view";
                case TABLE_VIEW: return "table_view";
                case JSON_VIEW: return "json_view";
                default: return "tree_view";
            }
        }
        /**
         * view must not be null, since a switch on a null string throws NullPointerException;
         * fillFromMap only passes values it has checked are strings.
         */
        protected static CollectionView fromPropertiesString(String view) {
            switch (view) {
                case "tree_view": return CollectionView.TREE_VIEW;
                case "table_view": return CollectionView.TABLE_VIEW;
                case "json_view": return CollectionView.JSON_VIEW;
                default: return CollectionView.TREE_VIEW;
            }
        }
    }

    public CollectionView getDefaultCollectionView() {
        return defaultCollectionView;
    }

    public void setDefaultCollectionView(CollectionView defaultCollectionView) {
        this.defaultCollectionView = defaultCollectionView;
    }

    public int getInitNumDocsInDocsView() {
        return initNumDocsInDocsView;
    }

    public void setInitNumDocsInDocsView(int initNumDocsInDocsView) {
        this.initNumDocsInDocsView = initNumDocsInDocsView;
    }

    public String getMegaShellExecutablePath() {
        return megaShellExecutablePath;
    }

    // Values loaded from the file are trimmed, but this setter stores the string exactly as given.
    public void setMegaShellExecutablePath(String megaShellExecutablePath) {
        this.megaShellExecutablePath = megaShellExecutablePath;
    }

    public boolean getMegaShellLoadResourceFile() {
        return megaShellLoadResourceFile;
    }

    public void setMegaShellLoadResourceFile(boolean megaShellLoadResourceFile) {
        this.megaShellLoadResourceFile = megaShellLoadResourceFile;
    }

    public String getDateDisplayTimeZone() {
        return dateDisplayTimeZone;
    }

    public void setDateDisplayTimeZone(String dateDisplayTimeZone) {
        this.dateDisplayTimeZone = dateDisplayTimeZone;
    }

    public DateDisplayFormat getDateDisplayFormat() {
        return dateDisplayFormat;
    }

    public void setDateDisplayFormat(DateDisplayFormat dateDisplayFormat) {
        this.dateDisplayFormat = dateDisplayFormat;
    }

    // This getter and its setter use checkForUpdatesCommercial, not checkForUpdates.
    public boolean getCheckForUpdates() {
        return checkForUpdatesCommercial;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        this.checkForUpdatesCommercial = checkForUpdates;
    }

    public boolean isShowProjectionSort() {
        return showProjectionSort;
    }

    public void setShowProjectionSort(boolean showProjectionSort) {
        this.showProjectionSort = showProjectionSort;
    }

    public boolean isShowTypeIconsTreeView() {
        return showTypeIconsTreeView;
    }

    public void setShowTypeIconsTreeView(boolean showTypeIconsTreeView) {
        this.showTypeIconsTreeView = showTypeIconsTreeView;
    }

    public boolean isShowTypeIconsTableView() {
        return showTypeIconsTableView;
    }

    public void setShowTypeIconsTableView(boolean showTypeIconsTableView) {
        this.showTypeIconsTableView = showTypeIconsTableView;
    }

    public boolean isAllowMultipleCollectionTabs() {
        return allowMultipleCollectionTabs;
    }

    public void setAllowMultipleCollectionTabs(boolean allowMultipleCollectionTabs) {
        this.allowMultipleCollectionTabs = allowMultipleCollectionTabs;
    }

    public boolean isUseRichContentWelcomePage() {
        return useRichContentWelcomePage;
    }

    public void setUseRichContentWelcomePage(boolean useRichContentWelcomePage) {
        this.useRichContentWelcomePage = useRichContentWelcomePage;
    }

    public boolean isShowConnectionManagerOnStartup() {
        return showConnectionManagerOnStartup;
    }

    public void setShowConnectionManagerOnStartup(boolean showConnectionManagerOnStartup) {
        this.showConnectionManagerOnStartup = showConnectionManagerOnStartup;
    }

    // Only the exact string "alpha" counts; "natural" or any other stored value means natural
    // order.
    public boolean isKeysSortOrderAlpha() {
        return keysSortOrder.equals("alpha");
    }

    public void setKeysSortOrderAlpha(boolean isAlpha) {
        if(isAlpha) {
            keysSortOrder = "alpha";
        }
        else {
            keysSortOrder = "natural";
        }
    }

    // Any stored value other than "mongoexport" or "simple" gives the shell format.
    public ExportFormat getJsonViewFormat() {
        if(jsonViewFormat.equals("mongoexport")) {
            return ExportFormat.JSON_MONGOEXPORT;
        }
        else if(jsonViewFormat.equals("simple")) {
            return ExportFormat.JSON_SIMPLE_MULTILINE;
        }
        return ExportFormat.JSON_MONGO_SHELL;
    }

    // Every ExportFormat other than the two named ones, null included, is stored as "shell".
    public void setJsonViewFormat(ExportFormat jsonViewFormat) {
        if(jsonViewFormat == ExportFormat.JSON_MONGOEXPORT) {
            this.jsonViewFormat = "mongoexport";
        }
        else if(jsonViewFormat == ExportFormat.JSON_SIMPLE_MULTILINE) {
            this.jsonViewFormat = "simple";
        }
        else {
            this.jsonViewFormat = "shell";
        }
    }

    public boolean isAutoExpandFirstDoc() {
        return isAutoExpandFirstDoc;
    }

    public void setAutoExpandFirstDoc(boolean autoExpandFirstDoc) {
        isAutoExpandFirstDoc = autoExpandFirstDoc;
    }

    // The same object for the whole run; its two flags are saved through toMap and restored by
    // fillFromMap.
    public IntelliShellProperties getIntelliShellProperties() {
        return intelliShellProperties;
    }

    public DontAskAgainSettings getDontAskAgainSettings() {
        return dontAskAgainSettings;
    }

    public GUIConfigurationSettings getShellSizePositionSettings() {
        return shellSizePositionSettings;
    }

    public int getMaxNumBackOps() {
        return maxNumBackOps;
    }

    public void setMaxNumBackOps(int maxNumBackOps) {
        this.maxNumBackOps = maxNumBackOps;
    }

    public String getEditorFontName() {
        return editorFontName;
    }

    public void setEditorFontName(String editorFontName) {
        this.editorFontName = editorFontName;
    }

    public int getEditorFontStyle() {
        return editorFontStyle;
    }

    public void setEditorFontStyle(int editorFontStyle) {
        this.editorFontStyle = editorFontStyle;
    }

    public int getEditorFontHeight() {
        return editorFontHeight;
    }

    public void setEditorFontHeight(int editorFontHeight) {
        this.editorFontHeight = editorFontHeight;
    }

    public ShellExecutablePath.Source getShellExecutablePathSource() {
        return shellExecutablePathSource;
    }

    public void setShellExecutablePathSource(ShellExecutablePath.Source shellExecutablePathSource) {
        this.shellExecutablePathSource = shellExecutablePathSource;
    }

    // Each constant carries the lower-case name that is stored in the file and returned by
    // toString.
    public enum TaskMonitorOption {
        OP_NONE("none"),
        OP_UPDATE("update"),
        OP_INSERT("insert"),
        OP_QUERY("query"),
        OP_GETMORE("getmore"),
        OP_REMOVE("remove"),
        OP_KILLCURSORS("killcursors"),
        OP_SLOW("slow"),
        OP_ALL("all");

        public final String name;

        TaskMonitorOption(String s1)
        {
            name =s1;
        }

        public String toString()
        {
            return name;
        }
        /**
         * Exact, case-sensitive match on the name: "getmore" gives OP_GETMORE, while "GetMore" or
         * null gives null.
         */
        protected static TaskMonitorOption fromString(String txt)
        {

            if(txt==null)return null;

            TaskMonitorOption values[]=TaskMonitorOption.values();
            for (TaskMonitorOption value : values) {
                if (txt.compareTo(value.toString()) == 0)
                    return value;
            }
            return null;
        }
    }
}
