/*
 * Contract for an object that registers its command handlers on an executor.
 */
package t3.utils.workbench;

public interface CommandsRegistry {

    void registerCommands(CommandExecutor commandExecutor);
}
