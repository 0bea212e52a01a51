/*
 * Covers the failure paths beneath the jobs: a jar without a client version, unreadable or
 * unreachable update data, a checksum mismatch, and how HTTPFileDownloader resumes, skips or
 * rejects a download.
 */
package welterel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welterel.TestGame.dir;
import static welterel.TestGame.error;
import static welterel.TestGame.index;
import static welterel.TestGame.lay;
import static welterel.TestGame.requests;
import static welterel.TestGame.serve;
import static welterel.TestGame.server;
import static welterel.TestGame.start;
import static welterel.TestGame.texts;
import static welterel.TestGame.update;
import static welterel.TestGame.write;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import welterel.web.HTTPFileDownloader;
import welterel.web.HTTPReader;

/** The rules and error paths that the jobs rest on. */
class RulesTest {
    private static final String FILE_URL = TestGame.host + "/game/downloads/updates/5.0.0/files/f.txt";

    @Test
    void startFailsWithoutClientVersionOrJar() throws Exception {
        // A null version writes a manifest without Client-Version, which start reports under 'File
        // not found!' and which leaves Update disabled.
        lay(null);
        start();
        assertEquals("\u26a0 File not found!\nOpenBatoru.jar: Unknown client version in MANIFEST.MF", error());
        assertTrue(texts(Main.getUI().getRoot()).contains("Update failed."));
        assertTrue(Main.getUI().getProgressPanel().getUpdateButton().isDisabled());

        Files.delete(TestGame.jar);
        start();
        assertTrue(error().startsWith("\u26a0 File not found!\n"));
    }

    @Test
    void gatheringFailsReadablyOnErrorPageMalformedLineOrNoServer() throws Exception {
        lay("4.0.0");
        // No index is served, so the 404 page arrives as the body and is rejected as update data.
        start();
        assertTrue(error().startsWith("\u26a0 Failed to gather update data for: 4.0.0"));

        index("4.0.0", "- fine.txt", "+");
        start();
        assertTrue(error().startsWith("\u26a0 Malformed update data for: 4.0.0\nLine: +\n"));
        assertTrue(Main.getUI().getProgressPanel().getUpdateButton().isDisabled());

        int port;
        // Binding port 0 and then closing the socket gives a port that was just freed, so the
        // connection fails, and the message must still name the URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/index.html";
        assertTrue(assertThrows(IOException.class, () -> HTTPReader.readURL(url)).getMessage().contains(url));
    }

    @Test
    void updateFailsOnChecksumMismatchOrDeleteOutsideTheGame() throws Exception {
        lay("5.0.0");
        Path outside = write("../outside.txt", "kept");
        // '$ bad.txt 00' can never equal a 64-digit SHA-256, so the update fails; '-
        // ../outside.txt' points outside the game folder, and the file there must survive.
        index("5.0.0", "+ bad.txt", "$ bad.txt 00", "- ../outside.txt");
        serve("5.0.0", "bad.txt", "bad");
        start();
        assertTrue(update().startsWith("\u26a0 Update failed!"));
        // Five GETs for bad.txt mean the mismatching file is fetched again several times before
        // the update gives up.
        assertEquals(5, requests.stream().filter(request -> request.startsWith("GET ") && request.endsWith("/bad.txt")).count());
        assertTrue(Files.exists(outside));
    }

    @Test
    void downloadStartsOverWhenARangeIsAnsweredWith200() throws Exception {
        lay(null);
        serve("5.0.0", "f.txt", "abcdef");
        // Ranges are advertised but ignored, so the bytes=4- request gets a full 200 body.
        server(true, false, 0);
        Path file = write("f.txt", "abcX");
        new HTTPFileDownloader(null).download(FILE_URL, file);
        // Appending would give abcXabcdef; the downloader instead rewrites the file from the
        // start.
        assertEquals("abcdef", Files.readString(file));
        assertTrue(requests.contains("GET /game/downloads/updates/5.0.0/files/f.txt bytes=4-"));
    }

    @Test
    void downloadSkipsACompleteFile() throws Exception {
        lay(null);
        serve("5.0.0", "f.txt", "abcdef");
        server(true, true, 0);
        boolean[] completed = new boolean[1];
        HTTPFileDownloader downloader = new HTTPFileDownloader(null);
        downloader.setOnDownloadCompleted(() -> completed[0] = true);
        downloader.download(FILE_URL, write("f.txt", "abcdef"));
        assertTrue(completed[0]);
        // The local file already holds all 6 bytes, so no GET is sent at all, yet the completion
        // callback still runs.
        assertTrue(requests.stream().noneMatch(request -> request.startsWith("GET ")));
    }

    @Test
    void downloadFailsOnAShortBody() throws Exception {
        lay(null);
        serve("5.0.0", "f.txt", "abcdef");
        // A cut of 1 shortens only GET bodies: HEAD still reports Content-Length 6, while the GET
        // declares and sends 5.
        server(false, false, 1);
        IOException ex = assertThrows(IOException.class, () -> new HTTPFileDownloader(null).download(FILE_URL, dir.resolve("f.txt")));
        assertTrue(ex.getMessage().startsWith("Incomplete download. Expected 6 bytes, got 5 bytes"));
    }
}
