/*
 * Loads the mod once through the main entrypoints in fabric.mod.json, then checks all five
 * registered callbacks, and checks that a reload reported as failed leaves the presence score at
 * 0.
 */
package kr.belvirex.chatanswer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.world.scores.Score;
import standin.Launcher;

class ChatAnswerFabricTest {

    @BeforeAll
    static void load() throws Exception {
        new Launcher("fabric").loadMod();
    }

    @Test
    void entrypointWiresAllFiveCallbacks() {
        HostSupport.assertAllFiveWired(new Launcher("fabric"));
    }

    @Test
    void failedReloadMarksNoPresence() {
        Launcher host = new Launcher("fabric");
        Score presence = HostSupport.score(host, "#server", "mq_chat_mod", 0);
        // The false success flag is the only difference from Launcher.reload, which passes true.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(host.server, null, false);
        assertEquals(0, presence.value());
    }
}
