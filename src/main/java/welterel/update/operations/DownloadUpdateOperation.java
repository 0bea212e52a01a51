/*
 * Base for operations that fetch one file from the server's per-version files folder into a temp
 * path, showing progress on a shared bar. exec claims a free progress bar, blocking on a shared
 * lock until one is released, and then downloads. The subclass's completion handler checks and
 * places the file, then calls setAsCompleted. setAsCompleted turns RETRY into a new download until
 * the retry limit is reached; for other statuses it frees the bar and wakes one waiting operation.
 */
package welterel.update.operations;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

import welterel.Main;
import welterel.ui.ProgressPanel;
import welterel.web.HTTPFileDownloader;
import welterel.web.NetConst;

public abstract class DownloadUpdateOperation extends UpdateOperation {

    /**
     * Maps each path to its checksum for all downloads; the parser fills it from "$" lines.
     */
    private static final HashMap<String, String> mapChecksums = new HashMap<>();

    private final String version;
    private final String path;
    private ProgressPanel.LockableProgressBar progressBar;
    /**
     * A single monitor shared by every download operation, used both to wait for a free progress
     * bar and to signal that one was freed.
     */
    private static final Object lock = new Object();
    /**
     * Counts the RETRY reports of this operation alone.
     */
    private int retries;

    public DownloadUpdateOperation(String version, String path) {
        this.version = version;
        this.path = path;
    }

    @Override
    public void exec() {
        progressBar = Main.getUI().getProgressPanel().getNextFreeProgressBar();
        if (progressBar == null) {
            synchronized (lock) {
                try {
                    // Looked at again under the lock, so a bar freed since the first look is not
                    // waited for in vain.
                    if (Main.getUI().getProgressPanel().getNextFreeProgressBar() == null) {
                        lock.wait();
                    }
                } catch (InterruptedException ex) {
                    System.err.println(ex.getMessage());
                }
            }
            // After waking, the whole claim starts over, because another operation may have taken
            // the freed bar first.
            exec();
            return;
        }
        // Locked so no other operation takes this bar until setAsCompleted unlocks it.
        progressBar.setLocked(true);
        execDownload();
    }

    private void execDownload() {
        // A temp path that normalizes to somewhere outside <game>/downloads/temp is refused, and
        // the operation fails before any download starts.
        Path temporaryBase = Path.of(Main.getGameDirectory(), "downloads", "temp").normalize();
        if (!getTemporaryPath().normalize().startsWith(temporaryBase)) {
            System.err.println("Failed to download file: " + getPath());
            setAsCompleted(OperationStatus.FAIL);
            return;
        }

        Platform.runLater(() -> progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS));
        HTTPFileDownloader downloader = new HTTPFileDownloader((downloadedSize, fileSize) -> Platform.runLater(() -> {
            // With 512 of 2048 bytes downloaded, percent is 25.0, the bar is set to 0.25 and the
            // row shows [25.00%].
            double percent = 100d * downloadedSize / fileSize;
            progressBar.setProgress(percent / 100d);
            updateEntryProgress(percent, downloadedSize, fileSize);
        }));

        // The subclass handler runs when the downloader reports completion, and it decides the
        // final status.
        downloader.setOnDownloadCompleted(getOnDownloadCompletedHandler());
        try {
            downloader.download(NetConst.SV_HOST_URL + "/game/downloads/updates/" + version + "/files/" + getPath(), getTemporaryPath());
        } catch (IOException | InterruptedException ex) {
            System.err.println("Failed to download file: " + ex.getMessage());
            setAsCompleted(OperationStatus.FAIL);
        }
    }

    @Override
    public void setAsCompleted(OperationStatus status) {
        // RETRY reports 1 through 4 start another download on the same bar; the fifth RETRY is
        // turned into FAIL.
        if (status == OperationStatus.RETRY) {
            // Retry up to 4 times
            if (++retries < 5) {
                // Passing RETRY to the base class marks the row as retrying without counting down
                // the latch, and the bar stays locked for the next attempt.
                super.setAsCompleted(status);
                execDownload();
                return;
            } else {
                status = OperationStatus.FAIL;
            }
        }

        // Only final statuses advance the overall progress and free the bar.
        super.setAsCompleted(status);
        Platform.runLater(() -> Main.getUI().getProgressPanel().incrementOverallProgress());

        if (progressBar != null) {
            progressBar.setLocked(false);
            // Wake an operation waiting for a free bar
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    protected abstract Runnable getOnDownloadCompletedHandler();

    protected abstract Path getTemporaryPath();

    public String getPath() {
        return path;
    }

    public static void addChecksum(String path, String checksum) {
        mapChecksums.put(path, checksum);
    }

    public static String getChecksum(String path) {
        return mapChecksums.get(path);
    }
}
