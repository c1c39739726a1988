/*
 * Checks a first start in an empty folder: config.yml and lang/EN/settings.yml are written, the
 * start line reports no histories, and console help includes the admin check command.
 */
package net.beltaza.killreward;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, alone in its JVM: the language toggle is written once per server run. */
class StartTest {

    @Test
    void startWritesItsFilesAndArms(@TempDir Path folder) throws Exception {
        TestServer server = TestServer.start(folder);
        assertTrue(server.file("config.yml").isFile());
        assertTrue(server.file("lang/EN/settings.yml").isFile());
        assertTrue(server.printed().contains("Kill rewards armed - 0 player(s) with a history."));
        // The console is shown the admin lines of help.
        assertTrue(server.run("killreward help").contains("/killreward check <player>"));
        server.stop();
    }
}
