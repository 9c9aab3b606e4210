/*
 * Declares four constants, CREATE_COPY, OVERWRITE, SKIP and BREAK, with no behaviour of their own.
 */
package t3.utils.gridfs;

public enum GridFsOverwriteOption {
	CREATE_COPY,
	OVERWRITE,
	SKIP,
	BREAK
}
