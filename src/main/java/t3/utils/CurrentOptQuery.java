/*
 * Builds the filter document for a current-operations query from criteria set one call at a time.
 * Each criterion has a value field and a q-prefixed flag. toMap emits only the flagged criteria,
 * building each nested condition as a single-entry map from newSingleDoc. A later call for the
 * same criterion replaces the earlier one: numYieldsMin(2) followed by numYieldsMax(9) keeps only
 * {"$lt": 9}.
 */
package t3.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CurrentOptQuery {

    /**
     * The value and its flag are separate, so "not set" can be told apart from false.
     */
    protected boolean all;
    protected boolean qAll = false;

    protected String database = "";
    protected String collection = "";

    protected boolean qNamespace = false;

    protected boolean waitingForLock;
    protected boolean qWaitingForLock = false;

    protected boolean active;
    protected boolean qActive = false;

    protected Object numYields;
    protected boolean qNumYields = false;

    /**
     * withOpX(int) indexes this array, so reordering it changes which op each index selects.
     */
    public static final String[] opsChoices = new String[]{"none", "update", "insert", "query", "getmore", "remove", "killcursors"};
    protected Set<String> ops;
    protected boolean qOps = false;

    protected Object secsRunning;
    protected boolean qSecsRunning = false;

    protected String client = "";
    protected boolean qClient = false;

    public static Map<String, Object> newSingleDoc(String key, Object val) {
        Map<String, Object> retVal = new HashMap<>();
        retVal.put(key, val);
        return retVal;
    }

    public CurrentOptQuery() {
        ops = new HashSet<>(4);
    }

    public void showAll(boolean yesno) {
        all = yesno;
        qAll = true;
    }

    /**
     * A blank prefix does not set the flag, but it still overwrites the stored prefix. A null
     * argument throws from trim().
     */
    protected void clientStartsWith(String startsWith) {
        client = startsWith.trim();
        if (!client.isEmpty()) {
            qClient = true;
        }
    }

    /**
     * An index outside 0 to 6 is ignored silently.
     */
    public void withOpX(int index) {
        if (index < 0 || index >= opsChoices.length) {
            return;
        }
        withOpX(opsChoices[index]);
    }

    /**
     * ops is a set, so adding the same op twice leaves a single entry.
     */
    protected void withOpX(String op) {
        ops.add(op);
        qOps = true;
    }
    public void withOpNone() { withOpX("none"); }
    public void withOpUpdate() { withOpX("update"); }
    public void withOpInsert() { withOpX("insert"); }
    public void withOpQuery() { withOpX("query"); }
    public void withOpGetMore() { withOpX("getmore"); }
    public void withOpRemove() { withOpX("remove"); }
    public void withOpKillCursors() { withOpX("killcursors"); }

    protected void setNumYield(Object numYields) {
        this.numYields = numYields;
        qNumYields = true;
    }
    public void numYieldsEqual(int numYields) { setNumYield(numYields); }
    /**
     * $gt and $lt are strict: numYieldsMin(3) matches 4 and above, not 3.
     */
    public void numYieldsMin(int min) { setNumYield(newSingleDoc("$gt", min)); }
    public void numYieldsMax(int max) { setNumYield(newSingleDoc("$lt", max)); }

    /**
     * Either part alone turns on the namespace filter; the missing part becomes a wildcard in
     * toMap.
     */
    public void databaseEquals(String db) {
        database = db.trim();
        if (!database.isEmpty()) {
            qNamespace = true;
        }
    }

    public void collectionEquals(String coll) {
        collection = coll.trim();
        if (!collection.isEmpty()) {
            qNamespace = true;
        }
    }

    public void isWaitingForLock(boolean yesno) {
        waitingForLock = yesno;
        qWaitingForLock = true;
    }

    public void isActive(boolean yesno) {
        active = yesno;
        qActive = true;
    }

    protected void setSecsRunning(Object secsRunning) {
        this.secsRunning = secsRunning;
        qSecsRunning = true;
    }
    public void secsRunningEqual(int secs) { setSecsRunning(secs); }
    public void secsRunningMin(int min) { setSecsRunning(newSingleDoc("$gt", min)); }
    public void secsRunningMax(int max) { setSecsRunning(newSingleDoc("$lt", max)); }

    /**
     * Builds a new map on each call. With database "shop" and no collection the pattern is
     * ^shop\..*, and with only collection "orders" it is ^[^.]*\.orders.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        if (qAll) {
            result.put("$all", all);
        }
        if (qNamespace) {
            String regexp = "^" + (database.isEmpty() ? "[^.]*" : database) + "\\."
                    + (collection.isEmpty() ? ".*" : collection);
            result.put("ns", Pattern.compile(regexp));
        }
        if (qSecsRunning) {
            result.put("secs_running", secsRunning);
        }
        if (qWaitingForLock) {
            result.put("waitingForLock", waitingForLock);
        }
        if (qActive) {
            result.put("active", active);
        }
        if (qNumYields) {
            result.put("numYields", numYields);
        }
        if (qOps) {
            // newSingleDoc stores the ops set itself, so a later withOp call also changes a map
            // returned earlier.
            result.put("op", newSingleDoc("$in", ops));
        }
        if (qClient) {
            result.put("client", Pattern.compile("^" + client + ".*"));
        }
        return result;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
