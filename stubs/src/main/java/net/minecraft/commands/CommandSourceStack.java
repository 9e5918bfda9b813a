// Stand-in for Minecraft's command source: who runs a command, and whether its output is suppressed.
package net.minecraft.commands;

public record CommandSourceStack(String textName, boolean silent) {

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(textName, true);
    }

    @Override
    public String toString() {
        return silent ? textName + ", output suppressed" : textName;
    }
}
