// Stand-in for Minecraft's command dispatcher. It has no parser and no datapack functions: each
// command line is recorded with the source that ran it, if that source may use the command.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

public class Commands {

    /** One command line and the source that ran it. */
    public record Run(CommandSourceStack source, String command) {
        @Override
        public String toString() {
            return "[" + source + "] " + command;
        }
    }

    /** The permission level that the commands the mod runs (execute, function) need in the game. */
    private static final int COMMAND_PERMISSION = 2;

    private final List<Run> runs = new ArrayList<>();

    /**
     * A source below the commands' level cannot use them: nothing runs, and a source whose output
     * is suppressed hears nothing of it.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        if (source.permission() >= COMMAND_PERMISSION) {
            runs.add(new Run(source, command));
        }
    }

    /** Every command run so far, oldest first. */
    public List<Run> runs() {
        return runs;
    }
}
