/*
 * Edits OpenBatoru.jar in place through a zip file system opened on construction, which also reads
 * the client version from the manifest and hands it to Main.setCurrentVersion. read, add and
 * delete work through that file system, so they must come before updateJar. updateJar writes the
 * new version into the manifest and closes the file system so all pending changes reach the jar.
 * It then copies every entry into a temporary jar and moves that over the original.
 */
package welterel.jar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import welterel.Main;

public class JarReader
{
    private final Path jarPath;
    private final FileSystem jarFileSystem;

    private List<String> contentsManifest;

    public JarReader(Path jarPath) throws IOException
    {
        this.jarPath = jarPath;
        // The jar is opened as a zip file system; edits made through it are written to the file
        // when it is closed.
        jarFileSystem = FileSystems.newFileSystem(jarPath);

        try
        {
            readVersion();
        }
        catch (IOException ex)
        {
            // Without a version the reader is not kept, so the jar is closed again.
            jarFileSystem.close();
            throw ex;
        }
    }

    private void readVersion() throws IOException
    {
        contentsManifest = read("META-INF/MANIFEST.MF");

        for (String line : contentsManifest)
        {
            if (line.startsWith("Client-Version:"))
            {
                // Only the first Client-Version line counts, and the value is taken after the
                // prefix and one space, so Client-Version: 1.2 gives 1.2.
                Main.setCurrentVersion(line.substring("Client-Version: ".length()));

                return;
            }
        }

        throw new IOException("OpenBatoru.jar: Unknown client version in MANIFEST.MF");
    }

    public List<String> read(String path) throws IOException
    {
        Path filePath = jarFileSystem.getPath(path);

        if (Files.exists(filePath))
        {
            return Files.readAllLines(filePath);
        }
        else
        {
            // A missing entry is an error rather than an empty list, which lets readVersion fail
            // the constructor when the manifest is absent.
            throw new IOException("OpenBatoru.jar: " + path);
        }
    }

    public void updateJar(String latestVersion) throws IOException
    {
        // Update MANIFEST.MF file
        if (latestVersion != null)
        {
            Path filePath = jarFileSystem.getPath("META-INF/MANIFEST.MF");

            List<String> updatedContentsManifest = contentsManifest
                                                        .stream()
                                                        .map(line -> line.startsWith("Client-Version:") ? line.replace(Main.getCurrentVersion(), latestVersion) : line)
                                                        .toList();

            Files.write(filePath, updatedContentsManifest, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }

        // After this close the file system cannot be used, so later read, add or delete calls on
        // this reader fail.
        jarFileSystem.close();

        Path tempFile = Files.createTempFile("updated", ".jar");

        try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(tempFile));
             JarFile jarFile = new JarFile(jarPath.toFile()))
        {
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();

                InputStream is = jarFile.getInputStream(entry);

                // Each entry is copied under its name alone through a 4 KB buffer, so the new jar
                // keeps the same names and bytes, compressed with the stream's default method.
                jos.putNextEntry(new JarEntry(entry.getName()));

                byte[] buffer = new byte[4096];

                int bytesRead;

                while ((bytesRead = is.read(buffer)) != -1)
                {
                    jos.write(buffer, 0, bytesRead);
                }

                is.close();
                jos.closeEntry();
            }
        }

        // The original is replaced only after the temporary jar is complete, so the old jar stays
        // untouched if copying throws.
        Files.move(tempFile, jarPath, StandardCopyOption.REPLACE_EXISTING);
    }

    public void add(Path source, Path destinationInsideJar) throws IOException
    {
        if (Files.isDirectory(source))
        {
            try (Stream<Path> stream = Files.walk(source))
            {
                // The walk visits a directory before its contents, so directories exist before
                // files are copied into them. A directory is created, or kept with its entries
                // when it is already in the jar.
                stream.forEach(sourcePath ->
                {
                    Path relative = source.relativize(sourcePath);
                    // For the starting directory itself the relative path is empty, so the target
                    // is the destination folder.
                    Path targetPath = jarFileSystem.getPath(destinationInsideJar.toString(), relative.toString());

                    try
                    {
                        if (Files.isDirectory(sourcePath))
                        {
                            Files.createDirectories(targetPath);
                        }
                        else
                        {
                            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    catch (IOException e)
                    {
                        // The lambda cannot throw IOException, so failures leave add as an
                        // unchecked RuntimeException wrapping the cause.
                        throw new RuntimeException(e);
                    }
                });
            }
        }
        else if (Files.isRegularFile(source))
        {
            Path targetPath = jarFileSystem.getPath(destinationInsideJar.toString());

            // A destination with no parent, such as a bare file name, is copied without creating
            // folders.
            if (targetPath.getParent() != null)
            {
                Files.createDirectories(targetPath.getParent());
            }

            Files.copy(source, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void delete(String path) throws IOException
    {
        Files.deleteIfExists(jarFileSystem.getPath(path));
    }
}
