package kr.belvirex.chatanswer.neoforge;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * NeoForge bridge for {@link ChatAnswerCore}.
 *
 * <p>Forwards {@link ServerChatEvent} (cancelling it when the message was
 * taken as an answer) and {@link PlayerEvent.PlayerLoggedInEvent} to the
 * core.</p>
 */
@Mod(ChatAnswerCore.MOD_ID)
public final class ChatAnswerNeoForge {
    /**
     * Chat and login events fire on the game bus, so the listeners go there rather than on the mod
     * bus.
     */
    public ChatAnswerNeoForge(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onServerChat);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onPlayerLogin);
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        boolean allow = ChatAnswerCore.handleChat(event.getPlayer(), event.getRawText());
        // A true result lets the chat be broadcast to other clients;
        // false cancels it.
        if (!allow) {
            // A cancelled event is not broadcast, so other players never see a submitted answer.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are forwarded, because the core needs a ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            ChatAnswerCore.onPlayerJoin(player);
        }
    }
}
