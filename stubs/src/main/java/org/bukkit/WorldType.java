// Stand-in for the server's world types.
package org.bukkit;

public enum WorldType {
    NORMAL,
    FLAT
}
