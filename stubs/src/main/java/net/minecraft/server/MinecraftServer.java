// Stand-in for the Minecraft server: its scoreboard, commands, console source and player list.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.Scoreboard;

/**
 * Its console source lacks the position and level that the game's source carries.
 */
public class MinecraftServer {
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", 4, false);
    }
}
