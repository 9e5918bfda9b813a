package kr.belvirex.chatanswer.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
 * 로더에 의존하지 않는 모드 로직. 각 로더별 진입점은 로더의 이벤트를 이 클래스의
 * 핸들러들로 넘기기만 합니다.
 *
 * <p>답장 제출 상태(`init main` = 5)일 때 플레이어의 채팅을 `mq:answer/submit` 함수로 넘기고,
 * 서버 수준 스코어 `#server mq_chat_mod` 를 1로 채워 데이터팩이 모드 설치를 감지할 수 있게 하며,
 * 참여한 플레이어에게 일정 틱 뒤 `mq:players/mod_active_notice` 함수를 실행합니다.
 */
public final class ChatAnswerCore {

    /**
     * The id also names the NeoForge mod and prefixes every log line.
     */
    public static final String MOD_ID = "chat_answer";

    /** 모드 표시 이름. */
    public static final String DISPLAY_NAME = "채팅정답";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** 답장 제출 상태를 나타내는 스코어 조건. */
    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    private static final int ACCEPTING_ANSWER_STATE = 5;

    /** 모드가 설치돼 있음을 데이터팩에 알리는 서버 수준 스코어. */
    private static final String MOD_PRESENCE_OBJECTIVE = "mq_chat_mod";
    private static final String PRESENCE_HOLDER = "#server";

    /**
     * 참여 후 공고문 전달까지 기다리는 틱 수. 플레이어별 남은 틱을 들고 있다가 매 서버 틱 감소시킵니다.
     */
    private static final int NOTICE_DELAY_TICKS = 20;
    /**
     * Keyed by UUID, so a player who rejoins before delivery restarts the countdown instead of
     * getting two notices.
     */
    private static final Map<UUID, Integer> PENDING_NOTICES = new ConcurrentHashMap<>();

    private ChatAnswerCore() {}

    /**
     * 서버 참여 시 호출됩니다. 공고문 전달을 예약하고 모드 존재 스코어를 채웁니다.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        String name = player.getName().getString();
        LOG.info("[{}] onPlayerJoin fired for {}, scheduling notice in {} ticks", MOD_ID, name, NOTICE_DELAY_TICKS);
        PENDING_NOTICES.put(player.getUUID(), NOTICE_DELAY_TICKS);

        MinecraftServer server = player.level().getServer();
        if (server != null) {
            markModPresence(server);
        }
    }

    /**
     * 서버 시작 직후 호출됩니다. 모드 존재 스코어를 채웁니다.
     */
    public static void onServerStarted(MinecraftServer server) {
        LOG.info("[{}] onServerStarted fired, marking presence", MOD_ID);
        markModPresence(server);
    }

    /**
     * 데이터팩 리로드 직후 호출됩니다. 모드 존재 스코어를 다시 채웁니다.
     */
    public static void onDataPackReload(MinecraftServer server) {
        LOG.info("[{}] onDataPackReload fired, re-marking presence", MOD_ID);
        markModPresence(server);
    }

    /**
     * Rewriting the score every tick restores it even if a datapack resets or clears it between
     * the other hooks.
     */
    public static void onServerTick(MinecraftServer server) {
        // 공고 대기 여부와 무관하게 매 틱 모드 존재 스코어를 다시 채웁니다.
        markModPresence(server);

        if (PENDING_NOTICES.isEmpty()) {
            return;
        }
        for (var it = PENDING_NOTICES.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            // A fresh entry of 20 reaches 0 on the 20th tick after joining, so the notice is sent
            // then, not one tick later.
            int remaining = e.getValue() - 1;
            if (remaining > 0) {
                e.setValue(remaining);
                continue;
            }
            UUID uuid = e.getKey();
            // The entry is removed before looking up the player, so a player who has already left
            // loses the notice and is never retried.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }
            deliverNotice(server, player);
        }
    }

    /**
     * `#server mq_chat_mod = 1` 을 채웁니다. 값이 항상 1이므로 그냥 덮어씁니다.
     *
     * <p>`mq_chat_mod` 목표가 등록돼 있을 때만 세팅합니다.
     */
    private static void markModPresence(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        Objective objective = scoreboard.getObjective(MOD_PRESENCE_OBJECTIVE);
        // The datapack must create the mq_chat_mod objective; until it does, nothing is written.
        if (objective == null) {
            return;
        }
        scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly(PRESENCE_HOLDER), objective).set(1);
    }

    /**
     * 플레이어를 실행 주체로 `mq:players/mod_active_notice` 함수를 실행합니다.
     */
    private static void deliverNotice(MinecraftServer server, ServerPlayer player) {
        String name = player.getName().getString();
        // A server source with execute as ... at @s keeps server permission, so players who are not
        // operators get the notice too, while the joining player is @s inside the function;
        // suppressed output keeps command feedback out of chat.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(source,
                    "execute as " + player.getStringUUID() + " at @s run function mq:players/mod_active_notice");
            LOG.info("[{}] mod_active_notice delivered for {}", MOD_ID, name);
        } catch (Exception e) {
            LOG.warn("[{}] failed to deliver mod_active_notice for {}: {}", MOD_ID, name, e.toString(), e);
        }
    }

    /**
     * 플레이어가 보낸 채팅 1개를 처리합니다. 답장 제출 상태이면 채팅을 답으로 제출합니다.
     *
     * @return {@code true} 면 정상 채팅 브로드캐스트를 허용하고, {@code false} 면 이번 채팅을
     *     취소합니다. 현재는 항상 {@code true} 를 반환합니다.
     */
    public static boolean handleChat(ServerPlayer sender, String rawText) {
        MinecraftServer server = sender.level().getServer();
        if (server == null) {
            // Without a server, chat is never blocked.
            return true;
        }

        if (isAcceptingAnswer(server)) {
            submitAnswer(server, sender, rawText);
            return true;
        }

        return true;
    }

    /** `init` 의 `main` 점수가 5(답장 제출 중)인지 확인합니다. */
    private static boolean isAcceptingAnswer(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        Objective objective = scoreboard.getObjective(SCOREBOARD_OBJECTIVE);
        if (objective == null) {
            return false;
        }
        ReadOnlyScoreInfo score = scoreboard.getPlayerScoreInfo(ScoreHolder.forNameOnly(SCOREBOARD_HOLDER), objective);
        // A missing score counts as not accepting answers.
        return score != null && score.value() == ACCEPTING_ANSWER_STATE;
    }

    /**
     * 플레이어의 채팅 1줄을 `mq:answer/submit` 함수에 `text` 인자로 넘겨, 그 플레이어를 실행
     * 주체로 실행합니다.
     */
    private static void submitAnswer(MinecraftServer server, ServerPlayer sender, String rawText) {
        String safe = sanitize(rawText);
        // Text that sanitizes to nothing is not submitted, but the chat is still broadcast.
        if (safe.isEmpty()) {
            return;
        }
        // SNBT 싱글 따옴표 리터럴에 넣기 위해 역슬래시/싱글 따옴표를 이스케이프합니다.
        String nbt = safe.replace("\\", "\\\\").replace("'", "\\'");
        // Example: the text it's becomes {text:'it\'s'}.
        String command = "execute as " + sender.getStringUUID()
                + " run function mq:answer/submit {text:'" + nbt + "'}";
        // A server source with execute as keeps server permission while making the sender @s.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            LOG.error("[{}] failed to submit answer for {}: {}", MOD_ID, sender.getName().getString(), e.toString());
        }
    }

    /**
     * 답장 텍스트에서 쌍따옴표, 역슬래시, 제어문자를 제거하고 앞뒤 공백을 잘라냅니다.
     */
    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') continue;
            // Drops ASCII control characters and DEL, such as tabs and newlines.
            if (c < 0x20 || c == 0x7F) continue;
            sb.append(c);
        }
        // strip() also trims Unicode whitespace, not only ASCII spaces.
        return sb.toString().strip();
    }
}
