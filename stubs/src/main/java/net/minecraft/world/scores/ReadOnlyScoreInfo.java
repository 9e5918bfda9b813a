// Stand-in for Minecraft's read-only view of one score.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {

    int value();
}
