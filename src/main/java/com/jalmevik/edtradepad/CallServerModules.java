/*
 * Searches modules by name over HTTP with HttpUtil and delivers the raw response to the fragment
 * tagged "Submit_ModuleSearch". If a request fails and Utils reports no working internet, a toast
 * is posted on the UI thread, at most once for each instance.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

class CallServerModules {
    private final Context context;
    private final Activity activity;

    private final Utils utils;
    private final HttpUtil httpUtil;
    /**
     * Keeps the no-connection toast to a single showing for each instance.
     */
    private boolean shownToast = false;

    CallServerModules(Context context, Activity activity) {
        // HttpUtil gets a fixed tag here, because this class is built without a fragment tag.
        httpUtil = new HttpUtil(activity, "CallServerModules");
        this.context = context;
        this.activity = activity;
        utils = new Utils(context);
    }

    public void callServer(String modulename) {
        String serverHttpString = "https://market-server.example/queries/search-modules-all.php?modulename=";
        // The name is encoded before it is appended to the query string.
        serverHttpString += Uri.encode(modulename);

        httpUtil.get(serverHttpString, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                // Only a failed connectivity check shows the toast; other failures are silent.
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
                    // The fragment tag is fixed, so the result always goes to the module search
                    // screen, and a missing fragment is skipped.
                    Submit_ModuleSearch submit_moduleSearch = (Submit_ModuleSearch) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("Submit_ModuleSearch");
                    if (submit_moduleSearch != null) {
                        submit_moduleSearch.updateFromServerModules(response);
                    }
                } catch (Exception e) {
                    // A context that is not a FragmentActivity, or a fragment of another type,
                    // ends here and is only printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
