/*
 * Refreshes every saved trade route from a web query, off the main thread, and then tells the
 * saved-routes screen to refresh. The constructor builds two runnables: execute() hands the
 * background one to a single-thread executor, and that one posts the finishing one to a
 * main-thread handler. The background runnable sends one HTTP request per saved route, reads the
 * first element of each array under "export", and writes those values back to the route row only
 * if nothing failed for that route. Each return path of the background runnable posts the
 * finishing runnable, which notifies the fragment tagged "Saved_Routes" and clears
 * MainActivity.autoUpdating.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AutoUpdatePricesBT {
    private final OkHttpClient client;
    private static final String LOG_TAG = "AutoUpdatePrices_Log";
    /**
     * Reset to true at the start of each route; any failure for that route sets it to false and
     * keeps that row from being written.
     */
    private boolean success = true;
    /**
     * Set to "Empty", "Error" or "Executed" by the background runnable; the finishing runnable
     * does not read it.
     */
    String result = "Error";
    /**
     * If the context has been collected, get() returns null and the fragment lookup in the
     * finishing runnable throws, which its catch handles.
     */
    private final WeakReference<Context> mContext;
    private final MySQLiteHelperNotes db;
    private final Utils utils;

    /**
     * These parsed fields are shared by all routes in one run; only a route that parsed without
     * error copies them into its row.
     */
    private String system_name_from;
    private String station_name_from;
    private int buy_price_origin;
    private int supply_origin;
    private String system_name_to;
    private String station_name_to;
    private int sell_price_to;
    private int demand_to;
    private String commodity_name;
    private int distance_from_star_from;
    private int distance_from_star_to;
    private String max_landing_pad_size;
    private String economies_from;
    private String economies_to;
    private double distance;
    private int profit;
    private long collected_at;

    /**
     * With a single thread, repeated execute() calls on one instance run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void cancel()
    {
        handler.removeCallbacks(runnableDoInBackground);
    }

    private final Runnable runnableOnPostExecute;


    private final Runnable runnableDoInBackground;

    public void execute()
    {
        executor.execute(runnableDoInBackground);
    }


    public AutoUpdatePricesBT(Context context) {
        mContext = new WeakReference<>(context);
        client = new OkHttpClient();
        db = new MySQLiteHelperNotes(mContext.get());
        utils = new Utils(mContext.get());
        db.setAutoUpdating();

        runnableOnPostExecute = () -> {
            try {
                // The context must be a FragmentActivity; a ClassCastException here is caught and
                // printed.
                SavedRoutesSelect savedroutesFragment = (SavedRoutesSelect) ((FragmentActivity) mContext.get()).getSupportFragmentManager().findFragmentByTag("Saved_Routes");
                if (savedroutesFragment != null) {
                    savedroutesFragment.notifyChange();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            Log.d(LOG_TAG,"Done getting data");
            MainActivity.autoUpdating = false;
        };

        runnableDoInBackground = () -> {

            String line;

            // Set on the executor thread; it is cleared again only on the main thread, in the
            // finishing runnable.
            MainActivity.autoUpdating = true;

            //nothing to update when there are no saved routes
            List<DBItemsRoutes> dbitemsroutesNEW = db.getAllItemsRoutes();
            if(dbitemsroutesNEW.size() == 0)
            {
                result = "Empty";
                handler.post(runnableOnPostExecute);
                return;
            }

            for(int i=0; i<dbitemsroutesNEW.size(); i++){

                String systemname = dbitemsroutesNEW.get(i).getOriginSystem();
                String stationname = dbitemsroutesNEW.get(i).getOriginStation();
                String systemnameto = dbitemsroutesNEW.get(i).getTargetSystem();
                String stationnameto = dbitemsroutesNEW.get(i).getTargetStation();
                String commodityname = dbitemsroutesNEW.get(i).getCommodityName();

                DBItemsRoutes dbitemroutesupdate = dbitemsroutesNEW.get(i);

                // Each route starts its update afresh, whatever became of the one before.
                success = true;
                line = "";
                // Each name is URL-encoded so that spaces or '&' in a system, station or commodity
                // name stay inside its own query parameter.
                String querystring = HttpUtil.serverUrl("https://market-data.example/api/queries/calculate-routes.php?systemname=") +
                        Uri.encode(systemname) +
                        "&stationname=" +
                        Uri.encode(stationname) +
                        "&systemnameto=" +
                        Uri.encode(systemnameto) +
                        "&stationnameto=" +
                        Uri.encode(stationnameto) +
                        "&commodityname=" +
                        Uri.encode(commodityname);

                Request request = new Request.Builder().url(querystring).build();
                try {
                    Response response = client.newCall(request).execute();

                    // On a non-2xx reply with no working internet, the whole run stops with
                    // "Error" and later routes are left unchanged. Otherwise only this route is
                    // marked failed; its body is still read, but the row is not written.
                    if (!response.isSuccessful()) {
                        Log.d(LOG_TAG,"error");
                        if(!utils.isInternetWorking()) {
                            result = "Error";
                            handler.post(runnableOnPostExecute);
                            return;
                        }else
                        {
                            success = false;
                        }
                    }


                    // A missing body leaves line empty, so the JSON parse below throws and the
                    // route is marked failed.
                    if (response.body() != null) {
                        line = response.body().string();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(!utils.isInternetWorking()) {
                        result = "Error";
                    }
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                //If we get -1 in the return values
                if(line.equals("-1")) {
                    success = false;
                }else {
                    try {
                        JSONObject jobject = new JSONObject(line);
                        // If a key is missing, optJSONArray returns null and the call on it
                        // throws, which the catch turns into a failed route.
                        jobject = jobject.getJSONObject("export");

                        Log.d(LOG_TAG, jobject.toString());

                        system_name_from = jobject.optJSONArray("system_name_from").optString(0);
                        station_name_from = jobject.optJSONArray("station_name_from").getString(0);
                        buy_price_origin = jobject.optJSONArray("buy_price_origin").optInt(0);
                        supply_origin = jobject.optJSONArray("supply_origin").optInt(0);
                        system_name_to = jobject.optJSONArray("system_name_to").optString(0);
                        station_name_to = jobject.optJSONArray("station_name_to").optString(0);
                        sell_price_to = jobject.optJSONArray("sell_price_to").optInt(0);
                        demand_to = jobject.optJSONArray("demand_to").optInt(0);
                        commodity_name = jobject.optJSONArray("commodity_name").optString(0);
                        distance_from_star_from = jobject.optJSONArray("distance_from_star_from").optInt(0);
                        distance_from_star_to = jobject.optJSONArray("distance_from_star_to").optInt(0);
                        max_landing_pad_size = jobject.optJSONArray("max_landing_pad_size").optString(0);
                        economies_from = jobject.optJSONArray("economies_from").optString(0);
                        // The brackets are stripped, so "[A, B]" is stored as "A, B".
                        economies_from = economies_from.replace("[", "");
                        economies_from = economies_from.replace("]", "");
                        economies_to = jobject.optJSONArray("economies_to").optString(0);
                        economies_to = economies_to.replace("[", "");
                        economies_to = economies_to.replace("]", "");
                        // An empty array gives NaN here; the optInt and optLong reads give 0
                        // instead.
                        distance = jobject.optJSONArray("distance").optDouble(0);
                        profit = jobject.optJSONArray("profit").optInt(0);

                        collected_at = jobject.optJSONArray("collected_at").optLong(0);

                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }

                // Writes the parsed fields back onto the same route object and saves it. The row
                // is only updated when this route's update succeeded.
                if(success) {
                    dbitemroutesupdate.setOriginSystem(system_name_from);
                    dbitemroutesupdate.setOriginStation(station_name_from);
                    dbitemroutesupdate.setTargetSystem(system_name_to);
                    dbitemroutesupdate.setTargetStation(station_name_to);
                    dbitemroutesupdate.setOriginBuyprice(buy_price_origin);
                    dbitemroutesupdate.setOriginSupply(supply_origin);
                    dbitemroutesupdate.setTargetSellprice(sell_price_to);
                    dbitemroutesupdate.setTargetDemand(demand_to);
                    dbitemroutesupdate.setCommodityName(commodity_name);
                    dbitemroutesupdate.setOriginDfs(distance_from_star_from);
                    dbitemroutesupdate.setTargetDfs(distance_from_star_to);
                    dbitemroutesupdate.setOriginEconomy(economies_from);
                    dbitemroutesupdate.setTargetEconomy(economies_to);
                    dbitemroutesupdate.setDistance(distance);
                    dbitemroutesupdate.setProfit(profit);
                    dbitemroutesupdate.setDatemodified(collected_at);
                    db.updateItemRoutes(dbitemroutesupdate);
                }

            }
            // Reported even when some routes were skipped because their own update failed.
            result = "Executed";
            handler.post(runnableOnPostExecute);

        };
    }

}
