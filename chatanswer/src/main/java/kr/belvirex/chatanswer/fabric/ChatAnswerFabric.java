/*
 * Hooks the mod's server-side behaviour into Fabric by registering callbacks that all forward to
 * ChatAnswerCore: chat filtering, server start, successful data pack reloads, player joins and the
 * end of every server tick. Everything is registered once during mod initialization.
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

public final class ChatAnswerFabric implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger(ChatAnswerCore.MOD_ID);

    @Override
    public void onInitialize() {
        LOG.info("[{}] Fabric entrypoint onInitialize starting", ChatAnswerCore.MOD_ID);
        try {
            // The core decides whether the chat message is let through
            ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                    ChatAnswerCore.handleChat(sender, message.signedContent()));

            ServerLifecycleEvents.SERVER_STARTED.register(ChatAnswerCore::onServerStarted);
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
                // Only successful reloads reach the core; a failed reload is ignored.
                if (success) ChatAnswerCore.onDataPackReload(server);
            });
            // handler.player is the player who just connected.
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                    ChatAnswerCore.onPlayerJoin(handler.player));
            // Runs after every server tick, so the core's tick handler should stay cheap.
            ServerTickEvents.END_SERVER_TICK.register(ChatAnswerCore::onServerTick);
            LOG.info("[{}] Fabric entrypoint registered: ALLOW_CHAT_MESSAGE + SERVER_STARTED + END_DATA_PACK_RELOAD + JOIN + TICK",
                    ChatAnswerCore.MOD_ID);
        } catch (Throwable t) {
            LOG.error("[{}] Fabric entrypoint event registration failed", ChatAnswerCore.MOD_ID, t);
            // The failure is logged, then passed on, so initialization still fails rather than
            // continuing with only some events registered.
            throw t;
        }
    }
}
