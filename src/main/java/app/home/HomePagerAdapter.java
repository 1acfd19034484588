/*
 * Builds the three pages of a swipeable home screen: a popular list, a nearby list and a friends
 * feed, each a ListView inside a pull-to-refresh layout. instantiateItem inflates one shared page
 * layout per position and gives it the matching data, using NearbyPlaceAdapter for positions 0 and
 * 1 and PlaceFeedAdapter for position 2. Both inner adapters index parallel arrays by row
 * position. The page view itself serves as the page key, which isViewFromObject and destroyItem
 * rely on. Rows open the Place or Profile screens through Intents, and a pull on any page asks a
 * MonoCityHome host to reload.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.icu.text.DecimalFormat;
import android.icu.text.NumberFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import model.ActivityList;
import model.NearbyPropertyList;

import gartaro.dice.MonoCityHome;
import gartaro.dice.Place;
import gartaro.dice.Profile;
import gartaro.dice.R;
import gartaro.otherclasses.TextView_MyriadProBold;

import app.network.AppUtils;

public class HomePagerAdapter extends PagerAdapter {
    Context context;
    private String[] tabTitles;
    /**
     * Data for the three pages, any of which may be null; a null list gives its page zero rows
     * plus the empty-set message.
     */
    NearbyPropertyList popularList, nearbyList;
    ActivityList friendsFeed;

    public HomePagerAdapter(Context context, NearbyPropertyList popularList, NearbyPropertyList nearbyList, ActivityList friendsFeed) {
        this.context = context;
        this.popularList = popularList;
        this.nearbyList = nearbyList;
        this.friendsFeed = friendsFeed;
        // Titles follow page order, so index 0 is popular, 1 is nearby and 2 is the friends feed.
        // getCount and getPageTitle both read this array, so its length sets the number of pages.
        tabTitles = new String[]{context.getResources().getString(R.string.popular), context.getResources().getString(R.string.nearby), context.getResources().getString(R.string.friendsfeed)};
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view as its key, so an identity check is
        // enough to match a page to its view.
        return object == view;
    }

    /**
     * Inflates a page, attaches it to the container, and picks the data by position. The empty-set
     * message is written only when the backing list is null; a non-null list with no entries gets
     * an adapter with zero rows and no message.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attachToRoot false and then calling addView makes the returned view the
        // page root rather than the container, which isViewFromObject and destroyItem depend on.
        View layout = inflater.inflate(R.layout.fragment_header_and_list, container, false);
        container.addView(layout);
        ListView list = (ListView) layout.findViewById(R.id.homelist);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);


        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared at once rather than after the reload. When the
                        // context is not a MonoCityHome, the pull does nothing else.
                        swipeRefreshLayout.setRefreshing(false);
                        if(context instanceof MonoCityHome) ((MonoCityHome) context).loadHomeData();
                    }
                }
        );

        BaseAdapter adapter;
        // Position 2 is the friends feed. Any other position uses NearbyPlaceAdapter, with 1
        // taking the nearby list and everything else the popular list.
        if (position == 2) {
            if (friendsFeed == null) {
                TextView_MyriadProBold emptySet = (TextView_MyriadProBold) layout.findViewById(R.id.emptysetmessage);
                emptySet.setText(context.getText(R.string.emptyfriendfeedmessage));
            }
            adapter = new PlaceFeedAdapter(context, friendsFeed);


        } else {


            if (position == 1) {
                if (nearbyList == null) {
                    TextView_MyriadProBold emptySet = (TextView_MyriadProBold) layout.findViewById(R.id.emptysetmessage);
                    emptySet.setText(context.getText(R.string.emptyplacelistmessage));
                }
                adapter = new NearbyPlaceAdapter(context, nearbyList);

            } else { //popular
                if (popularList == null) {
                    TextView_MyriadProBold emptySet = (TextView_MyriadProBold) layout.findViewById(R.id.emptysetmessage);
                    emptySet.setText(context.getText(R.string.emptyplacelistmessage));
                }
                adapter = new NearbyPlaceAdapter(context, popularList);

            }
        }
        list.setAdapter(adapter);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be 0 to 2, since the titles array has no other entries.
        return tabTitles[position];
    }

    /**
     * Binds a NearbyPropertyList to rows showing name, distance, owner, visitor count, rent and
     * image, with an ad slot in the sixth row. The list's arrays are parallel, and each one read
     * here must be at least as long as propertyIds, because getCount uses that length.
     */
    public class NearbyPlaceAdapter extends BaseAdapter {

        NearbyPropertyList places;
        private LayoutInflater inflater;
        /**
         * Passed to startActivityForResult when a row opens Place, so the result comes back to the
         * hosting Activity with this code.
         */
        private int requestCode = 1;
        private Context context;

        public NearbyPlaceAdapter(Context context, NearbyPropertyList places) {
            inflater = LayoutInflater.from(context);
            this.places = places;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so getView is never called against it.
            if (places == null) return 0;
            return places.propertyIds.length;
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself rather than a data object; code that needs the data
            // indexes the arrays with it.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Caches the row's child views in the row tag, so recycled rows skip the findViewById
         * lookups.
         */
        class NearbyPlaceHolder {
            ImageView placeImage;
            TextView placeName, ownerName, rentAmount, rentLabel, visitorsCount, distance;
            AdView adView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh holder is made on every call, but it is replaced by the tagged one when a
            // row is recycled.
            NearbyPlaceHolder holder = new NearbyPlaceHolder();

            // The holder and view id are fixed only when a row is first inflated. A recycled row
            // keeps the id of the position it was built for; the ad choice is made on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_home_unlogged_list, null);

                holder.adView = (AdView) convertView.findViewById(R.id.adView);

                holder.placeImage = (ImageView) convertView.findViewById(R.id.placeimage);
                holder.placeName = (TextView) convertView.findViewById(R.id.placename);
                holder.ownerName = (TextView) convertView.findViewById(R.id.ownername);
                holder.visitorsCount = (TextView) convertView.findViewById(R.id.visitorscount);
                holder.rentAmount = (TextView) convertView.findViewById(R.id.rentamount);
                holder.rentLabel = (TextView) convertView.findViewById(R.id.rentlabel);
                holder.distance = (TextView) convertView.findViewById(R.id.distance);
                convertView.setTag(holder);
                convertView.setId(position);
            } else {
                holder = (NearbyPlaceHolder) convertView.getTag();
            }

            // Only the sixth row shows an ad
            if (position == 5) {
                holder.adView.setVisibility(View.VISIBLE);
                // A new request is built each time row 5 binds, so the ad loads again whenever
                // that row is shown again.
                AdRequest adRequest = new AdRequest.Builder().build();
                holder.adView.loadAd(adRequest);
            } else {
                holder.adView.setVisibility(View.GONE);
            }

            holder.placeName.setText(places.names[position]);
            // Always two decimal places, for both metres and kilometres.
            final NumberFormat format = new DecimalFormat("0.00");


            // Listeners are set on every bind, replacing the old ones, so a recycled row opens the
            // property for its current position rather than the one it was first built for. The
            // context must be an Activity for the cast that starts Place.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("propertyid", places.propertyIds[position]);
                    Intent intent = new Intent(context, Place.class);
                    intent.putExtras(bundle);
                    ((Activity) context).startActivityForResult(intent, requestCode);
                }
            });

            // Distances above 500 m are shown in kilometres
            if (places.distances[position] > 500) {
                // The division is done in float: 1500 gives 1.5 and prints 1.50km, and 1234 prints
                // 1.23km. A distance of exactly 500 stays in metres as 500.00m.
                holder.distance.setText(String.valueOf(format.format(places.distances[position] / 1000.0F)) + "km");
            } else {
                holder.distance.setText(String.valueOf(format.format(places.distances[position])) + "m");
            }

            String placeOwner = places.ownerNames[position];
            // A null owner name shows a fixed label; the owner link below is attached either way.
            if (placeOwner == null) {
                holder.ownerName.setText("No Owner");
            } else {
                holder.ownerName.setText(placeOwner);
            }

            holder.visitorsCount.setText(String.valueOf(places.stepInCounts[position]));

            // When the owner id equals the caller id at this row, the uncollected rent is shown
            // under the urent label; otherwise the plain rent is shown under the rent label. Both
            // labels come from the outer adapter's context.
            if (places.ownerIds[position] == places.callerIds[position]) {
                holder.rentAmount.setText(String.valueOf(places.uncollectedRents[position]));
                holder.rentLabel.setText(HomePagerAdapter.this.context.getResources().getString(R.string.urent));
            } else {
                holder.rentAmount.setText(String.valueOf(places.rents[position]));
                holder.rentLabel.setText(HomePagerAdapter.this.context.getResources().getString(R.string.rent));
            }

            // Opens Profile for the owner, passing the id as a string with the flag set to true.
            // The feed and notification rows pass the same extras.
            holder.ownerName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("OtherUserProfile", true);
                    bundle.putString("OtherUserProfileID", String.valueOf(places.ownerIds[position]));
                    Intent intent = new Intent(context, Profile.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            });


            String imagePath = places.placeImages[position];

            // The placeholder shows while loading and stays if the load fails. Picasso ties the
            // request to the ImageView, replacing any earlier request for it, so a reused row
            // takes the new image.
            Picasso.get().load(imagePath).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.placeImage);

            return convertView;
        }


    }

    /**
     * Binds an ActivityList to feed rows showing place name, owner, acting user, action, time
     * since and a round image, with the same sixth-row ad as the place list. The arrays are
     * parallel and must reach the length of ids.
     */
    public class PlaceFeedAdapter extends BaseAdapter {

        ActivityList feed;
        private LayoutInflater inflater;
        private Context context;

        public PlaceFeedAdapter(Context context, ActivityList feed) {
            inflater = LayoutInflater.from(context);
            this.feed = feed;
            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count comes from ids, and a null feed gives no rows.
            if (feed != null)
                return feed.ids.length;
            else return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        class PlaceFeedHolder {
            ImageView placeImage;
            TextView placeName, postage, ownerName, username, typeOfActivity;
            AdView adView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            PlaceFeedHolder holder = new PlaceFeedHolder();

            // Views are looked up only on first inflate; later binds reuse the holder stored in
            // the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_home_list, null);

                holder.placeImage = (ImageView) convertView.findViewById(R.id.placeimage);
                holder.placeName = (TextView) convertView.findViewById(R.id.placename);
                holder.postage = (TextView) convertView.findViewById(R.id.postage);
                holder.ownerName = (TextView) convertView.findViewById(R.id.ownername);
                holder.username = (TextView) convertView.findViewById(R.id.username);
                holder.typeOfActivity = (TextView) convertView.findViewById(R.id.typeofactivity);
                holder.adView = (AdView) convertView.findViewById(R.id.adView);

                convertView.setTag(holder);
                convertView.setId(position);
            } else {
                holder = (PlaceFeedHolder) convertView.getTag();
            }

            // Only the sixth row shows an ad, chosen on every bind as rows are recycled
            if (position == 5) {
                holder.adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                holder.adView.loadAd(adRequest);
            } else {
                holder.adView.setVisibility(View.GONE);
            }

            // Unlike the place list, this opens Place with startActivity, so no result comes back
            // to the host. The property id is read from placeIds, not from ids.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("propertyid", feed.placeIds[position]);
                    Intent intent = new Intent(context, Place.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });


            String imagePath = feed.photos[position];
            holder.placeName.setText(feed.names[position]);


            String placeOwner = feed.ownerNames[position];
            if (placeOwner == null) {
                holder.ownerName.setText("No Owner");
            } else {
                holder.ownerName.setText(placeOwner);
            }

            holder.ownerName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("OtherUserProfile", true);
                    bundle.putString("OtherUserProfileID", String.valueOf(feed.ownerIds[position]));
                    Intent intent = new Intent(context, Profile.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            });

            // The stored age value is turned into display text by AppUtils.timeAgo.
            holder.postage.setText(AppUtils.timeAgo(feed.agos[position]));

            holder.username.setText(feed.userNames[position]);

            holder.typeOfActivity.setText(feed.actions[position]);

            // Held in a final local so the Picasso callback can reach the same ImageView after the
            // load finishes.
            final ImageView placeImage = holder.placeImage;
            // The image is resized to 300 by 300 before the callback runs. No loading placeholder
            // is set here, and onError supplies one on failure.
            Picasso.get().load(imagePath).resize(300, 300).into(placeImage, new Callback() {
                @Override
                public void onSuccess() {
                    // Replace the loaded image with a round version of it
                    Bitmap imageBitmap = ((BitmapDrawable) placeImage.getDrawable()).getBitmap();
                    RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), imageBitmap);
                    imageDrawable.setCircular(true);
                    // Half the larger side. A 300 by 300 bitmap gets a radius of 150, which makes
                    // the image a full circle.
                    imageDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                    placeImage.setImageDrawable(imageDrawable);
                }

                @Override
                public void onError(Exception e) {
                    // A failed load falls back to the same placeholder the place list uses.
                    placeImage.setImageResource(R.drawable.placeholder);
                }
            });

            return convertView;
        }

    }


}
