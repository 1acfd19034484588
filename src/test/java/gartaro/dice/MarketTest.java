/*
 * Checks that Market holds its search until a location fix is accurate enough, then lists the
 * seeded places for sale and opens Place for the chosen one.
 */
package gartaro.dice;

import static gartaro.dice.StepInTest.radar;
import static gartaro.dice.StepInTest.row;
import static gartaro.dice.StepInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/**
 * Market against the seed: the game owners' places within 5000 m of LAT/LNG, nearest first, are
 * 1 Clock Tower Cafe (value 30000), 2 Riverside Market (40000), 3 Old Town Hall and 6 Harbour View Hotel.
 */
public class MarketTest extends ScreenTest {

    @Test
    public void listsPlacesForSaleNearTheFirstAccurateFixAndOpensThem() {
        signIn(BOB);
        Market market = open(Market.class, null);
        ListView list = market.findViewById(R.id.searchlist);
        fix(LAT, LNG, 0);    // accuracy unknown
        // 30 is still too coarse, so there is no list yet and the radar shows low accuracy.
        fix(LAT, LNG, 30);
        assertNull(list.getAdapter());
        assertEquals(R.raw.radarlow, radar(market));

        // 25 is accurate enough: the radar switches and the search runs.
        fix(LAT, LNG, 25);
        assertEquals(R.raw.radarhigh, radar(market));
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        View riverside = row(list, 1);
        assertEquals("Riverside Market", text(riverside, R.id.placename));
        // The price is shown with a dollar sign and thousands separators.
        assertEquals("Price: $40,000", text(riverside, R.id.details));
        assertEquals("Metro Holdings", text(riverside, R.id.ownername));
        assertEquals("Harbour View Hotel", text(row(list, 3), R.id.placename));

        riverside.performClick();
        Intent place = shadowOf(market).getNextStartedActivity();
        assertEquals(Place.class.getName(), place.getComponent().getClassName());
        // The row passes its place's id, 2 for Riverside Market.
        assertEquals(2, place.getExtras().getInt("propertyid"));
        destroyLetsGoOfLocation();
    }
}
