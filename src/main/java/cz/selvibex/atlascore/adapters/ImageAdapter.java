/*
 * Feeds a Gallery with fixed-size image cells drawn from two sources: drawable resource ids and
 * in-memory bitmaps. The constructor merges both into one list, ids first and then bitmaps in
 * their given order. getView picks the drawing call by the runtime type of each entry. Every cell
 * gets the gallery item background read from the BirdGallery style.
 */
package cz.selvibex.atlascore.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cz.selvibex.atlascore.R;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds Integer resource ids and Bitmap objects in one list. With 2 ids and 3 bitmaps,
     * positions 0–1 are ids and positions 2–4 are bitmaps.
     */
    private List<Object> resources;
    private int itemBackground;

    public ImageAdapter(Context context, Integer[] IDs, List<Bitmap> IMGs) {
        this.context = context;
        this.resources = new ArrayList<>();

        for( int i = 0; i < IDs.length; i++ ){
            this.resources.add( IDs[i]);
        }

        for( int i = 0; i < IMGs.size(); i++ ){
            this.resources.add( IMGs.get(i));
        }

        TypedArray a = context.obtainStyledAttributes(R.styleable.BirdGallery);
        // If the theme does not define the attribute, the default 0 is used, which means no
        // background resource.
        itemBackground = a.getResourceId(R.styleable.BirdGallery_android_galleryItemBackground, 0);
        // TypedArray must be recycled once it has been read; the value has already been copied
        // into itemBackground.
        a.recycle();
    }

    public int getCount() {
        return resources.size();
    }

    public Object getItem(int position) {
        return resources.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the item id, so ids are stable only while the list stays
        // unchanged.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        Object rec = resources.get(position);

        // Any entry that is not an Integer is cast to Bitmap; the constructor only ever adds these
        // two types.
        if(rec instanceof Integer)
            imageView.setImageResource(( Integer ) rec);
        else
            imageView.setImageBitmap(( Bitmap ) rec );

        // Cells are fixed at 150 by 150 pixels, not density-independent units.
        imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
        imageView.setBackgroundResource(itemBackground);
        return imageView;
    }
}
