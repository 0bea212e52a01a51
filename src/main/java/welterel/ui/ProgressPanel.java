/*
 * Builds the right-hand panel: an Update button that starts disabled, four progress bars that
 * workers borrow one at a time, an overall bar with a done / total label, and red alert text.
 * Workers take the first unlocked bar from getNextFreeProgressBar and mark it locked. Each
 * finished operation advances the overall count through incrementOverallProgress, which needs
 * updateOverallProgress to set the total first.
 */
package welterel.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import welterel.Main;

public class ProgressPanel extends VBox
{
    private final Button buttonUpdate;
    private final List<LockableProgressBar> bars;
    private final ProgressBar overallProgressBar;
    private final Text textOverallProgress;
    private int completedOperations;
    private int totalOperations;
    private Text textAlert;

    public ProgressPanel()
    {
        // Layout
        setPadding(new Insets(5));
        setSpacing(10);

        buttonUpdate = new Button("Update");
        buttonUpdate.setDisable(true);
        buttonUpdate.prefWidthProperty().bind(widthProperty());
        getChildren().add(buttonUpdate);

        bars = new ArrayList<>();
        // The number of bars caps how many can be handed out at once; a request while all four are
        // locked gets null.
        for (int i = 0; i < 4; i++)
        {
            LockableProgressBar bar = new LockableProgressBar();
            bar.prefWidthProperty().bind(widthProperty());

            bars.add(bar);
            getChildren().add(bar);
        }

        StackPane panelOverallProgress = new StackPane();
        textOverallProgress = new Text("0 / 0");
        textOverallProgress.setFont(Font.font("sans-serif", FontWeight.BOLD, 20));
        overallProgressBar = new ProgressBar(0);
        overallProgressBar.setMinHeight(40);
        overallProgressBar.setStyle("-fx-accent: limegreen;");
        overallProgressBar.prefWidthProperty().bind(widthProperty());
        panelOverallProgress.getChildren().addAll(overallProgressBar, textOverallProgress);
        VBox.setMargin(panelOverallProgress, new Insets(5, 0, 0, 0));
        getChildren().add(panelOverallProgress);

        // Error alert message
        textAlert = new Text();
        textAlert.setFill(Color.RED);
        textAlert.setWrappingWidth(250);
        getChildren().add(textAlert);
    }

    public void showErrorMessage(String message)
    {
        // Besides showing the message, the button is disabled and the header changed, so the panel
        // shows that the run has stopped.
        textAlert.setText("\u26a0 " + message);
        buttonUpdate.setDisable(true);

        Main.getUI().updateHeaderText("Update failed.");
    }

    public void updateOverallProgress(int numCompleted, int numTotal)
    {
        textOverallProgress.setText(numCompleted + " / " + numTotal);

        // The counter restarts at zero whatever numCompleted is; that argument only affects the
        // label shown now.
        completedOperations = 0;
        totalOperations = numTotal;
    }

    public void incrementOverallProgress()
    {
        textOverallProgress.setText((++completedOperations) + " / " + totalOperations);
        // The bar fills by the done fraction, for example 3 of 12 operations gives 0.25.
        overallProgressBar.setProgress(((double) completedOperations)/ totalOperations);
    }

    public Button getUpdateButton()
    {
        return buttonUpdate;
    }

    public void prepareProgressBars()
    {
        // All bars show a busy animation until they are used or stopped.
        bars.forEach(bar -> bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS));
    }

    public void stopProgressBars()
    {
        // Zero clears both the busy animation and any partial fill.
        bars.forEach(bar -> bar.setProgress(0));
    }

    public synchronized LockableProgressBar getNextFreeProgressBar()
    {
        // Bars are searched in layout order, so the topmost unlocked bar is returned; the caller
        // is the one that locks it.
        return bars.stream()
                    .filter(e -> !e.isLocked())
                    .findFirst()
                    .orElse(null);
    }

    public static class LockableProgressBar extends ProgressBar
    {
        /**
         * The flag is bookkeeping only and does not change how the bar looks.
         */
        private boolean isLocked;

        public LockableProgressBar()
        {
            super(0);
        }

        public void setLocked(boolean set)
        {
            isLocked = set;
        }

        public boolean isLocked()
        {
            return isLocked;
        }
    }
}
