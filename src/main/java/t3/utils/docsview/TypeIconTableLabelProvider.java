/*
 * Maps each document field type to a small icon for tree rows. A static initializer loads every
 * image once, when the class is first used, into protected static fields that all subclasses
 * share. getImage then picks one of those fields with a switch on the type. Subclasses supply the
 * rest of the column label behavior and can call getImage or read the fields directly.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;

public abstract class TypeIconTableLabelProvider extends ColumnLabelProvider {

	//table-icons
	protected static Image iconCollection=null, iconObject=null, iconArray=null, iconOther=null,
			iconBinary=null, iconBool=null, iconCode=null, iconCodePlus=null, iconDate=null, iconId=null,
			iconNumber=null, iconInt32=null, iconInt64=null, iconDBRef=null, iconString=null, iconSymbol=null,
			iconTime=null, iconRegex=null, iconMinKey=null, iconMaxKey=null;


	static {
		// The collection icon comes from a 16x16 set, while the type icons below are 12x12, so
		// collection rows can show a larger image than field rows.
		iconCollection= ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");

		//table type icons - 12x12
		iconOther= ImageSource.getImage("/t3/utils/type-icons/table-type-other-12.png");
		iconObject= ImageSource.getImage("/t3/utils/type-icons/table-type-object-12.png");
		iconArray= ImageSource.getImage("/t3/utils/type-icons/table-type-array-12.png");
		iconBinary= ImageSource.getImage("/t3/utils/type-icons/table-type-binary-12.png");
		iconBool= ImageSource.getImage("/t3/utils/type-icons/table-type-bool-12.png");
		iconCode= ImageSource.getImage("/t3/utils/type-icons/table-type-code-12.png");
		iconCodePlus= ImageSource.getImage("/t3/utils/type-icons/table-type-code-plus-12.png");
		iconDate= ImageSource.getImage("/t3/utils/type-icons/table-type-date-12.png");
		iconId= ImageSource.getImage("/t3/utils/type-icons/table-type-id-12.png");
		iconNumber= ImageSource.getImage("/t3/utils/type-icons/table-type-number-12.png");
		iconInt32= ImageSource.getImage("/t3/utils/type-icons/table-type-int32-12.png");
		iconInt64= ImageSource.getImage("/t3/utils/type-icons/table-type-int64-12.png");
		iconDBRef= ImageSource.getImage("/t3/utils/type-icons/table-type-ref-12.png");
		iconString= ImageSource.getImage("/t3/utils/type-icons/table-type-string-12.png");
		iconSymbol= ImageSource.getImage("/t3/utils/type-icons/table-type-symbol-12.png");
		iconTime= ImageSource.getImage("/t3/utils/type-icons/table-type-time-12.png");
		iconRegex= ImageSource.getImage("/t3/utils/type-icons/table-type-regex-12.png");
		iconMinKey= ImageSource.getImage("/t3/utils/type-icons/table-type-minkey-12.png");
		iconMaxKey= ImageSource.getImage("/t3/utils/type-icons/table-type-maxkey-12.png");
	}

	/**
	 * OBJECT and DOCUMENT share one image, and UNSPECIFIED_ARRAY_ELEMENT gets null, meaning no
	 * image. Any constant without its own case falls to iconOther, so a new FieldType needs a case
	 * here to get a distinct icon. A null type throws NullPointerException at the switch.
	 */
	public static Image getImage(FieldType type) {
		switch (type) {
		case COLLECTION:
			return iconCollection;
		case OBJECT:
		case DOCUMENT:
			return iconObject;
		case ARRAY:
			return iconArray;
		case BOOLEAN:
			return iconBool;
		case BINARY:
			return iconBinary;
		case CODE:
			return iconCode;
		case CODE_WITH_SCOPE:
			return iconCodePlus;
		case DATE:
			return iconDate;
		case OBJECT_ID:
			return iconId;
		case NUMBER_INT:
			return iconInt32;
		case NUMBER_LONG:
			return iconInt64;
		case NUMBER:
			return iconNumber;
		case DBREF:
			return iconDBRef;
		case STRING:
			return iconString;
		case SYMBOL:
			return iconSymbol;
		case TIMESTAMP:
			return iconTime;
		case REGEX:
			return iconRegex;
		case MIN_KEY:
			return iconMinKey;
		case MAX_KEY:
			return iconMaxKey;
		// Returns null rather than the generic icon, so these elements show no image at all; a
		// caller that needs an image must handle this null.
		case UNSPECIFIED_ARRAY_ELEMENT:
			return null;
		default:
			return iconOther;
		}
	}

}
