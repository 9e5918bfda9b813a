/*
 * Connects the Fabric server's chat and player-join events to the shared core logic, forwarding
 * each chat message's text and each joining player to it.
 */
package kr.belvirex.chatanswer.fabric;

import kr.belvirex.chatanswer.core.ChatAnswerCore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class ChatAnswerFabric implements ModInitializer {
	@Override
	public void onInitialize() {
		// The boolean from handleChat decides whether the message is sent on; returning false
		// blocks it.
		ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, parameters) -> ChatAnswerCore.handleChat(sender, message.signedContent()));
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> ChatAnswerCore.onPlayerJoin(handler.player));
	}
}
