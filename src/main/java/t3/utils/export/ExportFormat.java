package t3.utils.export;

/** In what format should documents be exported? */
public enum ExportFormat {
	/**
	 * The export format; direct collection export sets JSON_MONGO_SHELL.
	 */
	JSON_MONGO_SHELL, JSON_MONGOEXPORT, JSON_SIMPLE_MULTILINE, CSV, IGNORE
}
