/*
 * Shows a list of dates as rows. It reuses the group row layout but hides the icon and the colour
 * bar, so each row shows only its date in the locale's long date format.
 */
package cz.selvibex.atlascore.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selvibex.atlascore.R;

import java.util.Date;
import java.util.List;

public class DayItemAdapter extends ArrayAdapter<Date> {
    private final Context context;
    private final List<Date> list;

    public DayItemAdapter(Context context, int textViewResourceId, List<Date> list) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // A new row is inflated on every call and convertView is not reused; the lint annotation
        // below silences the warning about this.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") final View rowView = inflater.inflate(R.layout.group_list_item, parent, false);

        TextView txvTitle = rowView.findViewById(R.id.txvGroup);
        ImageView imgGroup = rowView.findViewById(R.id.imgGroup);
        TextView txvBar = rowView.findViewById(R.id.txvBar);
        txvBar.setBackgroundColor(Color.TRANSPARENT);
        // Color.TRANSPARENT is 0, so this sets the image alpha to zero and hides the icon while it
        // keeps its space in the row.
        imgGroup.setImageAlpha(Color.TRANSPARENT);

        txvTitle.setText(DateFormat.getLongDateFormat(context).format(list.get(position)));

        return rowView;
    }
}
