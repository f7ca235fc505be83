/*
 * Runs one plot-creation job on its own thread by starting the plotter as an external process,
 * tracking its phase from the output text and reporting progress. The constructor normalizes the
 * settings: it quotes paths that contain spaces and falls back to k 32 and 128 buckets. run() then
 * takes one of two paths by OS type. On Windows the plotter is started directly and its standard
 * output is read, timestamped and appended to the log file. On Linux it runs inside a terminal
 * with its output redirected to the log file, and the runner re-reads that file while polling
 * pgrep and ps to learn whether the plotter is still alive; both paths notify the shared
 * phase1Notifier monitor, if set, when phase 2 begins and call Main.reportPlotFinished when phase
 * 4 begins.
 */
package core;

import UI.MainFrame;

import dto.OS_TYPE;
import dto.Plot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Thread that owns one plotter process for a single job, runner and iteration; fields are set in
 * the constructor, and afterwards only stopPlotting, phase, buckets, pathToChiaExe and
 * phase1Notifier change.
 */
class PlotRunner extends Thread {
    private long id;
    private int jobNumber;
    private int runnerNumber;
    private int iteration;
    private String pathToChiaExe;
    private String farmerKey;
    private String contract;
    private String poolKey;
    private String tempDir;
    private long groupId; // Not clear why this would be needed in runner (only folder matters really?)
    /**
     * When true the destination is a staging folder, so the runner skips claiming and releasing it
     * with FinalFolderSelector, and the flag is copied into the reported plot.
     */
    private boolean hddTargetIsStagingFolder;
    private String temp2Dir;
    /**
     * May be wrapped in double quotes by the constructor for the command line, while
     * finalDirForReporter keeps the raw path.
     */
    private String finalDir;
    /**
     * size is forced to 32 unless 32 or 33 is passed; threads and ram go unchanged into -r and -b.
     */
    private int  threads,  ram,  size;
    /**
     * Path of the per-run log file; both OS paths append to it, and on Linux the plotter's
     * redirected output there is the only progress the runner can read.
     */
    private String logToFile;
    /**
     * volatile because stopPlotting() is called from another thread while run() polls this flag.
     */
    private volatile boolean stopPlotting;
    private boolean clearTempPlotFolderBeforeStart;
    private final String TAG = "PlotRunner";
    /**
     * 0 before the first marker, 1 to 4 for the plotter's four phases, 5 once the phase 4 timing
     * line has been seen.
     */
    private int phase = 0;
    /**
     * Used as a monitor: run() calls notify() on it inside a synchronized block when phase 2
     * starts, and null means no one is notified.
     */
    private Integer phase1Notifier; // To notify Main Manager when phase1 is complete
    private OS_TYPE osType;
    /**
     * Unquoted copy of the final directory, used for mkdirs and as the key passed to
     * FinalFolderSelector.
     */
    private String finalDirForReporter;
    private boolean disableBitfield;
    /**
     * 0 becomes 128 in the constructor; run() clamps values above 128 down to 128 and adds -u only
     * when the result differs from 128.
     */
    private int buckets;

    public PlotRunner(long id, OS_TYPE osType, int jobNumber, int runnerNumber, int iteration, String pathToChiaExe, String farmerKey, String poolKey, String contract, String tempDir, String temp2Dir, String finalDir, int size, int threads, int ram, String logToFile, boolean clearFolderBeforeStart, Integer phase1Notifier, long hddGroupId, boolean hddTargetIsStagingFolder, boolean disableBitfield, int buckets) {
        this.id = id;
        this.jobNumber = jobNumber;
        this.osType = osType;
        this.groupId = hddGroupId;
        this.hddTargetIsStagingFolder = hddTargetIsStagingFolder;
        this.runnerNumber = runnerNumber;
        this.iteration = iteration;

        this.tempDir = tempDir;
        // Example: buckets 0 gives 128, buckets 64 stays 64 until run() builds the command.
        this.buckets = buckets == 0? 128:buckets;
        // A path with a space is wrapped in double quotes for the command line unless it already
        // starts with one, e.g. D:\my temp becomes "D:\my temp"; later filesystem calls strip the
        // quotes again.
        if (this.tempDir != null && this.tempDir.contains(" ")) {
            if (!this.tempDir.startsWith("\"")) {
                this.tempDir = "\"" + this.tempDir + "\"";
            }
        }
        this.temp2Dir = temp2Dir;
        if (this.temp2Dir != null && this.temp2Dir.contains(" ")) {
            if (!this.temp2Dir.startsWith("\"")) {
                this.temp2Dir = "\"" + this.temp2Dir + "\"";
            }
        }
        // Stored before quoting so file checks and folder-usage bookkeeping use the plain path.
        this.finalDirForReporter = finalDir;
        this.finalDir = finalDir;
        if (this.finalDir != null && this.finalDir.contains(" ")) {
            if (!this.finalDir.startsWith("\"")) {
                this.finalDir = "\"" + this.finalDir + "\"";
            }
        }
        // Any other size, e.g. 34 or 0, falls back to 32.
        this.size = 32;
        if (size == 32 || size == 33) {
            this.size = size;
        }
        this.threads = threads;
        this.ram = ram;
        this.logToFile = logToFile;
        this.pathToChiaExe = pathToChiaExe;
        stopPlotting = false;
        this.farmerKey = farmerKey;
        this.poolKey = poolKey;
        this.contract = contract;
        clearTempPlotFolderBeforeStart = clearFolderBeforeStart;
        phase = 0;
        this.phase1Notifier = phase1Notifier;
        this.disableBitfield = disableBitfield;
    }

    /**
     * Only sets a flag. On Windows the loop checks it only when no output is ready. On Linux it is
     * checked after each try to find the plotter's pid and after each read of the log file, before
     * killing the process.
     */
    public void stopPlotting() {
        stopPlotting = true;
    }

    /**
     * Returns the possibly quoted form, not finalDirForReporter.
     */
    public String getFinalDir() {
        return finalDir;
    }
    public long getGroupId() {
        return groupId;
    }
    public boolean isHddTargetIsStagingFolder() {
        return hddTargetIsStagingFolder;
    }

    @Override
    public void run() {
        Logger.logIt(TAG, "Run (job #"+jobNumber+" runner #"+runnerNumber +" @ iteration " + iteration + ") for OS "+osType);
        // Taken before folder cleanup and process start, and sent as the plot's start time in the
        // finished report.
        Date startTime = new Date();
        if (osType == OS_TYPE.WINDOWS) {
            try {
                Runtime r = Runtime.getRuntime();

                phase = 0;
                // A failed deletion is only logged here, so the Windows run still goes on with
                // whatever is left of the folder.
                try {
                    if (clearTempPlotFolderBeforeStart) {
                        // Quotes added in the constructor are stripped before touching the
                        // filesystem.
                        File existingTempFolder = new File(tempDir.replace("\"", ""));
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Deleting temp directory and its contents before start --> " + tempDir);
                        if (existingTempFolder.exists()) {
                            FileUtils.deleteDirectory(existingTempFolder);
                        }
                    }
                } catch (Exception e) {
                    Logger.logIt(TAG, "error while deleting directory", e);
                }
                // Ensures a trailing separator so the executable name can be appended, e.g.
                // C:\chia becomes C:\chia\chia.exe.
                if (!pathToChiaExe.endsWith(File.separator))
                    pathToChiaExe += File.separator;
                String cmd = pathToChiaExe + "chia.exe";

                cmd +=  " plots create";
                cmd += " -k "+size;
                cmd += " -r "+threads;
                cmd += " -b "+ram;
                cmd += " -d "+finalDir;
                cmd += " -t "+tempDir;
                // -2 is added only for a non-empty second temp directory that differs, ignoring
                // case, from the first; both are compared in their quoted form.
                if (temp2Dir != null && temp2Dir.length() > 0 && !tempDir.equalsIgnoreCase(temp2Dir))
                    cmd += " -2 "+temp2Dir;
                // Farmer key, pool key and contract are each added only when non-null and
                // non-empty.
                if (farmerKey != null && farmerKey.length() > 0)
                    cmd += " -f "+farmerKey;
                if (poolKey != null && poolKey.length() > 0)
                    cmd += " -p "+poolKey;
                if (contract != null && contract.length() > 0)
                    cmd += " -c "+contract;
                if (disableBitfield)
                    cmd += " -e";
                // Example: 256 is clamped to 128 and no -u is sent, while 64 adds " -u 64".
                if (buckets > 128)
                    buckets = 128;
                if (buckets != 128)
                    cmd += " -u "+ buckets;

                // Missing temp directories are created with mkdirs, which also creates missing
                // parents.
                if (tempDir != null) {
                    boolean tempDirExists = new File(tempDir.replace("\"", "")).exists();
                    if (!tempDirExists) {
                        new File(tempDir.replace("\"", "")).mkdirs();
                    }
                }
                if (temp2Dir != null) {
                    boolean temp2DirExists = new File(temp2Dir.replace("\"", "")).exists();
                    if (!temp2DirExists) {
                        new File(temp2Dir.replace("\"", "")).mkdirs();
                    }
                }
                // The final directory check uses the unquoted finalDirForReporter rather than
                // finalDir.
                if (finalDir != null) {
                    boolean finalDirExists = new File(finalDirForReporter).exists();
                    if (!finalDirExists) {
                        new File(finalDirForReporter).mkdirs();
                    }
                }
                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting cmd " + cmd);
                // Runtime.exec with a single string splits it on whitespace into the program and
                // its arguments.
                Process p = r.exec(cmd);
                Logger.logIt(TAG, "Runner #"+ runnerNumber + " Cmd started");
                // Claims the destination with FinalFolderSelector right after start; the matching
                // unlogFolderUsage runs after the loop or in the catch block.
                if (!hddTargetIsStagingFolder)
                    FinalFolderSelector.getInstance().logFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);

                // The settings header is appended with CREATE and APPEND before any plotter
                // output, so a reused log path gathers one header per run.
                Files.write(Paths.get(logToFile), ("SAMPLESOFT's CHIA PLOT MANAGER, SETTINGS USED:" + System.lineSeparator() +
                        "Runner #:" + runnerNumber +
                        "\t" + "Iteration #:" + iteration +
                        "\t" + "chia :" + (pathToChiaExe != null ? pathToChiaExe : "NULL") +
                        "\t" + "ssd :" + (tempDir != null ? tempDir : "NULL") +
                        "\t" + "ssd2 :" + (temp2Dir != null ? temp2Dir : "NULL") +
                        "\t" + "hdd :" + (finalDir != null ? finalDir : "NULL") +
                        "\t" + "isStaging :" + hddTargetIsStagingFolder +
                        "\t" + "hddGroupId :" + groupId +
                        "\t" + "threads :" + threads +
                        "\t" + "ram :" + ram +
                        "\t" + "size :" + size +
                        "\t" + "pool :" + (poolKey != null ? poolKey : "NULL") +
                        "\t" + "farmer :" + (farmerKey != null ? farmerKey : "NULL") +
                        "\t" + "contract :" + (contract != null ? contract : "NULL") +
                        "\t" + "phaseNotifier :" + (phase1Notifier != null) +
                        System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

                // Only the process's standard output is read here.
                BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // Reading only when ready() is true keeps the thread from waiting in readLine
                // while the plotter is quiet, so the stop flag in the else branch is checked about
                // once a second.
                while (p != null && p.isAlive()) {
                    // Write output to our log file as well for capture
                    if (is != null && is.ready()) {
                        String line;
                        // Drains every line already buffered; each is stamped with the current
                        // Date and appended to the log before it is checked for phase markers.
                        while (is.ready() && (line=is.readLine()) != null) {
                            Date d = new Date();
                            Files.write(Paths.get(logToFile), (d.toString() + " " +line + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            // Check for phase markers
                            if (line.contains("Starting phase 1/4")) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 1");
                                phase = 1;
                                continue;
                            } else if (line.contains("Starting phase 2/4")){
                                phase = 2;
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 2");
                                // Notify manager that we are in phase 2
                                try {
                                    if (phase1Notifier != null) {
                                        // notify() must hold the monitor of the same object, hence
                                        // the synchronized block; it wakes one thread waiting on
                                        // that object, if any.
                                        synchronized (phase1Notifier) {
                                            Logger.logIt(TAG, "Runner #" + runnerNumber + ": Notify manager about phase 1>2 progress");
                                            phase1Notifier.notify();
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception1: " + e.getMessage());
                                }
                                continue;
                            } else if (line.contains("Starting phase 3/4")){
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 3");
                                phase = 3;
                                continue;
                            } else if (line.contains("Starting phase 4/4")){
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Starting phase 4");
                                phase = 4;
                                // Report the plot as finished
                                try {
                                    Plot plot = new Plot();
                                    plot.setStartTime(startTime.toString());
                                    plot.setEndTime(new Date().toString());
                                    //TODO: Need to keep track of time for the various phases
                                    plot.setCurrentPhase(4);
                                    plot.setRam(ram);
                                    plot.setThreads(threads);
                                    plot.setRunnerNumber(runnerNumber);
                                    plot.setCurrentProgressPercents(95);
                                    plot.setUsedStaging(hddTargetIsStagingFolder);
                                    plot.setId(String.valueOf(id));
                                    plot.setOsType(osType);
                                    plot.setPlotterVersion("0.97@default");
                                    plot.setBuckets(buckets);
                                    Main.reportPlotFinished(plot, Main.loggedInUser);
                                } catch (Exception e) {
                                    Logger.logIt(TAG, "Runner #" + runnerNumber +" Failed to report plot finished " + e.getMessage());
                                }
                                continue;
                            } else if (line.contains("Time for phase 4 = ")) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Phase 4 completed");
                                phase = 5;
                            }
                        }
                    } else {
                        // Idle pass: without a stop request it logs folder usage again and sleeps
                        // one second before checking for output.
                        if (!stopPlotting) {
                            try {
                                // Lets try to log what folder usage we have
                                if (!hddTargetIsStagingFolder) {
                                    FinalFolderSelector.getInstance().logFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                                }
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                Logger.logIt(TAG, "Runner #" + runnerNumber + " InterruptedException2: " + ex.getMessage());
                            }
                        } else {
                            Logger.logIt(TAG, "Runner #" + runnerNumber + ": Stop plotting received");
                            p.destroyForcibly();
                            break;
                        }
                    }
                }
                // Log whatever output is left once the process has ended
                try {
                    String line;
                    if (is.ready() && (line = is.readLine()) != null) {
                        Logger.logIt(TAG, "Runner #"+runnerNumber+" has something left to say, lets log it...");
                        Date d = new Date();
                        Files.write(Paths.get(logToFile), (d.toString() + " " +line + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        while (is.ready() && (line=is.readLine()) != null) {
                            d = new Date();
                            Files.write(Paths.get(logToFile), (d.toString() + " " +line + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        }
                    } else {
                        Logger.logIt(TAG, "Runner #"+runnerNumber+" has nothing left to say...");
                    }
                } catch (Exception e) {
                    Logger.logIt(TAG, "Exception when trying to extract what is left of the output stream when process finished. " + e.getMessage());
                }
                if (!stopPlotting) {
                    if (p != null && p.isAlive()) {
                        // Something went wrong
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Plotting process still alive");
                    } else {
                        // All good
                        Logger.logIt(TAG, "Runner #" + runnerNumber + ": Plotting process finished");
                    }
                }
                // exitValue throws IllegalThreadStateException if the process has not yet ended;
                // such an exception goes to the outer catch, which still releases the folder.
                int exitVal = p != null? p.exitValue() : -999;
                // A nonzero exit opens an error dialog only when the run was not stopped by
                // request.
                if (exitVal != 0 && !stopPlotting) {
                    MainFrame.displayError("MadMax run problem", "Something went wrong, exit value: " + exitVal);
                }
                Logger.logIt(TAG, "Runner #" + runnerNumber + ": Process done, exit status was "+exitVal);
                if (!hddTargetIsStagingFolder) { // Only release a non-staging destination, since for staging one we havent claimed its space in memory
                    FinalFolderSelector.getInstance().unlogFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                }
            } catch (Exception ex) {
            Logger.logIt(TAG, "Runner #" + runnerNumber + " Exception final", ex);
                if (!hddTargetIsStagingFolder) {
                    FinalFolderSelector.getInstance().unlogFolderUsage(jobNumber, runnerNumber, iteration, finalDirForReporter);
                }
                Logger.logIt(TAG, "Runner #" + runnerNumber + " closing");
            }
        } else if (osType == OS_TYPE.LINUX) {
            try {
                phase = 0;
                // Unlike the Windows path, a failed deletion here aborts the whole run through the
                // outer catch.
                if (clearTempPlotFolderBeforeStart) {
                    File existingTempFolder = new File(tempDir.replace("\"", ""));
                    Logger.logIt(TAG, "Runner #" + runnerNumber + ": Deleting temp directory and its contents before start --> " + tempDir);
                    if (existingTempFolder.exists()) {
                        FileUtils.deleteDirectory(existingTempFolder);
                    }
                }
                if (!pathToChiaExe.endsWith(File.separator))
                    pathToChiaExe += File.separator;
                // The shell command changes into the plotter directory and sources ./activate
                // before calling chia plots create with the same flags as on Windows.
                String cmd = "cd "+ pathToChiaExe;
                cmd += "; . ./activate; ";
                cmd += "chia";
                cmd +=  " plots create";
                cmd += " -k "+size;
                cmd += " -r "+threads;
                cmd += " -b "+ram;
                cmd += " -d "+finalDir;
                cmd += " -t "+tempDir;
                if (temp2Dir != null && temp2Dir.length() > 0 && !tempDir.equalsIgnoreCase(temp2Dir))
                    cmd += " -2 "+temp2Dir;
                if (farmerKey != null && farmerKey.length() > 0)
                    cmd += " -f "+farmerKey;
                if (poolKey != null && poolKey.length() > 0)
                    cmd += " -p "+poolKey;
                if (contract != null && contract.length() > 0)
                    cmd += " -c "+contract;
                if (disableBitfield)
                    cmd += " -e";
                if (buckets > 128)
                    buckets = 128;
                if (buckets != 128)
                    cmd += " -u "+ buckets;

                File f = new File(logToFile);
                String absolutePath = f.getAbsolutePath(); // Just to get the ./ to disapear so we can feed the path to the terminal
                // Plotter output is appended to the log through a shell redirect; e.g.
                // /home/u/./logs/r1.log becomes /home/u/logs/r1.log, quoted for the shell.
                cmd += " >> \"" + absolutePath.replace("/./", "/") + "\"";

            // Written before launch, so the header comes before the plotter's redirected output in
            // the file.
            Files.write(Paths.get(logToFile), ("SAMPLESOFT's CHIA PLOT MANAGER, SETTINGS USED:" + System.lineSeparator() +
                    "Runner #:" + runnerNumber +
                    "\t" + "Iteration #:" + iteration +
                    "\t" + "chia :" + (pathToChiaExe != null ? pathToChiaExe : "NULL") +
                    "\t" + "ssd :" + (tempDir != null ? tempDir : "NULL") +
                    "\t" + "ssd2 :" + (temp2Dir != null ? temp2Dir : "NULL") +
                    "\t" + "hdd :" + (finalDir != null ? finalDir : "NULL") +
                    "\t" + "threads :" + threads +
                    "\t" + "ram :" + ram +
                    "\t" + "size :" + size +
                    "\t" + "pool :" + (poolKey != null ? poolKey : "NULL") +
                    "\t" + "farmer :" + (farmerKey != null ? farmerKey : "NULL") +
                    "\t" + "contract :" + (contract != null ? contract : "NULL") +
                    "\t" + "phaseNotifier :" + (phase1Notifier != null) +
                    System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

            Logger.logIt(TAG, "Runner #"+runnerNumber+": Starting cmd "+cmd);
            // bash -c sources activate, runs the command, then exec bash keeps the terminal open
            // after plotting; --working-directory lets ./activate resolve in the plotter
            // directory.
            final String[] cmdline =
                    {"gnome-terminal","--disable-factory", "--working-directory="+ pathToChiaExe, "-x","bash","-c", ". ./activate;"+cmd+";exec bash"};
            Process p = Runtime.getRuntime().exec(cmdline);
            long pid = 0;
            try {
                // The terminal's pid is read from a private pid field by reflection; any failure
                // leaves pid at 0 and is only logged, since the pid is used only in log lines.
                Field pidField = p.getClass().getDeclaredField("pid");
                pidField.setAccessible(true);
                pid = (int) pidField.get(p);
                Logger.logIt(TAG, "Runner #"+runnerNumber + " Terminal pid is " +pid );
            } catch (Exception ex) {
                Logger.logIt(TAG, "Runner #"+runnerNumber + ", exception retreiving pid:"+ex.getMessage());
            }
            long pidOfChia =0;
            Logger.logIt(TAG, "Runner #"+runnerNumber + " Cmd started, pid of terminal is "+pid);
            boolean chiaRunning;
            // Outer loop: while the terminal lives, it tries to find the plotter's pid, and once
            // it is known the inner loop takes over.
            while (p.isAlive()) {
                // Grab the pid of the spawned chia process, since the terminal gives us no usable output
                try {
                    // Waits 5 s, then asks pgrep -n for the newest process whose name matches
                    // chia, and parses the first output line as the pid.
                    if (pidOfChia == 0) {
                        Thread.sleep(5000);
                        Logger.logIt(TAG, "Runner #"+runnerNumber + " Trying to get CHIA PID");
                        String[] pgrep = {"pgrep", "-n", "chia"};
                        Process p1 = Runtime.getRuntime().exec(pgrep);
                        Thread.sleep(500);
                        p1.waitFor();
                        BufferedReader is2 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                        String line2 = null;
                        if (is2.ready() && ((line2 = is2.readLine()) != null) && pidOfChia == 0) {
                            Logger.logIt(TAG, "Runner #"+runnerNumber + " read newest chia process pid: " + line2);
                            // A non-numeric line throws NumberFormatException, caught below,
                            // leaving pidOfChia at 0 so the next pass tries again.
                            pidOfChia = Integer.valueOf(line2);
                        }
                    }
                } catch (Exception e) {
                    Logger.logIt(TAG, "Runner #"+runnerNumber + " Exception while reading pid of chia: " + e.getMessage());
                }
                // A stop before the pid is known kills the terminal and leaves the loop; once the
                // pid is known, the inner loop handles stop instead.
                if (pidOfChia == 0 && stopPlotting) {
                    Logger.logIt(TAG, "Runner #"+runnerNumber + ": Stop plotting received");
                    p.destroyForcibly().waitFor();
                    break;
                }

                // phase starts at 0 and each inner pass re-reads the whole log file from the start.
                // The "phase == n" guards below make each marker act once and in order, so the
                // phase 2 notify and the finished report are not repeated on later inner passes.
                phase = 0;
                // Each inner pass reads the log from the start, then asks ps whether the plotter
                // still lives, then either sleeps 5 s or ends both processes.
                while (pidOfChia != 0) {
                    // Ok so we reached  a stage where we know the pid, lets start reading the log
                    FileReader fr = new FileReader(logToFile);
                    BufferedReader br = new BufferedReader(fr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Check for phase markers
                        if (line.contains("Starting phase 1/4") && phase == 0) {
                            phase = 1;
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Starting phase 1");
                            continue;
                        } else if (line.contains("Starting phase 2/4") && phase==1){
                            phase = 2;
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Starting phase 2");
                            // Notify manager that we are in phase 2
                            try {
                                if (phase1Notifier != null) {
                                    synchronized (phase1Notifier) {
                                        Logger.logIt(TAG, "Runner #"+runnerNumber + ": Notify manager about phase 1>2 progress");
                                        phase1Notifier.notify();
                                    }
                                }
                            } catch (Exception e) {
                                Logger.logIt(TAG, "Runner #"+runnerNumber + " Exception1: " + e.getMessage());
                            }
                            continue;
                        } else if (line.contains("Starting phase 3/4") && phase==2){
                            phase = 3;
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Starting phase 3");
                            continue;
                        } else if (line.contains("Starting phase 4/4") && phase==3){
                            phase = 4;
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Starting phase 4");
                            // Report the plot as finished
                            try {
                                Plot plot = new Plot();
                                plot.setStartTime(startTime.toString());
                                plot.setEndTime(new Date().toString());
                                //TODO: Need to keep track of time for the various phases
                                plot.setCurrentPhase(4);
                                plot.setRam(ram);
                                plot.setThreads(threads);
                                plot.setRunnerNumber(runnerNumber);
                                plot.setCurrentProgressPercents(95);
                                plot.setUsedStaging(hddTargetIsStagingFolder);
                                plot.setId(String.valueOf(id));
                                plot.setOsType(osType);
                                plot.setPlotterVersion("0.97@default");
                                plot.setBuckets(buckets);
                                Main.reportPlotFinished(plot, Main.loggedInUser);
                            } catch (Exception e) {
                                Logger.logIt(TAG, "Runner #"+runnerNumber +" Failed to report plot finished " + e.getMessage());
                            }
                            continue;
                        } else if (line.contains("Time for phase 4 = ") && phase == 4) {
                            phase = 5;
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Phase 4 completed");
                        }
                    }
                    br.close();
                    // Check with ps whether the chia process is still running
                    chiaRunning = true;
                    if (pidOfChia != 0) {
                        String[] checkIfChiaRunning = {"ps", "-p", ""+pidOfChia};
                        Process p1 = Runtime.getRuntime().exec(checkIfChiaRunning);
                        Thread.sleep(500);
                        p1.waitFor();
                        BufferedReader is2 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                        String line2 = null;
                        int lineCount = 2; // Header and one line
                        // Each line read lowers the count: header plus process line gives 0 and
                        // the plotter counts as running, header alone gives 1; if nothing is ready
                        // yet it stays 2 and is also treated as running.
                        while (is2.ready() && ((line2 = is2.readLine()) != null)) {
                            lineCount--;
                        }
                        if (lineCount == 1) {
                            // Only one line, the header, so no chia process
                            chiaRunning = false;
                        }
                    }
                    // Keeps polling every 5 s while not stopped and the plotter lives.
                    if (!stopPlotting && chiaRunning) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            Logger.logIt(TAG, "Runner #" +runnerNumber + " InterruptedException2: " + ex.getMessage());
                        }
                    } else {
                        if (stopPlotting) {
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Stop plotting received");
                        } else {
                            Logger.logIt(TAG, "Runner #"+runnerNumber + ": CHIA process " + pidOfChia + " not running anymore");
                        }
                        // Kill chia process just to make sure
                        String[] killCmd = {"kill", "-9", ""+pidOfChia};
                        Process p1 = Runtime.getRuntime().exec(killCmd);
                        p1.waitFor();
                        p.destroyForcibly().waitFor(); // so that the outer loop ends instead of reading the log again
                        break;
                    }
                }
            }
            // Only when not stopped does it log whether the terminal process is still alive.
            if (!stopPlotting) {
                if (p.isAlive()) {
                    // Something went wrong
                    Logger.logIt(TAG, "Runner #"+runnerNumber + ": Plotting process still alive");
                } else {
                    // All good
                    Logger.logIt(TAG, "Runner #"+runnerNumber + ": Plotting process finished");
                }
            }
            // Every normal way out of the outer loop leaves the terminal ended, by the loop
            // condition or destroyForcibly().waitFor(), so this reports the terminal's exit
            // status, not the plotter's.
            Logger.logIt(TAG, "Runner #"+runnerNumber + ": Process done, exit status was "+p.exitValue());
            } catch (Exception ex) {
                Logger.logIt(TAG, "Runner #"+runnerNumber + " Exception final: " + ex.getMessage());
                Logger.logIt(TAG, "Runner #"+runnerNumber + " closing");
            }
        } else {
            // Any OS type other than WINDOWS or LINUX ends the thread without starting a process.
            Logger.logIt(TAG, "Runner #" + runnerNumber + " closing due to unsupported os type (" +osType + ")");
        }
    }
    /**
     * Later phase 2 markers skip the notify because both paths check for null first; the run
     * itself keeps going.
     */
    public void removePhaseNotifier() {
        Logger.logIt(TAG, "Removing phase notifier on runner #" + runnerNumber);
        phase1Notifier = null;
    }
}
