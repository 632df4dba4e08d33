/*
 * Searches commodities by name over HTTP with HttpUtil and sends the raw response to whichever
 * fragment matches the tag given to the constructor. The route-calculation tags go to
 * Submit_CalculateRoutes, the commodity-search tag goes to Submit_CommoditySearch, and any other
 * tag discards the response. If a request fails and Utils reports no working internet, a toast is
 * shown on the UI thread, at most once for each instance.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

public class CallServerCommodities {
    private final Context context;
    private final Activity activity;

    private final Utils utils;
    private final String tag;
    private final HttpUtil httpUtil;
    /**
     * Keeps the no-connection toast to a single showing for each instance.
     */
    private boolean shownToast = false;

    CallServerCommodities(Context context, Activity activity, String tag) {
        httpUtil = new HttpUtil(activity, tag);
        this.context = context;
        this.activity = activity;
        this.tag = tag;
        utils = new Utils(context);
    }

    public void callServer(String commodityname) {
        String serverHttpString = "https://market-server.example/queries/search-commodities.php?commodityname=";
        // The name is upper-cased and URL-encoded before being appended.
        serverHttpString += Uri.encode(commodityname.toUpperCase(Locale.ENGLISH));

        httpUtil.get(serverHttpString, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                // Only a failed connectivity check produces the toast; other failures are silent.
                if (!utils.isInternetWorking()) {
                    activity.runOnUiThread(() -> {
                        if (!shownToast) {
                            Toast.makeText(context, context.getResources().getString(R.string.toastcannotconnect), Toast.LENGTH_SHORT).show();
                            shownToast = true;
                        }
                    });
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    FragmentManager fr = ((FragmentActivity) context).getSupportFragmentManager();
                    // Three tags share the Submit_CalculateRoutes type, so one cast covers the
                    // single, loop and multi route screens.
                    if (tag.equals("Submit_CalculateRoutes") || tag.equals("Submit_CalculateRoutesLoop") || tag.equals("Submit_CalculateRoutesMulti")) {
                        // Looked up at response time, so a fragment that is already gone yields
                        // null and is skipped.
                        Submit_CalculateRoutes submit_calculateRoutes = (Submit_CalculateRoutes) fr.findFragmentByTag(tag);
                        if (submit_calculateRoutes != null) {
                            submit_calculateRoutes.updateFromServerCommodities(response);
                        }
                    } else if (tag.equals("Submit_CommoditySearch")) {
                        Submit_CommoditySearch submit_commoditySearch = (Submit_CommoditySearch) fr.findFragmentByTag(tag);
                        if (submit_commoditySearch != null) {
                            submit_commoditySearch.updateFromServerCommodities(response);
                        }
                    }
                } catch (Exception e) {
                    // Covers a context that is not a FragmentActivity and a fragment of another
                    // type under the tag; both are only printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
