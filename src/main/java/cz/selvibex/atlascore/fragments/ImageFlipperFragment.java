/*
 * Builds a full-screen ViewFlipper of the given bitmaps. The action bar is hidden and the window
 * made full screen, then one ImageView per bitmap is added in list order and the one at
 * currentImage is shown. Each tap shows the next image, and the last wraps round to the first.
 * setImages and setCurrentImage must be called before the view is created, since onCreateView
 * reads both.
 */
package cz.selvibex.atlascore.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the images full screen, starting at the current one; a tap flips to the next. The detail
 * page that opened it leaves full screen again when Back returns there.
 */
public class ImageFlipperFragment extends Fragment {

    /**
     * Empty by default, so without setImages the flipper gets no children.
     */
    private List<Bitmap> images = new ArrayList<>();
    private int currentImage;

    public void setImages(List<Bitmap> images) {
        this.images = images;
    }

    public void setCurrentImage(int currentImage) {
        this.currentImage = currentImage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final ViewFlipper flipper = new ViewFlipper(getActivity());
        flipper.setBackgroundColor(Color.BLACK);
        for (Bitmap image : images) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(image);
            flipper.addView(imageView);
        }
        // setDisplayedChild maps an index past the end to 0 and a negative one to the last child.
        // With three images and currentImage 3, the first is shown.
        flipper.setDisplayedChild(currentImage);
        flipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipper.showNext();
            }
        });
        return flipper;
    }
}
