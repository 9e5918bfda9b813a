// Stand-in for Fabric API's message events: a chat line is broadcast unless a callback returns false.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {

    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(callbacks -> (message, sender, params) -> {
        for (AllowChatMessage callback : callbacks) {
            if (!callback.allowChatMessage(message, sender, params)) {
                return false;
            }
        }
        return true;
    });

    private ServerMessageEvents() {}

    public interface AllowChatMessage {
        /** The chat type parameters are not modelled here. */
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, Object params);
    }
}
