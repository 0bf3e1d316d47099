/*
 * Keeps the roster of one numbered team in three insertion-ordered UUID sets: every member, the
 * members alive, and the members marked as ghosts. add and remove change all three sets. markGhost
 * and revive only move an existing member between alive and ghosts. So alive and ghosts stay
 * subsets of members and never share a player. Display text joins the palette's chat color with
 * the team number.
 */
package com.eltavel.team;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class BattleTeam {

    private final int number;
    private final TeamPalette palette;
    /**
     * Iteration follows join order because these are linked sets; alive and ghosts hold only UUIDs
     * that are also here.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> alive = new LinkedHashSet<>();
    private final Set<UUID> ghosts = new LinkedHashSet<>();

    public BattleTeam(int number, TeamPalette palette) {
        this.number = number;
        this.palette = palette;
    }

    public int number() {
        return number;
    }

    public TeamPalette palette() {
        return palette;
    }

    public String displayName() {
        // For number 2 with RED this gives the red color code followed by "Команда 2 - Красная".
        return palette.color() + "Команда " + number + " - " + palette.displayName();
    }

    public String prefix() {
        return palette.color() + "[" + number + "] ";
    }

    public void add(UUID uuid) {
        members.add(uuid);
        alive.add(uuid);
        // Clearing a ghost mark lets a player added again start out alive instead of being in both
        // sets.
        ghosts.remove(uuid);
    }

    public void remove(UUID uuid) {
        members.remove(uuid);
        alive.remove(uuid);
        ghosts.remove(uuid);
    }

    public void markGhost(UUID uuid) {
        // Non-members are ignored, so an unknown UUID cannot get into alive or ghosts.
        if (members.contains(uuid)) {
            alive.remove(uuid);
            ghosts.add(uuid);
        }
    }

    public void revive(UUID uuid) {
        if (members.contains(uuid)) {
            ghosts.remove(uuid);
            alive.add(uuid);
        }
    }

    public boolean contains(UUID uuid) {
        return members.contains(uuid);
    }

    public boolean isAlive(UUID uuid) {
        return alive.contains(uuid);
    }

    public boolean isGhost(UUID uuid) {
        return ghosts.contains(uuid);
    }

    public boolean hasAlivePlayers() {
        return !alive.isEmpty();
    }

    public Set<UUID> members() {
        // Callers get a read-only view that shows later roster changes, not a snapshot.
        return Collections.unmodifiableSet(members);
    }

    public Set<UUID> alive() {
        return Collections.unmodifiableSet(alive);
    }

    public Set<UUID> ghosts() {
        return Collections.unmodifiableSet(ghosts);
    }
}
