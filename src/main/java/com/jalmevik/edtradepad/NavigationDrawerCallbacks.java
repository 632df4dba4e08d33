package com.jalmevik.edtradepad;

/**
 * Implemented by the activity that hosts the navigation drawer; position is the index of the
 * chosen screen, 0 Welcome to 19 Settings.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called on every tap, even for the screen already shown.
     */
    void onNavigationDrawerItemSelected(int position);
}
