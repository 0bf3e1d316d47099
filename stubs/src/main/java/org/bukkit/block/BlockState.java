// Stand-in for the Paper API's BlockState: a view of a block's type.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Material getType() {
        return block.getType();
    }
}
