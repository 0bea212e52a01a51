/*
 * Runs the parsed update. A background thread first hands every download to a four-thread pool and
 * waits until each download reaches a final status, then submits the remaining operations to the
 * same pool. The pool is then shut down, and a poller running once a second waits for the pool to
 * terminate and stops the progress bars. If no operation failed, the poller repackages the jar and
 * offers to launch the game; otherwise it shows an error. The parser's two lists are read when the
 * thread runs.
 */
package welterel.update;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import welterel.Main;
import welterel.update.operations.UpdateOperation;

public class UpdateProcessor {

    /**
     * Set once, so a second call to start returns without doing anything.
     */
    private Thread processorThread;

    private final UpdateParser parser;
    private final ExecutorService exec = Executors.newFixedThreadPool(4);

    public UpdateProcessor(UpdateParser parser) {
        this.parser = parser;
    }

    public void start() {
        if (processorThread != null) {
            return;
        }

        processorThread = new Thread(() -> {
            if (!parser.getDownloadOperations().isEmpty()) {

                // One count per download. UpdateOperation.run counts down only on SUCCESS or FAIL,
                // so retries keep this thread waiting.
                final CountDownLatch latch = new CountDownLatch(parser.getDownloadOperations().size());
                parser.getDownloadOperations().forEach(operation -> exec.submit(() -> operation.run(latch)));
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // These operations get no latch; their completion is detected only through pool
            // termination in end.
            parser.getMiscOperations().forEach(operation -> exec.submit(() -> operation.run(null)));

            end();
        });

        processorThread.start();
    }

    private void end() {
        // Polls once a second, starting one second after this call.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            scheduler.scheduleAtFixedRate(() -> {
                // isTerminated becomes true only after the shutdown call in the finally block
                // below and after every submitted task has returned.
                if (exec.isTerminated()) {

                    Platform.runLater(() -> Main.getUI().getProgressPanel().stopProgressBars());
                    // hasFailed is set on the FX thread when an operation reports FAIL, so a
                    // download that retries and then succeeds does not count as failed.
                    boolean hasFailedEntries = parser.getDownloadOperations().stream().anyMatch(UpdateOperation::hasFailed)
                            || parser.getMiscOperations().stream().anyMatch(UpdateOperation::hasFailed);

                    if (!hasFailedEntries) {
                        try {
                            // The jar is rebuilt for the newest version only when no operation
                            // failed.
                            Main.getJarReader().updateJar(Main.getUpdateParser().getLatestVersion());

                            Platform.runLater(() -> {
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Update completed successfully!\nWould you like to run Open!batoru?", ButtonType.YES, ButtonType.NO);
                                alert.setHeaderText("Success!");
                                alert.showAndWait().ifPresent(result -> {
                                    if (result.getButtonData() == ButtonBar.ButtonData.YES) {
                                        runClient();
                                    } else {
                                        Platform.exit();
                                    }
                                });
                            });
                        } catch (IOException ex) {
                            Platform.runLater(() -> {
                                Main.getUI().getProgressPanel().showErrorMessage("Failed to repackage jar!\n" + ex.getMessage());
                            });
                        }
                    } else {
                        Platform.runLater(() -> {
                            Main.getUI().getProgressPanel().showErrorMessage("Update failed!\nSome operations couldn't complete successfully. Please, try again later.");
                        });
                    }
                    // Stops the poller after this single final check.
                    scheduler.shutdown();
                }
            }, 1, 1, TimeUnit.SECONDS);
        } finally {
            // Shutdown right after scheduling blocks new submissions, while tasks already
            // submitted still run to completion.
            exec.shutdown();
        }
    }

    public void runClient() {
        try {
            ProcessBuilder builder;
            // On Windows the batch file is started through cmd; elsewhere the script runs under
            // nohup so it outlives this process. Both start in the game directory, also when the
            // updater runs in its downloads folder.
            if (System.getProperty("os.name").startsWith("Win")) {
                builder = new ProcessBuilder("cmd.exe", "/c", "start", "LAUNCH.bat");
            } else {
                builder = new ProcessBuilder("nohup", "./launch.sh");
            }
            builder.directory(new File(Main.getGameDirectory())).start();
            // Exits only after the launch process has started. If starting fails, the error is
            // shown and the updater keeps running.
            System.exit(0);
        } catch (IOException ex) {
            Main.getUI().getProgressPanel().showErrorMessage(ex.getMessage());
        }
    }
}
