/*
 * Declares the voice isolation calls the plugin uses and picks an implementation at load time.
 * load returns the no-op bridge when no plugin named voicechat is installed; otherwise it builds
 * the hook by reflection, and falls back to the no-op bridge, logging the error message, when
 * loading or constructing it fails.
 */
package com.eltavel.voice;

import java.lang.reflect.Constructor;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public interface VoiceBridge {
	void registerIfPresent();

	void moveToGhostGroup(String arenaName, UUID playerUuid);

	void clearGroup(UUID playerUuid);

	void clearArena(String arenaName);

	boolean active();

	static VoiceBridge load(JavaPlugin plugin) {
		if (plugin.getServer().getPluginManager().getPlugin("voicechat") == null) {
			return new NoopVoiceBridge(plugin, "Simple Voice Chat not installed; voice isolation hook is inactive.");
		}
		try {
			// Loaded by name so the voice chat API classes are only linked when the plugin is present
			Class<?> type = Class.forName("com.eltavel.voice.SimpleVoiceChatHook");
			Constructor<?> constructor = type.getConstructor(JavaPlugin.class);
			return (VoiceBridge) constructor.newInstance(plugin);
		} catch (ReflectiveOperationException | LinkageError exception) {
			return new NoopVoiceBridge(plugin, "Simple Voice Chat hook unavailable: " + exception.getMessage());
		}
	}
}
