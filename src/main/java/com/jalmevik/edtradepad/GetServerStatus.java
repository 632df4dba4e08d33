/*
 * Asks the server for a status message and warns the user when it is not "OK". getServerStatus
 * sends an asynchronous GET through HttpUtil. On success, any reply other than exactly "OK" is
 * shown as the message of an AlertDialog, built on the UI thread. The dialog's title and buttons
 * get Utils' typeface unless the simple-font setting is on. A failed request only logs.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.Objects;

class GetServerStatus{

    private static final String LOG_TAG = "GetServerStatus_Log";
    private String responseS;
    private String newDateStr;
    private boolean success = true;
    private final String tag;
    private final Context context;
    private final Activity activity;
    private final HttpUtil httpUtil;
    private Utils utils;
    private SharedPreferences prefs;

    GetServerStatus(Activity activity, Context context, String tag) {
        httpUtil = new HttpUtil(activity, tag);
        this.activity = activity;
        this.tag = tag;
        this.context = context;
        // The typeface and the preference key used to style the dialog come from this Utils
        // instance.
        utils = new Utils(context);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    void getServerStatus(){
        responseS = "-1";
        Log.d(LOG_TAG, "starting httputil.get");

        httpUtil.get("http://203.0.113.10/app/send-server-status-to-app.php", new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                Log.d(LOG_TAG, "httputil.get failed");
            }

            @Override
            public void onSuccess(final String result) {
                Log.d(LOG_TAG, "Server status is: " + result);
                try {
                    // The comparison is exact and case-sensitive, so "ok" or "OK" with a trailing
                    // newline still opens a dialog showing that text.
                    if(!result.equals("OK")) {

                        activity.runOnUiThread(() -> {
                            // All work with UI must be on UI thread
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(activity);
                            // The server's reply is the dialog message verbatim, and tapping OK
                            // only dismisses the dialog.
                            builder.setTitle("Please note: ")
                                    .setMessage(result)
                                    .setPositiveButton(context.getResources()
                                            .getString(R.string.ok), (dialog, id) -> dialog.cancel());
                            final AlertDialog alert = builder.create();
                            alert.show();
                            // The views are looked up after show(), once the dialog's layout
                            // exists. A null window or missing view throws, the catch absorbs it,
                            // and the dialog stays with default fonts.
                            try {
                                TextView textView = Objects.requireNonNull(alert.getWindow()).findViewById(R.id.alertTitle);

                                Button nbutton = alert.getWindow().findViewById(android.R.id.button1);
                                Button pbutton = alert.getWindow().findViewById(android.R.id.button2);

                                // The setting is read each time a dialog is shown, so a change
                                // applies to the next alert.
                                if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                                    textView.setTypeface(utils.getTypeface());
                                    nbutton.setTypeface(utils.getTypeface());
                                    pbutton.setTypeface(utils.getTypeface());
                                }

                            } catch (Exception e){
                                e.printStackTrace();
                            }

                        });
                    }

                } catch (Exception e){
                    Log.d(LOG_TAG, "error displaying alert dialog from server");

                }
            }


        });

    }


}
