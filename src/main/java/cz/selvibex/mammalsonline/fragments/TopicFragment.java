/*
 * Shows the app's top-level menu as a list of topics and, when one is tapped, swaps the matching
 * fragment into the container with back-stack support. The list is built once the host activity
 * exists, and the fragment instance is retained across configuration changes. Choosing the map
 * first walks every stored observation day and fills the new map fragment with cloned mammals that
 * carry their observation's GPS and note.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.adapters.TopicAdapter;
import cz.selvibex.atlascore.data.ItemDTO;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.data.ItemObserveDTO;
import cz.selvibex.mammalsonline.MainActivity;
import cz.selvibex.mammalsonline.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TopicFragment extends ListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MainActivity.isListAll = true;

		// These ids are the keys that onListItemClick branches on: 1 opens the atlas, 4 the links
		// and 5 the map.
		List<ItemDTO> items = new ArrayList<ItemDTO>();
		items.add(new ItemDTO(1, this.getString(R.string.mammals_atlas)));
		items.add(new ItemDTO(3, this.getString(R.string.games)));
		items.add(new ItemDTO(4, this.getString(R.string.links_and_thanks)));
		items.add(new ItemDTO(5, this.getString(R.string.map)));

		setListAdapter(new TopicAdapter(getActivity(), items));
		setRetainInstance(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ItemDTO topic = (ItemDTO) l.getItemAtPosition(position);

		// Mammals
		if (topic.Id == 1) {
			ft.replace(R.id.container, new FirstMainFragment(), "LIST_TOPIC");
			ft.addToBackStack(null);
			ft.commit();
		}
		// Links and thanks
		else if (topic.Id == 4) {
			ft.replace(R.id.container, new LinksFragment(), "LIST_LINKS");
			ft.addToBackStack(null);
			ft.commit();
		}
		// Map
		else if (topic.Id == 5) {
			MammalsMapFragment frg = new MammalsMapFragment();
			// Resets a static field shared by every MammalsMapFragment instance before the new one
			// is shown.
			MammalsMapFragment.savedMammals = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			List<Date> list = DataStore.getObservationDays(AtlasNum.MAMMALS);
			// Each mammal is placed on the map only once
			List<Integer> ids = new ArrayList<Integer>();
			for (Date item : list) {
				List<ItemObserveDTO> obs = DataStore.getObservation(
						sdf.format(item), AtlasNum.MAMMALS);
				for (ItemMammalDTO mammal : DataStore.ListMammals) {
					ItemObserveDTO o = null;
					// Takes the first observation on this day whose id matches the mammal's.
					for (ItemObserveDTO oo : obs) {
						if (oo.Id == mammal.Id) {
							o = oo;
							break;
						}
					}
					if (o != null && !ids.contains(mammal.Id)) {
						String gps = o.GPS;
						if (gps != null && !gps.isEmpty()) {
							try {
								// Copies the mammal so that setting GPS and Note leaves the entry
								// in DataStore.ListMammals unchanged.
								ItemMammalDTO tmp = (ItemMammalDTO) mammal
										.clone();
								tmp.setGPS(gps);
								tmp.Note = o.Note;
								frg.mammals.add(tmp);
								ids.add(mammal.Id);
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			ft.replace(R.id.container, frg, "MAP");
			ft.addToBackStack(null);
			ft.commit();
		}
	}
}
