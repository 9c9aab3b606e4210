/*
 * Maps BSON binary subtype bytes to display labels and reads a field's subtype. Subtypes 0x00 to
 * 0x05 have fixed names, with 0x03 worded from the configured legacy UUID encoding. Other values
 * are labelled user defined from 0x80 upward and unknown below it.
 */
package t3.utils.document;

import org.bson.types.Binary;

import t3.utils.properties.AppProperties;

public class BinaryTypeId {
	public static final byte BINARY = 0x00;
	public static final byte FUNCTION = 0x01;
	public static final byte LBINARY = 0x02;
	public static final byte LUUID = 0x03;
	public static final byte UUID = 0x04;
	public static final byte MD5 = 0x05;
	
	public static byte KNOWNTYPEIDS[] = {0, 1, 2, 3, 4, 5}; 
	
	public static String getShortDesc(byte typeId) {
		switch (typeId) {
		case BINARY:
			return "Binary";
		case FUNCTION:
			return "Function";
		case LBINARY:
			return "LBinary";
		case LUUID:
			return AppProperties.INSTANCE.getEncodignLUUID().toShortString();
		case UUID:
			return "UUID";
		case MD5:
			return "MD5";
		default:
			// Masking turns the signed byte into 0..255, so (byte)0x90, which is -112, becomes 144
			// and reads "User 0x90".
			int typeIdInt = 0x00FF & typeId;
			if (typeIdInt >= 0x80) {
				return String.format("User 0x%02X", typeIdInt);
			} else {
				return String.format("Unknown 0x%02X", typeIdInt);
			}
		}
	}
	
	public static String getLongDesc(byte typeId) {
		switch (typeId) {
		// Only exactly 0x80 gets this generic user-defined label; other values of 0x80 and above
		// fall to the default branch.
		case (byte) 0x80:
			return "User defined (any above 0x80)";
		case BINARY:
			return "Binary - Default (0x00)";
		case FUNCTION:
			return "Function (0x01)";
		case LBINARY:
			return "Binary - Legacy (0x02)";
		case LUUID:
			switch (AppProperties.INSTANCE.getEncodignLUUID()) {
			case CSUUID:
				return "UUID - Legacy Encoding (0x03) for .NET";
			case JUUID:
				return "UUID - Legacy Encoding (0x03) for Java";
			case PYUUID:
				return "UUID - Legacy Encoding (0x03) for Python";
			default:
				return "UUID - Legacy Encoding (0x03)";
			}
		case UUID:
			return "UUID (0x04)";
		case MD5:
			return "MD5 (0x05)";
		default:
			int typeIdInt = 0x00FF & typeId;
			if (typeIdInt >= 0x80) {
				return String.format("User defined (0x%02X)", typeIdInt);
			} else {
				return String.format("Unknown (0x%02X)", typeIdInt);
			}
		}
	}
	
	public static byte getBinaryType(Field field) {
		// Gives 0x00 when the field is not BINARY or its value is not a Binary, so callers always
		// receive a subtype byte.
		return field.getType() == FieldType.BINARY ? 
				 (field.getValue() instanceof Binary ? 
						((Binary)field.getValue()).getType() : BINARY) 
				 : BINARY;
	}
}
