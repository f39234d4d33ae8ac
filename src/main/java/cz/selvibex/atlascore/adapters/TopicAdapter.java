package cz.selvibex.atlascore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.selvibex.atlascore.R;
import cz.selvibex.atlascore.data.ItemDTO;

import java.util.List;

/**
 * Shows the topics of the start page by title, in the group row layout without bar or icon.
 */
public class TopicAdapter extends ArrayAdapter<ItemDTO> {

    public TopicAdapter(Context context, List<ItemDTO> list) {
        super(context, R.layout.group_list_item, R.id.txvGroup, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        ((TextView) rowView.findViewById(R.id.txvGroup)).setText(getItem(position).Title);
        return rowView;
    }
}
