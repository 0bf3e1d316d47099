// Stand-in for the Paper API's ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
