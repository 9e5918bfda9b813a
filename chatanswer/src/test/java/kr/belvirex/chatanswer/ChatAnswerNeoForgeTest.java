/*
 * Loads the mod the NeoForge way inside the test, then checks every listener through HostSupport.
 */
package kr.belvirex.chatanswer;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class ChatAnswerNeoForgeTest {

    @Test
    void modClassWiresAllFiveListenersAndNeverCancelsChat() throws Exception {
        new Launcher("neoforge").loadMod();
        HostSupport.assertAllFiveWired(new Launcher("neoforge"));
    }
}
