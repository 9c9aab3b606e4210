package t3.utils.gridfs;

import java.util.Date;

/**
 * One file of a GridFS bucket, with the fields GridFsField names.
 */
public class GridFsFile {
	/**
	 * The fields are public and set directly; getName is the only accessor.
	 */
	public Object id;
	public String name;
	public long size;
	public String type;
	public Date uploadDate;
	public String md5;

	public String getName() {
		return name;
	}
}
