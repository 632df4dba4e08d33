package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Looks up the station names of a system and hands the raw response to the form registered under
 * the given tag. A failed call hands on "-1", so the form can allow the next lookup.
 */
class CallServerStations {
    private final Context context;
    private final Activity activity;

    private final Utils utils;
    private final String tag;
    private final HttpUtil httpUtil;
    /**
     * Ensures at most one connection toast per instance, however many lookups fail.
     */
    private boolean shownToast = false;

    CallServerStations(Context context, Activity activity, String tag) {
        httpUtil = new HttpUtil(activity, tag);
        this.context = context;
        this.activity = activity;
        this.tag = tag;
        utils = new Utils(context);
    }

    /**
     * target tells the form which of its station fields asked, the origin (false) or the target
     * (true). isRetry is not used.
     */
    public void callServer(String systemName, boolean target, boolean isRetry) {
        String serverHttpString = "https://market-server.example/queries/search-stations.php?systemname=";
        // The name is percent-encoded and appended to the query string.
        serverHttpString += Uri.encode(systemName);

        httpUtil.get(serverHttpString, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                // The toast appears only when the connection itself is down. A failed call with a
                // working connection hands on "-1" without one.
                if (!utils.isInternetWorking()) {
                    activity.runOnUiThread(() -> {
                        if (!shownToast) {
                            Toast.makeText(context, context.getResources().getString(R.string.toastcannotconnect), Toast.LENGTH_SHORT).show();
                            shownToast = true;
                        }
                    });
                }
                // Handed on after every failure, so a form waiting for an answer can start its
                // next lookup.
                handOn("-1");
            }

            @Override
            public void onSuccess(String response) {
                handOn(response);
            }

            private void handOn(String response) {
                try {
                    // The context must be a FragmentActivity; if the form is gone the response is
                    // dropped.
                    Fragment form = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                    // Only the forms listed here get the response. Any other fragment under the
                    // tag gets nothing.
                    if (form instanceof Submit_StationInfo) {
                        ((Submit_StationInfo) form).updateFromServerStations(response, target);
                    } else if (form instanceof Submit_StationSearch) {
                        ((Submit_StationSearch) form).updateFromServerStations(response, target);
                    } else if (form instanceof Submit_CalculateRoutes) {
                        ((Submit_CalculateRoutes) form).updateFromServerStations(response, target);
                    } else if (form instanceof Submit_CommoditySearch) {
                        ((Submit_CommoditySearch) form).updateFromServerStations(response, target);
                    } else if (form instanceof Submit_ShipSearch) {
                        ((Submit_ShipSearch) form).updateFromServerStations(response, target);
                    } else if (form instanceof Submit_ModuleSearch) {
                        ((Submit_ModuleSearch) form).updateFromServerStations(response, target);
                    } else if (form instanceof Submit_EnterNotes) {
                        ((Submit_EnterNotes) form).updateFromServerStations(response, target);
                    }
                } catch (Exception e) {
                    // A wrong context type or an error inside the form's handler is only logged.
                    e.printStackTrace();
                }
            }
        });
    }
}
