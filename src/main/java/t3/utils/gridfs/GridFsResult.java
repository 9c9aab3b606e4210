/*
 * Holds a list of GridFsFile entries with count and range fields, and removes entries by name.
 */
package t3.utils.gridfs;

import java.util.List;

public class GridFsResult {
	public List<GridFsFile> files;
	public int totalFiles;
	public int from;
	public int limit;
	
	/**
	 * The index advances only when nothing was removed, so adjacent matches are all removed too.
	 */
	public void removeFile(String fileName) {
		for (int i = 0; i < files.size(); ) {
			if(files.get(i).getName().equals(fileName)) {
				files.remove(i);
				continue;
			}
			++i;
		}
	}
}
