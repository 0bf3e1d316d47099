/*
 * Immutable row of one player's stats as read from the player_stats table.
 */
package com.eltavel.data;

import java.util.UUID;

public record StatsRecord(
        UUID uuid,
        String name,
        int kills,
        int deaths,
        int wins,
        int matches,
        int winStreak,
        int coins
) {
}
