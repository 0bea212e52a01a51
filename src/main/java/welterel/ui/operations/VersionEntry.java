/*
 * An operation row that shows the version string in bold.
 */
package welterel.ui.operations;

public class VersionEntry extends OperationEntry {

    public VersionEntry(String version) {
        super(version);
        getChildren().getFirst().setStyle("-fx-font-weight: bold;");
    }
}
