/*
 * Lets callers hand a Runnable to be run later on the UI thread without depending on a toolkit.
 */
package t3.utils.docsview;

public interface AsyncUiExecutor {
	void asyncExecOnUiThread(Runnable run);
}
