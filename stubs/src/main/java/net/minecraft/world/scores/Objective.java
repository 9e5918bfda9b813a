// Stand-in for Minecraft's scoreboard objective: its name and its scores by holder name.
package net.minecraft.world.scores;

import java.util.Map;
import java.util.TreeMap;

public class Objective {
    private final String name;
    final Map<String, Score> scores = new TreeMap<>();

    Objective(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
