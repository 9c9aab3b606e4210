/*
 * Holds one page of query results in a DocsContainer, together with the query, projection and sort
 * that produced it and their string forms. It also keeps where the data came from (connection,
 * database, collection, server), timing, counters, and the state of the cursor that feeds further
 * pages. query, projection and sort are fixed at construction; everything else is set afterwards
 * through setters. Every constructor calls resetStats, so the counters start at zero.
 */
package t3.utils;

import java.io.Closeable;
import java.time.Duration;

import t3.utils.connman.Connection;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;

public class QueryResult {

    public static final int LAST_PAGE = -1;

    public enum Type {QUERY_RESULT, EXPLAIN_RESULT, FIND_ONE}

    /**
     * Documents added through addDocument accumulate here.
     */
    protected DocsContainer docs = new DocsContainer("query result");

    protected Connection connection = null;

    protected String database = "";
    protected String collection = "";
    protected String serverDescription = "";

    /**
     * These are stored as given and not checked.
     */
    protected int skip;
    protected int limit;

    protected Duration duration = null;

    /**
     * The constructor sets these once. The single-document constructor leaves all three null.
     */
    protected final Object query;
    protected final Object projection;
    protected final Object sort;

    protected String queryString;
    protected String projectionString;
    protected String sortString;
    protected Object context = null; // any extra data to attach to the query result
    protected String warning = "";
    /**
     * These three counters are cleared by resetStats.
     */
    protected long totalCount = 0;
    protected int docsProcessed;
    protected int docsSkipped;
    protected Type type;

    protected int pageStartIndex = 0;      // indicates what index this page starts at within the entire result set returned by the cursor
    protected int firstDocIndex = 0;       // index of the very first document returned by the cursor, when it is first created
    protected int cursorDocIndex = 0;      // index of the current doc...where the cursor is 'currently' at
    protected Closeable cursor = null;       // closeable wrapping the current db cursor
    protected int taskId = 0;
    protected boolean isCursorExhausted = false;

    /**
     * type defaults to QUERY_RESULT here, while the next constructor takes it from the caller.
     */
    public QueryResult(Object query, Object projection, Object sort) {
        this.query = query;
        this.projection = projection;
        this.sort = sort;

        this.type = Type.QUERY_RESULT;
        resetStats();
    }

    public QueryResult(Object query, Object projection, Object sort, Type type) {
        this.query = query;
        this.projection = projection;
        this.sort = sort;

        this.type = type;
        resetStats();
    }

    /**
     * Wraps one document as a result with no query, projection or sort.
     */
    public QueryResult(Document onlyDoc) {
        this.query = null;
        this.projection = null;
        this.sort = null;

        this.type = Type.QUERY_RESULT;
        resetStats();

        addDocument(onlyDoc);
    }

    /**
     * duration stays null until setDuration is called. The formatting is left to StringHelpers.
     */
    public String getDuration() {
        return StringHelpers.durationToString(duration);
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    /**
     * Only the three counters are cleared. The documents, cursor and indexes are left as they are.
     */
    public synchronized void resetStats() {
        this.totalCount = 0;
        docsProcessed = 0;
        docsSkipped = 0;
    }

    public Object getQuery() {
        return query;
    }

    public Object getProjection() {
        return projection;
    }

    public boolean hasProjection() {
        return false;
    }

    public Object getSort() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void addDocument(Document document) {
        docs.addDocument(document);
    }

    /**
     * Overwrites the counter, whereas documentProcessed adds one to it.
     */
    public void setDocsProcessed(int docsProcessed) {
        this.docsProcessed = docsProcessed;
    }

    public void documentProcessed() {
        ++docsProcessed;
    }

    public int getDocumentsProcessed() {
        return docsProcessed;
    }

    public synchronized void documentSkipped() {
        ++docsSkipped;
    }

    public int getDocumentsSkipped() {
        return docsSkipped;
    }

    public DocsContainer getDocsContainer() {
        return docs;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * Returns an empty string when there is no connection or it has no current user.
     */
    public String getUserName() {
        String userName = "";
        if (connection != null && connection.getCurrentUser() != null)
            userName = connection.getCurrentUser().getName();

        return userName;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public String getServerDescription() {
        return serverDescription;
    }

    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Used to accompany the query string
     */
    public String getProjectionString() {
        return projectionString;
    }

    public void setProjectionString(String projectionString) {
        this.projectionString = projectionString;
    }

    /**
     * Used to accompany the query string
     */
    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }

    /**
     * Warning message attached to this result
     */
    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    /**
     * Returns the index in the full result set at which this page starts
     */
    public int getPageStartIndex() {
        return pageStartIndex;
    }

    public void setPageStartIndex(int pageStartIndex) {
        this.pageStartIndex = pageStartIndex;
    }

    public Closeable getCursor() {
        return cursor;
    }


    /**
     * The field only holds the Closeable. Nothing in this class closes it.
     */
    public void setCursor(Closeable cursor) {
        this.cursor = cursor;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public int getFirstDocIndex() {
        return firstDocIndex;
    }

    /**
     * Also moves cursorDocIndex to the same value. For example, setFirstDocIndex(50) puts the
     * cursor index at 50, and one increaseCursorDocIndex call makes it 51.
     */
    public void setFirstDocIndex(int firstDocIndex) {
        this.firstDocIndex = firstDocIndex;
        this.cursorDocIndex = firstDocIndex;
    }

    public int getCursorDocIndex() {
        return cursorDocIndex;
    }

    /**
     * Neither this method nor increaseCursorDocIndex checks any bounds.
     */
    public void decreaseCursorDocIndex() {
        cursorDocIndex--;
    }

    public void increaseCursorDocIndex() {
        cursorDocIndex++;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public boolean isCursorExhausted() {
        return isCursorExhausted;
    }

    /**
     * The flag changes only through this setter.
     */
    public void setCursorExhausted(boolean cursorExhausted) {
        isCursorExhausted = cursorExhausted;
    }
}
