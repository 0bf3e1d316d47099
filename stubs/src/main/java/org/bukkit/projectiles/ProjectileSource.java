// Stand-in for the Paper API's ProjectileSource: whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
