/*
 * Tests the shared FinalFolderSelector's two fill rules and its claim counting, using candidates
 * whose usable space is a fixed number. The selector is a singleton that other test classes also
 * use. So each test uses its own folder paths and job numbers, 91 or 92, and releases every claim
 * it makes before it ends, leaving no claim that could change another test's result.
 */
package core;

import static core.FinalFolderSelector.PLOT_SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dto.FILL_TYPE;
import dto.FinalFolderCandidate;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class FinalFolderSelectorTest {

    private final FinalFolderSelector selector = FinalFolderSelector.getInstance();

    /**
     * A candidate that stands in for a disk with the given usable space.
     */
    static FinalFolderCandidate disk(String folder, long usableSpace) {
        // The group argument is null because the FinalFolderCandidate constructor does not keep
        // it.
        return new FinalFolderCandidate(folder, null) {
            @Override
            public long getUsableSpace() {
                return usableSpace;
            }
        };
    }

    static ArrayList<FinalFolderCandidate> disks(FinalFolderCandidate... candidates) {
        return new ArrayList<>(Arrays.asList(candidates));
    }

    @Test
    public void sequentialTakesFirstFolderWithRoomCountingEachClaimOnceUntilReleased() {
        // Folder a has room for two plots and b for one.
        ArrayList<FinalFolderCandidate> group = disks(disk("/seq/a", 2 * PLOT_SIZE), disk("/seq/b", PLOT_SIZE));
        assertEquals("/seq/a", selector.getAppropriateFinalFolder(group, FILL_TYPE.SEQUENTIAL, "/seq/a"));
        selector.logFolderUsage(91, 1, 1, "/seq/a");
        // The same key is logged twice, which replaces the map entry, so a still counts one claim:
        // 2 plots of space minus 1 claimed leaves exactly one plot, still enough.
        selector.logFolderUsage(91, 1, 1, "/seq/a");
        assertEquals("/seq/a", selector.getAppropriateFinalFolder(group, FILL_TYPE.SEQUENTIAL, null));
        // A second claim on a leaves 2 minus 2 = 0 plots, less than one, so b is chosen.
        selector.logFolderUsage(91, 2, 1, "/seq/a");
        assertEquals("/seq/b", selector.getAppropriateFinalFolder(group, FILL_TYPE.SEQUENTIAL, null));
        selector.logFolderUsage(91, 3, 1, "/seq/b");
        // Both folders are now full, so the selector returns null.
        assertNull(selector.getAppropriateFinalFolder(group, FILL_TYPE.SEQUENTIAL, null));
        // Removing the first claim brings a back to one claim and one free plot, so it is chosen
        // again.
        selector.unlogFolderUsage(91, 1, 1, "/seq/a");
        assertEquals("/seq/a", selector.getAppropriateFinalFolder(group, FILL_TYPE.SEQUENTIAL, null));
        // Removes the remaining claims so the singleton holds none after this test.
        selector.unlogFolderUsage(91, 2, 1, "/seq/a");
        selector.unlogFolderUsage(91, 3, 1, "/seq/b");
    }

    @Test
    public void spreadEvenlyTakesNextFolderWithRoomAfterTheLast() {
        ArrayList<FinalFolderCandidate> group = disks(disk("/even/a", PLOT_SIZE), disk("/even/b", PLOT_SIZE), disk("/even/c", PLOT_SIZE));
        // A null last folder matches no candidate, so the search starts at index 0.
        assertEquals("/even/a", selector.getAppropriateFinalFolder(group, FILL_TYPE.SPREAD_EVENLY, null));
        assertEquals("/even/b", selector.getAppropriateFinalFolder(group, FILL_TYPE.SPREAD_EVENLY, "/even/a"));
        // c is at index 2, so the start is 3 and the modulo wraps it round to a.
        assertEquals("/even/a", selector.getAppropriateFinalFolder(group, FILL_TYPE.SPREAD_EVENLY, "/even/c"));
        // A last folder outside the group leaves the start at 0.
        assertEquals("/even/a", selector.getAppropriateFinalFolder(group, FILL_TYPE.SPREAD_EVENLY, "/elsewhere"));
        // One claim on b leaves it 1 minus 1 = 0 plots, so after a the search skips b and takes c.
        selector.logFolderUsage(92, 1, 1, "/even/b");
        assertEquals("/even/c", selector.getAppropriateFinalFolder(group, FILL_TYPE.SPREAD_EVENLY, "/even/a"));
        selector.unlogFolderUsage(92, 1, 1, "/even/b");
    }
}
