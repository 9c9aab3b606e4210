/*
 * Holds one saved query (text, projection, sort, skip, limit, plus a name and an id), and keeps
 * two static lists of them: the history and the bookmarks. Each list is loaded lazily from a
 * roamed settings file of the current tool and written back as string maps keyed "0", "1", and so
 * on in list order. The instance methods work on these static lists, so getHistory or getBookmarks
 * must have run first. Changes stay in memory until commitHistory or commitBookmarks. A non-blank
 * name marks a bookmark.
 */
package t3.utils.collectionview;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.math.NumberUtils;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.SettingsReaderWriter;

public class PreviousQuery {

	private static List<PreviousQuery> history = null;
	private static List<PreviousQuery> bookmarks = null;
	private static final String VERSION = "1";
	private static final int MAX_HISTORY_SIZE=500;
	/**
	 * Kept from loading, so toMap writes back into the same map and keeps any keys it does not set
	 * itself.
	 */
	private Map<String, String> storageMap = null;
	public UUID	 id;
	public String 	name;
	public String	database;
	public String	collection;
	public String	query;
	public String	projection;
	public String	sort;
	public int		limit;
	public int		skip;
	
	public PreviousQuery() {
		this.id = UUID.randomUUID();
		this.name = "";
		this.database = "";
		this.collection = "";
		this.query = "";
		this.projection = "";
		this.sort = "";
		this.limit = 0;
		this.skip = 0;
	}
	
	/**
	 * Ignores id, name, collection and database. " {a:1} " and "{a:1}" count as identical because
	 * the strings are trimmed first.
	 */
	public boolean isIdentical(PreviousQuery o) {
		if(o==null)
			return false;
		return (
			this.query.trim().equals(o.query.trim()) &&
			this.projection.trim().equals(o.projection.trim()) &&
			this.sort.trim().equals(o.sort.trim()) &&
			this.limit == o.limit &&
			this.skip == o.skip
		);
	}
	
	public String toString() {
		if (isBookmarked())
			return name;
		else
			return (this.toQueryString());
	}
	
	/**
	 * Fields are joined with no separators.
	 */
	public String getDocumentForFullTextIndex() {
		StringBuilder sb = new StringBuilder();
		sb.append(query);
		sb.append(projection);
		sb.append(sort);
		sb.append(skip);
		sb.append(limit);
		return sb.toString();
	}

	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Query: ");
		sb.append(query);
		sb.append(" Projection: ");
		sb.append(projection);
		sb.append(" Sort: ");
		sb.append(sort);
		sb.append(" Skip: ");
		sb.append(skip);
		sb.append(" Limit: ");
		sb.append(limit);
		return sb.toString();
	}

	
	private static Path getHistoryFile() {
		return App.getPathToolSettingsRoamed(App.getCurrentTool(), "query-history.settings");
	}
	
	private static Path getBookmarkFile() {
		return App.getPathToolSettingsRoamed(App.getCurrentTool(), "bookmarks.settings");
	}

	/**
	 * Missing keys keep the constructor defaults. Non-numeric limit or skip become 0. A malformed
	 * id makes UUID.fromString throw, and the entry is skipped.
	 */
	private static Optional<PreviousQuery> fromMap(Map<String, String> map) {
		PreviousQuery query = new PreviousQuery();
		query.storageMap = map;

		try {
			if (map.containsKey("id"))
				query.id = UUID.fromString(map.get("id"));
			if (map.containsKey("name"))
				query.name = map.get("name");
			if (map.containsKey("collection"))
				query.collection = map.get("collection");
			if (map.containsKey("query"))
				query.query = map.get("query");
			if (map.containsKey("projection"))
				query.projection = map.get("projection");
			if (map.containsKey("sort"))
				query.sort = map.get("sort");
			query.limit = NumberUtils.toInt(map.get("limit"), 0);
			query.skip = NumberUtils.toInt(map.get("skip"), 0);
		} catch (Exception ex) {
			return Optional.empty();
		}
		return Optional.of(query);
	}

	/**
	 * Changes and returns the shared storageMap, writing the version again each time.
	 */
	private Map<String, String> toMap() {
		if (this.storageMap == null) {
			this.storageMap = new HashMap<>();
		}
		this.storageMap.put("version", VERSION);
		this.storageMap.put("id", this.id.toString());
		this.storageMap.put("name", this.name);
		this.storageMap.put("collection", this.collection);
		this.storageMap.put("query", this.query);
		this.storageMap.put("projection", this.projection);
		this.storageMap.put("sort", this.sort);
		this.storageMap.put("limit", Integer.toString(this.limit));
		this.storageMap.put("skip", Integer.toString(this.skip));
		
		return this.storageMap;
	}

	/**
	 * No equals override is shown, so this removes only this exact instance; it always returns
	 * true.
	 */
	public boolean deleteFromHistory() {
		history.remove(this);
		return true;
	}
	/**
	 * An identical entry is moved to the front and this object is discarded: adding B2, identical
	 * to B, to [A, B, C] gives [B, A, C].
	 */
	public void addToHistory() {
		for(int i=0;i<history.size();i++){ 
			if(history.get(i).isIdentical(this)) {
				PreviousQuery q = history.get(i);
				history.remove(i);
				history.add(0, q);
				return;
			}
		};
		
		history.add(0, this);
		pruneHistory();
	}
	/**
	 * Each removal at index MAX_HISTORY_SIZE drops the oldest entry beyond the cap. The counter
	 * stops after 101 removals, so 700 entries become 599 in one call.
	 */
	private static void pruneHistory() {
		// Delete the earliest entries if the number of entries exceeds MAX_HISTORY_SIZE
		int count = 0;
		while (history.size() > MAX_HISTORY_SIZE) {
			history.remove(MAX_HISTORY_SIZE);
			// remove at most 100 entries per call
			if (++count > 100) {
				break;
			}
		}
	}

	/**
	 * The LinkedHashMap keeps list order, so key "0" is the newest entry.
	 */
	public static  boolean commitHistory() {
		
		Map<String, Object> historyDictionary = new LinkedHashMap<>();
		
		pruneHistory();
		
		for (int i=0; i < history.size(); i++) {
			historyDictionary.put("" + (i + ""), history.get(i).toMap());
		}
				
		return SettingsReaderWriter.write(getHistoryFile(), historyDictionary);
		
	}

	public static boolean clearHistory() {
		history.clear();
		return commitHistory();
	}
	
	// load the entire history in memory; at most 500 entries are loaded
	public static List<PreviousQuery> getHistory() {
		if (history != null) {
			return history;
		}
		return reloadHistory();
	}

	/**
	 * Replaces the list object, so callers holding the old list keep stale data. Loading stops at
	 * MAX_HISTORY_SIZE. A non-map value throws ClassCastException, which is logged, and the
	 * entries read before it are kept.
	 */
	public static List<PreviousQuery> reloadHistory() {
		history = new ArrayList<>();
		Map<String, Object> historyDictionary = SettingsReaderWriter.read(getHistoryFile(), null);

		if (null != historyDictionary) {
			try {
				for (Iterator<String> keys = historyDictionary.keySet().iterator(); keys.hasNext();) {
					String key = keys.next();
					fromMap((Map<String, String>) historyDictionary.get(key)).ifPresent(history::add);
					if (history.size() >= MAX_HISTORY_SIZE) {
						break;
					}
				}
			} catch (Exception ex) {
				Logger.error(ex, "Could not deserialize history");
			}
		}
		
		return history;
	}

	/**
	 * Unlike the history, bookmarks are written with no size cap.
	 */
	public static boolean commitBookmarks() {
		
		Map<String, Object> bookmarksDictionary = new LinkedHashMap<>();
		
		for (int i=0; i < bookmarks.size(); i++) {
			bookmarksDictionary.put("" + (i + ""), bookmarks.get(i).toMap());
		}
				
		return SettingsReaderWriter.write(getBookmarkFile(), bookmarksDictionary);
		
	}
	

	public static boolean clearBookmarks() {
		bookmarks.clear();
		return commitBookmarks();
	}
	
	public void deleteFromBookmarks() {
		bookmarks.remove(this);
	}
	
	/**
	 * Inserts at the front with no duplicate check and leaves the name unchanged.
	 */
	public void bookmark() {
		bookmarks.add(0, this);
	}

	// load the entire bookmarks in memory
	public static List<PreviousQuery> getBookmarks() {
		if (bookmarks != null) {
			return bookmarks;
		}
		return reloadBookmarks();
	}

	public static List<PreviousQuery> reloadBookmarks() {
		bookmarks = new ArrayList<>();
		Map<String, Object> bookmarksDictionary = SettingsReaderWriter.read(getBookmarkFile(), null);
		
		if (null != bookmarksDictionary) {
			try {
				for (Iterator<String> keys = bookmarksDictionary.keySet().iterator(); keys.hasNext();) {
					String key = keys.next();
					fromMap((Map<String, String>) bookmarksDictionary.get(key)).ifPresent(bookmarks::add);
				}
			} catch (Exception ex) {
				Logger.error(ex, "Could not deserialize bookmarks");
			}
		}
	
		return bookmarks;
	}
	
	/**
	 * A name of only whitespace does not count as bookmarked.
	 */
	public boolean isBookmarked() {
		return !this.name.trim().isEmpty();
	}

}
