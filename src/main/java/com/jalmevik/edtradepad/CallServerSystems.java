/*
 * Sends the typed text to the system search query and routes the raw reply to the form found under
 * the tag given at construction. callServer builds the URL and hands HttpUtil a callback; on
 * success the fragment manager is asked for the fragment with that tag, and the reply goes with
 * the target flag to that form's updateFromServerSystems. On failure no form is told; when the
 * connection check also fails a short toast is shown, at most once per instance.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Looks up system names that start with the typed text and hands the raw response to the form
 * registered under the given tag.
 */
class CallServerSystems {
    private final Context context;
    private final Activity activity;

    private final Utils utils;
    private final String tag;
    private final HttpUtil httpUtil;
    /**
     * Set after the first toast so repeated failed lookups through this instance show it only
     * once.
     */
    private boolean shownToast = false;

    CallServerSystems(Context context, Activity activity, String tag) {
        httpUtil = new HttpUtil(activity, tag);
        this.context = context;
        this.activity = activity;
        this.tag = tag;
        utils = new Utils(context);
    }

    /**
     * target tells the form which of its system fields asked, the origin (false) or the target
     * (true).
     */
    public void callServer(String systemName, boolean target) {
        String serverHttpString = "https://market-server.example/queries/search-systems.php?systemname=";
        // The name is percent-encoded and appended to the query string.
        serverHttpString += Uri.encode(systemName);

        httpUtil.get(serverHttpString, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                // The toast is shown only when the connection check fails too; other failures pass
                // silently.
                if (!utils.isInternetWorking()) {
                    // Toasts are shown from the main thread, so the toast is posted there.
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
                    // The context must be a FragmentActivity; if the form is gone the response is
                    // dropped.
                    Fragment form = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                    // Only one branch runs; a fragment of any other type, or none under the tag,
                    // leaves the reply unused.
                    if (form instanceof Submit_SystemInfo) {
                        ((Submit_SystemInfo) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_StationInfo) {
                        ((Submit_StationInfo) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_StationSearch) {
                        ((Submit_StationSearch) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_CalculateRoutes) {
                        ((Submit_CalculateRoutes) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_CalculateLoopRoutesArea) {
                        ((Submit_CalculateLoopRoutesArea) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_CommoditySearch) {
                        ((Submit_CommoditySearch) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_ShipSearch) {
                        ((Submit_ShipSearch) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_ModuleSearch) {
                        ((Submit_ModuleSearch) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_ElementSearch) {
                        ((Submit_ElementSearch) form).updateFromServerSystems(response, target);
                    } else if (form instanceof Submit_EnterNotes) {
                        ((Submit_EnterNotes) form).updateFromServerSystems(response, target);
                    }
                } catch (Exception e) {
                    // A ClassCastException from a context that is not a FragmentActivity, or any
                    // error from a form's update, ends here and is only printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
