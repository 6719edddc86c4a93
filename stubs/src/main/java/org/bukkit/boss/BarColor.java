// Stand-in for the server's boss bar colors.
package org.bukkit.boss;

public enum BarColor {
    BLUE,
    GREEN
}
