package kr.belvirex.chatanswer.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.ScoreHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 채팅 정답 모드의 loader 무관 핵심 로직.
 *
 * <p>loader 쪽 모드 클래스는 이벤트를 받아 이 클래스의 메서드에 위임만 하는 얇은 어댑터로 둔다.
 * 채팅 차단, 정답 제출, 신규 입장자 안내, 모드 존재 마커는 전부 여기서 Minecraft API 만 써서 처리한다.
 *
 * <p>답을 받는 상태일 때 들어온 채팅은 퀘스트 모드의 제출 함수로 넘기고, 채팅 자체는 cancel 한다.
 */
public final class ChatAnswerCore {

    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "채팅정답";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /* 스코어보드 상수. */

    /** 글로벌 게임 상태 스코어 objective. 입력 받음 상태가 5. */
    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    private static final int ACCEPTING_ANSWER_STATE = 5;

    /** 이 모드가 켜져 있음을 표시하는 objective. */
    private static final String MOD_PRESENCE_OBJECTIVE = "mq_chat_mod";
    private static final String PRESENCE_HOLDER = "#server";

    /* 입장 안내. */

    /** 안내를 보내기 전 대기 틱. */
    private static final int NOTICE_DELAY_TICKS = 20;

    /** UUID -> 남은 틱. */
    private static final Map<UUID, Integer> PENDING_NOTICES = new ConcurrentHashMap<>();

    private ChatAnswerCore() {}

    /* ---------- 이벤트 디스패치 (loader 의 이벤트 핸들러가 호출) ---------- */

    /** 플레이어 입장 — 안내 대기열에 올린다. loader 의 PlayerLoggedInEvent 에서 호출. */
    public static void onPlayerJoin(ServerPlayer player) {
        String name = player.getName().getString();
        LOG.info("[{}] onPlayerJoin fired for {}, scheduling notice in {} ticks",
                MOD_ID, name, NOTICE_DELAY_TICKS);
        // put replaces any pending entry, so a rejoin restarts the countdown and each UUID gets at
        // most one notice.
        PENDING_NOTICES.put(player.getUUID(), NOTICE_DELAY_TICKS);
    }

    /** 서버 틱마다 — 모드 존재 마커 세팅 + 안내 대기열 처리. */
    public static void onServerTick(MinecraftServer server) {
        // This runs on every tick, so an objective created later is marked within one tick.
        markModPresence(server);

        if (PENDING_NOTICES.isEmpty()) return;
        // 완료한 엔트리를 순회 중에 지우려고 iterator 를 직접 쓴다.
        var it = PENDING_NOTICES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // The count is decremented before it is checked, so a start of 20 fires on the 20th
            // tick after joining.
            int remaining = e.getValue() - 1;
            if (remaining > 0) {
                e.setValue(remaining);
                continue;
            }
            UUID uuid = e.getKey();
            // The entry is removed before the player lookup, so a player who logged out is dropped
            // rather than retried.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) continue; // 로그아웃했으면 드롭
            deliverNotice(server, player);
        }
    }

    /**
     * MOD_PRESENCE_OBJECTIVE 가 있으면 PRESENCE_HOLDER 의 스코어를 1 로 세팅해
     * 이 모드가 켜져 있음을 표시한다.
     */
    private static void markModPresence(MinecraftServer server) {
        var scoreboard = server.getScoreboard();
        var objective = scoreboard.getObjective(MOD_PRESENCE_OBJECTIVE);
        if (objective == null) return;
        scoreboard
                .getOrCreatePlayerScore(ScoreHolder.forNameOnly(PRESENCE_HOLDER), objective)
                .set(1);
    }

    /**
     * 실제 안내 문구 전달 — 플레이어 컨텍스트로 퀘스트 모드의 mq:players/mod_active_notice 함수를 실행.
     */
    private static void deliverNotice(MinecraftServer server, ServerPlayer player) {
        String name = player.getName().getString();
        // The server source keeps server permission for players who are not operators, and
        // execute as ... at @s runs the function as that player. Suppressed output keeps the
        // function's command feedback out of the player's chat.
        var src = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(src,
                    "execute as " + player.getStringUUID() + " at @s run function mq:players/mod_active_notice");
            LOG.info("[{}] mod_active_notice delivered for {}", MOD_ID, name);
        } catch (Exception e) {
            LOG.warn("[{}] failed to deliver mod_active_notice for {}: {}", MOD_ID, name, e.toString(), e);
        }
    }

    /**
     * 채팅 이벤트 감지 — 답을 받는 상태면 제출 후 채팅을 cancel, 그렇지 않으면 진짜 채팅이니 통과.
     *
     * @return true 면 채팅이 정상 처리되어 통과, false 면 loader 쪽에서 cancel 해야 함.
     */
    public static boolean handleChat(ServerPlayer sender, String rawText) {
        MinecraftServer server = sender.level().getServer();
        // Without a server, chat is never intercepted.
        if (server == null) return true;
        if (!isAcceptingAnswer(server)) return true;
        submitAnswer(server, sender, rawText);
        return false; // 이게 loader 쪽의 setCanceled(true) 신호.
    }

    /**
     * 글로벌 게임 상태가 "입력 받음"(5) 일 때만 true.
     * Objective 나 스코어가 없으면 false — 채팅 정상 통과.
     */
    private static boolean isAcceptingAnswer(MinecraftServer server) {
        var scoreboard = server.getScoreboard();
        var objective = scoreboard.getObjective(SCOREBOARD_OBJECTIVE);
        if (objective == null) return false;
        // A holder with no score yields null here and no score is created, so chat passes through.
        var score = scoreboard.getPlayerScoreInfo(ScoreHolder.forNameOnly(SCOREBOARD_HOLDER), objective);
        if (score == null) return false;
        return score.value() == ACCEPTING_ANSWER_STATE;
    }

    /**
     * 정답 제출 — 보낸 플레이어로 퀘스트 모드의 mq:answer/submit 함수 실행.
     *
     * <p>정답 텍스트는 SNBT 작은따옴표 문자열로 이스케이프해 함수 인자로 넘긴다.
     * 정리 후 빈 텍스트면 제출하지 않는다.
     */
    private static void submitAnswer(MinecraftServer server, ServerPlayer sender, String rawText) {
        String safe = sanitize(rawText);
        // Text that is empty after cleaning is not submitted, but handleChat still returns false,
        // so the chat is cancelled anyway.
        if (safe.isEmpty()) return;
        // Only the single quote is escaped to matter here, because the text sits inside '...' in
        // the command; for example it's becomes it\'s.
        String nbt = safe.replace("\\", "\\\\").replace("'", "\\'");
        // This runs from the server's source, so the player's own permission level does not limit
        // the call, while execute as makes the sender @s inside mq:answer/submit.
        String command = "execute as " + sender.getStringUUID()
                + " run function mq:answer/submit {text:'" + nbt + "'}";
        var src = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(src, command);
        } catch (Exception e) {
            LOG.error("[{}] failed to submit answer for {}: {}", MOD_ID, sender.getName().getString(), e.toString());
        }
    }

    /**
     * 정답 텍스트의 컨트롤/구문 문자 제거.
     *
     * <p>큰따옴표·백슬래시와 제어 문자(0x00-0x1F, 0x7F)를 드롭하고 앞뒤 공백을 자른다.
     */
    private static String sanitize(String text) {
        if (text == null) return "";
        var sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') continue;
            if (c < 0x20 || c == 0x7F) continue;
            sb.append(c);
        }
        // Stripping happens after the drops, so "  \"ab\"  " becomes ab.
        return sb.toString().strip();
    }
}
