/*
 * Gives the current tool's name from App under a deprecated accessor.
 */
package t3.utils;

public class MongoChef {

    @Deprecated
    public static String getAppName() {
        return App.getCurrentTool().getName();
    }

}
