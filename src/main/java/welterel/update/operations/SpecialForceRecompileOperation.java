/*
 * Deletes every .class file at any depth beneath the compiled cards folder, leaving other files
 * and the folders themselves in place. As a special operation, the parser keeps only the last one
 * listed across all versions.
 */
package welterel.update.operations;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import welterel.Main;

public class SpecialForceRecompileOperation extends UpdateOperation implements SpecialUpdateOperation {

    @Override
    public void exec() {
        try {
            final Path targetPathCompiled = Path.of(Main.getGameDirectory() + "cards/compiled/open/batoru/data/cards/");

            Files.walkFileTree(targetPathCompiled, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Files that do not end in .class are left where they are.
                    if (file.toString().endsWith(".class")) {
                        Files.delete(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });

        } catch (NoSuchFileException ex) {
            // Without compiled cards there is nothing to clear.
        } catch (IOException ex) {
            // A failure partway through leaves the files already deleted gone and reports FAIL.
            System.err.println("Failed to clear compiled cards: " + ex.getMessage());
            setAsCompleted(OperationStatus.FAIL);
            return;
        }
        setAsCompleted(OperationStatus.SUCCESS);
    }
}
