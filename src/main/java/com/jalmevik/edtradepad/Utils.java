/*
 * Gathers helpers shared across screens: snackbars, alert dialogs that may pop the fragment back
 * stack, keyboard hiding, loading a bundled font, a network reachability probe, and a family of
 * translators between English game names and the localized names held in paired string-array
 * resources. Most translators follow one path: uppercase the input in the English locale, swap
 * "None", "null" or empty for a placeholder string, and only when the default language is Russian
 * or German look the value up in one array and return the entry at the same index of its partner
 * array. The translators read the English-text flag from the default SharedPreferences, and
 * getters expose the preference key constants so other classes read and write the same entries.
 * Which constructor was used decides which members work: the no-argument one leaves context and
 * prefs null, and the Context-only one leaves activity and fragmentManager null.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class Utils
{

    /**
     * Asset path loaded by getTypeface; the file must exist under the app's assets folder or font
     * creation fails at runtime.
     */
    private final String typefaceString = "fonts/Eurostile-Normal.ttf";

    /**
     * Preference key constants; each is handed out through a matching getter below, so renaming a
     * value changes where existing saved settings are found.
     */
    private final String TAG_PREFSSETTINGSCMDRNAME = "cmdrname";

    private final String LOG_TAG = "Utils_Log";

    private final String TAG_PREFSSETTINGSCREDITLIMIT = "crcreditlimit";
    private final String TAG_PREFSSETTINGSCARGOCAPACITY = "crcargocapacity";
    private final String TAG_PREFSSETTINGSMAXDISTANCE = "crmaxdistance";
    private final String TAG_PREFSSETTINGSMAXDFS = "crmaxdfs";
    private final String TAG_PREFSSETTINGSMLPS = "crmlps";
    private final String TAG_PREFSSETTINGSISPLANETARY = "isplanetary";
    private final String TAG_PREFSSUBMITCOMMODITY = "submitcommodity";
    private final String TAG_PREFSSETTINGSUSEENGLISH = "useenglishtext";
    private final String TAG_PREFSSETTINGSUSESIMPLEFONT = "usesimplefont";
    private final String TAG_PREFSSETTINGSBUYORSELL = "crbuyorsell";
    private final String TAG_PREFSSETTINGSREMEMBERNAMES = "remembernames";
    private final String TAG_PREFSSETTINGSUSECACHE = "usecache";
    private final String TAG_PREFSSETTINGSTARGETOPEN = "crtargetopen";
    private final String TAG_ORIGINSYSTEM = "originsystem";

    /**
     * These keys come in pairs, a base key plus a STRING or STRINGS sibling; what is stored under
     * each is decided by the callers that use the getters.
     */
    private final String TAG_PREFSEXCLUDEDCOMMODITIES = "excludedcommodities";
    private final String TAG_PREFSEXCLUDEDCOMMODITIESSTRING = "excludedcommoditiesstring";

    private final String TAG_PREFSGOVERNMENT = "governmentselect";
    private final String TAG_PREFSGOVERNMENTSTRINGS = "governmentstrings";

    private final String TAG_PREFSALLEGIANCE = "allegianceselect";
    private final String TAG_PREFSALLEGIANCESTRINGS = "allegiancestrings";

    private final String TAG_PREFSSTATES = "stateselect";
    private final String TAG_PREFSSTATESTRINGS = "statestrings";

    private final String TAG_PREFSSTATIONSERVICES = "stationservices";
    private final String TAG_PREFSSTATIONSERVICESSTRING = "stationservicesstring";

    private final String TAG_PREFSSTATIONTYPE = "stationtype";
    private final String TAG_PREFSSTATIONTYPESTRING = "stationtypestring";

    private final String TAG_PREFSECONOMIES = "economies";
    private final String TAG_PREFSECONOMIESSTRING = "economiesstring";

    private final String TAG_PREFSSETTINGSMINSUPPLY = "crminsupply";
    private final String TAG_PREFSSETTINGSMINDEMAND = "crmindemand";
    private final String TAG_PREFSSETTINGSMINPROFIT = "crminprofit";
    private final String TAG_PREFSDISTANCEFROMORIGIN = "crlrdistancedfromorigin";
    private final String TAG_PREFSMAXPRICEAGE = "crlrmaxpriceage";



    /**
     * Needed by every resource lookup and by the dialog helper; null when the no-argument
     * constructor is used.
     */
    private Context context;
    private Activity activity;
    /**
     * Default SharedPreferences of the app, read by the translators for the English-text flag.
     */
    private SharedPreferences prefs;
    /**
     * Used only by doConfirmationBox to go back one screen.
     */
    private FragmentManager fragmentManager;


    /**
     * Suits the translators and dialog errors; activity and fragmentManager stay null, so
     * hideKeyboard does nothing on an instance built this way.
     */
    Utils(Context context)
    {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Full constructor, required for doConfirmationBox, which builds its dialog from the activity
     * and pops from this fragment manager.
     */
    Utils(Activity activity, Context context, FragmentManager fragmentManager)
    {
        this.activity = activity;
        this.context = context;
        this.fragmentManager = fragmentManager;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);


    }

    /**
     * Leaves every field null, so only the key getters can be called on such an instance.
     */
    Utils()
    {

    }

    /**
     * Does nothing when no root view is given. The action listener is empty because Snackbar shows
     * the button only when a listener is set; tapping it just dismisses the bar.
     */
    void showSnackBar(String snackBarText, String buttonText, View root)
    {
        if(root != null)
        {
            Snackbar snackbar = Snackbar.make(root, snackBarText, Snackbar.LENGTH_SHORT);
            snackbar.setAction(buttonText, v -> {

            });
            snackbar.show();
        }
    }

    /**
     * Not cancellable, so the OK button is the only way out; OK then pops one back-stack entry if
     * there is any, returning to the previous screen.
     */
    void doConfirmationBox(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.ok), (dialog, which) -> {
                    if(activity != null)
                    {
                        if(fragmentManager != null)
                        {
                            if(fragmentManager.getBackStackEntryCount() > 0)
                            {
                                fragmentManager.popBackStack();
                            }
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When shouldFinish is true, context must be a FragmentActivity; otherwise the cast throws and
     * the exception is only printed, leaving the screen in place.
     */
    void doDialogBuilderError(String title, String message, boolean shouldFinish, AlertDialog loading)
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(context.getString(R.string.ok),
                (dialog, which) -> {
                    if(shouldFinish)
                    {
                        try
                        {
                            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

                            // Pops only when more than one entry exists, so the last entry on the
                            // stack is never removed.
                            if(fragmentManager.getBackStackEntryCount() > 1)
                                fragmentManager.popBackStack();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
        dlgAlert.show();

        // The loading dialog is closed after the error dialog is shown, so one replaces the other
        // on screen.
        if (loading != null && loading.isShowing())
            loading.dismiss();
    }

    /**
     * Loads the font from assets again on every call rather than reusing one instance.
     */
    public Typeface getTypeface()
    {
        return Typeface.createFromAsset(this.context.getAssets(), typefaceString);
    }

    /**
     * Compares without regard to case, so "NONE", "Null" and "" all become the no-data string,
     * while "Lakon" comes back unchanged; a null reference itself is not handled and throws.
     */
    String nullOrNone(String stringToCheck)
    {
        if(stringToCheck.equalsIgnoreCase("None") || stringToCheck.equalsIgnoreCase("null") || stringToCheck.equalsIgnoreCase(""))
            stringToCheck = context.getResources().getString(R.string.nodata);

        return stringToCheck;
    }

    /**
     * Same test as nullOrNone, but substitutes the not-recorded string; getTranslatedBodyGroup
     * relies on this variant.
     */
    String nullOrNoneNotRecorded(String stringToCheck)
    {
        if(stringToCheck.equalsIgnoreCase("None") || stringToCheck.equalsIgnoreCase("null") || stringToCheck.equalsIgnoreCase(""))
            stringToCheck = context.getResources().getString(R.string.notrecorded);

        return stringToCheck;
    }

    /**
     * Takes the language code as an argument instead of reading the default locale. The lookup is
     * exact and case-sensitive; targetarray must run parallel to sourcearray, since the index
     * found in one is used in the other. The value is returned unchanged when the English flag is
     * on, the language is neither "ru" nor "de", or no match exists.
     */
    String getEnglishString(String locale, String[] sourcearray, String[] targetarray, String value)
    {
        if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
        {
            if(locale.equals("ru") || locale.equals("de"))
            {
                int index = Arrays.asList(sourcearray).indexOf(value);

                if(index >= 0)
                    value = targetarray[index];
            }
        }

        return value;
    }

    /**
     * In Russian or German, searches the shipnames array with the uppercased value and returns the
     * entry at that index of shipnamesEnglish, the reverse direction of getTranslatedShipsCSV.
     */
    String getEnglishShip(String value)
    {
        if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
        {
            if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
            {
                List<String> russianShips = Arrays.asList(context.getResources().getStringArray(R.array.shipnamesEnglish));
                List<String> nonRussianShips = Arrays.asList(context.getResources().getStringArray(R.array.shipnames));

                int index = nonRussianShips.indexOf(value.toUpperCase(Locale.ENGLISH));

                // On a miss the original value comes back without uppercasing, unlike the other
                // branches, which always uppercase.
                if(index >= 0)
                    value = russianShips.get(index);
            }
            else
            {
                value = value.toUpperCase(Locale.ENGLISH);
            }
        }
        else
        {
            value = value.toUpperCase(Locale.ENGLISH);
        }

        return value;
    }

    /**
     * Searches mlpsenglish with the uppercased value and returns the partner entry from mlps
     * exactly as stored; every other path returns an uppercased string.
     */
    String getTranslatedMlps(String value)
    {
        List<String> englishMlps = Arrays.asList(context.getResources().getStringArray(R.array.mlpsenglish));
        List<String> nonEnglishMlps = Arrays.asList(context.getResources().getStringArray(R.array.mlps));

        int index;
        String temp = value.toUpperCase(Locale.ENGLISH);

        String stringNoData = context.getResources().getString(R.string.nodata);

        // Placeholder check runs before any lookup, so empty or "none" input yields the no-data
        // text uppercased and is never searched for.
        if(nullOrNone(value.toUpperCase(Locale.ENGLISH)).equalsIgnoreCase(stringNoData))
        {
            temp = value = stringNoData;

        }
        else
        {
            if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
            {
                if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                {
                    index = englishMlps.indexOf(value.toUpperCase(Locale.ENGLISH));

                    if(index >= 0)
                        return nonEnglishMlps.get(index);
                    else
                        return value.toUpperCase(Locale.ENGLISH);
                }
            }
        }

        return temp.toUpperCase(Locale.ENGLISH);

    }

    /**
     * This translator checks only the default language, not the English-text preference.
     */
    String getTranslatedEconomy(String value)
    {
        List<String> economiesEnglish = Arrays.asList(context.getResources().getStringArray(R.array.economiesEnglish));
        List<String> economies = Arrays.asList(context.getResources().getStringArray(R.array.economies));

        int index;
        // Removing the space after each comma makes "Industrial, Refinery" into
        // "INDUSTRIAL,REFINERY", the form searched for in economiesEnglish.
        String stringEconomy = value.toUpperCase(Locale.ENGLISH).replace(", ", ",");
        String stringNoData = context.getResources().getString(R.string.nodata);

        if(nullOrNone(stringEconomy).equalsIgnoreCase(stringNoData))
        {
            stringEconomy = stringNoData;
        }
        else
        {
            if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
            {
                index = economiesEnglish.indexOf(stringEconomy);

                if(index >= 0)
                {
                    return economies.get(index);
                }
                else
                {
                    // On a miss the uppercased original is kept, so its comma spacing comes back
                    // rather than the compacted form.
                    stringEconomy = value.toUpperCase(Locale.ENGLISH);
                }
            }

        }

        return stringEconomy.toUpperCase(Locale.ENGLISH);
    }

    /**
     * In Russian or German the list is split on commas and each piece is translated by
     * getTranslatedSingleText, which trims it, then rejoined with bare commas. For example "gold,
     * silver" is looked up as "GOLD" and "SILVER" and rejoined as "X,Y". An empty piece becomes
     * the no-data text, and String.split drops trailing empty pieces, so "GOLD," yields one item.
     */
    String getTranslatedCommodityCSV(String value)
    {
        StringBuilder sb = new StringBuilder();

        String stringNoData = context.getResources().getString(R.string.nodata);

        if(nullOrNone(value.toUpperCase(Locale.ENGLISH)).equalsIgnoreCase(stringNoData))
        {
            value = stringNoData;
            sb = new StringBuilder(value);
        }
        else
        {
            if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
            {
                if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                {
                    String[] temp = (value.toUpperCase(Locale.ENGLISH)).split(",");

                    // The comma is appended only between items, so the result never ends with a
                    // separator.
                    for (int j = 0; j < temp.length; j++)
                    {
                        if(j < temp.length - 1)
                            sb.append(getTranslatedSingleText(temp[j], R.array.commoditiesListNewEnglish, R.array.commoditiesListNew)).append(",");
                        else
                            sb.append(getTranslatedSingleText(temp[j], R.array.commoditiesListNewEnglish, R.array.commoditiesListNew));
                    }
                }
                else
                {
                    return value.toUpperCase(Locale.ENGLISH);
                }
            }
            else
            {
                return value.toUpperCase(Locale.ENGLISH);
            }
        }


        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Same split, translate and rejoin steps as getTranslatedCommodityCSV, using the ship name
     * arrays instead.
     */
    String getTranslatedShipsCSV(String value)
    {
        StringBuilder sb = new StringBuilder();

        String stringNoData = context.getResources().getString(R.string.nodata);

        if(nullOrNone(value.toUpperCase(Locale.ENGLISH)).equalsIgnoreCase(stringNoData))
        {
            value = stringNoData;
            sb = new StringBuilder(value);
        }
        else
        {
            if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
            {
                if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                {
                    String[] temp = (value.toUpperCase(Locale.ENGLISH)).split(",");

                    for (int j = 0; j < temp.length; j++)
                    {
                        if(j < temp.length - 1)
                            sb.append(getTranslatedSingleText(temp[j], R.array.shipnamesEnglish, R.array.shipnames)).append(",");
                        else
                            sb.append(getTranslatedSingleText(temp[j], R.array.shipnamesEnglish, R.array.shipnames));
                    }
                }
                else
                {
                    return value.toUpperCase(Locale.ENGLISH);
                }
            }
            else
            {
                return value.toUpperCase(Locale.ENGLISH);
            }
        }


        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * The first three characters are treated as a class prefix kept as given, and only the
     * remainder is translated: "5A Thrusters" splits into "5A " and "Thrusters", and the latter is
     * searched as "THRUSTERS". A value shorter than three characters throws on this path.
     */
    String getTranslatedModule(String value)
    {
        if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
        {
            if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
            {
                List<String> englishModules = Arrays.asList(context.getResources().getStringArray(R.array.modulegroupnamesEnglish));
                List<String> nonEnglishModules = Arrays.asList(context.getResources().getStringArray(R.array.modulegroupnames));

                String tempValue = value.substring(3);
                String tempClass = value.substring(0, 3);

                int index = englishModules.indexOf(tempValue.toUpperCase(Locale.ENGLISH));

                if(index >= 0)
                {
                    // The prefix keeps its original case while the translated name is uppercased.
                    return tempClass + nonEnglishModules.get(index).toUpperCase(Locale.ENGLISH);
                }
                else
                {
                    return value.toUpperCase(Locale.ENGLISH);
                }
            }
            else
            {
                return value.toUpperCase(Locale.ENGLISH);
            }
        }
        else
        {
            return value.toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Differs from the other translators in its return values: a translated entry and the no-data
     * placeholder come back exactly as stored, while every other path returns the uppercased
     * input.
     */
    String getTranslatedStarportType(String value)
    {
        List<String> starportEnglish = Arrays.asList(context.getResources().getStringArray(R.array.starportTypesEnglish));
        List<String> starportNonEnglish = Arrays.asList(context.getResources().getStringArray(R.array.starportTypes));
        int index;
        String temp = value.toUpperCase(Locale.ENGLISH);

        String stringNoData = context.getResources().getString(R.string.nodata);

        if(nullOrNone(value.toUpperCase(Locale.ENGLISH)).equalsIgnoreCase(stringNoData))
        {
            temp = value = stringNoData;
        }
        else
        {
            if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
            {
                if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                {
                    index = starportEnglish.indexOf(value.toUpperCase(Locale.ENGLISH));

                    if(index >= 0)
                        temp = starportNonEnglish.get(index);
                }
            }
        }

        return temp;

    }

    /**
     * Uses the not-recorded placeholder instead of no data, so empty or "none" input comes back as
     * that text uppercased.
     */
    String getTranslatedBodyGroup(String value)
    {
        List<String> bodyGroupEnglish = Arrays.asList(context.getResources().getStringArray(R.array.bodygroupnamesEnglish));
        List<String> bodyGroupNonEnglish = Arrays.asList(context.getResources().getStringArray(R.array.bodygroupnames));

        int index;
        String temp = value.toUpperCase(Locale.ENGLISH);

        String stringNotRecorded = context.getResources().getString(R.string.notrecorded);

        if(nullOrNoneNotRecorded(value.toUpperCase(Locale.ENGLISH)).equalsIgnoreCase(stringNotRecorded))
        {
            temp = value = stringNotRecorded;

        }
        else
        {
            if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
            {
                if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                {

                    index = bodyGroupEnglish.indexOf(value.toUpperCase(Locale.ENGLISH));

                    if(index >= 0)
                        return bodyGroupNonEnglish.get(index);
                    else
                        return value.toUpperCase(Locale.ENGLISH);

                }
            }
        }

        return temp.toUpperCase(Locale.ENGLISH);
    }

    /**
     * idx1 and idx2 are resource ids of two parallel string arrays, the English one searched and
     * the other supplying the result. The input is trimmed after uppercasing so items split from
     * ", "-separated lists still match; a found entry is uppercased before it is returned.
     */
    String getTranslatedSingleText(String valueTemp, int idx1, int idx2)
    {
        String temp = valueTemp.toUpperCase(Locale.ENGLISH).trim();

        String stringNoData = context.getResources().getString(R.string.nodata);

        if(nullOrNone(temp).equalsIgnoreCase(stringNoData))
        {
            temp = stringNoData;
        }
        else
        {
            if(!prefs.getBoolean(TAG_PREFSSETTINGSUSEENGLISH, false))
            {
                if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                {
                    // Both arrays are read only on this path, avoiding resource lookups when no
                    // translation can happen.
                    List<String> englishText = Arrays.asList(context.getResources().getStringArray(idx1));
                    List<String> nonEnglishText = Arrays.asList(context.getResources().getStringArray(idx2));

                    int index = englishText.indexOf(temp);

                    if(index >= 0)
                        temp = nonEnglishText.get(index).toUpperCase(Locale.ENGLISH);
                }
            }
        }

        return temp;
    }

    /**
     * Needs an activity from the three-argument constructor and a view for its window token;
     * without either it does nothing, and any exception is printed rather than thrown.
     */
    public void hideKeyboard(View v)
    {
        try
        {
            if(activity != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if(v != null && imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the request completes, so it must run off the main thread, where Android
     * rejects network access with an unchecked exception that is not caught here. Only a 200
     * response counts as success; any IOException, including the 10-second connect timeout, yields
     * false.
     */
    public boolean isInternetWorking()
    {
        boolean success = false;
        try
        {
            URL url = new URL("https://google.com");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.connect();
            success = connection.getResponseCode() == 200;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The getters below return the key constants unchanged so every screen uses the same
     * preference names.
     */
    String getTAG_LOGTAG()
    {
        return LOG_TAG;
    }

    String getTAG_PREFSALLEGIANCE()
    {
        return TAG_PREFSALLEGIANCE;
    }

    String getTAG_PREFSALLEGIANCESTRINGS()
    {
        return TAG_PREFSALLEGIANCESTRINGS;
    }

    String getTAG_PREFSDISTANCEFROMORIGIN()
    {
        return TAG_PREFSDISTANCEFROMORIGIN;
    }

    String getTAG_PREFSECONOMIES()
    {
        return TAG_PREFSECONOMIES;
    }

    String getTAG_PREFSECONOMIESSTRING()
    {
        return TAG_PREFSECONOMIESSTRING;
    }

    String getTAG_PREFSEXCLUDEDCOMMODITIES()
    {
        return TAG_PREFSEXCLUDEDCOMMODITIES;
    }

    String getTAG_PREFSEXCLUDEDCOMMODITIESSTRING()
    {
        return TAG_PREFSEXCLUDEDCOMMODITIESSTRING;
    }

    String getTAG_PREFSGOVERNMENT()
    {
        return TAG_PREFSGOVERNMENT;
    }

    String getTAG_PREFSGOVERNMENTSTRINGS()
    {
        return TAG_PREFSGOVERNMENTSTRINGS;
    }

    String getTAG_PREFSMAXPRICEAGE()
    {
        return TAG_PREFSMAXPRICEAGE;
    }

    /**
     * Key under which callers store the buy-or-sell choice; Utils itself never reads it.
     */
    String getTAG_PREFSSETTINGSBUYORSELL()
    {
        return TAG_PREFSSETTINGSBUYORSELL;
    }

    String getTAG_PREFSSETTINGSCARGOCAPACITY()
    {
        return TAG_PREFSSETTINGSCARGOCAPACITY;
    }

    String getTAG_PREFSSETTINGSCMDRNAME()
    {
        return TAG_PREFSSETTINGSCMDRNAME;
    }

    String getTAG_PREFSSETTINGSCREDITLIMIT()
    {
        return TAG_PREFSSETTINGSCREDITLIMIT;
    }

    String getTAG_PREFSSETTINGSISPLANETARY()
    {
        return TAG_PREFSSETTINGSISPLANETARY;
    }

    String getTAG_PREFSSETTINGSMAXDFS()
    {
        return TAG_PREFSSETTINGSMAXDFS;
    }

    String getTAG_PREFSSETTINGSMAXDISTANCE()
    {
        return TAG_PREFSSETTINGSMAXDISTANCE;
    }

    String getTAG_PREFSSETTINGSMINDEMAND()
    {
        return TAG_PREFSSETTINGSMINDEMAND;
    }

    String getTAG_PREFSSETTINGSMINPROFIT()
    {
        return TAG_PREFSSETTINGSMINPROFIT;
    }

    String getTAG_PREFSSETTINGSMINSUPPLY()
    {
        return TAG_PREFSSETTINGSMINSUPPLY;
    }

    String getTAG_PREFSSETTINGSMLPS()
    {
        return TAG_PREFSSETTINGSMLPS;
    }

    String getTAG_PREFSSETTINGSREMEMBERNAMES()
    {
        return TAG_PREFSSETTINGSREMEMBERNAMES;
    }

    String getTAG_PREFSSETTINGSTARGETOPEN()
    {
        return TAG_PREFSSETTINGSTARGETOPEN;
    }

    String getTAG_PREFSSETTINGSUSECACHE()
    {
        return TAG_PREFSSETTINGSUSECACHE;
    }

    /**
     * Same key the translators read through prefs; when true they skip all translation.
     */
    String getTAG_PREFSSETTINGSUSEENGLISH()
    {
        return TAG_PREFSSETTINGSUSEENGLISH;
    }

    String getTAG_PREFSSETTINGSUSESIMPLEFONT()
    {
        return TAG_PREFSSETTINGSUSESIMPLEFONT;
    }

    String getTAG_PREFSSTATES()
    {
        return TAG_PREFSSTATES;
    }

    String getTAG_PREFSSTATESTRINGS()
    {
        return TAG_PREFSSTATESTRINGS;
    }

    String getTAG_PREFSSTATIONSERVICES()
    {
        return TAG_PREFSSTATIONSERVICES;
    }

    String getTAG_PREFSSTATIONSERVICESSTRING()
    {
        return TAG_PREFSSTATIONSERVICESSTRING;
    }

    String getTAG_PREFSSTATIONTYPE()
    {
        return TAG_PREFSSTATIONTYPE;
    }

    String getTAG_PREFSSTATIONTYPESTRING()
    {
        return TAG_PREFSSTATIONTYPESTRING;
    }

    String getTAG_PREFSSUBMITCOMMODITY()
    {
        return TAG_PREFSSUBMITCOMMODITY;
    }

    /**
     * Not prefixed like the other settings keys, so it is read and written under the bare name
     * "originsystem".
     */
    String getTAG_ORIGINSYSTEM()
    {
        return TAG_ORIGINSYSTEM;
    }

}
