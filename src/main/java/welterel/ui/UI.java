/*
 * Lays out the whole window in a BorderPane: a header with status text on the left and the
 * bracketed version on the right, the operation list on the left and the progress panel in the
 * centre. Main uses the root as its scene and reaches the parts through the getters.
 */
package welterel.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import welterel.ui.operations.OperationList;

public class UI
{
    private final BorderPane root;

    private final Text textHeader;
    private final Text textVersion;

    private final OperationList opList;
    private final ProgressPanel progressPanel;

    public UI()
    {
        root = new BorderPane();
        root.setPadding(new Insets(10));

        textHeader = new Text();
        textVersion = new Text();

        StackPane header = new StackPane();
        // Both texts are created above because these update calls only set their content.
        updateHeaderText("Gathering update information...");
        textHeader.setFont(Font.font("Verdana", FontWeight.BOLD, 16));
        updateVersionText("?");
        textVersion.setFont(textHeader.getFont());
        textVersion.setFill(Color.GREY);
        header.getChildren().addAll(textHeader, textVersion);
        StackPane.setAlignment(textHeader, Pos.CENTER_LEFT);
        StackPane.setAlignment(textVersion, Pos.CENTER_RIGHT);
        root.setTop(header);

        opList = new OperationList();
        progressPanel = new ProgressPanel();

        root.setLeft(opList);
        root.setCenter(progressPanel);

        // 420 plus 260, plus 10 padding on each side, makes 700, the scene width Main uses.
        opList.setPrefWidth(420);
        progressPanel.setPrefWidth(260);

        BorderPane.setMargin(opList, new Insets(10, 0, 0, 0));
        BorderPane.setMargin(progressPanel, new Insets(10, 0, 0, 0));
    }

    public void updateHeaderText(String text)
    {
        textHeader.setText(text);
    }

    public void updateVersionText(String version)
    {
        // Shows [?] until the jar's version is known.
        textVersion.setText("[" + version + "]");
    }

    public OperationList getOperationList()
    {
        return opList;
    }

    public ProgressPanel getProgressPanel()
    {
        return progressPanel;
    }

    public BorderPane getRoot()
    {
        return root;
    }
}
