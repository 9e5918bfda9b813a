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
 * Loader-agnostic implementation of the "채팅정답" mod.
 *
 * <p>A loader event listener calls {@link #handleChat(ServerPlayer, String)}
 * for every chat message and {@link #onPlayerJoin(ServerPlayer)} when a
 * player logs in.</p>
 *
 * <ul>
 *   <li>Only reacts when the <c>init</c> holder's <c>main</c> score is
 *       {@code 5} (i.e. the answer window is open).</li>
 *   <li>Strips double quotes, backslashes, and control / DEL characters from
 *       the incoming message before it is embedded inside the
 *       <c>{text:'...'}</c> compound passed to the answer function.</li>
 *   <li>Messages that are blank after sanitizing are not submitted.</li>
 * </ul>
 */
public final class ChatAnswerCore {
    private ChatAnswerCore() { }

    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "채팅정답";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** Scoreboard objective + score holder that hold the answer state. */
    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    /**
     * Only this exact score opens the window. Any other value, a missing objective or a holder
     * without a score leaves chat untouched.
     */
    private static final int ACCEPTING_ANSWER_STATE = 5;

    /**
     * Marks the mod as active in the {@code chat_answer:status} storage.
     *
     * @param player the player who just joined
     */
    public static void onPlayerJoin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;

        // Output is suppressed so command feedback is not echoed back.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(source,
                "data modify storage chat_answer:status active set value 1b");
        } catch (Exception e) {
            // A failure is only logged at debug level, and the login continues.
            LOG.debug("[{}] failed to set active flag: {}", MOD_ID, e.toString());
        }
    }

    /**
     * Called by the loader bridge for every chat message.
     *
     * @param sender the player who typed the message
     * @param rawText the raw chat text (no formatting applied)
     * @return {@code false} when the message was consumed as an answer and
     *         the loader should cancel further chat handling for it,
     *         {@code true} when the chat should pass through normally
     */
    public static boolean handleChat(ServerPlayer sender, String rawText) {
        MinecraftServer server = sender.level().getServer();
        if (server == null) return true;

        if (!isAcceptingAnswer(server)) {
            // Window closed – let chat pass through normally so other mods see it.
            return true;
        }

        // The message counts as consumed once the window is open, even when sanitizing leaves
        // nothing and no command runs, so it is still hidden from chat.
        submitAnswer(server, sender, rawText);
        return false;
    }

    /**
     * Answers are accepted only while the holder's score equals the accepting state.
     */
    private static boolean isAcceptingAnswer(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        Objective objective = scoreboard.getObjective(SCOREBOARD_OBJECTIVE);
        if (objective == null) return false;

        ReadOnlyScoreInfo score = scoreboard.getPlayerScoreInfo(
            ScoreHolder.forNameOnly(SCOREBOARD_HOLDER),
            objective);
        if (score == null) return false;

        return score.value() == ACCEPTING_ANSWER_STATE;
    }

    private static void submitAnswer(MinecraftServer server, ServerPlayer sender, String rawText) {
        String safe = sanitize(rawText);
        if (safe.isEmpty()) return;

        // Escape backslashes and single quotes so the text stays inside the
        // single-quoted string literal.
        String nbt = safe.replace("\\", "\\\\").replace("'", "\\'");

        // Running as the sender's UUID makes the function's executor the player who typed. For
        // example, it's ok becomes {text:'it\'s ok'}.
        String command =
            "execute as " + sender.getStringUUID() +
            " run function mq:answer/submit {text:'" + nbt + "'}";

        // The server source, not the player, runs the command, so the player's own permission
        // level does not limit it.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            // Command failures are logged so chat handling keeps going.
            LOG.error("[{}] failed to submit answer for {}: {}",
                MOD_ID, sender.getName().getString(), e.toString());
        }
    }

    /**
     * Strip characters that would either break the generated command or
     * pollute the answer string: double quotes, backslashes, control
     * characters below a space and DEL. Leading/trailing whitespace is
     * trimmed.
     */
    private static String sanitize(String text) {
        // A null message becomes empty, so nothing is submitted.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quotes and backslashes are dropped, not escaped, so a"b\c reaches the function as
            // abc.
            if (c == '"' || c == '\\') continue;
            // Tab and newline fall below a space, so they are removed too, and the generated
            // command stays on one line.
            if (c < ' ' || c == 0x7F) continue;
            sb.append(c);
        }
        // strip() also removes Unicode whitespace, so a message of only spaces becomes empty and
        // is skipped.
        return sb.toString().strip();
    }
}
