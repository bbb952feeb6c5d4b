import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the packaged jar through the stand-in host, as the proxy does, with the local MariaDB and
 * the lookup stand-in serving the test's own accounts. One host per JVM: failsafe forks per class.
 */
abstract class HostTestBase {

    static final String ALEX = "0f6a6b8e-3c3d-4b8e-9a55-3b7d2a1c9e01";
    static final String SAM = "4c1e2d3f-5a6b-4c7d-8e9f-0a1b2c3d4e5f";
    static Host host;
    static Path dataFolder;
    static int lookupPort;

    static void start(int databasePort) throws Exception {
        Path plugins = Files.createTempDirectory("plugins");
        dataFolder = Files.createDirectory(plugins.resolve("Whitelist"));
        Files.copy(Path.of("target", "whitelist-1.0.jar"), plugins.resolve("whitelist.jar"));
        Path accounts = Files.writeString(plugins.resolve("accounts.txt"), "Alex " + ALEX + "\nSam " + SAM + "\n");
        lookupPort = Lookup.start(0, accounts).getAddress().getPort();
        writeConfig(databasePort);
        sql("DROP TABLE IF EXISTS whitelist, whitelist_status");
        host = new Host(plugins.toFile());
        assertNotNull(host.getPluginManager().getPlugin("Whitelist"), "the plugin was not loaded");
    }

    static void writeConfig(int databasePort) throws Exception {
        Files.writeString(dataFolder.resolve("config.yml"), "mysql:\n  host: localhost\n  port: " + databasePort
                + "\n  database: whitelist\n  user: whitelist\n  password: whitelist\n"
                + "lookup: http://127.0.0.1:" + lookupPort + "/users/profiles/minecraft/\n");
    }

    /** Runs a console line of the host and gives what it printed. */
    static String run(String line) {
        return String.join("\n", host.handle(line));
    }

    /** Runs SQL on the plugin's database and gives the first column of each row of a query. */
    static List<String> sql(String statement) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/whitelist", "whitelist", "whitelist");
             Statement st = con.createStatement()) {
            if (st.execute(statement)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }
}
