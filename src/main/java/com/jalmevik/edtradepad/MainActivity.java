/*
 * Hosts the app's one screen: a toolbar, a navigation drawer, a banner ad view and a container
 * that the fragments below replace one another in. Drawer picks choose a fragment by position and
 * tag, and reuse one the FragmentManager already holds. The input fragments call back here with
 * their form values. List filters are turned from the device language into English labels and
 * passed to a results fragment that is put on the back stack. Static flags such as backPressed and
 * endCalculation are shared with other classes and set here on navigation and on back presses. Ads
 * start only once consent allows and only once per instance, billing connects on first resume, and
 * back either pops the stack or needs a second press within two seconds to exit.
 */
package com.jalmevik.edtradepad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Implements one listener interface per input fragment, so each can hand its submitted values to
 * this activity. MainMenu supplies onPurchaseItemClick, which starts a purchase through
 * billingClass.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerCallbacks,
        Submit_CalculateRoutes.OnFragmentInteractionListener,
        Submit_CalculateLoopRoutesArea.OnFragmentInteractionListener,
        Submit_SystemInfo.OnFragmentInteractionListener,
        Submit_StationInfo.OnFragmentInteractionListener,
        Submit_StationSearch.OnFragmentInteractionListener,
        Submit_CommoditySearch.OnFragmentInteractionListener,
        Submit_ShipSearch.OnFragmentInteractionListener,
        Submit_EnterNotes.OnFragmentInteractionListener,
        Submit_ModuleSearch.OnFragmentInteractionListener,
        SearchNotesWeb.OnFragmentInteractionListener,
        SavedRoutesSelect.OnFragmentInteractionListener,
        Submit_ElementSearch.OnFragmentInteractionListener,
        Submit_BodyInfo.OnFragmentInteractionListener,
        MainMenu {
    private static final String LOG_TAG = "MainActivity_Log";
    /**
     * Set by a back press that lands on the last back-stack entry, and cleared by a task posted
     * two seconds later. A second press while it is still true exits the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    public Toolbar mToolbar;
    /**
     * Public static and so shared with other classes. This class clears it when most drawer items
     * open a form, and sets it on each back press that does not just close the drawer.
     */
    public static boolean backPressed = false;
    /**
     * Set to true on each back press handled past the drawer check. Cleared before most submit
     * handlers open a results fragment, and by drawer position 9.
     */
    public static boolean endCalculation = false;
    public static boolean autoUpdating = false;
    public static boolean routeDiscarded = false;
    public static long serverCallTimeout = 30;
    private Utils utils;
    private AuthPreferences authPreferences;
    /**
     * Points to the latest created instance without keeping it alive, so getmInstanceActivity
     * returns null once that activity has been collected. The reference is only assigned in
     * onCreate, so getmInstanceActivity must not be called before any instance has been created.
     */
    public static WeakReference<MainActivity> weakActivity;
    public static MainActivity getmInstanceActivity(){
        return weakActivity.get();
    }
    /**
     * Looked up in onCreate and again in onResume, where it is handed to BillingClass.
     */
    private LinearLayout llRemoveAds;
    private AdView adView1;
    private final boolean testMode = false;

    private ConsentManager consentManager;

    /**
     * Whether initializeMobileAdsSdk has already been called.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Builds the screen in a fixed order. The layout must be set before views are found, and the
     * toolbar must be the support action bar before the drawer is set up with it. Utils is created
     * before the English setting is read, because the preference keys come from its getters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_topdrawer);
        authPreferences = new AuthPreferences(this);
        weakActivity  =   new WeakReference<MainActivity>(this);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Utils gets this activity, the application context and the support FragmentManager, and
        // supplies the preference keys used below.
        utils = new Utils(this, getApplicationContext(), getSupportFragmentManager());

        // When the stored flag is true, English becomes the default locale and this activity's
        // resource configuration before the drawer text is loaded. Because Locale.setDefault
        // changes the process default, the submit handlers then pass "en" as the language. When
        // the flag is false or absent, the device locale stays.
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), false)) {
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        // The drawer fragment is declared in the layout, not added by a transaction. setup wires
        // it to the DrawerLayout and the toolbar.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        if (mNavigationDrawerFragment!=null) {
            mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);
        }
        // Name shown in the drawer header; when no name is stored, the R.string.jameson text is
        // used.
        String cmdrName = prefs.getString(utils.getTAG_PREFSSETTINGSCMDRNAME(), getResources().getString(R.string.jameson));
        mNavigationDrawerFragment.setUserData(getResources().getString(R.string.cmdr), cmdrName, BitmapFactory.decodeResource(getResources(), R.drawable.avatar));
        adView1 = findViewById(R.id.adView1);
        llRemoveAds = findViewById(R.id.llRemoveAds);
        // ConsentManager is built with this activity, and its consentInformation decides whether
        // ads are requested during creation.
        consentManager = new ConsentManager(this);
        // Only load ads once consent allows it.
        if (consentManager.consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }

        // Called with false on every creation, after the ad setup, whatever state an earlier
        // instance left.
        authPreferences.setRemoveAdsToken(false);
    }

    /**
     * Initialize the Mobile Ads SDK if necessary.
     */
    public void initializeMobileAdsSdk() {
        // getAndSet makes the method run once. The first call flips the flag and continues. Every
        // later call returns here, whether it comes from onCreate or from outside, since the
        // method is public. So the SDK is initialized and the banner requested at most once per
        // activity instance. A recreated activity has a fresh flag and runs it again.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // The SDK is initialized before the listener is set and the first banner request is made
        // below.
        MobileAds.initialize(this);
        Log.d("trad-ads", "Initializing MobileAds");

        // The listener only logs load success and failure; the opened and closed callbacks are
        // empty.
        adView1.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                Log.d("trad-ads", "Ad finished loading");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("trad-ads", "Ad failed to load");
            }
        });
        // A default request with no extra options. loadAd fetches the banner asynchronously, and
        // the listener above reports the outcome.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView1.loadAd(adRequest);
        Log.d("trad-ads", "Adview1 loading Ad adRequest");
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Maps drawer positions 0 to 19 to one fragment and tag each; any other position does nothing.
     * Each case first looks its tag up in the FragmentManager, so an existing instance is reused
     * and a new one is made only when none is found.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        //update the main content by replacing fragments
        switch (position) {
            case 0:
                Fragment fragmentWelcome;
                // If the found fragment is already added, it is only shown and no back-stack entry
                // is made. Otherwise replace swaps out whatever is in R.id.container, and
                // addToBackStack records the change under the same tag, so back returns to the
                // previous screen.
                fragmentWelcome = getSupportFragmentManager().findFragmentByTag("Welcome");
                if (fragmentWelcome == null) {
                    fragmentWelcome = WelcomeWeb.newInstance(0, false);
                }
                if (fragmentWelcome.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentWelcome).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Welcome").replace(R.id.container, fragmentWelcome, "Welcome").commit();
                }
                break;
            case 1:
                Fragment fragmentSubmit_SystemInfo;
                fragmentSubmit_SystemInfo = getSupportFragmentManager().findFragmentByTag("Submit_SystemInfo");
                // Cleared before the form opens. Positions 0, 15, 17 and 19 leave the flag as the
                // last back press set it.
                backPressed = false;
                if (fragmentSubmit_SystemInfo == null) {
                    fragmentSubmit_SystemInfo = new Submit_SystemInfo();
                }
                if (fragmentSubmit_SystemInfo.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_SystemInfo).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_SystemInfo").replace(R.id.container, fragmentSubmit_SystemInfo, "Submit_SystemInfo").commit();
                }
                break;
            case 2:
                Fragment fragmentSubmit_StationInfo;
                fragmentSubmit_StationInfo = getSupportFragmentManager().findFragmentByTag("Submit_StationInfo");
                backPressed = false;
                if (fragmentSubmit_StationInfo == null) {
                    // Passing false here and true at position 18 makes two separate instances of
                    // one class, kept apart by the tags Submit_StationInfo and
                    // Submit_StationInfoEdit.
                    fragmentSubmit_StationInfo = Submit_StationInfo.newInstance(false);
                }
                if (fragmentSubmit_StationInfo.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_StationInfo).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_StationInfo").replace(R.id.container, fragmentSubmit_StationInfo, "Submit_StationInfo").commit();
                }
                break;
            case 3:
                Fragment fragmentSubmit_StationSearch;
                fragmentSubmit_StationSearch = getSupportFragmentManager().findFragmentByTag("Submit_StationSearch");
                backPressed = false;
                if (fragmentSubmit_StationSearch == null) {
                    fragmentSubmit_StationSearch = Submit_StationSearch.newInstance();
                }
                if (fragmentSubmit_StationSearch.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_StationSearch).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_StationSearch").replace(R.id.container, fragmentSubmit_StationSearch, "Submit_StationSearch").commit();
                }
                break;
            case 4:
                Fragment fragmentSubmit_Body;
                fragmentSubmit_Body = getSupportFragmentManager().findFragmentByTag("Submit_BodyInfo");
                backPressed = false;
                if (fragmentSubmit_Body == null) {
                    fragmentSubmit_Body = Submit_BodyInfo.newInstance();
                }
                if (fragmentSubmit_Body.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_Body).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_BodyInfo").replace(R.id.container, fragmentSubmit_Body, "Submit_BodyInfo").commit();
                }
                break;
            case 5:
                Fragment fragmentSubmit_CalculateRoutes;
                fragmentSubmit_CalculateRoutes = getSupportFragmentManager().findFragmentByTag("Submit_CalculateRoutes");
                backPressed = false;
                if (fragmentSubmit_CalculateRoutes == null) {
                    // Positions 5, 6 and 8 all use Submit_CalculateRoutes, with the arguments
                    // (false, false), (true, false) and (false, true). Each has its own tag, so
                    // each keeps its own instance and form state.
                    fragmentSubmit_CalculateRoutes = Submit_CalculateRoutes.newInstance(false, false);
                }
                if (fragmentSubmit_CalculateRoutes.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_CalculateRoutes).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_CalculateRoutes").replace(R.id.container, fragmentSubmit_CalculateRoutes, "Submit_CalculateRoutes").commit();
                }
                break;
            case 6:
                Fragment fragmentSubmitCalculateRoutesLoop;
                fragmentSubmitCalculateRoutesLoop = getSupportFragmentManager().findFragmentByTag("Submit_CalculateRoutesLoop");
                backPressed = false;
                if (fragmentSubmitCalculateRoutesLoop == null) {
                    fragmentSubmitCalculateRoutesLoop = Submit_CalculateRoutes.newInstance(true, false);
                }
                if (fragmentSubmitCalculateRoutesLoop.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmitCalculateRoutesLoop).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_CalculateRoutesLoop").replace(R.id.container, fragmentSubmitCalculateRoutesLoop, "Submit_CalculateRoutesLoop").commit();
                }
                break;
            case 7:
                Fragment fragmentSubmitCalculateLoopRoutesAreaLoop;
                fragmentSubmitCalculateLoopRoutesAreaLoop = getSupportFragmentManager().findFragmentByTag("Submit_CalculateLoopRoutesArea");
                backPressed = false;
                if (fragmentSubmitCalculateLoopRoutesAreaLoop == null) {
                    // Same argument pattern as the loop case at position 6, but a different class
                    // with its own tag.
                    fragmentSubmitCalculateLoopRoutesAreaLoop = Submit_CalculateLoopRoutesArea.newInstance(true, false);
                }
                if (fragmentSubmitCalculateLoopRoutesAreaLoop.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmitCalculateLoopRoutesAreaLoop).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_CalculateLoopRoutesArea").replace(R.id.container, fragmentSubmitCalculateLoopRoutesAreaLoop, "Submit_CalculateLoopRoutesArea").commit();
                }
                break;
            case 8:
                Fragment fragmentSubmitCalculateRoutesMulti;
                fragmentSubmitCalculateRoutesMulti = getSupportFragmentManager().findFragmentByTag("Submit_CalculateRoutesMulti");

                backPressed = false;
                if (fragmentSubmitCalculateRoutesMulti == null) {
                    fragmentSubmitCalculateRoutesMulti = Submit_CalculateRoutes.newInstance(false, true);
                }
                if (fragmentSubmitCalculateRoutesMulti.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmitCalculateRoutesMulti).commit();
                } else {
                    // Only this transaction and the saved-route one are wrapped. If commit throws,
                    // the stack trace is printed and a short R.string.oops toast is shown instead
                    // of the exception leaving the method.
                    try {
                        getSupportFragmentManager().beginTransaction().addToBackStack("Submit_CalculateRoutesMulti").replace(R.id.container, fragmentSubmitCalculateRoutesMulti, "Submit_CalculateRoutesMulti").commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.oops), Toast.LENGTH_SHORT).show();
                    }
                } break;
            case 9:
                Fragment fragmentSavedSearches;
                fragmentSavedSearches = getSupportFragmentManager().findFragmentByTag("Saved_Routes");
                backPressed = false;
                // Position 9 also clears endCalculation before the saved routes list opens.
                endCalculation = false;
                if (fragmentSavedSearches == null) {
                    fragmentSavedSearches = new SavedRoutesSelect();
                }
                if (fragmentSavedSearches.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSavedSearches).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Saved_Routes").replace(R.id.container, fragmentSavedSearches, "Saved_Routes").commit();
                }
                break;
            case 10:
                Fragment fragmentSearchHistory;
                fragmentSearchHistory = getSupportFragmentManager().findFragmentByTag("SearchHistory");
                backPressed = false;
                if (fragmentSearchHistory == null) {
                    // Positions 10 and 17 share SearchNotesWeb, with the first argument false or
                    // true and the tags SearchHistory or SearchNotes, so the two screens never
                    // share an instance.
                    fragmentSearchHistory = SearchNotesWeb.newInstance(false, "");
                }
                if (fragmentSearchHistory.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSearchHistory).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("SearchHistory").replace(R.id.container, fragmentSearchHistory, "SearchHistory").commit();
                }
                break;
            case 11:
                Fragment fragmentSubmit_CommoditySearch;
                fragmentSubmit_CommoditySearch = getSupportFragmentManager().findFragmentByTag("Submit_CommoditySearch");
                backPressed = false;
                if (fragmentSubmit_CommoditySearch == null) {
                    fragmentSubmit_CommoditySearch = new Submit_CommoditySearch();
                }
                if (fragmentSubmit_CommoditySearch.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_CommoditySearch).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_CommoditySearch").replace(R.id.container, fragmentSubmit_CommoditySearch, "Submit_CommoditySearch").commit();
                }
                break;
            case 12:
                Fragment fragmentSubmit_ShipSearch;
                fragmentSubmit_ShipSearch = getSupportFragmentManager().findFragmentByTag("Submit_ShipSearch");
                backPressed = false;
                if (fragmentSubmit_ShipSearch == null) {
                    fragmentSubmit_ShipSearch = new Submit_ShipSearch();
                }
                if (fragmentSubmit_ShipSearch.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_ShipSearch).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_ShipSearch").replace(R.id.container, fragmentSubmit_ShipSearch, "Submit_ShipSearch").commit();
                }
                break;
            case 13:
                Fragment fragmentSubmit_ModuleSearch;
                fragmentSubmit_ModuleSearch = getSupportFragmentManager().findFragmentByTag("Submit_ModuleSearch");
                backPressed = false;
                if (fragmentSubmit_ModuleSearch == null) {
                    fragmentSubmit_ModuleSearch = new Submit_ModuleSearch();
                }
                if (fragmentSubmit_ModuleSearch.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_ModuleSearch).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_ModuleSearch").replace(R.id.container, fragmentSubmit_ModuleSearch, "Submit_ModuleSearch").commit();
                }
                break;
            case 14:
                Fragment fragmentSubmit_ElementSearch;
                fragmentSubmit_ElementSearch = getSupportFragmentManager().findFragmentByTag("Submit_ElementSearch");
                backPressed = false;
                if (fragmentSubmit_ElementSearch == null) {
                    fragmentSubmit_ElementSearch = new Submit_ElementSearch();
                }
                if (fragmentSubmit_ElementSearch.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_ElementSearch).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_ElementSearch").replace(R.id.container, fragmentSubmit_ElementSearch, "Submit_ElementSearch").commit();
                }
                break;
            case 15:
                Fragment fragmentGalNet;
                fragmentGalNet = getSupportFragmentManager().findFragmentByTag("Galnet");
                if (fragmentGalNet == null) {
                    fragmentGalNet = new Galnet();
                }
                if (fragmentGalNet.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentGalNet).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Galnet").replace(R.id.container, fragmentGalNet, "Galnet").commit();
                }
                break;
            case 16:
                Fragment fragmentNotes = getSupportFragmentManager().findFragmentByTag("Submit_EnterNotes");
                backPressed = false;
                if (fragmentNotes == null) {
                    fragmentNotes = new Submit_EnterNotes();
                }
                if (fragmentNotes.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentNotes).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_EnterNotes").replace(R.id.container, fragmentNotes, "Submit_EnterNotes").commit();
                }
                break;
            case 17:
                Fragment fragmentSearchNotes;
                fragmentSearchNotes = getSupportFragmentManager().findFragmentByTag("SearchNotes");
                if (fragmentSearchNotes == null) {
                    fragmentSearchNotes = SearchNotesWeb.newInstance(true, "");
                }
                if (fragmentSearchNotes.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSearchNotes).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("SearchNotes").replace(R.id.container, fragmentSearchNotes, "SearchNotes").commit();
                }
                break;
            case 18:
                Fragment fragmentSubmit_StationInfoEdit;
                fragmentSubmit_StationInfoEdit = getSupportFragmentManager().findFragmentByTag("Submit_StationInfoEdit");
                backPressed = false;
                if (fragmentSubmit_StationInfoEdit == null) {
                    fragmentSubmit_StationInfoEdit = Submit_StationInfo.newInstance(true);
                }
                if (fragmentSubmit_StationInfoEdit.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSubmit_StationInfoEdit).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Submit_StationInfoEdit").replace(R.id.container, fragmentSubmit_StationInfoEdit, "Submit_StationInfoEdit").commit();
                }
                break;
            case 19:
                // The Settings tag is also the one onActivityResult looks up when it forwards
                // results.
                Fragment fragmentSettings = getSupportFragmentManager().findFragmentByTag("Settings");

                if (fragmentSettings == null) {
                    fragmentSettings = new SettingsWeb();
                }
                if (fragmentSettings.isAdded()) {
                    getSupportFragmentManager().beginTransaction().show(fragmentSettings).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().addToBackStack("Settings").replace(R.id.container, fragmentSettings, "Settings").commit();
                }
                break;
        }
    }

    /**
     * The items of a split filter list, each looked up whole in the translated array and given by
     * its English label, joined again with ", ".
     */
    private String toEnglish(String language, String[] items, int translatedArray, int englishArray) {
        // Both arrays are read fresh on each call. Each item is trimmed before lookup, so a
        // leading space left by a split does not stop a match. The output keeps one entry per item
        // in the same order. For example items {"A", " B"} with lookups A' and B' give "A', B'".
        // An empty items array gives an empty string.
        String[] translatedLabels = getResources().getStringArray(translatedArray);
        String[] englishLabels = getResources().getStringArray(englishArray);
        String[] english = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            english[i] = utils.getEnglishString(language, translatedLabels, englishLabels, items[i].trim());
        }
        return TextUtils.join(", ", english);
    }

    /**
     * Converts each list-valued filter to English and opens StationSearchResultsWeb with them. The
     * system, station, pad and numeric arguments pass through unchanged. Each conversion has its
     * own try block, so a failure leaves that one filter as received while the others still
     * convert.
     */
    @Override
    public void onFragmentInteractionStationSearchSubmit(String originSystem, String originStation,
                                                         int searchRadius,
                                                         String pad, int pricePerTon,
                                                         String selectedServices, String starportType, String economies, String government, String allegiances, String faction, int minLSFromStar, int maxLSFromStar, int minimumPadSize, int updatedWithinDays) {
        endCalculation = false;

        // Language of the default locale; this is "en" when onCreate applied the English setting.
        String language = Locale.getDefault().getLanguage();
        // Starts as the raw string, so if the loop below fails early, the replacements already
        // made are kept and the rest stay as received.
        String finalEconomies = economies;


        String selectedServicesCheck = selectedServices;
        // A list comes as "[A, B]". Brackets are stripped and the text is split on ", ", and the
        // translated items replace the inner text. For example "[A, B]" becomes "[A', B']", so
        // the brackets stay in the value that is passed on. An empty or null list is passed
        // through unchanged.
        if (!TextUtils.isEmpty(selectedServices)) {
            try {
                String[] selectedServicesArray = selectedServices.replace("[", "").replace("]", "").split(", ");

                // The inner text is recomputed from selectedServices rather than rebuilt from the
                // array, so it matches the span between the brackets exactly. A value with no
                // brackets is therefore replaced as a whole.
                selectedServicesCheck = selectedServicesCheck.replace(selectedServices.replace("[", "").replace("]", ""), toEnglish(language, selectedServicesArray, R.array.stationServices, R.array.stationServicesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectedServices = selectedServicesCheck;

        String starportTypeCheck = starportType;
        if (!TextUtils.isEmpty(starportType)) {
            try {
                // Same bracket handling as the services, against the starport type arrays.
                String[] starPortArray = starportType.replace("[", "").replace("]", "").split(", ");

                starportTypeCheck = starportTypeCheck.replace(starportType.replace("[", "").replace("]", ""), toEnglish(language, starPortArray, R.array.starportTypes, R.array.starportTypesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        starportType = starportTypeCheck;


        // Economies are separated by "|" rather than ", "
        if (!TextUtils.isEmpty(economies)) {
            Log.d(LOG_TAG, "economies: " + economies);
            // Pattern.quote is needed because split takes a regex, and a bare "|" matches the
            // empty string, splitting between every character. For "[X|Y]" the parts are "X" and
            // "Y".
            String[] economiesArray = economies.replace("[", "").replace("]", "").split(Pattern.quote("|"));
            try {
                for (String s : economiesArray) {
                    // Each part is swapped in place with replaceFirst, so the separators and
                    // brackets stay. For "[X|Y]" with lookups X' and Y', the result is "[X'|Y']".
                    // The untrimmed part is searched for, while the trimmed part is looked up.
                    // replaceFirst reads the part as a regular expression pattern.
                    finalEconomies = finalEconomies.replaceFirst(s, utils.getEnglishString(language, getResources().getStringArray(R.array.economies), getResources().getStringArray(R.array.economiesEnglish), s.trim()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        economies = finalEconomies;


        // Government, allegiance and faction lists use the same ", " split and bracket-keeping
        // replace as the services, each with its own pair of arrays.
        String governmentCheck = government;
        if (!TextUtils.isEmpty(government)) {
            try {
                String[] governmentArray = government.replace("[", "").replace("]", "").split(", ");
                governmentCheck = governmentCheck.replace(government.replace("[", "").replace("]", ""), toEnglish(language, governmentArray, R.array.governments, R.array.governmentsEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        government = governmentCheck;

        String allegianceCheck = allegiances;
        if (!TextUtils.isEmpty(allegiances)) {
            try {
                String[] allegiancesArray = allegiances.replace("[", "").replace("]", "").split(", ");
                allegianceCheck = allegianceCheck.replace(allegiances.replace("[", "").replace("]", ""), toEnglish(language, allegiancesArray, R.array.allegiances, R.array.allegiancesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        allegiances = allegianceCheck;

        String factionsCheck = faction;
        if (!TextUtils.isEmpty(faction)) {
            try {
                String[] facRay = faction.replace("[", "").replace("]", "").split(", ");
                // Faction values are looked up in the R.array.states and R.array.statesEnglish
                // pair.
                factionsCheck = factionsCheck.replace(faction.replace("[", "").replace("]", ""), toEnglish(language, facRay, R.array.states, R.array.statesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        faction = factionsCheck;

        // The converted strings go in with the untouched numeric filters. Because the replace is
        // added to the back stack, a back press returns to the search form.
        StationSearchResultsWeb stationSearchResultsWeb = StationSearchResultsWeb.newInstance(originSystem, originStation, searchRadius, pad, pricePerTon, selectedServices, starportType, economies, government, allegiances, faction, minLSFromStar, maxLSFromStar, minimumPadSize, updatedWithinDays);
        getSupportFragmentManager().beginTransaction().addToBackStack("StationSearchResultsWeb").replace(R.id.container, stationSearchResultsWeb, "StationSearchResultsWeb").commit();
    }

    /**
     * Converts the single commodity, the commodity list, government, allegiance and faction to
     * English. It then opens CalculateRoutesWeb under a tag chosen by the route kind.
     */
    @Override
    public void onFragmentInteractionCalculateRoutesSubmit(String originSystem,
                                                           String targetSystem,
                                                           String originStation,
                                                           String targetstation,
                                                           int jumpRange,
                                                           int maxHopDistance,
                                                           String pad,
                                                           int minAge,
                                                           int maxAge,
                                                           boolean loopRoute,
                                                           boolean multiHop,
                                                           String commodity,
                                                           String commodities,
                                                           String government,
                                                           String allegiances,
                                                           String faction,
                                                           int maxFromStar,
                                                           int minFromStar,
                                                           int minSell,
                                                           int maxBuy,
                                                           int minSupply,
                                                           int maxDemand) {
        endCalculation = false;
        Log.d("trad + minSupply", minSupply + "");

        String language = Locale.getDefault().getLanguage();

        String commodityCheck = commodity;
        if (!TextUtils.isEmpty(commodity)) {
            // The single commodity is looked up whole, without trimming or bracket handling,
            // unlike the list below. An empty or null value is kept as it is.
            commodityCheck = utils.getEnglishString(language, getResources().getStringArray(R.array.commoditiesListNew), getResources().getStringArray(R.array.commoditiesListNewEnglish), commodity);
        }
        commodity = commodityCheck;
        // Unlike the other lists, commodities is only reassigned inside the non-empty branch. The
        // effect is the same, since an empty value would be kept anyway.
        if (!TextUtils.isEmpty(commodities)) {
            String commoditiesCheck = commodities;
            try {
                String[] commoditiesArray = commodities.replace("[", "").replace("]", "").split(", ");
                commoditiesCheck = commoditiesCheck.replace(commodities.replace("[", "").replace("]", ""), toEnglish(language, commoditiesArray, R.array.commoditiesListNew, R.array.commoditiesListNewEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
            commodities = commoditiesCheck;
        }

        String governmentCheck = government;
        if (!TextUtils.isEmpty(government)) {
            try {
                String[] governmentArray = government.replace("[", "").replace("]", "").split(", ");
                governmentCheck = governmentCheck.replace(government.replace("[", "").replace("]", ""), toEnglish(language, governmentArray, R.array.governments, R.array.governmentsEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        government = governmentCheck;

        String allegianceCheck = allegiances;
        if (!TextUtils.isEmpty(allegiances)) {
            try {
                String[] allegiancesArray = allegiances.replace("[", "").replace("]", "").split(", ");
                allegianceCheck = allegianceCheck.replace(allegiances.replace("[", "").replace("]", ""), toEnglish(language, allegiancesArray, R.array.allegiances, R.array.allegiancesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        allegiances = allegianceCheck;

        String factionsCheck = faction;
        if (!TextUtils.isEmpty(faction)) {
            try {
                String[] facRay = faction.replace("[", "").replace("]", "").split(", ");
                factionsCheck = factionsCheck.replace(faction.replace("[", "").replace("]", ""), toEnglish(language, facRay, R.array.states, R.array.statesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        faction = factionsCheck;

        CalculateRoutesWeb calculateRoutesWeb = CalculateRoutesWeb.newInstance(originSystem, targetSystem, originStation, targetstation, jumpRange, maxHopDistance, pad, minAge, maxAge, loopRoute, multiHop, commodity, commodities, government, allegiances, faction, maxFromStar, minFromStar, minSell, maxBuy, minSupply, maxDemand);
        // loopRoute is checked first, so if both flags are true the loop tag is used. For example,
        // loopRoute false and multiHop true store the fragment under
        // CalculateRoutesWeb_MultihopRoute, and both false use plain CalculateRoutesWeb. These
        // tags differ from the form tags, so each result screen sits above its form on the stack.
        if (loopRoute) {
            getSupportFragmentManager().beginTransaction().addToBackStack("CalculateRoutesWeb_LoopRoute").replace(R.id.container, calculateRoutesWeb, "CalculateRoutesWeb_LoopRoute").commit();
        } else if (multiHop) {
            getSupportFragmentManager().beginTransaction().addToBackStack("CalculateRoutesWeb_MultihopRoute").replace(R.id.container, calculateRoutesWeb, "CalculateRoutesWeb_MultihopRoute").commit();
        } else {
            getSupportFragmentManager().beginTransaction().addToBackStack("CalculateRoutesWeb").replace(R.id.container, calculateRoutesWeb, "CalculateRoutesWeb").commit();
        }
    }

    /**
     * Same conversion chain as onFragmentInteractionCalculateRoutesSubmit. Here the search is set
     * by an outer system, radii and a jump count, and the result is a CalculateLoopRoutesAreaWeb.
     */
    @Override
    public void onFragmentInteractionCalculateLoopRoutesAreaSubmit(String outerSystem,
                                                           int maxRadius,
                                                           int maxJumps,
                                                           String pad,
                                                           int minAge,
                                                           int maxAge,
                                                           boolean loopRoute,
                                                           boolean multiHop,
                                                           String commodity,
                                                           String commodities,
                                                           String government,
                                                           String allegiances,
                                                           String faction,
                                                           int maxFromStar,
                                                           int minFromStar,
                                                           int minSell,
                                                           int maxBuy,
                                                           int minSupply,
                                                           int maxDemand,
                                                           int areaRadius) {
        endCalculation = false;
        Log.d("trad + minSupply", minSupply + "");

        String language = Locale.getDefault().getLanguage();

        String commodityCheck = commodity;
        if (!TextUtils.isEmpty(commodity)) {
            commodityCheck = utils.getEnglishString(language, getResources().getStringArray(R.array.commoditiesListNew), getResources().getStringArray(R.array.commoditiesListNewEnglish), commodity);
        }
        commodity = commodityCheck;
        if (!TextUtils.isEmpty(commodities)) {
            String commoditiesCheck = commodities;
            try {
                String[] commoditiesArray = commodities.replace("[", "").replace("]", "").split(", ");
                commoditiesCheck = commoditiesCheck.replace(commodities.replace("[", "").replace("]", ""), toEnglish(language, commoditiesArray, R.array.commoditiesListNew, R.array.commoditiesListNewEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
            commodities = commoditiesCheck;
        }

        String governmentCheck = government;
        if (!TextUtils.isEmpty(government)) {
            try {
                String[] governmentArray = government.replace("[", "").replace("]", "").split(", ");
                governmentCheck = governmentCheck.replace(government.replace("[", "").replace("]", ""), toEnglish(language, governmentArray, R.array.governments, R.array.governmentsEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        government = governmentCheck;

        String allegianceCheck = allegiances;
        if (!TextUtils.isEmpty(allegiances)) {
            try {
                String[] allegiancesArray = allegiances.replace("[", "").replace("]", "").split(", ");
                allegianceCheck = allegianceCheck.replace(allegiances.replace("[", "").replace("]", ""), toEnglish(language, allegiancesArray, R.array.allegiances, R.array.allegiancesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        allegiances = allegianceCheck;

        String factionsCheck = faction;
        if (!TextUtils.isEmpty(faction)) {
            try {
                String[] facRay = faction.replace("[", "").replace("]", "").split(", ");
                factionsCheck = factionsCheck.replace(faction.replace("[", "").replace("]", ""), toEnglish(language, facRay, R.array.states, R.array.statesEnglish));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        faction = factionsCheck;

        CalculateLoopRoutesAreaWeb calculateRoutesWeb = CalculateLoopRoutesAreaWeb.newInstance(outerSystem, maxRadius, maxJumps, pad, minAge, maxAge, loopRoute, multiHop, commodity, commodities, government, allegiances, faction, maxFromStar, minFromStar, minSell, maxBuy, minSupply, maxDemand, areaRadius);
        // Reuses the three CalculateRoutesWeb tags, so a findFragmentByTag on one of them may
        // return either result class.
        if (loopRoute) {
            getSupportFragmentManager().beginTransaction().addToBackStack("CalculateRoutesWeb_LoopRoute").replace(R.id.container, calculateRoutesWeb, "CalculateRoutesWeb_LoopRoute").commit();
        } else if (multiHop) {
            getSupportFragmentManager().beginTransaction().addToBackStack("CalculateRoutesWeb_MultihopRoute").replace(R.id.container, calculateRoutesWeb, "CalculateRoutesWeb_MultihopRoute").commit();
        } else {
            getSupportFragmentManager().beginTransaction().addToBackStack("CalculateRoutesWeb").replace(R.id.container, calculateRoutesWeb, "CalculateRoutesWeb").commit();
        }
    }

    /**
     * Opens SystemInfoWeb for the name as given; no translation is applied, and it goes on the
     * back stack like the other results.
     */
    @Override
    public void onFragmentInteractionSystemInfoSubmit(String systemName) {
        endCalculation = false;
        SystemInfoWeb systemInfoWeb = SystemInfoWeb.newInstance(systemName);
        getSupportFragmentManager().beginTransaction().addToBackStack("SystemInfoWeb").replace(R.id.container, systemInfoWeb, "SystemInfoWeb").commit();
    }

    /**
     * Opens BodyInfoWeb for the body name as given, with no translation.
     */
    @Override
    public void onFragmentInteractionBodyInfoSubmit(String bodyName) {
        endCalculation = false;
        BodyInfoWeb bodyInfoWeb = BodyInfoWeb.newInstance(bodyName);
        getSupportFragmentManager().beginTransaction().addToBackStack("BodyInfoWeb").replace(R.id.container, bodyInfoWeb, "BodyInfoWeb").commit();
    }

    /**
     * Station info is shown in a Fragment_ViewPager, given the system and station names and the
     * localized R.string.stationinfo text.
     */
    @Override
    public void onFragmentInteractionSubmit_StationInfo(String systemName, String stationName) {
        endCalculation = false;
        Fragment_ViewPager fragment_viewPager = Fragment_ViewPager.newInstance(systemName, stationName, getResources().getString(R.string.stationinfo));
        getSupportFragmentManager().beginTransaction().addToBackStack("Fragment_ViewPager").replace(R.id.container, fragment_viewPager, "Fragment_ViewPager").commit();
    }

    /**
     * Only the commodity is converted to English here. Government and the numeric filters are
     * passed on as received.
     */
    @Override
    public void onFragmentInteractionSubmit_CommoditySearch(String originSystem,
                                                            String originStation,
                                                            String commodity,
                                                            int pricePerTon,
                                                            String pad,
                                                            int minTonnage,
                                                            String government,
                                                            int minFromStar,
                                                            int maxFromStar,
                                                            int minSell,
                                                            int maxBuy,
                                                            int minSupply,
                                                            int maxDemand) {
        endCalculation = false;
        Log.d(LOG_TAG, commodity);
        CommodityResultsWeb commodityResultsWeb = CommodityResultsWeb.newInstance(
                originSystem,
                originStation,
                utils.getEnglishString(Locale.getDefault().getLanguage(), getResources().getStringArray(R.array.commoditiesListNew), getResources().getStringArray(R.array.commoditiesListNewEnglish), commodity)
                , pricePerTon, pad, minTonnage, government, minFromStar, maxFromStar, minSell, maxBuy, minSupply, maxDemand);
        getSupportFragmentManager().beginTransaction().addToBackStack("CommodityResultsWeb").replace(R.id.container, commodityResultsWeb, "CommodityResultsWeb").commit();
    }

    @Override
    public void onFragmentInteractionSubmit_ShipSearch(String originSystem,
                                                       String originStation, String ship, int pricePerTon, String pad, int minTonnage, int minFromStar, int maxFromStar) {
        endCalculation = false;
        // The ship name is converted by utils.getEnglishShip, which takes no pair of string
        // arrays.
        ShipResultsWeb shipResultsWeb = ShipResultsWeb.newInstance(originSystem, originStation, utils.getEnglishShip(ship), pricePerTon, pad, minTonnage, minFromStar, maxFromStar);
        getSupportFragmentManager().beginTransaction().addToBackStack("ShipResultsWeb").replace(R.id.container, shipResultsWeb, "ShipResultsWeb").commit();
    }

    @Override
    public void onFragmentInteractionSubmit_ElementSearch(String originSystem, String element) {
        endCalculation = false;
        // The element name is looked up in the elementnames arrays under the current default
        // language.
        ElementResultsWeb elementResultsWeb = ElementResultsWeb.newInstance(originSystem, utils.getEnglishString(Locale.getDefault().getLanguage(),
                getResources().getStringArray(R.array.elementnames), getResources().getStringArray(R.array.elementnamesEnglish), element));
        getSupportFragmentManager().beginTransaction().addToBackStack("ElementResultsWeb").replace(R.id.container, elementResultsWeb, "ElementResultsWeb").commit();
    }

    @Override
    public void onFragmentInteractionSubmit_ModuleSearch(String originSystem,
                                                         String originStation, String module, int pricePerTon, String pad, int minTonnage, int minFromStar, int maxFromStar) {
        endCalculation = false;
        // The module value is looked up in the module group name arrays; the other arguments pass
        // through.
        ModuleResultsWeb moduleResultsWeb = ModuleResultsWeb.newInstance(originSystem, originStation, utils.getEnglishString(Locale.getDefault().getLanguage(),
                getResources().getStringArray(R.array.modulegroupnames), getResources().getStringArray(R.array.modulegroupnamesEnglish), module), pricePerTon, pad, minTonnage, minFromStar, maxFromStar);
        getSupportFragmentManager().beginTransaction().addToBackStack("ModuleResultsWeb").replace(R.id.container, moduleResultsWeb, "ModuleResultsWeb").commit();
    }

    /**
     * With newNote true, it opens Submit_EnterNotes for the given id with true as the second
     * argument, and returns. Otherwise entry must be non-null, since split is called on it, and a
     * fresh route form is opened.
     */
    @Override
    public void onFragmentInteractionSearchNotesWeb(int id, boolean newNote, String entryDate, String headerEntry, String entry) {
        if (newNote) {
            Submit_EnterNotes submit_EnterNotes = Submit_EnterNotes.newInstance(id, true);
            getSupportFragmentManager().beginTransaction().addToBackStack("Submit_EnterNotes").replace(R.id.container, submit_EnterNotes, "Submit_EnterNotes").commit();
            return;
        }

        String commanderName = "";
        // entry is split on a literal "|", and the third field, index 2, becomes commanderName
        // when at least three fields exist. For "a|b|Cmdr" it is "Cmdr"; for "a|b" it stays empty.
        String[] parameters = entry.split(Pattern.quote("|"));
        if (parameters.length > 0) {
            try {
                if (parameters.length > 2) {
                    commanderName = parameters[2];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(LOG_TAG, "comName: " + commanderName);


        backPressed = false;
        // A new Submit_CalculateRoutes is created here rather than looked up. It replaces the
        // container under the same tag that drawer position 5 uses.
        Submit_CalculateRoutes submit_calculateRoutes = Submit_CalculateRoutes.newInstance(false, false);
        getSupportFragmentManager().beginTransaction().addToBackStack("Submit_CalculateRoutes").replace(R.id.container, submit_calculateRoutes, "Submit_CalculateRoutes").commit();
    }

    @Override
    public void onFragmentInteractionSavedRouteSelect(int id, boolean loopRoute, boolean multiHop, boolean loopRouteArea) {
        // The saved route id and its three kind flags go to RoutesResults. A failing commit is
        // caught, printed and reported with the R.string.oops toast.
        RoutesResults routesResults = RoutesResults.newInstance(id, loopRoute, multiHop, loopRouteArea);
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack("RoutesResults").replace(R.id.container, routesResults, "RoutesResults").commit();
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.oops), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results with RESULT_OK are forwarded to the fragment tagged Settings, if one exists. Other
     * result codes, or a missing settings fragment, are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, resultCode + ", resultCode");
        if (resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Settings");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * An open drawer takes the press and only closes. Otherwise shared state is reset before
     * navigating: both add/edit item fragments get setBooleansToFalse, populatingItem is cleared,
     * and the three Submit_CalculateRoutes text-change flags are set.
     */
    @Override
    public void onBackPressed() {

        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AddEditItemWeb addEditItemWebFragment = (AddEditItemWeb) fragmentManager.findFragmentByTag("AddEditItem_Edit");

            AddEditItemWeb addEditItemWebFragmentForClosing = (AddEditItemWeb) fragmentManager.findFragmentByTag("AddEditItem_Add");
            if (addEditItemWebFragment != null) {
                addEditItemWebFragment.setBooleansToFalse();
            }
            if (addEditItemWebFragmentForClosing != null) {
                addEditItemWebFragmentForClosing.setBooleansToFalse();
            }
            AddEditItemWeb.populatingItem = false;
            // Set to true on every back press past the drawer check, before the stack is popped.
            Submit_CalculateRoutes.ignoreTextChangeOrigin = true;
            Submit_CalculateRoutes.ignoreTextChangeTarget = true;
            Submit_CalculateRoutes.ignoreTextChangeCommodity = true;


            endCalculation = true;
            backPressed = true;
            // More than one entry means popping still leaves a screen. The transactions here add
            // an entry each time they replace the container, so even the first screen has one. At
            // a count of 1, the press goes to the exit logic instead of emptying the container.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                try {
                    // popBackStack is asynchronous; any exception from the call is printed, not
                    // rethrown.
                    fragmentManager.popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Exit only on a second back press within two seconds
                if (doubleBackToExitPressedOnce) {
                    // super.onBackPressed and then finish end the activity; the return skips
                    // arming the flag again.
                    super.onBackPressed();
                    finish();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.pressback, Toast.LENGTH_SHORT).show();
                // The posted lambda clears the flag after 2000 ms on the main looper. For example,
                // presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show
                // the toast twice.
                new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        }
    }


    /**
     * Created on the first onResume and kept for later ones; onPurchaseItemClick and onDestroy
     * both use it.
     */
    private BillingClass billingClass;

    @Override
    public void onPurchaseItemClick(View view) {
        Log.d(LOG_TAG, "button clicked");
        // Relies on onResume having already created billingClass.
        billingClass.initiatePurchase();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The first resume creates BillingClass with the application context and the remove-ads
     * layout, and starts its connection. Each later resume queries purchases again instead.
     * llRemoveAds is found again here before it is handed over.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (billingClass != null) {
            Log.d(LOG_TAG, "running billingClass.queryPurchasesAsync from MainActivity OnResume");
            billingClass.queryPurchasesAsync();
        }else{
            llRemoveAds = findViewById(R.id.llRemoveAds);
            billingClass = new BillingClass(getApplicationContext(), llRemoveAds);
            billingClass.startConnection();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing client's connection when the activity is destroyed; a new instance
        // starts its own connection in onResume.
        if (billingClass.billingClient != null) {
            billingClass.billingClient.endConnection();
        }
    }
}
