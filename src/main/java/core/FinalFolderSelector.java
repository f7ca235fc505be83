package core;

import dto.FILL_TYPE;
import dto.FinalFolderCandidate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the final folder for each new plot, for every runner of every job at once. A folder has
 * room when its usable space, less one plot for each plot claimed on it now, still holds a plot.
 */
class FinalFolderSelector {

    /**
     * A k32 plot, about 101.4 GiB.
     */
    static final long PLOT_SIZE = (long) (101.4 * 1024 * 1024 * 1024);

    private static final FinalFolderSelector instance = new FinalFolderSelector();

    /**
     * The folder claimed by each running plot, keyed by job, runner and iteration.
     */
    private final Map<String, String> claims = new HashMap<>();

    static FinalFolderSelector getInstance() {
        return instance;
    }

    /**
     * Returns the folder for the next plot by the fill rule, or null when no candidate has room.
     */
    synchronized String getAppropriateFinalFolder(ArrayList<FinalFolderCandidate> candidates, FILL_TYPE fillType, String lastSelectedFolder) {
        int start = 0;
        if (fillType == FILL_TYPE.SPREAD_EVENLY) {
            for (int i = 0; i < candidates.size(); i++) {
                if (candidates.get(i).getFolder().equals(lastSelectedFolder)) {
                    start = i + 1;
                }
            }
        }
        for (int i = 0; i < candidates.size(); i++) {
            FinalFolderCandidate candidate = candidates.get((start + i) % candidates.size());
            long claimed = claims.values().stream().filter(candidate.getFolder()::equals).count();
            if (candidate.getUsableSpace() - claimed * PLOT_SIZE >= PLOT_SIZE) {
                return candidate.getFolder();
            }
        }
        return null;
    }

    synchronized void logFolderUsage(int jobNumber, int runnerNumber, int iteration, String folder) {
        claims.put(jobNumber + "/" + runnerNumber + "/" + iteration, folder);
    }

    synchronized void unlogFolderUsage(int jobNumber, int runnerNumber, int iteration, String folder) {
        claims.remove(jobNumber + "/" + runnerNumber + "/" + iteration, folder);
    }
}
