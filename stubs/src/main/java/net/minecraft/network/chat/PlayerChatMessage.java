// Stand-in for Minecraft's signed chat message: only the text the player typed.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
