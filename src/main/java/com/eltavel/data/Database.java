/*
 * Opens one SQLite file, eltavel.db, in the plugin's data folder and creates the player_stats and
 * kit_levels tables when they are absent. It then hands the same connection to every caller until
 * close. open has to run before connection() returns anything but null. close logs a failure
 * instead of throwing and then clears the field, so a second close does nothing.
 */
package com.eltavel.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * One SQLite connection for the whole plugin. StatsService relies on the primary keys here for its
 * ON CONFLICT upserts.
 */
public final class Database {
    private final JavaPlugin plugin;
    /**
     * Null before open and after close.
     */
    private Connection connection;

    public Database(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void open() throws SQLException {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        File file = new File(plugin.getDataFolder(), "eltavel.db");
        // SQLite creates the file on first open, so a fresh install starts with an empty database.
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // IF NOT EXISTS leaves an existing table untouched, so a column added here never
            // reaches a database file created earlier.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_stats(
                        uuid TEXT PRIMARY KEY,
                        name TEXT,
                        kills INTEGER NOT NULL DEFAULT 0,
                        deaths INTEGER NOT NULL DEFAULT 0,
                        wins INTEGER NOT NULL DEFAULT 0,
                        matches INTEGER NOT NULL DEFAULT 0,
                        win_streak INTEGER NOT NULL DEFAULT 0,
                        coins INTEGER NOT NULL DEFAULT 0,
                        selected_kit TEXT
                    )
                    """);
            // The composite key allows one level row per player and kit.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS kit_levels(
                        uuid TEXT NOT NULL,
                        kit TEXT NOT NULL,
                        level INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(uuid, kit)
                    )
                    """);
        }
    }

    public Connection connection() {
        return connection;
    }

    public void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to close SQLite database: " + exception.getMessage());
        }
        // Cleared even when closing failed, so a later call sees no connection.
        connection = null;
    }
}
