// Stand-in for the Paper API's Objective: scored entries, shown in a display slot.
package org.bukkit.scoreboard;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Objective {
    private final String name;
    private final String displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot displaySlot;

    Objective(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        this.displaySlot = displaySlot;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, Score::new);
    }

    /** Stand-in helper: the entries as a sidebar shows them, highest score first. */
    public List<String> lines() {
        return scores.values().stream().sorted(Comparator.comparingInt(Score::getScore).reversed())
                .map(Score::getEntry).toList();
    }
}
