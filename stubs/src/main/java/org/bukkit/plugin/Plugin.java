// Stand-in for a server plug-in: the server knows it by its name.
package org.bukkit.plugin;

public abstract class Plugin {
    public abstract String getName();
}
