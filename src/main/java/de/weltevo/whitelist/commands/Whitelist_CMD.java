/*
 * Handles the BungeeCord command registered as "list", which lets players holding whitelist.admin,
 * and the console, turn a MySQL-backed whitelist on or off, add or remove players, show the list
 * and reload message texts. The constructor stores the plugin and then loads every chat message
 * from the plugin's language config into public string fields. execute picks a branch from the
 * argument count and the first argument, and answers with prefix plus one of those strings.
 * Database writes go through plugin.getMySQL().update, using SQL built from fixed text, a fetched
 * UUID and an escaped name. Player and console paths repeat the same logic, but only the console
 * has reloadmysql and skips the permission check.
 */
package de.weltevo.whitelist.commands;

import de.weltevo.whitelist.Whitelist;
import de.weltevo.whitelist.utils.UUIDFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Extends the BungeeCord Command base class, so the proxy calls execute with the sender and the
 * words typed after the command name.
 */
public class Whitelist_CMD extends Command {

    /**
     * Gives access to the language config, the database wrapper, the connection flag and the
     * whitelist lookups; the constructor must set it before initializeStrings runs.
     */
    Whitelist plugin;

    public Whitelist_CMD(Whitelist wh){
        // Registers the command name as "list", so typing "list add Alex" reaches execute with
        // args ["add", "Alex"].
        super("list");
        this.plugin = wh;
        // Must follow the assignment above, because initializeStrings reads
        // plugin.getLanguageConfig() and would fail on a null plugin.
        initializeStrings();
    }


    /**
     * Message texts with '&' color codes already translated; each reply is prefix followed by one
     * of these, and initializeStrings overwrites them all on reload.
     */
    public String prefix;
    public String usage;
    public String enabled;
    public String disabled;
    public String alreadywhitelisted;
    public String setonwhitelist;
    public String unsetwhitelist;
    public String unknownplayer;
    public String nopermission;
    public String nominecraftaccount;
    public String reloaded;
    public String list_up;
    public String empty;
    public String reloadedmysql;
    public String noconnection;
    public String errormysql;
    public String connected;

    /**
     * Reads one key per field from the language config and converts '&' color codes into chat
     * color codes, so "&aOn" is shown in green; calling it again after plugin.reloadLanguage()
     * picks up edited texts.
     */
    public void initializeStrings() {
        // Only the prefix gets a trailing space, so every message built as prefix + text shows one
        // space between the two.
        this.prefix = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("prefix")) + " ";
        this.usage = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("usage"));
        this.enabled = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("enabled"));
        this.disabled = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("disabled"));
        this.alreadywhitelisted = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("alreadywhitelisted"));
        this.setonwhitelist = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("setonwhitelist"));
        this.unsetwhitelist = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("unsetwhitelist"));
        this.unknownplayer = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("unknownplayer"));
        this.nopermission = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("nopermission"));
        this.nominecraftaccount = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("nominecraftaccount"));
        this.reloaded = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("reloaded"));
        this.list_up = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("list_up"));
        this.empty = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("empty"));
        this.reloadedmysql = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("reloadedmysql"));
        this.noconnection = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("noconnection"));
        this.errormysql = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("errormysql"));
        this.connected = ChatColor.translateAlternateColorCodes('&', this.plugin.getLanguageConfig().getString("connected"));
    }

    public void execute(CommandSender sender, String[] args) {

        if(sender instanceof ProxiedPlayer){
            ProxiedPlayer p = (ProxiedPlayer)sender;
            // Players without whitelist.admin get only the nopermission message, whatever
            // arguments they typed.
            if(p.hasPermission("whitelist.admin")){
                if(args.length == 0){
                    p.sendMessage(new TextComponent(prefix + usage));
                }else if(args.length == 1){
                    if(args[0].equalsIgnoreCase("on")) {
                        if(plugin.getConnection()) {
                            try {
                                // The WHERE clause touches only rows still marked 'false', so
                                // running "on" twice changes nothing the second time but still
                                // reports enabled.
                                plugin.getMySQL().update("UPDATE whitelist_status SET enabled= 'true' WHERE enabled= 'false';");
                                p.sendMessage(new TextComponent(prefix + enabled));
                            } catch (SQLException throwables) {
                                // Any SQLException from the update is reported with the same
                                // noconnection text as a missing connection.
                                p.sendMessage(new TextComponent(prefix + noconnection));
                            }
                        }else{
                            p.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    } else if(args[0].equalsIgnoreCase("off")) {
                        try {
                            plugin.getMySQL().update("UPDATE whitelist_status SET enabled= 'false' WHERE enabled= 'true';");
                            p.sendMessage(new TextComponent(prefix + disabled));
                        } catch (SQLException throwables) {
                            p.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    } else if(args[0].equalsIgnoreCase("reload")) {
                        // Reloads the file first and re-reads the strings, so the reloaded message
                        // below already comes from the new texts.
                        plugin.reloadLanguage();
                        initializeStrings();
                        p.sendMessage(new TextComponent(prefix + reloaded));
                    } else if(args[0].equalsIgnoreCase("list")){
                        if(plugin.getConnection()) {
                            // Refreshes the plugin's cached whitelist before reading it, so the
                            // list reflects the database at the time of the command.
                            plugin.setWhitelist();
                            ArrayList<String> playerlist = plugin.getWhitelistArray();
                            if (playerlist.isEmpty()) {
                                p.sendMessage(new TextComponent(prefix + empty));
                            } else {
                                // Joins names with ", " and puts no separator before the first
                                // one: ["Alex", "Sam"] becomes "Alex, Sam", shown on a new line
                                // under list_up.
                                String players = "";
                                for (String playername : playerlist) {
                                    if (players.equalsIgnoreCase("")) {
                                        players = players + playername;
                                    } else {
                                        players = players + ", " + playername;
                                    }
                                }
                                p.sendMessage(new TextComponent(prefix + list_up + "\n" + players));
                            }
                        }else{
                            p.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    } else{
                        p.sendMessage(new TextComponent(prefix + usage));
                    }
                }else if(args.length == 2){
                    if(args[0].equalsIgnoreCase("add")) {
                        if(plugin.getConnection()) {
                            String name = args[1];
                            // Resolves the typed name to a UUID; null means no account was found
                            // and leads to the nominecraftaccount message.
                            UUID uuid = UUIDFetcher.getUUID(args[1]);
                            if (uuid != null) {
                                // Three outcomes for add: a known player who is already
                                // whitelisted is only told so, a known player who is not gets an
                                // UPDATE, and an unknown UUID gets a new row inserted.
                                if (plugin.isRegistered(uuid)) {
                                    if (plugin.isWhitelisted(uuid)) {
                                        p.sendMessage(new TextComponent(prefix + alreadywhitelisted.replace("%player%", name)));
                                    } else {
                                        try {
                                            plugin.getMySQL().update("UPDATE whitelist SET whitelisted= 'true' WHERE uuid= '" + uuid.toString() + "';");
                                            p.sendMessage(new TextComponent(prefix + setonwhitelist.replace("%player%", name)));
                                        } catch (SQLException throwables) {
                                            p.sendMessage(new TextComponent(prefix + noconnection));
                                        }
                                    }
                                } else {
                                    try {
                                        // The name is stored exactly as typed after escaping; the
                                        // UUID comes from its toString form and needs no escaping.
                                        plugin.getMySQL().update("INSERT INTO whitelist(uuid, name, whitelisted) VALUES ('" + uuid.toString() + "', '" + escapeSql(name) + "', 'true');");
                                        p.sendMessage(new TextComponent(prefix + setonwhitelist.replace("%player%", name)));
                                    } catch (SQLException throwables) {
                                        p.sendMessage(new TextComponent(prefix + noconnection));
                                    }
                                }
                            } else {
                                p.sendMessage(new TextComponent(prefix + nominecraftaccount.replace("%player%", name)));
                            }
                        }else{
                            p.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    }else if(args[0].equalsIgnoreCase("remove")) {
                        if(plugin.getConnection()) {
                            String name = args[1];
                            UUID uuid = UUIDFetcher.getUUID(args[1]);
                            if (uuid != null) {
                                // Remove reports unknownplayer both when the UUID has no row and
                                // when the row exists but is not whitelisted; only the second case
                                // would have anything to change.
                                if (plugin.isRegistered(uuid)) {
                                    if (plugin.isWhitelisted(uuid)) {
                                        try {
                                            // Sets the flag to 'false' rather than deleting the
                                            // row, so a later add takes the UPDATE path instead of
                                            // inserting again.
                                            plugin.getMySQL().update("UPDATE whitelist SET whitelisted= 'false' WHERE uuid= '" + uuid.toString() + "';");
                                            p.sendMessage(new TextComponent(prefix + unsetwhitelist.replace("%player%", name)));
                                        } catch (SQLException throwables) {
                                            p.sendMessage(new TextComponent(prefix + noconnection));
                                        }
                                    } else {
                                        p.sendMessage(new TextComponent(prefix + unknownplayer.replace("%player%", name)));
                                    }
                                } else {
                                    p.sendMessage(new TextComponent(prefix + unknownplayer.replace("%player%", name)));
                                }
                            } else {
                                p.sendMessage(new TextComponent(prefix + nominecraftaccount.replace("%player%", name)));
                            }
                        }else{
                            p.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    }else{
                        p.sendMessage(new TextComponent(prefix + usage));
                    }
                }else{
                    p.sendMessage(new TextComponent(prefix + usage));
                }
            }else{
                p.sendMessage(new TextComponent(prefix + nopermission));
            }
        }else{
            //CONSOLE
            if(args.length == 0){
                sender.sendMessage(new TextComponent(prefix + usage));
            }else if(args.length == 1){
                if(args[0].equalsIgnoreCase("on")) {
                    if(plugin.getConnection()) {
                        try {
                            plugin.getMySQL().update("UPDATE whitelist_status SET enabled= 'true' WHERE enabled= 'false';");
                            sender.sendMessage(new TextComponent(prefix + enabled));
                        } catch (SQLException throwables) {
                            sender.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    }else{
                        sender.sendMessage(new TextComponent(prefix + noconnection));
                    }
                } else if(args[0].equalsIgnoreCase("off")) {
                    if(plugin.getConnection()) {
                        try {
                            plugin.getMySQL().update("UPDATE whitelist_status SET enabled= 'false' WHERE enabled= 'true';");
                            sender.sendMessage(new TextComponent(prefix + disabled));
                        } catch (SQLException throwables) {
                            sender.sendMessage(new TextComponent(prefix + noconnection));
                        }
                    }else{
                        sender.sendMessage(new TextComponent(prefix + noconnection));
                    }
                } else if(args[0].equalsIgnoreCase("reload")){
                    // Unlike the player path, the confirmation is sent before reloading, so it
                    // still uses the old reloaded text.
                    sender.sendMessage(new TextComponent(prefix + reloaded));
                    plugin.reloadLanguage();
                    initializeStrings();
                } else if(args[0].equalsIgnoreCase("reloadmysql")){
                    sender.sendMessage(new TextComponent(prefix + this.reloadedmysql));
                    // Passes the sender and both finished messages along, so the plugin can report
                    // afterwards whether the new MySQL connection worked.
                    plugin.reloadMySQL(sender, prefix + errormysql, prefix + connected);
                } else if(args[0].equalsIgnoreCase("list")){
                    if(plugin.getConnection()) {
                        plugin.setWhitelist();
                        ArrayList<String> playerlist = plugin.getWhitelistArray();
                        if (playerlist.isEmpty()) {
                            sender.sendMessage(new TextComponent(prefix + empty));
                        } else {
                            String players = "";
                            for (String playername : playerlist) {
                                if (players.equalsIgnoreCase("")) {
                                    players = players + playername;
                                } else {
                                    players = players + ", " + playername;
                                }
                            }
                            sender.sendMessage(new TextComponent(prefix + list_up + "\n" + players));
                        }
                    }else{
                        sender.sendMessage(new TextComponent(prefix + noconnection));
                    }
                } else{
                    sender.sendMessage(new TextComponent(prefix + usage));
                }
            }else if(args.length == 2){
                // Here the UUID lookup runs before the subcommand is checked, so it happens for
                // any two-argument input, including one that then gets the usage message.
                String name = args[1];
                UUID uuid = UUIDFetcher.getUUID(args[1]);
                if(args[0].equalsIgnoreCase("add")) {
                    if(plugin.getConnection()) {
                        if (uuid != null) {
                            if (plugin.isRegistered(uuid)) {
                                if (plugin.isWhitelisted(uuid)) {
                                    sender.sendMessage(new TextComponent(prefix + alreadywhitelisted.replace("%player%", name)));
                                } else {
                                    try {
                                        plugin.getMySQL().update("UPDATE whitelist SET whitelisted= 'true' WHERE uuid= '" + uuid.toString() + "';");
                                        sender.sendMessage(new TextComponent(prefix + setonwhitelist.replace("%player%", name)));
                                    } catch (SQLException throwables) {
                                        sender.sendMessage(new TextComponent(prefix + noconnection));
                                    }
                                }
                            } else {
                                try {
                                    plugin.getMySQL().update("INSERT INTO whitelist(uuid, name, whitelisted) VALUES ('" + uuid.toString() + "', '" + escapeSql(name) + "', 'true');");
                                    sender.sendMessage(new TextComponent(prefix + setonwhitelist.replace("%player%", name)));
                                } catch (SQLException throwables) {
                                    sender.sendMessage(new TextComponent(prefix + noconnection));
                                }
                            }
                        } else {
                            sender.sendMessage(new TextComponent(prefix + nominecraftaccount.replace("%player%", name)));
                        }
                    }else{
                        sender.sendMessage(new TextComponent(prefix + noconnection));
                    }
                }else if(args[0].equalsIgnoreCase("remove")) {
                    if(plugin.getConnection()) {
                        if (uuid != null) {
                            if (plugin.isRegistered(uuid)) {
                                if (plugin.isWhitelisted(uuid)) {
                                    try {
                                        plugin.getMySQL().update("UPDATE whitelist SET whitelisted= 'false' WHERE uuid= '" + uuid.toString() + "';");
                                        sender.sendMessage(new TextComponent(prefix + unsetwhitelist.replace("%player%", name)));
                                    } catch (SQLException throwables) {
                                        sender.sendMessage(new TextComponent(prefix + noconnection));
                                    }
                                } else {
                                    sender.sendMessage(new TextComponent(prefix + unknownplayer.replace("%player%", name)));
                                }
                            } else {
                                sender.sendMessage(new TextComponent(prefix + unknownplayer.replace("%player%", name)));
                            }
                        } else {
                            sender.sendMessage(new TextComponent(prefix + nominecraftaccount.replace("%player%", name)));
                        }
                    }else{
                        sender.sendMessage(new TextComponent(prefix + noconnection));
                    }
                }else{
                    sender.sendMessage(new TextComponent(prefix + usage));
                }
            }else{
                sender.sendMessage(new TextComponent(prefix + usage));
            }
        }
    }

    // Escapes backslashes and single quotes so user input can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Doubles each backslash and each single quote: O'Brien becomes O''Brien and a\b becomes
        // a\\b, so the value stays inside the surrounding quotes of the literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
