// Stand-in for Minecraft's command source: who runs a command, at what permission level, and
// whether its output is suppressed.
package net.minecraft.commands;

public record CommandSourceStack(String textName, int permission, boolean silent) {

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(textName, permission, true);
    }

    @Override
    public String toString() {
        return silent ? textName + ", output suppressed" : textName;
    }
}
