/*
 * Runs the atlas's main screen for mammals. onCreate applies the saved language and theme before
 * the layout is built, opens the database and attaches banner and interstitial ads. It then
 * creates the shared media player, parses the species XML into DataStore once, and places the
 * topic fragment once permissions allow. The options menu cycles the theme by restarting the
 * activity, opens the about and settings screens, and sets the list's sort code. An observation
 * flows from a detail page's observe button through a date picker to handleDialogClose, a note
 * dialog and saveToObservation, which stores it or hands it to the map screen.
 */
package cz.selvibex.mammalsonline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Parser;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.adapters.ImageAdapter;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.fragments.DatePickerFragment;
import cz.selvibex.atlascore.fragments.ImageFlipperFragment;
import cz.selvibex.atlascore.fragments.SettingsFragment;
import cz.selvibex.atlascore.listeners.DialogCloseListener;
import cz.selvibex.atlascore.listeners.OnDownloadCompleted;
import cz.selvibex.mammalsonline.adapters.ItemAdapter;
import cz.selvibex.mammalsonline.adapters.SectionsPagerAdapter;
import cz.selvibex.mammalsonline.fragments.AboutFragment;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;
import cz.selvibex.mammalsonline.fragments.MapObserveFragment;
import cz.selvibex.mammalsonline.fragments.TopicFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements DialogCloseListener {

    /**
     * Read by onBackPressed to decide whether leaving the current screen may show the
     * interstitial; it is reset to false on every back press.
     */
    public static boolean isListAll = false;
    /**
     * View ID of the play/pause button last pressed in any detail page, or 0 after a reset. It is
     * static, so every PlaceholderFragment sees the same value and can tell whether its own row is
     * the one that owns the shared player.
     */
    public static int currBtnPlayPauseID;
    /**
     * Holds the menu last inflated by onCreateOptionsMenu, so it stays null until the options menu
     * has been created.
     */
    public static Menu mainMenu = null;
    private SharedPreferences prefs;


    //ADS
    private InterstitialAd mInterstitialAd;
    private boolean firstAdsIsShowed = false;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences must be loaded first because initPreferences reads the language and
        // theme from them, and the theme menu later writes back into them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Locale and theme are applied before super.onCreate and setContentView, so that the
        // inflated views pick up the chosen style and the strings of the chosen language.
        initPreferences(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name_mammals);
        // The database helper has to exist before initSources, which reads the favourites through
        // DataStore.
        DataStore.initDBHelper(this);
        // Needs the content view already set, because the banner is added to the layout found by
        // R.id.mainLayout.
        initAds();


        // The player is created before any detail fragment can run and register listeners on
        // Utils.MDPlayer. The topic fragment is added last, after the data it shows has been
        // parsed.
        initPlayer();
        initSources();
        initMainList();
    }

    @Override
    public void onBackPressed() {

        // The interstitial is offered only when leaving the full list, and only if one has
        // finished loading; otherwise the back press goes ahead without an ad.
        if (isListAll) {
            if (mInterstitialAd.isLoaded())
                mInterstitialAd.show();
        }
        // Cleared before the default back handling, so a second back press from the screen
        // underneath does not show another ad.
        isListAll = false;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mainMenu = menu;


        MenuItem mi = menu.findItem(R.id.action_brightness);

        // The icon shows the current mode: auto, daily, and anything else (in practice night) each
        // get their own icon.
        if (DataStore.currentTheme.compareTo("auto") == 0) {
            mi.setIcon(R.drawable.ic_brightness_auto_black_24dp);
        } else if (DataStore.currentTheme.compareTo("daily") == 0) {
            mi.setIcon(R.drawable.ic_brightness_high_black_24dp);
        } else {
            mi.setIcon(R.drawable.ic_brightness_low_black_24dp);
        }


        // Each tap moves to the next mode in the cycle auto → daily → night → auto, saves it and
        // recreates the activity so that initPreferences applies it.
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Starts from "auto", so an unknown stored value also falls back to auto; for
                // example "daily" becomes "night" and "night" becomes "auto".
                String theme = "auto";
                if (DataStore.currentTheme.compareTo("auto") == 0) {
                    theme = "daily";
                } else if (DataStore.currentTheme.compareTo("daily") == 0) {
                    theme = "night";
                } else if (DataStore.currentTheme.compareTo("night") == 0) {
                    theme = "auto";
                }
                // commit() writes synchronously, so the value is already stored when the restarted
                // activity reads "modes" in initPreferences.
                prefs.edit().putString("modes", theme).commit();

                // restart the activity so the new theme is applied
                Intent intent = getIntent();
                finish();
                startActivity(intent);

                // Returning false lets the click go on to onOptionsItemSelected, which has no case
                // for this item and passes it to the superclass.
                return false;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // About and Settings each replace the main container and are added to the back stack, so
        // the back button returns to the previous screen.
        if (id == R.id.mnuAbout) {

            AboutFragment fragment = new AboutFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(null);
            ft.commit();

            return true;
        }

        if (id == R.id.mnuSettings) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(null);
            ft.commit();

            return true;
        }

        //SORTBY
        if (id == R.id.sortByTitle) {
            // Each sort item sets the static ItemAdapter.sortBy code (title 0, biotope 1, genus 2,
            // Latin title 3) and redraws the list. The change is made only while the fragment
            // tagged "LIST_MAMMALS" is visible.
            ListMammalFragment listFragment = (ListMammalFragment) getFragmentManager().findFragmentByTag("LIST_MAMMALS");
            // notifyDataSetChanged together with invalidateViews makes the visible rows be rebuilt
            // with the new sort code.
            if (listFragment.isVisible()) {
                ItemAdapter.sortBy = 0;
                listFragment.itmAdapter.notifyDataSetChanged();
                listFragment.getListView().invalidateViews();
            }

            return true;
        }
        if (id == R.id.sortByTitleLat) {
            ListMammalFragment listFragment = (ListMammalFragment) getFragmentManager().findFragmentByTag("LIST_MAMMALS");
            if (listFragment.isVisible()) {
                ItemAdapter.sortBy = 3;
                listFragment.itmAdapter.notifyDataSetChanged();
                listFragment.getListView().invalidateViews();
            }

            return true;
        }
        if (id == R.id.sortByBiotope) {
            ListMammalFragment listFragment = (ListMammalFragment) getFragmentManager().findFragmentByTag("LIST_MAMMALS");
            if (listFragment.isVisible()) {
                ItemAdapter.sortBy = 1;
                listFragment.itmAdapter.notifyDataSetChanged();
                listFragment.getListView().invalidateViews();
            }

            return true;
        }
        if (id == R.id.sortByGenus) {
            ListMammalFragment listFragment = (ListMammalFragment) getFragmentManager().findFragmentByTag("LIST_MAMMALS");
            if (listFragment.isVisible()) {
                ItemAdapter.sortBy = 2;
                listFragment.itmAdapter.notifyDataSetChanged();
                listFragment.getListView().invalidateViews();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Parses the species list only when DataStore.ListMammals is empty, so recreating the
     * activity, for instance after a theme switch, keeps the data already loaded.
     */
    private void initSources() {
        Resources resources = getResources();
        int srcList = 0;
        String r;
        if (DataStore.ListMammals.size() == 0) {
            // The XML resource is chosen by language, for example currentLang "en" looks up the
            // xml resource named mammals_source_en in this package.
            r = "mammals_source_" + DataStore.currentLang;
            srcList = resources.getIdentifier(r, "xml", this.getPackageName());
            // Favourites are loaded before parsing, which lets the parser see them while it builds
            // the items.
            DataStore.FavMammals = DataStore.getFavourites(AtlasNum.MAMMALS);
            Parser p = new Parser(AtlasNum.MAMMALS, this);
            p.parseXML(resources.getXml(srcList));
        }
    }

    /**
     * Keeps a single process-wide MediaPlayer: it is created only if none exists yet, so a
     * recreated activity reuses the one that may still be playing.
     */
    private void initPlayer() {
        if (Utils.MDPlayer == null)
            Utils.MDPlayer = new MediaPlayer();
    }

    private void initPreferences(Bundle savedInstanceState) {

        // The stored language defaults to the device language; the locale is then pushed into the
        // default Locale and the base context's resources so that later lookups resolve in that
        // language.
        String language = prefs.getString("languages", Locale.getDefault().getLanguage());
        Locale newLocale = new Locale(language);

        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        // Maps the now-default language to one the mammal atlas supports; this value then selects
        // the XML source in initSources and the per-track texts in showPlayers.
        DataStore.currentLang = Utils.getSupportedLang(AtlasNum.MAMMALS, Locale.getDefault().getLanguage());
        DataStore.currentTheme = prefs.getString("modes", "auto");
        setTheme(DataStore.currentTheme);

    }

    /**
     * Maps the mode name to a style; "auto" picks day or night from Utils.isDay() at the moment of
     * creation. A name that matches none of the three applies no style.
     */
    private void setTheme(String theme) {
        if (theme.compareTo("auto") == 0) {
            if (Utils.isDay())
                setTheme(R.style.AppTheme_NoActionBar);
            else
                setTheme(R.style.AppTheme_NoActionBar_Night);
        } else if (theme.compareTo("daily") == 0) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (theme.compareTo("night") == 0) {
            setTheme(R.style.AppTheme_NoActionBar_Night);
        }
    }

    /**
     * Adds the topic fragment under tag "main" only when no fragment with that tag exists, so a
     * recreated activity whose fragments were restored does not stack a second one.
     */
    private void runApp() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("main");
        if (fragment == null) {
            fm.beginTransaction().add(R.id.container, new TopicFragment(), "main").commit();
        }

        //OPEN GPS
        Common.turnOnGPS(this);
    }

    /**
     * Below API 23 permissions are granted at install, so the app starts at once. Otherwise it
     * starts here only if Common.requestPermissions reports them as already held, and in the other
     * case from onRequestPermissionsResult.
     */
    private void initMainList() {
        boolean havePermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermissions = Common.requestPermissions(this);
        }

        if (havePermissions)
            runApp();
    }


    /**
     * Adds a banner pinned to the bottom of the coordinator layout and prepares an interstitial
     * that onBackPressed can show.
     */
    private void initAds() {

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM;
        params.anchorGravity = Gravity.BOTTOM;

        CoordinatorLayout bottomView = findViewById(R.id.mainLayout);
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        //With AdView
        bottomView.addView(mAdView, params);
        mAdView.setAdUnitId("BANNER_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // The interstitial starts loading right away so it may be ready by the time the user
        // leaves the full list.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!firstAdsIsShowed) {
                    firstAdsIsShowed = true;
                }
            }

            @Override
            public void onAdClosed() {
                // After an interstitial is closed a new one is requested, so a later back press
                // from the full list can show another ad.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The app is started whatever the grant results are, so denied permissions do not leave
        // the screen empty.
        runApp();
    }

    /**
     * DialogCloseListener callback; the picked date and item IDs are passed straight on to the
     * note dialog, which continues the observation flow.
     */
    @Override
    public void handleDialogClose(DialogInterface dialog, int day, int month, int year, List<Integer> ids, boolean hasGoBack) {

        dialogObservationNote(day, month, year, ids, hasGoBack);

    }

    /**
     * Only the Add button goes on to save the note, together with the date and IDs captured as
     * final locals; Cancel drops the observation.
     */
    private void dialogObservationNote(final int day, final int month, final int year, final List<Integer> ids, final boolean hasGoBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.note));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String note = input.getText().toString();
                saveToObservation(note, day, month, year, ids, hasGoBack);


            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Saves directly when a map position has already been chosen. Otherwise it opens the map
     * fragment with the note, date and IDs so the position can be picked there.
     */
    private void saveToObservation(String note, int day, int month, int year, List<Integer> ids, boolean hasGoBack) {
        double lat;
        double lon;


        // Position index 0 is latitude and 1 is longitude.
        if (DataStore.observationPosition != null) {//if is set manually

            lat = DataStore.observationPosition[0];
            lon = DataStore.observationPosition[1];

            DataStore.insertToObservation(ids, day, month, year, lat, lon, note, AtlasNum.MAMMALS);
            Toast.makeText(this, getResources().getString(R.string.itemWasInsertedToObserve), Toast.LENGTH_SHORT).show();
            // The position is cleared after each insert, so the next observation needs a new pick,
            // or it goes through the map again.
            DataStore.observationPosition = null;

            // When hasGoBack is true the screen the observation was started from, such as the map,
            // is popped at once.
            if (hasGoBack)
                getFragmentManager().popBackStackImmediate();

        } else { //no position picked yet, let the user pick it on the map
            double[] position = Common.getPositionGPS();
            lat = position[0];
            lon = position[1];

            FragmentManager fm = getFragmentManager();
            // An existing map fragment found under "MAP_OBSERVE" is reused, with its fields
            // overwritten by this observation's data.
            MapObserveFragment fragment = (MapObserveFragment) fm.findFragmentByTag("MAP_OBSERVE");

            if (fragment == null)
                fragment = new MapObserveFragment();

            fragment.note = note;
            fragment.day = day;
            fragment.month = month;
            fragment.year = year;
            fragment.ids = ids;

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment, "MAP_OBSERVE");
            ft.addToBackStack(null);
            ft.commit();

        }
    }

    /**
     * Static and taking a Context, so the detail fragments can call it with their activity; the
     * single neutral OK button only dismisses the dialog.
     */
    public static void showErrorNoConnection(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(context.getResources().getString(R.string.noInternetConnection));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }

    /**
     * A placeholder fragment containing a simple view (GALLERY + DESCRIPTION).
     */
    public static class PlaceholderFragment extends Fragment implements OnDownloadCompleted {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The player row whose play button was last pressed. It is static because the MediaPlayer
         * is shared by all pages, and the completion listener uses it to find that row's button.
         */
        private static View currentView;
        /**
         * The mammal shown on this page; its IsPlay and IsPaused flags record the player state for
         * this page's audio rows.
         */
        private ItemMammalDTO mammal;
        /**
         * Drives the seek-bar refresh; it is cancelled and set to null whenever playback pauses,
         * stops or the view is destroyed, and replaced by runTimer.
         */
        public Timer mTimer;
        private TimerTask mTimerTask;
        private ImageView imgMammal;
        /**
         * True means the next play press must load and prepare the track; false means the player
         * already holds it and only start() is needed.
         */
        private boolean isFirst = true;
        private int mNum;
        private Gallery gallery;
        private ImageAdapter imageAdapter;
        private LayoutInflater inflater;
        private ViewGroup container;
        private View view;
        private LinearLayout playerLayout;


        /**
         * Set while the user drags a seek bar, so that the timer does not move the thumb under the
         * finger.
         */
        private boolean isChanging = false;


        public PlaceholderFragment() {
        }

        /**
         * Stores the index in the arguments so it survives fragment recreation, and onCreate reads
         * it back from there.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to index 1 when no arguments are present; the index selects an item in
            // SectionsPagerAdapter.mammals.
            mNum = getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 1;

            mammal = SectionsPagerAdapter.mammals.get(mNum);
            isFirst = true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.inflater = inflater;
            this.container = container;
            AppCompatActivity ac = (AppCompatActivity) getActivity();
            ActionBar ab = ac.getSupportActionBar();
            // The action bar is shown and full screen is left, so the detail page always appears
            // with its bar whatever the previous screen set.
            ab.show();

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            view = inflater.inflate(R.layout.detail_item, container, false);
            TextView txvTitle = view.findViewById(R.id.txvTitleDetail);
            TextView txvTitleLat = view.findViewById(R.id.txvTitleDetailLat);
            TextView txvGenus = view.findViewById(R.id.txvGenus);
            TextView txvDescValue = view.findViewById(R.id.txvDescValue);
            TextView txvDescBiotope = view.findViewById(R.id.txvDescBiotope);
            TextView txvDescFood = view.findViewById(R.id.txvDescFood);
            TextView txvDescReproduction = view.findViewById(R.id.txvDescReproduction);
            imgMammal = view.findViewById(R.id.imgBirdView);

            txvTitle.setText(mammal.Title);
            txvTitleLat.setText(mammal.TitleLatin);
            txvGenus.setText(mammal.Genus);
            txvDescValue.setText(mammal.DescValue);
            txvDescBiotope.setText(mammal.DescBiotope);
            txvDescFood.setText(mammal.DescFood);
            txvDescReproduction.setText(mammal.DescReproduction);

            // Passing this as the OnDownloadCompleted listener makes downloadCompleted rebuild the
            // gallery and players once loading ends; until then only what is already present is
            // shown.
            mammal.loadData(getActivity(), this);

            // The large image uses the first loaded bitmap if there is one; otherwise it keeps the
            // layout's default.
            if (mammal.Images.size() > 0)
                imgMammal.setImageBitmap(mammal.Images.get(0));

            ImageButton btnFavourite = view.findViewById(R.id.btnFavourite);
            ImageButton btnObserve = view.findViewById(R.id.btnObserve);


            // The icon shows the action a tap will do: the remove icon when the mammal is already
            // a favourite.
            if (mammal.IsFavourite) {
                btnFavourite.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_remove_foreground));
            }

            btnFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView btn = (ImageView) view;

                    // Each tap flips the stored favourite, the icon and mammal.IsFavourite
                    // together, so the three stay in step.
                    if (mammal.IsFavourite) {
                        btn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_foreground));
                        //Remove from favourite
                        DataStore.removeFromFavourite(mammal.Id, AtlasNum.MAMMALS);
                        mammal.IsFavourite = false;
                        Toast.makeText(getActivity(), getResources().getString(R.string.itemWasRemovedFromFavourite), Toast.LENGTH_SHORT).show();
                    } else {
                        btn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_remove_foreground));
                        //Add to favourite
                        DataStore.insertToFavourite(mammal.Id, AtlasNum.MAMMALS);
                        mammal.IsFavourite = true;
                        Toast.makeText(getActivity(), getResources().getString(R.string.itemWasInsertedToFavourite), Toast.LENGTH_SHORT).show();
                    }


                }

            });


            btnObserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    DatePickerFragment newFragment = new DatePickerFragment();
                    // The date picker carries this mammal's ID; its result reaches
                    // MainActivity.handleDialogClose, where the note and position are added.
                    newFragment.ItemsIds.add(mammal.Id);
                    newFragment.show(fragmentManager, "datePicker");
                }
            });


            imgMammal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showImages(0);
                }
            });


            imageAdapter = new ImageAdapter(view.getContext(), mammal.getImgResources(getActivity()), mammal.Images);
            gallery = view.findViewById(R.id.gallery);
            gallery.setAdapter(imageAdapter);

            // Starts with the middle item selected, for example 5 images give index 2 and 4 give
            // index 2; an empty adapter gives 0.
            int avg = gallery.getAdapter().getCount() / 2;
            gallery.setSelection(avg, true);

            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The gallery shows the resource images before the downloaded ones, and the
                    // flipper only the downloaded ones; a resource image opens the first.
                    showImages(Math.max(0, position - mammal.ImgRes.length));

                }
            });


            playerLayout = view.findViewById(R.id.player);

            showPlayers();

            // The listener is set on the shared player, so the page whose view was built most
            // recently owns it. It acts on the static currentView instead of on this page.
            Utils.MDPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Nothing has been played from any page yet, so there is no row to reset.
                    if (currentView == null)
                        return;

                    ImageButton btn = null;
                    for (int i = 0; i < ((ViewGroup) currentView).getChildCount(); i++) {
                        View child = ((ViewGroup) currentView).getChildAt(i);
                        // Clicks the first child of the last-played row whose tag is "reset",
                        // which runs that button's click handler.
                        if (child.getTag() != null && child.getTag().toString().equals("reset")) {
                            btn = (ImageButton) child;
                            btn.performClick();
                            break;
                        }
                    }
                }
            });

            return view;

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // showPlayers starts the timer again when the view is built anew.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Stops the track that is playing in any row of the window, found by currBtnPlayPauseID in
         * the root view and so possibly on another page. It clicks the BUTTON-STOP button in the
         * same row.
         */
        private void stopOtherPlaying() {
            View vv = getView().getRootView().findViewById(currBtnPlayPauseID);
            if (vv != null) {
                // The stop button is looked up among the siblings of the remembered play button,
                // since both sit in the same row.
                ImageButton btn = ((ViewGroup) vv.getParent()).findViewWithTag("BUTTON-STOP");
                if (btn != null)
                    btn.callOnClick();
            }
        }

        /**
         * Refreshes the given seek bar from the shared player's position for as long as this
         * mammal is playing or paused.
         */
        private void runTimer(final SeekBar progress) {
            if (mTimer != null)
                mTimer.cancel();
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The tick is skipped while the user drags, otherwise the thumb would jump
                    // back to the playing position.
                    if (isChanging)
                        return;


                    if (progress != null && progress.isShown()) {
                        // The maximum is only raised, up to the player's duration, in case the
                        // duration was not known when the track was first set.
                        if (mammal.IsPlay || mammal.IsPaused)
                            if (progress.getMax() < Utils.MDPlayer.getDuration())
                                progress.setMax(Utils.MDPlayer.getDuration());

                        if (mammal.IsPlay || mammal.IsPaused)
                            progress.setProgress(Utils.MDPlayer.getCurrentPosition());
                    }

                }
            };
            // The task starts at once and repeats every 10 ms. The previous Timer is cancelled
            // first, so only one task drives a seek bar.
            mTimer.schedule(mTimerTask, 0, 10);
        }


        /**
         * Builds one row per entry in mammal.Mp3Res and restores the play or pause look of the row
         * that owns the player.
         */
        private void showPlayers() {
            // Existing rows are removed first, so a second call, as from downloadCompleted,
            // replaces the rows instead of adding to them.
            playerLayout.removeAllViews();
            for (int i = 0; i < mammal.Mp3Res.size(); i++) {
                final int index = i;
                int btnPlayId = mammal.Id * 100 + i + 1000000;
                // The IDs are derived from the mammal Id and track index, so a rebuilt row gets
                // the same IDs again and can be matched against currBtnPlayPauseID, and no two
                // mammals' rows share one. For example, Id 7 and track 2 give play 1000702, reset
                // 2000703, seek 3000704 and text 4000705.
                int btnResetId = mammal.Id * 100 + i + 2000001;
                int seekId = mammal.Id * 100 + i + 3000002;
                int txvTextId = mammal.Id * 100 + i + 4000003;

                View frameView = inflater.inflate(R.layout.detail_item_player, container, false);
                frameView.findViewById(R.id.play_pause).setId(btnPlayId);
                frameView.findViewById(R.id.reset).setId(btnResetId);
                frameView.findViewById(R.id.seekbar).setId(seekId);
                frameView.findViewById(R.id.txvText).setId(txvTextId);
                playerLayout.addView(frameView);
                ImageButton btnPlay = frameView.findViewById(btnPlayId);
                ImageButton btnReset = frameView.findViewById(btnResetId);
                SeekBar seekBar = frameView.findViewById(seekId);
                TextView txvText = frameView.findViewById(txvTextId);

                btnPlay.setTag("BUTTON-PLAY");
                btnReset.setTag("BUTTON-STOP");
                seekBar.setTag("SEEK");


                String text = "";
                // Row 0 always gets the generic "all speeches" label; the other rows use their
                // text in the current language.
                if (i == 0)
                    text = getResources().getString(R.string.allAudioSpeeches);
                else
                    text = mammal.Mp3Res.get(i).Texts.get(DataStore.currentLang);


                // A missing or empty text hides the label, so the row shows only its controls.
                if (TextUtils.isEmpty(text))
                    txvText.setVisibility(View.GONE);
                else
                    txvText.setText(text);


                // When this page's track is still playing in this row, the pause icon and the
                // timer come back. isFirst is cleared so the next press pauses or resumes instead
                // of reloading.
                if (mammal.IsPlay && btnPlay.getId() == currBtnPlayPauseID) {
                    btnPlay.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
                    isFirst = false;
                    runTimer(seekBar);
                }

                // A paused track keeps the play icon but shows its current position, and the next
                // press resumes from there.
                if (!mammal.IsPlay && mammal.IsPaused && btnPlay.getId() == currBtnPlayPauseID) {
                    isFirst = false;
                    seekBar.setProgress(Utils.MDPlayer.getCurrentPosition());
                    runTimer(seekBar);
                }


                // Starts, pauses or resumes the track of this row. Worked trace for mammal 7,
                // track 2, all idle: the first press prepares and starts it and sets
                // currBtnPlayPauseID to 1000702; a second press pauses it; a third resumes it
                // without reloading because isFirst is false.
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View myRow = (View) view.getParent();

                        // True when this row already owns the shared player, whether it is playing
                        // or paused.
                        final boolean isCurrent = view.getId() == currBtnPlayPauseID;

                        //STOP OTHER TRACKS
                        if (mammal.IsPlay && !isCurrent) {
                            // While this page's track plays from another row, the first stop
                            // button in the player list is clicked. That stops the shared player
                            // and resets every row of this page.
                            for (int j = 0; j < playerLayout.getChildCount(); j++) {
                                View v = playerLayout.getChildAt(j);
                                ImageButton btn = v.findViewWithTag("BUTTON-STOP");
                                if (btn != null) {
                                    btn.callOnClick();
                                    break;
                                }
                            }
                        }
                        // When a track is paused or was started elsewhere, stopOtherPlaying resets
                        // its row. That reset sets isFirst to true, so the newly pressed track is
                        // prepared from scratch below.
                        if (!mammal.IsPlay && currBtnPlayPauseID != 0 && !isCurrent) { // ClickEnd in playing
                            stopOtherPlaying();
                        }


                        final ImageButton btnPlay = myRow.findViewById(btnPlayId);

                        // Recorded before playback starts so the completion listener knows which
                        // row to reset.
                        PlaceholderFragment.currentView = myRow;

                        if (!mammal.IsPlay) {
                            // Without a connection, only the error dialog is shown. The player,
                            // the icon and currBtnPlayPauseID are left unchanged.
                            if (!Utils.isNetworkAvailable(PlaceholderFragment.this.getActivity())) {
                                MainActivity.showErrorNoConnection(PlaceholderFragment.this.getActivity());
                                return;
                            } else {
                                btnPlay.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
                                btnPlay.invalidate();

                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }

                                SeekBar progress = myRow.findViewById(seekId);
                                // A new track is loaded only on the first play after a stop or
                                // reset; after a pause the player already holds it.
                                if (isFirst) {

                                    try {
                                        Utils.MDPlayer.reset();
                                        // The track is set from mammal.Mp3Res by the index
                                        // captured when the row was built; prepare() is
                                        // synchronous, so the duration read below is already
                                        // known.
                                        Utils.MDPlayer.setDataSource(PlaceholderFragment.this.getActivity(), Uri.parse(mammal.Mp3Res.get(index).Source));
                                        Utils.MDPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        Utils.MDPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        btnPlay.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                                        btnPlay.invalidate();

                                        // On failure the player is torn down and replaced by a
                                        // fresh MediaPlayer, so Utils.MDPlayer stays usable for
                                        // the next press, and the play icon is restored.
                                        Utils.MDPlayer.stop();
                                        Utils.MDPlayer.reset();
                                        Utils.MDPlayer.release();
                                        Utils.MDPlayer = new MediaPlayer();

                                        MainActivity.showErrorNoConnection(PlaceholderFragment.this.getActivity());
                                        return;
                                    }
                                    // The seek bar range is the track length in milliseconds, the
                                    // same unit that getCurrentPosition reports and seekTo takes.
                                    progress.setMax(Utils.MDPlayer.getDuration());
                                    isFirst = false;

                                }

                                // The timer is started before playback, so the bar follows the
                                // player from the first tick.
                                runTimer(progress);
                                Utils.MDPlayer.start();
                                // With looping on, the track repeats until it is paused or reset.
                                Utils.MDPlayer.setLooping(true);
                                mammal.IsPlay = true;
                                mammal.IsPaused = false;
                            }
                        } else {
                            // A press on the row that is playing pauses it. IsPaused records that
                            // the player still holds the track at its current position.
                            if (mammal.IsPlay) {
                                btnPlay.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                                btnPlay.invalidate();

                                Utils.MDPlayer.pause();
                                mammal.IsPlay = false;
                                mammal.IsPaused = true;

                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                            }
                        }

                        // Also set on a pause, so the paused row stays the owner for the next
                        // press and for stopOtherPlaying.
                        currBtnPlayPauseID = view.getId();

                    }

                });

                // Stops the shared player and returns every play icon and seek bar of this page to
                // the start.
                btnReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared first, so no row counts as current even when nothing was
                        // playing.
                        currBtnPlayPauseID = 0;

                        if (mammal.IsPlay || mammal.IsPaused) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }

                            // After stop() the player has to be prepared again, which is why
                            // isFirst is set back to true below.
                            Utils.MDPlayer.seekTo(0);

                            Utils.MDPlayer.stop();
                            mammal.IsPlay = false;
                            isFirst = true;
                            mammal.IsPaused = false;

                            // Searches from three levels above the button (the row's parents) for
                            // all views tagged BUTTON-PLAY, so every row's icon is reset, not only
                            // this row's.
                            ArrayList<View> playButtons = Utils.getViewsByTag((ViewGroup) view.getParent().getParent().getParent(), "BUTTON-PLAY");
                            for (int i = 0; i < playButtons.size(); i++) {
                                if (playButtons.get(i).getTag().toString().compareTo("BUTTON-PLAY") == 0) {
                                    ImageButton button = (ImageButton) playButtons.get(i);

                                    button.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                                    button.invalidate();
                                }
                            }

                            ArrayList<View> seekBars = Utils.getViewsByTag((ViewGroup) view.getParent().getParent().getParent(), "SEEK");
                            for (int i = 0; i < seekBars.size(); i++) {
                                if (seekBars.get(i).getTag().toString().compareTo("SEEK") == 0) {
                                    SeekBar seek = (SeekBar) seekBars.get(i);

                                    seek.setProgress(0);
                                    seek.invalidate();
                                }
                            }
                        }

                    }
                });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Stops the timer's updates for as long as the thumb is being dragged.
                        isChanging = true;

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The player jumps to the released position in milliseconds, after which
                        // the timer updates resume.
                        Utils.MDPlayer.seekTo(seekBar.getProgress());
                        isChanging = false;
                    }
                });


            }

        }


        /**
         * Opens the full-screen flipper on this mammal's loaded images at the given index. It
         * replaces the container under tag "main" and adds a back-stack entry, so back returns to
         * the detail page.
         */
        private void showImages(int position) {

            ImageFlipperFragment fragment = new ImageFlipperFragment();
            fragment.setImages(mammal.Images);
            fragment.setCurrentImage(position);

            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment, "main");
            ft.addToBackStack(null);
            ft.commit();
        }


        @Override
        public void downloadCompleted() {
            // Called when loading ends. The adapter is rebuilt from the now complete lists, and
            // the gallery is first cleared so it drops the views of the old adapter.
            imageAdapter = new ImageAdapter(view.getContext(), mammal.getImgResources(getActivity()), mammal.Images);
            gallery.setAdapter(null);
            gallery.setAdapter(imageAdapter);
            imageAdapter.notifyDataSetChanged();

            if (mammal.Images.size() > 0)
                imgMammal.setImageBitmap(mammal.Images.get(0));

            // The audio list is read again from DataStore by ID before the rows are rebuilt, so
            // tracks known only after loading get rows too.
            mammal.Mp3Res = DataStore.getItemMammal(mammal.Id).Mp3Res;
            showPlayers();
        }
    }

}
