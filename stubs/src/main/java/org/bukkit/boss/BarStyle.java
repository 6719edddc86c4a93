// Stand-in for the server's boss bar styles.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
