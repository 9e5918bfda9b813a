// Stand-in for Minecraft's player entity, the type that login events hand over.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Player {
    private final String name;
    private final UUID uuid;

    protected Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }
}
