package kr.belvirex.chatanswer.core;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2168;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_3222;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-agnostic gameplay hooks. Each loader entrypoint should call
 * {@link #handleChat} for chat messages and {@link #onPlayerJoin} from its
 * join event to dispatch into the shared logic.
 *
 * <h2>Answer gate</h2>
 *
 * A chat line from a player is forwarded to the helper function
 * {@code mq:answer/submit} (and thereby cancelled from global chat) iff the
 * round's {@code main.init} score is exactly
 * {@link #ACCEPTING_ANSWER_STATE} ({@code 5}). During any other phase the
 * chat passes through unchanged so the server behaves like vanilla.
 *
 * <h2>Mod-active presence</h2>
 *
 * <ul>
 *   <li>On {@code SERVER_STARTED} we set {@code mq_chat_mod[#server] = 1}
 *       when the objective exists.</li>
 *   <li>On {@code JOIN} we schedule a "mod-active notice" delivery a few
 *       ticks later. After the delay the function
 *       {@code mq:players/mod_active_notice} is invoked as the player so the
 *       welcome text reaches them.</li>
 *   <li>On {@code END_SERVER_TICK} we keep the {@code #server} marker fresh.</li>
 * </ul>
 */
public final class ChatAnswerCore {
    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "채팅정답";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** Scoreboard objective + holder that hold the round state. */
    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    private static final int ACCEPTING_ANSWER_STATE = 5;

    /** Mod-active presence marker. */
    private static final String MOD_PRESENCE_OBJECTIVE = "mq_chat_mod";
    private static final String PRESENCE_HOLDER = "#server";

    /**
     * Tick delay (≈1s @ 20 TPS) between JOIN and the mod-active notice being
     * delivered.
     */
    private static final int NOTICE_DELAY_TICKS = 20;

    /** uuid -> remaining ticks. Populated on JOIN, drained on END_SERVER_TICK. */
    private static final Map<UUID, Integer> PENDING_NOTICES = new ConcurrentHashMap<>();

    private ChatAnswerCore() {
    }

    /* ------------------------------------------------------------------ */
    /* JOIN — schedule mod_active_notice                                   */
    /* ------------------------------------------------------------------ */

    /**
     * Schedule a one-off delivery of {@code mq:players/mod_active_notice}
     * a few ticks after this player joins.
     */
    public static void onPlayerJoin(class_3222 player) {
        String name = player.method_5477().getString();
        LOG.info("[{}] onPlayerJoin fired for {}, scheduling notice in {} ticks",
                MOD_ID, name, NOTICE_DELAY_TICKS);
        // Keyed by UUID, so a rejoin within the delay overwrites the pending entry and restarts
        // the countdown at 20.
        PENDING_NOTICES.put(player.method_5667(), NOTICE_DELAY_TICKS);
        // Also re-mark the server presence on join.
        MinecraftServer server = player.method_51469().method_8503();
        if (server != null) {
            markModPresence(server);
        }
    }

    /* ------------------------------------------------------------------ */
    /* SERVER_STARTED — mark presence                                      */
    /* ------------------------------------------------------------------ */

    public static void onServerStarted(MinecraftServer server) {
        LOG.info("[{}] onServerStarted fired, marking presence", MOD_ID);
        markModPresence(server);
    }

    /* ------------------------------------------------------------------ */
    /* SERVER_TICK — keep presence fresh and drain scheduled notices       */
    /* ------------------------------------------------------------------ */

    public static void onServerTick(MinecraftServer server) {
        // This runs before the empty check, so the presence marker is rewritten on every tick, not
        // only while notices are pending.
        markModPresence(server);
        if (PENDING_NOTICES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Integer>> it = PENDING_NOTICES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // Each tick counts down by one. A join stores 20, so the notice fires on the 20th tick
            // after the join, when the count reaches 0.
            int remaining = e.getValue() - 1;
            if (remaining > 0) {
                e.setValue(remaining);
                continue;
            }
            UUID uuid = e.getKey();
            // The entry is removed before the player lookup, so a notice is tried at most once and
            // is dropped if the player has left.
            it.remove();
            class_3222 player = server.method_3760().method_14602(uuid);
            if (player == null) {
                continue; // disconnected during the delay
            }
            deliverNotice(server, player);
        }
    }

    private static void markModPresence(MinecraftServer server) {
        class_269 scoreboard = server.method_3845();
        class_266 objective = scoreboard.method_1170(MOD_PRESENCE_OBJECTIVE);
        if (objective == null) {
            // Objective not created yet — bail. The next tick / join retries.
            return;
        }
        // Writes 1 on every call, so the marker comes back within a tick if a datapack resets it.
        scoreboard.method_1180(class_9015.method_55422(PRESENCE_HOLDER), objective).method_55410(1);
    }

    private static void deliverNotice(MinecraftServer server, class_3222 player) {
        String name = player.method_5477().getString();
        // The server source keeps server permission for players who are not operators, and
        // execute as ... at @s runs the notice function as that player.
        class_2168 source = server.method_3739().method_9217();
        try {
            server.method_3734().method_44252(source,
                    "execute as " + player.method_5845() + " at @s run function mq:players/mod_active_notice");
            LOG.info("[{}] mod_active_notice delivered for {}", MOD_ID, name);
        } catch (Exception e) {
            LOG.warn("[{}] failed to deliver mod_active_notice for {}: {}",
                    MOD_ID, name, e.toString(), e);
        }
    }

    /* ------------------------------------------------------------------ */
    /* CHAT — gate + answer submission                                     */
    /* ------------------------------------------------------------------ */

    /**
     * @return {@code false} to cancel the original chat message,
     *         {@code true} to let vanilla handle it.
     */
    public static boolean handleChat(class_3222 sender, String rawText) {
        MinecraftServer server = sender.method_51469().method_8503();
        if (server == null) {
            return true;
        }
        if (!isAcceptingAnswer(server)) {
            return true;
        }
        submitAnswer(server, sender, rawText);
        // Returns false even when sanitizing leaves nothing to submit, so such a line is still
        // removed from chat while the state is 5.
        return false;
    }

    private static boolean isAcceptingAnswer(MinecraftServer server) {
        class_269 scoreboard = server.method_3845();
        class_266 objective = scoreboard.method_1170(SCOREBOARD_OBJECTIVE);
        if (objective == null) {
            return false;
        }
        class_9013 score = scoreboard.method_55430(class_9015.method_55422(SCOREBOARD_HOLDER), objective);
        if (score == null) {
            return false;
        }
        // Only the exact value 5 opens the gate. A missing objective or score counts as not
        // accepting.
        return score.method_55397() == ACCEPTING_ANSWER_STATE;
    }

    private static void submitAnswer(MinecraftServer server, class_3222 sender, String rawText) {
        String safe = sanitize(rawText);
        if (safe.isEmpty()) {
            return;
        }
        // Single quotes are escaped because the text is embedded in a single-quoted SNBT string in
        // the function argument below.
        String nbt = safe.replace("\\", "\\\\").replace("'", "\\'");
        String command = "execute as " + sender.method_5845() + " run function mq:answer/submit {text:'" + nbt + "'}";
        // Runs from the server's own source. The execute as prefix makes the sender the executor
        // of mq:answer/submit.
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
            // Drops double quotes, backslashes, control characters such as newline and tab, and
            // DEL, then trims the result. For example, a space, a"b, a newline and a space become
            // ab.
            if (c == '"' || c == '\\') continue;
            if (c < 0x20 || c == 0x7F) continue;
            sb.append(c);
        }
        return sb.toString().strip();
    }
}
