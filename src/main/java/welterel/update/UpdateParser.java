/*
 * Fetches the update index for a version from the server and follows the chain of "U <next>" links
 * to the newest version. Each index line becomes an update operation with a row in the operation
 * list. Downloads go into one list and every other operation into a second list, and the processor
 * reads both lists. Because later versions are parsed later, they override earlier versions per
 * path through addOperation. Checksums go into the static map in DownloadUpdateOperation, and the
 * last version in the chain sets the header text and the update button state.
 */
package welterel.update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welterel.Main;
import welterel.ui.operations.VersionEntry;
import welterel.update.operations.CardDownloadOperation;
import welterel.update.operations.DownloadUpdateOperation;
import welterel.update.operations.FileDeleteOperation;
import welterel.update.operations.FileDownloadOperation;
import welterel.update.operations.SpecialForceRecompileOperation;
import welterel.update.operations.SpecialUpdateOperation;
import welterel.update.operations.UpdateOperation;
import welterel.web.HTTPReader;
import welterel.web.NetConst;

public class UpdateParser {

    /**
     * Holds downloads of distinct paths, each path at most once; an operation from a later version
     * replaces an earlier one for the same path.
     */
    private final List<DownloadUpdateOperation> downloadOperations = new ArrayList<>();
    private final List<UpdateOperation> miscOperations = new ArrayList<>();
    /**
     * The last version processed, which is the end of the chain; it stays null until
     * gatherUpdateInformation reaches a version it lists.
     */
    private String latestVersion;

    public void gatherUpdateInformation(String version) throws IOException, InterruptedException {
        List<String> content = HTTPReader.readURL(NetConst.SV_HOST_URL + "/game/downloads/updates/" + version + "/index.html");
        // An empty reply, or one whose first line starts with '<', is treated as a failed fetch
        // rather than as an index.
        if (content.isEmpty() || content.getFirst().startsWith("<")) {
            throw new IOException("Failed to gather update data for: " + version + "\nPlease, try again later.");
        }

        int start = 0;
        String nextUpdateVersion = null;
        // A first line such as "U 1.3" links to a newer version. This version's own lines then
        // start at index 1, and 1.3 is parsed after them.
        if (content.getFirst().startsWith("U ")) {
            nextUpdateVersion = content.getFirst().substring("U ".length());
            // For the installed version, its entries are skipped entirely and parsing moves
            // straight to the next version, so nothing from the installed version is listed.
            if (version.equals(Main.getCurrentVersion())) {
                gatherUpdateInformation(nextUpdateVersion);
                return;
            }
            start = 1;
        } else if (version.equals(Main.getCurrentVersion())) {
            if (!Main.isAutoUpdate()) {
                Main.getUI().getProgressPanel().getUpdateButton().setText("Repair");
            }
            Main.getUI().getProgressPanel().getUpdateButton().setDisable(Main.isAutoUpdate());
            Main.getUI().updateHeaderText("Client is up to date!");
        } else {
            Main.getUI().getProgressPanel().getUpdateButton().setDisable(false);
            Main.getUI().updateHeaderText("New updates available:");
        }
        // Each version reaching this point gets a bold heading and overwrites latestVersion, so
        // after the recursion latestVersion holds the last version of the chain.
        Main.getUI().getOperationList().addOperation(new VersionEntry(version));
        latestVersion = version;

        System.out.println("Found: " + latestVersion);

        loop:
        for (int i = start; i < content.size(); ++i) {
            final String line = content.get(i);
            if (line.isEmpty()) {
                continue;
            }

            // Limit -1 keeps trailing empty strings, so the last element is the word after the
            // final space, which may be empty.
            final String[] data = line.split(" ", -1);
            // The last word doubles as a flag: "j" sends the operation to the jar, "x" skips the
            // line on Windows and "w" skips it elsewhere. Any other last word, such as a plain
            // path, leaves the line unflagged.
            final String specialFlag = data[data.length - 1];
            boolean isJarOperation = false;
            switch (specialFlag) {
                case "j":
                    isJarOperation = true;
                    break;
                case "x":
                    if (Main.isRunningWindows()) {
                        continue loop;
                    }
                    break;
                case "w":
                    if (!Main.isRunningWindows()) {
                        continue loop;
                    }
                    break;
            }

            try {
                switch (data[0]) {
                    case "+":
                        addOperation(line, new FileDownloadOperation(version, data[1], isJarOperation));
                        break;
                    case "-":
                        addOperation(line, new FileDeleteOperation(data[1], isJarOperation));
                        break;
                    case "C":
                        addOperation(line, new CardDownloadOperation(version, data[1]));
                        break;
                    case "$":
                        // A "$ <path> <hash>" line only records a checksum, which is read when a
                        // download of that path finishes. A later line for the same path replaces
                        // the earlier hash.
                        DownloadUpdateOperation.addChecksum(data[1], data[2]);
                        break;
                    case "!":
                        if (data[1].equals("FORCE_RECOMPILE")) {
                            addOperation(line, new SpecialForceRecompileOperation());
                        } else {
                            System.err.println("Warning: Unknown special command \"" + data[1] + "\"");
                        }
                        break;
                    default:
                        System.err.println("Warning: Unknown token \"" + data[0] + "\"");
                        break;
                }
            } catch (IndexOutOfBoundsException ex) {
                // A line with too few words, such as "+" alone, fails on data[1]; it is reported
                // as malformed and ends the whole gather.
                throw new IOException("Malformed update data for: " + version + "\nLine: " + line + "\nPlease, try again later.");
            }
        }

        // Recursing after this version's lines means newer versions' operations are added later
        // and take precedence in addOperation.
        if (nextUpdateVersion != null) {
            gatherUpdateInformation(nextUpdateVersion);
        }
    }

    /**
     * Adds the new row first, so a replacement appears at the end of the list while the replaced
     * operation's row is removed.
     */
    private void addOperation(String textString, UpdateOperation operation) {

        operation.addUIOperation(textString);

        // A download supersedes any earlier download or delete of the same path. For example, "-
        // a.txt" in 1.1 followed by "+ a.txt" in 1.2 leaves only the download. Card paths carry
        // ".java" here, so only a "- x.java" line matches "C x".
        if (operation instanceof DownloadUpdateOperation downloadOperation) {
            // Delete existing entries with the same path
            downloadOperations.removeIf(oldOperation -> {
                boolean shouldRemove = downloadOperation.getPath().equals(oldOperation.getPath());
                if (shouldRemove) {
                    oldOperation.removeUIOperation();
                }
                return shouldRemove;
            });
            miscOperations.removeIf(oldOperation -> {
                boolean shouldRemove = oldOperation instanceof FileDeleteOperation deleteOperation && downloadOperation.getPath().equals(deleteOperation.getPath());
                if (shouldRemove) {
                    oldOperation.removeUIOperation();
                }
                return shouldRemove;
            });
            downloadOperations.add(downloadOperation);
        } else {
            // Only the last special operation of each class is kept, and only its entry listed.
            if (operation instanceof SpecialUpdateOperation) {
                miscOperations.removeIf(oldOperation -> {
                    boolean shouldRemove = oldOperation.getClass().equals(operation.getClass());
                    if (shouldRemove) {
                        oldOperation.removeUIOperation();
                    }
                    return shouldRemove;
                });
            }
            // Operations that are not special, such as deletes, accumulate here without any
            // deduplication.
            miscOperations.add(operation);
        }
    }

    public List<DownloadUpdateOperation> getDownloadOperations() {
        return downloadOperations;
    }

    public List<UpdateOperation> getMiscOperations() {
        return miscOperations;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
