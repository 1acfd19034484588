/*
 * Shows a PlaceList as list rows: getView fills one recycled row per index from the list's arrays
 * and loads the photo with Picasso, while details supplies the detail text, which subclasses may
 * override. Tapping a row starts the Place screen for a result, so the context must be an
 * Activity. getItem and getItemId both return the position itself.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import model.PlaceList;

import gartaro.dice.Place;
import gartaro.dice.R;

/**
 * The places near the player that StepIn lists. Rows come from the parallel arrays of a
 * PlaceList and the count is taken from ids; a null list gives no rows.
 */
public class NearbyPlaceAdapter extends BaseAdapter {

    /**
     * Read on every getView and details call; each array it uses must be at least as long as ids,
     * since getCount takes the row count from ids alone.
     */
    protected PlaceList places;
    private LayoutInflater inflater;
    /**
     * Never changed here, so every row's Place screen reports back with request code 1.
     */
    private int requestCode = 1;
    protected Context context;

    public NearbyPlaceAdapter(Context context, PlaceList places) {
        inflater = LayoutInflater.from(context);
        this.places = places;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (places == null) return 0;
        return places.ids.length;
    }

    @Override
    public Object getItem(int arg0) {
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    class PlaceHolder {
        ImageView placeImage;
        TextView placeName, address, details, ownerName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PlaceHolder holder;
        // Views are looked up once per new row; a recycled row carries its holder in its tag, so
        // later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_place_list, null);
            holder = new PlaceHolder();
            holder.placeImage = (ImageView) convertView.findViewById(R.id.placeimage);
            holder.placeName = (TextView) convertView.findViewById(R.id.placename);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.details = (TextView) convertView.findViewById(R.id.details);
            holder.ownerName = (TextView) convertView.findViewById(R.id.ownername);
            convertView.setTag(holder);
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        holder.placeName.setText(places.names[position]);
        holder.address.setText(places.addresses[position]);
        holder.ownerName.setText(places.ownerNames[position] == null ? "No Owner" : places.ownerNames[position]);
        holder.details.setText(details(position));
        // Picasso shows the placeholder drawable while the photo loads and also when loading
        // fails.
        Picasso.get().load(places.photos[position]).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.placeImage);

        // A new listener replaces the one left from the row's previous position, so a recycled row
        // opens the place it shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("propertyid", places.ids[position]);
                Intent intent = new Intent(context, Place.class);
                intent.putExtras(bundle);
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        });
        return convertView;
    }

    /**
     * One's own place shows the rent it has gathered; another's shows what a step-in costs and
     * earns.
     */
    protected String details(int position) {
        // For example, isMine true with accIncomes 250 gives "Income: 250"; otherwise rent 40 and
        // dice 3 give "Rent: 40  Dice: 3", with two spaces.
        if (places.isMine[position]) {
            return "Income: " + places.accIncomes[position];
        }
        return "Rent: " + places.payableRents[position] + "  Dice: " + places.earnableDice[position];
    }
}
