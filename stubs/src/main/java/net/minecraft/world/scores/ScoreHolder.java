// Stand-in for Minecraft's score holder: a name on the scoreboard.
package net.minecraft.world.scores;

public interface ScoreHolder {

    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
