/*
 * Fabric entrypoint that registers two server callbacks during initialization. The chat callback
 * returns handleChat's result, so false cancels the broadcast. The join callback passes the
 * connecting player. Registration errors are logged and rethrown.
 */
package kr.belvirex.chatanswer.fabric;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric entrypoint: wires ChatAnswerCore to ALLOW_CHAT_MESSAGE + JOIN. */
public final class ChatAnswerFabric implements ModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(ChatAnswerCore.MOD_ID);

    @Override
    public void onInitialize() {
        LOG.info("[{}] Fabric entrypoint onInitialize starting", ChatAnswerCore.MOD_ID);
        try {
            ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                    ChatAnswerCore.handleChat(sender, message.signedContent()));
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                    ChatAnswerCore.onPlayerJoin(handler.player));
            LOG.info("[{}] Fabric entrypoint registered: ALLOW_CHAT_MESSAGE + JOIN", ChatAnswerCore.MOD_ID);
        } catch (Throwable t) {
            LOG.error("[{}] Fabric entrypoint event registration failed", ChatAnswerCore.MOD_ID, t);
            // Rethrown after logging, so the loader still sees the failure instead of the mod
            // continuing with only some callbacks registered.
            throw t;
        }
    }
}
