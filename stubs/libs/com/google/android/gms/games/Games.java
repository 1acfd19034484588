// Stand-in for Google Play Games services (com.google.android.gms:play-services-games), not the real library.
// The Play Games service is absent here: getLeaderboardsClient returns a local client that keeps
// the player's best scores in this process (see LeaderboardsClient).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount signInAccount) {
        return new LeaderboardsClient(signInAccount == null ? null : signInAccount.getId());
    }
}
