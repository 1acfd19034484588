package app.home;

import android.content.Context;
import android.text.Html;

import java.text.DecimalFormat;

import adapters.NearbyPlaceAdapter;
import model.PlaceList;

import gartaro.dice.R;

/**
 * The places for sale that Market lists: the rows of the nearby list, each with its price.
 */
public class SearchResultsAdapter extends NearbyPlaceAdapter {

    public SearchResultsAdapter(Context context, PlaceList places) {
        super(context, places);
    }

    @Override
    protected String details(int position) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        return "Price: " + Html.fromHtml(context.getResources().getString(R.string.cash)) + formatter.format(places.prices[position]);
    }
}
