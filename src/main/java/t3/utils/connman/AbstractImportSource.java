/*
 * Collects connection entries for import from the first of several candidate settings files that
 * yields any. getConnections walks the paths from getSettingsPaths in order. It reads each file
 * whole with the platform default charset and hands the text to processFileContent, which a
 * subclass implements to parse its format. A failure on one file is logged and the next path is
 * tried, so a subclass only has to say where files may be and how to parse one.
 */
package t3.utils.connman;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pmw.tinylog.Logger;

public abstract class AbstractImportSource implements IExternalImportSource
{
    protected abstract Iterable<Path> getSettingsPaths();
    public abstract List<ConnectionInfo> processFileContent(String settingsFileContent) throws ImportFormatException;

    @Override
    public List<ConnectionInfo> getConnections()
    {
        List<ConnectionInfo> connectionInfos = new ArrayList<>();
        // Returns as soon as one file yields at least one non-null entry; a file yielding nothing
        // or only nulls leaves the list empty again, so entries from different files are never
        // mixed.
        for (Path path : getSettingsPaths()) {
            try {
                String content = String.join("\n", Files.readAllLines(path, Charset.defaultCharset()));
                try {
                    connectionInfos.addAll(processFileContent(content));
                    connectionInfos.removeIf((c) -> c == null);
                    if (!connectionInfos.isEmpty()) {
                        Logger.debug("Found "+connectionInfos.size()+" connections for import in "+path);
                        return connectionInfos;
                    }
                } catch (ImportFormatException ex) {
                    Logger.debug(ex, "Invalid file format:\n{0}\n", content);
                }
            } catch (FileNotFoundException | NoSuchFileException nothrow) {
                // missing settings files are skipped silently
            } catch (IOException|SecurityException ex) {
                Logger.warn(ex);
            } catch (Throwable t) {
                Logger.error(t, "Unexpected error");
            }
        }

        Logger.debug("No connections found here");
        // Callers get an empty list rather than null when no path produced entries.
        return Collections.emptyList();
    }

    public static class ImportFormatException extends Exception
    {
        public ImportFormatException(Throwable cause, String msg) { super(msg, cause); }
        public ImportFormatException(String msg) { super(msg); }
        public ImportFormatException(Throwable cause) { super(cause); }
    }
}
