/*
 * Runs one PlotRunner thread at a time against the plotter at CHIA, resolved to an absolute path
 * from the working directory. It checks the plot file left in the final folder, the log written to
 * plot.txt, the plot reported to the account server, and that the runner's final folder claim is
 * gone once it ends. Every runner is built through one helper with the same fixed arguments,
 * varying only the operating system, plotter path, temp and final folders, plot size and bucket
 * count. Other cases cover clearing the temp folder, and stopping before and during plotting.
 */
package core;

import static core.FinalFolderSelectorTest.disk;
import static core.FinalFolderSelectorTest.disks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import accountserver.AccountServer;
import dto.FILL_TYPE;
import dto.OS_TYPE;
import dto.Plot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotRunnerTest {

    static final String CHIA = new File("stubs/chia").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlotRunner runner(OS_TYPE osType, String finalDir, int size, int buckets) {
        return runner(osType, CHIA, tmp.getRoot() + "/temp", finalDir, size, buckets);
    }

    private PlotRunner runner(OS_TYPE osType, String chia, String tempDir, String finalDir, int size, int buckets) {
        return new PlotRunner(11, osType, 7, 1, 1, chia, "", "", "", tempDir, null, finalDir,
                size, 2, 3390, tmp.getRoot() + "/plot.txt", true, null, 3, false, false, buckets);
    }

    private Plot runToEnd(OS_TYPE osType, String user, String finalDir, int size, int buckets) throws Exception {
        // Set before start() so the finished plot is reported under this test's user.
        Main.loggedInUser = user;
        PlotRunner runner = runner(osType, finalDir, size, buckets);
        runner.start();
        runner.join(60000);
        // join returns after 60 s even if the runner is still working, so isAlive confirms it
        // really ended.
        assertFalse(runner.isAlive());
        String[] plots = new File(finalDir).list();
        assertEquals(1, plots.length);
        // The file name is passed as the assertion message, so a failure shows the name found.
        assertTrue(plots[0], plots[0].startsWith("plot-k32-"));
        assertEquals(1, AccountServer.reportedPlots.get(user).size());
        Plot plot = AccountServer.reportedPlots.get(user).get(0);
        assertEquals("11", plot.getId());
        assertEquals(osType, plot.getOsType());
        return plot;
    }

    @Test
    public void windowsRunsCorrectedCommandLogsReportsAndReleasesFolder() throws Exception {
        String finalDir = tmp.getRoot() + "/final";
        // Asks for size 35 and 256 buckets; the report and log are expected to show 32 and 128,
        // the values the runner corrects them to.
        Plot plot = runToEnd(OS_TYPE.WINDOWS, "windows-tester", finalDir, 35, 256);
        assertEquals(1, plot.getRunnerNumber());
        assertEquals(128, plot.getBuckets());
        String log = new String(Files.readAllBytes(Paths.get(tmp.getRoot() + "/plot.txt")));
        // The log must open with the settings header and the tab-separated line naming the final
        // folder, staging flag and group id 3.
        assertTrue(log, log.contains("SETTINGS USED:") && log.contains("hdd :" + finalDir + "\tisStaging :false\thddGroupId :3"));
        assertTrue(log, log.contains("Plot size is: 32") && log.contains("Buckets: 128") && log.contains("Time for phase 4 = "));
        // The folder has room for exactly one plot, so it is returned only if the finished runner
        // released its claim on it.
        assertEquals(finalDir, FinalFolderSelector.getInstance().getAppropriateFinalFolder(
                disks(disk(finalDir, FinalFolderSelector.PLOT_SIZE)), FILL_TYPE.SEQUENTIAL, null));
    }

    @Test
    public void linuxRunsThroughTerminalToTheEnd() throws Exception {
        runToEnd(OS_TYPE.LINUX, "linux-tester", tmp.getRoot() + "/final", 32, 128);
        // Lists this process's open file descriptors through /proc and expects none still pointing
        // at plot.txt, which shows the log file was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("plot.txt"));
        }
    }

    @Test
    public void clearingEmptiesTempFolderWithSpaceInItsPath() throws Exception {
        // The temp folder's name contains a space, and a file is left in it before the run.
        File leftover = new File(tmp.newFolder("my temp"), "old.tmp");
        assertTrue(leftover.createNewFile());
        // The plotter path does not exist, yet the leftover file is expected to be removed within
        // 5 s.
        PlotRunner runner = runner(OS_TYPE.WINDOWS, tmp.getRoot() + "/no plotter", leftover.getParent(), tmp.getRoot() + "/final", 32, 128);
        runner.start();
        runner.join(5000);
        assertFalse(leftover.exists());
    }

    @Test
    public void linuxStopEndsRunnerWhosePlotterNeverStarted() throws Exception {
        // The plotter path is the temporary root directory itself, which cannot be run; stopping
        // at once must still end the runner within 15 s.
        PlotRunner runner = runner(OS_TYPE.LINUX, tmp.getRoot().getPath(), tmp.getRoot() + "/temp", tmp.getRoot() + "/final", 32, 128);
        runner.start();
        runner.stopPlotting();
        runner.join(15000);
        assertFalse(runner.isAlive());
    }

    @Test
    public void stopPlottingEndsRunningPlotter() throws Exception {
        String finalDir = tmp.getRoot() + "/final";
        PlotRunner runner = runner(OS_TYPE.WINDOWS, finalDir, 32, 128);
        runner.start();
        // Waits 1.5 s so the plotter is running before it is stopped; no plot should then reach
        // the final folder.
        Thread.sleep(1500);
        runner.stopPlotting();
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(0, new File(finalDir).list().length);
    }
}
