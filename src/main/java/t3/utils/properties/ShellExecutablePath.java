package t3.utils.properties;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import t3.utils.Bitness;
import t3.utils.OperatingSystem;
import t3.utils.PathScanner;

/**
 * Resolves the mongo shell executable from the source chosen in AppProperties: bundled with the
 * app, found on the PATH, or a user-specified file.
 */
public class ShellExecutablePath {

  private static final String MAC_MONGO_DEV_PATH = "../shell/mac/mongodb/mongo";
  private static final String MAC_MONGO_APP_PATH = "/mongo";

  private static final String WIN_MONGO_DEV_PATH = "..\\shell\\win\\mongodb\\bin\\mongo.exe";
  private static final String WIN_MONGO_APP_PATH = "\\3rd-party\\mongodb\\bin\\mongo.exe";



  public static enum Source {
    /** use embedded */
    BUNDLED,
    /** use the one found on the system PATH */
    ON_PATH,
    /** user specified */
    USER_SPECIFIED
  }

  /**
   * get the directory of the native lib path ending in "/Contents/Java".
   * only used for .app bundle on mac
   * @return the matching entry of java.library.path, or null if there is none
   */
  private static String getLibPath() {
    // A missing property returns null. A property with no entry ending in "/Contents/Java" also
    // returns null.
    String result = System.getProperty("java.library.path");
    if (null != result) {
      // Splits on ":", the path separator on macOS, where this is used.
      result = Arrays.stream(result.split(":"))
          .filter(s -> s.endsWith("/Contents/Java"))
          .findFirst()
          .orElse(null);
    }
    return result;
  }





  /**
   * determines if the bundled mongo shell lib is present
   *
   * @return {@code boolean}
   */
  public static boolean isBundledApplicable() {
    // && binds tighter than ||, so this means any Mac, or Windows only when 64-bit, which matches
    // the branches in get().
    final boolean isAppropriatePlatform = OperatingSystem.isMac() || OperatingSystem.isWindows() && Bitness.is64();
    if (!isAppropriatePlatform) {
      return false;
    }

    boolean isMongoBinaryPresent = false;
    if (OperatingSystem.isMac()) {
      // Either property counts if set, whatever its value. In that case the binary is assumed
      // present without checking the file.
      boolean isRunningInDevEnv = null != System.getProperty("T3Machine") || null != System.getProperty("3TMachine");

      // check if running in development env or app bundle(native lib path is not null)
      if (isRunningInDevEnv) {
        isMongoBinaryPresent = true;
      } else {
        String libPath = getLibPath();
        if (!Strings.nullToEmpty(libPath).trim().isEmpty()) {
          // For example, a libPath of "/X.app/Contents/Java" gives "/X.app/Contents/Java/mongo".
          final String shellExecutablePath = libPath + MAC_MONGO_APP_PATH;
          if (new File(shellExecutablePath).exists()) {
            isMongoBinaryPresent = true;
          }
        }
      }
    } else if (OperatingSystem.isWindows()) {
      boolean isRunningInDevEnv = null != System.getProperty("T3Machine") || null != System.getProperty("3TMachine");

      // check if running in development env or installed app (relative to the user dir)
      if (isRunningInDevEnv) {
        isMongoBinaryPresent = true;
      } else {
        String userDirPath = System.getProperty("user.dir");
        if (!Strings.nullToEmpty(userDirPath).trim().isEmpty()) {
          // Relies on the working directory being the install directory, e.g. "C:\App" gives
          // "C:\App\3rd-party\mongodb\bin\mongo.exe".
          final String shellExecutablePath = userDirPath + WIN_MONGO_APP_PATH;
          if (new File(shellExecutablePath).exists()) {
            isMongoBinaryPresent = true;
          }
        }
      }
    }

    return isMongoBinaryPresent;
  }

  /**
   * get the DYLD LIBRARY PATH for .app bundle on mac
   * return empty for the other cases
   *
   * @return {@code Optional<String>}
   */
  public static Optional<String> getDyldLibraryPath() {
    final Source source = AppProperties.INSTANCE.getShellExecutablePathSource();
    // Only a bundled source on a Mac outside the dev env yields a value. Every other combination
    // is empty.
    if (Source.BUNDLED.equals(source) && OperatingSystem.isMac()) {
      boolean isRunningInDevEnv = null != System.getProperty("T3Machine") || null != System.getProperty("3TMachine");

      // check if running in development env or app bundle(native lib path is not null)
      if (!isRunningInDevEnv) {
        String libPath = getLibPath();
        if (!Strings.nullToEmpty(libPath).trim().isEmpty()) {
          return Optional.of(libPath);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * @return the shell executable, according to current app properties
   * @throws ShellExecutableNotFoundException if the path is not set or doesn't point to a valid file
   */
  public static String get() throws ShellExecutableNotFoundException {
    final Source source = AppProperties.INSTANCE.getShellExecutablePathSource();

    if (Source.BUNDLED.equals(source)) {
      if (OperatingSystem.isMac()) {
        boolean isRunningInDevEnv = null != System.getProperty("T3Machine") || null != System.getProperty("3TMachine");

        // check if running in development env or app bundle(native lib path is not null)
        if (isRunningInDevEnv) {
          // Dev paths are relative to the working directory and are returned without an existence
          // check.
          return MAC_MONGO_DEV_PATH;
        }

        String libPath = getLibPath();
        if (Strings.nullToEmpty(libPath).trim().isEmpty()) {
          Logger.error("The bundled shell executable cannot be found (base path is not defined).");
          throw new ShellExecutableNotFoundException("The bundled shell executable cannot be found (base path is not defined).");
        }

        final String shellExecutablePath = libPath + MAC_MONGO_APP_PATH;
        if (!new File(shellExecutablePath).exists()) {
          Logger.error("The bundled shell executable cannot be found (file '" + shellExecutablePath + "' does not exist).");
          throw new ShellExecutableNotFoundException("The bundled shell executable cannot be found (file does not exist).");
        }
        Logger.debug("Shell path is '" + shellExecutablePath + "'.");
        return shellExecutablePath;

      } else if (OperatingSystem.isWindows() && Bitness.is64()) {
        boolean isRunningInDevEnv = null != System.getProperty("T3Machine") || null != System.getProperty("3TMachine");

        // check if running in development env or installed app (relative to the user dir)
        if (isRunningInDevEnv) {
          return WIN_MONGO_DEV_PATH;
        }

        String userDirPath = System.getProperty("user.dir");

        if (Strings.nullToEmpty(userDirPath).trim().isEmpty()) {
          Logger.error("The bundled shell executable cannot be found (base path is not defined).");
          throw new ShellExecutableNotFoundException("The bundled shell executable cannot be found (base path is not defined).");
        }

        final String shellExecutablePath = userDirPath + WIN_MONGO_APP_PATH;
        if (!new File(shellExecutablePath).exists()) {
          Logger.error("The bundled shell executable cannot be found (file '" + shellExecutablePath + "' does not exist).");
          throw new ShellExecutableNotFoundException("The bundled shell executable cannot be found (file does not exist).");
        }
        Logger.debug("Shell path is '" + shellExecutablePath + "'.");
        return shellExecutablePath;

      } else {
        Logger.error("The bundled shell executable is not supported on this architecture (" + System.getProperty("os.name") + " " + Bitness.get() + ").");
        throw new ShellExecutableNotFoundException("The bundled shell executable is not supported on this architecture (" + System.getProperty("os.name") + " " + Bitness.get() + ").");
      }

    } else if (Source.ON_PATH.equals(source)) {
      final String shellExecutablePath = PathScanner.findShell();
      if (shellExecutablePath.isEmpty()) {
        throw new ShellExecutableNotFoundException("The shell executable cannot be found.");
      }
      return shellExecutablePath;

    } else if (Source.USER_SPECIFIED.equals(source)) {
      // A path that is only whitespace is treated as undefined. The trimmed path is the one
      // returned.
      final String shellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
      if (shellExecutablePath.isEmpty()) {
        throw new ShellExecutableNotFoundException("The shell executable is not defined.");
      }
      if (!new File(shellExecutablePath).exists()) {
        throw new ShellExecutableNotFoundException("The shell executable cannot be found.");
      }
      return shellExecutablePath;

    } else {
      // Also reached when the source is null, since equals on a constant returns false for null.
      throw new ShellExecutableNotFoundException("Unrecognised shell executable source '" + source + "'.");
    }
  }

}
