/*
 * Builds the doubles the docs views take from their host application: a DBValueConverter that
 * writes values as plain JSON-like text, a CellEditorProvider built from the library's editors, a
 * DocsViewController mock that runs real methods unless a test stubs them, and a
 * CollectionViewerApp mock that returns these. The constructor wires the app mock to the other
 * doubles, so a view built with `app` reaches the same controller the test stubs and verifies.
 * `doc` and `type` build Documents whose field types follow the Java value of each field. Editors
 * is an inner class because its standalone editors use the enclosing host's converter.
 */
package t3.utils.docsview;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.util.Date;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.SerializationOption;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.editors.CellEditorBoolean;
import t3.utils.docsview.editors.CellEditorNumberInt;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.CellEditorString;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;
import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;

/**
 * Doubles of what the host hands in: a value converter that writes plain JSON, cell editors from
 * the library, a controller whose database calls the test answers, and the app that hands them on.
 */
public class Host {

    /**
     * One converter shared by the app mock, the editors and tests.
     */
    public final DBValueConverter converter = new Converter();
    public final CellEditorProvider editors = new Editors();
    /**
     * useConstructor runs the controller's real no-argument constructor, and CALLS_REAL_METHODS
     * runs real code for every unstubbed method, so tests stub only the database calls they
     * exercise.
     */
    public final DocsViewController controller = mock(DocsViewController.class, withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
    /**
     * The lambda answers null for every operation passed to it.
     */
    public final BackgroundOperationController backgroundOperations = new BackgroundOperationController(op -> null);
    public final CollectionViewerApp app = mock(CollectionViewerApp.class);

    public Host() {
        when(app.getDocsViewController()).thenReturn(controller);
        when(app.createDBValueConverter()).thenReturn(converter);
        when(app.getCellEditorProvider()).thenReturn(editors);
        when(app.getBackgroundOperationController()).thenReturn(backgroundOperations);
        // thenAnswer builds a new comparator on each call instead of sharing one.
        when(app.createColComparator()).thenAnswer(i -> new DocsTableViewComparator(converter));
        // Stubbed on the controller too, so both paths hand out the same provider.
        when(controller.getCellEditorProvider()).thenReturn(editors);
    }

    /** A document with the given field names and values, in order. */
    public static Document doc(Object... namesAndValues) {
        Document doc = new Document("doc", "_id");
        // Arguments come in name, value pairs: doc("_id", "d0", "qty", 1) gives a string _id and
        // an int qty; an odd count fails at i + 1 and a non-String name throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            doc.addField(new Field(doc, (String) namesAndValues[i], type(value), value));
        }
        return doc;
    }

    /**
     * Integer maps to NUMBER_INT, Boolean to BOOLEAN, null to NULL, and everything else, Long and
     * Date included, to STRING.
     */
    static FieldType type(Object value) {
        if (value instanceof Integer) {
            return FieldType.NUMBER_INT;
        }
        if (value instanceof Boolean) {
            return FieldType.BOOLEAN;
        }
        return value == null ? FieldType.NULL : FieldType.STRING;
    }

    static class Converter implements DBValueConverter {
        @Override
        public Object defaultFieldValue(FieldType fieldType) {
            // Ints start at 0, booleans at false, and every other type at an empty string.
            return fieldType == FieldType.NUMBER_INT ? 0 : fieldType == FieldType.BOOLEAN ? false : "";
        }

        @Override
        public FieldType getDatabaseObjectType(Object value) {
            return type(value);
        }

        @Override
        public boolean isEditable(String fieldName, FieldType type) {
            // Only the field named "_id" is read-only, whatever its type.
            return !"_id".equals(fieldName);
        }

        @Override
        public FieldType[] getEditableTypes() {
            return new FieldType[] { FieldType.STRING, FieldType.NUMBER_INT, FieldType.BOOLEAN };
        }

        @Override
        public String idFieldName() {
            return "_id";
        }

        @Override
        public DBValueSerializer getJsonSerializer() {
            return getSerializer(ExportFormat.JSON_MONGO_SHELL);
        }

        @Override
        public DBValueSerializer getSerializer(ExportFormat format) {
            return new DBValueSerializer() {
                @Override
                public Result serialize(Object value) {
                    Result result = new Result();
                    // Fields are written recursively through json; other values go through
                    // convertValueToString with quoting, for every format alike.
                    result.text = value instanceof Field ? json((Field) value) : convertValueToString(value, true);
                    return result;
                }

                @Override
                public Result serialize(Object value, SerializationOption option) {
                    // The option is ignored.
                    return serialize(value);
                }
            };
        }

        String json(Field field) {
            if (field instanceof ArrayField) {
                // Element names are dropped: an array of "x" and "y" becomes ["x", "y"].
                return ((ArrayField) field).getElements().stream().map(this::json).collect(Collectors.joining(", ", "[", "]"));
            }
            if (field instanceof ObjectField) {
                // Each child is written as "name": value, so a field a = 1 gives {"a": 1}.
                return ((ContainerField) field).getFields().stream().map(f -> "\"" + f.getName() + "\": " + json(f))
                        .collect(Collectors.joining(", ", "{", "}"));
            }
            return convertValueToString(field.getValue(), true);
        }

        @Override
        public Object convertToOtherType(FieldType type, Object value, FieldType toType) {
            if (toType == FieldType.NUMBER_INT) {
                // The source type is ignored; the value's string form is parsed, so "abc" throws
                // NumberFormatException.
                return Integer.valueOf(String.valueOf(value));
            }
            // Boolean.valueOf gives true only for "true" in any case; every other target type gets
            // the string form.
            return toType == FieldType.BOOLEAN ? Boolean.valueOf(String.valueOf(value)) : String.valueOf(value);
        }

        @Override
        public Object convertFieldValueToDBValue(Field field) {
            return field.getValue();
        }

        @Override
        public String convertToDisplayString(Field field) {
 // A null field shows as empty text.
 if (field == null) {
                return "";
            }
            // Containers show their child count, such as "{ 2 fields }"; other fields show their
            // value's string form.
            return field instanceof ContainerField ? "{ " + ((ContainerField) field).getFields().size() + " fields }" : String.valueOf(field.getValue());
        }

        @Override
        public String convertFieldTypeToDisplayString(Field field) {
            return field.getType().toString();
        }

        @Override
        public String convertValueToString(Object value, boolean quoteStrings) {
            // Strings are quoted only when asked, Dates become epoch milliseconds, and anything
            // else, null included, goes through String.valueOf.
            return value instanceof String && quoteStrings ? "\"" + value + "\"" : value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
        }
    }

    class Editors extends CellEditorProvider {
        @Override
        public CellEditor createCellEditor(FieldType type, Composite parent) {
            // NUMBER_INT and BOOLEAN get their own editors; every other type gets a string editor.
            switch (type) {
                case NUMBER_INT:
                    return new CellEditorNumberInt(parent);
                case BOOLEAN:
                    return new CellEditorBoolean(parent);
                default:
                    return new CellEditorString(parent, this);
            }
        }

        @Override
        public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
            // Only NUMBER_INT gets number logic; every other type is edited as a string.
            return new StandaloneTextCellEditor(parent, type == FieldType.NUMBER_INT ? new EditorLogicNumberIntLong(true) : new EditorLogicString(),
                    converter, this);
        }

        @Override
        public DialogEditor<?> createDialogEditor(FieldType type, Shell parentShell) {
            // No type has a dialog editor here.
            return null;
        }

        @Override
        public StandaloneEditor createStandaloneTextEditor(Composite parent) {
            return new StandaloneTextCellEditor(parent, new EditorLogicString(), converter, this);
        }
    }
}
