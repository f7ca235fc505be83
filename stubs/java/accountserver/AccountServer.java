/*
 * Stand-in for the account server, which holds each user's plotting credit and receives the plots
 * that finish. It keeps both in memory. Every user starts with no credit and nothing here gives
 * any, so the credit check refuses as it would for an account that has bought none.
 */
package accountserver;

import dto.Plot;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountServer {

    /**
     * Plotting credit left for each user.
     */
    public static final Map<String, Integer> credits = new ConcurrentHashMap<>();

    /**
     * The finished plots reported for each user.
     */
    public static final Map<String, List<Plot>> reportedPlots = new ConcurrentHashMap<>();

    public static boolean hasCredit(String user) {
        return credits.getOrDefault(user, 0) > 0;
    }

    /**
     * Records the plot for the user; it uses one credit.
     */
    public static void plotFinished(Plot plot, String user) {
        credits.computeIfPresent(user, (u, credit) -> Math.max(credit - 1, 0));
        reportedPlots.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(plot);
    }
}
