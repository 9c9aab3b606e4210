/*
 * Turns JSON text into ConnectionInfo objects for import. processFileContent parses the text,
 * takes the list under the top-level "connections" key, passes each map to the subclass's fromMap
 * and drops null results. The protected _get helpers walk nested maps and lists along a path of
 * keys and indices, and yield null, false or an empty string when the path doesn't match.
 */
package t3.utils.connman;

import com.mongodb.util.JSON;
import com.mongodb.util.JSONParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.StringHelpers;

public abstract class JSONAbstractImportSource extends AbstractImportSource {

    protected abstract List<ConnectionInfo> fromMap(Map<String, Object> map);

    @Override
    public List<ConnectionInfo> processFileContent(String content) throws AbstractImportSource.ImportFormatException {

        /* Expected layout
         *  {
         *  	...
         *  	connections: [
         *          ...
         *      ],
         *      ...
         *  }
         */
        List<ConnectionInfo> connectionInfos = new ArrayList<>();
        try {
            List<Map<String, Object>> connections = getMapList(content); // Get Connections list

            // Use conn info list form JSON object
            connections.forEach(map -> connectionInfos.addAll(fromMap(map)));
            // fromMap results may contain null entries, and removing them means callers only
            // receive real ConnectionInfo objects.
            connectionInfos.removeIf(c -> c == null); // remove nulls
            if (!connectionInfos.isEmpty()) {
                Logger.debug("Found " + connectionInfos.size() + " connections for import");
                return connectionInfos;
            }
        } catch (ClassCastException | JSONParseException | NullPointerException ex) {
            // Malformed JSON, a root that isn't an object, or a missing "connections" list (which
            // makes forEach throw a NullPointerException) all surface as ImportFormatException.
            throw new ImportFormatException(ex);
        }
        // An empty list is returned when the file parses but yields no connections.
        return Collections.emptyList();
    }

    protected List<Map<String, Object>> getMapList(String content) {
        Map<String, Object> parsed = (Map<String, Object>) JSON.parse(content);
        return (List<Map<String, Object>>) parsed.get("connections");
    }

    protected static Object _get(Object object, Object... indices) {
        try {
            for (Object o : indices) {
                // An Integer index selects a list element, and any other index becomes a string
                // map key; for example, ("uri", "hosts", 0, "host") reads map.uri.hosts[0].host.
                if (o instanceof Integer) {
                    object = ((List<?>) object).get((Integer) o);
                } else {
                    object = ((Map<?, ?>) object).get(StringHelpers.nullOrToString(o));
                }

                // Stops at the first missing step so later steps never dereference null.
                if (object == null) {
                    return null;
                }
            }
            return object;
        } catch (ClassCastException | IndexOutOfBoundsException ex) {
            // Schema mismatch: log it and treat the value as missing
            Logger.warn(ex, "Unexpected schema: Not found: {0}", Arrays.asList(indices));
            return null;
        }
    }

    protected static Boolean _getBoolean(Object object, Object... indices) {
        Object o = _get(object, indices);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Values that aren't Boolean are parsed from their string form, so "TRUE" gives true,
        // while a missing value gives false rather than null.
        return o != null && Boolean.parseBoolean(o.toString());
    }

    protected static String _getString(Object object, Object... indices) {
        return StringHelpers.nullToEmpty(_get(object, indices));
    }

    protected static Integer _getInteger(Object object, Object... indices) {
        Object o = _get(object, indices);

        if (o instanceof Integer) {
            return (Integer) o;
        }

        try {
            // String values such as " 42 " are trimmed and then parsed, while unparsable or
            // missing values give null.
            return Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
