/*
 * Reads and writes player stats, coins, kit levels and the selected kit against the player_stats
 * and kit_levels tables through the connection from Database. Each method prepares its own
 * statement and closes it with try-with-resources. An SQLException is only logged as a warning,
 * and the method then returns a default: an empty Optional, an empty or partial list, or 0, or it
 * changes nothing. ensure is the only method that creates a player_stats row. The counter, coin
 * and selected-kit writes are plain UPDATEs, so they change nothing for a UUID that ensure has not
 * yet inserted.
 */
package com.eltavel.data;

import com.eltavel.kit.KitType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StatsService {
    private final JavaPlugin plugin;
    private final Database database;

    public StatsService(JavaPlugin plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    public void ensure(Player player) {
        ensure(player.getUniqueId(), player.getName());
    }

    /**
     * getName may be null here, so the UUID string is stored as the name instead and the name
     * column always gets a value.
     */
    public void ensure(OfflinePlayer player) {
        ensure(player.getUniqueId(), player.getName() == null ? player.getUniqueId().toString() : player.getName());
    }

    /**
     * Upsert keyed on uuid. A new player gets a row with only uuid and name supplied. A known
     * player only has the name refreshed, so counters and the selected kit are kept.
     */
    public void ensure(UUID uuid, String name) {
        try (PreparedStatement statement = database.connection().prepareStatement("""
                INSERT INTO player_stats(uuid, name) VALUES(?, ?)
                ON CONFLICT(uuid) DO UPDATE SET name = excluded.name
                """)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to ensure player stats: " + exception.getMessage());
        }
    }

    /**
     * Gives an empty Optional both when no row exists and when the query fails, so callers cannot
     * tell the two apart.
     */
    public Optional<StatsRecord> get(UUID uuid) {
        try (PreparedStatement statement = database.connection().prepareStatement("SELECT * FROM player_stats WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) return Optional.of(read(resultSet));
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to read player stats: " + exception.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Ties on wins are broken by kills. For example, two players with 5 wins rank 12 kills above
     * 8. An error during iteration returns the records already collected.
     */
    public List<StatsRecord> topWins(int limit) {
        List<StatsRecord> records = new ArrayList<>();
        try (PreparedStatement statement = database.connection().prepareStatement("SELECT * FROM player_stats ORDER BY wins DESC, kills DESC LIMIT ?")) {
            statement.setInt(1, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) records.add(read(resultSet));
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to read top stats: " + exception.getMessage());
        }
        return records;
    }

    /**
     * Gives 0 for a player without a row or when the read fails.
     */
    public int coins(UUID uuid) {
        return get(uuid).map(StatsRecord::coins).orElse(0);
    }

    /**
     * The balance is checked and then subtracted in two separate statements. For example, with 50
     * coins, amount 30 leaves 20 and returns true, while amount 60 returns false and changes
     * nothing.
     */
    public boolean takeCoins(UUID uuid, int amount) {
        if (coins(uuid) < amount) return false;
        addCoins(uuid, -amount);
        return true;
    }

    /**
     * A negative amount subtracts, which is how takeCoins deducts.
     */
    public void addCoins(UUID uuid, int amount) {
        update(uuid, "coins", amount);
    }

    public void addKill(UUID uuid) {
        update(uuid, "kills", 1);
    }

    public void addDeath(UUID uuid) {
        update(uuid, "deaths", 1);
    }

    /**
     * Every match adds 1 to matches. A win also adds 1 to wins and to win_streak, and a loss
     * resets win_streak to 0. For example, a streak of 3 becomes 4 after a win and 0 after a loss.
     */
    public void addMatch(UUID uuid, boolean win) {
        update(uuid, "matches", 1);
        if (win) {
            update(uuid, "wins", 1);
            update(uuid, "win_streak", 1);
        } else {
            set(uuid, "win_streak", 0);
        }
    }

    /**
     * 0 stands for no kit_levels row for this player and kit, and is also returned when the read
     * fails.
     */
    public int kitLevel(UUID uuid, KitType type) {
        try (PreparedStatement statement = database.connection().prepareStatement("SELECT level FROM kit_levels WHERE uuid = ? AND kit = ?")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, type.id());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) return resultSet.getInt("level");
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to read kit level: " + exception.getMessage());
        }
        return 0;
    }

    /**
     * Upsert keyed on the (uuid, kit) pair, so each player holds at most one level per kit, and
     * setting it again overwrites that level.
     */
    public void setKitLevel(UUID uuid, KitType type, int level) {
        try (PreparedStatement statement = database.connection().prepareStatement("""
                INSERT INTO kit_levels(uuid, kit, level) VALUES(?, ?, ?)
                ON CONFLICT(uuid, kit) DO UPDATE SET level = excluded.level
                """)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, type.id());
            statement.setInt(3, level);
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to update kit level: " + exception.getMessage());
        }
    }

    /**
     * Resolves the stored id through KitType.from. An id that it does not resolve yields an empty
     * Optional, the same as no selection.
     */
    public Optional<KitType> selectedKit(UUID uuid) {
        return selectedKitId(uuid).flatMap(KitType::from);
    }

    public Optional<String> selectedKitId(UUID uuid) {
        try (PreparedStatement statement = database.connection().prepareStatement("SELECT selected_kit FROM player_stats WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // ofNullable turns a NULL selected_kit into an empty Optional rather than a null
                // value.
                if (resultSet.next()) return Optional.ofNullable(resultSet.getString("selected_kit"));
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to read selected kit: " + exception.getMessage());
        }
        return Optional.empty();
    }

    public void setSelectedKit(UUID uuid, KitType type) {
        setSelectedKit(uuid, type.id());
    }

    /**
     * Stores the raw id string without checking it against KitType.
     */
    public void setSelectedKit(UUID uuid, String kitId) {
        try (PreparedStatement statement = database.connection().prepareStatement("UPDATE player_stats SET selected_kit = ? WHERE uuid = ?")) {
            statement.setString(1, kitId);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to set selected kit: " + exception.getMessage());
        }
    }

    /**
     * The addition happens inside SQL, so the new value is computed from the current column value
     * in the same statement. The column name is concatenated into the statement text, while delta
     * and uuid are bound parameters. Every caller in this class passes a literal column name.
     */
    private void update(UUID uuid, String column, int delta) {
        try (PreparedStatement statement = database.connection().prepareStatement("UPDATE player_stats SET " + column + " = " + column + " + ? WHERE uuid = ?")) {
            statement.setInt(1, delta);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to update " + column + ": " + exception.getMessage());
        }
    }

    /**
     * Overwrites the column instead of adding to it. addMatch uses it to reset the win streak.
     */
    private void set(UUID uuid, String column, int value) {
        try (PreparedStatement statement = database.connection().prepareStatement("UPDATE player_stats SET " + column + " = ? WHERE uuid = ?")) {
            statement.setInt(1, value);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to set " + column + ": " + exception.getMessage());
        }
    }

    /**
     * Maps columns by name onto the record. The uuid column must hold text that UUID.fromString
     * accepts. Otherwise it throws an IllegalArgumentException, which the SQLException handlers in
     * this class do not catch.
     */
    private StatsRecord read(ResultSet resultSet) throws SQLException {
        return new StatsRecord(
                UUID.fromString(resultSet.getString("uuid")),
                resultSet.getString("name"),
                resultSet.getInt("kills"),
                resultSet.getInt("deaths"),
                resultSet.getInt("wins"),
                resultSet.getInt("matches"),
                resultSet.getInt("win_streak"),
                resultSet.getInt("coins")
        );
    }
}
