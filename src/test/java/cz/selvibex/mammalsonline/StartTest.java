/*
 * Tests what MainActivity does at start: the topic rows and the loaded atlas, the data file picked
 * by the stored language, waiting for the answer to the location request, the one-time question
 * when GPS is off, and following the position. Most tests start through the shared launch() helper
 * and then read the static fields of DataStore and Common.
 */
package cz.selvibex.mammalsonline;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.data.ItemMammalDTO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheTopicsOverTheLoadedAtlas() {
        launch();

        // The rows are compared in their order on screen, so reordering the topics breaks this
        // test.
        assertEquals(Arrays.asList("Mammals atlas", "Games", "Links and thanks", "Map"), rows());
        // The atlas in the served data files holds 9 mammals, listed first to last.
        assertEquals(9, DataStore.ListMammals.size());
        assertEquals("Common pipistrelle", DataStore.ListMammals.get(0).Title);
        assertTrue(DataStore.dbHelper != null);
    }

    @Test
    public void theStoredLanguageChoosesTheDataFile() {
        // Each pair is a stored language and the title of item 5 expected in that language; fr
        // expects the English title, as en does.
        String[][] languages = {{"cs", "Liška obecná"}, {"de", "Rotfuchs"}, {"pl", "Lis rudy"}, {"sk", "Líška hrdzavá"}, {"en", "Red fox"}, {"fr", "Red fox"}};
        for (String[] language : languages) {
            // DataStore keeps its lists in static fields, so they are cleared to make each title
            // come from this launch and not from an earlier one.
            DataStore.clearLists();
            setLanguage(language[0]);
            launch();

            ItemMammalDTO fox = DataStore.getItemMammal(5);
            // The language code is the assertion message, so a failure names the language that
            // gave the wrong title.
            assertEquals(language[0], language[1], fox.Title);
        }
    }

    @Test
    public void theTopicsWaitForTheAnswerToTheLocationPermission() {
        // Built directly rather than through launch(), so nothing answers the permission request
        // yet.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(started).getLastRequestedPermission();

        assertEquals(DataStore.REQUEST_ID_MULTIPLE_PERMISSIONS, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertNull(started.getFragmentManager().findFragmentByTag("main"));
        // Both permissions are denied, which shows that any answer, even a refusal, lets the
        // topics appear.
        started.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(started.getFragmentManager().findFragmentByTag("main"));
    }

    @Test
    public void withGpsOffTheStartAsksOnceToTurnItOn() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertEquals("GPS is off. Turn it on to record where you saw a mammal?", shadowOf(dialog()).getMessage().toString());
        answerYes();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After the first question is dismissed, a second launch must leave no dialog showing, so
        // the question is asked once.
        dialog().dismiss();
        launch();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void withGpsOnTheStartFollowsThePosition() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(49.2, 16.6));
        launch();
        // A delta of 0 demands the exact value from the last known fix.
        assertEquals(49.2, Common.getPositionGPS()[0], 0);
        assertEquals(16.6, Common.getPositionGPS()[1], 0);

        // A new fix must reach the gpsLat and gpsLon fields of DataStore once the queued work has
        // run.
        shadowOf(locations).simulateLocation(location(50.1, 14.4));
        idle();
        assertEquals(Arrays.asList(50.1, 14.4), Arrays.asList(DataStore.gpsLat, DataStore.gpsLon));
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
