/*
 * Looks up bodies by name over HTTP with HttpUtil and passes the raw response text to the
 * Submit_BodyInfo fragment found under the tag given to the constructor. If a request fails and
 * Utils reports no working internet, a toast is posted on the UI thread, at most once for each
 * instance. The success path needs the context to be a FragmentActivity.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

class CallServerBodies {
    private final Context context;
    private final Activity activity;

    private final Utils utils;
    private final String tag;
    private final HttpUtil httpUtil;
    /**
     * Set once the no-connection toast has been shown, so repeated failures from this instance do
     * not show it again.
     */
    private boolean shownToast = false;

    CallServerBodies(Context context, Activity activity, String tag) {
        httpUtil = new HttpUtil(activity, tag);
        this.context = context;
        this.activity = activity;
        this.tag = tag;
        utils = new Utils(context);
    }

    public void callServer(String bodyName, boolean isRetry) {
        String serverHttpString = "https://market-server.example/queries/search-bodies.php?bodyname=";
        // The name is percent-encoded before it is appended to the query string.
        serverHttpString += Uri.encode(bodyName);

        httpUtil.get(serverHttpString, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                // The toast appears only when the connectivity check fails; other request failures
                // pass silently.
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
                    // The fragment may no longer exist, in which case nothing is updated. Cast
                    // errors are caught and printed below.
                    Submit_BodyInfo submit_bodyInfo = (Submit_BodyInfo) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                    if (submit_bodyInfo != null) {
                        submit_bodyInfo.updateFromServerBodies(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
