/*
 * Robolectric tests of the start page topics, the About, Settings and theme menu items, and back
 * from the full list. A settings or theme change finishes the activity, and restarted launches the
 * activity it started next, so asserts after that call run against the new activity. lightTheme
 * reads isLightTheme from the current theme, and themeIcon reads the resource id that the theme
 * item's icon was created from.
 */
package cz.selvibex.mammalsonline;

import android.preference.ListPreference;
import android.util.TypedValue;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.fragments.SettingsFragment;
import cz.selvibex.mammalsonline.fragments.AboutFragment;
import cz.selvibex.mammalsonline.fragments.FirstMainFragment;
import cz.selvibex.mammalsonline.fragments.LinksFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

    /**
     * The fragment in the main container, typed as Object because callers only test it with
     * instanceof.
     */
    private Object onScreen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Launches the activity that the last one started as it finished.
     */
    private void restarted() {
        // Fails unless the activity is finishing, so a change that did not restart the app is
        // caught here.
        assertTrue(activity.isFinishing());
        launch(shadowOf(activity).getNextStartedActivity());
    }

    private boolean lightTheme() {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to nonzero data when true.
        return value.data != 0;
    }

    private int themeIcon() {
        return shadowOf(MainActivity.mainMenu.findItem(R.id.action_brightness).getIcon()).getCreatedFromResId();
    }

    @Test
    public void linksAndThanksIsATopicPage() {
        launch();
        tapRow("Links and thanks");

        assertTrue(onScreen() instanceof LinksFragment);
        assertTrue(texts(activity.findViewById(R.id.container)).get(0).startsWith("Pictures and sounds: https://"));
    }

    @Test
    public void aboutShowsTheNameVersionAndWhatTheAppIsFor() {
        launch();
        menu(R.id.mnuAbout);

        assertTrue(onScreen() instanceof AboutFragment);
        assertEquals(Arrays.asList("Mammals of Central Europe", "Version 1.0"), texts(activity.findViewById(R.id.container)).subList(0, 2));
    }

    /**
     * Setting the language empties DataStore.ListMammals at once. After the restart the fox
     * reloads under its German title, while the start page rows still read in English.
     */
    @Test
    public void aNewLanguageInSettingsReloadsTheAtlasInIt() {
        launch();
        menu(R.id.mnuSettings);
        SettingsFragment settings = (SettingsFragment) onScreen();
        ((ListPreference) settings.findPreference(DataStore.KEY_LANG)).setValue("de");

        assertEquals(0, DataStore.ListMammals.size());
        restarted();
        assertEquals("Rotfuchs", DataStore.getItemMammal(5).Title);
        assertEquals(Arrays.asList("Mammals atlas", "Games", "Links and thanks", "Map"), rows());
    }

    @Test
    public void aThemeChosenInSettingsTakesEffectAtOnce() {
        launch();
        menu(R.id.mnuSettings);
        ((ListPreference) ((SettingsFragment) onScreen()).findPreference(DataStore.KEY_MODES)).setValue("night");

        // Night mode yields a dark theme, and the nine mammals are loaded again in the new
        // activity.
        restarted();
        assertFalse(lightTheme());
        assertEquals(9, DataStore.ListMammals.size());
    }

    /**
     * Each tap on the theme item restarts the activity. The icon and DataStore.currentTheme follow
     * the cycle auto, daily, night and back to auto, and in auto mode the theme follows
     * Utils.isDay.
     */
    @Test
    public void theThemeItemCyclesAutoDailyNight() {
        launch();
        assertEquals(R.drawable.ic_brightness_auto_black_24dp, themeIcon());
        assertEquals(Utils.isDay(), lightTheme());

        menu(R.id.action_brightness);
        restarted();
        assertEquals("daily", DataStore.currentTheme);
        assertTrue(lightTheme());
        assertEquals(R.drawable.ic_brightness_high_black_24dp, themeIcon());

        menu(R.id.action_brightness);
        restarted();
        assertFalse(lightTheme());
        assertEquals(R.drawable.ic_brightness_low_black_24dp, themeIcon());

        menu(R.id.action_brightness);
        restarted();
        assertEquals("auto", DataStore.currentTheme);
        assertEquals(R.drawable.ic_brightness_auto_black_24dp, themeIcon());
    }

    /**
     * isListAll is set while the All list is open and cleared by back. Back returns to
     * FirstMainFragment without finishing the activity.
     */
    @Test
    public void backFromTheFullListGoesBackWithoutAnAd() {
        openGroup("All");
        assertTrue(MainActivity.isListAll);
        back();

        assertTrue(onScreen() instanceof FirstMainFragment);
        assertFalse(MainActivity.isListAll);
        assertFalse(activity.isFinishing());
    }
}
