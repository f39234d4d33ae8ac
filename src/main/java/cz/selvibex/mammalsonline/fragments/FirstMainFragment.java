/*
 * Start screen listing DataStore.Groups through a GroupItemAdapter. A click resets the static list
 * filters and opens one of two screens in R.id.container on the back stack. Group Id -2 opens a
 * DaysFragment with the observation days. Any other group opens a ListMammalFragment filled with
 * clones of the matching DataStore.ListMammals entries, chosen by the group's Id or its Title.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.adapters.GroupItemAdapter;
import cz.selvibex.atlascore.data.ItemGroupDTO;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.mammalsonline.MainActivity;
import cz.selvibex.mammalsonline.R;
import cz.selvibex.mammalsonline.adapters.ItemAdapter;

public class FirstMainFragment extends ListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this screen always clears the favourite-click flag.
        ListMammalFragment.isFavouriteClicked = false;
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new GroupItemAdapter(getActivity(), R.layout.group_list_item, DataStore.Groups, AtlasNum.MAMMALS));
        // The retained instance survives configuration changes along with its adapter.
        setRetainInstance(true);

        ListView lv = getListView();
        FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bottom margin of 150 is in pixels and keeps that strip below the list empty.
        par.setMargins(0,0,0,150);
        lv.setLayoutParams(par);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The filters and flags are cleared so the next list starts unfiltered; isListAll becomes
        // true only for group 0.
        ItemAdapter.filterBy = "";
        ItemAdapter.filterByOriginal = "";
        ListMammalFragment.hasClear = false;
        MainActivity.isListAll = false;
        ItemGroupDTO grp = (ItemGroupDTO)l.getItemAtPosition(position);
        // Group ids pick the branch: -2 lists observation days, 0 lists all mammals, -1 lists
        // favourites, and any other id lists the mammals whose Genus equals the group Title.
        if(grp.Id == -2){
            DaysFragment daysFragment = new DaysFragment();
            daysFragment.days = DataStore.getObservationDays(AtlasNum.MAMMALS);
            FragmentManager fragMgr = getActivity().getFragmentManager();
            FragmentTransaction fragTrans = fragMgr.beginTransaction();
            fragTrans.replace(R.id.container, daysFragment, "LIST_DAYS");
            fragTrans.addToBackStack(null);
            fragTrans.commit();
        } else {
            ListMammalFragment listFragment = new ListMammalFragment();
            listFragment.group = grp;
            if (listFragment.group.Id == 0) {
                MainActivity.isListAll = true;
                for (ItemMammalDTO mammal : DataStore.ListMammals) {
                    try {
                        // The list gets clone() results rather than the DataStore objects
                        // themselves. A clone that throws is printed and left out of the list.
                        listFragment.mammals.add((ItemMammalDTO) mammal.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (listFragment.group.Id == -1) {
                listFragment.isFavouriteList = true;
                for (ItemMammalDTO mammal : DataStore.ListMammals) {
                    if (mammal.IsFavourite) {
                        try {
                            listFragment.mammals.add((ItemMammalDTO) mammal.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                for (ItemMammalDTO mammal : DataStore.ListMammals) {
                    // compareTo returns 0 only for an exact, case-sensitive match, so Genus "Ab"
                    // does not match Title "ab".
                    if (mammal.Genus.compareTo(listFragment.group.Title) == 0) {
                        try {
                            listFragment.mammals.add((ItemMammalDTO) mammal.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            FragmentManager fragMgr = getActivity().getFragmentManager();
            FragmentTransaction fragTrans = fragMgr.beginTransaction();
            // The tag LIST_MAMMALS lets other code find this list fragment in the container.
            fragTrans.replace(R.id.container, listFragment, "LIST_MAMMALS");
            fragTrans.addToBackStack(null);
            fragTrans.commit();
        }
    }
}
