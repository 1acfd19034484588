/*
 * Runs the signed-in home screen. It waits for an accurate location from the bound location
 * service, then a background task fetches popular places, nearby places, a friend feed and the
 * user's profile, and fills the tabs, header and side drawer. The drawer starts locked closed and
 * is unlocked only when a load finishes; it links to other screens, sign-out and leaderboards.
 * Results from started screens trigger reloads or open leaderboards, depending on the request
 * code. Static fields carry the stored hash, user id, level and messaging token between this
 * activity, its inner tasks and the screens it starts.
 */
package gartaro.dice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import model.ActivityList;
import model.NearbyPropertyList;
import model.UserProfile;

import app.home.HomePagerAdapter;
import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

import java.io.InputStream;

import com.google.android.gms.tasks.Task;

import gartaro.opensource.SlidingTabLayout;
import gartaro.otherclasses.LocationService;
import gartaro.otherclasses.TextView_Mono;
import gartaro.otherclasses.TextView_MyriadProBold;
import gartaro.otherclasses.TextView_MyriadProRegular;

public class MonoCityHome extends FragmentActivity {

    /**
     * Last received coordinates, sent as query parameters by LoadHomeTask; they stay 0.0 until the
     * first location broadcast arrives.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    /**
     * Set to false by the first fix that passes the accuracy check, after which location
     * broadcasts are ignored.
     */
    boolean needsLocationFix = true;
    /**
     * Both are set from the profile in showHomeData and submitted as leaderboard scores by
     * openLeaderboard; they stay 0 if no profile has loaded.
     */
    private long playerLevelPoints;
    private long netWorth;
    /**
     * Static, so values loaded here are shared by every instance and by the inner tasks; userId is
     * passed to the store screen and playerLevel to StepIn.
     */
    private static String userHash;
    static int userId;
    private static int playerLevel;
    private GoogleSignInClient signInClient;
    /**
     * Set by the messaging token callback in onCreate just before SaveTokenTask is started to send
     * it.
     */
    private static String fcmToken;

    /**
     * Set once the binding is made; the connection below casts the binder to the service's
     * LocalBinder.
     */
    public LocationService locationService;
    private BroadcastReceiver locationReceiver;
    private final ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Only binders from a class whose name ends with LocationService are cast, and
            // location updates start as soon as the binding is made.
            if (className.getClassName().endsWith("LocationService")) {
                locationService = ((LocationService.LocalBinder) iBinder).getService();
                locationService.startLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            if (className.getClassName().equals("LocationService")) {
            }

        }
    };

    /**
     * Revokes the app's access for the Google account; it runs only after sign-out completes, and
     * its result is not checked.
     */
    private void disconnectGoogle() {
        signInClient.revokeAccess()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    /**
     * Submits the current net worth and level points to two leaderboards, then asks for the intent
     * showing all leaderboards and starts it with request code 3, which onActivityResult does not
     * handle. Each call fetches a client for the last signed-in account, and the submissions are
     * not awaited before the intent is requested.
     */
    private void openLeaderboard() {
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .submitScore(getString(R.string.leaderboard_net_worth),
                        netWorth);
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .submitScore(getString(R.string.leaderboard_player_level),
                        playerLevelPoints);
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, 3);
                    }
                });
    }

    /**
     * Chains revokeAccess on completion whether or not the sign-out succeeded.
     */
    private void signOutGoogle() {
        signInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        disconnectGoogle();
                    }
                });
    }

    /**
     * Each call starts a new task, so overlapping calls can run concurrent loads that each rebuild
     * the tabs when they finish.
     */
    public void loadHomeData() {
        LoadHomeTask loadHomeTask = new LoadHomeTask();
        loadHomeTask.execute(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 reloads only on RESULT_OK; code 4, used for StepIn, reloads on any result; code 2
        // is the games permission request and opens the leaderboard once it is granted.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                loadHomeData();
            }

        }
        if (requestCode == 4) {
            loadHomeData();
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                openLeaderboard();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mono_city_home);

        // Fetch the messaging token and register it with the server
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // When task.isSuccessful() is false, no token is stored and nothing is sent.
                if (!task.isSuccessful()) {
                    return;
                }

                // Stored in the static field that SaveTokenTask reads when it runs.
                fcmToken = task.getResult();

                SaveTokenTask saveTokenTask = new SaveTokenTask();
                saveTokenTask.execute(MonoCityHome.this);

            }
        });

        // Get the Google sign-in client
        signInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestEmail()
                .requestIdToken(getResources().getString(R.string.web_client_id))
                .build());

        // Shows the installed version name; if the package cannot be found, the stack trace is
        // printed and the label keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView_MyriadProRegular versionText = findViewById(R.id.version);
            versionText.setText( version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // load the stored user hash
        userHash = AppUtils.getStoredHash(this);

        // Passes the current playerLevel to StepIn: 1 or more after a profile load, 0 before one.
        // Request code 4 makes the home data reload when StepIn returns.
        Button submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("PlayerLevel", playerLevel);
                Intent addIntent = new Intent(MonoCityHome.this, StepIn.class);
                addIntent.putExtras(args);
                startActivityForResult(addIntent, 4);
            }
        });

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        Button logoutButton = drawerLayout.findViewById(R.id.logout);

        RelativeLayout marketLayout = drawerLayout.findViewById(R.id.marketlayout);
        RelativeLayout profileLayout = drawerLayout.findViewById(R.id.profilelayout);
        RelativeLayout notificationLayout = drawerLayout.findViewById(R.id.notificationlayout);
        RelativeLayout mApproveLayout = drawerLayout.findViewById(R.id.approveplaceslayout);
        RelativeLayout mBankLayout = drawerLayout.findViewById(R.id.banklayout);
        RelativeLayout mStoreLayout = drawerLayout.findViewById(R.id.storelayout);
        RelativeLayout mLeaderLayout = drawerLayout.findViewById(R.id.leaderlayout);
        // Kept locked closed until LoadHomeTask finishes and unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-out runs asynchronously while the stored hash is cleared; putString with
                // null removes the key. The activity finishes after starting MonoCity, so the back
                // key does not return here.
                signOutGoogle();

                String PREFS_NAME = getString(R.string.prefs_name);

                SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("hash", null);
                editor.apply();

                Intent backToStart = new Intent(MonoCityHome.this, MonoCity.class);
                startActivity(backToStart);
                MonoCityHome.this.finish();

            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startMe = new Intent(MonoCityHome.this, Profile.class);
                startActivity(startMe);

            }
        });

        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent runIntent = new Intent(MonoCityHome.this, Notifications.class);
                startActivity(runIntent);
            }
        });

        marketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent runIntent = new Intent(MonoCityHome.this, Market.class);
                startActivity(runIntent);
            }
        });

        mApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent approveIntent = new Intent(MonoCityHome.this, ZModApprovePlaces.class);
                startActivity(approveIntent);
            }
        });

        mBankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(MonoCityHome.this, Bank.class);
                startActivity(nextIntent);
            }
        });

        mStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // userId is 0 until a profile has loaded.
                args.putInt("UserID", userId);

                Intent intent = new Intent(MonoCityHome.this, Store.class);
                intent.putExtras(args);
                startActivity(intent);
            }
        });

        mLeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without Games.SCOPE_GAMES_LITE on the last signed-in account, it is requested with code 2, and
                // onActivityResult opens the leaderboard on RESULT_OK.
                if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(MonoCityHome.this), Games.SCOPE_GAMES_LITE)) {

                    GoogleSignIn.requestPermissions(MonoCityHome.this, 2, GoogleSignIn.getLastSignedInAccount(MonoCityHome.this), Games.SCOPE_GAMES_LITE);
                } else {
                    openLeaderboard();
                }

            }
        });

        // The hamburger button opens the drawer; LoadHomeTask disables it while a load runs.
        final RelativeLayout menuHam = findViewById(R.id.menuham);
        final RelativeLayout lLeftDrawer = findViewById(R.id.left_drawer);
        menuHam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(lLeftDrawer);
            }
        });

        // Starts and binds the location service
        Intent locationIntent = new Intent(getApplication(), LocationService.class);
        // Started as well as bound, both through the application context; onDestroy stops and
        // unbinds it.
        getApplication().startService(locationIntent);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then starts its
        // updates.
        getApplication().bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);

        // Setup the broadcast receiver for location
        locationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent i) {
                // Reads the Location from the "location" extra; each broadcast is expected to
                // carry one.
                Location lo = i.getParcelableExtra("location");
                float lAccuracy;
                if (needsLocationFix) {
                    latitude = lo.getLatitude();
                    longitude = lo.getLongitude();
                    lAccuracy = lo.getAccuracy();

                    // A fix is accepted when its accuracy is at most 25 and not zero. For example,
                    // 12.5 starts the load, while 40 or 0 are skipped and the next broadcast is
                    // tried.
                    if (!(lAccuracy > 25) && lAccuracy != 0) {
                        // We have correct location, don't update anymore
                        needsLocationFix = false;
                        LoadHomeTask loadHomeTask = new LoadHomeTask();
                        loadHomeTask.execute(MonoCityHome.this);
                    }
                }

            }

        };
        // Only broadcasts with the "LocationUpdated" action sent through LocalBroadcastManager in
        // this process reach the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(locationReceiver, new IntentFilter("LocationUpdated"));

    }

    @Override
    protected void onDestroy() {
        // Lets go of the receiver and the binding, and asks the service to stop: it keeps
        // running while another screen is still bound to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        getApplication().unbindService(locationConnection);
        getApplication().stopService(new Intent(getApplication(), LocationService.class));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same drawer as the hamburger button and consumes the
        // event; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            final RelativeLayout nLeftDrawer = findViewById(R.id.left_drawer);

            drawerLayout.openDrawer(nLeftDrawer);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches four responses on a worker thread, keeps the parsed results in its fields and
     * applies them on the main thread in showHomeData. Its view fields are looked up when the task
     * is constructed, so it must be created after setContentView.
     */
    public class LoadHomeTask extends AsyncTask<Context, String, String> {
        NearbyPropertyList firstTabData;
        NearbyPropertyList secondTabData;
        ActivityList thirdTabData;
        UserProfile profileInfo;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        LottieAnimationView loadingAnimation = findViewById(R.id.progress_bar2);

        DrawerLayout drawerLayout;
        RelativeLayout menuButton;

        /**
         * Runs on the worker thread through doInBackground. The requests run one after another in
         * this order, and the null return reaches onPostExecute unused. Any parsed value may be
         * null; showHomeData checks only profileInfo.
         */
        protected String fetchHomeData(Context... context) {
            InputStream popularData = PropertyApi.getPopular(MonoCityHome.this, String.valueOf(latitude), String.valueOf(longitude), userHash);
            InputStream nearbyData = PropertyApi.getNearby(MonoCityHome.this, String.valueOf(latitude), String.valueOf(longitude), userHash);
            InputStream friendFeedData = PropertyApi.getFriendFeed(MonoCityHome.this, userHash);
            InputStream profileData = PropertyApi.getMyProfile(MonoCityHome.this, userHash);

            // Parse the responses for the tabs and the profile
            firstTabData = ResponseParser.parseNearbyProperties(popularData, MonoCityHome.this);
            secondTabData = ResponseParser.parseNearbyProperties(nearbyData, MonoCityHome.this);
            thirdTabData = ResponseParser.parseActivityList(friendFeedData, MonoCityHome.this);
            profileInfo = ResponseParser.parseUserProfile(profileData, MonoCityHome.this);

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.setVisibility(View.VISIBLE);

            // Stored here because showHomeData reuses both references to unlock the drawer and
            // re-enable the button.
            drawerLayout = findViewById(R.id.drawer_layout);
            // Lock the drawer while loading
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            menuButton = findViewById(R.id.menuham);
            // Disable the button until the loading is finished
            menuButton.setEnabled(false);

        }

        protected void showHomeData(String s) {
            // Calls AsyncTask's base onPostExecute, which does nothing.
            super.onPostExecute(s);

            // Show admin menu based on ID
            if (profileInfo != null) {
                RelativeLayout mApproveLayout = drawerLayout.findViewById(R.id.approveplaceslayout);
                // The approve-places entry is shown only for the two fixed account ids, compared
                // case-insensitively; nothing here hides it again.
                if (profileInfo.accountId.equalsIgnoreCase("100000000000000000001")
                        || profileInfo.accountId.equalsIgnoreCase("456456456456456456456")) {
                    mApproveLayout.setVisibility(View.VISIBLE);
                }
                TextView_MyriadProBold usernameText = (TextView_MyriadProBold) findViewById(R.id.username);
                usernameText.setText(profileInfo.fullName);

                // Get UI references for profile picture and cover
                final ImageView profileCover = (ImageView) findViewById(R.id.profile_cover);
                final ImageView profilePhoto = (ImageView) findViewById(R.id.profile_photo);

                userId = profileInfo.id;
                // Net worth is counted in thousands. Cash, assets value, 5000 per property and
                // xp/10000 are each truncated to integers, summed and divided by 1000 with integer
                // division. For example, cash 12500.7, assets 30000, 3 properties and 25000 xp
                // give 12500 + 30000 + 15000 + 2 = 57502, so netWorth is 57.
                netWorth = ((int) profileInfo.cash + (int) profileInfo.assetsValue + profileInfo.propertyCount * 5000
                        + (int) (profileInfo.xp / 10000.0)) / 1000;
                playerLevelPoints = (long) (profileInfo.xp);
                // A computed level of 0 is shown and stored as 1, so after a load the lowest level
                // StepIn receives is 1.
                int userLevel = AppUtils.levelForXp(profileInfo.xp);
                if (userLevel == 0) {
                    userLevel = 1;
                }
                playerLevel = userLevel;
                TextView_Mono userLevelText = (TextView_Mono) findViewById(R.id.userlevel);
                userLevelText.setText(String.valueOf(userLevel));

                // Load images using Picasso
                Picasso.get().load(profileInfo.coverPhoto)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(profileCover);

                // The photo is resized to 300 by 300 before the callback adds the progress ring.
                Picasso.get().load(profileInfo.profilePhoto)
                        .resize(300, 300)
                        .placeholder(R.drawable.placeholder)
                        .into(profilePhoto, new Callback() {
                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                                profilePhoto.setImageResource(R.drawable.placeholder);
                            }

                            @Override
                            public void onSuccess() {
                                // Draw the level progress around the profile photo when it loads successfully
                                Bitmap bitmap = ((BitmapDrawable) profilePhoto.getDrawable()).getBitmap();
                                Bitmap newBitmap = AppUtils.circleProgressBitmap(bitmap,
                                        30,
                                        (float) AppUtils.levelProgress(profileInfo.xp));

                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), newBitmap);
                                roundedBitmapDrawable.setCircular(true);
                                roundedBitmapDrawable.setCornerRadius(Math.max(newBitmap.getWidth(), newBitmap.getHeight()) / 2.0f);
                                profilePhoto.setImageDrawable(roundedBitmapDrawable);

                            }
                        });
                // The listener is attached only when a profile has loaded, so the photo does
                // nothing on click until then.
                profilePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Profile.showLevelDialog(profileInfo.xp, MonoCityHome.this);
                    }
                });
            }

            // Rebuild the tab adapter, keeping the active tab
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            // Setting a new adapter moves the pager back to the first page, so the index is read
            // first and restored afterwards. The tab strip is then rebound to the new adapter.
            int previousTab = viewPager.getCurrentItem(); // Save our active tab and restore it at the end

            // Tab data is passed as parsed, even when null.
            HomePagerAdapter homePagerAdapter = new HomePagerAdapter(MonoCityHome.this, firstTabData, secondTabData, thirdTabData);

            viewPager.setAdapter(homePagerAdapter);
            viewPager.setCurrentItem(previousTab);

            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

            tabs.setViewPager(viewPager);

            // These steps run even when profileInfo is null, so the drawer, menu button and
            // spinners are restored after every load.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            menuButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            loadingAnimation.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(String s) {
            showHomeData(s);
        }

        @Override
        protected String doInBackground(Context... context) {
            return fetchHomeData(context);
        }

    }

    /**
     * Sends the messaging token with the stored hash on a worker thread. Nothing is done with the
     * result, and the callbacks only forward to AsyncTask's empty defaults.
     */
    protected class SaveTokenTask extends AsyncTask<Context, String, String> {

        @Override
        protected void onPreExecute() {

        }

        protected String saveToken(Context... context) {
            // Reads the static fcmToken and userHash at the moment the task runs.
            PropertyApi.cloudRegister(MonoCityHome.this, fcmToken, userHash);

            return null;
        }

        protected void onTokenSaved(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onPostExecute(String result) {
            onTokenSaved(result);
        }

        @Override
        protected String doInBackground(Context... context) {
            return saveToken(context);
        }
    }
}
