/*
 * Runs one arena match from lobby to cleanup. Players join the least-filled team while in lobby or
 * countdown. The countdown timer then calls startMatch, and a once-per-second ticker moves the
 * match from peace to fighting, shrinks the border, applies surface damage and runs the resource
 * zone. Elimination turns a player into a ghost inside their team. checkWinner finishes the match
 * when at most one team still has living members and no random team revive is pending. finish
 * restores every tracked player from their join snapshot, resets the world border and reports back
 * to the manager. The teams list, with each team's alive and ghost sets, is the shared state that
 * isAlive, isGhost and teamOf all read.
 */
package com.eltavel.game;

import com.eltavel.arena.Arena;
import com.eltavel.arena.ArenaMode;
import com.eltavel.config.ConfigService;
import com.eltavel.data.StatsService;
import com.eltavel.kit.KitService;
import com.eltavel.loot.DungeonService;
import com.eltavel.loot.LootChestService;
import com.eltavel.team.BattleTeam;
import com.eltavel.team.TeamPalette;
import com.eltavel.util.ItemService;
import com.eltavel.util.PlayerSnapshot;
import com.eltavel.voice.VoiceBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class BattleGame {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final StatsService stats;
    private final KitService kits;
    private final ItemService items;
    private final LootChestService loot;
    private final DungeonService dungeons;
    private final VoiceBridge voice;
    private final GameManager manager;
    private final Arena arena;
    /**
     * Built once in the constructor and numbered from 1 in palette order. teamOf returns the first
     * team containing a UUID, so a player is expected to be in at most one team.
     */
    private final List<BattleTeam> teams = new ArrayList<>();
    /**
     * Teams in the order their last living member fell. A team that gets a revive is removed, and
     * if it falls again it is appended at the end. awardPlacements reads this list in reverse.
     */
    private final List<BattleTeam> eliminatedTeams = new ArrayList<>();
    /**
     * LinkedHashSet keeps join order. That order decides iteration for broadcasts, for visibility
     * updates and for which player claims the resource zone first.
     */
    private final Set<UUID> participants = new LinkedHashSet<>();
    private final Set<UUID> spectators = new LinkedHashSet<>();
    /**
     * Filled on join and removed in restorePlayer, so each captured snapshot is applied at most
     * once.
     */
    private final Map<UUID, PlayerSnapshot> snapshots = new HashMap<>();
    /**
     * Epoch milliseconds until which each player counts as in combat.
     */
    private final Map<UUID, Long> combatUntil = new HashMap<>();
    /**
     * Maps a victim to the player who hit them most recently. eliminate reads it to credit the
     * kill.
     */
    private final Map<UUID, UUID> lastDamager = new HashMap<>();
    private BattleState state = BattleState.LOBBY;
    private BukkitTask countdownTask;
    private BukkitTask tickerTask;
    private BukkitTask dungeonTask;
    private int countdownRemaining;
    /**
     * Epoch milliseconds at which the peace phase ends. It is checked by tick and shown by
     * countdownSeconds.
     */
    private long phaseEndsAt;
    private long nextShrinkAt;
    private long nextSurfaceDamageAt;
    private long nextZoneStatusAt;
    private boolean shrinkWarningSent;
    private boolean enemyCompassGiven;
    /**
     * Number of border shrinks done so far. At 3 the enemy compass is handed out, and the resource
     * zone is gated by it.
     */
    private int shrinkPhase;
    /**
     * Full side length of the square zone, in blocks, as set by the last shrink. Checks halve it
     * to get the distance from the center.
     */
    private double currentBorderSize;
    /**
     * Null until startMatch. Border, compass, map and resource-zone code all return early while it
     * is null.
     */
    private Location borderCenter;
    private UUID resourceZoneHolder;
    /**
     * Zero means no drop is scheduled yet. It is set once when a holder first appears, and after
     * that only advanced after each reward.
     */
    private long nextResourceDropAt;
    /**
     * Number of the first team to lose all living members. It is set once, and the
     * only-first-eliminated-team revive rule compares against it.
     */
    private Integer firstEliminatedTeamNumber;
    /**
     * Team numbers with a pending underground revive. While any are pending, checkWinner will not
     * finish the match.
     */
    private final Set<Integer> randomReviveScheduledTeams = new LinkedHashSet<>();

    public BattleGame(JavaPlugin plugin, ConfigService config, StatsService stats, KitService kits,
                      ItemService items, LootChestService loot, DungeonService dungeons,
                      VoiceBridge voice, GameManager manager, Arena arena) {
        this.plugin = plugin;
        this.config = config;
        this.stats = stats;
        this.kits = kits;
        this.items = items;
        this.loot = loot;
        this.dungeons = dungeons;
        this.voice = voice;
        this.manager = manager;
        this.arena = arena;
        // Runs after all fields are assigned, because team count depends on arena mode and config.
        createTeams();
    }

    public Arena arena() { return arena; }
    public BattleState state() { return state; }
    /**
     * These are read-only views, so callers see later changes but cannot modify the sets.
     */
    public Set<UUID> participants() { return Collections.unmodifiableSet(participants); }
    public Set<UUID> spectators() { return Collections.unmodifiableSet(spectators); }
    public List<BattleTeam> teams() { return Collections.unmodifiableList(teams); }
    public boolean isEmpty() { return participants.isEmpty() && spectators.isEmpty(); }

    /**
     * Returning true for someone already joined skips a second snapshot. A second snapshot would
     * capture the cleared lobby inventory instead of the player's real state.
     */
    public boolean addPlayer(Player player) {
        if (state != BattleState.LOBBY && state != BattleState.COUNTDOWN) return false;
        if (participants.contains(player.getUniqueId())) return true;
        Optional<BattleTeam> team = leastFilledTeam();
        if (team.isEmpty()) {
            player.sendMessage(Component.text("Арена заполнена."));
            return false;
        }
        // The snapshot must be taken before prepareLobbyPlayer teleports the player and clears
        // their inventory, or the original state would be lost.
        snapshots.put(player.getUniqueId(), PlayerSnapshot.capture(player));
        participants.add(player.getUniqueId());
        stats.ensure(player);
        team.get().add(player.getUniqueId());
        prepareLobbyPlayer(player, team.get());
        updateVisibility();
        return true;
    }

    /**
     * Spectators may join in any state. As with players, the snapshot is captured before
     * setupObserver clears the inventory.
     */
    public boolean addSpectator(Player player) {
        if (participants.contains(player.getUniqueId()) || spectators.contains(player.getUniqueId())) return true;
        snapshots.put(player.getUniqueId(), PlayerSnapshot.capture(player));
        spectators.add(player.getUniqueId());
        setupObserver(player);
        config.send(player, "spectator-join");
        updateVisibility();
        return true;
    }

    /**
     * Team numbers are 1-based and match BattleTeam.number(). A move is only allowed before the
     * match starts and only into a team below teamSizeLimit.
     */
    public boolean changeTeam(Player player, int teamNumber) {
        if (state != BattleState.LOBBY && state != BattleState.COUNTDOWN) return false;
        if (!participants.contains(player.getUniqueId())) return false;
        BattleTeam target = teams.stream().filter(team -> team.number() == teamNumber).findFirst().orElse(null);
        if (target == null) {
            player.sendMessage(Component.text("§cКоманда не найдена."));
            return false;
        }
        Optional<BattleTeam> current = teamOf(player.getUniqueId());
        // Rejoining the same team is treated as a success, so the caller gets no error and the
        // full check below is skipped.
        if (current.isPresent() && current.get() == target) {
            player.sendMessage(Component.text("§eВы уже в этой команде."));
            return true;
        }
        if (target.members().size() >= teamSizeLimit()) {
            player.sendMessage(Component.text("§cЭта команда уже заполнена."));
            return false;
        }
        current.ifPresent(team -> team.remove(player.getUniqueId()));
        target.add(player.getUniqueId());
        prepareLobbyPlayer(player, target);
        updateVisibility();
        player.sendMessage(Component.text(target.prefix() + "Вы перешли в " + target.displayName()));
        return true;
    }

    /**
     * Drops all per-player tracking. It does not call checkWinner, so an emptied team only ends
     * the match on the next tick.
     */
    public void removePlayer(Player player, boolean restore) {
        participants.remove(player.getUniqueId());
        spectators.remove(player.getUniqueId());
        teamOf(player.getUniqueId()).ifPresent(team -> team.remove(player.getUniqueId()));
        combatUntil.remove(player.getUniqueId());
        lastDamager.remove(player.getUniqueId());
        if (restore) restorePlayer(player);
        updateVisibility();
    }

    /**
     * Only works from LOBBY. The countdown is clamped to at least 1 second.
     */
    public void startCountdown() {
        if (state != BattleState.LOBBY) return;
        state = BattleState.COUNTDOWN;
        countdownRemaining = Math.max(1, config.getInt("arena.countdown", 15));
        // The timer fires every 20 ticks, which is one second. With a countdown of 15, the first
        // run announces 15 and later runs announce 14 down to 1. The run after that sees 0,
        // cancels itself and calls startMatch.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (countdownRemaining <= 0) {
                countdownTask.cancel();
                startMatch();
                return;
            }
            broadcast(Component.text("§eСтарт через " + countdownRemaining + " сек."));
            countdownRemaining--;
        }, 0L, 20L);
        // The ticker starts here already. The guard in startTicker keeps the later call from
        // startMatch from creating a second timer.
        startTicker();
    }

    /**
     * With rewards, teardown goes through finish, which celebrates, awards placements and also
     * clears the arena voice channel. Without rewards, the same steps run inline with no
     * celebration, no placements and no arena voice clear.
     */
    public void forceStop(boolean rewards) {
        if (rewards) finish(true);
        else {
            stopTasks();
            state = BattleState.FINISHED;
            for (UUID uuid : allTrackedPlayers()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) restorePlayer(player);
            }
            resetWorldBorder();
            manager.onGameFinished(this);
        }
    }

    /**
     * Rebuilds the player's mode after reconnecting. Ghosts get the spectator setup again. Living
     * players get ADVENTURE while the lobby is locked and SURVIVAL otherwise.
     */
    public void handleRejoin(Player player) {
        if (!participants.contains(player.getUniqueId())) {
            if (spectators.contains(player.getUniqueId())) {
                setupObserver(player);
                updateVisibility();
            }
            return;
        }
        if (isGhost(player.getUniqueId())) setupGhost(player);
        else if (isAlive(player.getUniqueId())) player.setGameMode(state.isLockedLobby() ? GameMode.ADVENTURE : GameMode.SURVIVAL);
        updateVisibility();
    }

    /**
     * Leaving while alive in a running match counts as a death. The last damager still gets kill
     * credit through eliminate.
     */
    public void handleQuit(Player player) {
        if (state.isRunning() && isAlive(player.getUniqueId())) eliminate(player.getUniqueId(), player.getName());
    }

    /**
     * Both players get the same expiry. With the default of 30, it is now + 30000 ms. Each hit
     * overwrites lastDamager, so the latest attacker gets the kill.
     */
    public void recordCombat(Player attacker, Player victim) {
        if (!config.getBoolean("combat.enabled", true) || !state.isRunning()) return;
        long until = System.currentTimeMillis() + config.getInt("combat.duration", 30) * 1000L;
        combatUntil.put(attacker.getUniqueId(), until);
        combatUntil.put(victim.getUniqueId(), until);
        lastDamager.put(victim.getUniqueId(), attacker.getUniqueId());
    }

    public boolean isCombatLocked(UUID uuid) {
        // A player with no entry defaults to 0, so they are never combat-locked.
        return combatUntil.getOrDefault(uuid, 0L) > System.currentTimeMillis();
    }

    /**
     * Damage is refused during PEACE even though that state counts as running. Otherwise both
     * players must be alive and in two different teams.
     */
    public boolean canDamage(Player attacker, Player victim) {
        if (!state.isRunning() || state == BattleState.PEACE) return false;
        if (!isAlive(attacker.getUniqueId()) || !isAlive(victim.getUniqueId())) return false;
        Optional<BattleTeam> a = teamOf(attacker.getUniqueId());
        Optional<BattleTeam> b = teamOf(victim.getUniqueId());
        return a.isPresent() && b.isPresent() && a.get() != b.get();
    }

    public void eliminate(UUID uuid, String displayName) {
        if (!isAlive(uuid)) return;
        Optional<BattleTeam> team = teamOf(uuid);
        if (team.isEmpty()) return;
        // The victim is marked as a ghost first, so that hasAlivePlayers below and the killer's
        // isAlive check already see the death.
        team.get().markGhost(uuid);
        stats.addDeath(uuid);
        UUID killer = lastDamager.get(uuid);
        // No kill is credited for self-damage or if the last attacker is no longer alive.
        if (killer != null && !killer.equals(uuid) && isAlive(killer)) stats.addKill(killer);
        boolean reviveScheduled = false;
        // A team is recorded as eliminated only once, when its last living member falls. The first
        // such team also fixes firstEliminatedTeamNumber before scheduleRandomTeamRevive reads it.
        if (!team.get().hasAlivePlayers() && !eliminatedTeams.contains(team.get())) {
            eliminatedTeams.add(team.get());
            if (firstEliminatedTeamNumber == null) firstEliminatedTeamNumber = team.get().number();
            reviveScheduled = scheduleRandomTeamRevive(team.get());
        }
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            player.getWorld().strikeLightningEffect(player.getLocation());
            player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.0f);
            setupGhost(player);
        }
        broadcast(config.prefixed("death", Map.of("player", displayName,
                "alive", String.valueOf(alivePlayers()))));
        updateVisibility();
        // If a revive was scheduled, the winner check is left to the delayed task, which calls
        // checkWinner in its finally block. Checking here would end the match before the revive
        // could happen.
        if (!reviveScheduled) checkWinner();
    }

    /**
     * Quick revive with no cost. It picks the alphabetically first online ghost from deadAllies.
     */
    public boolean revive(Player reviver) {
        return deadAllies(reviver).stream().findFirst()
                .map(player -> revive(reviver, player.getUniqueId(), false))
                .orElseGet(() -> {
                    config.send(reviver, "no-dead-ally");
                    return false;
                });
    }

    /**
     * Every check runs before resources are taken, so a refused revive never costs items. Both
     * revival config switches must be on, and solo modes with a team size of 1 never allow
     * revives.
     */
    public boolean revive(Player reviver, UUID targetId, boolean consumeResources) {
        if (!config.getBoolean("revival.enabled", true) || !config.getBoolean("match-options.revival-enabled", true)) {
            reviver.sendMessage(Component.text("§cВозрождение отключено для этой игры."));
            return false;
        }
        if (teamSizeLimit() <= 1) {
            config.send(reviver, "solo-no-revive");
            return false;
        }
        Optional<BattleTeam> team = teamOf(reviver.getUniqueId());
        if (team.isEmpty() || !isAlive(reviver.getUniqueId())) return false;
        if (!team.get().ghosts().contains(targetId)) {
            config.send(reviver, "no-dead-ally");
            return false;
        }
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            config.send(reviver, "no-dead-ally");
            return false;
        }
        if (consumeResources && !takeReviveResources(reviver)) return false;
        // The team leaves eliminatedTeams. If it falls again, it is appended at the end, which
        // moves it to a later placement.
        team.get().revive(targetId);
        eliminatedTeams.remove(team.get());
        // The revived player appears one block off the reviver on both X and Z.
        target.teleport(reviver.getLocation().add(1, 0, 1));
        target.setGameMode(GameMode.SURVIVAL);
        target.setInvulnerable(false);
        target.setHealth(target.getMaxHealth());
        // The ghost compass from setupGhost is all a ghost carries.
        target.getInventory().clear();
        // The duration is in ticks. With the default 10 seconds it is 200 ticks. Amplifier 1 gives
        // Resistance II.
        target.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,
                config.getInt("revival.protection-seconds", 10) * 20, 1));
        giveMatchItems(target);
        if (config.getBoolean("kits.give-selected-on-start", true)) kits.giveOwnedKits(target);
        // Pairs with the moveToGhostGroup call that setupGhost made for this player.
        voice.clearGroup(targetId);
        config.send(reviver, "revived", Map.of("player", target.getName()));
        updateVisibility();
        return true;
    }

    /**
     * Only online ghosts are listed, sorted by name, and only to a living reviver.
     */
    public List<Player> deadAllies(Player reviver) {
        Optional<BattleTeam> team = teamOf(reviver.getUniqueId());
        if (team.isEmpty() || !isAlive(reviver.getUniqueId())) return List.of();
        List<Player> dead = new ArrayList<>();
        for (UUID uuid : team.get().ghosts()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) dead.add(player);
        }
        dead.sort(Comparator.comparing(Player::getName));
        return dead;
    }

    /**
     * A ghost whose team still has a living member may only follow teammates. Once the whole team
     * is dead, any living participant is a valid target, sorted by name.
     */
    public List<Player> spectateTargets(Player ghost) {
        Optional<BattleTeam> team = teamOf(ghost.getUniqueId());
        if (team.isEmpty()) return List.of();
        boolean ownTeamAlive = team.get().hasAlivePlayers();
        List<Player> targets = new ArrayList<>();
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !isAlive(uuid)) continue;
            if (!ownTeamAlive || team.get().contains(uuid)) targets.add(player);
        }
        targets.sort(Comparator.comparing(Player::getName));
        return targets;
    }

    /**
     * Sends only to participants. Separate spectators do not receive match broadcasts.
     */
    public void broadcast(Component component) {
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.sendMessage(component);
        }
    }

    public Optional<BattleTeam> teamOf(UUID uuid) {
        return teams.stream().filter(team -> team.contains(uuid)).findFirst();
    }

    public boolean isAlive(UUID uuid) {
        return teamOf(uuid).map(team -> team.isAlive(uuid)).orElse(false);
    }

    public boolean isGhost(UUID uuid) {
        return teamOf(uuid).map(team -> team.isGhost(uuid)).orElse(false);
    }

    public boolean isSpectator(UUID uuid) {
        return spectators.contains(uuid);
    }

    /**
     * Sums the alive set of every team. This number appears in the death message.
     */
    public int alivePlayers() {
        return teams.stream().mapToInt(team -> team.alive().size()).sum();
    }

    /**
     * WALL mode reads its team size from config, falls back to the mode's own size and never goes
     * below 1. Every other mode uses its fixed size.
     */
    public int teamSizeLimit() {
        if (arena.mode() == ArenaMode.WALL) {
            return Math.max(1, config.getInt("arena.wall-team-size", arena.mode().teamSize()));
        }
        return arena.mode().teamSize();
    }

    public int countdownSeconds() {
        if (state == BattleState.COUNTDOWN) return Math.max(0, countdownRemaining);
        // Integer division truncates. With 4999 ms left this shows 4. A phase that is already
        // overdue shows 0 instead of a negative number.
        if (state == BattleState.PEACE) return Math.max(0, (int) ((phaseEndsAt - System.currentTimeMillis()) / 1000L));
        if (state == BattleState.FIGHTING) return Math.max(0, (int) ((nextShrinkAt - System.currentTimeMillis()) / 1000L));
        return 0;
    }

    private void createTeams() {
        // The count is capped by the palette length both before and after the mode adjusts it, so
        // each team always gets its own palette entry.
        int configuredMaxTeams = Math.min(config.getInt("arena.max-teams", 10), TeamPalette.values().length);
        int maxTeams = Math.min(arena.mode().defaultTeamCount(configuredMaxTeams), TeamPalette.values().length);
        for (int i = 0; i < maxTeams; i++) teams.add(new BattleTeam(i + 1, TeamPalette.values()[i]));
    }

    /**
     * Stream.min keeps the first of equal candidates. With three teams and a limit of 2, joins go
     * to teams 1, 2, 3, 1, 2, 3. The result is empty once every team is at the limit.
     */
    private Optional<BattleTeam> leastFilledTeam() {
        return teams.stream()
                .filter(team -> team.members().size() < teamSizeLimit())
                .min(Comparator.comparingInt(team -> team.members().size()));
    }

    /**
     * Lobby players are invulnerable and in ADVENTURE. The team selector goes in hotbar slot 3 and
     * the kit selector in slot 5.
     */
    private void prepareLobbyPlayer(Player player, BattleTeam team) {
        player.teleport(arena.lobbySpawn());
        player.setGameMode(GameMode.ADVENTURE);
        player.setInvulnerable(true);
        player.getInventory().clear();
        player.getInventory().setItem(3, items.teamSelector());
        if (config.getBoolean("kits.allow-lobby-selection", true)) player.getInventory().setItem(5, items.kitSelector());
        player.setPlayerListName(team.prefix() + player.getName());
        player.sendMessage(Component.text(team.prefix() + "Вы в " + team.displayName()));
    }

    private void startMatch() {
        state = BattleState.PEACE;
        // The start size defaults to the arena's map size. The 1-second transition sets it almost
        // at once.
        currentBorderSize = config.getDouble("border.start-size", arena.mapSize());
        borderCenter = arena.center();
        applyWorldBorder(currentBorderSize, 1L);
        loot.placeChests(arena);
        dungeonTask = dungeons.placeDungeons(arena);
        resourceZoneHolder = null;
        nextResourceDropAt = 0L;
        for (BattleTeam team : teams) {
            // Team n uses spawn n-1, clamped to the last entry. If there are fewer spawns than
            // teams, the extra teams share the last spawn, and with no spawns everyone starts at
            // the arena center.
            int spawnIndex = Math.max(0, team.number() - 1);
            Location spawn = arena.teamSpawns().isEmpty() ? arena.center() : arena.teamSpawns().get(Math.min(spawnIndex, arena.teamSpawns().size() - 1));
            // The spawn is adjusted once per team, so all teammates land on the same surface
            // block.
            spawn = prepareMatchSpawn(spawn);
            for (UUID uuid : team.members()) {
                Player player = Bukkit.getPlayer(uuid);
                // Offline members are skipped here and get neither a teleport nor any items.
                if (player == null) continue;
                player.setInvulnerable(false);
                player.setGameMode(GameMode.SURVIVAL);
                // The lobby selectors are cleared before starter, match and kit items are added.
                player.getInventory().clear();
                player.teleport(spawn);
                giveStarterItems(player, spawn);
                giveMatchItems(player);
                if (config.getBoolean("kits.give-selected-on-start", true)) kits.giveOwnedKits(player);
                player.showTitle(Title.title(
                        Component.text(config.message("title-start-main")),
                        Component.text(config.message("title-start-sub")),
                        Title.Times.times(Duration.ofMillis(250L), Duration.ofSeconds(4L), Duration.ofMillis(500L))));
            }
        }
        // startPeace sets the peace deadline. startTicker does nothing if the countdown already
        // started the ticker.
        startPeace();
        startTicker();
    }

    /**
     * Includes ghosts, since they stay participants. Compasses, maps and the enemy compass
     * therefore reach ghosts too.
     */
    private List<Player> onlineParticipants() {
        List<Player> players = new ArrayList<>();
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) players.add(player);
        }
        return players;
    }

    private void startPeace() {
        state = BattleState.PEACE;
        // The peace phase lasts at least 1 second. With 120, fighting starts at now + 120000 ms.
        int peace = Math.max(1, config.getInt("phases.peace-time", 120));
        phaseEndsAt = System.currentTimeMillis() + peace * 1000L;
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) continue;
            player.showTitle(Title.title(
                    Component.text(config.message("title-peace-main")),
                    Component.text(config.message("title-peace-sub")),
                    Title.Times.times(Duration.ofMillis(250L), Duration.ofSeconds(4L), Duration.ofMillis(500L))));
        }
    }

    private void startFighting() {
        state = BattleState.FIGHTING;
        broadcast(config.component(config.getString("messages.prefix", "")
                + config.getString("messages.surface-danger-start", "§cМирное время закончилось. Поверхность теперь опасна!")));
        broadcast(config.prefixed("pvp-enabled", Map.of()));
        // Shrinks are at least 30 seconds apart. With the default 280, the first shrink comes 280
        // seconds after fighting begins.
        int interval = Math.max(30, config.getInt("border.shrink-interval", 280));
        nextShrinkAt = System.currentTimeMillis() + interval * 1000L;
        // Both deadlines are set to now, so surface damage and the zone status bar fire on the
        // first fighting tick.
        nextSurfaceDamageAt = System.currentTimeMillis();
        nextZoneStatusAt = System.currentTimeMillis();
        shrinkPhase = 0;
        enemyCompassGiven = false;
        shrinkWarningSent = false;
        onlineParticipants().forEach(player -> {
            pointZoneCompass(player);
            giveZoneMap(player);
        });
    }

    /**
     * Only one ticker can exist at a time. stopTasks nulls the field, and that is the only way to
     * allow a new one.
     */
    private void startTicker() {
        if (tickerTask != null) return;
        tickerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /**
     * Runs once per second after a one-second delay. The border and winner checks run in every
     * state, and each returns early on its own when it does not apply.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        if (state == BattleState.PEACE) {
            if (now >= phaseEndsAt) startFighting();
        }
        else if (state == BattleState.FIGHTING) {
            tickBorder(now);
            tickSurfaceDamage(now);
            // Surface damage may have ended the match and restored everyone.
            if (state == BattleState.FINISHED) return;
            tickResourceZone(now);
        }
        tickOutsideBorder();
        checkWinner();
    }

    private void tickSurfaceDamage(long now) {
        if (!config.getBoolean("surface-damage.enabled", true) || now < nextSurfaceDamageAt) return;
        // The interval is in ticks converted to ms at 50 ms per tick, so 20 ticks is 1000 ms.
        // Because tick runs once per second, shorter intervals still fire at most once per second.
        nextSurfaceDamageAt = now + Math.max(1, config.getInt("surface-damage.interval-ticks", 20)) * 50L;
        double damage = Math.max(0.0D, config.getDouble("surface-damage.damage", 10.0D));
        if (damage <= 0.0D) return;
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !isAlive(uuid) || !isOnDangerousSurface(player)) continue;
            player.sendActionBar(config.component(config.getString("surface-damage.actionbar", "§cПоверхность опасна!")));
            double nextHealth = player.getHealth() - damage;
            // A hit that would drop health to 0 or below eliminates the player directly instead of
            // killing them. For example, 8 health minus 10 damage leads to eliminate, which may
            // finish the match.
            if (nextHealth <= 0.0D) eliminate(uuid, player.getName());
            else player.damage(damage);
        }
    }

    /**
     * Only positions in the arena world count. With the highest block at Y 70 and a safe depth of
     * 6, any block Y above 64 takes damage. This includes standing on the surface.
     */
    private boolean isOnDangerousSurface(Player player) {
        World world = arena.world();
        if (world == null || !player.getWorld().equals(world)) return false;
        Location location = player.getLocation();
        int highestY = world.getHighestBlockYAt(location);
        int safeDepth = Math.max(1, config.getInt("surface-damage.safe-depth-below-surface", 6));
        return location.getBlockY() > highestY - safeDepth;
    }

    private void tickBorder(long now) {
        int warning = config.getInt("border.warning-before", 30);
        // The warning is sent once per interval, on the first tick where the shrink is within the
        // warning window. For example, it goes out when 25 s remain and the warning is 30.
        if (!shrinkWarningSent && nextShrinkAt - now <= warning * 1000L) {
            shrinkWarningSent = true;
            broadcast(config.prefixed("border-warning", Map.of("seconds", String.valueOf(warning))));
        }
        // The next shrink is timed from now, not from the old deadline, and the warning flag
        // resets for the new interval.
        if (now >= nextShrinkAt) {
            shrinkBorder();
            int interval = Math.max(30, config.getInt("border.shrink-interval", 280));
            nextShrinkAt = now + interval * 1000L;
            shrinkWarningSent = false;
        }
    }

    private void shrinkBorder() {
        shrinkPhase++;
        double finalSize = config.getDouble("border.final-size", 50.0);
        double step = config.getDouble("border.shrink-step", 100.0);
        // The size never goes below the final size. For example, 400 shrinks to 300 with a step of
        // 100, but 120 shrinks to 50 when the final size is 50.
        currentBorderSize = Math.max(finalSize, currentBorderSize - step);
        borderCenter = shiftedBorderCenter(currentBorderSize);
        int interval = Math.max(30, config.getInt("border.shrink-interval", 280));
        // The animation lasts between 5 seconds and one full interval. By default shrink-duration
        // equals the interval, so the border keeps moving until the next shrink.
        int transition = Math.max(5, Math.min(interval, config.getInt("border.shrink-duration", interval)));
        applyWorldBorder(currentBorderSize, transition);
        broadcast(config.prefixed("border-shrink", Map.of("x", String.valueOf(borderCenter.getBlockX()),
                "z", String.valueOf(borderCenter.getBlockZ()))));
        onlineParticipants().forEach(player -> {
            pointZoneCompass(player);
            giveZoneMap(player);
        });
        // The enemy compass is handed out once, on the third shrink. pointEnemyCompass refuses to
        // work until then.
        if (shrinkPhase >= 3 && !enemyCompassGiven) {
            enemyCompassGiven = true;
            for (Player player : onlineParticipants()) {
                player.getInventory().addItem(items.enemyCompass());
                config.send(player, "enemy-compass-given");
            }
        }
    }

    /**
     * The offset is taken from the fixed arena center, not from the previous zone center. Each
     * axis gets a uniform offset of up to size × ratio, but at least 1. For example, size 300 with
     * ratio 0.22 allows up to ±66 blocks.
     */
    private Location shiftedBorderCenter(double size) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double ratio = config.getDouble("border.shift-ratio", 0.22);
        double maxShift = Math.max(1.0, size * ratio);
        Location center = arena.center();
        double x = center.getX() + random.nextDouble(-maxShift, maxShift);
        double z = center.getZ() + random.nextDouble(-maxShift, maxShift);
        return new Location(center.getWorld(), x, center.getY(), z);
    }

    /**
     * seconds is the transition time for the size change. Nothing is applied until borderCenter
     * exists.
     */
    private void applyWorldBorder(double size, long seconds) {
        World world = arena.world();
        if (world == null || borderCenter == null) return;
        WorldBorder border = world.getWorldBorder();
        border.setCenter(borderCenter);
        border.setSize(size, seconds);
        border.setWarningDistance(8);
        border.setDamageAmount(0.2);
    }

    /**
     * The inside check uses the target size from the last shrink and a square of half that size
     * around the center. For example, with size 300 and center X 0, X 151 is outside. The vanilla
     * border may still be animating toward that size.
     */
    private void tickOutsideBorder() {
        if (borderCenter == null || state == BattleState.LOBBY || state == BattleState.COUNTDOWN) return;
        double half = currentBorderSize / 2.0;
        boolean showStatus = config.getBoolean("border.show-zone-actionbar", true)
                && System.currentTimeMillis() >= nextZoneStatusAt;
        if (showStatus) nextZoneStatusAt = System.currentTimeMillis() + 2000L;

        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !isAlive(uuid)) continue;
            Location location = player.getLocation();
            boolean inside = Math.abs(location.getX() - borderCenter.getX()) <= half
                    && Math.abs(location.getZ() - borderCenter.getZ()) <= half;
            if (!inside) {
                player.sendActionBar(config.component(config.message("out-of-border")));
                continue;
            }
            if (!showStatus) continue;
            if (config.getBoolean("border.show-center-coordinates", true)) {
                player.sendActionBar(config.component(config.message("zone-status-in")
                        .replace("%x%", String.valueOf(borderCenter.getBlockX()))
                        .replace("%z%", String.valueOf(borderCenter.getBlockZ()))));
            } else {
                player.sendActionBar(Component.text("§aВы в зоне"));
            }
        }
    }

    private void checkWinner() {
        if (!state.isRunning()) return;
        long aliveTeams = teams.stream().filter(BattleTeam::hasAlivePlayers).count();
        // Zero living teams also finishes the match, for example when surface damage kills the
        // last players at once. A pending random revive holds the finish until its task has run.
        if (aliveTeams <= 1 && randomReviveScheduledTeams.isEmpty()) finish(true);
    }

    private void finish(boolean rewards) {
        // Setting FINISHED first means re-entry through eliminate or checkWinner during teardown
        // does nothing.
        if (state == BattleState.FINISHED) return;
        state = BattleState.FINISHED;
        stopTasks();
        if (rewards) {
            celebrateWinners();
            awardPlacements();
        }
        for (UUID uuid : allTrackedPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) restorePlayer(player);
        }
        resetWorldBorder();
        voice.clearArena(arena.name());
        manager.onGameFinished(this);
    }

    /**
     * First place is the first team with living members, if there is one. The rest follow from the
     * last team eliminated to the first. For example, if teams 3 then 1 are eliminated and team 2
     * survives, the order is 2, 1, 3, with default coins 3, 2, 1. If nobody is alive, the last
     * team eliminated takes the win.
     */
    private void awardPlacements() {
        List<BattleTeam> placements = new ArrayList<>();
        teams.stream().filter(BattleTeam::hasAlivePlayers).findFirst().ifPresent(placements::add);
        List<BattleTeam> reversed = new ArrayList<>(eliminatedTeams);
        Collections.reverse(reversed);
        for (BattleTeam team : reversed) if (!placements.contains(team)) placements.add(team);
        int[] rewards = {
                config.getInt("coins.rewards.first", 3),
                config.getInt("coins.rewards.second", 2),
                config.getInt("coins.rewards.third", 1)
        };
        for (int place = 0; place < placements.size(); place++) {
            BattleTeam team = placements.get(place);
            boolean win = place == 0;
            // Places past third earn no coins but still record a match.
            int coins = place < rewards.length ? rewards[place] : 0;
            for (UUID uuid : team.members()) {
                if (coins > 0) stats.addCoins(uuid, coins);
                stats.addMatch(uuid, win);
            }
        }
    }

    /**
     * The ghost compass goes in hotbar slot 4 after the inventory is cleared. Invulnerability
     * keeps the ghost out of damage.
     */
    private void setupGhost(Player player) {
        player.setGameMode(GameMode.SPECTATOR);
        player.setInvulnerable(true);
        player.getInventory().clear();
        player.getInventory().setItem(4, items.ghostCompass());
        voice.moveToGhostGroup(arena.name(), player.getUniqueId());
        player.sendMessage(Component.text("§7Вы стали призраком."));
    }

    private void setupObserver(Player player) {
        player.setGameMode(GameMode.SPECTATOR);
        player.setInvulnerable(true);
        player.getInventory().clear();
        player.getInventory().setItem(4, items.ghostCompass());
        // The observer jumps to the first online living player in team order, if there is one.
        teams.stream().flatMap(team -> team.alive().stream()).map(Bukkit::getPlayer)
                .filter(Objects::nonNull).findFirst().ifPresent(target -> player.teleport(target.getLocation()));
    }

    /**
     * This checks every pair of participants. Living viewers cannot see ghosts. Ghosts see
     * everyone. Spectators are outside both loops and are not changed here.
     */
    private void updateVisibility() {
        for (UUID viewerId : participants) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer == null) continue;
            for (UUID targetId : participants) {
                Player target = Bukkit.getPlayer(targetId);
                if (target == null || viewer.equals(target)) continue;
                if (isGhost(targetId) && isAlive(viewerId)) viewer.hidePlayer(plugin, target);
                else viewer.showPlayer(plugin, target);
            }
        }
    }

    private void restorePlayer(Player player) {
        player.setInvulnerable(false);
        voice.clearGroup(player.getUniqueId());
        player.setPlayerListName(player.getName());
        if (Bukkit.getScoreboardManager() != null)
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        // Shows this player to and from every participant and spectator, undoing any hiding done
        // by updateVisibility.
        for (UUID otherId : participants) {
            Player other = Bukkit.getPlayer(otherId);
            if (other != null && !other.equals(player)) {
                player.showPlayer(plugin, other);
                other.showPlayer(plugin, player);
            }
        }
        for (UUID otherId : spectators) {
            Player other = Bukkit.getPlayer(otherId);
            if (other != null && !other.equals(player)) {
                player.showPlayer(plugin, other);
                other.showPlayer(plugin, player);
            }
        }
        // The snapshot is applied last so it overrides the game mode and other changes above.
        // Without a snapshot, the player is only put back into SURVIVAL.
        PlayerSnapshot snapshot = snapshots.remove(player.getUniqueId());
        if (snapshot != null) snapshot.restore(player);
        else player.setGameMode(GameMode.SURVIVAL);
    }

    private void stopTasks() {
        // Each task is nulled after cancelling. The null in tickerTask is what lets startTicker
        // create a ticker again.
        if (countdownTask != null) { countdownTask.cancel(); countdownTask = null; }
        if (tickerTask != null) { tickerTask.cancel(); tickerTask = null; }
        if (dungeonTask != null) { dungeonTask.cancel(); dungeonTask = null; }
        clearResourceHolderGlow();
    }

    private void resetWorldBorder() {
        World world = arena.world();
        if (world == null) return;
        WorldBorder border = world.getWorldBorder();
        border.setCenter(world.getSpawnLocation());
        // The border is widened to 60,000,000 blocks around the world spawn, removing the arena
        // limit.
        border.setSize(60_000_000, 1);
        border.setDamageAmount(0.2);
    }

    private List<UUID> allTrackedPlayers() {
        List<UUID> players = new ArrayList<>(participants);
        players.addAll(spectators);
        return players;
    }

    /**
     * Points the compass at the current zone center. It does nothing before the match has a
     * center.
     */
    public void pointZoneCompass(Player player) {
        if (borderCenter == null) return;
        player.setCompassTarget(borderCenter);
        player.sendActionBar(Component.text("Компас указывает на центр зоны."));
    }

    public void pointTeamRadar(Player player) {
        nearestTeammate(player).ifPresentOrElse(target -> {
            player.setCompassTarget(target.getLocation());
            player.sendActionBar(Component.text("Ближайший союзник: " + target.getName()));
        }, () -> player.sendActionBar(Component.text("Живых союзников рядом нет.")));
    }

    public void pointEnemyCompass(Player player) {
        if (!enemyCompassGiven) {
            player.sendActionBar(Component.text("Компас противника выдаётся после 3-й фазы."));
            return;
        }
        nearestEnemy(player).ifPresentOrElse(target -> {
            player.setCompassTarget(target.getLocation());
            player.sendActionBar(Component.text("Ближайший противник: " + target.getName()));
        }, () -> player.sendActionBar(Component.text("Противников не найдено.")));
    }

    /**
     * Squared distance is enough for picking the closest target and avoids a square root.
     */
    private Optional<Player> nearestTeammate(Player player) {
        Optional<BattleTeam> own = teamOf(player.getUniqueId());
        if (own.isEmpty()) return Optional.empty();
        return own.get().alive().stream()
                .filter(uuid -> !uuid.equals(player.getUniqueId()))
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .min(Comparator.comparingDouble(target -> target.getLocation().distanceSquared(player.getLocation())));
    }

    private Optional<Player> nearestEnemy(Player player) {
        Optional<BattleTeam> own = teamOf(player.getUniqueId());
        if (own.isEmpty()) return Optional.empty();
        return participants.stream()
                .filter(this::isAlive)
                .filter(uuid -> !own.get().contains(uuid))
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .min(Comparator.comparingDouble(target -> target.getLocation().distanceSquared(player.getLocation())));
    }

    /**
     * The radar is only given if a living teammate exists at this moment. The zone compass is
     * given in every mode.
     */
    private void giveMatchItems(Player player) {
        player.getInventory().addItem(items.zoneCompass());
        if (teamSizeLimit() > 1 && hasAliveTeammate(player)) {
            player.getInventory().addItem(items.teamRadar());
        }
        // Solo has no revival, so the revive menu is a team-mode item too.
        if (teamSizeLimit() > 1) player.getInventory().addItem(items.reviveMenu());
    }

    private boolean hasAliveTeammate(Player player) {
        Optional<BattleTeam> team = teamOf(player.getUniqueId());
        return team.isPresent() && team.get().alive().stream().anyMatch(uuid -> !uuid.equals(player.getUniqueId()));
    }

    private void ensureChunkLoaded(Location location) {
        World world = location.getWorld();
        if (world == null) return;
        // Shifting right by 4 turns block coordinates into chunk coordinates. X 37 is chunk 2, and
        // X -1 is chunk -1.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) location.getChunk().load(true);
    }

    private Location prepareMatchSpawn(Location storedSpawn) {
        // Cloning leaves the arena's stored spawn unchanged when Y and direction are adjusted
        // below.
        Location spawn = storedSpawn.clone();
        ensureChunkLoaded(spawn);
        World world = spawn.getWorld();
        if (world != null) {
            // The chunk is loaded first so the height lookup sees real terrain. Players are placed
            // one block above the highest block.
            spawn.setY(world.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ()) + 1.0D);
            // Players face the arena center.
            spawn.setDirection(arena.center().toVector().subtract(spawn.toVector()));
        }
        return spawn;
    }

    private void giveStarterItems(Player player, Location spawn) {
        // On a dry spawn the log, beef and sapling kit replaces the configured steaks.
        if (isDryBiome(spawn)) {
            player.getInventory().addItem(new ItemStack(Material.OAK_LOG, 5));
            player.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 10));
            player.getInventory().addItem(new ItemStack(Material.OAK_SAPLING, 1));
            return;
        }
        int steaks = Math.max(0, config.getInt("start-items.steaks", 2));
        if (steaks > 0) player.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, steaks));
    }

    private boolean isDryBiome(Location location) {
        World world = location.getWorld();
        if (world == null) return false;
        Biome biome = world.getBiome(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        String id = biome.toString().toLowerCase(Locale.ROOT);
        // Matches by substring of the lowercased biome name, so any biome containing desert,
        // badlands or terracotta counts.
        return id.contains("desert") || id.contains("badlands") || id.contains("terracotta");
    }

    private void giveZoneMap(Player player) {
        if (!config.getBoolean("match-options.zone-map-enabled", true) || borderCenter == null) return;
        player.getInventory().addItem(zoneMap());
    }

    /**
     * Without a world, a blank filled map is returned with no view. The FAR scale and unlimited
     * tracking center the map on the current zone center.
     */
    private ItemStack zoneMap() {
        World world = arena.world();
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        if (world == null) return item;
        MapView view = Bukkit.createMap(world);
        view.setCenterX(borderCenter.getBlockX());
        view.setCenterZ(borderCenter.getBlockZ());
        view.setScale(MapView.Scale.FAR);
        view.setTrackingPosition(true);
        view.setUnlimitedTracking(true);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("§bКарта следующей зоны"));
        meta.lore(List.of(
                Component.text("Центр: X " + borderCenter.getBlockX() + " Z " + borderCenter.getBlockZ()),
                Component.text("Размер: " + (int) currentBorderSize + " блоков")
        ));
        item.setItemMeta(meta);
        return item;
    }

    private void tickResourceZone(long now) {
        if (!config.getBoolean("resource-zone.enabled", true) || borderCenter == null) {
            clearResourceHolderGlow();
            return;
        }
        // With the default of 1, the zone only works after the first shrink. Before that, any glow
        // is cleared.
        if (shrinkPhase < Math.max(0, config.getInt("resource-zone.active-from-phase", 1))) {
            clearResourceHolderGlow();
            return;
        }

        Player holder = resourceZoneHolder == null ? null : Bukkit.getPlayer(resourceZoneHolder);
        // The current holder keeps the zone while alive and inside it. Otherwise the first living
        // participant inside, in join order, takes over.
        if (holder == null || !isAlive(holder.getUniqueId()) || !isInResourceZone(holder)) {
            clearResourceHolderGlow();
            holder = findResourceZoneHolder().orElse(null);
            resourceZoneHolder = holder == null ? null : holder.getUniqueId();
            // The drop timer only starts the first time there is a holder. A later change of
            // holder keeps the existing schedule.
            if (holder != null && nextResourceDropAt <= 0L) {
                nextResourceDropAt = now + resourceZoneIntervalMillis();
            }
        }
        if (holder == null) return;

        // Glowing lasts 60 ticks, which is 3 seconds, and is reapplied every 1-second tick, so it
        // stays on while the zone is held. It has no particles but shows an icon.
        holder.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, true, false, true));
        holder.sendActionBar(Component.text("§eВы контролируете ресурсную точку"));
        if (now < nextResourceDropAt) return;

        giveResourceZoneReward(holder);
        nextResourceDropAt = now + resourceZoneIntervalMillis();
    }

    private long resourceZoneIntervalMillis() {
        return Math.max(1, config.getInt("resource-zone.interval-seconds", 5)) * 1000L;
    }

    private Optional<Player> findResourceZoneHolder() {
        return participants.stream()
                .filter(this::isAlive)
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .filter(this::isInResourceZone)
                .findFirst();
    }

    /**
     * The zone is a square around the fixed arena center, not the moving border center. A size of
     * 5 gives a half-width of 2.5 blocks.
     */
    private boolean isInResourceZone(Player player) {
        Location center = arena.center();
        Location location = player.getLocation();
        if (!location.getWorld().equals(center.getWorld())) return false;
        double half = Math.max(1, config.getInt("resource-zone.size", 5)) / 2.0;
        return Math.abs(location.getX() - center.getX()) <= half
                && Math.abs(location.getZ() - center.getZ()) <= half;
    }

    private void giveResourceZoneReward(Player player) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        player.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 1));
        // Each bonus is a separate roll. nextInt(100) below 25 hits 25 out of 100 values, so a
        // gold, diamond and food drop can all land on the same tick.
        if (random.nextInt(100) < Math.max(0, config.getInt("resource-zone.gold-chance-percent", 25))) {
            player.getInventory().addItem(new ItemStack(Material.GOLD_INGOT, 1));
        }
        if (random.nextInt(100) < Math.max(0, config.getInt("resource-zone.diamond-chance-percent", 8))) {
            player.getInventory().addItem(new ItemStack(Material.DIAMOND, 1));
        }
        if (random.nextInt(100) < Math.max(0, config.getInt("resource-zone.food-chance-percent", 20))) {
            Material food = random.nextBoolean() ? Material.COOKED_BEEF : Material.APPLE;
            player.getInventory().addItem(new ItemStack(food, 1));
        }
    }

    private void clearResourceHolderGlow() {
        if (resourceZoneHolder == null) return;
        Player previous = Bukkit.getPlayer(resourceZoneHolder);
        if (previous != null) previous.removePotionEffect(PotionEffectType.GLOWING);
        resourceZoneHolder = null;
    }

    private boolean scheduleRandomTeamRevive(BattleTeam team) {
        if (!config.getBoolean("revival.dead-team-random-revive.enabled", true)) return false;
        if (!config.getBoolean("match-options.revival-enabled", true) || teamSizeLimit() <= 1) return false;
        if (randomReviveScheduledTeams.contains(team.number())) return false;
        // By default only the first team to be eliminated qualifies. eliminate has already set
        // firstEliminatedTeamNumber for that team before this runs.
        if (config.getBoolean("revival.dead-team-random-revive.only-first-eliminated-team", true)
                && firstEliminatedTeamNumber != null && firstEliminatedTeamNumber != team.number()) return false;

        // The chance is clamped to 0–100. With 8, a roll of 0–7 out of 0–99 schedules the revive.
        int chance = Math.max(0, Math.min(100, config.getInt("revival.dead-team-random-revive.chance-percent", 8)));
        if (ThreadLocalRandom.current().nextInt(100) >= chance) return false;

        randomReviveScheduledTeams.add(team.number());
        broadcast(Component.text(team.prefix() + "Команда получила шанс на подземное возвращение!"));
        // The delay is in ticks. With 12 seconds that is 240 ticks.
        long delay = Math.max(1, config.getInt("revival.dead-team-random-revive.delay-seconds", 12)) * 20L;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                // Conditions are checked again when the task runs, since the match may have ended
                // or the team may have been revived by hand in the meantime.
                if (!state.isRunning() || !eliminatedTeams.contains(team) || team.hasAlivePlayers()) return;
                // Only one player comes back: the first online ghost of the team.
                Optional<Player> target = team.ghosts().stream()
                        .map(Bukkit::getPlayer)
                        .filter(Objects::nonNull)
                        .findFirst();
                if (target.isEmpty()) return;
                Player player = target.get();
                team.revive(player.getUniqueId());
                eliminatedTeams.remove(team);
                player.setGameMode(GameMode.SURVIVAL);
                player.setInvulnerable(false);
                player.setHealth(player.getMaxHealth());
                player.teleport(randomUndergroundReviveLocation());
                player.getInventory().clear();
                giveMiniReviveKit(player);
                giveMatchItems(player);
                voice.clearGroup(player.getUniqueId());
                updateVisibility();
                broadcast(Component.text(team.prefix() + "Команда вернулась под землей!"));
            } finally {
                // Runs even when the task returns early, so the pending mark is always cleared and
                // the held winner check finally happens.
                randomReviveScheduledTeams.remove(team.number());
                checkWinner();
            }
        }, delay);
        return true;
    }

    private Location randomUndergroundReviveLocation() {
        Location center = arena.center();
        World world = center.getWorld();
        if (world == null) return center;
        // The horizontal spread is a quarter of the zone size, kept between 16 and 80 blocks. Size
        // 200 gives 50, size 40 gives 16 and size 1000 gives 80.
        int radius = Math.max(16, (int) Math.min(80, currentBorderSize / 4.0));
        int x = center.getBlockX() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        int z = center.getBlockZ() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        // Y is 28 blocks below the arena center but at least 12 above the world floor. A center at
        // Y 70 gives Y 42.
        int y = Math.max(world.getMinHeight() + 12, center.getBlockY() - 28);
        Location location = new Location(world, x + 0.5, y, z + 0.5);
        ensureChunkLoaded(location);
        return location;
    }

    private void giveMiniReviveKit(Player player) {
        player.getInventory().addItem(new ItemStack(Material.STONE_PICKAXE, 1));
        player.getInventory().addItem(new ItemStack(Material.TORCH, 16));
        player.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 6));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,
                config.getInt("revival.protection-seconds", 10) * 20, 1));
    }

    /**
     * Both items are checked before either is removed, so a shortage never takes a partial
     * payment.
     */
    private boolean takeReviveResources(Player player) {
        int diamonds = config.getInt("revival.diamond-cost", 4);
        int obsidian = config.getInt("revival.obsidian-cost", 2);
        PlayerInventory inventory = player.getInventory();
        if (!inventory.containsAtLeast(new ItemStack(Material.DIAMOND), diamonds)
                || !inventory.containsAtLeast(new ItemStack(Material.OBSIDIAN), obsidian)) {
            player.sendMessage(Component.text("Нужно " + diamonds + " алмаза и " + obsidian + " обсидиана."));
            return false;
        }
        inventory.removeItem(new ItemStack(Material.DIAMOND, diamonds));
        inventory.removeItem(new ItemStack(Material.OBSIDIAN, obsidian));
        return true;
    }

    private void celebrateWinners() {
        Optional<BattleTeam> winner = teams.stream().filter(BattleTeam::hasAlivePlayers).findFirst();
        // With no living team, no titles, sounds or fireworks play.
        if (winner.isEmpty()) return;
        String teamName = winner.get().displayName();
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) continue;
            player.showTitle(Title.title(
                    Component.text(config.message("victory-title")),
                    Component.text(config.message("victory-subtitle").replace("%team%", teamName)),
                    Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(5), Duration.ofSeconds(1))));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }
        // Fireworks spawn only at the winning team's living members.
        for (UUID uuid : winner.get().alive()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) spawnVictoryFirework(player.getLocation());
        }
    }

    private void spawnVictoryFirework(Location location) {
        Firework firework = location.getWorld().spawn(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
                .withColor(Color.ORANGE, Color.YELLOW)
                .withFade(Color.WHITE)
                .with(FireworkEffect.Type.BALL_LARGE)
                .trail(true)
                .flicker(true)
                .build());
        meta.setPower(1);
        firework.setFireworkMeta(meta);
    }
}
