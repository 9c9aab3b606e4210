/*
 * Declares no fields or methods; it is an empty class.
 */
package t3.utils.properties;

public class ServerStatusChartsProperties {
}
