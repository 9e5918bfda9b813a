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
 * 로더와 무관한(loader-agnostic) 핵심 로직.
 *
 * <p>두 가지 책임만 갖는다:
 * <ol>
 *   <li>플레이어가 접속하면 {@link #NOTICE_DELAY_TICKS} 만큼 딜레이 후 mq의
 *       {@code mq:players/mod_active_notice} 함수를 실행해
 *       "채팅정답 모드가 적용 중" 안내를 띄운다.</li>
 *   <li>scoreboard {@code init==5} 로 정답 수신 구간이 알려지면,
 *       채팅을 가로채 mq의 {@code mq:answer/submit} 으로 위임한다.</li>
 * </ol>
 *
 * <p>우리 jar에는 어떤 정답 목록도 들어가지 않는다.
 */
public final class ChatAnswerCore {

	public static final String MOD_ID = "chat_answer";
	/** 사용자가 보는 모드 이름. */
	public static final String DISPLAY_NAME = "채팅정답";

	private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

	// ---- 정답 수신 구간: scoreboard main 의 init 점수가 5일 때 ----
	private static final String SCOREBOARD_OBJECTIVE = "main";
	private static final String SCOREBOARD_HOLDER = "init";
	private static final int ACCEPTING_ANSWER_STATE = 5;

	// ---- 모드 적용 중 표시용 오브젝티브 ----
	private static final String MOD_PRESENCE_OBJECTIVE = "mq_chat_mod";
	private static final String PRESENCE_HOLDER = "#server";

	// ---- 접속 안내 딜레이 ----
	// 접속 후 1초(=20틱) 뒤에 안내한다.
	private static final int NOTICE_DELAY_TICKS = 20;

	/** 접속 후 안내를 보낼 때까지 남은 틱. {플레이어 UUID -> 남은 틱}. */
	private static final Map<UUID, Integer> PENDING_NOTICES = new ConcurrentHashMap<>();

	private ChatAnswerCore() {
		// 인스턴스화 금지: 정적으로만 호출한다.
	}

	/**
	 * 플레이어가 서버에 접속했을 때 호출한다.
	 *
	 * <p>여기서는 안내를 예약만 해 두고, 실제 전송은
	 * {@link #onServerTick} 에서 정해진 틱 뒤에 한다.
	 */
	public static void onPlayerJoin(class_3222 player) {
		String name = player.method_5477().getString();
		LOG.info("[{}] onPlayerJoin fired for {}, scheduling notice in {} ticks",
				MOD_ID, name, NOTICE_DELAY_TICKS);
		// Joining again before the notice is sent restarts the countdown, so each UUID gets only
		// one pending notice.
		PENDING_NOTICES.put(player.method_5667(), NOTICE_DELAY_TICKS);
	}

	/**
	 * 매 서버 틱마다 호출된다. (1) 모드 적용 중 표시 점수 유지,
	 * (2) 대기 중인 접속 안내 카운트다운 처리.
	 */
	public static void onServerTick(MinecraftServer server) {
		// This runs before the early return, so the presence score is reapplied every tick even
		// when no notices are waiting.
		markModPresence(server);

		if (PENDING_NOTICES.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<UUID, Integer>> it = PENDING_NOTICES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Integer> e = it.next();
			// The countdown starts at 20 and drops by one per tick, so the notice goes out on the
			// 20th tick after joining.
			int remaining = e.getValue() - 1;
			if (remaining > 0) {
				e.setValue(remaining);
				continue;
			}
			UUID uuid = e.getKey();
			// The entry is removed before the player lookup, so the notice is dropped when the
			// player has already left.
			it.remove();
			// 카운트가 다 되기 전에 나갔으면 플레이어가 null 이므로 그냥 버린다.
			class_3222 player = server.method_3760().method_14602(uuid);
			if (player == null) {
				continue;
			}
			deliverNotice(server, player);
		}
	}

	// ===================================================================
	// 모드 적용 중 표시
	// ===================================================================

	/**
	 * {@code mq_chat_mod} 오브젝티브가 있으면 {@code #server} 점수를 1로 설정해
	 * 모드가 적용 중임을 표시한다.
	 */
	private static void markModPresence(MinecraftServer server) {
		class_269 scoreboard = server.method_3845();
		class_266 objective = scoreboard.method_1170(MOD_PRESENCE_OBJECTIVE);
		if (objective == null) {
			// 오브젝티브가 없으면 아무것도 하지 않는다.
			return;
		}
		class_9015 holder = class_9015.method_55422(PRESENCE_HOLDER);
		scoreboard.method_1180(holder, objective).method_55410(1);
	}

	// ===================================================================
	// 접속 안내
	// ===================================================================

	private static void deliverNotice(MinecraftServer server, class_3222 player) {
		String name = player.method_5477().getString();
		// The server source keeps server permission for players who are not operators, and
		// execute as ... at @s runs the notice function as that player.
		class_2168 commandSource = server.method_3739().method_9217();
		try {
			server.method_3734().method_44252(commandSource,
					"execute as " + player.method_5845() + " at @s run function mq:players/mod_active_notice");
			LOG.info("[{}] mod_active_notice delivered for {}", MOD_ID, name);
		} catch (Exception e) {
			LOG.warn("[{}] failed to deliver mod_active_notice for {}: {}",
					MOD_ID, name, e.toString(), e);
		}
	}

	// ===================================================================
	// 채팅 정답 위임
	// ===================================================================

	/**
	 * 채팅 한 줄이 들어왔을 때 호출.
	 *
	 * @return {@code true}이면 평범한 채팅으로 계속 보내고, {@code false}면 정답으로
	 *         삼켜서 브로드캐스트하지 않는다. (정답 수신 구간이 아닐 때는 절대 삼키지
	 *         않으므로 평소 채팅은 그대로 통과한다.)
	 */
	public static boolean handleChat(class_3222 sender, String rawText) {
		MinecraftServer server = sender.method_51469().method_8503();
		if (server == null) {
			return true;
		}

		// 정답 수신 구간이 아니면 평범한 채팅으로 통과시킨다.
		if (!isAcceptingAnswer(server)) {
			return true;
		}

		submitAnswer(server, sender, rawText);
		// The message is swallowed whenever answers are being accepted, even when nothing is
		// submitted because sanitizing left it empty.
		return false;
	}

	/** scoreboard {@code init==5} 로 정답 수신 구간이 알려졌는지. */
	private static boolean isAcceptingAnswer(MinecraftServer server) {
		class_269 scoreboard = server.method_3845();
		class_266 objective = scoreboard.method_1170(SCOREBOARD_OBJECTIVE);
		if (objective == null) {
			return false;
		}
		// 점수가 없으면 null 이 돌아온다.
		class_9013 score = scoreboard.method_55430(class_9015.method_55422(SCOREBOARD_HOLDER), objective);
		if (score == null) {
			return false;
		}
		// Only a score of exactly 5 counts as accepting answers.
		return score.method_55397() == ACCEPTING_ANSWER_STATE;
	}

	/**
	 * 보낸 플레이어로서 mq의 {@code mq:answer/submit} 함수를 실행하고,
	 * 정리된 채팅 텍스트를 {@code text} 인자로 넘긴다.
	 *
	 * @param sender 정답을 입력한 플레이어
	 * @param rawText 그 플레이어가 보낸 채팅 원문
	 */
	private static void submitAnswer(MinecraftServer server, class_3222 sender, String rawText) {
		// 제어 문자·따옴표·역슬래시를 제거한다.
		String word = sanitize(rawText);
		if (word.isEmpty()) {
			return;
		}
		// 작은따옴표로 감싼 NBT 문자열에 넣을 수 있도록 이스케이프한다.
		String escaped = word.replace("\\", "\\\\").replace("'", "\\'");

		// Single quotes survive sanitize, so the escaping above keeps them from closing the '...'
		// literal; for example, it's becomes {text:'it\'s'}.
		String command =
				"execute as " + sender.method_5845() + " run function mq:answer/submit {text:'" + escaped + "'}";

		// This runs with the server's command source, and "execute as" makes the sender the
		// executor of the function.
		class_2168 commandSource = server.method_3739().method_9217();
		try {
			server.method_3734().method_44252(commandSource, command);
		} catch (Exception e) {
			LOG.error("[{}] failed to submit answer for {}: {}",
					MOD_ID, sender.method_5477().getString(), e.toString());
		}

	}

	/** 큰따옴표, 역슬래시, 제어 문자를 제거하고 앞뒤 공백을 없앤다. */
	private static String sanitize(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters below 0x20 and DEL are dropped; everything else, including non-ASCII
			// text, is kept.
			if (c == '"' || c == '\\' || c < 0x20 || c == 0x7F) {
				continue;
			}
			sb.append(c);
		}
		// Trimming happens after filtering, so "  a\t" becomes "a".
		return sb.toString().strip();
	}
}
