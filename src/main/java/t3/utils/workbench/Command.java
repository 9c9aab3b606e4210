/*
 * Callbacks a command supplies for its result and for error messages.
 */
package t3.utils.workbench;

import java.util.function.Function;

public interface Command {

    Function<?, Void> getOnResultFunction();

    Function<String, Void> getOnErrorFunction();
}
