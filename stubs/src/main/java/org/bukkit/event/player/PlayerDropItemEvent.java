// Stand-in for the Paper API's PlayerDropItemEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerDropItemEvent extends PlayerEvent {
    public PlayerDropItemEvent(Player player) {
        super(player);
    }
}
