package cz.selvibex.mammalsonline.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selvibex.mammalsonline.R;

/**
 * Only inflates view_about: the app's name, version and what it is for.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_about, container, false);
    }
}
