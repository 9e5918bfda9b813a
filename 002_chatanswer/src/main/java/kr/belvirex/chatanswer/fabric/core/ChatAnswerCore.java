package kr.belvirex.chatanswer.fabric.core;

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
 * 채팅정답 로직. 스코어보드로 정답 수신 상태를 판단하고,
 * 채팅을 `mq:answer/submit` 함수로 넘긴다.
 */
public final class ChatAnswerCore {

    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "채팅정답";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** 정답 수신 상태를 담는 스코어보드 목표·홀더와 수신 중 상태 값. */
    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    private static final int ACCEPTING_ANSWER_STATE = 5;

    private ChatAnswerCore() {}

    /**
     * 플레이어 접속 시 chat_answer:status storage 의 active 플래그를
     * 1b 로 세팅한다.
     */
    public static void onPlayerJoin(class_3222 sender) {
        MinecraftServer server = sender.method_5682();
        if (server == null) return;

        // 평소 채팅에 보이지 않도록 feedback 을 받지 않는 소스로 실행(조용히 실행).
        // value 1b 는 chat_answer:status 의 active 플래그를 1로 세팅.
        class_2168 silentSource = server.method_3739().method_9217();
        try {
            server.method_3734().method_44252(silentSource,
                    "data modify storage chat_answer:status active set value 1b");
        } catch (Exception e) {
            // This is logged only at debug level, and a failure leaves the join unaffected.
            LOG.debug("[{}] failed to set active flag: {}", MOD_ID, e.toString());
        }
    }

    /**
     * 채팅을 정답으로 가로챌지 여부를 결정한다.
     *
     * @return true 면 일반 채팅으로 송출한다. false 면 채팅을 막는다.
     *         정답을 받는 중이 아닐 때(state≠5) 는 무조건 true 라 평소 채팅을
     *         건드리지 않는다.
     */
    public static boolean handleChat(class_3222 sender, String message) {
        MinecraftServer server = sender.method_5682();
        // Without a server the chat is broadcast unchanged.
        if (server == null) return true;

        if (!isAcceptingAnswer(server)) {
            return true; // 정답을 받는 중이 아니면 일반 채팅 그대로
        }
        // The chat is blocked whether the submission ran, was skipped or failed.
        submitAnswer(server, sender, message);
        // 정답으로 넘긴 채팅은 송출하지 않는다.
        return false;
    }

    /**
     * state==5(답안 수신 중) 인지 스코어보드로 판단한다. 'main' 목표의
     * 'init' 홀더 점수를 읽는다.
     */
    private static boolean isAcceptingAnswer(MinecraftServer server) {
        class_269 scoreboard = server.method_3845();
        class_266 objective = scoreboard.method_1170(SCOREBOARD_OBJECTIVE);
        if (objective == null) return false;

        class_9013 score = scoreboard.method_55430(
                class_9015.method_55422(SCOREBOARD_HOLDER), objective);
        if (score == null) return false;

        // Only a score of exactly 5 means answers are accepted; a missing objective or score reads
        // as not accepting.
        return score.method_55397() == ACCEPTING_ANSWER_STATE;
    }

    /** sanitize 후 sender 를 @s 로 mq:answer/submit 을 호출한다.
     *  정답은 `{text:'...'}` 형태의 인자로 넘긴다. */
    private static void submitAnswer(MinecraftServer server, class_3222 sender, String message) {
        String answer = sanitize(message);
        // An answer emptied by sanitizing, such as one of only spaces, is never submitted.
        if (answer.isEmpty()) return;

        // NBT 문자열 quoting 인라인 이스케이프 — 백슬래시 → 작은따옴표 순.
        String escaped = answer.replace("\\", "\\\\").replace("'", "\\'");
        // Sanitize has already removed double quotes and backslashes, so escaping single quotes
        // keeps the value inside the quoted text argument; it's becomes {text:'it\'s'}.
        String command = "execute as " + sender.method_5845()
                + " run function mq:answer/submit {text:'" + escaped + "'}";

        class_2168 silentSource = server.method_3739().method_9217();
        try {
            server.method_3734().method_44252(silentSource, command);
        } catch (Exception e) {
            // 플레이어 한 명의 오류로 서버를 죽이지 않는다.
            LOG.error("[{}] failed to submit answer for {}: {}",
                    MOD_ID, sender.method_5477().getString(), e.toString());
        }
    }

    /** 명령에 넣기 전 정답 문자열 정리.
     *  - 큰따옴표·백슬래시 제거 (명령 깨뜨림 방어)
     *  - 0x20 미만의 제어문자와 DEL(0x7F) 제거
     *  - 한글 등 유니코드는 보존
     *  - 양끝 공백 trim */
    private static String sanitize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') continue;
            if (c == '\\') continue;
            // This also drops tabs and newlines; characters from 0x80 up, such as Hangul, pass
            // through.
            if (c < 0x20) continue;
            if (c == 0x7f) continue;
            sb.append(c);
        }
        // Trimming runs after filtering, so "  정답\n" becomes "정답".
        return sb.toString().strip();
    }
}
