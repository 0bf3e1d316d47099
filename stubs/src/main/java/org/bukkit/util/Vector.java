// Stand-in for the Paper API's Vector: three doubles.
package org.bukkit.util;

public final class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector subtract(Vector other) {
        // Returns a new vector, while Paper's subtract mutates this one.
        return new Vector(x - other.x, y - other.y, z - other.z);
    }
}
