/*
 * Runs each job of the update service end to end: a test lays a fresh client jar, publishes index
 * lines and files on the local server, starts Main and then checks the window's texts, the game
 * folder or the rewritten jar.
 */
package welterel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welterel.TestGame.dir;
import static welterel.TestGame.index;
import static welterel.TestGame.lay;
import static welterel.TestGame.requests;
import static welterel.TestGame.serve;
import static welterel.TestGame.server;
import static welterel.TestGame.start;
import static welterel.TestGame.texts;
import static welterel.TestGame.update;
import static welterel.TestGame.write;

import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/** One test a job of the update service, each through Main.start in a game folder. */
class JobsTest {
    @Test
    void startShowsInstalledVersion() throws Exception {
        lay("3.0.0");
        // The installed version's index has no U line, so no newer version is chained and the
        // start screen reports the client as current.
        index("3.0.0", "- nothing.txt");
        start();
        assertTrue(texts(Main.getUI().getRoot()).containsAll(List.of("[3.0.0]", "Client is up to date!")));
    }

    @Test
    void startListsPendingUpdatesOfTheChain() throws Exception {
        lay("1.0.0");
        // Only the U line of the installed version's index is followed; its '+ skipped.txt' must
        // not appear among the pending operations.
        index("1.0.0", "U 1.0.1", "+ skipped.txt");
        index("1.0.1", "U 1.0.2", "+ a.txt", "- b.txt", "! FORCE_RECOMPILE", "+ linux.sh x", "+ windows.bat w");
        index("1.0.2", "+ a.txt", "", "+ b.txt", "$ b.txt 00", "! FORCE_RECOMPILE", "+ in.txt j");
        start();
        // a.txt, b.txt and FORCE_RECOMPILE leave 1.0.1's group because 1.0.2 names them again; the
        // blank line and the '$' line are not listed, and neither is '+ windows.bat w'.
        assertEquals(List.of("1.0.1", "+ linux.sh x", "1.0.2", "+ a.txt", "+ b.txt", "! FORCE_RECOMPILE", "+ in.txt j"),
                texts(Main.getUI().getOperationList().getContent()));
        assertTrue(texts(Main.getUI().getRoot()).containsAll(List.of("[1.0.0]", "New updates available:", "0 / 4")));
        assertFalse(Main.getUI().getProgressPanel().getUpdateButton().isDisabled());
        assertEquals("1.0.2", Main.getUpdateParser().getLatestVersion());
    }

    @Test
    void updateAppliesEveryOperationAndRewritesTheJar() throws Exception {
        lay("1.0.0");
        write("old.txt", "gone");
        // Other.class is named by no operation, yet the directory is expected to be empty after
        // the update.
        for (String card : List.of("Card1.class", "Card1$IndexedInstance.class", "Other.class")) {
            write("cards/compiled/open/batoru/data/cards/" + card, "compiled");
        }
        index("1.0.0", "U 1.0.1");
        // Lines ending in j act on entries inside the jar: assets/in.txt is added, and
        // old/Entry.txt, which lay puts there, is removed.
        index("1.0.1", "+ data/new.txt", "$ data/new.txt 0f15384d18789b1ebf3043dc7b6bc27273c8576373fbeb6f3e15854b588141c0",
                "+ assets/in.txt j", "- old.txt", "- old/Entry.txt j", "C Card1", "! FORCE_RECOMPILE");
        serve("1.0.1", "data/new.txt", "new file\n");
        serve("1.0.1", "assets/in.txt", "in jar");
        serve("1.0.1", "Card1.java", "class Card1 {}");
        start();
        assertEquals("Success!", update());
        assertEquals("new file\n", Files.readString(dir.resolve("data/new.txt")));
        assertEquals("class Card1 {}", Files.readString(dir.resolve("cards/Card1.java")));
        assertFalse(Files.exists(dir.resolve("old.txt")));
        try (var classes = Files.list(dir.resolve("cards/compiled/open/batoru/data/cards"))) {
            assertEquals(0, classes.count());
        }
        try (JarFile jar = new JarFile(TestGame.jar.toFile())) {
            // Applying the update also rewrites Client-Version in the manifest, so the next start
            // reads 1.0.1 as the installed version.
            assertEquals("1.0.1", jar.getManifest().getMainAttributes().getValue("Client-Version"));
            assertEquals("in jar", new String(jar.getInputStream(jar.getEntry("assets/in.txt")).readAllBytes()));
            assertNull(jar.getEntry("old/Entry.txt"));
        }
    }

    @Test
    void repairRunsTheInstalledVersionAgain() throws Exception {
        lay("1.0.5");
        // With no U line the installed version is the latest, so the button offers Repair, and
        // pressing it applies 1.0.5's own operations again.
        index("1.0.5", "+ repaired.txt");
        serve("1.0.5", "repaired.txt", "repaired");
        start();
        assertEquals("Repair", Main.getUI().getProgressPanel().getUpdateButton().getText());
        assertEquals("Success!", update());
        assertEquals("repaired", Files.readString(dir.resolve("repaired.txt")));
    }

    @Test
    void updateResumesAPartialDownload() throws Exception {
        lay("1.0.0");
        index("1.0.0", "U 2.0.0");
        index("2.0.0", "+ big.bin");
        String content = "0123456789".repeat(100);
        serve("2.0.0", "big.bin", content);
        // A 400-byte prefix of the 1000-byte file already sits in the download temp folder.
        write("downloads/temp/big.bin", content.substring(0, 400));
        server(true, true, 0);
        start();
        assertEquals("Success!", update());
        assertEquals(content, Files.readString(dir.resolve("big.bin")));
        // The Range header shows that only bytes 400 onward were fetched, not the whole file.
        assertTrue(requests.contains("GET /game/downloads/updates/2.0.0/files/big.bin bytes=400-"));
    }
}
