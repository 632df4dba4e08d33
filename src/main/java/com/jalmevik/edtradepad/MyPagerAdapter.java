/*
 * Builds each page fragment from the names and titles given to setNames, so setNames has to be
 * called before the pager asks for pages or titles. instantiateItem and destroyItem keep
 * registeredFragments in step with the fragments the pager holds, keyed by page position.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages of a station: its details, its market and its outfitting. The pages that exist
 * at a time can be reached through getRegisteredFragment, so the station data can be handed to
 * them.
 */
class MyPagerAdapter extends FragmentPagerAdapter {

    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private String systemName, stationName;
    /**
     * Holds three nulls until setNames loads stationPageTitles; page i uses pageTitles[i] both as
     * its tab title and as its argument in getItem.
     */
    private String[] pageTitles = new String[3];

    MyPagerAdapter(FragmentManager fragmentManager) {
        // With this behaviour only the page on screen is resumed, and the other pages stay
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    void setNames(String systemName, String stationName, Context context) {
        this.systemName = systemName;
        this.stationName = stationName;
        pageTitles = context.getResources().getStringArray(R.array.stationPageTitles);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return StationInfoWeb.newInstance(systemName, stationName, pageTitles[0]);
            case 1:
                return StationInfoWeb_Commodities.newInstance(systemName, stationName, pageTitles[1]);
            // Any position other than 0 or 1 gives the modules page; getCount keeps positions
            // within 0 to 2.
            default:
                return StationInfoWeb_Modules.newInstance(systemName, stationName, pageTitles[2]);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super gives back either the fragment the manager already holds or a new one from
        // getItem, so registering here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    Fragment getRegisteredFragment(int position) {
        // Gives null for a position that has not been instantiated or has been destroyed.
        return registeredFragments.get(position);
    }
}
