/*
 * A scrolling list with a white background that holds operation rows in the order they are added.
 * Rows can be added and removed, and the list can scroll so that a given row comes into view.
 */
package welterel.ui.operations;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class OperationList extends ScrollPane {

    private final VBox content = new VBox();

    public OperationList() {
        setContent(content);
        content.setPadding(new Insets(2));
        content.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        setFitToWidth(true);
        setFitToHeight(true);
    }

    public void addOperation(OperationEntry entry) {
        content.getChildren().add(entry);
    }

    public void removeOperation(OperationEntry entry) {
        content.getChildren().remove(entry);
    }

    public void scrollTo(OperationEntry entry) {
        if (!content.getChildren().contains(entry)) {
            return;
        }

        // Forces a layout pass so the row's position and the content height include rows added
        // since the last pulse.
        layout();

        // This is the row's top offset over the scrollable range. A row at 300 in content 1000
        // high, with a viewport 400 high, gives 300 / 600 = 0.5 on the default vvalue range of 0
        // to 1.
        double vvalue = entry.getLayoutY() / (content.getHeight() - getViewportBounds().getHeight());

        // Clamp the value between 0 and 1
        setVvalue(Math.max(0, Math.min(vvalue, 1)));
    }
}
