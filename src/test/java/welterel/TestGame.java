package welterel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: the game folder is Surefire's working directory, the update server a
 * com.sun.net.httpserver on 127.0.0.1 that sv.host.url points at, and Main is started on the FX
 * thread as the launcher would.
 */
class TestGame {
    /**
     * lay deletes everything under this folder, so tests must run in a scratch working directory.
     */
    static final Path dir = Path.of("").toAbsolutePath();
    static final Path jar = dir.resolve("OpenBatoru.jar");
    static final String host;
    /**
     * Written by tests and read on the server's own thread, hence a concurrent map.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests seen by the server: method, path and Range header. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the server thread sees settings changed by server().
     */
    private static volatile boolean acceptRanges, honourRanges;
    private static volatile int cutBody;
    private static Stage stage;

    static {
        try {
            // Port 0 lets the system pick a free port.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", TestGame::answer);
            server.start();
            host = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set in the static initializer so it is in place before any helper, and so Main, runs.
        System.setProperty("sv.host.url", host);
        // Platform.startup may run only once per JVM; the static initializer guarantees that.
        Platform.startup(() -> {});
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        // Unknown paths get a 404 with an HTML body, which HTTPReader still returns as text.
        byte[] body = files.getOrDefault(path, "<html>404 Not Found</html>".getBytes());
        int status = files.containsKey(path) ? 200 : 404;
        if (acceptRanges) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            // HEAD reports the full length even when cutBody is set, so a shortened GET can be
            // detected. The -1 means no body follows.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (range != null && honourRanges) {
            // Handles the open-ended form the downloader sends: bytes=400- becomes offset 400.
            body = Arrays.copyOfRange(body, Integer.parseInt(range.replaceAll("\\D", "")), body.length);
            status = 206;
        }
        // cutBody shortens both the length header and the body, so the GET response is consistent
        // in itself.
        exchange.sendResponseHeaders(status, body.length - cutBody);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body, 0, body.length - cutBody);
        }
    }

    /** How the server answers: Accept-Ranges advertised, Range honoured with 206, bytes cut off a GET body. */
    static void server(boolean accept, boolean honour, int cut) {
        acceptRanges = accept;
        honourRanges = honour;
        cutBody = cut;
    }

    static void index(String version, String... lines) {
        files.put("/game/downloads/updates/" + version + "/index.html", String.join("\n", lines).getBytes());
    }

    static void serve(String version, String path, String content) {
        files.put("/game/downloads/updates/" + version + "/files/" + path, content.getBytes());
    }

    /** Empties the game folder and the server, then lays a client jar holding old/Entry.txt; a null version leaves out Client-Version. */
    static void lay(String version) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their folders; the folder itself is kept.
            walk.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(dir)).forEach(path -> path.toFile().delete());
        }
        files.clear();
        requests.clear();
        server(false, false, 0);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            // Each manifest line ends with a newline, since an unterminated last line is not read.
            out.write(("Manifest-Version: 1.0\n" + (version == null ? "" : "Client-Version: " + version + "\n")).getBytes());
            // An empty entry, so the jar test can see it removed.
            out.putNextEntry(new JarEntry("old/Entry.txt"));
        }
    }

    static Path write(String path, String content) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // The 30 s limit stops a hung FX thread from blocking the test. Failures of the action
        // surface here as ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Main.start in a new window; the static UI is moved over from the last one and its list and error emptied. */
    static void start() throws Exception {
        fx(() -> {
            if (stage != null) {
                // Main's UI is static and reused. Its root must leave the old scene before a new
                // scene can take it.
                stage.getScene().setRoot(new Group());
                stage.hide();
            }
            ((Pane) Main.getUI().getOperationList().getContent()).getChildren().clear();
            alert().setText("");
            stage = new Stage();
            new Main().start(stage);
            return null;
        });
    }

    /** Presses Update (or Repair); returns the header of the dialog that ends it, which is closed, or the error shown. */
    static String update() throws Exception {
        fx(() -> {
            Main.getUI().getProgressPanel().getUpdateButton().fire();
            return null;
        });
        // Polls up to 600 times every 100 ms, about 60 s. A dialog is preferred over error text.
        for (int i = 0; i < 600; i++) {
            String outcome = fx(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.getScene().getRoot() instanceof DialogPane pane) {
                        // Hidden so no dialog lingers into the next test.
                        window.hide();
                        return pane.getHeaderText();
                    }
                }
                return error().isEmpty() ? null : error();
            });
            if (outcome != null) {
                return outcome;
            }
            Thread.sleep(100);
        }
        return "no outcome";
    }

    static String error() {
        return alert().getText();
    }

    /** The panel's red message, its last child. */
    private static Text alert() {
        // Relies on the red message staying the panel's last child.
        return (Text) Main.getUI().getProgressPanel().getChildren().getLast();
    }

    /** Every text under the node, in order: texts(Main.getUI().getRoot()) for the window. */
    static List<String> texts(Node node) {
        List<String> texts = new ArrayList<>();
        if (node instanceof Text text) {
            texts.add(text.getText());
        } else if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> texts.addAll(texts(child)));
        }
        return texts;
    }
}
