/*
 * Shows the list of screens under a header with the user's label, name and avatar. The chosen
 * position lives in mCurrentSelectedPosition: it is saved in onSaveInstanceState, read back in
 * onCreate and checked again when the view is built. selectItem updates it, closes the drawer and
 * tells the host activity. onCreateView must run before setUserData and selectItem, which use its
 * views, and setup supplies the DrawerLayout that closeDrawer needs.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

/**
 * The drawer that lists every screen of the app. A tap closes the drawer and hands the position
 * to the host activity, which opens the screen.
 */
public class NavigationDrawerFragment extends Fragment {

    public static final String TAG = "NavigationDrawerFragment";
    private static final String STATE_SELECTED_POSITION = "selectedPosition";
    /**
     * Set in onAttach and cleared in onDetach; the cast throws ClassCastException if the host does
     * not implement NavigationDrawerCallbacks.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer pane found by fragmentId in setup; opening and closing act on this view.
     */
    private View mFragmentContainerView;
    private ListView mDrawerList;
    private TextView textViewUserLabel, textViewUserName;
    private ImageView imageViewAvatar;
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when recreated from saved state; setup then sends no selection, while a fresh
     * start sends position 0.
     */
    private boolean mFromSavedInstanceState;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Without this, the list would check row 0 again after re-creation, whatever screen
            // had been chosen.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        textViewUserLabel = view.findViewById(R.id.textViewUserLabel);
        textViewUserName = view.findViewById(R.id.textViewUserName);
        imageViewAvatar = view.findViewById(R.id.imageViewAvatar);
        mDrawerList = view.findViewById(R.id.drawerList);
        mDrawerList.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigationItems)));
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // With single choice mode and the activated item layout, the checked row is drawn
        // highlighted.
        mDrawerList.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerList.setOnItemClickListener((parent, itemView, position, id) -> selectItem(position));
        return view;
    }

    /**
     * Joins the drawer to the toolbar's menu button. A fresh start opens the first screen, since
     * the activity adds none itself.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = requireActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The toggle links the toolbar button to the drawer, and syncState makes its icon match
        // whether the drawer is open now.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        if (!mFromSavedInstanceState) {
            selectItem(mCurrentSelectedPosition);
        }
    }

    public void setUserData(String label, String name, Bitmap avatar) {
        textViewUserLabel.setText(label);
        textViewUserName.setText(name);
        imageViewAvatar.setImageBitmap(avatar);
    }

    public boolean isDrawerOpen() {
        // Gives false before setup, because no DrawerLayout is known yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerList.setItemChecked(position, true);
        // Before setup there is no drawer to close, but the row is still checked and the callback
        // is still sent.
        if (mDrawerLayout != null) {
            closeDrawer();
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, so after re-creation the same row is checked again.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap after detaching does not reach the old activity.
        mCallbacks = null;
    }
}
