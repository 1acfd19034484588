package app.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import model.PlaceList;

import gartaro.dice.Place;
import gartaro.dice.R;

/**
 * The places for sale that Market lists, each with its price and owner. The count is taken from
 * ids; a null list gives no rows.
 */
public class SearchResultsAdapter extends BaseAdapter {

    PlaceList places;
    private LayoutInflater inflater;
    private Context context;

    public SearchResultsAdapter(Context context, PlaceList places) {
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

    class ResultHolder {
        ImageView placeImage;
        TextView placeName, address, details, ownerName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ResultHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_place_list, null);
            holder = new ResultHolder();
            holder.placeImage = (ImageView) convertView.findViewById(R.id.placeimage);
            holder.placeName = (TextView) convertView.findViewById(R.id.placename);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.details = (TextView) convertView.findViewById(R.id.details);
            holder.ownerName = (TextView) convertView.findViewById(R.id.ownername);
            convertView.setTag(holder);
        } else {
            holder = (ResultHolder) convertView.getTag();
        }

        DecimalFormat formatter = new DecimalFormat("#,###,###");
        holder.placeName.setText(places.names[position]);
        holder.address.setText(places.addresses[position]);
        holder.details.setText("Price: " + Html.fromHtml(context.getResources().getString(R.string.cash)) + formatter.format(places.prices[position]));
        holder.ownerName.setText(places.ownerNames[position] == null ? "No Owner" : places.ownerNames[position]);
        Picasso.get().load(places.photos[position]).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.placeImage);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("propertyid", places.ids[position]);
                Intent intent = new Intent(context, Place.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
