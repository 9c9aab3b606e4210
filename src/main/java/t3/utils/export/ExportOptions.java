/*
 * Mutable holder for the settings of one export. The wizard pages fill it through package-visible
 * setters. The export code reads it through public getters, which package the part that matches
 * the target into small final option objects. The target field decides which getter may be used,
 * and the asserts check this when assertions are enabled. The summary methods turn the same state
 * into display text.
 */
package t3.utils.export;

import java.util.List;

import t3.utils.document.Field;

public final class ExportOptions {

    // destination of export
    private ExportContainer target = ExportContainer.CLIPBOARD;

    // if target is file, holds the file's path
    private String targetFilePath = "";

    // format of the exported data
    private ExportFormat exportFormat = ExportFormat.JSON_MONGO_SHELL;

    // csv options
    final CsvOptions csvOptions = new CsvOptions();

    // json options
    final JsonOptions jsonOptions = new JsonOptions();

    // target collection and database
    private String targetCollection, targetDatabase;

    // how documents are inserted when exporting to a collection
    private DocumentInsertionMode documentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;

    // target connection info
    private String targetConnectionInfo;

    // ====== package-visible accessors

    void setTarget(ExportContainer target) {
        this.target = target;
    }

    String getFilePath() {
        return targetFilePath;
    }

    void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    void setExportFormat(ExportFormat exportFormat) {
        this.exportFormat = exportFormat;
    }

    /**
     * Replaces the selected CSV fields with the path names of the chosen fields, keeping their
     * order; an empty list clears the selection.
     */
    void setCsvFields(List<Field> chosenFields) {
        csvOptions.selectedFields.clear();
        for (Field selectedField : chosenFields) {
            csvOptions.selectedFields.add(selectedField.getPathName());
        }
    }

    DocumentInsertionMode getDocumentInsertionMode() {
        return documentInsertionMode;
    }

    // ====== package-visible setter
    void setCollection(String targetCollection, String targetDatabase, DocumentInsertionMode conflictHandlingPolicy,
                              String targetConnectionInfo) {
        // Only valid after setTarget(COLLECTION); the check runs only when assertions are enabled.
        assert target == ExportContainer.COLLECTION;
        this.targetCollection = targetCollection;
        this.targetDatabase = targetDatabase;
        this.documentInsertionMode = conflictHandlingPolicy;
        this.targetConnectionInfo = targetConnectionInfo;
    }

    // ====== API getters
    public ExportContainer getTarget() {
        return target;
    }

    public ClipboardOptions getClipboardOptions() {
        assert target == ExportContainer.CLIPBOARD;
        // The returned object holds the same csvOptions or jsonOptions instance rather than a
        // copy, so later edits to this holder are visible through it.
        return new ClipboardOptions(exportFormat, csvOptions, jsonOptions);
    }

    public FileOptions getFileOptions() {
        assert target == ExportContainer.FILE;
        return new FileOptions(targetFilePath, exportFormat, csvOptions, jsonOptions);
    }

    public CollectionOptions getCollectionOptions() {
        assert target == ExportContainer.COLLECTION;
        return new CollectionOptions(targetDatabase, targetCollection, documentInsertionMode);
    }

    public ExportFormat getExportFormat() {
        return exportFormat;
    }

    /**
     * Builds a short description of the format. For JSON with exportAsArray set, it gives "JSON
     * Mongo Export Format" or "JSON Mongo Shell Format" followed by an indented "as array" line.
     * The array setting wins over the comma setting, so the comma line shows only when no array is
     * written.
     */
    public String getExportFormatString() {
        switch (exportFormat) {
            case JSON_MONGO_SHELL:
            case JSON_MONGOEXPORT:
                StringBuilder buffer = new StringBuilder();
                buffer.append(exportFormat == ExportFormat.JSON_MONGOEXPORT ? "JSON Mongo Export Format" : "JSON Mongo Shell Format");
                if (jsonOptions.exportAsArray) {
                    buffer.append("\n    as array");
                } else if (jsonOptions.commaBetweenDocuments) {
                    buffer.append("\n    with commas between documents");
                }
                return buffer.toString();
            case CSV:
                return String.format("CSV Format\n" +
                        "    delimiter: %c\n" +
                        "    encapsulator: %c\n" +
                        "    escape control charachters: %b\n" +
                        "    leave null fields empty: %b\n" +
                        "    add column headers: %b",
                        csvOptions.delimiter,
                        csvOptions.encapsulator,
                        csvOptions.isEscapeControlChars,
                        csvOptions.isLeaveNullEmpty,
                        csvOptions.isAddColHeaders);
            // Any other format falls back to the constant's toString text.
            default:
                return exportFormat.toString();
        }
    }

    /**
     * Appends to the caller's list rather than returning one: a heading, then each selected field
     * indented by four spaces. It does this only for CSV and leaves the list unchanged otherwise.
     */
    public void getCsvFieldsStrings(List<String> lines) {
        if (exportFormat.equals(ExportFormat.CSV)) {
            lines.add("\nSelected CSV fields:");
            csvOptions.selectedFields.forEach((field) -> {
                lines.add("    " + field);
            });
        }
    }

    public String getExportTargetString() {
        switch (target) {
            case CLIPBOARD:
                return "Clipboard";
            case FILE:
                return targetFilePath;
            case COLLECTION:
                // For example, database "db", collection "users" and connection "local" give
                // "db.users @ local".
                return targetDatabase + "." + targetCollection + " @ " + targetConnectionInfo;
            default:
                return "";
        }
    }

    // ====== nested classes

    public static class ClipboardOptions {
        public final ExportFormat format;
        public final Object formatOptions;

        private ClipboardOptions(ExportFormat format, CsvOptions csvOptions, JsonOptions jsonOptions) {
            this.format = format;
            // Every format other than CSV is given the JSON options.
            this.formatOptions = (format == ExportFormat.CSV) ? csvOptions : jsonOptions;
        }
    }

    /**
     * Same as the clipboard options plus the destination path.
     */
    public final static class FileOptions extends ClipboardOptions {
        public final String filePath;

        private FileOptions(String filePath, ExportFormat format, CsvOptions csvOptions, JsonOptions jsonOptions) {
            super(format, csvOptions, jsonOptions);
            this.filePath = filePath;
        }
    }

    public final static class CollectionOptions {
        public final String targetDatabase, targetCollection;
        public final DocumentInsertionMode duplicateIdPolicy;

        public CollectionOptions(String targetDatabase, String targetCollection,
                                 DocumentInsertionMode duplicateIdPolicy) {
            this.targetDatabase = targetDatabase;
            this.targetCollection = targetCollection;
            this.duplicateIdPolicy = duplicateIdPolicy;
        }
    }
}
