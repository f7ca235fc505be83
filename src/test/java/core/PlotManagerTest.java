/*
 * Runs a whole PlotManager against the plotter at CHIA with staging turned on, so finished plots
 * land in a folder under the temporary root. Before each test the user gets 100 credits on the
 * in-memory account server and its earlier reports are cleared; after each test the credit is
 * removed. The manager and its runners work on their own threads, so the tests poll the manager's
 * counters with waitUntil rather than reading them once.
 */
package core;

import static core.PlotRunnerTest.CHIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import accountserver.AccountServer;
import com.google.gson.Gson;
import dto.JobSettings;
import dto.OS_TYPE;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotManagerTest {

    private static final String USER = "manager-tester";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void giveCredit() {
        // Main.isAppLicensedToRun reads this field, so the credit check looks up this user.
        Main.loggedInUser = USER;
        AccountServer.credits.put(USER, 100);
        AccountServer.reportedPlots.remove(USER);
    }

    @After
    public void takeCredit() {
        AccountServer.credits.remove(USER);
    }

    /**
     * Gson parses JSON from a String leniently, which is why the single quotes and unquoted names
     * here are accepted; the temp and staging folders are both under the temporary root.
     */
    private JobSettings stagingJob(String stagingFolder, int parallelPlots, int delay, int iterations) {
        return new Gson().fromJson("{pathToChia: '" + CHIA + "', ssdFolder: '" + tmp.getRoot() + "/temp', useStaging: true,"
                + " stagingConfiguration: {stagingFolder: '" + tmp.getRoot() + "/" + stagingFolder + "'}, numberOfParalelPlots: " + parallelPlots
                + ", delayBetweenPlots: " + delay + ", plotIterations: " + iterations + "}", JobSettings.class);
    }

    @SuppressWarnings("removal")
    private PlotManager manager(JobSettings settings) {
        return new PlotManager(1, OS_TYPE.WINDOWS, settings, new Integer(1));
    }

    /**
     * Polls every 20 ms until the condition holds or the time runs out, then asserts once more, so
     * a timeout fails the test while a condition that turns true at the deadline still passes.
     */
    private static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * File.list() returns null for a folder that does not exist yet, which counts as 0 plots.
     */
    private int plotsIn(String folder) {
        String[] plots = new File(tmp.getRoot(), folder).list();
        return plots == null ? 0 : plots.length;
    }

    @Test
    public void withoutCreditNoPlotStarts() {
        // With the entry gone, hasCredit sees the default of 0 and refuses.
        AccountServer.credits.remove(USER);
        PlotManager manager = manager(stagingJob("staging", 2, -1, 2));
        // run() is called on the test thread, so the assertions below see the manager's state
        // after it returns.
        manager.run();
        assertEquals(0, manager.getStartedPlotsCounter());
        assertEquals(0, manager.getNumberOfRunners());
    }

    @Test
    public void phase1ModeStartsSecondPlotWhenFirstReachesPhase2() throws Exception {
        PlotManager manager = manager(stagingJob("staging", 2, -1, 1));
        manager.start();
        waitUntil(() -> manager.getStartedPlotsCounter() == 1, 5000);
        long firstStarted = System.currentTimeMillis();
        // The delay of -1 makes the test expect the second plot to wait for the first to reach
        // phase 2, checked as a gap of at least 1500 ms.
        waitUntil(() -> manager.getStartedPlotsCounter() == 2, 6000);
        assertTrue(System.currentTimeMillis() - firstStarted >= 1500);
        // The manager thread may end while its runners still run, so the test then waits for the
        // runner count to fall to zero.
        manager.join(10000);
        waitUntil(() -> manager.getNumberOfRunners() == 0, 15000);
        assertEquals(2, plotsIn("staging"));
        // Each finished plot is reported once to the account server under this user.
        assertEquals(2, AccountServer.reportedPlots.get(USER).size());
    }

    @Test
    public void stopAfterFinishLetsRunningPlotEndAndStartsNoMore() throws Exception {
        PlotManager manager = manager(stagingJob("staging", 1, 0, 3));
        manager.start();
        waitUntil(() -> manager.getStartedPlotsCounter() == 1, 5000);
        // With one plot at a time and 3 iterations, stopping after the first start should leave 1
        // plot, and the limit is expected to drop to 1.
        manager.setShouldRunMore(false);
        manager.join(15000);
        waitUntil(() -> manager.getNumberOfRunners() == 0, 15000);
        assertEquals(1, plotsIn("staging"));
        assertEquals(1, manager.getStartedPlotsCounter());
        assertEquals(1, manager.getMaxNumberOfPlots());
    }

    @Test
    public void forceStopStopsRunners() throws Exception {
        PlotManager manager = manager(stagingJob("staging", 2, -1, 1));
        manager.start();
        waitUntil(() -> manager.getStartedPlotsCounter() == 1, 5000);
        // Set while the first plot runs; the test expects no further start and no plot left in
        // staging.
        manager.forceStop = true;
        manager.join(10000);
        waitUntil(() -> manager.getNumberOfRunners() == 0, 3000);
        assertEquals(1, manager.getStartedPlotsCounter());
        assertEquals(0, plotsIn("staging"));
    }

    @Test
    public void updatedSettingsApplyToTheNextPlot() throws Exception {
        PlotManager manager = manager(stagingJob("staging", 2, -1, 1));
        manager.start();
        waitUntil(() -> manager.getStartedPlotsCounter() == 1, 5000);
        // The new settings point staging to "other"; the running first plot keeps "staging" and
        // the second plot goes to "other".
        manager.updateJobSettings(stagingJob("other", 2, -1, 1));
        manager.join(10000);
        waitUntil(() -> manager.getNumberOfRunners() == 0, 15000);
        assertEquals(1, plotsIn("staging"));
        assertEquals(1, plotsIn("other"));
    }
}
