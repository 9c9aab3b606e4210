/*
 * Tracks a sequence of named operations, each started and then marked as succeeded or failed.
 * Implementations provide start, update, done and getLastOperation. The default methods build on
 * them: next marks the current operation as succeeded before it starts the new one, and the
 * updateLast family reports on whatever getLastOperation returns and returns this for chaining.
 */
package t3.utils.connman;

public interface IProgressTracker {
    String getLastOperation();

    void update(String operation, boolean success, Throwable error);
    void start(String operation);

    void done();

    default void update(String operation, Throwable error) {
        update(operation, false, error);
    }

    default void update(String operation, boolean success) {
        update(operation, success, null);
    }

    default void next(String operation) {
        succeedLast();
        start(operation);
    }

    /**
     * Records the given step as a new operation that has already succeeded, then ends tracking.
     */
    default void done(String operation) {
        start(operation);
        succeedLast();
        done();
    }

    default IProgressTracker updateLast(boolean success, Throwable error) {
        update(getLastOperation(), success, error);
        return this;
    }

    default IProgressTracker updateLast(boolean success) {
        return updateLast(success, null);
    }


    default IProgressTracker failLast() {
        return updateLast(false, null);
    }

    default IProgressTracker failLast(Throwable error) {
        return updateLast(false, error);
    }

    default IProgressTracker succeedLast() {
        return updateLast(true, null);
    }

    public static class Operation {
        public  String operation;
        public  Boolean success = null;
        public  Throwable error = null;

    }
}
