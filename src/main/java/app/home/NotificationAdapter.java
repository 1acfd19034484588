/*
 * Turns a NotificationListData into rows, choosing a layout for each row from its type string,
 * matched without regard to case. Offer rows use an offer layout. When an offer's status is 0, its
 * accept and reject buttons start an OfferActionTask, which sends the response off the main
 * thread. The task then shows a tilted watermark, or on failure re-enables the buttons and shows a
 * toast. Every other type uses a shared layout whose text pieces are filled in by type. Rows are
 * inflated fresh on every call, and tapping a username or an offer row opens Profile or Place.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;

import model.ActionResult;
import model.NotificationListData;

import gartaro.dice.Place;
import gartaro.dice.Profile;
import gartaro.dice.R;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Parallel arrays indexed by row position. getCount reads ids, so each array used below must
     * be at least that long; a null value gives zero rows.
     */
    NotificationListData notifications;

    private LayoutInflater inflater;

    private Context context;

    public NotificationAdapter(Context context, NotificationListData notifications) {
        inflater = LayoutInflater.from(context);
        this.notifications = notifications;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (notifications == null) return 0;
        return notifications.ids.length;
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself rather than a notification object.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    class NotificationHolder {
        TextView username, content, contentBelow, contentBefore, date, watermark;
        Button acceptButton, rejectButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Built anew for each row. Because the view is always inflated below, the passed-in
        // convertView is never reused.
        final NotificationHolder holder = new NotificationHolder();
        // Groups thousands with commas and shows no decimals, so 1250000 prints 1,250,000 and 500
        // prints 500.
        Format df = new DecimalFormat("#,###,###");

        // Only the type Offer, in any letter case, takes the offer layout; the status below
        // decides whether it can still be answered.
        if (notifications.types[position].equalsIgnoreCase("Offer")) {
            convertView = inflater.inflate(R.layout.element_notifs_offer, null);

            // Tapping the rest of an offer row opens the place by its property id.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("propertyid", notifications.propertyIds[position]);
                    Intent intent = new Intent(context, Place.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.username.setText(notifications.usernames[position]);

            holder.content = (TextView) convertView.findViewById(R.id.content);


            holder.username.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("OtherUserProfile", true);
                    bundle.putString("OtherUserProfileID", String.valueOf(notifications.userIds[position]));
                    Intent intent = new Intent(context, Profile.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            });

            holder.acceptButton = (Button) convertView.findViewById(R.id.accept);
            holder.rejectButton = (Button) convertView.findViewById(R.id.reject);

            // A status of 0 means the offer is still open
            if (notifications.statuses[position] == 0) {
                // The watermark is looked up only for open offers, the one case where
                // OfferActionTask uses it.
                holder.watermark = (TextView) convertView.findViewById(R.id.watermark);

                // Open offers use the wording has offered, and closed ones below use offered. For
                // example, an amount of 25000 reads has offered 25,000/- for, followed by the
                // subject.
                holder.content.setText(notifications.usernames[position] + " has offered " + df.format(notifications.amounts[position]) + "/- for " + notifications.subjects[position]);

                holder.acceptButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The value sent is taken from ids, the notification's own id, not from
                        // propertyIds.
                        String propertyId = String.valueOf(notifications.ids[position]);
                        String action = "accept";

                        new OfferActionTask(holder.watermark, holder.acceptButton, holder.rejectButton, propertyId, action).execute(context);
                        // Both buttons are disabled in the same click, so no second response can
                        // be sent while the task runs. showResult enables them again only on
                        // failure.
                        holder.acceptButton.setEnabled(false);
                        holder.rejectButton.setEnabled(false);
                    }
                });

                holder.rejectButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String propertyId = String.valueOf(notifications.ids[position]);
                        String action = "reject";

                        new OfferActionTask(holder.watermark, holder.acceptButton, holder.rejectButton, propertyId, action).execute(context);
                        holder.acceptButton.setEnabled(false);
                        holder.rejectButton.setEnabled(false);
                    }
                });

            } else {
                // Closed offers hide both buttons and attach no click handlers to them.
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.content.setText(notifications.usernames[position] + " offered " + df.format(notifications.amounts[position]) + "/- for " + notifications.subjects[position]);
            }
        } else {

            convertView = inflater.inflate(R.layout.element_notifs, null);

            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.contentBefore = (TextView) convertView.findViewById(R.id.contentbefore);
            holder.contentBelow = (TextView) convertView.findViewById(R.id.contentbelow);

            // Each known type fills a different mix of contentBefore, username and contentBelow.
            // An unmatched type leaves the layout's own text in place but still gets the username
            // link below.
            if (notifications.types[position].equalsIgnoreCase("Follow")) {
                holder.username.setText(notifications.usernames[position]);
                holder.content.setText("started following you.");
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("OfferAccept")) {
                holder.contentBefore.setText("You accepted an offer from ");
                holder.username.setText(notifications.usernames[position]);
                holder.contentBelow.setText(" worth " + df.format(notifications.amounts[position]) + "/- for " + notifications.subjects[position]);
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("OfferReject")) {
                holder.contentBefore.setText("You rejected an offer from ");
                holder.username.setText(notifications.usernames[position]);
                holder.contentBelow.setText(" worth " + df.format(notifications.amounts[position]) + "/- for " + notifications.subjects[position]);
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("RewardedAd")) {
                holder.contentBefore.setText("You received 5 dice for watching an ad.");
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("BoughtDice")) {
                holder.contentBefore.setText("You bought " + df.format(notifications.amounts[position]) + " dice.");
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("PlaceApproved")) {
                holder.contentBefore.setText(notifications.subjects[position] + " a place you created was approved.");
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("PlaceRejected")) {
                holder.contentBefore.setText(notifications.subjects[position] + " a place you created was rejected.");
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            } else if (notifications.types[position].equalsIgnoreCase("Salary")) {
                holder.contentBefore.setText("You got paid " + df.format(notifications.amounts[position]) + "/- as Salary.");
                holder.date.setText(AppUtils.formatDate(notifications.dates[position]));
            }

            // Attached for every non-offer type, including types that set no username.
            holder.username.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("OtherUserProfile", true);
                    bundle.putString("OtherUserProfileID", String.valueOf(notifications.userIds[position]));
                    Intent intent = new Intent(context, Profile.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            });

        }

        convertView.setTag(new NotificationHolder());
        convertView.setId(position);

        return convertView;
    }

    /**
     * Sends an accept or reject for one offer off the main thread, then updates the row's
     * watermark and buttons it was given. The outcome travels through the result field:
     * doInBackground returns null, and showResult reads the field, not its argument.
     */
    protected class OfferActionTask extends AsyncTask<Context, String, String> {

        String propertyId, action;
        ActionResult result;
        Button acceptButton, rejectButton;
        TextView statusView;

        public OfferActionTask(TextView statusView, Button acceptButton, Button rejectButton, String propertyId, String action) {

            this.acceptButton = acceptButton;
            this.rejectButton = rejectButton;
            this.propertyId = propertyId;
            this.action = action;
            this.statusView = statusView;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(Context... contexts) {
            // Runs on the background thread. The contexts argument is not read; the adapter's
            // context is used instead.
            return sendOfferAction(contexts);
        }

        protected String sendOfferAction(Context... contexts) {
            // A blocking network call made with the stored hash, which is why it runs from
            // doInBackground and not on the main thread.
            InputStream json = PropertyApi.respondToOffer(context, propertyId, action, AppUtils.getStoredHash(context));
            // A null parse result counts as failure in showResult.
            result = ResponseParser.parseStatusResponse(json);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so it may touch the row's views.
            showResult(result);
        }

        // On success the watermark is shown tilted; otherwise the buttons are enabled again
        protected void showResult(String json) {
            if (result != null && result.success) {
                statusView.setVisibility(View.VISIBLE);
                // Tilted by -25 degrees. A rejection replaces the text with the rejected string,
                // while an accept keeps the layout's text and only recolours it.
                statusView.setRotation(-25);
                if (!action.equalsIgnoreCase("accept")) {
                    statusView.setText(R.string.rejected);
                } else {
                    statusView.setTextColor(Color.parseColor("#FF3CAEA3"));
                }
            } else {
                acceptButton.setEnabled(true);
                rejectButton.setEnabled(true);
                Toast.makeText(context, "Failed.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
