/*
 * Lists places awaiting a decision and sends one place's decision to the server. Both buttons of a
 * row share one listener, which disables them and starts a PlaceDecisionTask with the place id and
 * whether approve was tapped. The task calls the approve or reject endpoint off the main thread
 * with the stored hash and parses the status reply. Back on the main thread it toasts the message,
 * enabling the buttons again only when the reply is missing or unsuccessful.
 */
package app.home;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.InputStream;

import adapters.NearbyPlaceAdapter;
import model.ActionResult;
import model.PlaceList;

import gartaro.dice.R;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

/**
 * The moderators' queue of new places: the place list's count, each row with approve and reject
 * buttons.
 */
public class PlacesAdapter extends NearbyPlaceAdapter {

    public PlacesAdapter(Context context, PlaceList places) {
        super(context, places);
    }

    /**
     * A new row is inflated on every call, so a decided row's disabled buttons never carry over
     * to another place.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(context).inflate(R.layout.element_approve_place, null);
        ImageView placeImage = (ImageView) convertView.findViewById(R.id.placeimage);
        ((TextView) convertView.findViewById(R.id.placename)).setText(places.names[position]);
        ((TextView) convertView.findViewById(R.id.address)).setText(places.addresses[position]);
        ((TextView) convertView.findViewById(R.id.ownername)).setText(places.ownerNames[position]);
        Picasso.get().load(places.photos[position]).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(placeImage);

        final Button approveButton = (Button) convertView.findViewById(R.id.approve);
        final Button rejectButton = (Button) convertView.findViewById(R.id.reject);
        View.OnClickListener decide = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled while the answer is awaited; only a failure enables
                // them again.
                approveButton.setEnabled(false);
                rejectButton.setEnabled(false);
                // v == approveButton tells the two buttons apart, so a tap on reject sends approve
                // false; the id goes as text, e.g. 42 becomes "42".
                new PlaceDecisionTask(approveButton, rejectButton, String.valueOf(places.ids[position]), v == approveButton).execute(context);
            }
        };
        approveButton.setOnClickListener(decide);
        rejectButton.setOnClickListener(decide);
        return convertView;
    }

    /**
     * One task per tap: result is written in doInBackground and read in onPostExecute, which
     * AsyncTask runs afterwards on the main thread.
     */
    protected class PlaceDecisionTask extends AsyncTask<Context, String, String> {

        String propertyId;
        boolean approve;
        ActionResult result;
        Button approveButton, rejectButton;

        public PlaceDecisionTask(Button approveButton, Button rejectButton, String propertyId, boolean approve) {
            this.approveButton = approveButton;
            this.rejectButton = rejectButton;
            this.propertyId = propertyId;
            this.approve = approve;
        }

        @Override
        protected String doInBackground(Context... contexts) {
            // The contexts passed to execute are not used; the adapter's context serves both the
            // stored hash and the request.
            String hash = AppUtils.getStoredHash(context);
            InputStream json = approve ? PropertyApi.approvePlace(context, propertyId, hash) : PropertyApi.rejectPlace(context, propertyId, hash);
            // result may be null here; onPostExecute treats that as a failure.
            result = ResponseParser.parseStatusResponse(json);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On success the buttons stay disabled, so the decided place can't be sent again while
            // its row is on screen.
            if (result != null && result.success) {
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
            } else {
                approveButton.setEnabled(true);
                rejectButton.setEnabled(true);
                // With no parsed reply the toast falls back to "Failed.".
                Toast.makeText(context, result != null ? result.message : "Failed.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
