package kr.belvirex.chatanswer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands.Run;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import standin.Launcher;

/** What the tests share: scores, ticks and the commands the mod is expected to run. */
final class HostSupport {

    private HostSupport() {}

    static Score score(Launcher host, String holder, String objective, int value) {
        Scoreboard scoreboard = host.server.getScoreboard();
        Score score = scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly(holder), scoreboard.addObjective(objective));
        score.set(value);
        return score;
    }

    static void ticks(Launcher host, int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    static Run submitted(ServerPlayer player, String text) {
        return new Run(new CommandSourceStack("Server", 4, true),
                "execute as " + player.getStringUUID() + " run function mq:answer/submit {text:'" + text + "'}");
    }

    /** The notice runs as and at the player, with the server's permission: players need not be operators. */
    static Run notice(ServerPlayer player) {
        return new Run(new CommandSourceStack("Server", 4, true),
                "execute as " + player.getStringUUID() + " at @s run function mq:players/mod_active_notice");
    }

    /** Fires each of the five events the loader's entry must handle, on a loaded mod. */
    static void assertAllFiveWired(Launcher host) {
        score(host, "init", "main", 5);
        Score presence = score(host, "#server", "mq_chat_mod", 0);
        host.started();
        assertEquals(1, presence.value(), "server started");
        presence.set(0);
        host.reload();
        assertEquals(1, presence.value(), "datapack reload");
        presence.set(0);
        ServerPlayer steve = host.join("Steve");
        assertEquals(1, presence.value(), "join");
        presence.set(0);
        assertTrue(host.chat("Steve", "answer"), "chat is broadcast");
        ticks(host, 20);
        assertEquals(1, presence.value(), "tick");
        assertEquals(List.of(submitted(steve, "answer"), notice(steve)), host.server.getCommands().runs());
    }
}
