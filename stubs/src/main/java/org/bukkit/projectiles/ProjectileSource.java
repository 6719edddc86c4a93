// Stand-in for whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
