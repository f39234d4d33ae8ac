/*
 * Robolectric tests of recording observations: from a detail page through the date, note and map
 * dialogs, from check boxes in observation mode, and from a long press on the map. They also cover
 * the list of observation days and its map. Results are read back from DataStore.getObservation
 * for a date key and flattened into id, GPS and note strings. Dialogs are answered in the order
 * the flow opens them: date picker, note, then map picker. observe inserts rows directly, so list
 * and map tests start from known data.
 */
package cz.selvibex.mammalsonline;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.data.ItemObserveDTO;
import cz.selvibex.mammalsonline.fragments.DetailMammalFragment;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;
import cz.selvibex.mammalsonline.fragments.MammalsMapFragment;
import cz.selvibex.mammalsonline.fragments.MapObserveFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ObservationTest extends AppTest {

    /**
     * Sets and confirms the latest dialog, which the cast requires to be a DatePickerDialog. The
     * month is zero-based, so a month of 4 is stored under 05.
     */
    private void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The note dialog's view is the EditText itself; an empty note still has to be confirmed.
     */
    private void addNote(String note) {
        ((EditText) shadowOf(dialog()).getView()).setText(note);
        answerYes();
    }

    /**
     * The map picker is looked up by tag, so null means it has been removed.
     */
    private MapObserveFragment mapPicker() {
        return (MapObserveFragment) activity.getFragmentManager().findFragmentByTag("MAP_OBSERVE");
    }

    /**
     * Joins id, GPS and note with spaces: a null GPS reads as "6 null ", and an empty note leaves
     * a trailing space, as in "2 50.0;14.0 ".
     */
    private static String row(ItemObserveDTO observation) {
        return observation.Id + " " + observation.GPS + " " + observation.Note;
    }

    private static List<String> rowsOn(String date) {
        List<String> list = new ArrayList<>();
        for (ItemObserveDTO observation : DataStore.getObservation(date, AtlasNum.MAMMALS))
            list.add(row(observation));
        return list;
    }

    /**
     * The one-element array lets the anonymous callback hand out the map. This works only if
     * getMapAsync calls back before returning; otherwise the result is null.
     */
    private static GoogleMap mapIn(View view) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) view).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return map[0];
    }

    /**
     * Splits a year-month-day string and a lat;lon string, then inserts one observation. The day
     * is passed first and the month is made zero-based by subtracting 1; a null gps leaves both
     * coordinates null.
     */
    private void observe(int id, String date, String gps, String note) {
        String[] ymd = date.split("-");
        String[] latLon = gps == null ? null : gps.split(";");
        DataStore.insertToObservation(Collections.singletonList(id), Integer.parseInt(ymd[2]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[0]),
                latLon == null ? null : Double.valueOf(latLon[0]), latLon == null ? null : Double.valueOf(latLon[1]), note, AtlasNum.MAMMALS);
    }

    /**
     * After the date and note, a map tap asks for confirmation. No keeps the picker open and
     * stores nothing; a second tap answered with yes stores the row, shows the toast and removes
     * the picker.
     */
    @Test
    public void observeOnADetailPageGoesThroughDateNoteAndMap() throws Exception {
        detail("Red fox").findViewById(R.id.btnObserve).performClick();
        idle();
        pickDate(2026, 4, 12);
        addNote("By the river");
        mapPicker().onMapClick(new LatLng(49.5, 17.25));

        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mapPicker().isVisible());
        assertEquals(Collections.emptyList(), rowsOn("2026-05-12"));

        mapPicker().onMapClick(new LatLng(49.5, 17.25));
        answerYes();
        assertEquals(Collections.singletonList("5 49.5;17.25 By the river"), rowsOn("2026-05-12"));
        assertEquals("Observation saved", ShadowToast.getTextOfLatestToast());
        assertNull(mapPicker());
    }

    /**
     * The first btnObserve tap enters observation mode; each following tap leaves it or enters it
     * again.
     */
    private void openAllInObservationMode() {
        openGroup("All");
        tap(R.id.btnObserve);
    }

    /**
     * Leaves observation mode and saves the selection with a date, no note and a place.
     */
    private void observeSelectedOn(int year, int month, int day) {
        tap(R.id.btnObserve);
        pickDate(year, month, day);
        addNote("");
        mapPicker().onMapClick(new LatLng(50, 14));
        answerYes();
    }

    /**
     * Leaving the mode with nothing checked opens no dialog. With the otter and the pipistrelle
     * checked, both are stored, the pipistrelle's id 2 before the otter's 6.
     */
    @Test
    public void observationModeInAListStoresEveryCheckedMammal() {
        openAllInObservationMode();
        tap(R.id.btnObserve);
        assertNull(ShadowDialog.getLatestDialog());

        tap(R.id.btnObserve);
        box("Eurasian otter").performClick();
        box("Common pipistrelle").performClick();
        observeSelectedOn(2026, 0, 31);

        assertEquals(Arrays.asList("2 50.0;14.0 ", "6 50.0;14.0 "), rowsOn("2026-01-31"));
    }

    /**
     * Check all, then one click to uncheck the pipistrelle, leaves eight of nine stored.
     * Re-entering the mode clears every box; check all twice toggles back to none, and a third
     * press selects all nine.
     */
    @Test
    public void checkAllInObservationModeSelectsEveryRowUntilTheModeEnds() {
        openAllInObservationMode();
        checkAll();
        assertTrue(box("Eurasian otter").isChecked());
        box("Common pipistrelle").performClick();
        observeSelectedOn(2026, 1, 1);
        assertEquals(8, rowsOn("2026-02-01").size());
        assertFalse(rowsOn("2026-02-01").contains("2 50.0;14.0 "));

        tap(R.id.btnObserve);
        assertFalse(box("Eurasian otter").isChecked());
        checkAll();
        checkAll();
        assertFalse(box("Common pipistrelle").isChecked());
        checkAll();
        observeSelectedOn(2026, 1, 2);
        assertEquals(9, rowsOn("2026-02-02").size());
    }

    /**
     * Day rows are formatted dates in order; a long press asks to delete a day, and answering no
     * keeps both days. The remaining day lists three mammals, and its map has two markers because
     * the otter has no GPS.
     */
    @Test
    public void theObservationDaysListDeletesDaysAndOpensADay() throws Exception {
        launch();
        observe(5, "2026-05-12", "49.5;17.25", "By the river");
        observe(6, "2026-05-12", null, "");
        observe(1, "2026-03-01", "49.1;16.6", "Garden");
        observe(1, "2026-05-12", "49.1;16.6", "");
        tapRow("Mammals atlas");
        tapRow("Observations");
        assertEquals(Arrays.asList("March 1, 2026", "May 12, 2026"), rows());

        longPressRow("March 1, 2026");
        assertEquals("Delete the observation March 1, 2026?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows().size());
        longPressRow("March 1, 2026");
        answerYes();
        assertEquals(Collections.singletonList("May 12, 2026"), rows());

        tapRow("May 12, 2026");
        assertEquals(Arrays.asList("Eurasian otter", "European hedgehog", "Red fox"), rows());
        MammalsMapFragment dayMap = ListMammalFragment.frgMammalsMap;
        assertEquals(2, dayMap.mammals.size());
        assertEquals(2, mapIn(dayMap.getView().findViewById(R.id.mapFragment)).getMarkers().size());

        // Deleting the fox removes only its row for that day; the other two stay in insertion
        // order.
        longPressRow("Red fox");
        answerYes();
        assertEquals(Arrays.asList("Eurasian otter", "European hedgehog"), rows());
        assertEquals(Arrays.asList("6 null ", "1 49.1;16.6 "), rowsOn("2026-05-12"));

        // back from a detail the day's map is built anew; back to the days it goes
        tapRow("Eurasian otter");
        awaitDownloads();
        back();
        dayMap = ListMammalFragment.frgMammalsMap;
        // With the fox gone only the hedgehog has GPS, so the rebuilt map has one marker. The
        // second back leaves the day and removes that map fragment.
        assertEquals(1, mapIn(dayMap.getView().findViewById(R.id.mapFragment)).getMarkers().size());
        back();
        assertEquals(Collections.singletonList("May 12, 2026"), rows());
        assertFalse(dayMap.isAdded());
    }

    /**
     * Only the fox has GPS, so there is one marker. Clicking it fills the panel with the note and
     * the position in degrees, minutes and seconds: 49.5 becomes N 49°30'0" and 17.25 becomes E
     * 17°15'0".
     */
    @Test
    public void theMapShowsTheObservedMammalsAndTheirPanel() throws Exception {
        int timers = timers();
        launch();
        observe(5, "2026-05-12", "49.5;17.25", "By the river");
        observe(6, "2026-05-12", null, "");
        tapRow("Map");

        MammalsMapFragment map = (MammalsMapFragment) activity.getFragmentManager().findFragmentByTag("MAP");
        GoogleMap googleMap = mapIn(map.getView().findViewById(R.id.mapFragment));
        assertEquals(1, googleMap.getMarkers().size());
        map.onMarkerClick(googleMap.getMarkers().get(0));
        View panel = map.getView().findViewById(R.id.coreDetailLayout);
        assertEquals(Arrays.asList("Red fox", "Vulpes vulpes", "Carnivores", "By the river", "N 49°30'0\" E 17°15'0\""), texts(panel));

        panel.findViewById(R.id.imgGPS).performClick();
        // The copied clip holds the latitude and the longitude separated by a space.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("49.5 17.25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("GPS copied to the clipboard", ShadowToast.getTextOfLatestToast());

        tap(R.id.btnLayers);
        // Item 1 of the layers dialog selects the satellite map type.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());

        panel.findViewById(R.id.imgShowDetail).performClick();
        idle();
        awaitDownloads();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DetailMammalFragment);
        assertEquals(5, DetailMammalFragment.Mammal.Id);
        assertEquals("Red fox", ((TextView) activity.findViewById(R.id.txvTitleDetail)).getText().toString());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.player)).getChildCount());

        // a track played there keeps no seek bar timer behind once the page is left
        ((ViewGroup) activity.findViewById(R.id.player)).getChildAt(0).findViewWithTag("BUTTON-PLAY").performClick();
        // Playing adds one timer to the baseline taken before launch; leaving the page must remove
        // it again.
        assertEquals(timers + 1, timers());
        back();
        assertEquals(timers, timers());
    }

    /**
     * The map button on the days list shows observations with GPS from every day, two markers
     * here, and a toast about long press.
     */
    @Test
    public void theDayListsMapButtonShowsEveryObservationWithGps() {
        launch();
        observe(5, "2026-05-12", "49.5;17.25", "");
        observe(1, "2026-03-01", "49.1;16.6", "");
        tapRow("Mammals atlas");
        tapRow("Observations");
        tap(R.id.btnMap);

        MammalsMapFragment map = (MammalsMapFragment) activity.getFragmentManager().findFragmentByTag("MAP");
        assertEquals(2, mapIn(map.getView().findViewById(R.id.mapFragment)).getMarkers().size());
        assertEquals("Long press on the map adds an observation there.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A long press asks whether to observe at that point, and answering no leaves
     * DataStore.observationPosition null. Answering yes opens the list with check boxes. The otter
     * is then stored at the pressed point with the picked date and note, no map picker is opened,
     * and the position is cleared afterwards.
     */
    @Test
    public void aLongPressOnTheMapObservesAtThatPoint() {
        launch();
        tapRow("Map");
        MammalsMapFragment map = (MammalsMapFragment) activity.getFragmentManager().findFragmentByTag("MAP");
        map.onMapLongClick(new LatLng(48.8, 16.9));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(DataStore.observationPosition);

        map.onMapLongClick(new LatLng(48.8, 16.9));
        answerYes();
        assertEquals(View.VISIBLE, box("Eurasian otter").getVisibility());
        box("Eurasian otter").performClick();
        tap(R.id.btnObserve);
        // The month is zero-based, so 6 is stored under 07.
        pickDate(2026, 6, 4);
        addNote("Swimming");

        assertEquals(Collections.singletonList("6 48.8;16.9 Swimming"), rowsOn("2026-07-04"));
        assertNull(mapPicker());
        assertNull(DataStore.observationPosition);
    }
}
