/*
 * Holds the fixed vocabulary of the map-reduce dialog: an enum of output actions, each pairing a
 * short key with help text, and string constants used as keys in the option and output property
 * maps. The class cannot be instantiated and holds no state, so every member is read statically.
 */
package t3.utils.mapreduce;

/**
 * A utility class for the map-reduce dialog that provides options (enums, constants)
 */
public class MapReduceOptions {


    /**
     * types of output possible for a map-reduce job
     */
    public enum OutAction {
        /**
         * Each constant's first argument is the key that toString returns and fromString matches;
         * the second is the text getHelp returns.
         */
        INLINE("inline",
                "Perform the map-reduce operation in memory and return the result. Nothing will be modified " +
                "MongoDB constraint: The result must fit within the maximum size of a BSON document."),
        REPLACE("replace", "Replace the contents of output collection if it exists"),
        MERGE("merge", "Merge the new result with the existing result if the output collection " +
                "already exists. If an existing document has the same key as the new result, overwrite that existing document."),
        REDUCE("reduce", "Merge the new result with the existing result if the output collection already exists. " +
                "If an existing document has the same key as the new result, apply the reduce function to both the new " +
                "and the existing documents and overwrite the existing document with the result.");

        private final String key;
        private final String help;

        OutAction(String key, String help) {
            this.key = key;
            this.help = help;
        }

        public String getHelp() {
            return help;
        }

        @Override
        public String toString() {
            return key;
        }

        /**
         * Linear search over the four actions by exact, case-sensitive key, so
         * fromString(a.toString()) gives back a, while "Merge", an unknown key or a null key gives
         * null, which callers must check.
         */
        public static OutAction fromString(String key) {
            for (OutAction type : OutAction.values()) {
                if (type.key.equals(key)) return type;
            }
            return null; // just return null if key is not found
        }
    }

    public static final String INPUT_COLLECTION = "mapReduce";

    // map-reduce option keys
    public static final String MAP = "map";
    public static final String REDUCE = "reduce";
    public static final String FINALIZE = "finalize";
    public static final String SCOPE = "scope";
    public static final String QUERY = "query";
    public static final String SORT = "sort";
    public static final String LIMIT = "limit";
    public static final String OUT = "out";

    // output keys
    public static final String OUTDB = "db";
    public static final String OUTSHARDED = "sharded";
    public static final String OUTNONATOMIC = "nonAtomic";

    public static final String INPUTDB = "inputDB";


    /**
     * Key under which the chosen OutAction is kept, separate from the OUT option key.
     */
    public static final String OUTTYPE = "outAction";


    private MapReduceOptions() {}
}
