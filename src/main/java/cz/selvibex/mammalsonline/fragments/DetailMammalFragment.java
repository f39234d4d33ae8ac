/*
 * Shows the detail screen for the mammal in the static Mammal field. It fills the text views,
 * calls Mammal.loadData with this fragment as the download listener, and wires the favourite,
 * observation, image and gallery clicks. For each entry of Mammal.Mp3Res it builds a player row
 * with play/pause, stop, a seek bar and a caption, and every row drives the one shared
 * Utils.MDPlayer. Playback state lives in Mammal.IsPlay/IsPaused and the static currBtnPlayPauseID
 * and currentView, so a rebuilt view can restore the row that was active. downloadCompleted
 * rebuilds the gallery and the player rows from the fresh data.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.MapFragment;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.adapters.ImageAdapter;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.fragments.DatePickerFragment;
import cz.selvibex.atlascore.fragments.ImageFlipperFragment;
import cz.selvibex.atlascore.listeners.OnDownloadCompleted;
import cz.selvibex.mammalsonline.Common;
import cz.selvibex.mammalsonline.MainActivity;
import cz.selvibex.mammalsonline.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DetailMammalFragment extends Fragment implements OnDownloadCompleted {
    private View view;
    /**
     * Static item read by every method, so it must be set before onCreateView runs; its
     * IsPlay/IsPaused flags keep the playback state across view rebuilds.
     */
    public static ItemMammalDTO Mammal;
    /**
     * Id of the play button in the row that was last played or paused; 0 means no row, and the
     * stop handler sets it back to 0.
     */
    private static int currBtnPlayPauseID;
    private Gallery gallery;
    private ImageAdapter imageAdapter;
    private ImageView imgMammal;
    /**
     * True means the next play click must reset the player, set its source and prepare it; it
     * becomes false after a successful prepare or when an active row is restored, and true again
     * on stop.
     */
    private boolean isFirst = true;
    public static boolean isPlay;
    public static boolean isPaused;
    /**
     * Static seek-bar polling timer; code that starts a new one cancels the old one first, so only
     * one task polls at a time.
     */
    public static Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set while the user drags a seek bar, so the polling task does not move the thumb under the
     * finger.
     */
    private boolean isChanging = false;
    /**
     * Parent row of the last clicked play button; the completion listener searches this row for
     * its reset button.
     */
    private static View currentView;
    /**
     * Inflater and container are kept so showPlayers can inflate rows later, including when
     * downloadCompleted calls it.
     */
    private LayoutInflater inflater;
    private ViewGroup container;
    private LinearLayout playerLayout;

    /**
     * Builds the whole view each time it is created. It shows the action bar, leaves fullscreen,
     * binds the texts, and then wires listeners on views that already exist. playerLayout must be
     * looked up before showPlayers fills it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.view = inflater.inflate(R.layout.detail_item, container, false);

        TextView txvTitleDetail = this.view.findViewById(R.id.txvTitleDetail);
        TextView txvTitleDetailLat = this.view.findViewById(R.id.txvTitleDetailLat);
        TextView txvGenus  = this.view.findViewById(R.id.txvGenus);
        TextView txvDescValue = this.view.findViewById(R.id.txvDescValue);
        TextView txvDescBiotope = this.view.findViewById(R.id.txvDescBiotope);
        TextView txvDescFood = this.view.findViewById(R.id.txvDescFood);
        TextView txvDescReproduction = this.view.findViewById(R.id.txvDescReproduction);
        imgMammal = this.view.findViewById(R.id.imgBirdView);

        //set texts
        txvTitleDetail.setText(DetailMammalFragment.Mammal.Title);
        txvTitleDetailLat.setText(DetailMammalFragment.Mammal.TitleLatin);
        txvGenus.setText(DetailMammalFragment.Mammal.Genus);
        txvDescValue.setText(DetailMammalFragment.Mammal.DescValue);
        txvDescBiotope.setText(DetailMammalFragment.Mammal.DescBiotope);
        txvDescFood.setText(DetailMammalFragment.Mammal.DescFood);
        txvDescReproduction.setText(DetailMammalFragment.Mammal.DescReproduction);
        // loadData receives this fragment as its OnDownloadCompleted listener. The first image is
        // shown now only if Images already holds any; otherwise the layout's own image stays until
        // downloadCompleted sets it.
        Mammal.loadData(getActivity(),this);
        if (Mammal.Images.size() > 0) {
            imgMammal.setImageBitmap(Mammal.Images.get(0));
        }

        //check for favourite
        final ImageButton btnFavourite = this.view.findViewById(R.id.btnFavourite);
        final ImageButton btnObserve = this.view.findViewById(R.id.btnObserve);
        // The start icon matches the stored favourite state, and the click handler toggles it from
        // there.
        if(DetailMammalFragment.Mammal.IsFavourite){
            btnFavourite.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_remove_foreground));
        }

        //click btnFav
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon, DataStore and the in-memory flag change together, so the next click
                // takes the other branch.
                if (DetailMammalFragment.Mammal.IsFavourite) {
                    ((ImageView)v).setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_foreground));
                    DataStore.removeFromFavourite(DetailMammalFragment.Mammal.Id, AtlasNum.MAMMALS);
                    DetailMammalFragment.Mammal.IsFavourite = false;
                    Toast.makeText(getActivity(), getResources().getString(R.string.itemWasRemovedFromFavourite), Toast.LENGTH_SHORT).show();
                } else {
                    ((ImageView)v).setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_remove_foreground));
                    DataStore.insertToFavourite(DetailMammalFragment.Mammal.Id, AtlasNum.MAMMALS);
                    DetailMammalFragment.Mammal.IsFavourite = true;
                    Toast.makeText(getActivity(), getResources().getString(R.string.itemWasInsertedToFavourite), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //click btnObs
        btnObserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                DatePickerFragment newFragment = new DatePickerFragment();
                // The date picker is given only this mammal's Id in its ItemsIds.
                newFragment.ItemsIds.add(Mammal.Id);
                newFragment.show(fragmentManager, "datePicker");
            }
        });

        //image click event
        imgMammal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main image opens the flipper at index 0, which is the first downloaded
                // image.
                showImages(0);
            }
        });

        //gallery
        imageAdapter = new ImageAdapter(this.view.getContext(), Mammal.getImgResources(getActivity()) ,Mammal.Images);
        gallery = this.view.findViewById(R.id.gallery);
        gallery.setAdapter(imageAdapter);
        // Starts at the middle item: with 5 items, 5 / 2 = 2 selects the third.
        gallery.setSelection(gallery.getAdapter().getCount() / 2, true);

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long id) {
                // The gallery shows the resource images before the downloaded ones, and the
                // flipper only the downloaded ones; a resource image opens the first.
                showImages(Math.max(0, position - Mammal.ImgRes.length));
            }
        });


        playerLayout = this.view.findViewById(R.id.player);

        showPlayers();

        // Sets the completion listener on the shared player, replacing any earlier one. It looks
        // among the direct children of currentView for the first child tagged "reset" and clicks
        // it, which runs that button's click handler.
        Utils.MDPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(currentView == null)return;
                ImageButton resetInner;
                for(int j = 0; j < ((ViewGroup)currentView).getChildCount(); j++){
                    View tmpInner = ((ViewGroup)currentView).getChildAt(j);
                    if(tmpInner.getTag()!=null && tmpInner.getTag().toString().equals("reset")){
                        resetInner = (ImageButton)tmpInner;
                        resetInner.performClick();
                        break;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Runs before super.onResume(); the map fragment is found through the activity's
     * FragmentManager and removed through this fragment's own one.
     */
    @Override
    public void onResume() {
        // A map fragment that is still resumed is removed and the static
        // ListMammalFragment.frgMammalsMap is cleared, before super.onResume().
        MapFragment fragment = ((MapFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.mapFragment));

        if(fragment != null && fragment.isResumed()) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
            ListMammalFragment.frgMammalsMap = null;
        }

        super.onResume();
    }

    /**
     * The timer is stopped so its task stops polling seek bars of a view that is gone. The shared
     * player is not stopped here, so playback keeps running.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // showPlayers starts the timer again when the view is built anew.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Finds the previously active play button anywhere in the window by its id and clicks the
     * BUTTON-STOP button in the same row, which runs the full stop handler. If no view with that
     * id exists in the tree, nothing happens.
     */
    private void stopOtherPlaying(){
        View otherV = getView().getRootView().findViewById(currBtnPlayPauseID);
        if(otherV != null){
            View v = (View)otherV.getParent();
            ImageButton reset = v.findViewWithTag("BUTTON-STOP");
            if(reset != null){
                reset.callOnClick();
            }
        }
    }

    /**
     * Polls on the Timer's background thread and mirrors the player position into the seek bar. It
     * skips while dragging, while the bar is hidden, or when neither playing nor paused. The previous
     * mTimer is cancelled first.
     */
    private void runTimer(final SeekBar seek){
        if(mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            public void run() {
                if(isChanging) return;
                if(seek == null || !seek.isShown()) return;
                if(!(DetailMammalFragment.Mammal.IsPlay || DetailMammalFragment.Mammal.IsPaused)) return;
                if(DetailMammalFragment.Mammal.IsPlay || DetailMammalFragment.Mammal.IsPaused){
                    // The maximum only ever grows: a max of 100 with a duration of 30000 ms
                    // becomes 30000.
                    if(seek.getMax() < Utils.MDPlayer.getDuration()){
                        seek.setMax(Utils.MDPlayer.getDuration());
                    }
                }
                if(DetailMammalFragment.Mammal.IsPlay || DetailMammalFragment.Mammal.IsPaused){
                    seek.setProgress(Utils.MDPlayer.getCurrentPosition());
                }
            }
        };

        // Runs at once and then every 10 ms on the Timer's own thread, not the UI thread.
        mTimer.schedule(mTimerTask, 0, 10);
    }

    /**
     * Rebuilds every row from scratch. removeAllViews comes first, so a second call from
     * downloadCompleted does not add the rows twice.
     */
    private void showPlayers(){
        playerLayout.removeAllViews();
        for(int i = 0; i < Mammal.Mp3Res.size(); i++){
            //generate new ids
            final int btnPlayId = Mammal.Id * 100 + i + 1000000;
            final int btnStopId = Mammal.Id * 100 + i + 2000001;
            final int seekId = Mammal.Id * 100 + i + 3000002;
            final int txvTextId = Mammal.Id * 100 + i + 4000003;

            //inflate player view and show it
            View frameView = inflater.inflate(R.layout.detail_item_player, container, false);
            // The layout's fixed ids are replaced so the inflated rows do not share ids.
            frameView.findViewById(R.id.play_pause).setId(btnPlayId);
            frameView.findViewById(R.id.reset).setId(btnStopId);
            frameView.findViewById(R.id.seekbar).setId(seekId);
            frameView.findViewById(R.id.txvText).setId(txvTextId);
            playerLayout.addView(frameView);

            //get buttons and set tags
            final ImageButton btnPlay = frameView.findViewById(btnPlayId);
            final ImageButton btnStop = frameView.findViewById(btnStopId);
            final SeekBar seek = frameView.findViewById(seekId);
            final TextView txvText = frameView.findViewById(txvTextId);
            // Other code finds the controls across rows by these tags, through findViewWithTag and
            // Utils.getViewsByTag.
            btnPlay.setTag("BUTTON-PLAY");
            btnStop.setTag("BUTTON-STOP");
            seek.setTag("SEEK");

            //set text
            String text = "";
            // Row 0 gets a fixed caption. The other rows take their text for
            // DataStore.currentLang, and an empty or null caption is hidden.
            if(i == 0){
                text = getResources().getString(R.string.allAudioSpeeches);
            }else {
                text = Mammal.Mp3Res.get(i).Texts.get(DataStore.currentLang);
            }
            if(TextUtils.isEmpty(text)){
                txvText.setVisibility(View.GONE);
            }else{
                txvText.setText(text);
            }

            //set play if it plays
            if(DetailMammalFragment.Mammal.IsPlay && btnPlay.getId() == currBtnPlayPauseID){
                btnPlay.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
                isFirst = false;
                runTimer(seek);
            }

            //set pause if it's paused
            if(!DetailMammalFragment.Mammal.IsPlay && DetailMammalFragment.Mammal.IsPaused && btnPlay.getId() == currBtnPlayPauseID){
                isFirst = false;
                seek.setProgress(Utils.MDPlayer.getCurrentPosition());
                runTimer(seek);
            }

            //btn PLAY, PAUSE events
            final int index = i;
            btnPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    final View v = (View) view.getParent();
                    boolean isCurrent = view.getId() == currBtnPlayPauseID;

                    //stop actual buttons if ...
                    if(DetailMammalFragment.Mammal.IsPlay && !isCurrent){
                        for(int i = 0; i < playerLayout.getChildCount(); i++){
                            View ll = playerLayout.getChildAt(i);
                            ImageButton anotherStopBtn = ll.findViewWithTag("BUTTON-STOP");
                            if(anotherStopBtn == null)continue;
                            anotherStopBtn.callOnClick();
                            break;
                        }
                    }

                    // Nothing is playing but another row is paused, so that row is stopped first
                    // and this row starts from a freshly prepared source.
                    if(!DetailMammalFragment.Mammal.IsPlay && (currBtnPlayPauseID != 0) && !isCurrent){
                        stopOtherPlaying();
                    }

                    ImageButton btn = v.findViewById(btnPlayId);



                    // Set before the play or pause branch, so the completion listener targets this
                    // row.
                    currentView = v;
                    if (!DetailMammalFragment.Mammal.IsPlay) {
                        // Without a network connection the handler returns early: the icon stays
                        // the same and currBtnPlayPauseID is not updated.
                        if(!Utils.isNetworkAvailable(getActivity())){
                            MainActivity.showErrorNoConnection(getActivity());
                            return;
                        }
                        btn.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
                        btn.invalidate();

                        // The old polling timer is dropped, and runTimer below starts a new one
                        // bound to this row's seek bar.
                        if(mTimer != null){
                            mTimer.cancel();
                            mTimer = null;
                        }

                        final SeekBar seek = v.findViewById(seekId);
                        // Only the first play after start or stop resets and prepares the player,
                        // synchronously. Resuming from pause skips this, so start() continues from
                        // the paused position.
                        if(isFirst){

                            try {

                                Utils.MDPlayer.reset();
                                Utils.MDPlayer.setDataSource(getActivity(), Uri.parse(DetailMammalFragment.Mammal.Mp3Res.get(index).Source));
                                Utils.MDPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                Utils.MDPlayer.prepare();

                            }
                            catch (IOException e) {
                                // On a prepare failure the icon goes back to play and the handler
                                // returns; isFirst stays true, so the next click tries again.
                                e.printStackTrace();
                                btn.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                                btn.invalidate();
                                MainActivity.showErrorNoConnection(getActivity());
                                return;
                            }

                            seek.setMax(Utils.MDPlayer.getDuration());
                            isFirst = false;
                        }

                        runTimer(seek);

                        Utils.MDPlayer.start();
                        Utils.MDPlayer.setLooping(true);
                        DetailMammalFragment.Mammal.IsPlay = true;
                        DetailMammalFragment.Mammal.IsPaused = false;

                    } else {
                        // Pauses playback and stops the timer, so the seek bar stays at the paused
                        // position.
                        if (DetailMammalFragment.Mammal.IsPlay) {
                            btn.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                            btn.invalidate();
                            Utils.MDPlayer.pause();
                            DetailMammalFragment.Mammal.IsPlay = false;
                            DetailMammalFragment.Mammal.IsPaused = true;

                            if(mTimer != null){
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }

                    }

                    // Recorded on every click that reaches this line, so the row becomes the
                    // current one.
                    currBtnPlayPauseID = view.getId();
                }
            });

            //btn STOP events
            btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cleared first, even when nothing is playing.
                    currBtnPlayPauseID = 0;
                    if(DetailMammalFragment.Mammal.IsPlay || DetailMammalFragment.Mammal.IsPaused){
                        if(mTimer != null){
                            mTimer.cancel();
                            mTimer = null;
                        }

                        // After stop() the player must be prepared again before it can play;
                        // setting isFirst to true forces that on the next play.
                        Utils.MDPlayer.seekTo(0);
                        Utils.MDPlayer.stop();
                        DetailMammalFragment.Mammal.IsPlay =  false;
                        isFirst = true;
                        DetailMammalFragment.Mammal.IsPaused = false;

                        // Goes three levels up from the stop button to the group that holds the
                        // rows, then resets every play icon and seek bar in that group.
                        ViewGroup llGroup = (ViewGroup)view.getParent().getParent().getParent();
                        ArrayList<View> lst = Utils.getViewsByTag(llGroup, "BUTTON-PLAY");
                        for(int j = 0; j < lst.size(); j++) {
                            if(lst.get(j).getTag().toString().compareTo("BUTTON-PLAY") == 0){
                                ImageButton btnPlay0 = (ImageButton)lst.get(j);
                                btnPlay0.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                                btnPlay0.invalidate();
                            }
                        }

                        lst = Utils.getViewsByTag(llGroup, "SEEK");
                        for(int j = 0; j < lst.size(); j++) {
                            if(lst.get(j).getTag().toString().compareTo("SEEK") == 0){
                                SeekBar seek0 = (SeekBar)lst.get(j);
                                seek0.setProgress(0);
                                seek0.invalidate();
                            }
                        }
                    }
                }
            });

            //seek event
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) {
                    // The polling task skips its updates while this is true.
                    isChanging = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) {
                    // The progress is in milliseconds, because the maximum was set to the player's
                    // duration, so it can be passed straight to seekTo.
                    Utils.MDPlayer.seekTo(seek.getProgress());
                    isChanging = false;
                }
            });
        }
    }

    /**
     * Opens the flipper on Mammal.Images at idxVal in place of the container's content, on the
     * back stack so Back returns here.
     */
    private void showImages(int idxVal){
        ImageFlipperFragment fragment = new ImageFlipperFragment();
        fragment.setImages(Mammal.Images);
        fragment.setCurrentImage(idxVal);

        FragmentManager fragMgr = getActivity().getFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        fragTrans.replace(R.id.container, fragment, "main");
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    /**
     * Download listener. It rebuilds the gallery adapter and the first image from the updated
     * data, then takes Mp3Res from DataStore.getItemMammal for this Id and rebuilds the player
     * rows. It relies on this.view having been created.
     */
    @Override
    public void downloadCompleted() {

        imageAdapter = new ImageAdapter(this.view.getContext(), Mammal.getImgResources(getActivity()), Mammal.Images);

        // The adapter is cleared before the new one is set, so the gallery is bound again from the
        // new data.
        this.gallery.setAdapter(null);
        this.gallery.setAdapter(imageAdapter);
        this.imageAdapter.notifyDataSetChanged();
        if (DetailMammalFragment.Mammal.Images.size() > 0)
            imgMammal.setImageBitmap(DetailMammalFragment.Mammal.Images.get(0));


        DetailMammalFragment.Mammal.Mp3Res = DataStore.getItemMammal(DetailMammalFragment.Mammal.Id).Mp3Res;
        showPlayers();
    }
}
