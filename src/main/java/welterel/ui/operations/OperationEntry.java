/*
 * A single row in the operation list: a text line whose color follows the operation's state.
 * During a download its label can also show byte counts and a percentage.
 */
package welterel.ui.operations;

import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class OperationEntry extends HBox {

    private final Text text;
    /**
     * Kept so each progress update rebuilds the label from the base text instead of appending to
     * the previous label.
     */
    private final String originalText;

    public OperationEntry(String textString) {
        setSpacing(10);
        text = new Text(textString);
        getChildren().add(text);

        originalText = text.getText();
    }

    public void updateProgress(double percent, long downloadedSize, long fileSize) {
        text.setText(originalText + " (" + formatBytes(downloadedSize) + "/" + formatBytes(fileSize) + ") [" + String.format("%.2f", percent) + "%]");
    }

    public void markAsWorking() {
        text.setFill(Color.GREY);
    }

    public void markAsCompleted() {
        text.setFill(Color.GREEN);
    }

    public void markAsFailed() {
        text.setFill(Color.RED);
    }

    public void markAsRetrying() {
        text.setFill(Color.ORANGE);
    }

    /**
     * Uses binary units: 1023 gives "1023 B", 1536 gives "1.50 kB" and 3145728 gives "3.00 MB". MB
     * is the largest unit shown, and the decimal mark follows the default locale of String.format.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }

        if (bytes < 1024 * 1024) {
            return String.format("%.2f kB", bytes / 1024.0);
        }

        return String.format("%.2f MB", bytes / (1024.0 * 1024));
    }
}
