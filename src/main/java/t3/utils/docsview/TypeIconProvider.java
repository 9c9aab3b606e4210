/*
 * Maps document field types to 12-pixel icon resources and loads them as JavaFX images. The
 * resource paths are fixed once in a static initializer. getImagePath picks the path for a
 * FieldType, and getFxImage(FieldType) turns that path into an Image from the class path. A null
 * type or an unspecified array element yields no image, while an unlisted type falls back to the
 * generic icon. A missing resource becomes an unchecked RuntimeIoException.
 */
package t3.utils.docsview;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javafx.scene.image.Image;

import org.apache.mina.core.RuntimeIoException;
import org.pmw.tinylog.Logger;

import t3.utils.document.FieldType;

public abstract class TypeIconProvider
{
    /**
     * Class-path resource paths, not loaded images; every icon is read from the class path again
     * each time it is requested.
     */
    protected static String iconCollection = null;
    protected static String iconObject = null;
    protected static String iconArray = null;
    protected static String iconOther = null;

    protected static String iconBinary = null;
    protected static String iconBool = null;
    protected static String iconCode = null;
    protected static String iconCodePlus = null;
    protected static String iconDate = null;
    protected static String iconId = null;
    protected static String iconNumber = null;
    protected static String iconInt32 = null;
    protected static String iconInt64 = null;
    protected static String iconDBRef = null;
    protected static String iconString = null;
    protected static String iconSymbol = null;
    protected static String iconTime = null;
    protected static String iconRegex = null;
    protected static String iconMinKey = null;
    protected static String iconMaxKey = null;

    static {
        iconCollection = "t3/utils/fc/connection/16x16/collection.png";

        iconOther = "t3/utils/type-icons/tree-type-other-12.png";
        iconObject = "t3/utils/type-icons/tree-type-object-12.png";
        iconArray = "t3/utils/type-icons/tree-type-array-12.png";
        iconBinary = "t3/utils/type-icons/tree-type-binary-12.png";
        iconBool = "t3/utils/type-icons/tree-type-bool-12.png";
        iconCode = "t3/utils/type-icons/tree-type-code-12.png";
        iconCodePlus = "t3/utils/type-icons/tree-type-code-plus-12.png";
        iconDate = "t3/utils/type-icons/tree-type-date-12.png";
        iconId = "t3/utils/type-icons/tree-type-id-12.png";
        iconNumber = "t3/utils/type-icons/tree-type-number-12.png";
        iconInt32 = "t3/utils/type-icons/tree-type-int32-12.png";
        iconInt64 = "t3/utils/type-icons/tree-type-int64-12.png";
        iconDBRef = "t3/utils/type-icons/tree-type-ref-12.png";
        iconString = "t3/utils/type-icons/tree-type-string-12.png";
        iconSymbol = "t3/utils/type-icons/tree-type-symbol-12.png";
        iconTime = "t3/utils/type-icons/tree-type-time-12.png";
        iconRegex = "t3/utils/type-icons/tree-type-regex-12.png";
        iconMinKey = "t3/utils/type-icons/tree-type-minkey-12.png";
        iconMaxKey = "t3/utils/type-icons/tree-type-maxkey-12.png";
    }

    /**
     * Returns empty for null instead of throwing, so callers can map the result without a null
     * check.
     */
    private static Optional<String> getImagePath(FieldType type) {
        if (type == null) {
            return Optional.empty();
        }
        switch(type) {
            case COLLECTION: return Optional.of(iconCollection);
            // OBJECT and DOCUMENT share one icon, and NUMBER_INT and NUMBER_LONG get the int32 and
            // int64 icons rather than the generic number icon.
            case OBJECT:
            case DOCUMENT: return Optional.of(iconObject);
            case ARRAY: return Optional.of(iconArray);
            case BOOLEAN: return Optional.of(iconBool);
            case BINARY: return Optional.of(iconBinary);
            case CODE: return Optional.of(iconCode);
            case CODE_WITH_SCOPE: return Optional.of(iconCodePlus);
            case DATE: return Optional.of(iconDate);
            case OBJECT_ID: return Optional.of(iconId);
            case NUMBER_INT: return Optional.of(iconInt32);
            case NUMBER_LONG: return Optional.of(iconInt64);
            case NUMBER: return Optional.of(iconNumber);
            case DBREF: return Optional.of(iconDBRef);
            case STRING: return Optional.of(iconString);
            case SYMBOL: return Optional.of(iconSymbol);
            case TIMESTAMP: return Optional.of(iconTime);
            case REGEX: return Optional.of(iconRegex);
            case MIN_KEY: return Optional.of(iconMinKey);
            case MAX_KEY: return Optional.of(iconMaxKey);
            // Unspecified array elements deliberately get no icon, unlike the default case below,
            // which gives any unlisted type the "other" icon.
            case UNSPECIFIED_ARRAY_ELEMENT: return Optional.empty();
            default: return Optional.of(iconOther);
        }
    }

    /**
     * Empty when the type has no icon. Otherwise the path is loaded right away, so a missing
     * resource throws from this call rather than returning empty.
     */
    public static Optional<Image> getFxImage(FieldType type) {
        return getImagePath(type).map(x -> getFxImage(x));
    }

    public static Image getFxImage(String resourcePath) {
        // try-with-resources closes the stream after the Image has read it. A null stream, meaning
        // the resource was not found, is turned into an IOException so it goes through the same
        // error handling.
        try (InputStream in = TypeIconProvider.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException();
            }
            return new Image(in);
        }
        catch (IOException e) {
            // The failure is logged with the path and then rethrown as the unchecked
            // RuntimeIoException, so callers do not need to declare IOException.
            Logger.error(e, "Could not load image at resource path '" + resourcePath + "'.");
            throw new RuntimeIoException("Could not load image at resource path '" + resourcePath + "'.", e);
        }
    }
}
