/*
 * Defines how an implementation moves values between the database and the editor's Field and
 * FieldType model, and how it turns them into display text and serializers. By default,
 * convertValueToString(Object) quotes strings, copyValueAsText does not quote them, and
 * getObjectIdInfo returns an empty string.
 */
package t3.utils;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.ExportFormat;

public interface DBValueConverter {
    Object defaultFieldValue(FieldType fieldType);

    FieldType getDatabaseObjectType(Object value);

    boolean isEditable(String fieldName, FieldType type);

    FieldType[] getEditableTypes();

    String idFieldName();

    DBValueSerializer getJsonSerializer();
    DBValueSerializer getSerializer(ExportFormat format);

    Object convertToOtherType(FieldType type, Object value, FieldType toType);

    Object convertFieldValueToDBValue(Field field);

    String convertToDisplayString(Field field);

    String convertFieldTypeToDisplayString(Field field);

    String convertValueToString(Object value, boolean quoteStrings);

    default String convertValueToString(Object fieldValue) { return convertValueToString(fieldValue, true); }

    default String copyValueAsText(Field field)
    {
        return convertValueToString(field.getValue(), false);
    }

    default String getObjectIdInfo(Object id)
    {
        return "";
    }
}
