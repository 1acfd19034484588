// Stand-in for Google Play Games services (com.google.android.gms:play-services-games), not the real library.
// The Play Games service is absent here. submitScore keeps the best (highest) score per
// leaderboard in a process-wide map, per signed-in account id (or for no account).
// getAllLeaderboardsIntent returns a completed Task with the VIEW_LEADERBOARDS intent for the
// absent Play Games app's leaderboards screen, carrying the kept scores as extras
// (leaderboard id -> long score).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    /** account id ("" when none is signed in) -> leaderboard id -> best score. */
    private static final Map<String, Map<String, Long>> BEST = new HashMap<>();

    private final String accountKey;

    LeaderboardsClient(String accountId) {
        this.accountKey = accountId == null ? "" : accountId;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BEST) {
            BEST.computeIfAbsent(accountKey, k -> new HashMap<>()).merge(leaderboardId, score, Math::max);
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent(ACTION_VIEW_LEADERBOARDS);
        synchronized (BEST) {
            Map<String, Long> scores = BEST.get(accountKey);
            if (scores != null) {
                for (Map.Entry<String, Long> e : scores.entrySet()) {
                    intent.putExtra(e.getKey(), e.getValue().longValue());
                }
            }
        }
        return Tasks.forResult(intent);
    }
}
