/*
 * Rebuilds a fresh sidebar scoreboard for every online participant of every game at a fixed
 * interval. start schedules update as a repeating task and stop cancels it; the task field stops a
 * second start from scheduling twice. apply makes a new scoreboard, registers team name tags,
 * writes lines with falling scores and assigns the result to the player.
 */
package com.eltavel.scoreboard;

import com.eltavel.config.ConfigService;
import com.eltavel.game.BattleGame;
import com.eltavel.game.GameManager;
import com.eltavel.team.BattleTeam;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class BattleSidebar {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final GameManager games;
    private BukkitTask task;

    public BattleSidebar(JavaPlugin plugin, ConfigService config, GameManager games) {
        this.plugin = plugin;
        this.config = config;
        this.games = games;
    }

    public void start() {
        // A second call does nothing while a task exists; stop clears the field so start can
        // schedule again.
        if (task != null) return;
        // At least 20 ticks, 40 by default.
        long interval = Math.max(20, config.getInt("scoreboard.update-interval", 40));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::update, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void update() {
        for (BattleGame game : games.games()) {
            game.participants().forEach(uuid -> {
                Player player = Bukkit.getPlayer(uuid);
                // Offline participants are skipped.
                if (player != null) apply(player, game);
            });
        }
    }

    private void apply(Player player, BattleGame game) {
        if (Bukkit.getScoreboardManager() == null) return;
        // A new scoreboard each update means old lines and teams never build up, and it replaces
        // whatever scoreboard the player had.
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        registerNameTags(scoreboard, game);
        Objective objective = scoreboard.registerNewObjective("eltavel", "dummy", config.getString("scoreboard.title", "§6§lEltaVel"));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The sidebar sorts by score from high to low. The eight fixed lines take scores 12 to 5,
        // so teams get 4, 3 and 2 (at most three lines), and the closing rule sits at 0.
        int score = 12;
        line(objective, "§7" + ChatColor.STRIKETHROUGH + "----------------", score--);
        line(objective, "§fАрена: §e" + game.arena().name(), score--);
        line(objective, "§fРежим: §b" + game.arena().mode().displayName(), score--);
        line(objective, "§fСтатус: §a" + game.state().displayName(), score--);
        line(objective, "§fИгроки: §e" + game.participants().size(), score--);
        line(objective, "§fЖивые: §a" + game.alivePlayers(), score--);
        line(objective, "§fТаймер: §e" + game.countdownSeconds() + "с", score--);
        line(objective, "§8", score--);
        for (BattleTeam team : game.teams()) {
            // continue rather than break: the loop still visits every team but adds no lines once
            // score reaches 1.
            if (team.members().isEmpty() || score <= 1) continue;
            line(objective, team.palette().color() + "T" + team.number() + " §f" + team.alive().size() + "§7/§8" + team.ghosts().size(), score--);
        }
        line(objective, "§7" + ChatColor.STRIKETHROUGH + "---------------", 0);
        player.setScoreboard(scoreboard);
    }

    private void registerNameTags(Scoreboard scoreboard, BattleGame game) {
        // With name tags off, list names return to plain player names and no teams are registered.
        if (!config.getBoolean("match-options.nametags-enabled", true)) {
            for (BattleTeam team : game.teams()) for (UUID uuid : team.members()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) player.setPlayerListName(player.getName());
            }
            return;
        }
        for (BattleTeam battleTeam : game.teams()) {
            // Each team is named after its number.
            Team team = scoreboard.registerNewTeam("pb_" + battleTeam.number());
            team.setPrefix(battleTeam.prefix());
            team.setColor(battleTeam.palette().color());
            for (UUID uuid : battleTeam.members()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    team.addEntry(player.getName());
                    // The list name is set on the player, so it is set again for every viewer on
                    // every update.
                    player.setPlayerListName(battleTeam.prefix() + player.getName());
                }
            }
        }
    }

    /**
     * The entry key is the text with its suffix, so each score gets its own row.
     */
    private void line(Objective objective, String text, int score) {
        objective.getScore(unique(text, score)).setScore(score);
    }

    // Appends a score-dependent color code so that identical line texts stay distinct entries
    private String unique(String text, int score) {
        // floorMod keeps the index inside the ChatColor table; scores that are equal modulo its
        // length get the same suffix.
        return text + ChatColor.values()[Math.floorMod(score, ChatColor.values().length)];
    }
}
