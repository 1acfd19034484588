/*
 * Shows a user's profile screen, either the caller's own or, when the launching intent asks for
 * it, another user's by id. Loading runs in two background stages. The first fetches and parses
 * the profile, then fills the header and follow buttons on the main thread and starts the second.
 * The second fetches the activity and property lists and hands both to a two-tab pager. Each tab
 * fragment builds either a list of activity rows or a two-column grid of property cards from those
 * lists, and tapping a row or card opens Place with the property id. The stored hash and the
 * other-user flag and id are activity fields that every task reads, and a static helper draws the
 * level dialog with XP progress and badge images.
 */
package gartaro.dice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.text.DecimalFormat;

import model.ActionList;
import model.ActionResult;
import model.CoverList;
import model.UserProfile;
import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

import gartaro.otherclasses.TextView_Mono;
import gartaro.otherclasses.TextView_MyriadProBold;
import gartaro.otherclasses.TextView_Roboto;

/**
 * Holds only the profile target and the session hash; all parsed data lives in the load tasks and
 * is passed on to the adapters and fragments rather than stored here.
 */
public class Profile extends FragmentActivity {

  /**
   * Chooses which API calls the profile and data tasks make: true selects the calls that take
   * otherUserProfileId.
   */
  private boolean otherUserProfile = false;
  /**
   * otherUserProfileId keeps "0" unless the intent supplies one; the follow and unfollow tasks
   * send it whatever the flag says, but their buttons stay hidden unless the parsed profile's
   * owner is "other". userHash is read from storage in onCreate.
   */
  private String otherUserProfileId = "0", userHash;
  
  /**
   * Can be called with any Context that can host a dialog and needs no Profile instance. The
   * dialog is shown first, and its window is then sized to wrap its content, given a transparent
   * background and centred.
   */
  public static void showLevelDialog(double xp, final Context context) {
    final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
    dialog.setContentView(R.layout.dialog_profile);
    dialog.setCancelable(true);
    dialog.show();

    Window window = dialog.getWindow();
    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setGravity(Gravity.CENTER);

    // The level comes from the XP alone; unlike the profile header, a level of 0 is not raised to
    // 1 here, so the dialog shows level and level + 1 exactly as returned.
    int level = AppUtils.levelForXp(xp);
    double nextLevelxp = AppUtils.xpForLevel(level);
    TextView_Mono userlevel = (TextView_Mono) dialog.findViewById(R.id.xplevel);
    // Both values are cast to int, which drops any fraction: an xp of 1234.9 with a next-level
    // value of 2000.0 reads "1234/2000".
    userlevel.setText(String.valueOf((int) xp) + "/" + String.valueOf((int) nextLevelxp));

    TextView_MyriadProBold currentLevel = (TextView_MyriadProBold) dialog.findViewById(R.id.currentlevel);
    currentLevel.setText(String.valueOf(level));

    TextView_MyriadProBold nextLevel = (TextView_MyriadProBold) dialog.findViewById(R.id.nextlevel);
    nextLevel.setText(String.valueOf(level + 1));

    // levelProgress is scaled by 100 and then truncated for the bar: a progress of 0.456 gives
    // 45.6 and sets 45.
    double percentage = AppUtils.levelProgress(xp) * 100;

    ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
    progressBar.setProgress((int) percentage);

    // Each badge loads with its own Picasso request at 300 by 300 pixels. A failed load shows the
    // placeholder, and a successful one is replaced by a circular copy of the loaded bitmap. The
    // callbacks run later on the main thread, after this method has returned.
    final ImageView badge1 = (ImageView) dialog.findViewById(R.id.badge1);
    Picasso.get().load("https://game-assets.example/images/badges/elder.png")
            .resize(300, 300)
            .into(badge1, new Callback() {
              @Override
              public void onError(Exception e) {

                badge1.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                // The cast relies on Picasso having set a BitmapDrawable on the view, which is how
                // it delivers a loaded image.
                Bitmap bitmap = ((BitmapDrawable) badge1.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                // Half the larger side gives a full circle: a 300 by 300 bitmap gets a radius of
                // 150.
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge1.setImageDrawable(imageDrawable);
              }
            });

    final ImageView badge2 = (ImageView) dialog.findViewById(R.id.badge2);
    Picasso.get().load("https://game-assets.example/images/badges/earlyadopter.png")
            .resize(300, 300)
            .into(badge2, new Callback() {
              @Override
              public void onError(Exception e) {

                badge2.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) badge2.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge2.setImageDrawable(imageDrawable);
              }
            });

    final ImageView badge3 = (ImageView) dialog.findViewById(R.id.badge3);
    Picasso.get().load("https://game-assets.example/images/badges/entrepreneur.png")
            .resize(300, 300)
            .into(badge3, new Callback() {
              @Override
              public void onError(Exception e) {

                badge3.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) badge3.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge3.setImageDrawable(imageDrawable);
              }
            });

    final ImageView badge4 = (ImageView) dialog.findViewById(R.id.badge4);
    // This badge alone is resized to 400 by 300, so its rounded drawable gets a radius of 200,
    // half of the 400 side.
    Picasso.get().load("https://game-assets.example/images/badges/fan2.png")
            .resize(400, 300)
            .into(badge4, new Callback() {
              @Override
              public void onError(Exception e) {

                badge4.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) badge4.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge4.setImageDrawable(imageDrawable);
              }
            });

    final ImageView badge5 = (ImageView) dialog.findViewById(R.id.badge5);
    Picasso.get().load("https://game-assets.example/images/badges/leader.png")
            .resize(300, 300)
            .into(badge5, new Callback() {
              @Override
              public void onError(Exception e) {

                badge5.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) badge5.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge5.setImageDrawable(imageDrawable);
              }
            });

    final ImageView badge6 = (ImageView) dialog.findViewById(R.id.badge6);
    Picasso.get().load("https://game-assets.example/images/badges/pioneer.png")
            .resize(300, 300)
            .into(badge6, new Callback() {
              @Override
              public void onError(Exception e) {

                badge6.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) badge6.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge6.setImageDrawable(imageDrawable);
              }
            });

    final ImageView badge7 = (ImageView) dialog.findViewById(R.id.badge7);
    Picasso.get().load("https://game-assets.example/images/badges/supporter.png")
            .resize(300, 300)
            .into(badge7, new Callback() {
              @Override
              public void onError(Exception e) {

                badge7.setImageResource(R.drawable.placeholder);
              }

              @Override
              public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) badge7.getDrawable()).getBitmap();
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                imageDrawable.setCircular(true);
                imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                badge7.setImageDrawable(imageDrawable);
              }
            });

    // The same tint is set on all seven views right away, before any load callback has run. The
    // filter belongs to the ImageView, so the placeholder or rounded image set later is drawn
    // through it too.
    badge1.setColorFilter(Color.parseColor("#AAE6E6FA"));
    badge2.setColorFilter(Color.parseColor("#AAE6E6FA"));
    badge3.setColorFilter(Color.parseColor("#AAE6E6FA"));
    badge4.setColorFilter(Color.parseColor("#AAE6E6FA"));
    badge5.setColorFilter(Color.parseColor("#AAE6E6FA"));
    badge6.setColorFilter(Color.parseColor("#AAE6E6FA"));
    badge7.setColorFilter(Color.parseColor("#AAE6E6FA"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // No fragments are restored from a saved state: the tabs hold lists that only the load below
    // gives them, and that load builds the pager again.
    super.onCreate(null);

    // Extras are optional: with none, the screen loads the caller's own profile using the field
    // defaults above.
    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      this.otherUserProfile = extras.getBoolean("OtherUserProfile", false);
      this.otherUserProfileId = extras.getString("OtherUserProfileID", "0");
    }

    // userHash must be set before the load task starts, because the background fetch reads it.
    userHash = AppUtils.getStoredHash(this);
    new ProfileLoadTask().execute(new Context[]{this});
  }

  /**
   * Static, so it holds no reference to a Profile instance; everything it shows comes through the
   * constructor arguments.
   */
  public static class ProfileTabFragment extends Fragment {

    Context context;
    int tabIndex;
    ActionList activityList;
    CoverList placeList;

    /**
     * The lists may be null; each adapter then reports zero items, so the tab is empty instead of
     * failing.
     */
    public ProfileTabFragment(Context c, int position, ActionList activities, CoverList places) {
      super();

      context = c;
      tabIndex = position;

      activityList = activities;
      placeList = places;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView;

      // Index 0 is the activity list. Every other index, which with the pager's count of 2 means
      // only 1, is the property grid.
      if(tabIndex == 0) {
        rootView = inflater.inflate(gartaro.dice.R.layout.fragment_profile_header_and_list, container, false);

        ActivityAdapter adapter = new ActivityAdapter(context, activityList);
        ListView listview = (ListView) rootView.findViewById(gartaro.dice.R.id.homelist);
        listview.setAdapter(adapter);
      } else {
        rootView = inflater.inflate(R.layout.fragment_profile_header_and_list_places, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Two cards per row; the number of cards comes from the place adapter's item count.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        PlaceAdapter adapter = new PlaceAdapter(context, placeList);
        recyclerView.setAdapter(adapter);
      }

      return rootView;
    }

    /**
     * Each row is built from the parallel arrays of the activity list, read by position.
     */
    public class ActivityAdapter extends BaseAdapter {
      private Context context;
      private LayoutInflater inflater;

      ActionList activityList;

      public ActivityAdapter(Context c, ActionList actList) {
        context = c;
        inflater = LayoutInflater.from(c);
        activityList = actList;
      }

      @Override
      public int getCount() {
        // ids.length sets the row count. placePhotos, xpReceived, names, addresses, actions, the
        // amount arrays, stepInDice, rentCollected, stepinRents, placeIds and agos are indexed by
        // the same position, so each must be at least as long. A null list gives an empty tab.
        if (activityList != null)
          return activityList.ids.length;
        else
          return 0;
      }

      @Override
      public Object getItem(int position) {
        // Rows are addressed only by position; no row object is returned, and the click listener
        // reads the arrays directly.
        return position;
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        // Groups thousands and shows no decimals: 1234567 prints as 1,234,567, and 2.5 rounds
        // half-even to 2.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        // A new row is inflated on every call and the passed convertView is replaced, so each call
        // starts from the layout's default labels. That matters for actions that set only some of
        // the four amount fields.
        convertView = inflater.inflate(gartaro.dice.R.layout.element_activities_list, null);

        ActivityViewHolder viewHolder = new ActivityViewHolder();

        viewHolder.placeImage = (ImageView) convertView.findViewById(gartaro.dice.R.id.placeimage);

        // The placeholder shows both while the image loads and if the load fails.
        Picasso.get().load(activityList.placePhotos[position])
                .placeholder(gartaro.dice.R.drawable.placeholder)
                .error(gartaro.dice.R.drawable.placeholder).into(viewHolder.placeImage);

        viewHolder.divider = convertView.findViewById(gartaro.dice.R.id.theline);
        viewHolder.xpGainNeeded = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.xpgaineed);
        viewHolder.xpGainNeeded.setText("XP: " + String.valueOf(activityList.xpReceived[position]));

        // Hides the separator on the last row only: with 5 rows, position 4 gives 4 + 1 == 5.
        if ((position + 1) == getCount()) {
          viewHolder.divider.setVisibility(View.GONE);
        }

        viewHolder.placeName = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.placename);
        viewHolder.placeName.setText(activityList.names[position]);

        viewHolder.address = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.address);
        viewHolder.address.setText(activityList.addresses[position]);

        viewHolder.activityAmount = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.activityamount);
        viewHolder.activityLabel = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.activitylabel);
        viewHolder.points = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.points);
        viewHolder.pointLabel = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.pointlabel);

        // Action strings are matched case-insensitively, and each block sets its own labels. A row
        // whose action matches none keeps the layout defaults for the label and amount views.
        // Created and Upgraded share one presentation.
        if (activityList.actions[position].equalsIgnoreCase("Created") || activityList.actions[position].equalsIgnoreCase("Upgraded")) {
          viewHolder.activityLabel.setText(context.getResources().getString(gartaro.dice.R.string.activity_createdlabel));
          viewHolder.pointLabel.setText(context.getResources().getString(gartaro.dice.R.string.dicespentlabel));

          // Concatenation turns the Spanned from Html.fromHtml into plain text, so the resource's
          // decoded characters survive but any styling is lost. Three spaces separate it from the
          // formatted amount.
          viewHolder.activityAmount.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.cash)) + "   " + formatter.format(activityList.cashAmounts[position]));
          viewHolder.points.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.dice)) + "   " + formatter.format(activityList.diceAmounts[position]));
        }

        if (activityList.actions[position].equalsIgnoreCase("Sold")) {
          viewHolder.activityLabel.setText(context.getResources().getString(gartaro.dice.R.string.activity_soldlabel));
          viewHolder.pointLabel.setText(context.getResources().getString(gartaro.dice.R.string.diceearninglabel));

          viewHolder.activityAmount.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.cash)) + "   " + formatter.format(activityList.cashAmounts[position]));
          viewHolder.points.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.dice)) + "   " + formatter.format(activityList.diceAmounts[position]));
        }

        // An offer sets only the activity label and the cash amount; pointLabel and points keep
        // their layout defaults.
        if (activityList.actions[position].equalsIgnoreCase("Made An Offer")) {
          viewHolder.activityLabel.setText(context.getResources().getString(gartaro.dice.R.string.activity_offerlabel));
          viewHolder.activityAmount.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.cash)) + "   " + formatter.format(activityList.cashAmounts[position]));
        }

        if (activityList.actions[position].equalsIgnoreCase("Stepped In")) {
          // A Stepped In entry with zero dice is shown as rent collected and reads rentCollected
          // instead of stepinRents. Any non-zero dice value shows the step-in cash and dice.
          if (activityList.stepInDice[position] == 0) {
            //rent collected
            viewHolder.activityLabel.setText(context.getResources().getString(gartaro.dice.R.string.rentcollectedlabel));
            viewHolder.activityAmount.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.cash)) + "   " + formatter.format(activityList.rentCollected[position]));
          } else {
            viewHolder.activityLabel.setText(context.getResources().getString(gartaro.dice.R.string.activity_stepinlabel));
            viewHolder.pointLabel.setText(context.getResources().getString(gartaro.dice.R.string.diceearninglabel));

            viewHolder.activityAmount.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.cash)) + "   " + formatter.format(activityList.stepinRents[position]));
            viewHolder.points.setText(Html.fromHtml(context.getResources().getString(gartaro.dice.R.string.dice)) + "   " + formatter.format(activityList.stepInDice[position]));
          }
        }

        // The listener captures this row's position. When tapped, it opens Place with that entry's
        // placeIds value as the int extra "propertyid".
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle b = new Bundle();
            b.putInt("propertyid", activityList.placeIds[position]);
            Intent i = new Intent(context, Place.class);
            i.putExtras(b);
            context.startActivity(i);
          }
        });

        viewHolder.date = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.date);
        // agos[position] is passed to AppUtils.timeAgo, and its returned text is shown as the
        // date.
        viewHolder.date.setText(AppUtils.timeAgo(activityList.agos[position]));

        viewHolder.action = (TextView_MyriadProBold) convertView.findViewById(gartaro.dice.R.id.action);
        viewHolder.action.setText(activityList.actions[position]);

        // The holder is stored only as a tag and getView never reads a tag back. The view id is
        // set to the row position.
        convertView.setTag(viewHolder);
        convertView.setId(position);
        return convertView;
      }

      /**
       * Plain holder for one row's views, filled anew in each getView call.
       */
      class ActivityViewHolder {
        ImageView placeImage;
        View divider;
        TextView_MyriadProBold placeName;
        TextView_MyriadProBold address;
        TextView_MyriadProBold activityAmount;
        TextView_MyriadProBold activityLabel;
        TextView_MyriadProBold pointLabel;
        TextView_MyriadProBold points;
        TextView_MyriadProBold date;
        TextView_MyriadProBold action;
        TextView_MyriadProBold xpGainNeeded;

      }
    }

    /**
     * Raw RecyclerView.Adapter, so onBindViewHolder receives the base holder type and casts it to
     * PlaceViewHolder. That cast holds because onCreateViewHolder creates only that type.
     */
    public class PlaceAdapter extends RecyclerView.Adapter {

      private Context context;
      CoverList placeList;

      public PlaceAdapter(Context context, CoverList placeList) {
        this.context = context;
        this.placeList = placeList;
      }

      @Override
      public long getItemId(int i) {
        // Returns the property id for the position as the item id, instead of the position itself.
        return placeList.propertyIds[i];
      }

      @Override
      public int getItemCount() {
        if (placeList != null)
          return placeList.propertyIds.length;
        else
          return 0;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlace((PlaceViewHolder) holder, position);
      }

      @Override
      public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.place_card, parent, false);
        return new PlaceViewHolder(view);
      }

      public void bindPlace(PlaceViewHolder holder, final int position) {
        // Two fixed decimals with no forced leading zero: 1234.5 prints as 1,234.50 and 0.5 prints
        // as .50.
        DecimalFormat formatter = new DecimalFormat("#,###,###.00");

        // Shows the launcher icon while loading and on error, not the placeholder used by the
        // activity rows.
        Picasso.get().load(placeList.coverPhotos[position])
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher).into(holder.placeImage);

        holder.placeName.setText(placeList.names[position]);
        holder.address.setText(placeList.addresses[position]);
        // No spaces join the plain-text currency symbol to the price here, unlike the activity
        // rows.
        holder.valueAmount.setText(Html.fromHtml(context.getResources().getString(R.string.cash)) + formatter.format(placeList.prices[position]));

        // Only the card, not the whole item view, takes the tap. It opens Place with the same
        // "propertyid" extra the activity rows send.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putInt("propertyid", placeList.propertyIds[position]);
            Intent intent = new Intent(context, Place.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
          }
        });
      }

      /**
       * Looks up each view once, when the holder is created; bindPlace then only writes text,
       * starts the image request and sets the click listener.
       */
      public class PlaceViewHolder extends RecyclerView.ViewHolder {
        public TextView_MyriadProBold placeName;
        public ImageView placeImage;
        public TextView_MyriadProBold address;
        public TextView_MyriadProBold valueAmount;
        public CardView cardView;
        /**
         * This field hides RecyclerView.ViewHolder's own itemView; both refer to the view passed
         * to the constructor.
         */
        public View itemView;

        public PlaceViewHolder(View itemView) {
          super(itemView);

          this.itemView = itemView;
          placeName = (TextView_MyriadProBold) itemView.findViewById(R.id.placename);
          placeImage = (ImageView) itemView.findViewById(R.id.placeimage);
          address = (TextView_MyriadProBold) itemView.findViewById(R.id.address);
          valueAmount = (TextView_MyriadProBold) itemView.findViewById(R.id.valueamount);
          cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
      }
    }
  }

  /**
   * Non-static so that getPageTitle can use the activity's resources. It passes the same two lists
   * to every fragment it creates.
   */
  public class ProfilePagerAdapter extends FragmentPagerAdapter {

    Context context;
    ActionList activityList;
    CoverList placeList;

    public ProfilePagerAdapter(FragmentManager fm, Context c, ActionList activities, CoverList places) {
      super(fm);

      context = c;
      activityList = activities;
      placeList = places;
    }

    @Override
    public int getCount() {
      // Exactly two tabs: activities at 0 and properties at 1.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case 0:
          return getResources().getString(R.string.myactivities);
        case 1:
          return getResources().getString(R.string.myproperties);
      }
      // Not reached while getCount stays at 2.
      return null;
    }

    @Override
    public Fragment getItem(int position) {
      // FragmentPagerAdapter calls this only when the manager has no fragment for the position
      // yet, so a fragment built here keeps the lists it was given.
      return new ProfileTabFragment(context, position, activityList, placeList);
    }
  }

  /**
   * First of the two loading stages. The raw AsyncTask type makes doInBackground take Object[] and
   * return Object. The String result of fetchProfile is always null and only passes through the
   * casts.
   */
  protected class ProfileLoadTask extends AsyncTask {

    /**
     * Written on the background thread and read in showProfile on the main thread after the
     * background work ends, an order AsyncTask guarantees.
     */
    UserProfile profileData;

    protected String fetchProfile(Context... activity) {

      InputStream response = null;

      // Another user's profile is requested by id; otherwise the caller's own profile is requested
      // with the hash alone.
      if (otherUserProfile) {
        response = PropertyApi.getProfile(Profile.this, userHash, otherUserProfileId);
      } else {
        response = PropertyApi.getMyProfile(Profile.this, userHash);
      }

      // profileData stays null when parsing yields nothing, and showProfile treats that as no
      // data.
      profileData = ResponseParser.parseUserProfile(response, Profile.this);

      return null;
    }

    protected void showProfile(String result) {
      // The layout is set whether or not data arrived, so a failed load still shows the real
      // layout with its default text. onCreate sets no content view before this point.
      setContentView(R.layout.activity_mono_city_profile);

      // With no data nothing else happens: no images, no button setup, and the second stage never
      // starts.
      if (profileData != null) {

        ImageView coverPhoto = (ImageView) findViewById(R.id.coverphoto);
        final ImageView profilePhoto = (ImageView) findViewById(R.id.profilephoto);

        Picasso.get().load(profileData.coverPhoto)
                .error(R.drawable.placeholder)
                .into(coverPhoto);

        // Calls AsyncTask's own onPostExecute hook with the result; it does not re-enter
        // showProfile.
        super.onPostExecute(result);

        // Dice and cash use two decimals, while follower and property counts use none: 1500
        // followers prints as 1,500.
        DecimalFormat formatter = new DecimalFormat("#,###,###.00");
        DecimalFormat wholeFormatter = new DecimalFormat("#,###,###");

        TextView_Roboto textView_roboto = (TextView_Roboto) findViewById(R.id.dicepoints);
        textView_roboto.setText(Html.fromHtml(getResources().getString(R.string.dice)) + formatter.format(profileData.dice));

        textView_roboto = (TextView_Roboto) findViewById(R.id.cashamount);
        textView_roboto.setText(Html.fromHtml(getResources().getString(R.string.cash)) + formatter.format(profileData.cash));

        textView_roboto = (TextView_Roboto) findViewById(R.id.friendsamount);
        textView_roboto.setText(wholeFormatter.format(profileData.followerCount));

        textView_roboto = (TextView_Roboto) findViewById(R.id.propertiesamount);
        textView_roboto.setText(wholeFormatter.format(profileData.propertyCount));

        textView_roboto = (TextView_Roboto) findViewById(R.id.name);
        textView_roboto.setText(profileData.fullName);

        textView_roboto = (TextView_Roboto) findViewById(R.id.pmessage);
        textView_roboto.setText(profileData.tagLine);

        // The header never shows a level below 1: if the XP maps to level 0, the header displays
        // 1.
        int userlevel = AppUtils.levelForXp(profileData.xp);

        if (userlevel == 0) {
          userlevel = 1;
        }

        TextView_Mono textView_mono = (TextView_Mono) findViewById(R.id.userlevel);
        textView_mono.setText(String.valueOf(userlevel));

        // Tapping the profile photo opens the level dialog for this profile's XP.
        profilePhoto.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showLevelDialog(profileData.xp, Profile.this);
          }
        });

        Picasso.get().load(profileData.profilePhoto)
                .resize(300, 300)
                .into(profilePhoto, new Callback() {
                  @Override
                  public void onError(Exception e) {
                    e.printStackTrace();
                    profilePhoto.setImageResource(R.drawable.placeholder);
                  }

                  @Override
                  public void onSuccess() {
                    // The loaded bitmap goes to AppUtils.circleProgressBitmap together with the
                    // level progress as a float. Its result, not the original bitmap, is made
                    // circular and set on the view.
                    Bitmap circledProfilePhoto = AppUtils.circleProgressBitmap(((BitmapDrawable) profilePhoto.getDrawable()).getBitmap(), 30, (float) AppUtils.levelProgress(profileData.xp));
                    RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), circledProfilePhoto);
                    imageDrawable.setCircular(true);
                    imageDrawable.setCornerRadius(Math.max(circledProfilePhoto.getWidth(), circledProfilePhoto.getHeight()) / 2.0f);
                    profilePhoto.setImageDrawable(imageDrawable);
                  }
                });

        // Both follow buttons get listeners even if they end up hidden; the visibility set below
        // decides which one the user can reach.
        Button followingbtn = (Button) findViewById(R.id.following);
        followingbtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            new UnfollowTask().execute(new Context[]{Profile.this});
          }
        });

        Button followuserbtn = (Button) findViewById(R.id.followuser);
        followuserbtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            new FollowTask().execute(new Context[]{Profile.this});
          }
        });

        // Only a profile whose owner field reads "other", in any case, shows a follow button. A
        // doIFollow above 0 shows Following, which runs UnfollowTask; 0 or less shows Follow,
        // which runs FollowTask. Any other owner value hides both.
        if (profileData.profileOwner.equalsIgnoreCase("other")) {
          if (profileData.doIFollow > 0) {
            followingbtn.setEnabled(true);
            followingbtn.setVisibility(View.VISIBLE);
            followuserbtn.setVisibility(View.GONE);
          } else {
            followuserbtn.setEnabled(true);
            followingbtn.setVisibility(View.GONE);
            followuserbtn.setVisibility(View.VISIBLE);
          }
        } else {
          followuserbtn.setVisibility(View.GONE);
          followingbtn.setVisibility(View.GONE);
        }

        // The second stage starts only now, after setContentView, because ProfileDataLoadTask
        // looks up its progress view when it is constructed.
        new ProfileDataLoadTask().execute(new Context[]{Profile.this});
      }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      // execute was given a Context[] as its varargs array, so objects is that same array at run
      // time and the cast succeeds. The context itself is not used; the fetch reads the activity's
      // fields.
      return fetchProfile((Context[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
      showProfile((String) o);
    }
  }

  /**
   * Second stage: fetches the activity list and then the property list on the background thread,
   * then installs the pager on the main thread.
   */
  protected class ProfileDataLoadTask extends AsyncTask {

    ActionList activityList;
    CoverList placeList;

    /**
     * Initialised when the task object is created, so the view must already be in the layout that
     * showProfile set.
     */
    LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar);

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Both requests use the same flag as the profile fetch, so the lists belong to the user whose
     * header is shown.
     */
    protected String loadData(Context... activity) {

      InputStream acresponse = null;
      InputStream plresponse = null;

      if (otherUserProfile) {
        acresponse = PropertyApi.getUserActivities(Profile.this, userHash, otherUserProfileId);
        plresponse = PropertyApi.getUserProperties(Profile.this, userHash, otherUserProfileId);
      } else {
        acresponse = PropertyApi.getMyActivities(Profile.this, userHash);
        plresponse = PropertyApi.getMyProperties(Profile.this, userHash);
      }

      // Either list may come back null on its own; the tab adapters show an empty tab for a null
      // list.
      activityList = ResponseParser.parseActionList(acresponse, Profile.this);
      placeList = ResponseParser.parseCoverList(plresponse, Profile.this);

      return null;
    }

    protected void showData(String result) {
      // A new adapter on the support fragment manager replaces whatever the pager held; the lists
      // reach the fragments only through this adapter.
      ProfilePagerAdapter adapter = new ProfilePagerAdapter(Profile.this.getSupportFragmentManager(), Profile.this, activityList, placeList);
      ViewPager pager = (ViewPager) findViewById(R.id.pager);
      pager.setAdapter(adapter);

      // The progress view is hidden only here, so it stays visible through both fetches.
      progressBar.setVisibility(View.GONE);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      return loadData((Context[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
      showData((String) o);
    }
  }

  /**
   * Sends one unfollow request for otherUserProfileId and swaps the buttons on success.
   */
  protected class UnfollowTask extends AsyncTask {

    ActionResult response;

    /**
     * Looked up at construction, as in ProfileDataLoadTask; all three tasks use the same progress
     * view id.
     */
    LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar);

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    protected String unfollowUser(Context... activity) {
      // Sends the stored hash with the target id; the parsed status is read back on the main
      // thread.
      InputStream r = PropertyApi.unfollowUser(Profile.this, userHash, otherUserProfileId);
      response = ResponseParser.parseStatusResponse(r);

      return null;
    }

    protected void showUnfollowResult(String result) {
      // Calls AsyncTask's base onPostExecute, not this task's override.
      super.onPostExecute(result);

      if (response != null) {
        // Only status 200 counts as success. Following is then disabled and hidden and Follow is
        // enabled and shown, the reverse of FollowTask.
        if (response.statusCode == 200) {
          Button followuserbtn = (Button) findViewById(R.id.followuser);
          followuserbtn.setEnabled(true);

          Button followingbtn = (Button) findViewById(R.id.following);
          followingbtn.setEnabled(false);
          followingbtn.setVisibility(View.GONE);
          followuserbtn.setVisibility(View.VISIBLE);
        } else {
          // Any other status shows the response's message and leaves the buttons as they were.
          Toast t = Toast.makeText(Profile.this, response.message, Toast.LENGTH_LONG);
          t.show();
        }
      } else {
        // A null parse result gets a fixed message instead.
        Toast t = Toast.makeText(Profile.this, "Couldn't unfollow user, :(", Toast.LENGTH_LONG);
        t.show();
      }

      // Reached on every path, after success or either failure.
      progressBar.setVisibility(View.GONE);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      return unfollowUser((Context[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
      showUnfollowResult((String) o);
    }
  }

  /**
   * Mirror of UnfollowTask for following, with the button swap reversed.
   */
  protected class FollowTask extends AsyncTask {

    ActionResult response;

    LottieAnimationView progressBar = (LottieAnimationView) findViewById(R.id.progress_bar);

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    protected String followUser(Context... activity) {
      // Uses the same target and hash as the unfollow request.
      InputStream r = PropertyApi.followUser(Profile.this, userHash, otherUserProfileId);
      response = ResponseParser.parseStatusResponse(r);

      return null;
    }

    protected void showFollowResult(String result) {
      super.onPostExecute(result);

      if (response != null) {
        // On status 200, Following becomes the shown and enabled button and Follow is disabled and
        // hidden.
        if (response.statusCode == 200) {
          Button followuserbtn = (Button) findViewById(R.id.followuser);
          followuserbtn.setEnabled(false);

          Button followingbtn = (Button) findViewById(R.id.following);
          followingbtn.setEnabled(true);
          followingbtn.setVisibility(View.VISIBLE);
          followuserbtn.setVisibility(View.GONE);
        } else {
          // A non-200 status shows the message from the response, and both buttons keep their
          // current state.
          Toast t = Toast.makeText(Profile.this, response.message, Toast.LENGTH_LONG);
          t.show();
        }
      } else {
        Toast t = Toast.makeText(Profile.this, "Couldn't follow user, :(", Toast.LENGTH_LONG);
        t.show();
      }

      progressBar.setVisibility(View.GONE);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      return followUser((Context[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
      showFollowResult((String) o);
    }
  }
}
