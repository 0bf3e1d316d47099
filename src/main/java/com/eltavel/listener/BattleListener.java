/*
 * Routes server events for players in a battle game to the game manager, the player's game and the
 * menus. Most handlers look up the player's game through GameManager.game and cancel the event
 * while that game's state is the locked lobby or the player is a ghost. Interaction dispatches on
 * marked items. The damage handlers judge hits between players and turn a lethal blow into an
 * elimination. Chat sends admin edits and ghost chat through the main-thread scheduler. Inventory
 * clicks pass through the menus in a fixed order until one claims the click.
 */
package com.eltavel.listener;

import com.eltavel.config.ConfigService;
import com.eltavel.game.BattleGame;
import com.eltavel.game.GameManager;
import com.eltavel.gui.AdminGui;
import com.eltavel.gui.KitShopGui;
import com.eltavel.gui.ReviveGui;
import com.eltavel.gui.SpectatorGui;
import com.eltavel.gui.TeamSelectorGui;
import com.eltavel.team.BattleTeam;
import com.eltavel.util.ItemService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Keeps no state of its own beyond the injected services, and each handler fetches the player's
 * game on every event, so a change in game membership takes effect on the next event.
 */
public final class BattleListener implements Listener {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final GameManager games;
    private final ItemService items;
    private final KitShopGui kitShop;
    private final SpectatorGui spectatorGui;
    private final TeamSelectorGui teamSelectorGui;
    private final ReviveGui reviveGui;
    private final AdminGui adminGui;

    public BattleListener(JavaPlugin plugin, ConfigService config, GameManager games, ItemService items,
            KitShopGui kitShop, SpectatorGui spectatorGui, TeamSelectorGui teamSelectorGui,
            ReviveGui reviveGui,
            AdminGui adminGui) {
        this.plugin = plugin;
        this.config = config;
        this.games = games;
        this.items = items;
        this.kitShop = kitShop;
        this.spectatorGui = spectatorGui;
        this.teamSelectorGui = teamSelectorGui;
        this.reviveGui = reviveGui;
        this.adminGui = adminGui;
    }

    /**
     * Players outside any game get an empty Optional and are untouched. ignoreCancelled skips
     * breaks that were already blocked.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        games.game(event.getPlayer()).ifPresent(game -> {
            if (game.state().isLockedLobby() || game.isGhost(event.getPlayer().getUniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        games.game(event.getPlayer()).ifPresent(game -> {
            if (game.state().isLockedLobby() || game.isGhost(event.getPlayer().getUniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        games.game(event.getPlayer()).ifPresent(game -> {
            if (game.state().isLockedLobby() || game.isGhost(event.getPlayer().getUniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * Hunger changes of non-player entities are ignored. Cancelling freezes hunger for lobby
     * players and ghosts.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player player) {
            games.game(player).ifPresent(game -> {
                if (game.state().isLockedLobby() || game.isGhost(player.getUniqueId())) {
                    event.setCancelled(true);
                }
            });
        }
    }

    // Not ignoreCancelled: a click in the air arrives already cancelled, and the items must work
    // there too.
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand event, or one with no hand such as stepping on a plate, goes on, so a
        // click reported once per hand is handled once.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        Optional<BattleGame> game = games.game(player);
        ItemStack item = event.getItem();
        // Item checks run in a fixed order, and each match cancels the vanilla use and returns.
        // Every item except the kit selector also needs the player to be in a game.
        if (item != null && items.is(item, ItemService.TEAM_SELECTOR) && game.isPresent()) {
            event.setCancelled(true);
            teamSelectorGui.open(player, game.get());
            return;
        }
        if (item != null && items.is(item, ItemService.KIT_SELECTOR)) {
            event.setCancelled(true);
            // The setting defaults to true, so the kit shop opens unless the config turns it off.
            if (!config.getBoolean("kits.allow-lobby-selection", true)) {
                player.sendMessage(Component.text("§cВыбор китов в лобби отключён админом."));
                return;
            }
            kitShop.open(player);
            return;
        }
        if (item != null && items.is(item, ItemService.ZONE_COMPASS) && game.isPresent()) {
            event.setCancelled(true);
            game.get().pointZoneCompass(player);
            return;
        }
        if (item != null && items.is(item, ItemService.TEAM_RADAR) && game.isPresent()) {
            event.setCancelled(true);
            game.get().pointTeamRadar(player);
            return;
        }
        if (item != null && items.is(item, ItemService.ENEMY_COMPASS) && game.isPresent()) {
            event.setCancelled(true);
            game.get().pointEnemyCompass(player);
            return;
        }
        if (item != null && items.is(item, ItemService.REVIVE_MENU) && game.isPresent()) {
            event.setCancelled(true);
            reviveGui.open(player, game.get());
            return;
        }
        if (item != null && items.is(item, ItemService.GHOST_COMPASS) && game.isPresent()) {
            event.setCancelled(true);
            spectatorGui.open(player, game.get());
            return;
        }
        if (item != null && items.is(item, ItemService.REVIVAL_BEACON) && game.isPresent()) {
            event.setCancelled(true);
            // The beacon is used up only when revive reports success, so a failed attempt keeps
            // it.
            if (game.get().revive(player)) {
                items.consumeOne(item);
            }
            return;
        }
        if (item != null && items.is(item, ItemService.ENLIGHTENMENT) && game.isPresent()) {
            event.setCancelled(true);
            scanForEnemies(player, game.get());
            // Enlightenment is consumed on every use, whether or not an enemy is found.
            items.consumeOne(item);
            return;
        }
        // Items without a marker fall through to here, so lobby players and ghosts cannot use
        // blocks or ordinary items.
        game.ifPresent(current -> {
            if (current.state().isLockedLobby() || current.isGhost(player.getUniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        // Only player victims hit by a player, directly or through a projectile that player shot,
        // are judged here.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = attacker(event.getDamager());
        if (attacker == null) {
            return;
        }
        Optional<BattleGame> victimGame = games.game(victim);
        Optional<BattleGame> attackerGame = games.game(attacker);
        // Both players must be in the same game object, compared by reference. Hits across games
        // or from outside a game are left alone.
        if (victimGame.isEmpty() || attackerGame.isEmpty() || victimGame.get() != attackerGame.get()) {
            return;
        }
        BattleGame game = victimGame.get();
        // Hits the game rejects are cancelled. Allowed hits are recorded before onDamage checks
        // whether they are lethal.
        if (!game.canDamage(attacker, victim)) {
            event.setCancelled(true);
            return;
        }
        game.recordCombat(attacker, victim);
    }

    /**
     * HIGHEST runs after the HIGH handler above, and the same damage-by-entity event reaches both,
     * so a hit cancelled there is skipped here by ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        games.game(player).ifPresent(game -> {
            if (game.state().isLockedLobby() || game.isGhost(player.getUniqueId())) {
                event.setCancelled(true);
                return;
            }
            // In a running game, a hit that would bring health to zero or below is cancelled, and
            // the player is healed to full and eliminated, so no vanilla death happens. For
            // example, 3 health and 5 final damage leaves -2, which triggers elimination.
            if (game.state().isRunning() && player.getHealth() - event.getFinalDamage() <= 0) {
                event.setCancelled(true);
                player.setHealth(player.getMaxHealth());
                game.eliminate(player.getUniqueId(), player.getName());
            }
        });
    }

    /**
     * Join and quit are forwarded to GameManager without any filtering.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        games.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        games.handleJoin(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // With the setting on (the default is true), only travel whose destination is in a Nether
        // world is blocked. Other destinations pass.
        if (!config.getBoolean("world.disable-nether-portals", true)) return;
        Location to = event.getTo();
        if (to != null && to.getWorld() != null && to.getWorld().getEnvironment() == World.Environment.NETHER) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.text("§cПереход в ад отключён."));
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // The plain text is captured here so the scheduled tasks use a fixed string instead of
        // reading the event later.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // A pending admin edit takes the whole message, so it is neither shown in chat nor treated
        // as ghost chat.
        if (adminGui.hasPendingEdit(player)) {
            event.setCancelled(true);
            // The chat event can fire off the main thread, so the admin handling and the ghost
            // broadcast are moved onto the main thread with runTask.
            Bukkit.getScheduler().runTask(plugin, () -> adminGui.handleChat(player, message));
            return;
        }
        var optional = games.game(player);
        // Living players and players outside any game chat normally.
        if (optional.isEmpty() || !optional.get().isGhost(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The %player% and %message% placeholders in the configured format are replaced before
            // config.component builds the component.
            Component component = config.component(config.message("ghost-chat-format").replace("%player%", player.getName()).replace("%message%", message));
            var game = optional.get();
            for (Player target : Bukkit.getOnlinePlayers()) {
                // Only online ghosts of the same game receive the message, the sender included, so
                // living participants never see ghost chat.
                if (game.participants().contains(target.getUniqueId()) && game.isGhost(target.getUniqueId())) {
                    target.sendMessage(component);
                }
            }
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Each menu returns true when it consumed the click. The first match ends the chain, and
        // the admin menu gets whatever no other menu claimed.
        if (kitShop.handleClick(event)) return;
        if (spectatorGui.handleClick(event)) return;
        if (teamSelectorGui.handleClick(event)) return;
        if (reviveGui.handleClick(event)) return;
        adminGui.handleClick(event);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Player) {
            return;
        }
        // Only mobs killed by a player who is in a game get extra food. Player deaths are skipped
        // entirely.
        if (!config.getBoolean("mob-food-drops.enabled", true) || event.getEntity().getKiller() == null) {
            return;
        }
        Player killer = event.getEntity().getKiller();
        if (games.game(killer).isEmpty()) return;
        // min is clamped to at least 0 and max to at least min. nextInt excludes its upper bound,
        // hence max + 1. With the defaults 1 and 4 the drop is 1 to 4 cooked beef. With min 0 the
        // roll can be 0, and then nothing is added.
        int min = Math.max(0, config.getInt("mob-food-drops.min-extra", 1));
        int max = Math.max(min, config.getInt("mob-food-drops.max-extra", 4));
        int amount = ThreadLocalRandom.current().nextInt(min, max + 1);
        if (amount > 0) {
            event.getDrops().add(new ItemStack(Material.COOKED_BEEF, amount));
        }
    }

    /**
     * Призрак в режиме наблюдателя не может войти в непроходимый блок.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        games.game(player).ifPresent(game -> {
            // Living players, and ghosts in any other game mode, move freely. Only the block at
            // the destination is tested.
            if (!game.isGhost(player.getUniqueId())) return;
            if (player.getGameMode() != GameMode.SPECTATOR) return;
            Location to = event.getTo();
            if (to != null && !to.getBlock().isPassable()) {
                event.setCancelled(true);
            }
        });
    }

    private void scanForEnemies(Player player, BattleGame game) {
        // The radius is compared as a square against distanceSquared, which avoids a square root.
        // With the default 40, a target counts within a squared distance of 1600.
        int radius = config.getInt("loot.enlightenment-radius", 40);
        Optional<BattleTeam> ownTeam = game.teamOf(player.getUniqueId());
        boolean detected = false;
        for (Player target : Bukkit.getOnlinePlayers()) {
            // Skips the user, non-participants, dead targets and teammates. A player without a
            // team treats every other living participant as an enemy.
            if (target.equals(player)
                    || !game.participants().contains(target.getUniqueId())
                    || !game.isAlive(target.getUniqueId())
                    || ownTeam.isPresent() && ownTeam.get().contains(target.getUniqueId())) continue;
            // The world is compared first because Location.distanceSquared throws for locations in
            // different worlds.
            if (target.getWorld().equals(player.getWorld())
                    && target.getLocation().distanceSquared(player.getLocation()) <= radius * radius) {
                detected = true;
                // The scan stops at the first match because only the presence of an enemy is
                // reported, not a count.
                break;
            }
        }
        config.send(player, detected ? "enemy-detected" : "no-enemy-near", Map.of());
    }

    /**
     * Resolves the player behind the damage, either the damager itself or a projectile's player
     * shooter. Returns null for mobs, dispensers and any other source.
     */
    private Player attacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player shooter) return shooter;
        }
        return null;
    }
}
