/*
 * Shows the user's notifications. onCreate loads the stored hash and starts a task that fetches
 * them on a worker thread, parses them and fills the list, with loading indicators shown during
 * the request.
 */
package gartaro.dice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.io.InputStream;

import app.home.NotificationAdapter;
import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import model.NotificationListData;

public class Notifications extends FragmentActivity {

    private String userHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // load the stored user hash
        userHash = AppUtils.getStoredHash(this);

        LoadNotificationsTask loadNotificationsTask = new LoadNotificationsTask();
        loadNotificationsTask.execute(this);

    }

    /**
     * The indicator views are looked up at construction, so the task must be created after
     * setContentView; the parsed data is kept in a field between the worker step and the
     * main-thread step.
     */
    protected class LoadNotificationsTask extends AsyncTask<Context, String, String> {
        NotificationListData notificationData;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        LottieAnimationView loadingAnimation = (LottieAnimationView) findViewById(R.id.progress_bar2);

        protected String fetchNotifications(Context... context) {
            InputStream notificationStream = PropertyApi.getMyNotifications(Notifications.this, userHash);

            // The notifications response is parsed with parseOfferList; a null result leaves the
            // list without an adapter.
            notificationData = ResponseParser.parseOfferList(notificationStream);

            return null;
        }

        protected void showNotifications(String s) {
            // The indicators are hidden whether or not parsing produced data.
            progressBar.setVisibility(View.GONE);
            loadingAnimation.setVisibility(View.GONE);

            if (notificationData != null) {
                ListView mListView = findViewById(R.id.searchlist);
                mListView.setAdapter(new NotificationAdapter(Notifications.this, notificationData));
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Context... context) {
            return fetchNotifications(context);
        }

        @Override
        protected void onPostExecute(String s) {
            showNotifications(s);
        }
    }
}
