/*
 * Shows one game place fetched by id and lets the player act on it: step in, buy, make an offer,
 * upgrade or sell. PlaceLoadTask fetches the place off the main thread, then showPlace fills the
 * views and wires the buy/sell and upgrade buttons according to who owns the place. Every action
 * runs as its own AsyncTask that calls PropertyApi with propertyId and userToken, parses an
 * ActionResult, and reports back by toast or dialog, often finishing the activity. Location fixes
 * arrive from LocationService as local broadcasts and keep the step-in button disabled until the
 * first fix accurate to 25 m or better. Fields on the outer activity are the shared state: the
 * coordinates, the token and offerValue are written by one part and read by the tasks.
 */
package gartaro.dice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.text.DecimalFormat;

import model.ActionResult;
import model.ActivityList;
import model.PlaceInfo;
import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

import gartaro.otherclasses.LocationService;
import gartaro.otherclasses.TextView_MyriadProBold;

/**
 * Reads an int extra "propertyid" from the launching intent. With no extras, propertyId keeps its
 * default of 0, and that 0 is the id every request sends.
 */
public class Place extends androidx.fragment.app.FragmentActivity {
    /**
     * Assigned when the binding connects and cleared only in onServiceDisconnected; the activity
     * uses it just to start location updates.
     */
    public LocationService locationService;
    /**
     * The exact text typed into the offer dialog, stored just before MakeOfferTask starts. The
     * task sends it, and its success message shows it unchanged.
     */
    private String offerValue;
    /**
     * Cleared by the first fix with accuracy above 0 and at most 25 m. After that the receiver
     * skips every broadcast, so currentLatitude/currentLongitude and the enabled step-in button
     * stay as that fix left them.
     */
    boolean awaitingFirstFix = true;
    private int propertyId;
    /**
     * The step-in check passes only when the distance is strictly below this value. For example,
     * 29.9 m starts StepInTask, while 30.0 m shows the "too far" toast.
     */
    double maxStepInDistance = 30;                                                   //in meters
    /**
     * These hold 0 until showPlace parses the loaded place. A step-in tap before then measures the
     * distance to latitude 0, longitude 0.
     */
    double placeLatitude = 0;
    double placeLongitude = 0;
    /**
     * Written only by the location receiver and sent with the step-in request, so the server gets
     * the same fix that the distance check used.
     */
    double currentLatitude = 0;
    double currentLongitude = 0;
    /**
     * Null means logged out. It is read once in onCreate to choose the click listeners, and read
     * again at tap time by the owner-name listener.
     */
    private String userToken = null;
    /**
     * Kept in a field so that onDestroy unregisters the very instance that onCreate registered.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Assigned only in the logged-out branch of onCreate. It stays null for logged-in users and is
     * reapplied only when userToken is null.
     */
    private View.OnClickListener loginToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        // Must be read before the listeners below, because its null check picks which set of
        // listeners is installed.
        userToken = AppUtils.getStoredHash(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            propertyId = extras.getInt("propertyid");
        }
        // Starts the load before any listener is set. The load finishes later on the main thread,
        // and showPlace then replaces the buy/sell listener set here.
        PlaceLoadTask placeLoadTask = new PlaceLoadTask();
        placeLoadTask.execute(new Context[]{this});
        // Declared final so that the location receiver below can enable and disable the same view.
        final View stepIn = findViewById(R.id.stepin);
        final View buyOrSell = findViewById(R.id.makeoffer);
        // Logged-out users get only a toast from both buttons. Once the place loads, showPlace
        // labels the buy/sell button and gives it this toast back.
        if (userToken == null) {
            stepIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View va) {
                    Toast.makeText(Place.this, "You must be logged in to do this.", Toast.LENGTH_LONG).show();
                }
            });
            buyOrSell.setOnClickListener(loginToast = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(Place.this, "You must be logged in to do this.", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            stepIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View va) {
                    // Location.distanceTo gives metres, the same unit as maxStepInDistance. The
                    // provider strings are only labels, and the distance depends on the
                    // coordinates alone.
                    Location propertyLocation = new Location("locationA");
                    propertyLocation.setLatitude(placeLatitude);
                    propertyLocation.setLongitude(placeLongitude);
                    Location myLocation = new Location("locationA");
                    myLocation.setLatitude(currentLatitude);
                    myLocation.setLongitude(currentLongitude);
                    // Example: the place is loaded at (10.0, 20.0) and the fix is 0.0002 degrees
                    // of latitude away. That is about 22 m, which is below 30, so the step-in
                    // request is sent.
                    double distance = propertyLocation.distanceTo(myLocation);
                    if (distance < maxStepInDistance) {
                        StepInTask stepInTask = new StepInTask();
                        stepInTask.execute(new Context[]{Place.this});
                    } else {
                        Toast.makeText(Place.this, "Too far away to StepIn to this place.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // The service is started before it is bound; onDestroy stops and unbinds it.
        Intent intent = new Intent(getApplication(), LocationService.class);
        getApplication().startService(intent);
        // Binding is asynchronous. The service reference arrives later in serviceConnection, which
        // is also where location updates are started.
        getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // LocalBroadcastManager runs registered receivers on the main thread, so this code can
        // touch views directly.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                // The fix is read from the "location" parcelable extra of the broadcast.
                Location location = intent.getParcelableExtra("location");
                if (awaitingFirstFix) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                    float accuracy = location.getAccuracy();
                    LottieAnimationView gpsIndicator = (LottieAnimationView) findViewById(R.id.gpsindicator);
                    // Location.getAccuracy returns 0.0 when no accuracy is known, so 0 is treated
                    // like a poor fix. Example: 40 m or 0 shows the low radar and keeps step-in
                    // disabled, while 12 m shows the high radar and enables it.
                    if (accuracy > 25 || accuracy == 0.0) {
                        gpsIndicator.setAnimation(R.raw.radarlow);
                        gpsIndicator.playAnimation();
                        // Disabling and making the view unclickable together keep taps from
                        // reaching the step-in listener until a good fix arrives.
                        stepIn.setEnabled(false);
                        stepIn.setClickable(false);
                    } else {
                        gpsIndicator.setAnimation(R.raw.radarhigh);
                        gpsIndicator.playAnimation();
                        stepIn.setEnabled(true);
                        stepIn.setClickable(true);
                        // This is the only place the flag is cleared, so every later broadcast is
                        // ignored.
                        awaitingFirstFix = false;
                    }
                }
            }
        };
        // Only intents whose action is exactly "LocationUpdated" reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter("LocationUpdated"));
    }

    @Override
    protected void onDestroy() {
        // Lets go of the receiver and the binding, and asks the service to stop: it keeps
        // running while another screen is still bound to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        // Uses the same application context and ServiceConnection instance as the bindService
        // call, which unbinding requires.
        getApplication().unbindService(serviceConnection);
        getApplication().stopService(new Intent(getApplication(), LocationService.class));
        super.onDestroy();
    }


    /**
     * Receives the binder from the bindService call in onCreate and starts location updates once
     * the connection is made.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The class-name suffix check guards the LocalBinder cast below, so a binder from any
            // other component is ignored.
            if (className.getClassName().endsWith("LocationService")) {
                LocationService.LocalBinder b = (LocationService.LocalBinder) binder;
                locationService = b.getService();
                // Broadcasts can start only after this call, so the GPS indicator stays unchanged
                // until the connection completes.
                locationService.startLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().endsWith("LocationService")) {
                // Android calls this only when the connection is lost unexpectedly, not on
                // unbindService, so a normal close never reaches it.
                locationService = null;
            }
        }
    };


    /**
     * Runs fetchPlace on a worker thread through doInBackground and showPlace on the main thread
     * through onPostExecute. The two steps pass data through the placeInfo field, not through the
     * return value.
     */
    protected class PlaceLoadTask extends AsyncTask {
        /**
         * Looked up when the task is constructed, which happens on the main thread after
         * setContentView, so the view exists.
         */
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);
        /**
         * Written by fetchPlace on the worker thread and read by showPlace. AsyncTask makes the
         * write visible to onPostExecute.
         */
        PlaceInfo placeInfo;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Always returns null. The parsed place goes into placeInfo, so showPlace always receives
         * a null json argument.
         */
        protected String fetchPlace(Context... cc) {
            // The id is sent as its decimal string along with the token, which may be null for a
            // logged-out user.
            InputStream rawJson = PropertyApi.getPlaceInfo(Place.this, String.valueOf(propertyId), userToken);
            placeInfo = ResponseParser.parsePropertyDetail(rawJson, Place.this);
            return null;
        }

        /**
         * Fills the screen only when placeInfo is non-null. The layout is revealed and the
         * progress bar hidden in both cases, so a failed load shows an empty screen rather than a
         * spinner.
         */
        protected void showPlace(String json) {
            super.onPostExecute(json);
            // Runs on the UI thread once the place has been loaded.
            if (placeInfo != null) {
                // The coordinates arrive as strings. Parsing them here makes them the target of
                // the step-in distance check.
                placeLatitude = Double.parseDouble(placeInfo.latitude);
                placeLongitude = Double.parseDouble(placeInfo.longitude);
                TextView name = (TextView_MyriadProBold) findViewById(R.id.placename);
                name.setText(placeInfo.name);
                TextView category = (TextView_MyriadProBold) findViewById(R.id.category);
                category.setText(placeInfo.categoryName);
                TextView ownerName = (TextView_MyriadProBold) findViewById(R.id.ownername);
                ownerName.setText("Owned by @" + placeInfo.owner.fullName);
                // The login check runs at tap time, so it reads whatever userToken holds then.
                ownerName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userToken == null) {
                            Toast.makeText(Place.this, "You must be logged in to do this.", Toast.LENGTH_LONG).show();
                        } else {
                            Bundle extras = new Bundle();
                            // The profile screen gets a flag and the owner id converted to a
                            // String.
                            extras.putBoolean("OtherUserProfile", true);
                            extras.putString("OtherUserProfileID", String.valueOf(placeInfo.owner.id));
                            Intent gotoProfile = new Intent(Place.this, Profile.class);
                            gotoProfile.putExtras(extras);
                            startActivity(gotoProfile);
                        }

                    }
                });
                TextView stepInCount = (TextView_MyriadProBold) findViewById(R.id.stepincount);
                stepInCount.setText(String.valueOf(placeInfo.stepInCount));
                TextView level = (TextView_MyriadProBold) findViewById(R.id.levelcount);
                level.setText(String.valueOf(placeInfo.level));
                ImageView coverPhoto = (ImageView) findViewById(R.id.placecoverphoto);
                // The app_cover drawable shows while the image loads and stays if loading fails.
                Picasso.get().load(placeInfo.coverImage).placeholder(R.drawable.app_cover).error(R.drawable.app_cover).into(coverPhoto);

                // The upgrade control keeps its layout visibility only for the player's own
                // places. The other-owner branch hides it.
                View upgrade = findViewById(R.id.upgrade);
                Button buyOrSell = (Button) findViewById(R.id.makeoffer);
                // The comparison ignores case, so "self", "Self" and "SELF" all count as the
                // player's own place.
                if (placeInfo.ownership.equalsIgnoreCase("self")) {
                    //own place: sell and upgrade options
                    buyOrSell.setText(getResources().getString(R.string.sellplace));
                    buyOrSell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                            // The "5%" is fixed text and is not computed from tFee. Amounts are
                            // rounded to cents with Math.round(x*100)/100. For example, tFee
                            // 12.345 becomes 1234.5, rounds to 1235 and shows as 12.35. Dice is
                            // shown unrounded.
                            builder.setMessage("A " + "5" + "%" + "(" + String.valueOf((double) Math.round(placeInfo.tFee * 100.0) / 100) + ") transaction fee will be deducted from value of the Place for this sale. You will also loose any uncollected rent. You will receive " + String.valueOf((double) Math.round(placeInfo.cash * 100.0) / 100) + " in cash and " + String.valueOf(placeInfo.dice) + " Dice.")
                                    .setTitle("Alert!!.")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(true)
                                    .setPositiveButton("Sell It",
                                            new DialogInterface.OnClickListener() {
                                                // Only the positive button starts a request. "Keep
                                                // It" and cancel have empty handlers, because an
                                                // AlertDialog closes itself on any button.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SellPlaceTask sellPlaceTask = new SellPlaceTask();
                                                    sellPlaceTask.execute(new Context[]{Place.this});
                                                }
                                            })
                                    .setNegativeButton("Keep It",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })

                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                    // Set only in the "self" branch, so upgrade taps do nothing on places owned by
                    // others, where the view is also hidden.
                    upgrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                            // uDice is concatenated as it is, while uCash is rounded to cents the
                            // same way as in the sell message.
                            builder.setMessage(placeInfo.uDice + " Dice and " + String.valueOf((double) Math.round(placeInfo.uCash * 100.0) / 100) + " in Cash will be used to upgrade this place.")
                                    .setTitle("Alert!!.")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(true)
                                    .setPositiveButton("Upgrade it.",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    UpgradePlaceTask upgradePlaceTask = new UpgradePlaceTask();
                                                    upgradePlaceTask.execute(new Context[]{Place.this});
                                                }
                                            })
                                    .setNegativeButton("Not now.",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })

                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {//not me
                    // Owners whose id is 2, 3 or 4 get a plain Buy button at the listed price. Any
                    // other owner gets the offer dialog instead.
                    if (placeInfo.owner.id == 2 || placeInfo.owner.id == 3 || placeInfo.owner.id == 4) {
                        buyOrSell.setText(getResources().getString(R.string.buy));
                        buyOrSell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Buying is open only when buyableStatus equals "YES" in any case.
                                // Any other value is passed to AppUtils.formatDate and shown as
                                // the date when buying opens.
                                if (placeInfo.buyableStatus.equalsIgnoreCase("YES")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                                    // Shows the buy price from bDice and bCash, with cash rounded
                                    // to cents. Confirming starts BuyPlaceTask.
                                    builder.setMessage(placeInfo.bDice + " Dice and " + String.valueOf((double) Math.round(placeInfo.bCash * 100.0) / 100) + " in Cash will be used to buy this place.")
                                            .setTitle("Buy")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(true)
                                            .setPositiveButton("Buy it.",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            BuyPlaceTask buyPlaceTask = new BuyPlaceTask();
                                                            buyPlaceTask.execute(new Context[]{Place.this});
                                                        }
                                                    })
                                            .setNegativeButton("Not now.",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    })

                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface arg0) {
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                                    builder.setMessage("Place is under review and can be bought after " + AppUtils.formatDate(placeInfo.buyableStatus))
                                            .setTitle("Under Review")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(true)
                                            .setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    })

                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface arg0) {
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        });

                    } else
                        buyOrSell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (placeInfo.buyableStatus.equalsIgnoreCase("YES")) {
                                    // The input field is built in code and attached with setView
                                    // after create, further down.
                                    final EditText offeredSum = new EditText(Place.this);
                                    offeredSum.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                                    // Minimum shown here is value*1.2 rounded to cents. For
                                    // example, value 100 gives 120.0, and value 83.33 gives
                                    // 99.996, which rounds to 100.0.
                                    builder.setMessage("You can place an offer(the amount will be deducted and place on hold until offer expires or is declined) of value(+20% of value) no less than " + String.valueOf((double) Math.round((placeInfo.value * 1.2) * 100) / 100))
                                            .setTitle("Make your offer")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(true)
                                            .setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            float offered;
                                                            try {
                                                                // Parses the text as a float, while the minimum it
                                                                // is compared against is a double.
                                                                offered = Float.parseFloat(offeredSum.getText().toString());
                                                            } catch (NumberFormatException e) {
                                                                // empty or non-numeric input counts as too low
                                                                offered = Float.NEGATIVE_INFINITY;
                                                            }
                                                            // Subtracting 0.01 lets a bid at the rounded minimum
                                                            // pass. For example, value 83.33 has an exact
                                                            // minimum of 99.996, so a bid of 100.0 passes
                                                            // because 99.986 is less than 100.0. With value 100,
                                                            // a bid of 119.98 is rejected and 120 is accepted.
                                                            if ((placeInfo.value * 1.2) - 0.01 > offered) {
                                                                // False goes to AppUtils.setDialogShowing on the
                                                                // rejected path and true on the accepted path.
                                                                AppUtils.setDialogShowing(dialog, false);
                                                                Toast.makeText(Place.this, "Value must be higher than " + String.valueOf((double) Math.round((placeInfo.value * 1.2) * 100) / 100), Toast.LENGTH_SHORT).show();
                                                                // After a rejection the field is reset to the
                                                                // rounded minimum, so the next OK can send it.
                                                                offeredSum.setText(String.valueOf((double) Math.round((placeInfo.value * 1.2) * 100) / 100));
                                                            } else {
                                                                // The text is stored as typed, not as the parsed
                                                                // float. For example, "150" is sent and shown as
                                                                // "150", not "150.0".
                                                                offerValue = offeredSum.getText().toString();
                                                                AppUtils.setDialogShowing(dialog, true);
                                                                MakeOfferTask makeOfferTask = new MakeOfferTask();
                                                                makeOfferTask.execute(new Context[]{Place.this});
                                                            }
                                                        }
                                                    })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface arg0) {
                                                }
                                            });

                                    // Created first, so setView can attach the field to this
                                    // dialog instance before it is shown.
                                    AlertDialog dialog = builder.create();
                                    dialog.setView(offeredSum);
                                    // The prefilled minimum uses the same rounding as the message,
                                    // so accepting the default always clears the check above.
                                    offeredSum.setText(String.valueOf((double) Math.round((placeInfo.value * 1.2) * 100) / 100));
                                    dialog.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                                    // Same date formatting as the review message above, but with
                                    // wording about a recent change of owner.
                                    builder.setMessage("Place changed ownership recently and can be bought only after " + AppUtils.formatDate(placeInfo.buyableStatus))
                                            .setTitle("Recently Changed Ownership")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(true)
                                            .setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    })

                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface arg0) {
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        });

                    // Hidden for every non-own place, whichever buy path was chosen above.
                    upgrade.setVisibility(View.GONE);
                }
                // Both branches above install new listeners, so logged-out users get the login
                // toast back here on the buy/sell button.
                if (userToken == null) buyOrSell.setOnClickListener(loginToast);

                // The pattern always prints two decimals and groups thousands. For example,
                // 1234567.5 gives "1,234,567.50". With no required integer digit, 0.5 gives ".50".
                DecimalFormat myFormatter = new DecimalFormat("#,###,###.00");
                TextView valueAmount = (TextView_MyriadProBold) findViewById(R.id.valueamount);
                String value = myFormatter.format(placeInfo.value);
                // Html.fromHtml turns the cash string resource into text. Concatenating it into a
                // String keeps only its plain characters.
                valueAmount.setText("Value: " + Html.fromHtml(getResources().getString(R.string.cash)) + value);
                TextView rentAmount = (TextView_MyriadProBold) findViewById(R.id.rentamount);
                String rent = myFormatter.format(placeInfo.rent);
                rentAmount.setText("Rent: " + Html.fromHtml(getResources().getString(R.string.cash)) + rent);
                final ListView placeAcitivityList = (ListView) findViewById(R.id.placeviewlist);
                // A null activities list is allowed, because the adapter then reports zero rows.
                PlaceActivityAdapter adapter = new PlaceActivityAdapter(Place.this, placeInfo.activities);
                placeAcitivityList.setAdapter(adapter);
            }
            // Runs whether or not the place loaded, so the spinner never stays up once the task
            // finishes.
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.placelayout);
            layout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }//protected void showPlace

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a Context[], which Java passes through the varargs unchanged, so
            // the cast succeeds.
            return fetchPlace((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The argument is always null, because fetchPlace returns null.
            showPlace((String) o);
        }
    }

    /**
     * Lists the place's activity history from the parallel arrays in ActivityList. Row i reads
     * index i of ids, ownerPhotos, agos, actions and ownerNames.
     */
    public class PlaceActivityAdapter extends BaseAdapter {
        /**
         * Read directly by index. Every array is assumed to be at least as long as ids, which sets
         * the row count.
         */
        ActivityList activities;
        private LayoutInflater inflater;
        private Context context;

        public PlaceActivityAdapter(Context context, ActivityList activities) {
            inflater = LayoutInflater.from(context);
            this.activities = activities;
            // Kept for the resources that the rounded-image callback needs.
            this.context = context;
        }

        @Override
        public int getCount() {
            // Zero rows when no activity list was given.
            if (activities != null)
                return activities.ids.length;
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // The position itself is returned, not the activity data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityViewHolder holder;
            // A recycled row is reused as it is. Otherwise the row is inflated with no parent, so
            // its layout params come from the ListView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_place_activity_list, null);
            }
            holder = new ActivityViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.placeimage);
            holder.details = (TextView) convertView.findViewById(R.id.activitydetails);
            holder.postage = (TextView) convertView.findViewById(R.id.postage);
            String imageUrl = activities.ownerPhotos[position];
            // AppUtils.timeAgo formats the row's agos entry for display.
            holder.postage.setText(AppUtils.timeAgo(activities.agos[position]));
            // "Sold" and "Bought" get full sentences in any case. Any other action is shown as the
            // owner name followed by the raw action text.
            if (activities.actions[position].equalsIgnoreCase("Sold"))
                holder.details.setText("Was sold by " + activities.ownerNames[position]);
            else if (activities.actions[position].equalsIgnoreCase("Bought"))
                holder.details.setText("Was bought by " + activities.ownerNames[position]);
            else
                holder.details.setText(activities.ownerNames[position] + " " + activities.actions[position]);
            // Captured as final so that the Picasso callback can reach the same ImageView.
            final ImageView image = holder.image;
            // Images are resized to 300 by 300 pixels before display. The callback replaces the
            // loaded image with a circular copy, or with a placeholder on error.
            Picasso.get().load(imageUrl)
                    .resize(300, 300)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            image.setImageResource(R.drawable.placeholder);//use a placeholder if there was an error loading image
                        }

                        @Override
                        public void onSuccess() {
                            // Relies on the drawable Picasso just set being a BitmapDrawable, so
                            // the raw bitmap can be wrapped again.
                            Bitmap imageBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                            RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), imageBitmap);
                            imageDrawable.setCircular(true);
                            // Half the longer side gives a full circle. For a 300 by 300 image
                            // that is a radius of 150.
                            imageDrawable.setCornerRadius((Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f));
                            image.setImageDrawable(imageDrawable);
                        }
                    });
            convertView.setTag(holder);
            // The row view's id is set to its position.
            convertView.setId(position);
            return convertView;
        }

        class ActivityViewHolder {
            ImageView image;
            TextView details;
            TextView postage;
        }
    }

    /**
     * Sends the step-in with the stored fix. On success it shows a report dialog whose close
     * finishes the activity; on failure it shows a toast and the screen stays open.
     */
    protected class StepInTask extends AsyncTask {
        ActionResult result;
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String stepIn(Context... cc) {
            // Sends the coordinates of the first good fix, the same ones the distance check used.
            InputStream rawJson = PropertyApi.stepInProperty(Place.this, userToken, propertyId, currentLatitude, currentLongitude);
            // Kept in a field for onStepInResult. A null result means there was no usable
            // response.
            result = ResponseParser.parseStatusResponse(rawJson);
            return null;
        }

        protected void onStepInResult(String s) {
            super.onPostExecute(s);
            if (result != null) {
                Toast toast;
                String msg;
                if (result.statusCode == 200) {
                    // A positive diceEarned shows the dice gained and rent paid. Zero or less
                    // shows the rent collected instead, from cashEarned.
                    if (result.diceEarned > 0)
                        msg = "You got " + String.valueOf(result.diceEarned) + " Dice and paid " + String.valueOf(result.cashPaid) + " in Rent for this Step-In.";
                    else
                        msg = "You collected " + String.valueOf(result.cashEarned) + " as Rent.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                    builder.setMessage(msg)
                            .setTitle("Step-In Report")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Both OK and cancel close the activity without
                                            // setting a result.
                                            finish();
                                        }
                                    })

                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // A non-200 status shows the server message, and the screen stays open.
                    toast = Toast.makeText(Place.this, result.message, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                Toast toast = Toast.makeText(Place.this, "Couldn't step-in, :(", Toast.LENGTH_LONG);
                toast.show();
            }
            // Runs on every path, so the spinner hides on success, failure or a null result.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return stepIn((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onStepInResult((String) o);
        }
    }

    /**
     * Sends offerValue as the bid. Whenever a result comes back, success or not, the dialog closes
     * the activity with RESULT_OK.
     */
    protected class MakeOfferTask extends AsyncTask {
        ActionResult result;
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String makeOffer(Context... cc) {
            // offerValue must already be set, because the offer dialog stores it before it starts
            // this task.
            InputStream rawJson = PropertyApi.makeOffer(Place.this, String.valueOf(propertyId), userToken, offerValue);
            result = ResponseParser.parseStatusResponse(rawJson);
            return null;
        }

        protected void onOfferResult(String s) {
            super.onPostExecute(s);
            if (result != null) {
                String msg;
                String title;
                AlertDialog dialog;
                // Success shows a toast and an explanation dialog. A non-200 status shows the
                // server message in the same kind of dialog.
                if (result.statusCode == 200) {
                    Toast.makeText(Place.this, "Your offer was sent to the owner of the place.", Toast.LENGTH_LONG).show();
                    // The message repeats offerValue as the player typed it.
                    msg = "Your offer value of " + offerValue + " was deducted from your balances, it will be refunded if player declines or offer time expires.";
                    title = "Buy";
                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                    builder.setMessage(msg)
                            .setTitle(title)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent();
                                            // The result intent is empty, so only the RESULT_OK
                                            // code carries information.
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    })

                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });

                    dialog = builder.create();

                } else {
                    msg = result.message;
                    title = "Buy";
                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                    builder.setMessage(msg)
                            .setTitle(title)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    })

                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });

                    dialog = builder.create();
                }
                // One show call covers both branches, since each assigns dialog.
                dialog.show();
            } else {
                // Only a null result leaves the screen open, with a toast.
                Toast toast = Toast.makeText(Place.this, "Couldn't make the offer :(", Toast.LENGTH_LONG);
                toast.show();
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return makeOffer((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onOfferResult((String) o);
        }
    }

    /**
     * Buys at the fixed price. Success closes the activity with RESULT_OK after a receipt dialog;
     * failure shows a toast and the screen stays open.
     */
    protected class BuyPlaceTask extends AsyncTask {
        ActionResult result;
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String buyPlace(Context... cc) {
            // Sends no price; only the id and token go with the request.
            InputStream rawJson = PropertyApi.buyProperty(Place.this, String.valueOf(propertyId), userToken);
            result = ResponseParser.parseStatusResponse(rawJson);
            return null;
        }

        protected void onBuyResult(String s) {
            super.onPostExecute(s);
            if (result != null) {
                String msg;
                String title;
                AlertDialog dialog = null;
                Toast toast;
                if (result.statusCode == 200) {
                    toast = Toast.makeText(Place.this, "You took ownership of the place.", Toast.LENGTH_LONG);
                    toast.show();
                    // diceSpent is shown as it is, while cashPaid is rounded to cents.
                    msg = "You paid " + String.valueOf(result.diceSpent) + " in Dice and " + String.valueOf((double) Math.round(result.cashPaid * 100.0) / 100) + " in Cash for this purchase.";
                    title = "Buy";
                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                    builder.setMessage(msg)
                            .setTitle(title)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    })

                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                } else {
                    // A non-200 status shows the server message and keeps the activity open for
                    // another try.
                    toast = Toast.makeText(Place.this, result.message, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                Toast toast = Toast.makeText(Place.this, "Couldn't buy it :(", Toast.LENGTH_LONG);
                toast.show();
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buyPlace((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onBuyResult((String) o);
        }
    }

    /**
     * Upgrades the player's own place. Its success and failure handling mirror BuyPlaceTask, with
     * upgrade wording.
     */
    protected class UpgradePlaceTask extends AsyncTask {
        ActionResult result;
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String upgradePlace(Context... cc) {
            // Like buying, the request carries only the id and token.
            InputStream rawJson = PropertyApi.upgradeProperty(Place.this, String.valueOf(propertyId), userToken);
            result = ResponseParser.parseStatusResponse(rawJson);
            return null;
        }

        protected void onUpgradeResult(String s) {
            super.onPostExecute(s);
            if (result != null) {
                String msg;
                String title;
                AlertDialog dialog = null;
                Toast toast;
                if (result.statusCode == 200) {
                    toast = Toast.makeText(Place.this, "You upgraded the place.", Toast.LENGTH_LONG);
                    toast.show();
                    // Cash is rounded to cents as in the other receipts.
                    msg = "You paid " + String.valueOf(result.diceSpent) + " in Dice and " + String.valueOf((double) Math.round(result.cashPaid * 100.0) / 100) + " in Cash for this upgrade.";
                    title = "Upgrade";
                    AlertDialog.Builder builder = new AlertDialog.Builder(Place.this);
                    builder.setMessage(msg)
                            .setTitle(title)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    })

                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                } else {
                    toast = Toast.makeText(Place.this, result.message, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                Toast toast = Toast.makeText(Place.this, "Couldn't upgrade it :(", Toast.LENGTH_LONG);
                toast.show();
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return upgradePlace((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onUpgradeResult((String) o);
        }
    }

    /**
     * Sells the player's own place. On success it finishes at once with RESULT_OK, with no receipt
     * dialog.
     */
    protected class SellPlaceTask extends AsyncTask {
        ActionResult result;
        LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar2);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String sellPlace(Context... cc) {
            // Only the id and token are sent; the amounts in the confirmation dialog came from the
            // loaded place.
            InputStream rawJson = PropertyApi.sellProperty(Place.this, String.valueOf(propertyId), userToken);
            result = ResponseParser.parseStatusResponse(rawJson);
            return null;
        }

        protected void onSellResult(String s) {
            super.onPostExecute(s);
            if (result != null) {
                Toast toast;
                if (result.statusCode == 200) {
                    toast = Toast.makeText(Place.this, "You sold the place", Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    // Called right after the toast; a toast is shown outside the activity, so it
                    // still appears after finish.
                    finish();
                } else {
                    toast = Toast.makeText(Place.this, result.message, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                // A null result leaves the screen open, so selling can be retried.
                Toast toast = Toast.makeText(Place.this, "Couldn't sell it :(", Toast.LENGTH_LONG);
                toast.show();
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sellPlace((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSellResult((String) o);
        }
    }
}
