package kr.belvirex.chatanswer.core;

import net.minecraft.class_2168;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_3222;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatAnswerCore {

    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "\ucc44\ud305\uc815\ub2f5";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    /**
     * Chat is captured only while objective "main" holds exactly this score for holder "init". Any
     * other score, or a missing objective or score, lets chat through normally.
     */
    private static final int ACCEPTING_ANSWER_STATE = 5;

    private ChatAnswerCore() {
    }

    /**
     * Sets storage flag {@code chat_answer:status active} to {@code 1b} when a player joins the server.
     */
    public static void onPlayerJoin(class_3222 player) {
        String playerName = player.method_5477().getString();
        LOG.info("[{}] onPlayerJoin fired for {}", MOD_ID, playerName);

        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            LOG.warn("[{}] onPlayerJoin: server is null, skipping active-flag set for {}", MOD_ID, playerName);
            return;
        }

        class_2168 source = server.method_3739().method_9217();
        // Failures are logged and not rethrown, so a failed command never aborts the join
        // handling.
        try {
            server.method_3734().method_44252(source,
                    "data modify storage chat_answer:status active set value 1b");
            LOG.info("[{}] active=1b set after {} joined", MOD_ID, playerName);
        } catch (Exception e) {
            LOG.warn("[{}] failed to set active flag for {}: {}", MOD_ID, playerName, e.toString(), e);
        }
    }

    /**
     * Decides whether to cancel a chat message in favor of a question answer.
     *
     * @return {@code true} to allow the chat message through unchanged; {@code false} to cancel
     *     it (the caller must suppress broadcasting the original message). When cancelled, the
     *     sanitized message text is forwarded to {@code /execute as <player> run function
     *     mq:answer/submit {text:'...'}} via the server command dispatcher.
     */
    public static boolean handleChat(class_3222 sender, String rawText) {
        MinecraftServer server = sender.method_51469().method_8503();
        if (server == null) {
            // Without a server the message is never intercepted.
            return true;
        }
        if (!isAcceptingAnswer(server)) {
            return true;                     // fall through to default chat handling
        }
        submitAnswer(server, sender, rawText);
        // The message is cancelled even when submitAnswer sends nothing because the sanitized text
        // was empty.
        return false;                        // suppress the original message
    }

    private static boolean isAcceptingAnswer(MinecraftServer server) {
        class_269 scoreboard = server.method_3845();
        class_266 obj = scoreboard.method_1170(SCOREBOARD_OBJECTIVE);
        if (obj == null) {
            return false;
        }
        class_9013 info = scoreboard.method_55430(
                class_9015.method_55422(SCOREBOARD_HOLDER), obj);
        if (info == null) {
            return false;
        }
        return info.method_55397() == ACCEPTING_ANSWER_STATE;
    }

    private static void submitAnswer(MinecraftServer server, class_3222 sender, String rawText) {
        // Double quotes, backslashes and control characters are dropped before trimming. For
        // example, "  hi\"  " becomes "hi".
        String safe = sanitize(rawText);
        if (safe.isEmpty()) {
            return;
        }
        // The text is placed inside a single-quoted string in the command, so single quotes must
        // be escaped. For example, it's becomes it\'s.
        String escaped = safe.replace("\\", "\\\\").replace("'", "\\'");
        String command = "execute as " + sender.method_5845()
                + " run function mq:answer/submit {text:'" + escaped + "'}";
        // The command runs from the server's command source, and "execute as" then makes the
        // sender the executor.
        class_2168 source = server.method_3739().method_9217();
        try {
            server.method_3734().method_44252(source, command);
        } catch (Exception e) {
            LOG.error("[{}] failed to submit answer for {}: {}",
                    MOD_ID, sender.method_5477().getString(), e.toString());
        }
    }

    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Everything below 0x20, plus 0x7F, is removed, so tabs and newlines never reach the
            // command.
            if (c == '"' || c == '\\' || c < 0x20 || c == 0x7F) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString().strip();
    }
}
