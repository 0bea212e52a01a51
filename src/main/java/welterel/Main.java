/*
 * Starts the JavaFX updater window and drives one update run. main records the -auto flag and
 * whether the OS is Windows, then launch calls start. start locates the game folder, opens
 * OpenBatoru.jar through JarReader, gathers update information for the version that reader found,
 * and wires the Update button to an UpdateProcessor. The static fields are shared with other
 * classes through the static getters, so they hold meaningful values only after start has run that
 * far.
 */
package welterel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

import welterel.jar.JarReader;
import welterel.ui.UI;
import welterel.update.UpdateParser;
import welterel.update.UpdateProcessor;

public class Main extends Application
{
    /**
     * Created when the class loads, before start runs, so setCurrentVersion can already update its
     * version text while the jar is being opened.
     */
    private static final UI ui = new UI();
    private static JarReader jarReader;
    private static UpdateParser updateParser;
    private static String currentVersion;
    private static String gameDirectory;

    private static boolean isAutoUpdate;
    private static boolean isRunningWindows;

    @Override
    public void start(Stage primaryStage)
    {
        // An updater started inside the "downloads" folder targets the game folder above it;
        // folders of that name further up stay. The trailing separator lets file names be
        // appended directly, as on the next use.
        Path workingDirectory = Paths.get("").toAbsolutePath();
        gameDirectory = (workingDirectory.endsWith("downloads") ? workingDirectory.getParent() : workingDirectory).toString() + File.separatorChar;

        // Initialize JavaFX window
        Scene scene = new Scene(ui.getRoot(), 700, 300);
        primaryStage.setTitle("Open!batoru Update Service");
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.show();

        try
        {
            // Constructing the reader reads the jar manifest and calls setCurrentVersion, which
            // fills currentVersion before it is passed to the parser below. If the jar is missing
            // or has no version, the error is shown and nothing further is set up.
            jarReader = new JarReader(Paths.get(gameDirectory + "OpenBatoru.jar"));
        }
        catch (IOException ex)
        {
            ui.getProgressPanel().showErrorMessage("File not found!\n" + ex.getMessage());
            return;
        }

        // Gather version information
        updateParser = new UpdateParser();

        try
        {
            System.out.println("Gathering update information...");
            updateParser.gatherUpdateInformation(currentVersion);
        }
        catch (IOException | InterruptedException ex)
        {
            ui.getProgressPanel().showErrorMessage(ex.getMessage());
            return;
        }

        // Show the number of pending download operations
        ui.getProgressPanel().updateOverallProgress(0, updateParser.getDownloadOperations().size());

        ui.getProgressPanel().getUpdateButton().setOnAction(event ->
        {
            // Disabling first means a second click cannot start another processor for the same
            // run.
            ui.getProgressPanel().getUpdateButton().setDisable(true);

            ui.getProgressPanel().prepareProgressBars();

            UpdateProcessor processor = new UpdateProcessor(updateParser);
            processor.start();
        });

        // If auto-update is enabled, start updates
        if (isAutoUpdate)
        {
            // Push the button if it is enabled, otherwise just run the client
            if (!ui.getProgressPanel().getUpdateButton().isDisabled())
            {
                // fire runs the handler registered above, so auto mode follows the same path as a
                // manual click.
                ui.getProgressPanel().getUpdateButton().fire();
            }
            else
            {
                UpdateProcessor processor = new UpdateProcessor(updateParser);
                processor.runClient();
            }
        }
    }

    public static boolean isAutoUpdate()
    {
        return isAutoUpdate;
    }

    public static boolean isRunningWindows()
    {
        return isRunningWindows;
    }

    public static void setCurrentVersion(String version)
    {
        currentVersion = version;

        ui.updateVersionText(version);
    }

    public static String getCurrentVersion()
    {
        return currentVersion;
    }

    public static UI getUI()
    {
        return ui;
    }

    public static JarReader getJarReader()
    {
        return jarReader;
    }

    public static UpdateParser getUpdateParser()
    {
        return updateParser;
    }

    public static String getGameDirectory()
    {
        return gameDirectory;
    }

    public static void main(String[] args)
    {
        // Only the first argument is checked, and only the exact text -auto turns auto-update on.
        if (args.length > 0 && args[0].equals("-auto"))
        {
            isAutoUpdate = true;
        }

        isRunningWindows = System.getProperty("os.name").startsWith("Win");

        // The flags are set before launch, so start already sees them.
        launch(args);
    }
}
