/*
 * Checks that the plugin still enables when the database can't be reached, that every data command
 * then answers with the no-connection text, and that reloadmysql connects once config.yml names
 * the right port.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WithoutDatabaseIT extends HostTestBase {

    static final String NO_CONNECTION = "[Whitelist] There is no connection to the database.";

    @Test
    void enablesWithoutDatabaseAndReloadmysqlConnects() throws Exception {
        // Port 1 goes into config.yml, where no database listens, so connect fails and closes the
        // connection. The table drop inside start still reaches port 3306 through sql.
        start(1);
        assertEquals(NO_CONNECTION, run("list on"));
        assertEquals(NO_CONNECTION, run("list add Alex"));
        assertEquals(NO_CONNECTION, run("list list"));
        run("login Admin 00000000-0000-0000-0000-00000000000a whitelist.admin");
        assertEquals(NO_CONNECTION, run("as Admin list off"));
        assertEquals(NO_CONNECTION, run("as Admin list remove Alex"));

        assertEquals("[Whitelist] Reloading the database settings.\n[Whitelist] Could not connect to the database.",
                run("list reloadmysql"));
        // writeConfig rewrites config.yml with port 3306. reloadmysql reads config.yml again
        // through connect, so the new port takes effect without restarting the host.
        writeConfig(3306);
        assertEquals("[Whitelist] Reloading the database settings.\n[Whitelist] Connected to the database.",
                run("list reloadmysql"));
        assertEquals("[Whitelist] The whitelist is now on.", run("list on"));
    }
}
