/*
 * Fetches the server's last-update time and shows it as relative text in the WelcomeWeb fragment.
 * getDateLastUpdate resets responseS to "-1" and starts an asynchronous GET through HttpUtil. On
 * success, the callback reads export.date_added from the JSON reply as seconds, clamps it and
 * formats it as an uppercase relative time in newDateStr. It then passes the text on the UI thread
 * to the fragment found by tag. On failure it only logs, and the fragment is left unchanged.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class GetServerDateLastUpdated{

    private static final String LOG_TAG = "GetServerDateLastUpdated_Log";
    private String responseS;
    private String newDateStr;
    private boolean success = true;
    private final String tag;
    private final Context context;
    private final Activity activity;
    private final HttpUtil httpUtil;

    GetServerDateLastUpdated(Activity activity, Context context, String tag) {
        // The tag also picks HttpUtil's cache policy: a tag equal to "Welcome", ignoring case,
        // always revalidates with the server.
        httpUtil = new HttpUtil(activity, tag);
        this.activity = activity;
        this.tag = tag;
        this.context = context;
    }

    void getDateLastUpdate(){
        // Reset before each request, so if date_added is missing or malformed the later parse sees
        // -1 seconds; that is far in the past and is clamped to one hour ago.
        responseS = "-1";
        Log.d(LOG_TAG, "starting httputil.get");

        httpUtil.get("https://market-data.example/app/queries/get-date-lastupdated2.php", new HttpUtil.HttpCallback() {
            @Override
            public void onFailure() {
                Log.d(LOG_TAG, "httputil.get failed");
            }

            @Override
            public void onSuccess(String mResponse) {
                try {
                    JSONObject jsonOb = new JSONObject(mResponse);
                    JSONObject myPerson = jsonOb.getJSONObject("export");
                    responseS = myPerson.getString("date_added");
                    Log.d(LOG_TAG, responseS);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    long newDate;
                    // The server value is in seconds; for example "120" becomes 120000 ms.
                    newDate = Long.parseLong(responseS) * 1000;

                    Log.d(LOG_TAG, "Last Updated: " + responseS);

                    long now = System.currentTimeMillis();
                    // Clamp the shown date to at most one hour ago.
                    if (now - newDate > DateUtils.HOUR_IN_MILLIS) {
                        newDate = now - DateUtils.HOUR_IN_MILLIS;
                    }
                    // A server date equal to now moves 5 s back; for example now 1,000,000 and
                    // newDate 1,002,000 give 997,000, now 3 s ago. A date more than 5 s ahead
                    // stays in the future.
                    if (now - newDate <= 0) {
                        newDate = newDate - 5000;
                    }
                    // A minimum resolution of 1000 ms lets the text go down to seconds.
                    CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                            newDate, now, 1000L);

                    Log.d(LOG_TAG, newDate + "Server Time");
                    Log.d(LOG_TAG, now + "Current Time");
                    // If any step above throws, newDateStr keeps its previous value, which is null
                    // on the first call.
                    newDateStr = relativeDate.toString().toUpperCase(Locale.ENGLISH);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    activity.runOnUiThread(() -> {
                        try {
                            // A context that is not a FragmentActivity throws ClassCastException,
                            // and the catch below absorbs it. The lookup returns null while no
                            // fragment with this tag is attached.
                            WelcomeWeb welcomeWeb = (WelcomeWeb) ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag(tag);
                            if (welcomeWeb != null) {
                                welcomeWeb.updateTextViewDate(newDateStr);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    });

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


}
