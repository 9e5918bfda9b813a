/*
 * Drives the mod's core through NeoForge events: the mod is loaded once for the class, and each
 * test builds its own host and server. A test then sets scores, joins players, chats and ticks,
 * and compares the server's recorded commands with the submit and notice commands that HostSupport
 * builds.
 */
package kr.belvirex.chatanswer;

import static kr.belvirex.chatanswer.HostSupport.notice;
import static kr.belvirex.chatanswer.HostSupport.score;
import static kr.belvirex.chatanswer.HostSupport.submitted;
import static kr.belvirex.chatanswer.HostSupport.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.commands.Commands.Run;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Score;
import standin.Launcher;

/** The core's jobs and rules, through the mod as NeoForge loads it, with a new server for each test. */
class ChatAnswerCoreTest {
    private final Launcher host = new Launcher("neoforge");

    @BeforeAll
    static void load() throws Exception {
        new Launcher("neoforge").loadMod();
    }

    @AfterEach
    void dropPendingNotices() {
        // Pending notices live in the core across servers: tick them out on this test's server.
        ticks(host, 20);
    }

    private List<Run> runs() {
        return host.server.getCommands().runs();
    }

    @Test
    void answerIsSubmittedFromTheServerAndStillBroadcast() {
        ServerPlayer steve = host.join("Steve");
        score(host, "init", "main", 5);
        assertTrue(host.chat("Steve", "it's"));
        // The apostrophe gets a backslash because the text lands inside a single-quoted string in
        // the function's argument compound, so it's becomes it\'s.
        assertEquals(List.of(submitted(steve, "it\\'s")), runs());
    }

    @Test
    void answerIsSanitizedThenEscaped() {
        ServerPlayer steve = host.join("Steve");
        score(host, "init", "main", 5);
        // Trimming drops the ideographic space and the trailing newline and space, and the quotes,
        // backslash, tab and DEL are removed; only then is the apostrophe escaped, giving 정답 it\'s
        // abc.
        host.chat("Steve", "\u3000 정답 \"it's\" a\\b\tc\u007F\n ");
        // This line cleans down to nothing, so it runs no command, yet it is still broadcast.
        assertTrue(host.chat("Steve", " \"\\\t\u007F "));
        assertEquals(List.of(submitted(steve, "정답 it\\'s abc")), runs());
    }

    @Test
    void ordinaryChatRunsNothingAndIsBroadcast() {
        host.join("Steve");
        // An init score of 4 rather than 5 keeps the line plain chat.
        score(host, "init", "main", 4);
        assertTrue(host.chat("Steve", "hello"));
        assertEquals(List.of(), runs());
    }

    @Test
    void answersNeedTheMainObjectiveAndAnInitScore() {
        host.join("Steve");
        host.chat("Steve", "no objective");
        score(host, "Alex", "main", 5);
        host.chat("Steve", "no score for init");
        assertEquals(List.of(), runs());
    }

    @Test
    void presenceIsRestoredEveryTick() {
        Score presence = score(host, "#server", "mq_chat_mod", 0);
        host.tick();
        assertEquals(1, presence.value());
    }

    @Test
    void presenceCreatesNoObjective() {
        host.started();
        host.join("Steve");
        host.reload();
        host.tick();
        // None of started, join, reload or tick may add the objective when it is missing.
        assertNull(host.server.getScoreboard().getObjective("mq_chat_mod"));
    }

    @Test
    void noticeRunsAsThePlayerOnTheTwentiethTick() {
        ServerPlayer steve = host.join("Steve");
        ticks(host, 19);
        assertEquals(List.of(), runs());
        host.tick();
        assertEquals(List.of(notice(steve)), runs());
    }

    @Test
    void rejoinRestartsTheCountdownWithOneNotice() {
        ServerPlayer steve = host.join("Steve");
        ticks(host, 10);
        host.join("Steve");
        // Twenty-nine ticks have passed since the first join but only nineteen since the rejoin,
        // and nothing has run, so the old countdown was replaced.
        ticks(host, 19);
        assertEquals(List.of(), runs());
        ticks(host, 21);
        assertEquals(List.of(notice(steve)), runs());
    }

    @Test
    void playerWhoLeftGetsNoNoticeAndIsNotRetried() {
        ServerPlayer steve = host.join("Steve");
        host.leave("Steve");
        ticks(host, 20);
        // Putting Steve back without a join event shows that the dropped notice is not kept for
        // his return.
        host.server.getPlayerList().placeNewPlayer(steve);
        ticks(host, 20);
        assertEquals(List.of(), runs());
    }
}
