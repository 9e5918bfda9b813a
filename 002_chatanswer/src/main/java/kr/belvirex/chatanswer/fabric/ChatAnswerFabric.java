/*
 * Registers two server hooks when the mod starts: each chat message goes to
 * ChatAnswerCore.handleChat, whose boolean result decides whether the message is broadcast, and
 * each player join goes to ChatAnswerCore.onPlayerJoin.
 */
package kr.belvirex.chatanswer.fabric;

import kr.belvirex.chatanswer.fabric.core.ChatAnswerCore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class ChatAnswerFabric implements ModInitializer {

    /**
     * If handleChat returns false, the chat message is blocked instead of being broadcast.
     */
    @Override
    public void onInitialize() {
        // 정답 수신 중이면 채팅을 정답으로 가로채고 송출을 막는다
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                ChatAnswerCore.handleChat(sender, message.method_44862()));

        // 접속 시 active 플래그 세팅
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ChatAnswerCore.onPlayerJoin(handler.field_14140));
    }
}
