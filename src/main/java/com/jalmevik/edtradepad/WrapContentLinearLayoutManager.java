/*
 * A LinearLayoutManager that passes context, orientation and reverse-layout flag straight to its
 * superclass and adds nothing else.
 */
package com.jalmevik.edtradepad;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The layout manager of the route lists.
 */
class WrapContentLinearLayoutManager extends LinearLayoutManager {

    WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
