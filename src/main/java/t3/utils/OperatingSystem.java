/*
 * Works out the host operating system once from the os.name property and keeps it in a static
 * field. The isWindows, isMac, isLinux and isOther checks all compare against that cached value.
 */
package t3.utils;

public enum OperatingSystem {
            WINDOWS, MAC, LINUX, OTHER;

            /**
             * Stays null until the first get() call, after which it is reused.
             */
            private static OperatingSystem operatingSystem;

            public static OperatingSystem get() {
                if (operatingSystem == null) {
                    // If os.name is not set, "generic" is used, which leads to OTHER.
                    String os = System.getProperty("os.name", "generic").toLowerCase();
                    // The Mac test must come first, because "darwin" contains "win" and would
                    // otherwise be taken as Windows.
                    if (os.contains("mac") || os.contains("darwin")) {
                        operatingSystem = MAC;
                    }
                    else if (os.contains("win")) {
                        operatingSystem = WINDOWS;
                    }
                    else if (os.contains("nux")) {
                        operatingSystem = LINUX;
                    }
                    else {
                        operatingSystem = OTHER;
                    }
                }
                return operatingSystem;
            }

            public static boolean isWindows() { return WINDOWS.equals(get()); }
            public static boolean isMac() {
                return MAC.equals(get());
            }
            public static boolean isLinux() {
                return LINUX.equals(get());
            }
            public static boolean isOther() {
                return OTHER.equals(get());
            }
}
