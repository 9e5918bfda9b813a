/*
 * Hooks the chat-answer logic into Fabric server events at startup: each chat message goes to the
 * core handler, which may cancel it, and each player join runs the core join hook.
 */
package kr.belvirex.chatanswer.fabric;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.fabricmc.api.ModInitializer;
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
            // The handler's boolean is the event's verdict, so false stops the message being
            // broadcast.
            ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                    ChatAnswerCore.handleChat(sender, message.method_44862()));
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                    ChatAnswerCore.onPlayerJoin(handler.field_14140));
            LOG.info("[{}] Fabric entrypoint registered: ALLOW_CHAT_MESSAGE + JOIN", ChatAnswerCore.MOD_ID);
        } catch (Throwable t) {
            LOG.error("[{}] Fabric entrypoint event registration failed", ChatAnswerCore.MOD_ID, t);
            // Rethrowing makes a failed registration fatal rather than leaving the mod loaded
            // without its hooks.
            throw t;
        }
    }
}
