/*
 * Supplies pager pages: the page count is the size of the shared static mammals list, and each
 * page is a MainActivity.PlaceholderFragment built for its position.
 */
package cz.selvibex.mammalsonline.adapters;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.mammalsonline.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Static and shared, so changing it anywhere changes getCount for every pager built on this
     * class.
     */
    public static List<ItemMammalDTO> mammals = new ArrayList<ItemMammalDTO>();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return MainActivity.PlaceholderFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mammals.size();
    }

}
