/*
 * Builds one row per group entry from the shared group row layout. Each row shows the group title,
 * a colour bar in the group's colour and an icon. The icon comes from Utils.getImgResByGroup for
 * the given atlas kind, or is a fixed favourites or observation icon for the special ids -1 and
 * -2. When no icon is found, or a special icon is used, the colour bar is made transparent.
 */
package cz.selvibex.atlascore.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.R;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.data.ItemGroupDTO;

import java.util.List;

public class GroupItemAdapter extends ArrayAdapter<ItemGroupDTO> {
    private final Context context;
    private final List<ItemGroupDTO> list;
    /**
     * Atlas kind passed to the icon lookup, so the same group id can map to different images in
     * different atlases.
     */
    private AtlasNum atlasNum;

    public GroupItemAdapter(Context context, int textViewResourceId, List<ItemGroupDTO> list, AtlasNum atlasNum) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.list = list;
        this.atlasNum = atlasNum;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") final View rowView = inflater.inflate(R.layout.group_list_item, parent, false);

        TextView txvTitle = rowView.findViewById(R.id.txvGroup);
        ImageView imgGroup = rowView.findViewById(R.id.imgGroup);
        TextView txvBar = rowView.findViewById(R.id.txvBar);

        txvTitle.setText(list.get(position).Title);
        // The colour is set here first and is overwritten with transparent in every branch below
        // except the one where a normal icon is found.
        txvBar.setBackgroundColor(list.get(position).BackgroundColor);

        // The lookup runs even for the special ids -1 and -2, but its result is used only when
        // neither special id matches.
        int res = Utils.getImgResByGroup(list.get(position).Id, atlasNum);

        // The special ids are tested before the lookup result, so id -1 always shows the
        // favourites icon whatever the lookup returned.
        if(list.get(position).Id == -1){
            imgGroup.setImageResource(R.mipmap.ic_favourite_foreground);
            txvBar.setBackgroundColor(Color.TRANSPARENT);

        }else if(list.get(position).Id == -2){
            imgGroup.setImageResource(R.mipmap.ic_observe_foreground);
            txvBar.setBackgroundColor(Color.TRANSPARENT);

        }else if(res == -1){
            // A result of -1 from the lookup means there is no image. INVISIBLE keeps the icon's
            // space so titles stay aligned with rows that do have an icon.
            imgGroup.setVisibility(View.INVISIBLE);
            txvBar.setBackgroundColor(Color.TRANSPARENT);

        }else {
            imgGroup.setImageResource(res);
        }

        return rowView;
    }
}
