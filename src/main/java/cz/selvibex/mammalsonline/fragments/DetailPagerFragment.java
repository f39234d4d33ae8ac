/*
 * Hosts a ViewPager whose pages come from SectionsPagerAdapter, built on the child fragment
 * manager so the pages are nested inside this fragment. It opens at the index in the public
 * position field, which must be set before the view is created. On resume it removes a map
 * fragment that is still resumed and clears ListMammalFragment.frgMammalsMap, as the detail screen
 * does.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapFragment;

import cz.selvibex.mammalsonline.R;
import cz.selvibex.mammalsonline.adapters.SectionsPagerAdapter;

public class DetailPagerFragment extends Fragment {

    public SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    public int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detail_pager, container, false);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = rootView.findViewById(R.id.detailPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // position defaults to 0, which is the first page, when the caller sets nothing.
        mViewPager.setCurrentItem(position);

        return rootView;
    }

    @Override
    public void onResume() {
        // A map fragment that is still resumed is removed and ListMammalFragment.frgMammalsMap cleared,
        // before super.onResume().
        MapFragment fragment = ((MapFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.mapFragment));

        if(fragment != null && fragment.isResumed()) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
            ListMammalFragment.frgMammalsMap = null;
        }

        super.onResume();
    }
}
