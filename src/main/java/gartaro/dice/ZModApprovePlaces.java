/*
 * Shows a moderator list of places awaiting approval. onCreate reads the stored user hash and
 * starts LoadPlacesTask, which fetches and parses the places off the main thread and then binds
 * them through a PlacesAdapter to a ListView.
 */
package gartaro.dice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;

import app.home.PlacesAdapter;
import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import model.PlaceList;

public class ZModApprovePlaces extends androidx.fragment.app.FragmentActivity {
    private String userToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zmod_places);
        userToken = AppUtils.getStoredHash(this);
        new LoadPlacesTask().execute(new Context[]{this});
    }

    /**
     * The progress views are looked up at construction, so the task is created after
     * setContentView; places is filled in the background and read in showPlaces.
     */
    protected class LoadPlacesTask extends AsyncTask {
        PlaceList places;
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        LottieAnimationView progressAnim = findViewById(R.id.progress_bar2);
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressAnim.setVisibility(View.VISIBLE);

        }
        /**
         * Always returns null, because the parsed list is kept in places.
         */
        protected String loadPlaces(Context...args) {
            places = ResponseParser.parsePlaceList(PropertyApi.getPlacesToApprove(ZModApprovePlaces.this, userToken), ZModApprovePlaces.this);
            return null;
        }

        /**
         * Runs on the main thread after loading, hiding the progress indicators and binding places
         * to the search list.
         */
        protected void showPlaces(String result) {
            progressBar.setVisibility(View.GONE);
            progressAnim.setVisibility(View.GONE);

            ListView listView = (ListView)findViewById(R.id.searchlist);
            PlacesAdapter placesAdapter = new PlacesAdapter(ZModApprovePlaces.this,places);
            listView.setAdapter(placesAdapter);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPlaces((Context[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPlaces((String) result);
        }

    }

}
