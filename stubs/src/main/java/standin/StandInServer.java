// Stand-in for the Paper server's start: loads plugins/, ticks 20 times a second and reads typed lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public final class StandInServer {
    private static final String HELP = """
            A line is a console command (pb create duo arena1), or one of these:
              join <name> [op] | quit <name> | as <name> <command...> | tab <name|console> <partial line>
              click <name> <slot> [left|right|shift_right] | menu <name> | use <name> [hotbar slot]
              chat <name> <text> | hit <attacker> <victim> [damage] | damage <name> <amount> [fall|custom]
              move <name> <x> <y> <z> | break <name> <x> <y> <z> | place <name> <x> <y> <z> <material>
              drop <name> | hunger <name> | portal <name> | kill <name> <mob> | give <name> <material> [amount]
              craft <name> <namespace:key> | inv <name> | info <name> | sidebar <name>
              wait <seconds> | stop""";

    private final Server server;
    private final boolean realTime;

    public StandInServer(File root, boolean realTime) {
        this.server = new Server(root);
        this.realTime = realTime;
    }

    public Server server() {
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer host = new StandInServer(new File("."), true);
        host.server.getPluginManager().loadPlugins(host.server.pluginsFolder());
        host.server.getPluginManager().enablePlugins();
        host.server.print(HELP);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                host.server.print("Input closed: " + exception.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // The main thread both ticks and runs the typed lines, as a server's main thread does.
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equalsIgnoreCase("stop")) {
                    host.server.getPluginManager().disablePlugins();
                    return;
                }
                host.run(line);
            }
            host.tick();
        }
    }

    private void tick() {
        server.tick();
        if (realTime) {
            try {
                // Sleeps a flat 50 ms after each tick however long the tick took, while Paper
                // sleeps only for the rest of the 50 ms to hold 20 ticks a second.
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs one typed line; problems with the line itself are printed, not thrown. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        server.print("> " + line.trim());
        try {
            verb(words, line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            server.print("! " + exception.getMessage() + " (help: see the list printed at start)");
        }
    }

    private void verb(String[] words, String line) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "wait" -> {
                long ticks = Math.round(Double.parseDouble(words[1]) * 20);
                for (long i = 0; i < ticks; i++) {
                    tick();
                }
            }
            case "join" -> server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(words[1]));
            case "as" -> server.dispatchCommand(player(words[1]), rest(line, 2));
            case "tab" -> server.print("completions: " + server.tabComplete(sender(words[1]), rest(line, 2)));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "menu" -> menu(player(words[1]));
            case "use" -> use(player(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : -1);
            case "chat" -> chat(player(words[1]), rest(line, 2));
            case "hit" -> hit(player(words[1]), player(words[2]), words.length > 3 ? Double.parseDouble(words[3]) : 1.0);
            case "damage" -> damage(player(words[1]), Double.parseDouble(words[2]), words.length > 3
                    ? EntityDamageEvent.DamageCause.valueOf(words[3].toUpperCase(Locale.ROOT)) : EntityDamageEvent.DamageCause.FALL);
            case "move" -> move(player(words[1]), location(player(words[1]), words, 2));
            case "break" -> breakBlock(player(words[1]), location(player(words[1]), words, 2).getBlock());
            case "place" -> place(player(words[1]), location(player(words[1]), words, 2).getBlock(), material(words[5]));
            case "drop" -> drop(player(words[1]));
            case "hunger" -> hunger(player(words[1]));
            case "portal" -> portal(player(words[1]));
            case "kill" -> kill(player(words[1]), EntityType.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(material(words[2]),
                    words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "craft" -> craft(player(words[1]), NamespacedKey.fromString(words[2]));
            case "inv" -> inventory(player(words[1]).getInventory());
            case "info" -> info(player(words[1]));
            case "sidebar" -> sidebar(player(words[1]));
            default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
        }
    }

    /** The text after the first words of the line, trailing spaces kept (they matter to tab completion). */
    private static String rest(String line, int skip) {
        String text = line.stripLeading();
        for (int i = 0; i < skip; i++) {
            int space = text.indexOf(' ');
            text = space < 0 ? "" : text.substring(space + 1).stripLeading();
        }
        return text;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player " + name);
        }
        return player;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private static Location location(Player player, String[] words, int from) {
        Location here = player.getLocation();
        return new Location(here.getWorld(), Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]), here.getYaw(), here.getPitch());
    }

    private void report(Cancellable event, String done) {
        server.print(event.isCancelled() ? "(" + event.getClass().getSimpleName() + " cancelled)" : done);
    }

    private void click(Player player, int slot, ClickType click) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            throw new IllegalArgumentException(player.getName() + " has no menu open");
        }
        // Only fires the event, so no item moves even when it is not cancelled, whereas Paper
        // carries out the click.
        report(server.getPluginManager().callEvent(new InventoryClickEvent(player, open, slot, click)), "(click not cancelled)");
    }

    private void menu(Player player) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            server.print(player.getName() + " has no menu open");
            return;
        }
        server.print("menu \"" + open.getTitle() + "\" of " + player.getName() + ":");
        for (int slot = 0; slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item != null) {
                List<Component> lore = item.getItemMeta().lore();
                server.print("  " + slot + ": " + item + (lore == null ? ""
                        : " | " + String.join(" | ", lore.stream().map(Player::plain).toList())));
            }
        }
    }

    private void use(Player player, int slot) {
        if (slot >= 0) {
            player.getInventory().setHeldItemSlot(slot);
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        // A right-click in the air: the host hands it on already cancelled, as no block is used.
        PlayerInteractEvent event = new PlayerInteractEvent(player, item, EquipmentSlot.HAND);
        event.setCancelled(true);
        report(server.getPluginManager().callEvent(event), player.getName() + " used " + item);
    }

    private void chat(Player player, String text) {
        // Fires the chat event on the main thread and prints a fixed "<name> text" line, while
        // Paper fires it off the main thread and formats it through the event's renderer.
        AsyncChatEvent event = server.getPluginManager().callEvent(new AsyncChatEvent(player, Component.text(text)));
        if (!event.isCancelled()) {
            server.getOnlinePlayers().forEach(target -> target.sendMessage(Component.text("<" + player.getName() + "> " + text)));
        }
    }

    /** An invulnerable entity takes no damage and the server fires no event for it. */
    private void hit(Player attacker, Player victim, double damage) {
        if (victim.isInvulnerable()) {
            server.print(victim.getName() + " is invulnerable");
            return;
        }
        EntityDamageByEntityEvent event = server.getPluginManager().callEvent(
                new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
        if (!event.isCancelled()) {
            // Applies the typed damage rather than the event's damage, so a handler's setDamage
            // changes nothing here, while Paper applies the event's final damage after armor.
            victim.applyDamage(damage);
        }
        report(event, attacker.getName() + " hit " + victim.getName() + ", health " + victim.getHealth());
    }

    private void damage(Player player, double damage, EntityDamageEvent.DamageCause cause) {
        if (player.isInvulnerable()) {
            server.print(player.getName() + " is invulnerable");
            return;
        }
        EntityDamageEvent event = server.getPluginManager().callEvent(new EntityDamageEvent(player, cause, damage));
        if (!event.isCancelled()) {
            // As in hit, the typed amount is applied and any damage a handler set on the event is
            // ignored.
            player.applyDamage(damage);
        }
        report(event, player.getName() + " took " + damage + ", health " + player.getHealth());
    }

    private void move(Player player, Location to) {
        PlayerMoveEvent event = server.getPluginManager().callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!event.isCancelled()) {
            // Teleports to the typed location even if a handler called setTo, while Paper moves
            // the player to the event's getTo().
            player.teleport(to);
        }
        report(event, player.getName() + " is at " + player.getLocation());
    }

    private void breakBlock(Player player, Block block) {
        Material type = block.getType();
        BlockBreakEvent event = server.getPluginManager().callEvent(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) {
            // Only clears the block, so no items or experience drop, unlike Paper.
            block.setType(Material.AIR);
        }
        report(event, player.getName() + " broke " + type);
    }

    private void place(Player player, Block block, Material type) {
        // Fires before the block changes, so getBlock() still shows the old type, while Paper
        // fires it after placing and reverts the block on cancel.
        BlockPlaceEvent event = server.getPluginManager().callEvent(new BlockPlaceEvent(block, player));
        if (!event.isCancelled()) {
            block.setType(type);
        }
        report(event, player.getName() + " placed " + type);
    }

    private void drop(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        PlayerDropItemEvent event = server.getPluginManager().callEvent(new PlayerDropItemEvent(player));
        if (!event.isCancelled()) {
            // Empties the whole held slot, while Paper drops one item per press of the drop key
            // and passes the dropped item entity in the event.
            player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
        }
        report(event, player.getName() + " dropped " + held);
    }

    private void hunger(Player player) {
        FoodLevelChangeEvent event = server.getPluginManager().callEvent(
                new FoodLevelChangeEvent(player, Math.max(0, player.getFoodLevel() - 1)));
        if (!event.isCancelled()) {
            player.setFoodLevel(event.getFoodLevel());
        }
        report(event, player.getName() + " food " + player.getFoodLevel());
    }

    /** A nether portal leads to the nether at an eighth of the distance. */
    private void portal(Player player) {
        Location from = player.getLocation();
        Location to = new Location(server.getWorld("world_nether"), from.getX() / 8, 64, from.getZ() / 8);
        PlayerPortalEvent event = server.getPluginManager().callEvent(new PlayerPortalEvent(player, from, to));
        if (!event.isCancelled()) {
            // A destination changed by a handler is ignored, while Paper sends the player to the
            // event's getTo() and searches for or builds a portal rather than using a fixed height
            // of 64.
            player.teleport(to);
        }
        report(event, player.getName() + " went through the portal");
    }

    private void kill(Player player, EntityType type) {
        LivingEntity mob = (LivingEntity) player.getWorld().spawnEntity(player.getLocation(), type);
        mob.setKiller(player);
        mob.applyDamage(mob.getHealth());
        // Drops start empty and no experience is set, while Paper fills the list with the mob's
        // loot before calling handlers.
        EntityDeathEvent event = server.getPluginManager().callEvent(new EntityDeathEvent(mob, new ArrayList<>()));
        server.print(player.getName() + " killed " + type + ", drops " + event.getDrops());
    }

    /** Takes the ingredients the recipe's shape needs from the inventory and gives the result. */
    private void craft(Player player, NamespacedKey key) {
        ShapedRecipe recipe = server.getRecipe(key);
        if (recipe == null) {
            throw new IllegalArgumentException("No recipe " + key);
        }
        Map<Character, Material> ingredients = recipe.getIngredientMap();
        Map<Material, Integer> needed = new EnumMap<>(Material.class);
        for (String row : recipe.getShape()) {
            for (char letter : row.toCharArray()) {
                if (ingredients.containsKey(letter)) {
                    needed.merge(ingredients.get(letter), 1, Integer::sum);
                }
            }
        }
        if (!needed.entrySet().stream().allMatch(need ->
                player.getInventory().containsAtLeast(new ItemStack(need.getKey()), need.getValue()))) {
            server.print(player.getName() + " lacks the ingredients of " + key);
            return;
        }
        // Crafting here fires no PrepareItemCraftEvent or CraftItemEvent, so listeners cannot stop
        // it as they can on Paper.
        needed.forEach((type, amount) -> player.getInventory().removeItem(new ItemStack(type, amount)));
        player.getInventory().addItem(recipe.getResult());
        server.print(player.getName() + " crafted " + recipe.getResult());
    }

    private void inventory(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    private void info(Player player) {
        server.print(player.getName() + ": at " + player.getLocation() + ", " + player.getGameMode() + ", health "
                + player.getHealth() + ", food " + player.getFoodLevel() + ", list name \""
                + player.getPlayerListName().replaceAll("§[0-9a-fk-or]", "") + "\"");
    }

    private void sidebar(Player player) {
        Objective objective = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            server.print(player.getName() + " has no sidebar");
            return;
        }
        server.print("sidebar of " + player.getName() + ": " + objective.getDisplayName().replaceAll("§[0-9a-fk-or]", ""));
        objective.lines().forEach(entry -> server.print("  " + entry.replaceAll("§[0-9a-fk-or]", "")));
    }
}
