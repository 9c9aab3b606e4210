package t3.utils.properties;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class FieldChecker {
    /** return set of fields that are in requiredFields but not present as a key in map */
    public static Set<String> getMissingFields(Set<String> requiredFields, Map<String,Object> map) {
        // Returns a live Guava view, not a copy: it changes if the map's keys change later, and it
        // cannot be modified. Example: required {a,b} with keys {b,c} gives {a}.
        return Sets.difference(requiredFields, Sets.intersection(requiredFields, map.keySet()));
    }

}
