/*
 * Hands out a rising request id for each key and tells whether an id is still the latest one
 * issued for its key. The ids live in a plain HashMap.
 */
package t3.utils;

import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class RequestIdManager {
    Map<Object, Integer> currentIds = new HashMap<>();

     /**
      * The first call for a key returns 1, the next returns 2, and so on. Each key has its own
      * counter.
      */
     public int getNewRequestId(Object key) {
        if (!currentIds.containsKey(key))  {
            currentIds.put(key, 0);
        }
        int newRequestId = currentIds.get(key) + 1;
        currentIds.put(key, newRequestId);
        return newRequestId;
     }

     /**
      * A key that has never been given an id is logged at debug level and gives false.
      */
     public boolean isMostRecent(Object key, int id) {
        Integer currRefreshId = currentIds.get(key);
        if (currRefreshId == null) {
            Logger.debug("Unrecorded request: " + key + " id:" + id);
            return false;
        }

        if (id == currRefreshId) {
            return true;
        }
        return false;
     }
}
