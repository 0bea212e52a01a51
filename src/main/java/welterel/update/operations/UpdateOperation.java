/*
 * Base for one update step: a subclass does its work in exec and reports a status through
 * setAsCompleted. setAsCompleted passes that status on the JavaFX thread to the handler that run
 * installs. The handler colors the row, and for SUCCESS or FAIL it also scrolls to the row and
 * counts down the caller's latch. The row must exist, created through addUIOperation, before run
 * or any other UI method is called.
 */
package welterel.update.operations;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import welterel.Main;
import welterel.ui.operations.OperationEntry;

public abstract class UpdateOperation {

    public enum OperationStatus {
        SUCCESS,
        RETRY,
        FAIL;
    }

    @FunctionalInterface
    public interface OnOperationCompletedHandler {
        void handle(OperationStatus status);
    }

    private OperationEntry entry;
    /**
     * Set only by failUIOperation, on the FX thread, and never reset.
     */
    private boolean hasFailed;
    private OnOperationCompletedHandler handler;

    public abstract void exec();

    public void setOnOperationCompleted(OnOperationCompletedHandler handler) {
        this.handler = handler;
    }

    public void setAsCompleted(OperationStatus status) {
        // Without a handler, which is installed only by run, the reported status is dropped.
        if (handler != null) {
            Platform.runLater(() -> handler.handle(status));
        }
    }

    public void addUIOperation(String textString) {
        entry = new OperationEntry(textString);
        Main.getUI().getOperationList().addOperation(entry);
    }

    public void removeUIOperation() {
        Main.getUI().getOperationList().removeOperation(entry);
    }

    public void startUIOperation() {
        entry.markAsWorking();
    }

    public void completeUIOperation() {
        entry.markAsCompleted();
    }

    public void failUIOperation() {
        entry.markAsFailed();
        hasFailed = true;
    }

    public void retryUIOperation() {
        entry.markAsRetrying();
    }

    public boolean hasFailed() {
        return hasFailed;
    }

    public void updateEntryProgress(double percent, long downloadedSize, long fileSize) {
        entry.updateProgress(percent, downloadedSize, fileSize);
    }

    public void run(CountDownLatch latch) {
        Platform.runLater(this::startUIOperation);
        // Installed before exec, so a status that exec reports synchronously is still handled.
        setOnOperationCompleted(status -> {
            if (status == OperationStatus.SUCCESS) {
                completeUIOperation();
            } else if (status == OperationStatus.FAIL) {
                failUIOperation();
            } else {
                retryUIOperation();
            }

            // RETRY is not final: the row turns orange, but the latch keeps waiting for a later
            // status.
            if (status != OperationStatus.RETRY) {
                Main.getUI().getOperationList().scrollTo(entry);
                if (latch != null) {
                    latch.countDown();
                }
            }
        });
        exec();
    }
}
