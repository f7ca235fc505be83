package core;

import UI.MainFrame;

import dto.FinalFolderCandidate;
import dto.HddGroup;
import dto.JobSettings;
import dto.OS_TYPE;
import dto.StagingConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Job scheduler class
 */
class PlotManager extends Thread
{

  private int jobNumber; //number of current job
  /**
   * Checked only between scheduling steps and in the slot wait loop. A change made during a delay
   * or a phase-1 wait takes effect only after that wait ends. When false, running plots are left
   * to finish.
   */
  public volatile boolean shouldRunMore = true; //flag showing if this job should run more iterations (is set to false when stop after finish called)
  /**
   * Also makes run() send a stop command to every runner still held in a slot once the loop ends.
   */
  public volatile boolean forceStop = false; //flag used to disable any more attempts to plot (force stop)
  private String pathToChia; //path to Chia
  private String farmerKey; //farmer key
  private String poolKey; //pool key
  private String contract;
  private String tempFolder; //temp folder
  private String temp2Folder; //temp2 folder
  private HddGroup finalFolderGroup; //group of HDD's (wrapper on top of string directly) for final folder
  private boolean useStaging = false; //if staging is used - plot will be stored to the staging folder instead of the final drives
  private StagingConfiguration stagingConfiguration;
  private int threads; //num of threads
  private int ram; //ram value
  private int size; //32/33 - ChiaPos plot size
  private int iterations; //iterations
  private int numberOfParalelPlots; //num of paralel plots to run
  private int delayBetweenPlots; //delay between plots in miliseconds
  private ArrayList<PlotRunner> runners; //list of runners (different instances) that are being used in this manager (all these are started in parallel if you choose so with one job)
  private boolean clearFolderBeforeStart; //should clear folder before starting
  private int[] iterationsCounter; //iterationsCounter for all paralel runners
  private String TAG = "PlotManager"; //tag for logging
  private int startedPlots;
  private long maxNumberOfPlots;
  private Integer phase1Notifier;
  private OS_TYPE osType;
  boolean disableBitfield;
  int buckets;


  /**
   * Empty constructor
   */
  public PlotManager()
  {

  }

  /**
   * Constructor with basic job settings
   */
  public PlotManager(int jobNumber, OS_TYPE osType, JobSettings jobSettings, Integer phase1Notifier)
  {
    TAG = "PlotManager (job #" + jobNumber + ")";
    this.osType = osType;
    this.jobNumber = jobNumber;
    this.pathToChia = jobSettings.getPathToChia();
    this.tempFolder = jobSettings.getSsdFolder();
    this.temp2Folder = jobSettings.getSsd2Folder();
    this.finalFolderGroup = jobSettings.getHddGroup();
    this.threads = jobSettings.getPlottingThreads();
    this.farmerKey = jobSettings.getFarmerKey();
    this.poolKey = jobSettings.getPoolKey();
    this.contract = jobSettings.getContract();
    this.ram = jobSettings.getPlottingRam();
    this.iterations = jobSettings.getPlotIterations();
    if (this.iterations == -1)
    {
      // -1 means no fixed iteration count; 9999 stands in for it, so the loop in run() only ends
      // by a stop flag or the credit check.
      this.iterations = 9999;
    }
    this.size = 32;
    // Any size other than 32 or 33 falls back to 32.
    if ((jobSettings.getPlotSize() == 32) || (jobSettings.getPlotSize() == 33))
    {
      this.size = jobSettings.getPlotSize();
    }
    this.numberOfParalelPlots = jobSettings.getNumberOfParalelPlots();
    this.delayBetweenPlots = jobSettings.getDelayBetweenPlots();
    // -1 is kept as is because it selects phase-1 mode in run(). Any other value is in seconds, so
    // 1800 becomes 1800000 ms.
    if (delayBetweenPlots != -1) //delay in seconds
    {
      this.delayBetweenPlots = this.delayBetweenPlots * 1000; //transform to ms
    }
    this.shouldRunMore = true;
    this.forceStop = false;
    this.clearFolderBeforeStart = jobSettings.isForceDeleteFolderBeforePlot();
    this.useStaging = jobSettings.isUseStaging();
    this.stagingConfiguration = jobSettings.getStagingConfiguration();
    this.startedPlots = 0;
    // Planned total of plots, counted before any stop. For example, 9999 iterations with 3
    // parallel plots gives 29997. The product is taken in int and then widened to long.
    this.maxNumberOfPlots = this.iterations * this.numberOfParalelPlots;
    this.phase1Notifier = phase1Notifier;
    this.disableBitfield = jobSettings.isDisableBitfield();
    this.buckets = jobSettings.getBuckets();
  }

  /**
   * Updates all job settings that can be changed online (without going to queue mode - like iterations e.c.t)
   */
  public void updateJobSettings(JobSettings jobSettings)
  {
    Logger.logIt(TAG, "UpdateSettings: " + jobSettings);
    this.pathToChia = jobSettings.getPathToChia();
    this.tempFolder = jobSettings.getSsdFolder();
    this.temp2Folder = jobSettings.getSsd2Folder();
    this.finalFolderGroup = jobSettings.getHddGroup();
    this.threads = jobSettings.getPlottingThreads();
    this.farmerKey = jobSettings.getFarmerKey();
    this.poolKey = jobSettings.getPoolKey();
    this.contract = jobSettings.getContract();
    this.ram = jobSettings.getPlottingRam();
    this.size = 32;
    if ((jobSettings.getPlotSize() == 32) || (jobSettings.getPlotSize() == 33))
    {
      this.size = jobSettings.getPlotSize();
    }
    this.delayBetweenPlots = jobSettings.getDelayBetweenPlots();
    if (delayBetweenPlots != -1) //delay in seconds
    {
      this.delayBetweenPlots = this.delayBetweenPlots * 1000;//transform to ms
    }
    this.clearFolderBeforeStart = jobSettings.isForceDeleteFolderBeforePlot();
    this.useStaging = jobSettings.isUseStaging();
    this.stagingConfiguration = jobSettings.getStagingConfiguration();
    this.disableBitfield = jobSettings.isDisableBitfield();
    this.buckets = jobSettings.getBuckets();
  }

  public void setShouldRunMore(boolean shouldRunMore)
  {
    Logger.logIt(TAG, "setShouldRunMore " + shouldRunMore);
    this.shouldRunMore = shouldRunMore;
  }

  public boolean isShouldRunMore()
  {
    return this.shouldRunMore;
  }

  /**
   * Removes Phase1 notification mechanism from all PlotRunners except one (that one at index - indexToLeave)
   */
  private synchronized void removePhaseNotifierFromAllExceptOne(int indexToLeave)
  {
    Logger.logIt(TAG, "removing phase notifier on all runners except #" + (indexToLeave + 1));
    try
    {
      // With a single runner nothing is removed, so that runner keeps the notifier.
      if ((runners != null) && (runners.size() > 1))
      {
        for (int i = 0; i < runners.size(); i++)
        {
          if ((runners.get(i) != null) && (i != indexToLeave))
          {
            runners.get(i).removePhaseNotifier();
          }
        }
      }
    } catch (Exception e)
    {
      Logger.logIt(TAG, "removePhaseNotifierFromAllExceptOne EX1 " + e.getMessage());
    }
    Logger.logIt(TAG, "remove phase notif done");
  }

  @Override
  public void run()
  {
    Logger.logIt(TAG, "Run");
    // Slots are filled with nulls first so that set(index) works and null marks a slot that never
    // started.
    runners = new ArrayList<>(numberOfParalelPlots); //create appropriate number of plotter runners
    for (int j = 0; j < numberOfParalelPlots; j++) //add nulls at first
    {
      runners.add(null); //all not initialized at start
    }
    File theDir = new File("." + File.separator + "logs" + File.separator); //create logs dir if it does not exists
    if (!theDir.exists())
    {
      theDir.mkdirs();
    }
    this.iterationsCounter = new int[numberOfParalelPlots]; //iterations for each runner
    for (int a = 0; a < numberOfParalelPlots; a++)
    {
      iterationsCounter[a] = this.iterations;
    }
    String lastSelectedFinalFolder = null;
    Loop:
    for (int currentIteration = 1; currentIteration <= this.iterations; currentIteration++) //iterate through iterations (full) for all paralel runners
    {
      for (int currentRunnerNumber = 1; currentRunnerNumber <= numberOfParalelPlots; currentRunnerNumber++) //schedulle plots
      {
        if (forceStop || !shouldRunMore)
        {
          break Loop;
        }

        // Returning here skips the end-of-run handling below. maxNumberOfPlots is not reduced and
        // no stop command is sent.
        boolean isLicensed = Main.isAppLicensedToRun();
        if(!isLicensed){
          MainFrame.displayError("No credit", "You ran out of credit, plotting will not continue...");
          return;
        }

        Logger.logIt(TAG, "check if Runner #" + currentRunnerNumber + " is alive (runnerSize " + runners.size() + ")");
        if (runners.size() >= currentRunnerNumber)
        {
          // Each slot runs one plot at a time. The scheduler polls every 10 s until the slot's
          // previous runner thread ends or a stop flag is set.
          while ((runners.get(currentRunnerNumber - 1) != null) &&
                  (runners.get(currentRunnerNumber - 1).isAlive()) && (!forceStop) && (this.shouldRunMore))
          {
            Logger.logIt(TAG, "Cannot start next iteration, plotter #" + currentRunnerNumber + " still running its #" + (currentIteration - 1) + " iteration");
            try
            {
              Thread.sleep(10 * 1000);
            } catch (InterruptedException ex)
            {
              Logger.logIt(TAG, "PlotManager interrupted 2");
            }
          }
          Logger.logIt(TAG, "Runner #" + currentRunnerNumber + " is not alive");
        }
        else
        {
          Logger.logIt(TAG, "checking failed due to if1");
        }

        //no stop received
        if ((!forceStop) && (this.shouldRunMore))
        {
          //we should start next plot
          String temp2Dir = null;
          // A second temp folder is used only when it is set and differs from the temp folder,
          // ignoring case. Each runner gets its own subfolder named after its runner number.
          if ((temp2Folder != null) && (temp2Folder.length() > 0) && !tempFolder.equalsIgnoreCase(temp2Folder))
          {
            temp2Dir = temp2Folder + File.separator + currentRunnerNumber;
          }

          String finalFolder = null;
          if (useStaging)
          {
            finalFolder = stagingConfiguration.getStagingFolder();
          }
          else
          {
            ArrayList<String> folders = this.finalFolderGroup.getHdds();
            ArrayList<FinalFolderCandidate> candidates = new ArrayList<>();
            for (String f : folders)
            {
              candidates.add(new FinalFolderCandidate(f, finalFolderGroup));
            }

            // Passing the previous choice lets the selector spread plots across drives according
            // to the group's fill type.
            finalFolder = FinalFolderSelector.getInstance().getAppropriateFinalFolder(candidates, this.finalFolderGroup.getFillType(), lastSelectedFinalFolder);
            Logger.logIt(TAG, "Runner #" + currentRunnerNumber + " final folder selected: " + finalFolder);
            lastSelectedFinalFolder = finalFolder; //store last selected saved plot location (to be able to distribute new plots evenly)
          }

          if (finalFolder != null)
          {
            // The same time-based id also names the runner's log file, for example plot_<id>.txt.
            long id = System.currentTimeMillis();
            // The notifier is passed only in phase-1 mode (delay -1). With staging, the group id
            // is 0.
            PlotRunner r = new PlotRunner(id, this.osType, this.jobNumber, currentRunnerNumber, currentIteration, this.pathToChia, this.farmerKey,
                    this.poolKey,
                    this.contract,
                    this.tempFolder + File.separator + currentRunnerNumber,
                    temp2Dir,
                    finalFolder,
                    this.size,
                    this.threads,
                    this.ram,
                    "." + File.separator + "logs" + File.separator + "plot_" + id + ".txt",
                    this.clearFolderBeforeStart,
                    (this.delayBetweenPlots == -1) ? this.phase1Notifier : null, //only if planning notifications will we use this on otherwise not
                    this.useStaging ? 0L : this.finalFolderGroup.getId(), //if using staging folders - set groupId to 0 (to indicate not set)
                    this.useStaging,
                    this.disableBitfield, this.buckets);

            Logger.logIt(TAG, "Starting plot runner #" + currentRunnerNumber + "/" + numberOfParalelPlots + " of iteration " + currentIteration + "/" + iterations);
            r.start();
            this.startedPlots++;
            runners.set(currentRunnerNumber - 1, r);

            iterationsCounter[currentRunnerNumber - 1]--; //decrement counter by one iteration

            // With one parallel plot there is no sleep, and the next iteration waits in the slot
            // loop instead.
            if (numberOfParalelPlots != 1) //only if needs to sleep for next run
            {

              try
              {
                if (delayBetweenPlots != -1) //custom delay time between the runs
                {
                  Logger.logIt(TAG, "Sleeping until next paralel plot (" + delayBetweenPlots + " ms)");
                  Thread.sleep(this.delayBetweenPlots);
                }
                else //phase 1 depending - keeps phase 1 notification only on this plotter, so when its phase 1 is finished it wakes up this thread to start new plotter
                {
                  if (this.phase1Notifier != null)
                  {
                    // Only the newest runner keeps the notifier, so the wake-up below comes from
                    // that runner's phase 1.
                    removePhaseNotifierFromAllExceptOne(currentRunnerNumber - 1); //remove phase 1 function from other plotters (also cleares all old notifiers from other cycles)
                    // wait() must be called while holding this object's monitor. The notifying
                    // side has to synchronize on the same Integer instance.
                    synchronized (this.phase1Notifier)
                    {
                      try
                      {
                        Logger.logIt(TAG, "Waiting until this runner (#" + currentRunnerNumber + ") is finished with phase 1! (" + new Date(System.currentTimeMillis()) + ")");
                        // The wait is capped at 10 h (36000000 ms). A timeout or an interrupt also
                        // moves on to the next runner.
                        this.phase1Notifier.wait(10 /*hours*/ * 60 /*minutes*/ * 60 /*in seconds*/ * 1000 /*in ms*/);
                      } catch (InterruptedException e)
                      {
                        Logger.logIt(TAG, "InterruptedException " + e.getMessage());
                      }
                      Logger.logIt(TAG, "Notification about phase 1 received (" + new Date(System.currentTimeMillis()) + ")");
                    }
                  }
                  else //failsafe if phase notifier is not created - fixed sleep of 4 hours
                  {
                    Logger.logIt(TAG, "Phase notifier is not present (internal ERR), forcing sleep thread for 4 hours");
                    // 4 h = 14400000 ms.
                    Thread.sleep(4 /*hours*/ * 60 /*minutes*/ * 60 /*in seconds*/ * 1000 /*in ms*/);
                  }

                }
              } catch (InterruptedException ex)
              {
                Logger.logIt(TAG, "PlotManager interrupted 1");
              }

            }
          }
          else
          {
            // The slot is skipped for this iteration and is not retried, so fewer plots than
            // maxNumberOfPlots may start.
            Logger.logIt(TAG, "Sleeping for 1 minute -> no final folder could be found!");
            MainFrame.displayError("Error selecting final folder", "No final folder could be found, maybe all disks in selected group full?");
            try
            {
              Thread.sleep(1 * 60 * 1000); //wait for 1 minute, no final folder found
            } catch (InterruptedException ex)
            {
              Logger.logIt(TAG, "PlotManager interrupted 2");
            }
          }
        }

        if (forceStop || !shouldRunMore)
        {
          break Loop;
        }
      }
      if (forceStop || !shouldRunMore)
      {
        break Loop;
      }
    }
    Logger.logIt(TAG, "Ended plot scheduler loop");
    if (!shouldRunMore)
    {
      // After a stop-after-finish, the total is shrunk to the plots actually started, so that
      // progress can reach it.
      this.maxNumberOfPlots = this.startedPlots; //if app not gonna run more, reset max number of plots to number of started plots
    }
    if (forceStop)
    {
      int b = 1;
      // Every non-null slot gets a stop command, including runners whose thread has already ended.
      for (int a = 0; a < runners.size(); a++)
      {
        PlotRunner r = runners.get(a);
        if (r != null)
        {
          Logger.logIt(TAG, "Cleaning up plotter # " + b + ", sending stop cmd");
          r.stopPlotting();
        }
        else
        {
          Logger.logIt(TAG, "plotter # " + b + " not running");
        }
        b++;
      }

    }

  }

  /**
   * Returns all iterations (after the plotting is done - how many plots should we get at all)
   */
  public int getIterations()
  {
    return this.iterations;
  }

  /**
   * Returns the current number of running runners
   */
  int getNumberOfRunners()
  {
    int runnersRunning = 0;
    // Only runner threads that are still alive are counted. Finished runners stay in their slots
    // until they are replaced.
    if ((runners != null) && (runners.size() >= 1))
    {
      for (int a = 0; a < runners.size(); a++)
      {
        PlotRunner r = runners.get(a);
        if ((r != null) && (r.isAlive()))
        {
          runnersRunning++;
        }
      }
    }
    return runnersRunning;
  }

  int getNumberOfParalelPlots()
  {
    return this.numberOfParalelPlots;
  }

  int getStartedPlotsCounter()
  {
    return startedPlots;
  }

  long getMaxNumberOfPlots()
  {
    return maxNumberOfPlots;
  }

  @Override
  public String toString()
  {
    return "PlotManager{" +
            "jobNumber=" + jobNumber +
            ", shouldRunMore=" + shouldRunMore +
            ", forceStop=" + forceStop +
            ", pathToChia=" + pathToChia +
            ", farmerKey=" + farmerKey +
            ", poolKey=" + poolKey +
            ", tempFolder=" + tempFolder +
            ", temp2Folder=" + temp2Folder +
            ", finalFolderGroup=" + finalFolderGroup +
            ", useStaging=" + useStaging +
            ", stagingConfig=" + (stagingConfiguration != null ? stagingConfiguration.toLogString() : "null") +
            ", threads=" + threads +
            ", ram=" + ram +
            ", size=" + size +
            ", iterations=" + iterations +
            ", numberOfParalelPlots=" + numberOfParalelPlots +
            ", delayBetweenPlots=" + delayBetweenPlots +
            ", clearFolderBeforeStart=" + clearFolderBeforeStart +
            ", iterationsCounter=" + iterationsCounter +
            ", startedPlots=" + startedPlots +
            ", maxNumberOfPlots=" + maxNumberOfPlots +
            ", phase1Notifier=" + phase1Notifier +
            ", osType=" + osType +
            '}';
  }
}
