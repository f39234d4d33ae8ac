package cz.selvibex.mammalsonline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.RemoteStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.mammalsonline.adapters.ItemAdapter;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;
import cz.selvibex.mammalsonline.fragments.MammalsMapFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as a user does, on a new process's state, and works its screen: rows, menu
 * items, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;

    /**
     * The statics a new process starts with.
     */
    @Before
    public void newProcess() {
        DataStore.clearLists();
        DataStore.observationPosition = null;
        DataStore.gpsLat = null;
        DataStore.gpsLon = null;
        DataStore.hasAskedGPS = false;
        RemoteStore.xmlImages = null;
        RemoteStore.xmlSounds = null;
        Utils.MDPlayer = null;
        ItemAdapter.filterBy = "";
        ItemAdapter.filterByOriginal = "";
        ItemAdapter.sortBy = 0;
        ListMammalFragment.isFavouriteClicked = false;
        ListMammalFragment.isObservationClicked = false;
        ListMammalFragment.frgBM = null;
        ListMammalFragment.searchView = null;
        MammalsMapFragment.savedMammals = null;
        MainActivity.currBtnPlayPauseID = 0;
    }

    protected void setLanguage(String language) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(DataStore.KEY_LANG, language).commit();
    }

    /**
     * Launches the activity and answers its permission request with Allow.
     */
    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the visible views under view, in screen order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * The first text of each row of the list on screen.
     */
    protected List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return rows;
    }

    protected int rowOf(String text) {
        int position = rows().indexOf(text);
        if (position < 0)
            fail("no row " + text + " in " + rows());
        return position;
    }

    protected void tapRow(String text) {
        ListView list = list();
        int position = rowOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    protected void longPressRow(String text) {
        ListView list = list();
        int position = rowOf(text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void menu(int id) {
        MainActivity.mainMenu.performIdentifierAction(id, 0);
        idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void answerYes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    protected void back() {
        activity.onBackPressed();
        idle();
    }
}
