/*
 * Makes the voice bridge do nothing. Registering only logs the reason passed to the constructor,
 * each group call returns at once, and active always reports false.
 */
package com.eltavel.voice;

import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class NoopVoiceBridge implements VoiceBridge {
	private final JavaPlugin plugin;
	private final String reason;

	public NoopVoiceBridge(JavaPlugin plugin, String reason) {
		this.plugin = plugin;
		this.reason = reason;
	}

	@Override
	public void registerIfPresent() {
		plugin.getLogger().info(reason);
	}

	@Override
	public void moveToGhostGroup(String arenaName, UUID playerUuid) {
	}

	@Override
	public void clearGroup(UUID playerUuid) {
	}

	@Override
	public void clearArena(String arenaName) {
	}

	@Override
	public boolean active() {
		return false;
	}
}
