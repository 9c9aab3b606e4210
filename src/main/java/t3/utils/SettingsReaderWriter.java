package t3.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

/**
 * Reads and writes a .settings file: a map of names to strings, numbers, booleans and nested maps
 * as XStream XML. Map types are kept, so a LinkedHashMap reads back in file order.
 */
public class SettingsReaderWriter {

    public static boolean write(Path path, Map<String, Object> settings) {
        return write(path, settings, null);
    }

    /** A null xStream uses a plain one. Gives false, after logging, when the file can't be written. */
    public static boolean write(Path path, Map<String, Object> settings, XStream xStream) {
        // A null path logs and gives false; nothing is thrown.
        if (path == null) {
            Logger.error("No path to write settings to.");
            return false;
        }
        // An existing file is replaced from the start.
        try (OutputStream out = Files.newOutputStream(path)) {
            (xStream == null ? new XStream() : xStream).toXML(settings, out);
            return true;
        } catch (Exception e) {
            Logger.error(e, "Unable to write settings to {0}", path);
            return false;
        }
    }

    /** A null xStream uses a plain one. Gives null when the file is missing or can't be read. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(Path path, XStream xStream) {
        // A missing file, a directory or a null path all give null without logging.
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(path)) {
            // The cast sits inside the try, so a file whose root is no map is also caught and
            // gives null.
            return (Map<String, Object>) (xStream == null ? new XStream() : xStream).fromXML(in);
        } catch (Exception e) {
            Logger.error(e, "Unable to read settings from {0}", path);
            return null;
        }
    }
}
