// Stand-in for Minecraft's command dispatcher. It has no parser and no datapack functions: each
// command line is recorded with the source that ran it.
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

    private final List<Run> runs = new ArrayList<>();

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        runs.add(new Run(source, command));
    }

    /** Every command run so far, oldest first. */
    public List<Run> runs() {
        return runs;
    }
}
