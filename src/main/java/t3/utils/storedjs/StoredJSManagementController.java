package t3.utils.storedjs;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import t3.utils.connman.Connection;

/**
 * Operations on stored Javascript functions grouped under a namespace (jsName). Every operation is
 * asynchronous and reports its result through callbacks instead of a return value. Errors go to a
 * string-accepting failure callback.
 */
public interface StoredJSManagementController {

	/**
	 * Asynchronously fetches the names of the javascript functions which are
	 * currently saved in the database for the specified namespace
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param getFunctionNames
	 *            receives the list of function names and a date
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncGetFunctionNameList(Connection conn, String jsName,
			BiConsumer<List<String>, Date> getFunctionNames,
			Consumer<String> onFailure);

	/**
	 * Asynchronously fetches the Javascript source from the database
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param functionName
	 *            the name of the function to grab Javascript source for
	 * @param onSuccess
	 *            accepts the javascript source for the function requested
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncGetFunctionBody(Connection conn, String jsName,
			String functionName, Consumer<String> onSuccess,
			Consumer<String> onFailure);

	/**
	 * Asynchronously fetches the Javascript source from the database, for each
	 * function name in functionName
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param functionName
	 *            the names of the functions to grab Javascript source for
	 * @param onSuccess
	 *            accepts the javascript source for each function requested,
	 *            indexed by function name
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncGetFunctionBodyList(Connection conn, String jsName,
			List<String> functionName, Consumer<Map<String, String>> onSuccess,
			Consumer<String> onFailure);

	/**
	 * Asynchronously fetches whether or not a function exists
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param newFunctionName
	 *            the name of the function to check existence for
	 * @param onSuccess
	 *            returns a boolean regarding the existence
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncFunctionExists(Connection conn, String jsName,
			String newFunctionName, Consumer<Boolean> onSuccess,
			Consumer<String> onFailure);

	/**
	 * Asynchronously remove a function from the database
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param selectedFunctionName
	 *            the function to remove
	 * @param updateFunctionList
	 *            callback to update the list of function names on completion
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	default public void asyncRemoveFunction(Connection conn, String jsName, String selectedFunctionName, Runnable updateFunctionList, Consumer<String> onFailure) {
		// A single removal is a one-element list removal, so implementations only have to handle
		// the list form. Arrays.asList gives a fixed-size list, so implementations must not add to
		// it or remove from it.
		this.asyncRemoveFunctionList(conn, jsName, Arrays.asList(selectedFunctionName),
				updateFunctionList, onFailure);
		
	}
	
	/**
	 * Asynchronously remove a list of functions from the database
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param selectedFunctionName
	 *            the functions to remove
	 * @param updateFunctionList
	 *            callback to update the list of function names on completion
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncRemoveFunctionList(Connection conn, String jsName, List<String> selectedFunctionName,
			Runnable updateFunctionList, Consumer<String> onFailure);

	/**
	 * Asynchronously save or update the function ensuring concurrency
	 * restrictions, if applicable
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param functionName
	 *            the function to save or update
	 * @param functionBody
	 *            the javascript source text of the function
	 * @param canSave
	 *            a function which determines if concurrency locks are held for
	 *            the function indicated by functionName
	 * @param onSuccessHandler
	 *            what to do when the save succeeded
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncSaveFunction(Connection conn, String jsName,
			String functionName, String functionBody, Supplier<Boolean> canSave,
			Consumer<Boolean> onSuccessHandler, Consumer<String> onFailure);

	/**
	 * Asynchronously save or update the function
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param functionName
	 *            the function to save or update
	 * @param functionBody
	 *            the javascript source text of the function
	 * @param onSuccess
	 *            what to do when the save succeeded
	 * @param onFailure
	 *            a callback which accepts the error message if anything occurs
	 */
	default public void asyncSaveFunction(Connection conn, String jsName,
			String functionName, String functionBody,
			Consumer<Boolean> onSuccess, Consumer<String> onFailure) {
		// Passes null as canSave, so implementations must treat a null supplier as "no concurrency
		// check" rather than calling it.
		asyncSaveFunction(conn, jsName, functionName, functionBody, null,
				onSuccess, onFailure);
	}

	/**
	 * Asynchronously change a functions name ensuring concurrency
	 * restrictions, if applicable
	 * 
	 * @param conn
	 *            database connection
	 * @param jsName
	 *            Javascript 'namespace'
	 * @param oldFunctionName
	 *            the function name to change
	 * @param newFunctionName
	 *            the new function name
	 * @param canRename
	 *            a function which determines if concurrency locks are held for
	 *            the function indicated by the functionNames
	 * @param updateListHandler
	 *            what to do when the rename succeeded
	 * @param showGrowlMessage
	 *            a callback which accepts the error message if anything occurs
	 */
	public void asyncRenameFunction(Connection conn, String jsName,
			String oldFunctionName, String newFunctionName,
			Supplier<Boolean> canRename, Consumer<Boolean> updateListHandler,
			Consumer<String> showGrowlMessage);

	/**
	 * Get the name of the javascript file collection
	 */
	public String getJSCollectionName();

}
