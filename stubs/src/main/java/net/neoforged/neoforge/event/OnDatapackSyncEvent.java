// Stand-in for NeoForge's event posted when datapacks are synced to players, as after a reload.
package net.neoforged.neoforge.event;

import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;

    public OnDatapackSyncEvent(PlayerList playerList) {
        this.playerList = playerList;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
