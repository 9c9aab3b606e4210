/*
 * Carries a JSON parse error message with its character offset, row, column and a numeric code;
 * the four-argument constructor sets the code to 0, and setErrCode can change it later.
 */
package t3.utils.json;

public class JsonParseException extends Exception {

	int errPos;
	int errRow;
	int errCol;
	int errCode;

	public JsonParseException(String message, int errPos, int errRow, int errCol) {
		this(message, errPos, errRow, errCol, 0);
	}
	
	public JsonParseException(String message, int errPos, int errRow, int errCol, int errCode) {
		super(message);
		this.errPos = errPos;
		this.errRow = errRow;
		this.errCol = errCol;
		this.errCode = errCode;
	}


	public int getErrPos() {
		return errPos;
	}
	
	public int getErrCode() {
		return errCode;
	}
	

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	

	public int getErrRow() {
		return errRow;
	}

	public int getErrCol() {
		return errCol;
	}
	
}
