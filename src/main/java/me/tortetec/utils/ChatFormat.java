package me.tortetec.utils;

import org.bukkit.ChatColor;

public final class ChatFormat {

    private ChatFormat() {
    }

    /**
     * Turns the '&' colour codes of config.yml messages into the server's colours, so "&cNo" reads
     * as red "No".
     */
    public static String format(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
