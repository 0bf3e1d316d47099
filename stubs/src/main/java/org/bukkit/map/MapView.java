// Stand-in for the Paper API's MapView: a map's center, scale and tracking settings.
package org.bukkit.map;

import org.bukkit.World;

public final class MapView {
    private final int id;
    private final World world;
    private int centerX;
    private int centerZ;
    private Scale scale;
    private boolean trackingPosition;
    private boolean unlimitedTracking;

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    public void setCenterZ(int centerZ) {
        this.centerZ = centerZ;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public void setTrackingPosition(boolean trackingPosition) {
        this.trackingPosition = trackingPosition;
    }

    public void setUnlimitedTracking(boolean unlimitedTracking) {
        this.unlimitedTracking = unlimitedTracking;
    }

    public enum Scale {
        FAR
    }
}
