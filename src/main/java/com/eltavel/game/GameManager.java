/*
 * Keeps one BattleGame per arena, keyed by lowercased arena name, and a second map from each
 * player's UUID to the arena key they are in. join and start create a game lazily for an arena.
 * leave, onGameFinished, stop and shutdown tear games and mappings down. Both maps must be kept in
 * step: join records a player only after the game accepts them, and each path that removes a game
 * also drops its players' mappings. Because keys are lowercased, arena lookups here ignore case.
 */
package com.eltavel.game;

import com.eltavel.arena.Arena;
import com.eltavel.arena.ArenaManager;
import com.eltavel.config.ConfigService;
import com.eltavel.data.StatsService;
import com.eltavel.kit.KitService;
import com.eltavel.loot.DungeonService;
import com.eltavel.loot.LootChestService;
import com.eltavel.util.ItemService;
import com.eltavel.voice.VoiceBridge;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class GameManager {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final ArenaManager arenas;
    private final StatsService stats;
    private final KitService kits;
    private final ItemService items;
    private final LootChestService loot;
    private final DungeonService dungeons;
    private final VoiceBridge voice;
    /**
     * Keyed by lowercased arena name, so one arena never has two games.
     */
    private final Map<String, BattleGame> games = new HashMap<>();
    /**
     * Player UUID to lowercased arena key. If the key no longer has a game, game(Player) yields
     * empty.
     */
    private final Map<UUID, String> playerArena = new HashMap<>();

    public GameManager(JavaPlugin plugin,
                       ConfigService config,
                       ArenaManager arenas,
                       StatsService stats,
                       KitService kits,
                       ItemService items,
                       LootChestService loot,
                       DungeonService dungeons,
                       VoiceBridge voice) {
        this.plugin = plugin;
        this.config = config;
        this.arenas = arenas;
        this.stats = stats;
        this.kits = kits;
        this.items = items;
        this.loot = loot;
        this.dungeons = dungeons;
        this.voice = voice;
    }

    public boolean join(Player player, Arena arena) {
        // Leaves any current game first, with inventory restore requested, so a player belongs to
        // at most one game at a time.
        leave(player, true);

        // Reuses the arena's existing game or builds one, passing this manager in so the game can
        // reach back to it.
        BattleGame game = games.computeIfAbsent(arena.name().toLowerCase(), ignored ->
                new BattleGame(plugin, config, stats, kits, items, loot, dungeons, voice, this, arena));

        if (!game.addPlayer(player)) return false;
        // Recorded only after addPlayer accepts the player. A refused join leaves no mapping.
        playerArena.put(player.getUniqueId(), arena.name().toLowerCase());
        return true;
    }

    public void leave(Player player, boolean restore) {
        BattleGame game = game(player).orElse(null);
        if (game == null) return;

        game.removePlayer(player, restore);
        playerArena.remove(player.getUniqueId());

        // An empty game is stopped, which drops it, so none of its tasks run on and the next join
        // builds a fresh one.
        if (game.isEmpty()) {
            game.forceStop(false);
        }
    }

    /**
     * Returns false only when ArenaManager does not know the arena. Otherwise it creates the game
     * if needed, even with no players, and starts the countdown.
     */
    public boolean start(String arenaName) {
        Optional<Arena> arena = arenas.get(arenaName);
        if (arena.isEmpty()) return false;

        BattleGame game = games.computeIfAbsent(arena.get().name().toLowerCase(), ignored ->
                new BattleGame(plugin, config, stats, kits, items, loot, dungeons, voice, this, arena.get()));
        game.startCountdown();
        return true;
    }

    public boolean stop(String arenaName) {
        BattleGame game = games.get(arenaName.toLowerCase());
        if (game == null) return false;
        game.forceStop(false);
        return true;
    }

    /**
     * Only forwards to the game. The player's mapping is left in place, and handleJoin later finds
     * them again by scanning participants and spectators.
     */
    public void handleQuit(Player player) {
        game(player).ifPresent(game -> game.handleQuit(player));
    }

    /**
     * First, a reconnecting participant or spectator of any game gets their mapping back and is
     * handed to that game's handleRejoin. Failing that, the player spectates the first game found
     * in PEACE or FIGHTING. HashMap order is unspecified, so which game that is among several is
     * not defined. A player matching neither gets nothing.
     */
    public void handleJoin(Player player) {
        for (BattleGame game : games.values()) {
            if (game.participants().contains(player.getUniqueId())) {
                playerArena.put(player.getUniqueId(), game.arena().name().toLowerCase());
                game.handleRejoin(player);
                return;
            }
            if (game.spectators().contains(player.getUniqueId())) {
                playerArena.put(player.getUniqueId(), game.arena().name().toLowerCase());
                game.handleRejoin(player);
                return;
            }
        }

        for (BattleGame game : games.values()) {
            if (game.state().isRunning()) {
                game.addSpectator(player);
                playerArena.put(player.getUniqueId(), game.arena().name().toLowerCase());
                return;
            }
        }
    }

    public Optional<BattleGame> game(Player player) {
        String arena = playerArena.get(player.getUniqueId());
        if (arena == null) return Optional.empty();
        return Optional.ofNullable(games.get(arena));
    }

    public Optional<BattleGame> game(String arenaName) {
        return Optional.ofNullable(games.get(arenaName.toLowerCase()));
    }

    /**
     * HashMap.values() is a live view, so later additions and removals show through to the caller.
     */
    public Collection<BattleGame> games() {
        return games.values();
    }

    /**
     * Drops every participant's and spectator's mapping and then the game itself, so the next join
     * or start for the arena builds a new game.
     */
    public void onGameFinished(BattleGame game) {
        for (UUID uuid : game.participants()) playerArena.remove(uuid);
        for (UUID uuid : game.spectators()) playerArena.remove(uuid);
        games.remove(game.arena().name().toLowerCase());
    }

    public void shutdown() {
        // Iterates over an array copy, so any change made to games while a game stops does not
        // disturb the loop.
        for (BattleGame game : games.values().toArray(BattleGame[]::new)) {
            game.forceStop(false);
        }
        // Both maps are cleared afterwards, whatever the stopped games did to them.
        games.clear();
        playerArena.clear();
    }
}
