package de.weltevo.whitelist.utils;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * This looks up the UUID of a Minecraft account by its name, at the address from config.yml.
 */
public class UUIDFetcher {

    /**
     * The name is appended to this address. The plugin sets it from config.yml.
     */
    static String address;

    public static void setAddress(String address){
        UUIDFetcher.address = address;
    }

    /**
     * A 200 answer holds {"id":"<32 hex digits>","name":"..."}. Any other answer, or a failed
     * lookup, gives null.
     */
    public static UUID getUUID(String name) {
        try {
            HttpURLConnection con = (HttpURLConnection) URI.create(address + URLEncoder.encode(name, StandardCharsets.UTF_8)).toURL().openConnection();
            if(con.getResponseCode() != 200){
                return null;
            }
            try (Reader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                String id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
                return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
