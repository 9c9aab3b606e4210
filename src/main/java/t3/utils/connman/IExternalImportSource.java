package t3.utils.connman;

import java.util.Collections;
import java.util.List;

/**
 * Interface for connection info import from other mongo management tools
 */
public interface IExternalImportSource {

    /**
     * Connections found in the external tool's settings.
     */
    List<ConnectionInfo> getConnections();

    default String getImportSourceName() {
        // Defaults to the implementing class name; implementations can return a readable tool name
        // instead.
        return getClass().getName();
    }

    /**
     * Null object implementation of {@link IExternalImportSource}
     */
    public static IExternalImportSource NULL = new IExternalImportSource() {
        @Override
        public List<ConnectionInfo> getConnections() {
            return Collections.emptyList();
        }
        @Override
        public String getImportSourceName() {
            return "";
        }
    };
}
