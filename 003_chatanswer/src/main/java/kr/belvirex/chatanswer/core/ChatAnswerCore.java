/*
 * Routes chat and join events from a platform entrypoint into server commands. On join, it runs a
 * datapack function as the joining player with command output suppressed. On chat, it reads the
 * score of the fake holder "init" on objective "main". Only when that score equals 5 is the
 * message sanitized, escaped into a single-quoted SNBT string and passed to an answer function as
 * the sender, and the broadcast is then withheld. All game state lives in the server scoreboard,
 * and the class keeps none of its own.
 */
package kr.belvirex.chatanswer.core;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-agnostic chat answer core. Each platform entrypoint hooks:
 *   1) chat-message event -> handleChat(sender, signedContent)
 *   2) player-join event  -> onPlayerJoin(player)
 */
public final class ChatAnswerCore {

    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "채팅정답";

    /**
     * Named by the mod id, so the Fabric entrypoint's logger shares the same name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** Scoreboard objective holding the game state. */
    private static final String SCOREBOARD_OBJECTIVE = "main";
    /** Fake-holder carrying the current phase number. */
    private static final String SCOREBOARD_HOLDER = "init";
    /** Phase number where players submit answers via chat. */
    private static final int ACCEPTING_ANSWER_STATE = 5;

    /**
     * Not instantiable, because every member is static.
     */
    private ChatAnswerCore() {}

    /**
     * Runs the mq:players/mod_active_notice function as the joining player.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        String name = player.getName().getString();
        LOG.info("[{}] onPlayerJoin fired for {}", MOD_ID, name);
        MinecraftServer server = player.level().getServer();
        // A null server skips the notice with a warning instead of throwing inside the join event.
        if (server == null) {
            LOG.warn("[{}] onPlayerJoin: server is null, skipping notice for {}", MOD_ID, name);
            return;
        }
        // The server source runs with feedback suppressed, and "execute as <uuid> at @s" moves
        // both the executor and the position onto the joining player.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        String command = "execute as " + player.getStringUUID()
                + " at @s run function mq:players/mod_active_notice";
        try {
            server.getCommands().performPrefixedCommand(source, command);
            LOG.info("[{}] mod_active_notice invoked for {}", MOD_ID, name);
        } catch (Exception e) {
            // Failures are logged with their stack trace and swallowed, so a broken function
            // cannot abort the join handling.
            LOG.warn("[{}] failed to invoke mod_active_notice for {}: {}",
                    MOD_ID, name, e.toString(), e);
        }
    }

    /**
     * @return {@code true} to allow the chat message to broadcast (no-op),
     *         {@code false} to suppress it.
     */
    public static boolean handleChat(ServerPlayer sender, String rawText) {
        MinecraftServer server = sender.level().getServer();
        if (server == null) {
            return true;
        }
        // Outside the answer phase the chat goes through untouched.
        if (!isAcceptingAnswer(server)) {
            return true;
        }
        submitAnswer(server, sender, rawText);
        // Chat is withheld once the answer phase is active, even when sanitizing leaves nothing to
        // submit.
        return false;
    }

    private static boolean isAcceptingAnswer(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        Objective objective = scoreboard.getObjective(SCOREBOARD_OBJECTIVE);
        // A missing objective or an unset holder score counts as not accepting, so chat passes
        // normally before the scoreboard is set up.
        if (objective == null) {
            return false;
        }
        ReadOnlyScoreInfo score = scoreboard.getPlayerScoreInfo(
                ScoreHolder.forNameOnly(SCOREBOARD_HOLDER), objective);
        if (score == null) {
            return false;
        }
        return score.value() == ACCEPTING_ANSWER_STATE;
    }

    private static void submitAnswer(MinecraftServer server, ServerPlayer sender, String rawText) {
        String safe = sanitize(rawText);
        if (safe.isEmpty()) {
            return;
        }
        // Backslashes are doubled before quotes are escaped, so the added escape characters are
        // not doubled again. For example, it's becomes it\'s inside the single-quoted value.
        String nbt = safe.replace("\\", "\\\\").replace("'", "\\'");
        // The text becomes the function's macro compound {text:'...'}. The executor is the sender,
        // but the position stays at the server source's.
        String command = "execute as " + sender.getStringUUID()
                + " run function mq:answer/submit {text:'" + nbt + "'}";
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            // Logged without a stack trace and swallowed, so the chat is still suppressed.
            LOG.error("[{}] failed to submit answer for {}: {}",
                    MOD_ID, sender.getName().getString(), e.toString());
        }
    }

    /**
     * Drops double quotes, backslashes, C0 control characters and DEL, then trims the ends. For
     * example, "  a\"b\n " becomes "ab", and null becomes empty.
     */
    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\' || c < 0x20 || c == 0x7F) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString().strip();
    }
}
