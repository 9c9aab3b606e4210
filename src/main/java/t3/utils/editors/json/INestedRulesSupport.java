/*
 * Lets a partition scanner expose the text of the partition it is currently scanning.
 */
package t3.utils.editors.json;

public interface INestedRulesSupport {

	String getScannedPartitionString();
}
