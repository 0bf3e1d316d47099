// Stand-in for the Paper API's WorldBorder: keeps center, size and damage settings; size changes at once.
package org.bukkit;

public final class WorldBorder {
    private Location center;
    private double size = 60_000_000;
    private int warningDistance = 5;
    private double damageAmount = 0.2;

    public Location getCenter() {
        return center == null ? null : center.clone();
    }

    public void setCenter(Location center) {
        this.center = center.clone();
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setSize(double size, long seconds) {
        this.size = size;
    }

    public void setWarningDistance(int warningDistance) {
        this.warningDistance = warningDistance;
    }

    public void setDamageAmount(double damageAmount) {
        this.damageAmount = damageAmount;
    }
}
