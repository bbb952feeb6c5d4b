package de.weltevo.whitelist;

import de.weltevo.whitelist.commands.Whitelist_CMD;
import de.weltevo.whitelist.listener.Connecting_Listener;
import de.weltevo.whitelist.utils.MySQL;
import de.weltevo.whitelist.utils.UUIDFetcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * This is the plugin's main class. It loads config.yml and the language file from the data folder,
 * holds the database connection and registers the command and the login listener.
 */
public class Whitelist extends Plugin {

    Configuration languageConfig;
    MySQL mySQL;
    ArrayList<String> whitelistArray = new ArrayList<>();

    @Override
    public void onEnable(){
        reloadLanguage();
        connect();
        getProxy().getPluginManager().registerCommand(this, new Whitelist_CMD(this));
        getProxy().getPluginManager().registerListener(this, new Connecting_Listener(this));
    }

    /**
     * This writes the default file from the jar into the data folder when it is missing, then
     * loads it.
     */
    private Configuration load(String name){
        File file = new File(getDataFolder(), name);
        try {
            if(!file.exists()){
                getDataFolder().mkdirs();
                try (InputStream in = getResourceAsStream(name)) {
                    Files.copy(in, file.toPath());
                }
            }
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * This reads config.yml, connects to the database it names and creates the tables when they
     * are missing. It gives false, and logs why, when that fails.
     */
    private boolean connect(){
        Configuration config = load("config.yml");
        UUIDFetcher.setAddress(config.getString("lookup"));
        mySQL = new MySQL(config.getString("mysql.host"), config.getInt("mysql.port"), config.getString("mysql.database"),
                config.getString("mysql.user"), config.getString("mysql.password"));
        try {
            mySQL.connect();
            mySQL.update("CREATE TABLE IF NOT EXISTS whitelist (uuid VARCHAR(36), name VARCHAR(16), whitelisted VARCHAR(5))");
            mySQL.update("CREATE TABLE IF NOT EXISTS whitelist_status (enabled VARCHAR(5))");
            // The on and off commands only UPDATE the status, so it needs its row from the start.
            if(mySQL.query("SELECT enabled FROM whitelist_status").isEmpty()){
                mySQL.update("INSERT INTO whitelist_status (enabled) VALUES (?)", "false");
            }
            return true;
        } catch (SQLException e) {
            getLogger().warning("Could not connect to the database: " + e.getMessage());
            mySQL.close();
            return false;
        }
    }

    public void reloadLanguage(){
        languageConfig = load("messages.yml");
    }

    public void reloadMySQL(CommandSender sender, String error, String success){
        mySQL.close();
        sender.sendMessage(new TextComponent(connect() ? success : error));
    }

    /**
     * This runs a query and gives no rows when the database fails, so callers treat it like an
     * empty table.
     */
    private ArrayList<String> query(String qry, Object... values){
        try {
            return mySQL.query(qry, values);
        } catch (SQLException e) {
            getLogger().warning("Database query failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public boolean isWhitelistEnabled(){
        return query("SELECT enabled FROM whitelist_status").contains("true");
    }

    public boolean isRegistered(UUID uuid){
        return !query("SELECT uuid FROM whitelist WHERE uuid = ?", uuid.toString()).isEmpty();
    }

    public boolean isWhitelisted(UUID uuid){
        return query("SELECT whitelisted FROM whitelist WHERE uuid = ?", uuid.toString()).contains("true");
    }

    /**
     * This reloads the names whose row says 'true' into the list that getWhitelistArray gives.
     */
    public void setWhitelist(){
        whitelistArray = query("SELECT name FROM whitelist WHERE whitelisted = ?", "true");
    }

    public ArrayList<String> getWhitelistArray(){
        return whitelistArray;
    }

    public Configuration getLanguageConfig(){
        return languageConfig;
    }

    public boolean getConnection(){
        return mySQL.isConnected();
    }

    public MySQL getMySQL(){
        return mySQL;
    }
}
