/*
 * After each login, while the plugin's whitelist is enabled, disconnects players who lack the
 * whitelist.bypass permission and are either unregistered or registered but not whitelisted, using
 * the language config's kickmessage with & color codes translated.
 */
package de.weltevo.whitelist.listener;

import de.weltevo.whitelist.Whitelist;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Connecting_Listener implements Listener {
    Whitelist plugin;

    public Connecting_Listener(Whitelist wl) {
        plugin = wl;
    }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        if (plugin.isWhitelistEnabled()) {
            // Unregistered players are handled here, and the registered check below then skips
            // them, so they get only one disconnect.
            if (!(plugin.isRegistered(e.getPlayer().getUniqueId())) && !e.getPlayer().hasPermission("whitelist.bypass")) {
                e.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getLanguageConfig().getString("kickmessage"))));
            }
            if (plugin.isRegistered(e.getPlayer().getUniqueId())) {
                // A registered player is kicked only when their UUID is not whitelisted.
                if (!plugin.isWhitelisted(e.getPlayer().getUniqueId()) && !e.getPlayer().hasPermission("whitelist.bypass")) {
                    e.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getLanguageConfig().getString("kickmessage"))));
                }
            }
        }
    }
}
