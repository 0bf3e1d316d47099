// Stand-in for the Paper API's Color: an RGB value.
package org.bukkit;

public record Color(int rgb) {
    public static final Color WHITE = new Color(0xFFFFFF);
    public static final Color YELLOW = new Color(0xFFFF00);
    public static final Color ORANGE = new Color(0xFFA500);
}
