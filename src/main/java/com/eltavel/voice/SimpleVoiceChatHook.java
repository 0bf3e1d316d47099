/*
 * Puts players into a hidden, isolated Simple Voice Chat group for each arena. registerIfPresent
 * gives an inner plugin object to the voice chat's Bukkit service, and the server API is stored
 * only when initialize is later called with it. Until then every group method returns without
 * effect, even if active() already reports true. Each group id is derived from the lower-cased
 * arena name, so the map and the voice chat's own group table resolve an arena to the same group
 * on every call.
 */
package com.eltavel.voice;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleVoiceChatHook implements VoiceBridge {
	private final JavaPlugin plugin;
	/**
	 * Keys are lower-cased arena names; an entry is removed only by clearArena.
	 */
	private final Map<String, UUID> ghostGroups = new HashMap<>();
	private VoicechatServerApi serverApi;
	/**
	 * Set when registration succeeds, before serverApi is known, so a true value does not mean the
	 * group methods will act.
	 */
	private boolean active;

	public SimpleVoiceChatHook(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void registerIfPresent() {
		RegisteredServiceProvider<BukkitVoicechatService> provider = plugin.getServer().getServicesManager()
				.getRegistration(BukkitVoicechatService.class);
		// With no registered service nothing is registered and active stays false.
		if (provider == null) {
			plugin.getLogger().info("Simple Voice Chat service is not ready yet.");
			return;
		}
		provider.getProvider().registerPlugin(new EltaVelVoicePlugin());
		active = true;
		plugin.getLogger().info("Simple Voice Chat hook registered.");
	}

	@Override
	public void moveToGhostGroup(String arenaName, UUID playerUuid) {
		if (serverApi == null) {
			return;
		}
		VoicechatConnection connection = serverApi.getConnectionOf(playerUuid);
		// Players without a connected voice client are skipped, and no group is created for them.
		if (connection == null || !connection.isConnected()) {
			return;
		}
		connection.setGroup(ghostGroup(arenaName));
	}

	@Override
	public void clearGroup(UUID playerUuid) {
		if (serverApi == null) {
			return;
		}
		VoicechatConnection connection = serverApi.getConnectionOf(playerUuid);
		if (connection != null && connection.isConnected()) {
			connection.setGroup(null);
		}
	}

	@Override
	public void clearArena(String arenaName) {
		if (serverApi == null) {
			return;
		}
		// Lower-casing matches the key built in ghostGroup, so "Arena1" and "arena1" clear the
		// same group.
		UUID groupId = ghostGroups.remove(arenaName.toLowerCase());
		if (groupId != null) {
			serverApi.removeGroup(groupId);
		}
	}

	@Override
	public boolean active() {
		return active;
	}

	private Group ghostGroup(String arenaName) {
		String key = arenaName.toLowerCase();
		// A name-based UUID is deterministic: the same lower-cased name always gives the same id,
		// so getGroup finds a group that already exists instead of building a second one.
		UUID id = ghostGroups.computeIfAbsent(key,
				ignored -> UUID.nameUUIDFromBytes(("eltavel:" + key + ":ghosts").getBytes(StandardCharsets.UTF_8)));
		Group existing = serverApi.getGroup(id);
		if (existing != null) {
			return existing;
		}
		// The group is built with the derived id so that later getGroup lookups and removeGroup in
		// clearArena reach it.
		return serverApi.groupBuilder()
				.setId(id)
				.setName("EltaVel Ghosts - " + arenaName)
				.setPersistent(false)
				.setHidden(true)
				.setType(Group.Type.ISOLATED)
				.build();
	}

	private final class EltaVelVoicePlugin implements VoicechatPlugin {
		@Override
		public String getPluginId() {
			return "eltavel";
		}

		@Override
		public void initialize(VoicechatApi api) {
			// Only a server-side API is kept; any other API type leaves serverApi null and the
			// group methods inert.
			if (api instanceof VoicechatServerApi voicechatServerApi) {
				serverApi = voicechatServerApi;
				plugin.getLogger().info("EltaVel voice isolation is ready.");
			}
		}

		@Override
		public void registerEvents(EventRegistration registration) {
		}
	}
}
