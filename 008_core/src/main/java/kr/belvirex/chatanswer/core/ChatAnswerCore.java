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
 * 채팅정답 모드의 코어 로직. server 가 null 이면 곧장 no-op.
 */
public final class ChatAnswerCore {

    public static final String MOD_ID = "chat_answer";
    public static final String DISPLAY_NAME = "채팅정답";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private static final String SCOREBOARD_OBJECTIVE = "main";
    private static final String SCOREBOARD_HOLDER = "init";
    /** 정답 접수 중인 상태 값. */
    private static final int ACCEPTING_ANSWER_STATE = 5;

    private ChatAnswerCore() {
    }

    /**
     * 플레이어 입장 시 호출된다. storage 의 active 플래그를 1b 로 set 한다.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        String playerName = player.getName().getString();
        LOG.info("[{}] onPlayerJoin fired for {}", MOD_ID, playerName);

        MinecraftServer server = player.level().getServer();
        if (server == null) {
            LOG.warn("[{}] onPlayerJoin: server is null, skipping active-flag set for {}", MOD_ID, playerName);
            return;
        }

        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        // Failures are logged and swallowed so the join still proceeds; the flag is set again on
        // every join.
        try {
            server.getCommands().performPrefixedCommand(
                    source,
                    "data modify storage chat_answer:status active set value 1b");
            LOG.info("[{}] active=1b set after {} joined", MOD_ID, playerName);
        } catch (Exception e) {
            LOG.warn("[{}] failed to set active flag for {}: {}", MOD_ID, playerName, e.toString(), e);
        }
    }

    /**
     * 채팅 메시지를 받았을 때 호출되는 메인 핸들러.
     *
     * @return true = 평범한 채팅으로 처리(전체 채팅에 노출). false = 정답 접수됨, 전체 채팅에서 숨김.
     */
    public static boolean handleChat(ServerPlayer sender, String rawText) {
        MinecraftServer server = sender.level().getServer();
        // Without a server the message passes through as plain chat.
        if (server == null) {
            return true;
        }

        // 정답 접수 중 - 메시지를 가로채서 submit
        if (isAcceptingAnswer(server)) {
            submitAnswer(server, sender, rawText);
            return false; // hidden
        } else {
            return true;
        }
    }

    /** scoreboard main/init 의 set 값이 ACCEPTING_ANSWER_STATE 인지 검사. objective/score 미설정이면 false. */
    private static boolean isAcceptingAnswer(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        Objective objective = scoreboard.getObjective(SCOREBOARD_OBJECTIVE);
        if (objective == null) {
            return false;
        }
        // The holder is a name-only entry, so it reads the score of the fake holder "init" rather
        // than any player.
        ReadOnlyScoreInfo score = scoreboard.getPlayerScoreInfo(
                ScoreHolder.forNameOnly(SCOREBOARD_HOLDER),
                objective);
        if (score == null) {
            return false;
        }
        return score.value() == ACCEPTING_ANSWER_STATE;
    }

    /** 답 텍스트를 NBT compound 로 전달해 datapack function 으로 디스패치. */
    private static void submitAnswer(MinecraftServer server, ServerPlayer sender, String rawText) {
        String safe = sanitize(rawText);
        // Empty text submits nothing, yet handleChat still hides the message while answers are
        // being accepted.
        if (safe.isEmpty()) {
            return;
        }

        // NBT String literal 이스케이프: 역슬래시 → 역슬래시 역슬래시, 홑따옴표 → 역슬래시 홑따옴표
        String nbt = safe.replace("\\", "\\\\").replace("'", "\\'");

        // Running as the sender's UUID makes the sender the executing entity inside
        // mq:answer/submit.
        String command = "execute as " + sender.getStringUUID()
                + " run function mq:answer/submit {text:'" + nbt + "'}";

        // Suppressed output keeps the command's feedback from being sent back through this source.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        try {
            server.getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            LOG.error("[{}] failed to submit answer for {}: {}",
                    MOD_ID, sender.getName().getString(), e.toString());
        }
    }

    /** 채팅으로 들어온 텍스트를 안전하게 정제. 제어문자/큰따옴표/백슬래시 제거. */
    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Control characters and DEL are dropped so a newline cannot end the command early;
            // double quotes and backslashes are dropped too, leaving single quotes to the escape
            // step below.
            if (c == '"' || c == '\\' || c < 0x20 || c == 0x7f) {
                continue;
            }
            sb.append(c);
        }
        // Stripping after filtering means "  hi\n" becomes "hi", and text made only of spaces or
        // control characters becomes empty.
        return sb.toString().strip();
    }
}
