// Stand-in for Minecraft's list of online players.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * Names are compared case-sensitively here, unlike the game's lookup, which ignores case.
     */
    public ServerPlayer getPlayerByName(String name) {
        return players.values().stream().filter(p -> p.getName().getString().equals(name)).findFirst().orElse(null);
    }
}
