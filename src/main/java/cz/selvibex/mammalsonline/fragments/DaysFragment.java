/*
 * Shows the stored mammal observation days and leads from them to other screens. The days field
 * must be filled before onActivityCreated, which builds a DayItemAdapter from it and wires a long
 * press that confirms, deletes a day's observations and reloads the days. Tapping a day opens
 * ListMammalFragment with copies of the mammals observed that day. The map button collects every
 * observation with GPS across all days into MammalsMapFragment. Days become DataStore keys through
 * the yyyy-MM-dd pattern.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.adapters.DayItemAdapter;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.atlascore.data.ItemObserveDTO;
import cz.selvibex.mammalsonline.MainActivity;
import cz.selvibex.mammalsonline.R;
import cz.selvibex.mammalsonline.adapters.ItemAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DaysFragment extends ListFragment {

    /**
     * Set by the caller before the view is created. The long press indexes it by list position, so
     * it must stay in the adapter's order.
     */
    public List<Date> days;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set long click listener.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int listPosition, long id) {
                // Captured as final before the dialog opens, so the Yes handler deletes the day
                // that was long-pressed.
                final Date date = days.get(listPosition);
                TextView txvGroup = view.findViewById(R.id.txvGroup);

                //Alert before delete.
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
                helpBuilder.setTitle(getResources().getString(R.string.delete));
                // The message uses the row's displayed group text rather than the Date itself.
                helpBuilder.setMessage(getResources().getString(R.string.confirmDeleteObservation) + " " + txvGroup.getText() + "?");
                helpBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The day is keyed in DataStore by its yyyy-MM-dd text, the same pattern
                        // used for every lookup in this class.
                        DataStore.removeObservation(dateFormat.format(date), AtlasNum.MAMMALS);

                        //Refresh list days.
                        days = DataStore.getObservationDays(AtlasNum.MAMMALS);
                        DayItemAdapter adapter = new DayItemAdapter(getActivity(), R.layout.group_list_item, days);
                        setListAdapter(adapter);
                        dialog.dismiss();
                    }
                });
                helpBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                helpBuilder.show();

                // Returning true consumes the long press, so onListItemClick does not also open
                // the day.
                return true;
            }
        });

        DayItemAdapter adapter = new DayItemAdapter(getActivity(), R.layout.group_list_item, days);
        this.setListAdapter(adapter);
        // Retaining the instance keeps this fragment, and its days field, across configuration
        // changes.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.list_observation, container, false);
        MainActivity.isListAll = true; //Back to list of days.

        //Show all observation on map.
        ImageButton btnMap = view.findViewById(R.id.btnMap);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.isListAll = false;

                FragmentManager fragmentManager = getActivity().getFragmentManager();
                MammalsMapFragment mammalsMapFragment = new MammalsMapFragment();
                mammalsMapFragment.showInfoToast = true;
                MammalsMapFragment.savedMammals = null; //Reset map.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                List<ItemObserveDTO> observations;
                ItemObserveDTO itemObserve;
                List<Date> days = DataStore.getObservationDays(AtlasNum.MAMMALS);
                // Each stored day is scanned, and each mammal in DataStore.ListMammals is matched
                // to the first observation that day with its Id. For example, a mammal seen with
                // GPS on two days gives two map entries.
                for(Date day : days) {
                    observations = DataStore.getObservation(dateFormat.format(day), AtlasNum.MAMMALS);
                    for (ItemMammalDTO itemMammal : DataStore.ListMammals) {
                        //Map only mammal with filled gps.
                        itemObserve = null;
                        for (ItemObserveDTO item : observations) {
                            if (item.Id == itemMammal.Id) {
                                itemObserve = item;
                                break;
                            }
                        }

                        // Observations whose GPS is null or empty are left off the map.
                        if (itemObserve != null && itemObserve.GPS != null && !itemObserve.GPS.isEmpty()) {
                            try {
                                // The clone carries the observation's GPS and Note, so the shared
                                // ListMammals item is not altered. If cloning fails, the trace is
                                // printed and that entry is skipped.
                                ItemMammalDTO clone = (ItemMammalDTO) itemMammal.clone();
                                clone.setGPS(itemObserve.GPS);
                                clone.Note = itemObserve.Note;
                                mammalsMapFragment.mammals.add(clone);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                //Map observed mammals.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, mammalsMapFragment, "MAP");
                // Adding to the back stack lets Back return from the map to this day list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return view;

    }

    //Handle click on item.
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clearing both filters and hasClear gives the opened list an unfiltered start.
        ItemAdapter.filterBy = "";
        ItemAdapter.filterByOriginal = "";
        ListMammalFragment.hasClear = false;
        MainActivity.isListAll = false;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The clicked item is cast to Date because the adapter was built from the days list.
        List<ItemObserveDTO> observations = DataStore.getObservation(dateFormat.format((Date) l.getItemAtPosition(position)), AtlasNum.MAMMALS);

        ListMammalFragment listMammalFragment = new ListMammalFragment();
        listMammalFragment.observationDate = dateFormat.format((Date) l.getItemAtPosition(position));
        listMammalFragment.isObservationList = true;
        ItemObserveDTO itemObserve;
        // The result follows DataStore.ListMammals order. Each observed mammal is cloned once even
        // if several observations share its Id, and no GPS or Note is copied here.
        for (ItemMammalDTO itemMammal : DataStore.ListMammals) {
            itemObserve = null;
            for(ItemObserveDTO item: observations) {
                if (item.Id == itemMammal.Id) {
                    itemObserve = item;
                    break;
                }
            }
            if (itemObserve != null) {
                try {
                    ItemMammalDTO clone = (ItemMammalDTO) itemMammal.clone();
                    listMammalFragment.mammals.add(clone);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        // Tagged LIST_MAMMALS and put on the back stack so that Back returns to the days.
        transaction.replace(R.id.container, listMammalFragment, "LIST_MAMMALS");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
