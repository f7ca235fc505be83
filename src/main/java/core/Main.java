/*
 * Reads one job's settings from the JSON file named by the first argument, builds a single
 * PlotManager for it and starts that manager's thread from the main thread, while the window is
 * built on the Swing event thread. The window's three buttons act on that one shared manager: stop
 * after finish, force stop, and reload settings from the same file. A one-second Swing timer
 * copies the manager's counters into the label. The user name is stored before the manager starts,
 * so isAppLicensedToRun and the report of finished plots can read it from other threads.
 */
package core;

import UI.MainFrame;
import accountserver.AccountServer;
import com.google.gson.Gson;
import dto.JobSettings;
import dto.OS_TYPE;
import dto.Plot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Starts the program: reads one job's settings, opens the main window and starts the job.
 */
public class Main {

    private static final String TAG = "Main";

    /**
     * The account whose plotting credit is used: the system account that runs the program.
     */
    static String loggedInUser;

    /**
     * Silences the warning for the Integer(int) constructor, which is deprecated for removal.
     */
    @SuppressWarnings("removal")
    public static void main(String[] args) throws IOException {
        // With no argument this throws ArrayIndexOutOfBoundsException before any window or thread
        // starts.
        String settingsFile = args[0];
        JobSettings settings = readSettings(settingsFile);
        // Set before manager.start(), so by the thread-start rule the manager's thread sees this
        // value.
        loggedInUser = System.getProperty("user.name");
        // Any os.name that does not begin with "Windows", such as a macOS name, is treated as
        // LINUX.
        OS_TYPE osType = System.getProperty("os.name").startsWith("Windows") ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
        PlotManager manager = new PlotManager(1, osType, settings, new Integer(1));
        // invokeLater returns at once, so manager.start() below can run before the window is
        // visible.
        SwingUtilities.invokeLater(() -> {
            MainFrame frame = new MainFrame();
            frame.stopAfterFinishButton.addActionListener(e -> manager.setShouldRunMore(false));
            frame.forceStopButton.addActionListener(e -> manager.forceStop = true);
            // If reading or parsing fails, updateJobSettings is never called and the manager keeps
            // its current settings; a Gson syntax error is unchecked but is still caught here as
            // Exception.
            frame.reloadSettingsButton.addActionListener(e -> {
                try {
                    manager.updateJobSettings(readSettings(settingsFile));
                } catch (Exception ex) {
                    MainFrame.displayError("Reload settings", "Could not read " + settingsFile + ": " + ex.getMessage());
                }
            });
            // javax.swing.Timer fires on the event thread, so the label may be set here; the timer
            // is never stopped and repeats until the program exits.
            new Timer(1000, e -> frame.progressLabel.setText("Plots started: " + manager.getStartedPlotsCounter() + " of " + manager.getMaxNumberOfPlots()
                    + ", running: " + manager.getNumberOfRunners() + " of " + manager.getNumberOfParalelPlots())).start();
            frame.setVisible(true);
        });
        manager.start();
    }

    /**
     * Reads the whole file as UTF-8 and lets Gson fill a JobSettings; fields missing from the JSON
     * keep their initial values, as MainTest checks.
     */
    static JobSettings readSettings(String file) throws IOException {
        return new Gson().fromJson(Files.readString(Paths.get(file)), JobSettings.class);
    }

    /**
     * True only while the account server reports more than zero credit for loggedInUser.
     */
    static boolean isAppLicensedToRun() {
        return AccountServer.hasCredit(loggedInUser);
    }

    /**
     * Logs first, then reports; the account server takes one credit from the user for the plot.
     */
    static void reportPlotFinished(Plot plot, String user) {
        Logger.logIt(TAG, "Plot finished for " + user + ": " + plot);
        AccountServer.plotFinished(plot, user);
    }
}
