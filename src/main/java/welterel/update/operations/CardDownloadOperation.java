/*
 * Downloads one card source file into the temp area and checks it against its recorded checksum.
 * It then moves the file into the game's cards folder and deletes the compiled class files for
 * that card. A checksum mismatch deletes the temp file and asks for a retry through
 * setAsCompleted.
 */
package welterel.update.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import welterel.Main;

public class CardDownloadOperation extends DownloadUpdateOperation {

    public CardDownloadOperation(String version, String path) {
        // The stored path gets ".java", so the checksum line for a card must name the .java path.
        super(version, path + ".java");
    }

    @Override
    public Runnable getOnDownloadCompletedHandler() {
        return () -> {
            try {
                String checksum = getChecksum(getPath());
                if (checksum != null) {
                    String hash = UtilHash.generateFileHash(getTemporaryPath());
                    if (!checksum.equals(hash)) {
                        System.err.println("Warning: Checksum mismatch for file: " + getPath() + " | Expected: " + checksum + " | Actual: " + hash);
                        Files.deleteIfExists(getTemporaryPath());
                        setAsCompleted(OperationStatus.RETRY);
                        return;
                    }
                }

                // Removing "downloads/temp/" from the normalized path maps
                // <game>/downloads/temp/cards/a/B.java to <game>/cards/a/B.java.
                Path targetPath = Path.of(getTemporaryPath().toString().replace("downloads" + File.separatorChar + "temp" + File.separatorChar, ""));

                Files.move(getTemporaryPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);

                // For card a/B these are the a/B.class and a/B$IndexedInstance.class files under
                // the compiled cards folder; files that are missing are ignored.
                Path targetPathCompiled = Path.of(Main.getGameDirectory() + "cards/compiled/open/batoru/data/cards/" + getPath().replace(".java", ".class"));
                Path targetPathCompiledInner = Path.of(Main.getGameDirectory() + "cards/compiled/open/batoru/data/cards/" + getPath().replace(".java", "$IndexedInstance.class"));

                Files.deleteIfExists(targetPathCompiled);
                Files.deleteIfExists(targetPathCompiledInner);

            } catch (IOException ex) {
                System.err.println(ex.getMessage());
                setAsCompleted(OperationStatus.FAIL);
                return;
            }
            setAsCompleted(OperationStatus.SUCCESS);
        };
    }

    @Override
    public Path getTemporaryPath() {
        // The game directory is joined by plain concatenation, so it is expected to end with a
        // separator.
        return Paths.get(Main.getGameDirectory() + "downloads/temp/cards/" + getPath()).normalize();
    }
}
