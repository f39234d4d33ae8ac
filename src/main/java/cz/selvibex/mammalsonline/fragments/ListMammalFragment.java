/*
 * Shows a filterable list of mammals that opens a detail pager on tap and can switch into checkbox
 * selection modes for marking favourites or recording observations. The same class serves three
 * roles, chosen by public flags set before it is shown: the full list, the favourites list, and an
 * observation list for one date that adds a half-screen map and long-press deletion. Static fields
 * carry state between instances and lifecycle calls: the selection-mode flags, the search view and
 * pause flag, and the map fragment that onDestroy and initMapView both manage. Search text reaches
 * the adapter through its static filter fields. When a mode is closed, the chosen items are
 * written to DataStore or handed to a date picker.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.MapFragment;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.data.ItemGroupDTO;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.data.ItemObserveDTO;
import cz.selvibex.atlascore.fragments.DatePickerFragment;
import cz.selvibex.atlascore.listeners.OnFavouriteEventListener;
import cz.selvibex.mammalsonline.MainActivity;
import cz.selvibex.mammalsonline.R;
import cz.selvibex.mammalsonline.adapters.ItemAdapter;
import cz.selvibex.mammalsonline.adapters.SectionsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListMammalFragment extends ListFragment implements SearchView.OnQueryTextListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Held statically so that any instance's onDestroy and initMapView act on the same map
     * fragment; it is set to null after each removal so the next observation list builds a fresh
     * one.
     */
    public static MammalsMapFragment frgMammalsMap;
    /**
     * Set in onPause and cleared once the search is closed or an empty text is restored; while
     * set, onQueryTextChange treats an empty text as a restore of the saved query rather than a
     * clear.
     */
    private static boolean wasPause;
    /**
     * Selection-mode flags shared by every instance: a list pushed from the favourites list reads
     * them in onCreateView to start with the mode icon already switched on, and the favourites
     * list clears both in onResume.
     */
    public static boolean isFavouriteClicked;
    public static boolean isObservationClicked;

    /**
     * Public one-shot request, consumed by onQueryTextChange, to blank the search text instead of
     * filtering on the change.
     */
    public static boolean hasClear;
    /**
     * Kept statically from onCreateOptionsMenu so onResume and the listeners can reach it; it
     * stays null until the menu has been built.
     */
    public static SearchView searchView;

    /**
     * Role flags set by whoever creates the fragment, before it is shown; isFromFavouriteList
     * marks the selection list pushed from the favourites list.
     */
    public boolean isFavouriteList;
    public boolean isObservationList;
    public boolean isFromFavouriteList;

    public ItemAdapter itmAdapter;
    /**
     * Source list for the adapter; each rebuild of itmAdapter wraps this same list, so removals
     * here show after the next setListAdapter.
     */
    public List<ItemMammalDTO> mammals = new ArrayList();
    public ItemGroupDTO group;

    private View root;
    /**
     * Date whose observations the observation list shows; read by initMapView for the map and by
     * long-press deletion.
     */
    public String observationDate;


    /**
     * Scroll state saved by onPause: index is the first visible row, or -1 before any pause, and
     * top is that row's pixel offset.
     */
    private int index = -1;
    private int top = 0;
    /**
     * Id of a favourite changed while this favourites list was live, or -1; onActivityCreated
     * removes the matching row and resets it.
     */
    private int toRemoveId = -1;
    /**
     * Kept from onCreateView so that initMapView builds the map only on a fresh creation, not
     * after a state restore.
     */
    private Bundle _savedInstanceState;
    /**
     * Toggle state of the check-all menu item; reset when observation selection is closed.
     */
    private boolean isCheckedAll;
    private boolean init;

    @Override
    public void onPause() {
        super.onPause();

        wasPause = true;

        // getListView throws when the list view does not exist yet; any failure is only logged,
        // and the previous index and top stay as they were.
        try {
            index = getListView().getFirstVisiblePosition();
            View v = getListView().getChildAt(0);
            // Keeping the child's offset restores the exact scroll: first visible row 12 with top
            // -30 comes back as row 12 shifted 30 px up, not snapped to the row's start.
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores only once onPause has recorded a position.
        if (index != -1) {
            getListView().setSelectionFromTop(index, top);
        }

        //fix kurzoru na konci
        if (searchView != null) {
            // The search text field's id is looked up by name at runtime; moving the selection to
            // the text's length puts the cursor after the restored query.
            int searchEditId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText et = searchView.findViewById(searchEditId);
            et.setSelection(et.getText().length());
        }

        // The favourites list is rebuilt on every resume from DataStore.ListMammals, so favourites
        // changed in a pushed selection list show on return; both mode flags are cleared because
        // returning here ends any selection mode.
        if (isFavouriteList) {
            isFavouriteClicked = false;
            isObservationClicked = false;

            ImageButton ibFav = getView().findViewById(R.id.btnFavourite);
            ImageButton ibRecord = getView().findViewById(R.id.btnObserve);
            ibFav.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_foreground));
            ibRecord.setImageDrawable(getResources().getDrawable(R.mipmap.ic_observe_foreground));

            mammals.clear();
            setListAdapter(null);
            // Only mammals with IsFavourite set are kept, in DataStore order.
            for (int i = 0; i < DataStore.ListMammals.size(); i++) {
                ItemMammalDTO mammal = DataStore.ListMammals.get(i);
                if (mammal.IsFavourite == true)
                    mammals.add(mammal);
                else
                    mammals.remove(mammal);
            }

            // create custom ItemAdapter
            itmAdapter = new ItemAdapter(getActivity(), R.layout.list_item, mammals);
            // Always false here, since this branch runs only for the favourites list.
            itmAdapter.hasShowCheckboxes = !isFavouriteList;
            setListAdapter(itmAdapter);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // The title is shown again because isFavouriteClicked was just cleared.
            actionBar.setDisplayShowTitleEnabled(!isFavouriteClicked);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the changed id only when this fragment is the favourites list; any other list
        // keeps -1 and so removes nothing in onActivityCreated.
        DataStore.setOnFavouriteEventListener(new OnFavouriteEventListener() {
            @Override
            public void onFavouriteChanged(int id) {
                if (isFavouriteList)
                    toRemoveId = id;
                else
                    toRemoveId = -1;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        init = root == null;

        // Marks the list as showing; onListItemClick sets it false when a detail page opens.
        MainActivity.isListAll = true;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.show();

        root = inflater.inflate(R.layout.list, container, false);

        ImageButton ibFav = root.findViewById(R.id.btnFavourite);
        ImageButton ibRecord = root.findViewById(R.id.btnObserve);

        // The add icon marks an active selection mode; a list pushed from the favourites list
        // inherits the static flags and shows it from the start.
        if (isFromFavouriteList && isFavouriteClicked)
            ibFav.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_add_foreground));
        else if (isFromFavouriteList && isObservationClicked)
            ibRecord.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_add_foreground));

        if (isObservationClicked)
            ibRecord.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_add_foreground));

        // Observation lists hide both mode buttons and give the map half the screen height, for
        // example 960 px on a 1920 px tall display.
        if (isObservationList) {
            ibFav.setVisibility(View.GONE);
            ibRecord.setVisibility(View.GONE);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenHeight = displaymetrics.heightPixels;

            RelativeLayout layoutMap = root.findViewById(R.id.layoutMap);
            ViewGroup.LayoutParams params = layoutMap.getLayoutParams();
            params.height = screenHeight / 2;
            layoutMap.setLayoutParams(params);

            _savedInstanceState = savedInstanceState;
            MapFragment map = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapFragment);
            // The map is built only when no map fragment is already attached under
            // R.id.mapFragment.
            if (map == null) {
                initMapView();
            }
        }

        ibFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the static mode, and the options menu is rebuilt so that
                // check-all and the title follow the new state.
                isFavouriteClicked = !isFavouriteClicked;

                getActivity().invalidateOptionsMenu();

                // Entering selection from the favourites list shows no checkboxes here; instead it
                // pushes a new full list, marked as coming from favourites, onto the back stack.
                if (isFavouriteClicked && isFavouriteList) {
                    ListMammalFragment listMammalFragment = new ListMammalFragment();

                    listMammalFragment.isFromFavouriteList = true;
                    listMammalFragment.group = DataStore.Groups.get(0);

                    //zkopirovani dat
                    for (ItemMammalDTO o : DataStore.ListMammals)
                        try {
                            // Clones give the pushed list its own item objects, separate from
                            // those in DataStore.ListMammals; a clone failure is only logged and
                            // that mammal is left out.
                            listMammalFragment.mammals.add((ItemMammalDTO) o.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }

                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

                    // addToBackStack lets back, or the popBackStackImmediate when selection is
                    // closed, return to the favourites list, whose onResume then rebuilds it.
                    fragmentTransaction.replace(R.id.container, listMammalFragment, "LIST_MAMMALS");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                } else if (isFavouriteClicked) {
                    ibFav.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_add_foreground));

                    // Only rows currently on screen exist as child views, so the checkboxes are
                    // shown on those; child i maps to adapter position first visible plus i, so
                    // first visible 20 and child 3 give item 23.
                    int count = getListView().getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = getListView().getChildAt(i);
                        CheckBox chb = child.findViewById(R.id.chbChecked);
                        chb.setVisibility(View.VISIBLE);

                        ItemMammalDTO mammal = (ItemMammalDTO) getListView().getAdapter().getItem(getListView().getFirstVisiblePosition() + i);
                        chb.setChecked(mammal.IsFavourite);
                    }
                    // Multiple choice mode lets several rows stay checked at once.
                    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                } else {
                    ibFav.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_foreground));

                    // Closing the mode writes every adapter item's IsFavourite to DataStore,
                    // inserting or removing each id, so the stored favourites match the checked
                    // state.
                    int count = getListView().getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        ItemMammalDTO m = (ItemMammalDTO) getListView().getAdapter().getItem(i);

                        if (m.IsFavourite)
                            DataStore.insertToFavourite(m.Id, AtlasNum.MAMMALS);
                        else
                            DataStore.removeFromFavourite(m.Id, AtlasNum.MAMMALS);
                    }

                    // Only the visible rows' checkboxes are hidden here.
                    int countCnb = getListView().getChildCount();
                    for (int i = 0; i < countCnb; i++) {

                        View view = getListView().getChildAt(i);

                        CheckBox chb = view.findViewById(R.id.chbChecked);
                        chb.setVisibility(View.GONE);
                    }

                    // A pushed selection list returns at once to the favourites list, which
                    // rebuilds from the updated data in onResume.
                    if (isFromFavouriteList)
                        getFragmentManager().popBackStackImmediate();
                }
            }
        });

        ibRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isObservationClicked = !isObservationClicked;

                getActivity().invalidateOptionsMenu();

                // Same push as for favourites: selection started from the favourites list happens
                // in a new full list of cloned mammals.
                if (isObservationClicked && isFavouriteList) {
                    ListMammalFragment listMammalFragment = new ListMammalFragment();

                    listMammalFragment.isFromFavouriteList = true;
                    listMammalFragment.group = DataStore.Groups.get(0);

                    //zkopirovani dat
                    for (ItemMammalDTO o : DataStore.ListMammals)
                        try {
                            listMammalFragment.mammals.add((ItemMammalDTO) o.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }

                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

                    fragmentTransaction.replace(R.id.container, listMammalFragment, "LIST_MAMMALS");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                } else if (isObservationClicked) {
                    ibRecord.setImageDrawable(getResources().getDrawable(R.mipmap.ic_favourite_add_foreground));

                    // Checkboxes are shown on visible rows with no preset state; the chosen ids
                    // are read back from the adapter's checkedToObservation when the mode closes.
                    int count = getListView().getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = getListView().getChildAt(i);
                        CheckBox chb = child.findViewById(R.id.chbChecked);
                        chb.setVisibility(View.VISIBLE);
                    }
                    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                } else {
                    ibRecord.setImageDrawable(getResources().getDrawable(R.mipmap.ic_observe_foreground));

                    // Closing the mode collects the ids found in checkedToObservation, in adapter
                    // order, into a new date picker.
                    FragmentManager fm = getActivity().getFragmentManager();
                    DatePickerFragment dpf = new DatePickerFragment();
                    ItemAdapter adapter = (ItemAdapter) getListView().getAdapter();
                    int count = adapter.getCount();
                    boolean hasItemSelected = false;
                    for (int i = 0; i < count; i++) {
                        ItemMammalDTO o = adapter.getItem(i);

                        if (adapter.checkedToObservation.contains(o.Id)) {
                            dpf.ItemsIds.add(o.Id);
                            hasItemSelected = true;
                        }
                    }

                    // The ids are already copied into dpf.ItemsIds, so clearing here starts the
                    // next selection empty, check-all included.
                    adapter.checkedToObservation.clear();
                    isCheckedAll = false;

                    int countCnb = getListView().getChildCount();
                    for (int i = 0; i < countCnb; i++) {

                        View view = getListView().getChildAt(i);

                        CheckBox chb = view.findViewById(R.id.chbChecked);
                        chb.setVisibility(View.GONE);
                    }

                    // hasGoBack is set only for a list pushed from the favourites list.
                    if (isFromFavouriteList)
                        dpf.hasGoBack = true;

                    // With nothing checked no picker appears, and the mode simply ends.
                    if (hasItemSelected)
                        dpf.show(fm, "datePicker");
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // root is cleared below, so this cleanup runs once for each created view.
        if (root != null) {
            RelativeLayout layoutMap = root.findViewById(R.id.layoutMap);
            layoutMap.removeAllViews();
            root = null;
            MapFragment map = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapFragment);
            // The map fragment is removed with a normal commit only while it is resumed.
            if (map != null && map.isResumed()) {
                getFragmentManager()
                        .beginTransaction()
                        .remove(map)
                        .commit();
            }
            // This also runs while the activity is destroyed, where commit() would throw.
            if (frgMammalsMap != null) {
                getFragmentManager()
                        .beginTransaction()
                        .remove(frgMammalsMap)
                        .commitAllowingStateLoss();
                // Clearing the static reference lets the next observation list create its own map.
                frgMammalsMap = null;
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //utnout po navratu zpet na seznam z detailu savce
        if (Utils.MDPlayer.isPlaying()) {
            Utils.MDPlayer.stop();
            // As the page's own stop does: no track is current, so the next play prepares anew.
            MainActivity.currBtnPlayPauseID = 0;
        }

        // A favourite changed elsewhere while this favourites list existed is dropped here; only
        // the first row with that id is removed, and then the id is reset.
        if (toRemoveId != -1) {
            for (int i = 0; i < mammals.size(); i++) {
                ItemMammalDTO mammal = mammals.get(i);
                if (mammal.Id == toRemoveId) {
                    mammals.remove(mammal);
                    break;
                }
            }
            itmAdapter = new ItemAdapter(getActivity(), R.layout.list_item, mammals);
            toRemoveId = -1;
        } else
            // create custom ItemAdapter
            itmAdapter = new ItemAdapter(getActivity(), R.layout.list_item, mammals);

        // Checkboxes are enabled in the adapter for every list except the favourites list.
        itmAdapter.hasShowCheckboxes = !isFavouriteList;
        setListAdapter(itmAdapter);
        // The instance is retained across configuration changes, so fields such as mammals and the
        // saved scroll index survive.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        // Long-press deletion exists only in the observation list.
        if (isObservationList) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    final ItemMammalDTO mammal = (ItemMammalDTO) parent.getItemAtPosition(position);
                    // The row's txvCzech text names the mammal in the confirmation message.
                    TextView txv = view.findViewById(R.id.txvCzech);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getResources().getString(R.string.delete));
                    dialog.setMessage(getResources().getString(R.string.confirmDeleteObservation) + " " + txv.getText() + "?")
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The observation is removed from storage first and then from
                                    // the local list; a new adapter is set so the row disappears.
                                    DataStore.removeObservation(observationDate, mammal.Id, AtlasNum.MAMMALS);

                                    mammals.remove(mammal);
                                    itmAdapter = new ItemAdapter(getActivity(), R.layout.list_item, mammals);
                                    itmAdapter.hasShowCheckboxes = !isFavouriteList;
                                    setListAdapter(itmAdapter);

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();

                    return true;
                }
            });
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Without a network the detail is not opened; a dismissable error dialog is shown instead.
        if (!Utils.isNetworkAvailable(getActivity())) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(R.string.error);
            alertDialog.setMessage(getActivity().getResources().getString(R.string.noInternetConnection));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();

            return;
        }

        // The adapter's current items are copied in display order, so position, which indexes the
        // clicked adapter, selects the same mammal in the pager's list.
        final List<ItemMammalDTO> list = new ArrayList();

        int count = l.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ItemMammalDTO m = (ItemMammalDTO) l.getAdapter().getItem(i);
            list.add(m);
        }

        MainActivity.isListAll = false;

        DetailPagerFragment detailFragment = new DetailPagerFragment();
        detailFragment.position = position;
        // The pager list is passed on through a static field of SectionsPagerAdapter.
        SectionsPagerAdapter.mammals = list;

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.container, detailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_sort).setVisible(true);

        // The search view is stored in the static field used by onResume and onQueryTextChange.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                wasPause = false;
                // filterBy holds the normalised text the adapter filters on, and filterByOriginal
                // holds the raw text for restoring the query; closing empties both and redraws the
                // list.
                ItemAdapter.filterBy = "";
                ItemAdapter.filterByOriginal = "";
                itmAdapter.notifyDataSetChanged();
                getListView().invalidateViews();

                return false;
            }
        });

        // retrieve text from variable
        searchView.setQuery(ItemAdapter.filterByOriginal, false);

        // The close button is found by its platform id name; its handler clears the filter,
        // empties the query and collapses the search view.
        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);

        ImageView close = searchView.findViewById(closeButtonId);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wasPause = false;
                ItemAdapter.filterBy = "";
                ItemAdapter.filterByOriginal = "";
                searchView.setQuery("", false);
                itmAdapter.notifyDataSetChanged();
                getListView().invalidateViews();

                searchView.onActionViewCollapsed();
            }
        });

        final MenuItem checkAll = menu.findItem(R.id.action_checkall);
        View checkHolder = checkAll.getActionView();
        final ImageView checkAllIcon = checkHolder.findViewById(R.id.checkAllIcon);
        // Check-all toggles every item through the adapter, with isFavouriteClicked telling it
        // which selection mode is active, and then redraws the visible rows.
        checkHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCheckedAll = !isCheckedAll;
                if (isCheckedAll) {
                    checkAllIcon.setImageResource(android.R.drawable.checkbox_on_background);
                    itmAdapter.CheckUncheckAll(true, isFavouriteClicked);
                } else {
                    checkAllIcon.setImageResource(android.R.drawable.checkbox_off_background);
                    itmAdapter.CheckUncheckAll(false, isFavouriteClicked);
                }

                itmAdapter.notifyDataSetChanged();
                getListView().invalidateViews();
            }
        });

        // Check-all is shown and the title hidden only while a selection mode is on; with neither
        // flag set, neither is changed here.
        if (isFavouriteClicked) {
            checkAll.setVisible(isFavouriteClicked);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(!isFavouriteClicked);
        } else if (isObservationClicked) {
            checkAll.setVisible(isObservationClicked);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(!isObservationClicked);
        }
    }

    @Override
    public void onBackStackChanged() {

    }

    /**
     * Returning false leaves submit to the search view's own handling; filtering happens in
     * onQueryTextChange as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // User pressed the search button
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // User changed the text
        if (hasClear) {
            // hasClear is consumed here and the text blanked, while the filter fields are left as
            // they are.
            hasClear = false;
            searchView.setQuery("", false);
            return false;
        } else {
            // After a pause the search view can report empty text as it is rebuilt; while wasPause
            // is set, an empty change restores the saved query, such as Lynx, instead of clearing
            // the filter, and it does so only once.
            if (wasPause) {
                if (TextUtils.isEmpty(newText)) {
                    wasPause = false;
                    searchView.setQuery(ItemAdapter.filterByOriginal, false);
                    return false;
                }
            }
            ItemAdapter.filterByOriginal = newText;
            // The adapter filters on a lowercase, accent-stripped form, so typing Lynx sets
            // filterBy to lynx, while the raw text is kept to restore the query later.
            ItemAdapter.filterBy = Utils.removeAccents(newText.toLowerCase());
            itmAdapter.notifyDataSetChanged();
            getListView().invalidateViews();
            return false;
        }
    }

    /**
     * Reads observationDate, root and DataStore, so observationDate must be set and root inflated
     * before this runs.
     */
    private void initMapView() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        RelativeLayout layoutMap = root.findViewById(R.id.layoutMap);
        ViewGroup.LayoutParams params = layoutMap.getLayoutParams();
        // Sizes the map container to the full screen width and half the screen height.
        params.height = (screenHeight / 2);
        params.width = screenWidth;
        layoutMap.setLayoutParams(params);

        FragmentTransaction tx = getActivity().getFragmentManager().beginTransaction();
        // A restored state skips building the map altogether.
        if (_savedInstanceState == null) {
            // A map fragment left by an earlier list is removed before a new one is built.
            if (frgMammalsMap != null) {
                tx.remove(frgMammalsMap);
                tx.commit();
                frgMammalsMap = null;
            }
            if (frgMammalsMap == null) {
                frgMammalsMap = new MammalsMapFragment();
                // savedMammals on MammalsMapFragment is reset to null before the new fragment's
                // list is filled.
                MammalsMapFragment.savedMammals = null;

                // Each mammal in DataStore.ListMammals is matched with the first observation of
                // that date that has the same Id; only those with a non-empty GPS value reach the
                // map, as clones carrying the observation's GPS and Note, in DataStore order.
                List<ItemObserveDTO> observes = DataStore.getObservation(observationDate, AtlasNum.MAMMALS);
                for (ItemMammalDTO obj : DataStore.ListMammals) {
                    ItemObserveDTO item = null;
                    for (ItemObserveDTO o : observes)
                        if (o.Id == obj.Id) {
                            item = o;
                            break;
                        }

                    if (item != null && item.GPS != null && !item.GPS.isEmpty()) {
                        try {
                            ItemMammalDTO clone = (ItemMammalDTO) obj.clone();
                            clone.setGPS(item.GPS);
                            clone.Note = item.Note;
                            frgMammalsMap.mammals.add(clone);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                tx.add(layoutMap.getId(), frgMammalsMap);
                try {
                    // Any failure of this commit is discarded without logging.
                    tx.commit();
                } catch (Exception e) {
                }
            }
        }
    }
}
