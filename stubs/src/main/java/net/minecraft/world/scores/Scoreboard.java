// Stand-in for Minecraft's scoreboard: objectives and their scores, really stored.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    public Objective addObjective(String name) {
        return objectives.computeIfAbsent(name, Objective::new);
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Score getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return objective.scores.computeIfAbsent(holder.getScoreboardName(), k -> new Score());
    }

    /** Null when the holder has no score in the objective. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        return objective.scores.get(holder.getScoreboardName());
    }

    /** Each score as "HOLDER OBJECTIVE VALUE". */
    public List<String> listScores() {
        return objectives.values().stream()
                .flatMap(o -> o.scores.entrySet().stream().map(e -> e.getKey() + " " + o.getName() + " " + e.getValue().value()))
                .toList();
    }
}
