/*
 * Shows the view_links layout and has no logic of its own.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selvibex.mammalsonline.R;

public class LinksFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container.
        return inflater.inflate(R.layout.view_links, container, false);
    }
}
