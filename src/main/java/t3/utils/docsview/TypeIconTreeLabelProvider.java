/*
 * Maps each document field type to a small icon for tree nodes. It keeps its own set of static
 * image fields, separate from the table variant, and fills them once in a static initializer when
 * the class is first used. Subclasses share those fields and use getImage to choose one by type
 * through a switch.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;

public abstract class TypeIconTreeLabelProvider extends ColumnLabelProvider {
	
	//tree-icons
	protected static Image iconCollection=null, iconObject=null, iconArray=null, iconOther=null, 
			iconField=null, iconBinary=null, iconBool=null, iconCode=null, iconCodePlus=null, iconDate=null, iconId=null, 
			iconNumber=null, iconInt32=null, iconInt64=null, iconDBRef=null, iconString=null, iconSymbol=null, 
			iconTime=null, iconRegex=null, iconMinKey=null, iconMaxKey=null;


	static {
		// As in the table variant, the collection image is taken from the 16x16 set, while every
		// type icon loaded below is 12x12.
		iconCollection= ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
		
		//tree type icons - 12x12
		iconOther= ImageSource.getImage("/t3/utils/type-icons/tree-type-other-12.png");
		iconObject= ImageSource.getImage("/t3/utils/type-icons/tree-type-object-12.png");
		iconArray= ImageSource.getImage("/t3/utils/type-icons/tree-type-array-12.png");
		iconBinary= ImageSource.getImage("/t3/utils/type-icons/tree-type-binary-12.png");
		iconBool= ImageSource.getImage("/t3/utils/type-icons/tree-type-bool-12.png");
		iconCode= ImageSource.getImage("/t3/utils/type-icons/tree-type-code-12.png");
		iconCodePlus= ImageSource.getImage("/t3/utils/type-icons/tree-type-code-plus-12.png");
		iconDate= ImageSource.getImage("/t3/utils/type-icons/tree-type-date-12.png");
		iconId= ImageSource.getImage("/t3/utils/type-icons/tree-type-id-12.png");
		iconNumber= ImageSource.getImage("/t3/utils/type-icons/tree-type-number-12.png");
		iconInt32= ImageSource.getImage("/t3/utils/type-icons/tree-type-int32-12.png");
		iconInt64= ImageSource.getImage("/t3/utils/type-icons/tree-type-int64-12.png");
		iconDBRef= ImageSource.getImage("/t3/utils/type-icons/tree-type-ref-12.png");
		iconString= ImageSource.getImage("/t3/utils/type-icons/tree-type-string-12.png");
		iconSymbol= ImageSource.getImage("/t3/utils/type-icons/tree-type-symbol-12.png");
		iconTime= ImageSource.getImage("/t3/utils/type-icons/tree-type-time-12.png");
		iconRegex= ImageSource.getImage("/t3/utils/type-icons/tree-type-regex-12.png");
		iconMinKey= ImageSource.getImage("/t3/utils/type-icons/tree-type-minkey-12.png");
		iconMaxKey= ImageSource.getImage("/t3/utils/type-icons/tree-type-maxkey-12.png");
	}
	
	/**
	 * DOCUMENT reuses the object icon and unlisted constants get iconOther through default.
	 * Passing null throws NullPointerException when the switch unboxes the enum.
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
		// Gives no image for this kind of element, unlike default, which still returns iconOther.
		case UNSPECIFIED_ARRAY_ELEMENT:
			return null;
		default:
			return iconOther;
		}
	}

}
