/*
 * Enumerates GridFS file attributes, and toString maps each constant to the field name it is
 * stored under, such as "length" for SIZE.
 */
package t3.utils.gridfs;

public enum GridFsField {
	NAME,
	SIZE,
	TYPE,
	UPLOAD_DATE,
	MD5,
	ID;
	@Override
	public String toString() {
		if (this == NAME) {
			return "filename";
		} else if (this == ID) {
			return "_id";
		} else if (this == UPLOAD_DATE) {
			return "uploadDate";
		} else if (this == SIZE) {
			return "length";
		} else if (this == TYPE) {
			return "contentType";
		} else if (this == MD5) {
			return "md5";
		}
		return super.toString();
	}
}
