package t3.utils.syncview;

/**
 * A class representing a pair of documents to be compared.
 */
public class SyncPair {
    public Object leftDocId;
    public Object rightDocId;
    /**
     * Starts false and is set only by code outside this class; the no-arg constructor leaves both
     * ids null.
     */
    public boolean succeeded = false;

    public SyncPair() {

    }

    public SyncPair(Object leftDocId, Object rightDocId) {
        this.leftDocId = leftDocId;
        this.rightDocId = rightDocId;
    }
}
