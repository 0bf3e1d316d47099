// Stand-in for the Paper API's MapView: a map's center, scale and tracking settings.
package org.bukkit.map;

import org.bukkit.World;

public final class MapView {
    private final World world;
    private int centerX;
    private int centerZ;
    private Scale scale;
    private boolean trackingPosition;
    private boolean unlimitedTracking;

    public MapView(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public void setCenterZ(int centerZ) {
        this.centerZ = centerZ;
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
        /**
         * Only FAR is defined here, while Bukkit's Scale runs from CLOSEST through CLOSE, NORMAL
         * and FAR to FARTHEST.
         */
        FAR
    }
}
