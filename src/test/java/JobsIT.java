import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JobsIT extends HostTestBase {

    static final String PREFIX = "[Whitelist] ";
    static final String USAGE = PREFIX + "Usage: list <on|off|add <name>|remove <name>|list|reload|reloadmysql>";

    @BeforeAll
    static void startHost() throws Exception {
        // Port 3306 is the port HostTestBase.sql always uses, so the plugin and the test read the
        // same database. start drops both tables first, so onEnable creates them again with a
        // fresh 'false' status row.
        start(3306);
        // These logins must come before any "as Admin" or "as Guest" line, because Host.handle
        // answers "is not logged in" for a name it has not kept. Both players stay because the
        // status row connect has just inserted is 'false'.
        assertEquals("Admin stayed", run("login Admin 00000000-0000-0000-0000-00000000000a whitelist.admin whitelist.bypass"));
        assertEquals("Guest stayed", run("login Guest 00000000-0000-0000-0000-00000000000b"));
    }

    @BeforeEach
    void emptyWhitelist() throws Exception {
        // Only the whitelist rows are deleted. The status row is reset with UPDATE instead,
        // because the on and off commands only UPDATE it and would have no row to change if it
        // were deleted.
        sql("DELETE FROM whitelist");
        sql("UPDATE whitelist_status SET enabled = 'false'");
    }

    @Test
    void startCreatesTablesAndStatusRowAndWritesDefaults() throws Exception {
        // Exactly one 'false' row shows that connect inserted the status row once. The existing
        // messages.yml shows that load copied the default file from the jar into the data folder.
        assertEquals(List.of("false"), sql("SELECT enabled FROM whitelist_status"));
        assertEquals(List.of(), sql("SELECT uuid FROM whitelist"));
        assertTrue(Files.exists(dataFolder.resolve("messages.yml")));
    }

    @Test
    void onAndOffFromConsoleAndAdmin() throws Exception {
        assertEquals(PREFIX + "The whitelist is now on.", run("list on"));
        assertEquals(List.of("true"), sql("SELECT enabled FROM whitelist_status"));
        assertEquals(PREFIX + "The whitelist is now off.", run("list off"));
        assertEquals(List.of("false"), sql("SELECT enabled FROM whitelist_status"));
        // The upper-case "ON" shows that the test expects the subcommand to be accepted in any
        // case, from a player as well as from the console.
        assertEquals(PREFIX + "The whitelist is now on.", run("as Admin list ON"));
        assertEquals(List.of("true"), sql("SELECT enabled FROM whitelist_status"));
        assertEquals(PREFIX + "The whitelist is now off.", run("as Admin list off"));
        assertEquals(List.of("false"), sql("SELECT enabled FROM whitelist_status"));
    }

    @Test
    void addInsertsOnceAndUpdatesAfterRemove() throws Exception {
        assertEquals(PREFIX + "Alex is now on the whitelist.", run("list add Alex"));
        assertEquals(List.of("Alex"), sql("SELECT name FROM whitelist WHERE uuid = '" + ALEX + "' AND whitelisted = 'true'"));
        // The reply echoes the name as it was typed, "alex". The command still counts it as the
        // same account, since the lookup ignores case and the row is found by UUID, not by name.
        assertEquals(PREFIX + "alex is already on the whitelist.", run("as Admin list add alex"));
        // Nobody is not in accounts.txt, so the lookup answers 204 and UUIDFetcher.getUUID gives
        // null.
        assertEquals(PREFIX + "Nobody has no Minecraft account.", run("list add Nobody"));
        run("list remove Alex");
        assertEquals(PREFIX + "Alex is now on the whitelist.", run("as Admin list add Alex"));
        // After remove and a second add, there is still only one row, and it says 'true'. Adding
        // the account again therefore flips its existing row instead of inserting a second one.
        assertEquals(List.of("true"), sql("SELECT whitelisted FROM whitelist"));
    }

    @Test
    void removeUnsetsOnlyWhitelistedAccounts() throws Exception {
        run("list add Alex");
        assertEquals(PREFIX + "Alex is no longer on the whitelist.", run("list remove Alex"));
        // Remove keeps the row and sets whitelisted to 'false', which is why the earlier test
        // finds a single row after adding Alex again.
        assertEquals(List.of("false"), sql("SELECT whitelisted FROM whitelist"));
        assertEquals(PREFIX + "Alex is not on the whitelist.", run("as Admin list remove Alex"));
        // Sam has no row at all, yet he gets the same reply as Alex, whose row says 'false'.
        assertEquals(PREFIX + "Sam is not on the whitelist.", run("list remove Sam"));
        assertEquals(PREFIX + "Nobody has no Minecraft account.", run("as Admin list remove Nobody"));
    }

    @Test
    void listShowsWhitelistedNames() {
        assertEquals(PREFIX + "The whitelist is empty.", run("list list"));
        run("list add Alex");
        run("list add Sam");
        // Kim is not in accounts.txt, so she is never added. Only Alex and Sam follow the header
        // line, joined by ", ".
        run("list add Kim");
        assertEquals(PREFIX + "Whitelisted players:\nAlex, Sam", run("list list"));
        run("list remove Sam");
        // Once Sam's row says 'false', only Alex is listed, because setWhitelist selects only the
        // names whose row says 'true'.
        assertEquals(PREFIX + "Whitelisted players:\nAlex", run("as Admin list list"));
    }

    @Test
    void reloadReadsTheEditedLanguageFile() throws Exception {
        Path messages = dataFolder.resolve("messages.yml");
        String original = Files.readString(messages);
        try {
            Files.writeString(messages, original.replace("The messages were reloaded.", "Read again."));
            assertEquals(PREFIX + "The messages were reloaded.", run("list reload"));
            assertEquals(PREFIX + "Read again.", run("list reload"));
            Files.writeString(messages, original.replace("The messages were reloaded.", "New text."));
            assertEquals(PREFIX + "New text.", run("as Admin list reload"));
        } finally {
            // The original file is written back and read again in finally, so the later tests in
            // this JVM see the default texts even when an assertion fails.
            Files.writeString(messages, original);
            run("list reload");
        }
    }

    @Test
    void loginKicksOnlyWhileOnAndNotWhitelisted() {
        // This leaves Alex whitelisted, Sam with a row set to 'false', and Bob and Carl with no
        // row, before the whitelist is switched on.
        run("list add Alex");
        run("list add Sam");
        run("list remove Sam");
        run("list on");
        String kicked = " was disconnected: You are not on the whitelist of this server.";
        // The text after "was disconnected:" is what the plugin passed to disconnect, which the
        // host records.
        assertEquals("Bob" + kicked, run("login Bob 00000000-0000-0000-0000-000000000001"));
        assertEquals("Sam" + kicked, run("login Sam " + SAM));
        assertEquals("Alex stayed", run("login Alex " + ALEX));
        // The whitelist.bypass permission lets Carl, who has no row, and Sam, whose row says
        // 'false', stay while the whitelist is on.
        assertEquals("Carl stayed", run("login Carl 00000000-0000-0000-0000-000000000002 whitelist.bypass"));
        assertEquals("Sam stayed", run("login Sam " + SAM + " whitelist.bypass"));
        run("list off");
        // With the whitelist off, both players who were kicked above stay.
        assertEquals("Bob stayed", run("login Bob 00000000-0000-0000-0000-000000000001"));
        assertEquals("Sam stayed", run("login Sam " + SAM));
    }

    @Test
    void wrongUseGetsUsageOrNoPermission() {
        assertEquals(USAGE, run("list"));
        assertEquals(USAGE, run("list foo"));
        // An unknown subcommand, with or without a name, and an extra word after a valid one all
        // get the usage line.
        assertEquals(USAGE, run("list foo Alex"));
        assertEquals(USAGE, run("list add Alex now"));
        assertEquals(USAGE, run("as Admin list"));
        // The test expects reloadmysql from a player to get the usage line. From the console it
        // reloads, as WithoutDatabaseIT shows.
        assertEquals(USAGE, run("as Admin list reloadmysql"));
        assertEquals(USAGE, run("as Admin list add Alex now"));
        // Guest lacks whitelist.admin, so he gets the permission message instead of the usage
        // line.
        assertEquals(PREFIX + "You do not have permission to do that.", run("as Guest list on"));
    }
}
