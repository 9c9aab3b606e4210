/*
 * Contract for dispatching commands to handlers registered per command class, fed from a registry.
 */
package t3.utils.workbench;

import java.util.function.Function;

public interface CommandExecutor {

    void registerCommands(CommandsRegistry registry);

    void register(Class<?> commandClass, Function<Command, Void> commandConsumer);

    void execute(Command command);
}
