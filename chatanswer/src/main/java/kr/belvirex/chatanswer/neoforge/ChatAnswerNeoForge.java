/*
 * Registers static listeners on the NeoForge game event bus so that chat, server start, datapack
 * sync, player login and post-tick events each hand their server or player to ChatAnswerCore. Chat
 * passes through handleChat, and its boolean result decides whether the message is cancelled. A
 * login schedules a notice that the per-tick handler counts down and delivers.
 */
package kr.belvirex.chatanswer.neoforge;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** NeoForge 진입점 — 각 이벤트를 로더 독립 핵심 로직으로 위임합니다. */
@Mod(ChatAnswerCore.MOD_ID)
public final class ChatAnswerNeoForge {

    /**
     * Each method reference's parameter type tells addListener which event it receives.
     */
    public ChatAnswerNeoForge(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onServerChat);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onDatapackSync);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onServerTick);
    }

    /**
     * 서버 채팅 이벤트. 핵심 로직이 {@code false} 를 반환하면 채팅을 취소합니다.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        boolean allow = ChatAnswerCore.handleChat(event.getPlayer(), event.getRawText());
        if (!allow) {
            event.setCanceled(true);
        }
    }

    /** 서버가 막 시작됨. `mq_chat_mod` 스코어를 채웁니다. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ChatAnswerCore.onServerStarted(event.getServer());
    }

    /**
     * 데이터팩 동기화(리로드 포함) 시 `mq_chat_mod` 스코어를 다시 채웁니다.
     */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        ChatAnswerCore.onDataPackReload(event.getPlayerList().getServer());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The login event carries a generic Player, but the core needs a ServerPlayer for the UUID
        // and server lookup.
        if (event.getEntity() instanceof ServerPlayer player) {
            ChatAnswerCore.onPlayerJoin(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every tick, so a 20-tick notice delay lasts about one second at the normal tick
        // rate.
        ChatAnswerCore.onServerTick(event.getServer());
    }
}
