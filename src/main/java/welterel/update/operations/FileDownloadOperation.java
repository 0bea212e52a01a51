/*
 * Downloads one file named by a "+" index line into downloads/temp and checks it against its
 * recorded checksum. It then either adds the file to the jar or moves it to the same relative path
 * under the game directory. A checksum mismatch deletes the temp file and reports RETRY, while IO
 * errors report FAIL.
 */
package welterel.update.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import welterel.Main;

public class FileDownloadOperation extends DownloadUpdateOperation {

    private final boolean isJarOperation;

    public FileDownloadOperation(String version, String path, boolean isJarOperation) {
        super(version, path);
        this.isJarOperation = isJarOperation;
    }

    @Override
    public Runnable getOnDownloadCompletedHandler() {
        return () -> {
            try {
                // If no checksum was recorded for this path, the file is accepted without a check.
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

                if (isJarOperation) {
                    // For jar files, the entry name is the index path itself, and the temp copy is
                    // removed afterward.
                    Main.getJarReader().add(getTemporaryPath(), Path.of(getPath()));
                    Files.deleteIfExists(getTemporaryPath());
                } else {
                    // <game>/downloads/temp/lib/a.jar becomes <game>/lib/a.jar. Parent folders are
                    // created first because the target folder may not exist yet.
                    Path targetPath = Path.of(getTemporaryPath().toString().replace("downloads" + File.separatorChar + "temp" + File.separatorChar, ""));
                    Files.createDirectories(targetPath.getParent());
                    Files.move(getTemporaryPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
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
        return Paths.get(Main.getGameDirectory() + "downloads/temp/" + getPath()).normalize();
    }
}
