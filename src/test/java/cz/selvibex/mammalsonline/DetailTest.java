/*
 * Robolectric tests of a mammal's detail page: its texts, its gallery, its sound player rows,
 * which files are downloaded for each mammal, and the error dialog shown when there is no network
 * or a track fails. Each test opens the page through helpers inherited from AppTest. It then reads
 * views by id or tag and checks them against DataStore's item and the shared Utils.MDPlayer. The
 * player tests count seek bar timers before and after leaving the page, so any timer left running
 * shows up as an extra count.
 */
package cz.selvibex.mammalsonline;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.fragments.ImageFlipperFragment;
import cz.selvibex.mammalsonline.fragments.DetailPagerFragment;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {

    /**
     * Reads the text of the TextView with the given id inside a page; the cast throws
     * ClassCastException if that id belongs to another kind of view.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The LinearLayout under R.id.player that holds the player rows, one child per row; tests
     * count its children and look inside each one by tag.
     */
    private static LinearLayout players(View page) {
        return (LinearLayout) page.findViewById(R.id.player);
    }

    /**
     * The gallery adapter has one more item than fox.Images. Item 0 is the drawable resource id
     * and item 3 is the very bitmap at Images index 2, an offset of one. The large image shows
     * Images index 0, compared by identity with assertSame.
     */
    @Test
    public void aMammalsPageShowsItsTextsAndWhatTheServerHasForIt() throws Exception {
        View page = detail("Red fox");
        ItemMammalDTO fox = DataStore.getItemMammal(5);

        assertEquals("Red fox", text(page, R.id.txvTitleDetail));
        assertEquals("Vulpes vulpes", text(page, R.id.txvTitleDetailLat));
        assertEquals("Carnivores", text(page, R.id.txvGenus));
        assertEquals(fox.DescFood, text(page, R.id.txvDescFood));
        assertEquals(3, fox.Images.size());
        Gallery gallery = (Gallery) page.findViewById(R.id.gallery);
        assertEquals(4, gallery.getAdapter().getCount());
        assertEquals(R.drawable.mammal005, gallery.getAdapter().getItem(0));
        assertSame(fox.Images.get(2), gallery.getAdapter().getItem(3));
        assertSame(fox.Images.get(0), ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imgBirdView)).getDrawable()).getBitmap());

        LinearLayout players = players(page);
        assertEquals(3, players.getChildCount());
        assertEquals(Arrays.asList("All sounds"), texts(players.getChildAt(0)));
        assertEquals(Arrays.asList("Barking"), texts(players.getChildAt(1)));
        assertEquals(Arrays.asList(), texts(players.getChildAt(2)));
        // The third track's source is the mock server's base URL plus savci/5_3.mp3, so the sound
        // files come from the test server and are named by mammal id and track number.
        assertEquals(server.getBaseUrl() + "savci/5_3.mp3", fox.Mp3Res.get(2).Source);
    }

    /**
     * Opening the fox first and then the hedgehog checks that the second download loads one image
     * and one player row for the hedgehog and leaves the fox's three images untouched.
     */
    @Test
    public void anotherMammalsPageDownloadsOnlyItsOwnFiles() throws Exception {
        detail("Red fox");
        back();
        tapRow("European hedgehog");
        awaitDownloads();

        ItemMammalDTO hedgehog = DataStore.getItemMammal(1);
        assertEquals(1, hedgehog.Images.size());
        assertEquals(3, DataStore.getItemMammal(5).Images.size());
        assertEquals(1, players(page()).getChildCount());
        // With a single track the file name is savci/1.mp3, carrying no _n track suffix.
        assertEquals(server.getBaseUrl() + "savci/1.mp3", hedgehog.Mp3Res.get(0).Source);
    }

    /**
     * The network is removed only after the group list is open, so the list still loads and only
     * the tap on a row meets the missing connection. The container must still hold the
     * ListMammalFragment, meaning no page replaced it.
     */
    @Test
    public void withoutNetworkTheErrorDialogShowsInsteadOfThePage() {
        openGroup("All");
        // A null active NetworkInfo is how the shadow ConnectivityManager reports that there is no
        // connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapRow("Red fox");

        assertTrue(dialog().isShowing());
        assertEquals("No internet connection.", shadowOf(dialog()).getMessage().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ListMammalFragment);
    }

    /**
     * Walks one player row through play, pause, resume, seek, stop and replay against the single
     * shared Utils.MDPlayer. It then checks the timer count while the page is rebuilt and after it
     * is left.
     */
    @Test
    public void thePlayerRowsPlayPauseStopAndSeekTheSharedPlayer() throws Exception {
        // The baseline is taken before the page opens, so later asserts measure only the timers
        // this test adds.
        int timers = timers();
        LinearLayout players = players(detail("Red fox"));
        shadowOf(Utils.MDPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        View first = players.getChildAt(0);
        // Buttons and the seek bar are found by view tag, not by id; row 0 is the All sounds row.
        ImageButton play = (ImageButton) first.findViewWithTag("BUTTON-PLAY");
        ImageButton stop = (ImageButton) first.findViewWithTag("BUTTON-STOP");
        SeekBar seek = (SeekBar) first.findViewWithTag("SEEK");

        play.performClick();
        assertTrue(Utils.MDPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(play));
        // MainActivity.currBtnPlayPauseID holds the id of the play button whose track is playing;
        // stop resets it to 0.
        assertEquals(play.getId(), MainActivity.currBtnPlayPauseID);
        // Idling the main looper for 500 ms lets the shadow player advance, which is why the
        // position at pause must be at least 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        play.performClick();
        assertFalse(Utils.MDPlayer.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(play));
        int pausedAt = Utils.MDPlayer.getCurrentPosition();
        assertTrue(pausedAt >= 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A paused player must not advance, so after another 500 ms idle, resuming still reports
        // pausedAt.
        play.performClick();
        assertEquals(pausedAt, Utils.MDPlayer.getCurrentPosition());

        // The seek is driven as a touch would drive it: start tracking, move the progress to 1500,
        // then stop tracking. After idling, the player must sit at exactly 1500 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        // a drag takes a moment: a progress update already under way ends before the thumb moves
        Thread.sleep(50);
        seek.setProgress(1500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(1500, Utils.MDPlayer.getCurrentPosition());

        // Stop must reset every row, not only the one that played: each icon goes back to play and
        // each seek bar to 0.
        stop.performClick();
        assertFalse(Utils.MDPlayer.isPlaying());
        assertEquals(0, MainActivity.currBtnPlayPauseID);
        for (int i = 0; i < players.getChildCount(); i++) {
            assertEquals(android.R.drawable.ic_media_play, icon(players.getChildAt(i).findViewWithTag("BUTTON-PLAY")));
            assertEquals(0, ((SeekBar) players.getChildAt(i).findViewWithTag("SEEK")).getProgress());
        }
        // After a stop, play starts again from position 0.
        play.performClick();
        assertTrue(Utils.MDPlayer.isPlaying());
        assertEquals(0, Utils.MDPlayer.getCurrentPosition());

        // the page built anew while its track plays, then left, keeps no seek bar timer behind
        ViewPager pager = (ViewPager) activity.findViewById(R.id.detailPager);
        // ViewPager keeps one page on each side by default, so a jump of two drops the fox page's
        // views and the jump back builds them anew.
        pager.setCurrentItem(pager.getCurrentItem() + 2, false);
        idle();
        pager.setCurrentItem(pager.getCurrentItem() - 2, false);
        idle();
        // One extra timer is expected, for the track still playing; two would mean the old page's
        // timer survived.
        assertEquals(timers + 1, timers());
        back();
        assertEquals(timers, timers());

        // back on the list the track stops, and the page opened again plays it anew
        assertFalse(Utils.MDPlayer.isPlaying());
        tapRow("Red fox");
        // The reopened page has new row views, so its button is looked up again instead of reusing
        // the old reference.
        play = (ImageButton) players(page()).getChildAt(0).findViewWithTag("BUTTON-PLAY");
        assertEquals(android.R.drawable.ic_media_play, icon(play));
        play.performClick();
        assertTrue(Utils.MDPlayer.isPlaying());
    }

    /**
     * Gallery position 2 opens the flipper at child 1, one lower, and shows Images index 1. A
     * click on the flipper advances to the next child, and the large image on the page opens the
     * flipper at child 0.
     */
    @Test
    public void aGalleryItemOpensTheFlipperThereAndBackReturns() throws Exception {
        View page = detail("Red fox");
        Gallery gallery = (Gallery) page.findViewById(R.id.gallery);
        gallery.performItemClick(gallery.getChildAt(0), 2, 2);
        idle();

        ImageFlipperFragment flipper = (ImageFlipperFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        ViewFlipper images = (ViewFlipper) flipper.getView();
        assertEquals(1, images.getDisplayedChild());
        assertSame(DataStore.getItemMammal(5).Images.get(1), ((BitmapDrawable) ((ImageView) images.getCurrentView()).getDrawable()).getBitmap());
        // The action bar is hidden while the flipper is shown and comes back once back returns to
        // the DetailPagerFragment.
        assertFalse(activity.getSupportActionBar().isShowing());
        images.performClick();
        assertEquals(2, images.getDisplayedChild());

        back();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DetailPagerFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        page().findViewById(R.id.imgBirdView).performClick();
        idle();
        assertEquals(0, ((ViewFlipper) activity.getFragmentManager().findFragmentById(R.id.container).getView()).getDisplayedChild());
    }

    /**
     * The second row fails twice, first with no network and then with an IOException for its data
     * source. Both times the error dialog must show and the button must stay on its play icon, and
     * afterwards row 0 must still play.
     */
    @Test
    public void aTrackThatCannotPlayShowsTheErrorDialog() throws Exception {
        LinearLayout players = players(detail("Red fox"));
        // as on Android, a call the player's state doesn't allow is an error, and after release a throw
        shadowOf(Utils.MDPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ImageButton play = (ImageButton) players.getChildAt(1).findViewWithTag("BUTTON-PLAY");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is kept so it can be restored before the second failure.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        play.performClick();

        assertEquals("No internet connection.", shadowOf(dialog()).getMessage().toString());
        assertEquals(android.R.drawable.ic_media_play, icon(play));
        assertEquals(0, MainActivity.currBtnPlayPauseID);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // addException makes setting this data source throw; the URI must match the second row's
        // track, savci/5_2.mp3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(server.getBaseUrl() + "savci/5_2.mp3")), new IOException("gone"));
        dialog().dismiss();
        play.performClick();

        assertTrue(dialog().isShowing());
        assertEquals(android.R.drawable.ic_media_play, icon(play));
        assertFalse(Utils.MDPlayer.isPlaying());

        dialog().dismiss();
        // Playing row 0 after the failure shows the shared player still works for other tracks.
        players.getChildAt(0).findViewWithTag("BUTTON-PLAY").performClick();
        assertTrue(Utils.MDPlayer.isPlaying());
    }
}
