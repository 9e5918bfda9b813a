/*
 * Hooks the shared chat-answer logic into Fabric server events at startup: chat goes through the
 * answer gate, server start and every tick mark the presence score, and each join queues a delayed
 * notice.
 */
package kr.belvirex.chatanswer.fabric;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin Fabric adapter. Subscribes to {@code ALLOW_CHAT_MESSAGE},
 * {@code SERVER_STARTED}, {@code END_SERVER_TICK} and {@code JOIN} and
 * dispatches to {@link ChatAnswerCore}.
 */
public final class ChatAnswerFabric implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger(ChatAnswerCore.MOD_ID);

    @Override
    public void onInitialize() {
        LOG.info("[{}] Fabric entrypoint onInitialize starting", ChatAnswerCore.MOD_ID);
        try {
            // The core returns false while the round accepts answers, which makes Fabric drop the
            // broadcast; otherwise it returns true and chat proceeds.
            ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                    ChatAnswerCore.handleChat(sender, message.method_44862())
            );

            ServerLifecycleEvents.SERVER_STARTED.register(ChatAnswerCore::onServerStarted);

            ServerPlayConnectionEvents.JOIN.register(
                    (handler, sender, server) -> ChatAnswerCore.onPlayerJoin(handler.field_14140)
            );

            // Each tick subtracts one from every pending notice, so a notice queued at 20 on join
            // is delivered on the twentieth tick afterwards.
            ServerTickEvents.END_SERVER_TICK.register(ChatAnswerCore::onServerTick);

            LOG.info("[{}] Fabric entrypoint registered: ALLOW_CHAT_MESSAGE + SERVER_STARTED + JOIN + TICK",
                    ChatAnswerCore.MOD_ID);
        } catch (Throwable t) {
            // Logs, then rethrows so the error still reaches the loader; handlers registered
            // before the failure remain registered.
            LOG.error("[{}] Fabric entrypoint event registration failed", ChatAnswerCore.MOD_ID, t);
            throw t;
        }
    }
}
