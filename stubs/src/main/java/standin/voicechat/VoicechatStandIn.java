// Stand-in for the Simple Voice Chat plug-in: keeps groups and a connected voice client for each online player.
package standin.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VoicechatStandIn extends JavaPlugin implements VoicechatServerApi {
    private final Map<UUID, Group> groups = new HashMap<>();
    private final Map<UUID, Group> playerGroups = new HashMap<>();

    private record SimpleGroup(UUID getId, String getName, boolean hidden, Group.Type type) implements Group {
    }

    @Override
    public void onEnable() {
        BukkitVoicechatService service = plugin -> {
            getLogger().info("Registered voice chat add-on " + plugin.getPluginId());
            plugin.initialize(this);
        };
        getServer().getServicesManager().register(BukkitVoicechatService.class, service, this, ServicePriority.Normal);
    }

    /** Every online player has a connected voice client here; offline players have none. */
    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null) {
            return null;
        }
        return new VoicechatConnection() {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public Group getGroup() {
                return playerGroups.get(playerUuid);
            }

            @Override
            public void setGroup(Group group) {
                if (group == null) {
                    if (playerGroups.remove(playerUuid) != null) {
                        getLogger().info(player.getName() + " left their voice group");
                    }
                } else {
                    playerGroups.put(playerUuid, group);
                    getLogger().info(player.getName() + " joined voice group \"" + group.getName() + "\"");
                }
            }
        };
    }

    @Override
    public Group getGroup(UUID groupId) {
        return groups.get(groupId);
    }

    /** Removing a group also takes its members out of it. */
    @Override
    public boolean removeGroup(UUID groupId) {
        Group removed = groups.remove(groupId);
        if (removed == null) {
            return false;
        }
        playerGroups.values().removeIf(removed::equals);
        getLogger().info("Voice group \"" + removed.getName() + "\" removed");
        return true;
    }

    @Override
    public Group.Builder groupBuilder() {
        return new Group.Builder() {
            private UUID id = UUID.randomUUID();
            private String name;
            private boolean hidden;
            private Group.Type type;

            @Override
            public Group.Builder setId(UUID id) {
                this.id = id;
                return this;
            }

            @Override
            public Group.Builder setName(String name) {
                this.name = name;
                return this;
            }

            @Override
            public Group.Builder setPersistent(boolean persistent) {
                // The persistence flag is ignored in this stub, and no group is ever dropped when
                // its last member leaves; in Simple Voice Chat only persistent groups outlive
                // their last member, and other groups are deleted when empty.
                return this;
            }

            @Override
            public Group.Builder setHidden(boolean hidden) {
                this.hidden = hidden;
                return this;
            }

            @Override
            public Group.Builder setType(Group.Type type) {
                this.type = type;
                return this;
            }

            @Override
            public Group build() {
                Group group = new SimpleGroup(id, name, hidden, type);
                groups.put(id, group);
                return group;
            }
        };
    }
}
