/*
 * Handles the plugin's "/pb" command and its tab completion. onCommand lowercases the first
 * argument and sends it to one private handler per subcommand. It turns any
 * IllegalArgumentException a handler throws into a red chat message, so handlers report usage
 * errors, missing permissions and bad numbers just by throwing. The handlers pass the real work to
 * the injected arena, game, stats and config services, or open one of the GUI screens. A
 * per-player map remembers the last arena a player created, configured or joined, so setspawn and
 * setcenter can leave out the arena name.
 */
package com.eltavel.command;

import com.eltavel.arena.Arena;
import com.eltavel.arena.ArenaManager;
import com.eltavel.arena.ArenaMode;
import com.eltavel.config.ConfigService;
import com.eltavel.data.StatsRecord;
import com.eltavel.data.StatsService;
import com.eltavel.game.BattleGame;
import com.eltavel.game.GameManager;
import com.eltavel.gui.AdminGui;
import com.eltavel.gui.KitShopGui;
import com.eltavel.gui.ReviveGui;
import com.eltavel.gui.SpectatorGui;
import com.eltavel.gui.TeamSelectorGui;
import com.eltavel.team.BattleTeam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EltaVelCommand implements CommandExecutor, TabCompleter {
    private final ConfigService config;
    private final ArenaManager arenas;
    private final GameManager games;
    private final StatsService stats;
    private final KitShopGui kitShop;
    private final SpectatorGui spectatorGui;
    private final TeamSelectorGui teamSelectorGui;
    private final ReviveGui reviveGui;
    private final AdminGui adminGui;
    private final Runnable reloadAction;
    /**
     * Maps a player's UUID to an arena name. create, setspawn, setcenter and a successful join
     * write to it, and selectedArena reads it. It keeps names rather than Arena objects, so each
     * use looks the arena up again and a deleted arena gives "Арена не найдена." instead of a
     * stale object.
     */
    private final Map<UUID, String> selectedArenas = new HashMap<>();

    public EltaVelCommand(ConfigService config, ArenaManager arenas, GameManager games, StatsService stats,
                             KitShopGui kitShop, SpectatorGui spectatorGui, TeamSelectorGui teamSelectorGui,
                             ReviveGui reviveGui, AdminGui adminGui, Runnable reloadAction) {
        this.config = config;
        this.arenas = arenas;
        this.games = games;
        this.stats = stats;
        this.kitShop = kitShop;
        this.spectatorGui = spectatorGui;
        this.teamSelectorGui = teamSelectorGui;
        this.reviveGui = reviveGui;
        this.adminGui = adminGui;
        this.reloadAction = reloadAction;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // An empty argument list and "help" in any case both show the help text. Unknown
        // subcommands reach it through the switch default.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        // Locale.ROOT keeps the server's default locale from changing how subcommand names are
        // lowercased.
        String sub = args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "create" -> create(sender, args);
                case "delete" -> delete(sender, args);
                case "setspawn" -> setSpawn(sender, args);
                case "setcenter" -> setCenter(sender, args);
                case "start" -> start(sender, args);
                case "stop" -> stop(sender, args);
                case "join" -> join(sender, args);
                case "leave" -> leave(sender);
                case "reload" -> reload(sender);
                case "spectate" -> spectate(sender, args);
                case "settings" -> settings(sender);
                case "coins" -> coins(sender, args);
                case "stats" -> stats(sender, args);
                case "top" -> top(sender);
                case "kit", "kits" -> kits(sender);
                case "team", "teams" -> teams(sender);
                case "revive" -> revive(sender, args);
                default -> help(sender);
            }
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text("§c" + exception.getMessage()));
        }
        // Returning true on every path keeps Bukkit from printing the command's registered usage
        // text.
        return true;
    }

    /**
     * The mode word is optional, so it is parsed only when at least one more word follows. "/pb
     * create duo My Arena" gives DUO with name "My_Arena". "/pb create duo" has no name after the
     * mode, so it makes a SOLO arena named "duo".
     */
    private void create(CommandSender sender, String[] args) {
        requireAdmin(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb create [solo|duo|trio|wall] <название>");
        ArenaMode mode = ArenaMode.SOLO;
        String name;
        Optional<ArenaMode> parsed = args.length >= 3 ? ArenaMode.from(args[1]) : Optional.empty();
        if (parsed.isPresent()) {
            mode = parsed.get();
            name = String.join("_", Arrays.copyOfRange(args, 2, args.length));
        } else {
            name = String.join("_", Arrays.copyOfRange(args, 1, args.length));
        }
        // A console sender has no location, so createArena gets a null origin.
        Location origin = sender instanceof Player player ? player.getLocation() : null;
        Arena arena = arenas.createArena(name, mode, origin);
        if (sender instanceof Player player) selectedArenas.put(player.getUniqueId(), arena.name());
        config.send(sender, "arena-created", Map.of("arena", arena.name()));
    }

    private void delete(CommandSender sender, String[] args) {
        requireAdmin(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb delete <название>");
        // Only the first word is used as the name here. create joins its words with underscores,
        // so an arena made from "My Arena" is deleted as "My_Arena".
        if (!arenas.delete(args[1])) config.send(sender, "arena-not-found");
        else config.send(sender, "arena-deleted", Map.of("arena", args[1]));
    }

    /**
     * Takes either "/pb setspawn <arena> <team>" or "/pb setspawn <team>". The short form uses
     * selectedArena. This method does not check the team number's range; it goes straight to
     * arenas.setSpawn. Arguments after the third are ignored.
     */
    private void setSpawn(CommandSender sender, String[] args) {
        requireAdmin(sender);
        Player player = requirePlayer(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb setspawn [арена] <номер команды>");
        Arena arena;
        int team;
        if (args.length >= 3) {
            arena = arena(args[1]);
            team = parseInt(args[2], "номер команды");
        } else {
            arena = selectedArena(player);
            team = parseInt(args[1], "номер команды");
        }
        arenas.setSpawn(arena, team, player.getLocation());
        // Makes this arena the player's selection, so later short-form setspawn or setcenter calls
        // target it.
        selectedArenas.put(player.getUniqueId(), arena.name());
        sender.sendMessage(Component.text("§aСпавн команды " + team + " установлен для " + arena.name() + "."));
    }

    private void setCenter(CommandSender sender, String[] args) {
        requireAdmin(sender);
        Player player = requirePlayer(sender);
        // With no argument, the arena comes from selectedArena: the current match first, then the
        // remembered selection, then the first known arena.
        Arena arena = args.length >= 2 ? arena(args[1]) : selectedArena(player);
        arenas.setCenter(arena, player.getLocation());
        selectedArenas.put(player.getUniqueId(), arena.name());
        sender.sendMessage(Component.text("§aЦентр арены обновлён: " + arena.name()));
    }

    private void start(CommandSender sender, String[] args) {
        requireAdmin(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb start <арена>");
        // A false result from games.start is reported as an unknown arena, whatever the reason
        // inside GameManager.
        if (games.start(args[1])) sender.sendMessage(Component.text("§aЗапуск арены " + args[1] + "."));
        else config.send(sender, "arena-not-found");
    }

    private void stop(CommandSender sender, String[] args) {
        requireAdmin(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb stop <арена>");
        if (games.stop(args[1])) sender.sendMessage(Component.text("§eМатч остановлен."));
        else sender.sendMessage(Component.text("§cАктивный матч не найден."));
    }

    private void join(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb join <арена>");
        Arena arena = arena(args[1]);
        // The selection is recorded only when the join succeeds, so a failed join leaves the
        // earlier selection in place.
        if (games.join(player, arena)) {
            selectedArenas.put(player.getUniqueId(), arena.name());
            config.send(player, "joined", Map.of("arena", arena.name()));
        } else {
            sender.sendMessage(Component.text("§cНе удалось войти на арену."));
        }
    }

    /**
     * A player who is alive in a running match is eliminated but stays in the game as a ghost.
     * Every other case, including no game at all, goes through games.leave and the "left" message.
     */
    private void leave(CommandSender sender) {
        Player player = requirePlayer(sender);
        Optional<BattleGame> game = games.game(player);
        if (game.isPresent() && game.get().state().isRunning() && game.get().isAlive(player.getUniqueId())) {
            game.get().eliminate(player.getUniqueId(), player.getName());
            sender.sendMessage(Component.text("§7Вы выбыли и стали призраком."));
        } else {
            games.leave(player, true);
            config.send(player, "left");
        }
    }

    private void reload(CommandSender sender) {
        requireAdmin(sender);
        reloadAction.run();
        sender.sendMessage(Component.text("§aEltaVel перезагружен."));
    }

    /**
     * Ghosts of the sender's own match get the spectator GUI with no permission check. Everyone
     * else must be an admin and name an arena with an active match.
     */
    private void spectate(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        Optional<BattleGame> own = games.game(player);
        if (own.isPresent() && own.get().isGhost(player.getUniqueId())) {
            spectatorGui.open(player, own.get());
            return;
        }
        requireAdmin(sender);
        if (args.length < 2) throw new IllegalArgumentException("Использование: /pb spectate <арена>");
        BattleGame game = games.game(args[1]).orElseThrow(() -> new IllegalArgumentException("Активный матч не найден."));
        // Walks the teams in order and takes the first alive member that resolves to an online
        // player. Offline entries are dropped by the null filter.
        game.teams().stream()
                .flatMap(team -> team.alive().stream())
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .findFirst()
                .ifPresentOrElse(target -> {
                    // The game mode is switched before the teleport. The teleport is a single move
                    // to the target's current spot and does not follow them afterwards.
                    player.setGameMode(GameMode.SPECTATOR);
                    player.teleport(target.getLocation());
                    sender.sendMessage(Component.text("§aНаблюдение за " + game.arena().name() + "."));
                }, () -> sender.sendMessage(Component.text("§cНет живых игроков.")));
    }

    /**
     * Players get the admin GUI. Other senders, such as the console, get a text summary of the
     * mode flags, team limit, arenas and each running game.
     */
    private void settings(CommandSender sender) {
        requireAdmin(sender);
        if (sender instanceof Player player) {
            adminGui.open(player);
            return;
        }
        sender.sendMessage(Component.text("§6EltaVel settings"));
        sender.sendMessage(Component.text("§eModes: solo=" + config.isModeEnabled("solo") + ", duo=" + config.isModeEnabled("duo") + ", trio=" + config.isModeEnabled("trio") + ", wall=" + config.isModeEnabled("wall")));
        sender.sendMessage(Component.text("§eMax teams: " + config.getInt("arena.max-teams", 10)));
        sender.sendMessage(Component.text("§eArenas: " + arenas.arenas().stream().map(Arena::name).collect(Collectors.joining(", "))));
        for (BattleGame game : games.games()) {
            sender.sendMessage(Component.text("§a" + game.arena().name() + " §7" + game.state().displayName()));
            // Teams with no members are skipped. Each listed team shows how many members are alive
            // and how many are ghosts.
            for (BattleTeam team : game.teams()) if (!team.members().isEmpty()) sender.sendMessage(Component.text(team.displayName() + " §fживые=" + team.alive().size() + " призраки=" + team.ghosts().size()));
        }
    }

    private void coins(CommandSender sender, String[] args) {
        // A bare "/pb coins" shows the sender's own balance. ensure runs first so the balance
        // lookup has a record to read.
        if (args.length == 1) {
            Player player = requirePlayer(sender);
            stats.ensure(player);
            config.send(player, "coins-balance", Map.of("coins", String.valueOf(stats.coins(player.getUniqueId()))));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // The action word is checked before the permission. A non-admin typing an unknown action
        // gets the usage text, not "Нет прав.".
        if (!action.equals("give") && !action.equals("take")) throw new IllegalArgumentException("Использование: /pb coins [give|take] <игрок> <amount>");
        requireAdmin(sender);
        if (args.length < 4) throw new IllegalArgumentException("Использование: /pb coins " + action + " <игрок> <amount>");
        // The target is resolved by name through getOfflinePlayer, so players who are not online
        // can be targeted.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        int amount = parseInt(args[3], "amount");
        stats.ensure(target);
        // take passes the negated amount, so "/pb coins take Steve 50" calls addCoins with -50. A
        // negative amount with give subtracts in the same way. Any floor on the balance is up to
        // addCoins.
        stats.addCoins(target.getUniqueId(), action.equals("give") ? amount : -amount);
        sender.sendMessage(Component.text("§aБаланс " + args[2] + " изменён на " + (action.equals("give") ? amount : -amount) + "."));
    }

    private void stats(CommandSender sender, String[] args) {
        // Another player's stats can be viewed by name with no permission. With no name, the
        // sender must be a player.
        OfflinePlayer target = args.length >= 2 ? Bukkit.getOfflinePlayer(args[1]) : requirePlayer(sender);
        stats.ensure(target);
        // orElseThrow here throws NoSuchElementException, not IllegalArgumentException, so a
        // missing record after ensure is not caught by onCommand.
        StatsRecord record = stats.get(target.getUniqueId()).orElseThrow();
        sender.sendMessage(Component.text("§6Статистика " + record.name()));
        sender.sendMessage(Component.text("§eKills: " + record.kills() + " Deaths: " + record.deaths() + " Wins: " + record.wins() + " Matches: " + record.matches()));
        sender.sendMessage(Component.text("§eWin streak: " + record.winStreak() + " Coins: " + record.coins()));
    }

    private void top(CommandSender sender) {
        sender.sendMessage(Component.text("§6Топ EltaVel"));
        // Places are numbered from 1 in the order topWins returns, at most 10 entries.
        int place = 1;
        for (StatsRecord record : stats.topWins(10)) {
            sender.sendMessage(Component.text("§e" + place++ + ". " + record.name() + " §fWins: " + record.wins() + " Kills: " + record.kills()));
        }
    }

    private void kits(CommandSender sender) {
        Player player = requirePlayer(sender);
        // The config flag defaults to true, so lobby kit selection stays on unless the key is set
        // to false.
        if (!config.getBoolean("kits.allow-lobby-selection", true)) {
            sender.sendMessage(Component.text("§cВыбор китов в лобби отключён админом."));
            return;
        }
        stats.ensure(player);
        kitShop.open(player);
    }

    private void teams(CommandSender sender) {
        Player player = requirePlayer(sender);
        BattleGame game = games.game(player).orElseThrow(() -> new IllegalArgumentException("Вы не на арене."));
        teamSelectorGui.open(player, game);
    }

    /**
     * With a name, the target must be online under that exact name and is revived directly through
     * game.revive. With no name, the revive GUI opens so the player can pick one.
     */
    private void revive(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        BattleGame game = games.game(player).orElseThrow(() -> new IllegalArgumentException("Вы не на арене."));
        if (args.length >= 2) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) throw new IllegalArgumentException("Игрок не найден.");
            game.revive(player, target.getUniqueId(), true);
            return;
        }
        reviveGui.open(player, game);
    }

    /**
     * The shared lookup for every handler that takes an arena name. A missing arena throws and
     * becomes a red chat message.
     */
    private Arena arena(String name) {
        return arenas.get(name).orElseThrow(() -> new IllegalArgumentException("Арена не найдена."));
    }

    /**
     * Resolves an arena in a fixed order: the arena of the player's current game, then the
     * remembered selection, then the first arena in arenas.arenas(). It throws only when there are
     * no arenas at all.
     */
    private Arena selectedArena(Player player) {
        Optional<BattleGame> game = games.game(player);
        if (game.isPresent()) return game.get().arena();
        String selected = selectedArenas.get(player.getUniqueId());
        if (selected != null) return arena(selected);
        // Which arena counts as "first" depends on the iteration order of the collection
        // ArenaManager returns.
        return arenas.arenas().stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Сначала создайте или выберите арену."));
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        throw new IllegalArgumentException("Эта команда доступна только игроку.");
    }

    /**
     * Throws instead of returning a flag, so each handler stops at the check with no branching of
     * its own.
     */
    private void requireAdmin(CommandSender sender) {
        if (!sender.hasPermission("eltavel.admin")) throw new IllegalArgumentException("Нет прав.");
    }

    /**
     * The label is only for the error text. For example, parsing "abc" with label "amount" fails
     * with "Некорректное число: amount".
     */
    private int parseInt(String value, String label) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Некорректное число: " + label);
        }
    }

    private void help(CommandSender sender) {
        sender.sendMessage(Component.text("§6EltaVel commands"));
        sender.sendMessage(Component.text("§e/pb create [solo|duo|trio|wall] <name> §7- создать арену"));
        sender.sendMessage(Component.text("§e/pb join <arena> §7- войти"));
        sender.sendMessage(Component.text("§e/pb start <arena> §7- старт"));
        sender.sendMessage(Component.text("§e/pb leave §7- выйти/стать призраком"));
        sender.sendMessage(Component.text("§e/pb kits §7- магазин китов"));
        sender.sendMessage(Component.text("§e/pb team §7- выбор команды"));
        sender.sendMessage(Component.text("§e/pb revive §7- возродить союзника за ресурсы"));
        sender.sendMessage(Component.text("§e/pb coins §7- баланс"));
        sender.sendMessage(Component.text("§e/pb stats §7- статистика"));
    }

    /**
     * Suggests subcommands for the first argument, and arena names, modes, coin actions or online
     * player names for the second. It suggests online player names for the third argument of coins
     * only. The aliases "kit" and "teams" are not offered, and setspawn gets no arena-name
     * suggestions.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) return filter(args[0], List.of("create", "delete", "setspawn", "setcenter", "start", "stop", "join", "leave", "reload", "spectate", "settings", "coins", "stats", "top", "kits", "team", "revive"));
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && sub.equals("create")) return filter(args[1], List.of("solo", "duo", "trio", "wall"));
        if (args.length == 2 && List.of("delete", "start", "stop", "join", "spectate", "setcenter").contains(sub)) return filter(args[1], arenaNames());
        if (args.length == 2 && sub.equals("coins")) return filter(args[1], List.of("give", "take"));
        // Online player names are suggested for both give and take. The handler itself also
        // accepts offline names.
        if (args.length == 3 && sub.equals("coins")) return filter(args[2], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        if (args.length == 2 && sub.equals("revive")) return filter(args[1], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        return List.of();
    }

    private List<String> arenaNames() {
        return arenas.arenas().stream().map(Arena::name).toList();
    }

    /**
     * Matches by prefix, ignoring case, so "Jo" matches "join". An empty prefix keeps every value.
     * The result is a new mutable ArrayList.
     */
    private List<String> filter(String prefix, List<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).collect(Collectors.toCollection(ArrayList::new));
    }
}
