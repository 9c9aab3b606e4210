/*
 * Optional progress and cancel hooks for a background task, each defaulting to not started, not
 * finished, a no-op cancel and zero progress.
 */
package t3.utils.docsview;

public interface BackgroundWorker {
	default boolean hasStarted() { return false; }
	default boolean hasFinished() { return false; }
	default void cancel() {}
	
	default long getProgressTarget() { return 0; }
	default long getProgressCount() { return 0; }
}
