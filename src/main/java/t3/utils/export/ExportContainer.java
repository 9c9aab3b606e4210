package t3.utils.export;

/** Where is the exported data supposed to end up? */
public enum ExportContainer {
	/**
	 * COLLECTION sends documents straight into another collection instead of writing them out.
	 */
	FILE, CLIPBOARD, COLLECTION
}
