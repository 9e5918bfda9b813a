package kr.belvirex.chatanswer.neoforge;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge 진입점.
 *
 * <p>여기 핸들러는 모드 로직은 들지 않는다 — 이벤트를 글로벌 {@link NeoForge#EVENT_BUS} 로 받아
 * 플랫폼 중립 코어 {@link ChatAnswerCore} 로 넘기기만 한다.
 */
@Mod(ChatAnswerCore.MOD_ID)
public final class ChatAnswerNeoForge {

    public ChatAnswerNeoForge(IEventBus modBus) {
        // 채팅/로그인/틱 이벤트는 글로벌 버스에 등록.
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onServerChat);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(ChatAnswerNeoForge::onServerTick);
    }

    /** 채팅 감지 — 답을 받는 상태면 제출 후 채팅바에 안 뜨게 cancel. */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        boolean allow = ChatAnswerCore.handleChat(event.getPlayer(), event.getRawText());
        // The chat is cancelled only when the core has taken it as an answer, so a cancelled
        // message is not broadcast.
        if (!allow) event.setCanceled(true);
    }

    /** 플레이어 로그인 — 코어가 안내 전달을 스케줄링. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are passed on, because the core needs a server-side player.
        if (event.getEntity() instanceof ServerPlayer player) {
            ChatAnswerCore.onPlayerJoin(player);
        }
    }

    /** 서버 틱 — 코어가 마커/스케줄러 갱신. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Post runs after each server tick, which drives both the presence marker and the notice
        // countdown.
        ChatAnswerCore.onServerTick(event.getServer());
    }
}
