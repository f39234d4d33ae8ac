/*
 * Base for app tests that drive MainActivity under Robolectric against a local AtlasFileServer;
 * startFileServer points atlas.baseUrl at it so that RemoteStore's URLs lead there. Before each
 * test, newProcess resets every static the app keeps, because statics outlive a single test. The
 * helpers launch the activity and grant its permission request, then tap rows and menu items,
 * answer dialogs and wait for downloads. Each helper ends with idle(), so the main looper runs the
 * posted work before anything is asserted.
 */
package cz.selvibex.mammalsonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.RemoteStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.mammalsonline.adapters.ItemAdapter;
import cz.selvibex.mammalsonline.fragments.DetailPagerFragment;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;
import cz.selvibex.mammalsonline.fragments.MammalsMapFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import atlasserver.AtlasFileServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as a user does, on a new process's state, and works its screen: rows, menu
 * items, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.AndroidBack.class)
public abstract class AppTest {

    /**
     * Back as Android does it: the activity's fragment back stack first, then finish. Robolectric's
     * own Activity shadow only finishes.
     */
    @Implements(Activity.class)
    public static class AndroidBack extends ShadowActivity {
        /**
         * The activity this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        private Activity realActivity;

        @Implementation
        protected void onBackPressed() {
            // popBackStackImmediate gives false when the back stack is empty, and only then does
            // the shadow's finish run.
            if (!realActivity.getFragmentManager().popBackStackImmediate())
                super.onBackPressed();
        }
    }

    /**
     * One server is shared by all tests of the class. Port 0 is passed, and the base URL is read
     * back from the server afterwards.
     */
    protected static AtlasFileServer server;
    protected MainActivity activity;

    @BeforeClass
    public static void startFileServer() throws IOException {
        server = new AtlasFileServer(0, new File(AtlasFileServer.DEFAULT_FOLDER));
        // Set before any activity starts, so RemoteStore builds its URLs from this server's
        // address.
        System.setProperty("atlas.baseUrl", server.getBaseUrl());
    }

    @AfterClass
    public static void stopFileServer() {
        server.stop();
    }

    /**
     * The statics a new process starts with.
     */
    @Before
    public void newProcess() {
        // Resets the statics a fresh process has: nothing loaded, no observation position or GPS
        // fix, GPS not yet asked so its dialog can show again, no catalogues, no player, no filter
        // or sort, no group clicked, no map or search view, no playing button.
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
        ListMammalFragment.frgMammalsMap = null;
        ListMammalFragment.searchView = null;
        MammalsMapFragment.savedMammals = null;
        MainActivity.currBtnPlayPauseID = 0;
    }

    /**
     * The host's part: Robolectric's player plays what it is told the length of.
     */
    @Before
    public void tracksLastTwoSeconds() {
        // Reports every data source as 2000 ms long with no preparation delay, so a track ends by
        // itself two seconds into playback.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    protected void setLanguage(String language) {
        // commit rather than apply, so the language is stored before an activity is launched and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(DataStore.KEY_LANG, language).commit();
    }

    /**
     * Launches the activity and answers its permission request with Allow.
     */
    protected MainActivity launch() {
        return launch(null);
    }

    /**
     * Launches it with intent, as a restart does.
     */
    protected MainActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when it is returned.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Only when the activity asked for permissions: they are granted to the app and then
        // reported back. new int[n] is all zeros, which equals PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        // Runs the work posted during start-up and after the permission answer.
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the downloads started so far (AsyncTask runs them one after another), then lets
     * the main thread hear of them.
     */
    protected static void awaitDownloads() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one after another, so this runnable runs only after every
        // download already queued, and the latch opens then. The wait gives up after 20 seconds
        // without failing, and idle then delivers onPostExecute on the main looper.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
        idle();
    }

    /**
     * The texts of the visible views under view, in screen order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible adds nothing, children included, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * The resource an image view shows.
     */
    protected static int icon(View view) {
        // Reads the resource id that Robolectric's shadow recorded the drawable was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The Timer threads still running, once those cancelled have had a moment to end.
     */
    protected static int timers() throws InterruptedException {
        // java.util.Timer names its threads "Timer-" plus a number. The sleep gives cancelled
        // timers time to end before they are counted.
        Thread.sleep(200);
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                count++;
        return count;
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
        // Builds a new view for each position through the adapter, so rows off screen count too.
        // The first visible non-empty text of each row names it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return rows;
    }

    protected int rowOf(String text) {
        int position = rows().indexOf(text);
        // Fails the test, listing the rows found, when text is not among them.
        if (position < 0)
            fail("no row " + text + " in " + rows());
        return position;
    }

    /**
     * The row view on screen that shows text.
     */
    protected View rowView(String text) {
        ListView list = list();
        // Looks only at the list's laid-out children, that is the rows on screen, unlike rows().
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        fail("no row " + text + " on screen");
        return null;
    }

    /**
     * The check box of the row on screen that shows text.
     */
    protected CheckBox box(String text) {
        return (CheckBox) rowView(text).findViewById(R.id.chbChecked);
    }

    protected void tapRow(String text) {
        ListView list = list();
        int position = rowOf(text);
        // Passes a freshly built row view, the position and the adapter's id to the list's item
        // click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Starts the app and opens a group of the mammals atlas.
     */
    protected void openGroup(String group) {
        launch();
        // The start page's row first, then the group's row in the mammals atlas.
        tapRow("Mammals atlas");
        tapRow(group);
    }

    protected void longPressRow(String text) {
        ListView list = list();
        int position = rowOf(text);
        // The long-click listener is called directly with the row's view, position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void checkAll() {
        // The check-all item has an action view, which is clicked as a user would. mainMenu is
        // MainActivity's static menu.
        MainActivity.mainMenu.findItem(R.id.action_checkall).getActionView().performClick();
        idle();
    }

    /**
     * The detail page on screen in the pager.
     */
    protected View page() {
        // The pager fragment sits in the container. Its pages are found by the tag
        // FragmentPagerAdapter gives them: "android:switcher:" + pager id + ":" + position.
        DetailPagerFragment pager = (DetailPagerFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        int position = ((androidx.viewpager.widget.ViewPager) pager.getView().findViewById(R.id.detailPager)).getCurrentItem();
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.detailPager + ":" + position).getView();
    }

    protected void menu(int id) {
        // Runs the item's action as if it were chosen from the menu.
        MainActivity.mainMenu.performIdentifierAction(id, 0);
        idle();
    }

    protected static AlertDialog dialog() {
        // The last AlertDialog shown, as Robolectric recorded it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void answerYes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    protected View detail(String mammal) throws InterruptedException {
        openGroup("All");
        tapRow(mammal);
        // Waits for the download the tap started, so the page shows the item's fetched files.
        awaitDownloads();
        return page();
    }

    protected void back() {
        // Goes through AndroidBack, so an open fragment is popped before the activity finishes.
        activity.onBackPressed();
        idle();
    }
}
