// Stand-in for the Paper API's SkullMeta: the player a head shows.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public final class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
        return true;
    }
}
