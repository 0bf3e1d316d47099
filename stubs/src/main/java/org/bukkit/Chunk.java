// Stand-in for the Paper API's Chunk: a 16x16 column of a world that is loaded or not.
package org.bukkit;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean load(boolean generate) {
        world.loadChunk(x, z);
        return true;
    }
}
