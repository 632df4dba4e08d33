/*
 * A callback for a tap on a purchase item, passing the tapped view.
 */
package com.jalmevik.edtradepad;

import android.view.View;

interface MainMenu{
    void onPurchaseItemClick(View view);
}
