/*
 * Removes one file named by a "-" index line and reports SUCCESS or FAIL. The file is removed
 * either from the jar through the jar reader or from disk under the game directory. A file already
 * absent on disk still counts as success.
 */
package welterel.update.operations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import welterel.Main;

public class FileDeleteOperation extends UpdateOperation {

    private final String path;
    private final boolean isJarOperation;

    public FileDeleteOperation(String path, boolean isJarOperation) {
        this.path = path;
        this.isJarOperation = isJarOperation;
    }

    @Override
    public void exec() {
        try {
            if (isJarOperation) {
                Main.getJarReader().delete(path);
            } else {
                Path targetPath = Path.of(Main.getGameDirectory()).resolve(path).normalize();

                // Path.startsWith compares whole name elements, so a path such as "x/../../y"
                // normalizes outside the game directory and is refused with FAIL.
                if (!targetPath.startsWith(Main.getGameDirectory())) {
                    System.err.println("Failed to delete file: " + targetPath);
                    setAsCompleted(OperationStatus.FAIL);
                    return;
                }

                Files.deleteIfExists(targetPath);
            }
        } catch (IOException ex) {
            System.err.println("Failed to delete file: " + ex.getMessage());
            setAsCompleted(OperationStatus.FAIL);
            return;
        }
        setAsCompleted(OperationStatus.SUCCESS);
    }

    public String getPath() {
        return path;
    }
}
