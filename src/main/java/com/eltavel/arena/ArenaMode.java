/*
 * Lists the arena modes, each with a lowercase id used in config and storage, a display name and a
 * players-per-team size. from matches ids case-insensitively and returns empty for null or unknown
 * values. defaultTeamCount fixes WALL at two teams and returns the configured maximum for every
 * other mode.
 */
package com.eltavel.arena;

import java.util.Locale;
import java.util.Optional;

public enum ArenaMode {
    SOLO("solo", "Solo", 1),
    DUO("duo", "Duo", 2),
    TRIO("trio", "Trio", 3),
    WALL("wall", "Стенка на стенку", 5);

    private final String id;
    private final String displayName;
    private final int teamSize;

    ArenaMode(String id, String displayName, int teamSize) {
        this.id = id;
        this.displayName = displayName;
        this.teamSize = teamSize;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int teamSize() {
        return teamSize;
    }

    public int defaultTeamCount(int configuredMaxTeams) {
        return this == WALL ? 2 : configuredMaxTeams;
    }

    public static Optional<ArenaMode> from(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        for (ArenaMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
