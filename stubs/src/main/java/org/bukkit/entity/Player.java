// Stand-in for the Paper API's Player: what a connected player receives is printed with the name and kept.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;

public final class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final List<String> received = new ArrayList<>();
    private final Set<UUID> hidden = new HashSet<>();
    private boolean op;
    private int foodLevel = 20;
    private String playerListName;
    private Scoreboard scoreboard;
    private Location compassTarget;

    public Player(Server server, UUID uuid, String name, Location location) {
        super(uuid, location);
        this.server = server;
        this.name = name;
        this.playerListName = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** Plain text without § codes, as a player reads it. */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component).replaceAll("§[0-9a-fk-or]", "");
    }

    private void receive(String line) {
        received.add(line);
        server.print(name + " <- " + line);
    }

    /** Chat lines as they are, titles as "[title] main / sub", action bars as "[actionbar] text". */
    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        // Paper sends the message to the client; this stub only prints it and keeps its plain
        // text, with formatting dropped.
        receive(plain(message));
    }

    public void sendActionBar(Component message) {
        receive("[actionbar] " + plain(message));
    }

    public void showTitle(Title title) {
        receive("[title] " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("[sound] " + sound);
    }

    /** Declared permissions follow their plugin.yml default; undeclared ones are for ops. */
    @Override
    public boolean hasPermission(String permission) {
        String defaults = server.getPluginManager().permissionDefault(permission);
        return switch (defaults == null ? "op" : defaults) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean teleport(Location location) {
        server.print(name + " teleported to " + location);
        return super.teleport(location);
    }

    @Override
    public void setGameMode(GameMode gameMode) {
        if (gameMode != getGameMode()) {
            server.print(name + " game mode " + gameMode);
        }
        super.setGameMode(gameMode);
    }

    /** A player who dies respawns at the world spawn with full health. */
    @Override
    public void applyDamage(double amount) {
        super.applyDamage(amount);
        // Unlike Paper, where a player at zero health dies and stays dead until respawning, this
        // stub restores full health and moves the player to the spawn of the world named "world".
        if (getHealth() <= 0) {
            setHealth(getMaxHealth());
            teleport(server.getWorld("world").getSpawnLocation());
        }
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setPlayerListName(String playerListName) {
        this.playerListName = playerListName;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public Location getCompassTarget() {
        return compassTarget == null ? getWorld().getSpawnLocation() : compassTarget.clone();
    }

    public void setCompassTarget(Location compassTarget) {
        this.compassTarget = compassTarget.clone();
    }

    public void hidePlayer(JavaPlugin plugin, Player player) {
        // The plugin argument is ignored, so one showPlayer call undoes a hide made by any plugin;
        // Paper tracks hides per plugin.
        hidden.add(player.getUniqueId());
    }

    public void showPlayer(JavaPlugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }
}
