/*
 * Backs a list of mammals with rows showing names, genus, family, a colour bar, a thumbnail and an
 * optional checkbox. The constructor snapshots the given items into the static listFull.
 * notifyDataSetChanged then rebuilds the visible list from that snapshot using the static filterBy
 * and sortBy, and CheckUncheckAll refills or selects from it as well. Checkbox mode comes from two
 * static flags on ListMammalFragment plus hasShowCheckboxes. In favourite mode a tick writes
 * IsFavourite on the item object; in observation mode it adds or removes the Id in
 * checkedToObservation.
 */
package cz.selvibex.mammalsonline.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.mammalsonline.R;
import cz.selvibex.mammalsonline.fragments.ListMammalFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ItemAdapter extends ArrayAdapter<ItemMammalDTO> {

    /**
     * Static, so it holds the items of the most recently built adapter for every instance. It
     * holds the same item objects as list, so IsFavourite changes show in both.
     */
    public static List<ItemMammalDTO> listFull;
    private final Context context;
    /**
     * The same list handed to super, so clearing or refilling it here changes what the adapter
     * shows.
     */
    private final List<ItemMammalDTO> list;
    /**
     * Ids of items ticked for an observation. getView reads it to draw the boxes, and the row
     * listener keeps it free of duplicates.
     */
    public final List<Integer> checkedToObservation;
    /**
     * Rows show favourite checkboxes only when this and ListMammalFragment.isFavouriteClicked are
     * both true.
     */
    public boolean hasShowCheckboxes = false;

    private Collator collator;

    public static int sortBy = 0; //0=byName; 1=byFamily; 2=byGenus; 3=byLatinName.
    /**
     * Empty means no filtering. Otherwise notifyDataSetChanged keeps items whose TitleSmall,
     * TitleLatinSmall, Family or FamilySmall contains it, case-sensitively via String.contains.
     */
    public static String filterBy = "";
    public static String filterByOriginal = "";

    //Populate list
    public ItemAdapter(Context context, int textViewResourceId, List<ItemMammalDTO> list) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.list = list;

        checkedToObservation = new ArrayList<>();

        // A separate ArrayList of the same references, so later list.clear() calls leave this
        // snapshot intact.
        listFull = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            listFull.add(list.get(i));
    }

    //Check/uncheck all checkboxes.
    public void CheckUncheckAll(boolean checked, boolean isFavourite) {
        // The favourite branch refills every item from listFull in snapshot order and drops the
        // current filter. The observation branch selects or unselects the Id of every item in
        // listFull; getView draws the boxes from checkedToObservation.
        list.clear();
        if (isFavourite) {
            for (int i = 0; i < listFull.size(); i++) {
                ItemMammalDTO itemMammal = listFull.get(i);
                itemMammal.IsFavourite = checked;
                list.add(itemMammal);
            }
        } else {
            // Clearing first means unchecking leaves no Ids, and checking does not stack on
            // earlier selections.
            checkedToObservation.clear();
            if (checked)
                for (int i = 0; i < listFull.size(); i++)
                    checkedToObservation.add(listFull.get(i).Id);
        }

    }

    //Bind list element with row item.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position indexes the current, possibly filtered and sorted, list, not listFull.
        final ItemMammalDTO mammal = list.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;
        rowView = inflater.inflate(R.layout.list_item, parent, false);

        TextView txvCzech = rowView.findViewById(R.id.txvCzech);
        TextView txvLatin = rowView.findViewById(R.id.txvLatin);
        TextView txvGenus = rowView.findViewById(R.id.txvGenus);
        TextView txvFamily = rowView.findViewById(R.id.txvBiotope);
        TextView txvBar = rowView.findViewById(R.id.txvBar);
        ImageView imgMammal = rowView.findViewById(R.id.imgBird);
        CheckBox chbChecked = rowView.findViewById(R.id.chbChecked);

        txvCzech.setText(mammal.Title);
        txvLatin.setText(mammal.TitleLatin);
        txvGenus.setText(mammal.Genus);
        txvFamily.setText(mammal.Family);
        txvBar.setBackgroundColor(mammal.BackgroundColor);

        //Show checkboxes.
        if (ListMammalFragment.isFavouriteClicked && this.hasShowCheckboxes) {
            chbChecked.setVisibility(View.VISIBLE);
            // The box state is set before the listener below is attached, so binding a row does
            // not fire onCheckedChanged and change the data.
            chbChecked.setChecked(mammal.IsFavourite);
        } else if (ListMammalFragment.isObservationClicked) {
            chbChecked.setVisibility(View.VISIBLE);
            chbChecked.setChecked(checkedToObservation.contains(mammal.Id));
        } else
            chbChecked.setVisibility(View.GONE);

        //Catch uncheck/check event.
        chbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The same priority as in the display branch decides which store a tick updates.
                if (ListMammalFragment.isFavouriteClicked && hasShowCheckboxes) {
                    mammal.IsFavourite = isChecked;
                } else if (ListMammalFragment.isObservationClicked) {
                    //Add checked item to observations.
                    if (isChecked && !checkedToObservation.contains(mammal.Id))
                        checkedToObservation.add(mammal.Id);
                        //Remove unchecked item from observations.
                    else if (!isChecked && checkedToObservation.contains(mammal.Id))
                        checkedToObservation.remove(Integer.valueOf(mammal.Id));
                }
            }
        });

        //Set mammal image by resource identifier.
        try {
            // If setting the thumbnail throws, the mammal's Id is logged under the tag img and the
            // row is still returned.
            imgMammal.setImageResource(mammal.ThumbSource);
        } catch (Exception ex) {
            Log.e("img", String.valueOf(mammal.Id));
        }

        return rowView;
    }

    //Show data for selected category or/and row filter.
    @Override
    public void notifyDataSetChanged() {
        //Don't call super.notifyDataSetChanged().
        this.setNotifyOnChange(false);
        // With notify-on-change switched off just above, the sort below does not call
        // notifyDataSetChanged, which would re-enter this override.
        list.clear();
        for (int i = 0; i < listFull.size(); i++) {
            ItemMammalDTO item = listFull.get(i);
            // Rebuilding from listFull each time means a new filter never compounds on the
            // previous one, so widening the filter works as well as narrowing it.
            if (TextUtils.isEmpty(filterBy)) {
                this.list.add(item); //Load all.
            } else {
                if (item.TitleSmall.contains(filterBy) || item.TitleLatinSmall.contains(filterBy)
                        || item.Family.contains(filterBy) || item.FamilySmall.contains(filterBy))
                    this.list.add(item); //Load filtered only.
            }
        }

        // Collator for sort.
        collator = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength compares base letters only, so names differing only in case or accents,
        // such as "Myotis" and "myotis", compare as equal.
        collator.setStrength(Collator.PRIMARY);
        //Sort list.
        this.sort(new Comparator<ItemMammalDTO>() {
            public int compare(ItemMammalDTO o1, ItemMammalDTO o2) {
                // sortBy is read on every comparison. For example, sortBy 2 orders by Genus, and
                // any value other than 1, 2 or 3 falls through to Title.
                if (sortBy == 1)
                    return collator.compare(o1.Family, o2.Family);
                if (sortBy == 2)
                    return collator.compare(o1.Genus, o2.Genus);
                if (sortBy == 3)
                    return collator.compare(o1.TitleLatin, o2.TitleLatin);
                //Default order by czech name.
                return collator.compare(o1.Title, o2.Title);
            }
        });

        // Restores automatic notification for later add, remove or sort calls on the adapter.
        this.setNotifyOnChange(true);
    }
}
