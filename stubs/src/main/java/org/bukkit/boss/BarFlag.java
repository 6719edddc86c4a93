// Stand-in for the server's boss bar flags.
package org.bukkit.boss;

public enum BarFlag {
}
