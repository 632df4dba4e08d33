/*
 * Shows detail data for one celestial body. The fragment receives a body name, fetches that body's
 * record from a server query on a worker thread, and copies the returned values into string
 * fields. It then fills a grid of labelled text views and a materials pie chart on the main
 * thread. onCreateView wires up the views, fonts and swipe-to-refresh, then either starts a
 * BackgroundTask or, when MainActivity.endCalculation is set, renders the current field values at
 * once. BackgroundTask posts a result code back through a main-looper Handler, which hides the
 * loading indicator and either calls setTextViews or shows an error dialog. The string fields are
 * the state shared between the two threads.
 */
package com.jalmevik.edtradepad;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose whole lifecycle is one load-and-render cycle per request. Create it through
 * newInstance so the body name sits in the arguments bundle, which the framework keeps when it
 * recreates the fragment.
 */
public class BodyInfoWeb extends Fragment {
    /**
     * Public so callers can use it as the fragment transaction tag. It is kept apart from LOG_TAG,
     * which is used only for logcat output.
     */
    public static final String TAG = "BodyInfoWeb";
    private static final String LOG_TAG = "BodyInfoWeb_Log";
    /**
     * Bundle key shared by newInstance, which writes it, and onCreateView, which reads it back
     * into bodyName.
     */
    private static final String ARG_BODYNAME = "bodyName";
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading;
    private NestedScrollView rlBodyInfo;
    private SwipeRefreshLayout swipeContainer;
    private LinearLayout llchart;
    /**
     * Set to false on the worker thread by any HTTP, body or "-1" failure, and read at the end of
     * the same run to choose between the "Executed" and "Error" result codes.
     */
    private boolean success = true;

    /**
     * Name the user asked for, taken from the arguments. It is sent as the query parameter and
     * shown as the title, while body_name holds the name returned by the server.
     */
    private String bodyName = "";
    /**
     * Each response field is kept as raw text and starts as "-". A field whose array is absent
     * from the response keeps its earlier value, so on a fresh instance setTextViews sees "-" and
     * prints it with the unit suffix, for example "-" plus the light-seconds suffix for distance.
     */
    private String body_name = "-";
    private String system_name = "-";
    private String group_name = "-";
    private String type_name = "-";
    private String distance_to_arrival = "-";
    private String full_spectral_class = "-";
    private String spectral_class = "-";
    private String spectral_sub_class = "-";
    private String luminosity_class = "-";
    private String luminosity_sub_class = "-";
    private String surface_temperature = "-";
    private String is_main_star = "-";
    private String age = "-";
    private String solar_masses = "-";
    private String solar_radius = "-";
    private String volcanism_type_name = "-";
    private String atmosphere_type_name = "-";
    private String terraforming_state_name = "-";
    private String earth_masses = "-";
    private String radius = "-";
    private String gravity = "-";
    private String surface_pressure = "-";
    private String orbital_period = "-";
    private String semi_major_axis = "-";
    private String orbital_eccentricity = "-";
    private String orbital_inclination = "-";
    private String arg_of_periapsis = "-";
    private String rotational_period = "-";
    private String is_rotational_period_tidally_locked = "-";
    private String axis_tilt = "-";
    private String belt_moon_masses = "-";
    private String rings = "-";
    private String atmosphere_composition = "-";
    private String solid_composition = "-";
    private String materials = "-";

    /**
     * Stays null when the simple-font preference is on. In that case the null is also what the pie
     * chart helper receives in setTextViews.
     */
    private Typeface tf;
    private SharedPreferences prefs;
    /**
     * Built in onCreateView only when an activity is attached. Later code, including the font
     * check, the dialogs and the material name translation, calls it without a null check.
     */
    private Utils utils;

    /**
     * Value cells that setTextViews fills. The matching caption views (tv...) live only as locals
     * in onCreateView, because they only need a typeface.
     */
    private TextView textViewBodyName;
    private TextView textViewsystem_name;
    private TextView textViewgroup_name;
    private TextView textViewtype_name;
    private TextView textViewdistance_to_arrival;
    private TextView textViewspectral_class;
    private TextView textViewluminosity;
    private TextView textViewsurface_temperature;
    private TextView textViewage;
    private TextView textViewvolcanism;
    private TextView textViewatmosphere_type_name;
    private TextView textViewcomposition;
    private TextView textViewterraforming_state_name;
    private TextView textViewearth_masses;
    private TextView textViewradius;
    private TextView textViewgravity;
    private TextView textVieworbital_period;
    private TextView textViewsemi_major_axis;
    private TextView textVieworbital_eccentricity;
    private TextView textVieworbital_inclination;
    private TextView textViewarg_of_periapsis;
    private TextView textViewrotational_period;
    private TextView textViewaxis_tilt;
    private TextView textViewmaterials;

    /**
     * Factory that stores the body name under ARG_BODYNAME before the fragment is attached. A null
     * name would later make bodyName.toUpperCase in onCreateView throw.
     */
    public static BodyInfoWeb newInstance(String bodyName) {
        BodyInfoWeb fragment = new BodyInfoWeb();
        Bundle args = new Bundle();
        args.putString(ARG_BODYNAME, bodyName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so it must
     * stay, and it must stay empty of required setup.
     */
    public BodyInfoWeb() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, binds every view, applies fonts, and then starts the fetch or renders
     * right away. Steps that use utils come after it is created, so this order must be kept. The
     * name is written into the title cell at once so it shows while data loads.
     */
    @NonNull
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bodyinfo, container, false);

        // Without arguments, bodyName stays as the empty string, which is then sent as the query
        // value.
        if (getArguments() != null) {
            bodyName = getArguments().getString(ARG_BODYNAME);
        }

        SpannableString s = new SpannableString(getResources().getString(R.string.bodyinfo));
        // Wraps the whole title in a span that uses the bundled font, from index 0 to the length
        // of the text, so the action bar title is styled even when the simple-font preference is
        // on.
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // getActionBar returns null when the fragment is detached or the host has no support
        // action bar. The guard stops those cases from throwing here.
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            // The activity, the context and the support fragment manager all go to Utils, which
            // later uses them for translations, typefaces, connectivity checks and dialogs.
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        avi = v.findViewById(R.id.aviProgressIndicator);
        textViewLoading = v.findViewById(R.id.textViewLoading);
        rlBodyInfo = v.findViewById(R.id.scrollView2);

        TextView tvBodyName = v.findViewById(R.id.tvBodyName);
        TextView tvSystemName = v.findViewById(R.id.tvSystemName);
        TextView tvGroupName = v.findViewById(R.id.tvGroupName);
        TextView tvTypeName = v.findViewById(R.id.tvTypeName);
        TextView tvDta = v.findViewById(R.id.tvDta);
        TextView tvSpectralClass = v.findViewById(R.id.tvSpectralClass);
        TextView tvLuminosity = v.findViewById(R.id.tvLuminosity);
        TextView tvSurfaceTemperature = v.findViewById(R.id.tvSurfaceTemperature);
        TextView tvAge = v.findViewById(R.id.tvAge);
        TextView tvVolcanism = v.findViewById(R.id.tvVolcanism);
        TextView tvAtmosphere = v.findViewById(R.id.tvAtmosphere);
        TextView tvComposition = v.findViewById(R.id.tvComposition);
        TextView tvTerraformingState = v.findViewById(R.id.tvTerraformingState);
        TextView tvEarthMasses = v.findViewById(R.id.tvEarthMasses);
        TextView tvRadius = v.findViewById(R.id.tvRadius);
        TextView tvGravity = v.findViewById(R.id.tvGravity);
        TextView tvOrbitalPeriod = v.findViewById(R.id.tvOrbitalPeriod);
        TextView tvSemiMajorAxis = v.findViewById(R.id.tvSemiMajorAxis);
        TextView tvOrbitalEccentricity = v.findViewById(R.id.tvOrbitalEccentricity);
        TextView tvOrbitalInclination = v.findViewById(R.id.tvOrbitalInclination);
        TextView tvArgOfPeriapsis = v.findViewById(R.id.tvArgOfPeriapsis);
        TextView tvRotationalPeriod = v.findViewById(R.id.tvRotationalPeriod);
        TextView tvAxisTilt = v.findViewById(R.id.tvAxisTilt);
        TextView tvMaterials = v.findViewById(R.id.tvMaterials);

        textViewBodyName = v.findViewById(R.id.textViewBodyName);
        textViewBodyName.setText(bodyName.toUpperCase(Locale.ENGLISH));
        textViewsystem_name = v.findViewById(R.id.textViewSystemName);
        textViewgroup_name = v.findViewById(R.id.textViewGroupName);
        textViewtype_name = v.findViewById(R.id.textViewTypeName);
        textViewdistance_to_arrival = v.findViewById(R.id.textViewDta);
        textViewspectral_class = v.findViewById(R.id.textViewSpectralClass);
        textViewluminosity = v.findViewById(R.id.textViewLuminosity);
        textViewsurface_temperature = v.findViewById(R.id.textViewSurfaceTemperature);
        textViewage = v.findViewById(R.id.textViewAge);
        textViewvolcanism = v.findViewById(R.id.textViewVolcanism);
        textViewatmosphere_type_name = v.findViewById(R.id.textViewAtmosphere);
        textViewcomposition = v.findViewById(R.id.textViewComposition);
        textViewterraforming_state_name = v.findViewById(R.id.textViewTerraformingState);
        textViewearth_masses = v.findViewById(R.id.textViewEarthMasses);
        textViewradius = v.findViewById(R.id.textViewRadius);
        textViewgravity = v.findViewById(R.id.textViewGravity);
        textVieworbital_period = v.findViewById(R.id.textViewOrbitalPeriod);
        textViewsemi_major_axis = v.findViewById(R.id.textViewSemiMajorAxis);
        textVieworbital_eccentricity = v.findViewById(R.id.textViewOrbitalEccentricity);
        textVieworbital_inclination = v.findViewById(R.id.textViewOrbitalInclination);
        textViewarg_of_periapsis = v.findViewById(R.id.textViewArgOfPeriapsis);
        textViewrotational_period = v.findViewById(R.id.textViewRotationalPeriod);
        textViewaxis_tilt = v.findViewById(R.id.textViewAxisTilt);
        textViewmaterials = v.findViewById(R.id.textViewMaterials);

        llchart = v.findViewById(R.id.chart);

        swipeContainer = v.findViewById(R.id.swipeContainer);
        // Each swipe creates a fresh BackgroundTask, with its own executor, handler and result
        // code. The task's constructor dims the content and shows the indicator before the request
        // is submitted.
        swipeContainer.setOnRefreshListener(() -> {
            bodyBackgroundTask = new BackgroundTask();
            bodyBackgroundTask.backgroundTaskExecute();
        });
        // Only colours the refresh spinner. The spinner is stopped in runnableOnPostExecute
        // whatever the result.
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // When the simple-font preference is absent it counts as false, so the custom typeface is
        // the default. Every caption and value view gets the same Typeface object.
        if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            tf = utils.getTypeface();

            textViewLoading.setTypeface(tf);
            tvBodyName.setTypeface(tf);
            tvSystemName.setTypeface(tf);
            tvGroupName.setTypeface(tf);
            tvTypeName.setTypeface(tf);
            tvDta.setTypeface(tf);
            tvSpectralClass.setTypeface(tf);
            tvLuminosity.setTypeface(tf);
            tvSurfaceTemperature.setTypeface(tf);
            tvAge.setTypeface(tf);
            tvVolcanism.setTypeface(tf);
            tvAtmosphere.setTypeface(tf);
            tvComposition.setTypeface(tf);
            tvTerraformingState.setTypeface(tf);
            tvEarthMasses.setTypeface(tf);
            tvRadius.setTypeface(tf);
            tvGravity.setTypeface(tf);
            tvOrbitalPeriod.setTypeface(tf);
            tvSemiMajorAxis.setTypeface(tf);
            tvOrbitalEccentricity.setTypeface(tf);
            tvOrbitalInclination.setTypeface(tf);
            tvArgOfPeriapsis.setTypeface(tf);
            tvRotationalPeriod.setTypeface(tf);
            tvAxisTilt.setTypeface(tf);
            tvMaterials.setTypeface(tf);

            textViewBodyName.setTypeface(tf);
            textViewsystem_name.setTypeface(tf);
            textViewgroup_name.setTypeface(tf);
            textViewtype_name.setTypeface(tf);
            textViewdistance_to_arrival.setTypeface(tf);
            textViewspectral_class.setTypeface(tf);
            textViewluminosity.setTypeface(tf);
            textViewsurface_temperature.setTypeface(tf);
            textViewage.setTypeface(tf);
            textViewvolcanism.setTypeface(tf);
            textViewatmosphere_type_name.setTypeface(tf);
            textViewcomposition.setTypeface(tf);
            textViewterraforming_state_name.setTypeface(tf);
            textViewearth_masses.setTypeface(tf);
            textViewradius.setTypeface(tf);
            textViewgravity.setTypeface(tf);
            textVieworbital_period.setTypeface(tf);
            textViewsemi_major_axis.setTypeface(tf);
            textVieworbital_eccentricity.setTypeface(tf);
            textVieworbital_inclination.setTypeface(tf);
            textViewarg_of_periapsis.setTypeface(tf);
            textViewrotational_period.setTypeface(tf);
            textViewaxis_tilt.setTypeface(tf);
            textViewmaterials.setTypeface(tf);
        }

        // endCalculation is a static flag on MainActivity. When it is set, no request is made and
        // the fields are shown with whatever values they hold, which is "-" for a new instance.
        if(!MainActivity.endCalculation) {
            bodyBackgroundTask = new BackgroundTask();
            bodyBackgroundTask.backgroundTaskExecute();
        } else {
            setTextViews();
        }

        return v;
    }

    /**
     * Turns the raw string fields into display text. Each value goes through nullOrNone, unit
     * suffixes are added, some numbers are reformatted, and the pie chart is built from the
     * materials JSON. Everything that needs resources runs only while the fragment is added, so a
     * late post-execute after detaching updates just the first few cells.
     */
    @SuppressLint("SetTextI18n")
    private void setTextViews() {
        textViewBodyName.setText(bodyName.toUpperCase(Locale.ENGLISH));
        // Stays empty when the fragment is detached. It is only used inside the isAdded block
        // below, where it equals the resource text.
        String notRecordedText = "";
        if(isAdded()) {
            notRecordedText = getResources().getString(R.string.notrecorded);
        }
        // Upper-casing happens before the check, and the check ignores case, so "none" and "NONE"
        // both become the not-recorded text.
        textViewsystem_name.setText(nullOrNone(system_name.toUpperCase(Locale.ENGLISH)));
        // The group name is passed to the translator without nullOrNone, so a missing group shows
        // whatever getTranslatedBodyGroup returns for that input.
        String translatedGroupName = utils.getTranslatedBodyGroup(group_name);
        textViewgroup_name.setText(translatedGroupName);
        textViewtype_name.setText(nullOrNone(type_name.toUpperCase(Locale.ENGLISH)));

        if (isAdded()) {
            // A missing or zero distance maps to the not-recorded text. Comparing that result with
            // the resource text is how every block below tells "absent" from a real value.
            if (nullOrNone(distance_to_arrival).equals(getResources().getString(R.string.notrecorded))) {
                textViewdistance_to_arrival.setText(notRecordedText);
            } else if (distance_to_arrival.equals("-")){
                String distanceText = distance_to_arrival + getResources().getString(R.string.lsspace);
                textViewdistance_to_arrival.setText(distanceText);
            } else {
                try {
                    // Only whole numbers parse. For example "12345" becomes "12,345" with English
                    // grouping, while "123.5" throws and falls to the catch below, which shows the
                    // raw text with the suffix.
                    int distanceToArrivalInt = Integer.parseInt(distance_to_arrival);
                    String distanceText = String.format(Locale.ENGLISH, "%,d", distanceToArrivalInt) + getResources().getString(R.string.lsspace);
                    textViewdistance_to_arrival.setText(distanceText);
                } catch (Exception e) {
                    e.printStackTrace();
                    String distanceText = distance_to_arrival + getResources().getString(R.string.lsspace);
                    textViewdistance_to_arrival.setText(distanceText);
                }
            }
            if (nullOrNone(full_spectral_class).equals(getResources().getString(R.string.notrecorded))) {
                textViewspectral_class.setText(notRecordedText);
            } else {
                // Built as full class, then class, then sub-class, for example "K5 V, K,
                // sub-class: 5". It checks only full_spectral_class for absence, so the other two
                // parts can show "-" or "null" as received.
                String spectralText = full_spectral_class + ", " + spectral_class + ", sub-class: " + spectral_sub_class;
                textViewspectral_class.setText(spectralText);
            }
            if (nullOrNone(luminosity_class).equals(getResources().getString(R.string.notrecorded))) {
                textViewluminosity.setText(notRecordedText);
            } else {
                // Only luminosity_class is checked for absence, and luminosity_sub_class is
                // appended as received. Note there is no space after the colon here, unlike the
                // spectral text.
                String luminosityText = luminosity_class + ", sub-class:" + luminosity_sub_class;
                textViewluminosity.setText(luminosityText);
            }
            if (nullOrNone(surface_temperature).equals(getResources().getString(R.string.notrecorded))) {
                textViewsurface_temperature.setText(notRecordedText);
            } else {
                // Appends the kelvin suffix from resources. A value of "0" counts as not recorded
                // through nullOrNone.
                String temperatureText = surface_temperature.toUpperCase(Locale.ENGLISH) + getResources().getString(R.string.k);
                textViewsurface_temperature.setText(temperatureText);
            }
            if (nullOrNone(age).equals(getResources().getString(R.string.notrecorded))) {
                textViewage.setText(notRecordedText);
            } else {
                String ageText = age.toUpperCase(Locale.ENGLISH);
                ageText += getResources().getString(R.string.bodyage);
                textViewage.setText(ageText);
            }
            // Volcanism and atmosphere are plain names, so only the not-recorded mapping applies
            // and no unit is added.
            textViewvolcanism.setText(nullOrNone(volcanism_type_name.toUpperCase(Locale.ENGLISH)));
            textViewatmosphere_type_name.setText(nullOrNone(atmosphere_type_name.toUpperCase(Locale.ENGLISH)));

            // Returns one "name: share%" line per element, or the text "null" when the JSON is
            // missing or empty, which nullOrNone then turns into the not-recorded text.
            String solidComposition = makeStringsFromJSON(solid_composition, "solid_component_name");
            textViewcomposition.setText(nullOrNone(solidComposition.toUpperCase(Locale.ENGLISH)));
            textViewterraforming_state_name.setText(nullOrNone(terraforming_state_name.toUpperCase(Locale.ENGLISH)));

            // One formatter for earth masses and eccentricity, with four fixed decimals. For
            // example, 0.01234567 becomes "0.0123" and 1 becomes "1.0000". The decimal mark
            // follows the default locale.
            DecimalFormat df = new DecimalFormat("0.0000");
            if (nullOrNone(earth_masses).equals(getResources().getString(R.string.notrecorded))) {
                textViewearth_masses.setText(notRecordedText);
            } else {
                try {
                    String earthMassesFormatted = df.format(Double.parseDouble(earth_masses));
                    textViewearth_masses.setText(nullOrNone(earthMassesFormatted));
                } catch (NumberFormatException e) {
                    // A value that is not numeric is shown as not recorded, because nullOrNone
                    // maps the text "null" to that resource string.
                    textViewearth_masses.setText(nullOrNone("null"));
                    e.printStackTrace();
                }
            }
            if (nullOrNone(radius).equals(getResources().getString(R.string.notrecorded))) {
                textViewradius.setText(notRecordedText);
            } else {
                // Radius, gravity, periods and axis are shown as received, and only a unit suffix
                // from resources is added. Unlike earth masses, they are not reformatted.
                String radiusText = radius.toUpperCase(Locale.ENGLISH);
                radiusText += getResources().getString(R.string.kmspace);
                textViewradius.setText(radiusText);
            }
            if (nullOrNone(gravity).equals(getResources().getString(R.string.notrecorded))) {
                textViewgravity.setText(notRecordedText);
            } else {
                String gravityText = gravity.toUpperCase(Locale.ENGLISH);
                gravityText += getResources().getString(R.string.g);
                textViewgravity.setText(gravityText);
            }
            if (nullOrNone(orbital_period).equals(getResources().getString(R.string.notrecorded))) {
                textVieworbital_period.setText(notRecordedText);
            } else {
                String orbitalPeriodText = orbital_period.toUpperCase(Locale.ENGLISH);
                orbitalPeriodText += getResources().getString(R.string.d);
                textVieworbital_period.setText(orbitalPeriodText);
            }
            if (nullOrNone(semi_major_axis).equals(getResources().getString(R.string.notrecorded))) {
                textViewsemi_major_axis.setText(notRecordedText);
            } else {
                String semiMajorAxisText = semi_major_axis.toUpperCase(Locale.ENGLISH);
                semiMajorAxisText += getResources().getString(R.string.au);
                textViewsemi_major_axis.setText(semiMajorAxisText);
            }
            if (nullOrNone(orbital_eccentricity).equals(getResources().getString(R.string.notrecorded))) {
                textVieworbital_eccentricity.setText(notRecordedText);
            } else {
                try {
                    String orbitalEccentricity = df.format(Double.parseDouble(orbital_eccentricity));
                    textVieworbital_eccentricity.setText(nullOrNone(orbitalEccentricity.toUpperCase(Locale.ENGLISH)));
                } catch (NumberFormatException e) {
                    textVieworbital_eccentricity.setText(nullOrNone("null"));
                    e.printStackTrace();
                }
            }
            if (nullOrNone(orbital_inclination).equals(getResources().getString(R.string.notrecorded))) {
                textVieworbital_inclination.setText(notRecordedText);
            } else {
                String inclinationText = orbital_inclination.toUpperCase(Locale.ENGLISH);
                // Inclination, periapsis argument and axis tilt get a degree sign (U+00B0)
                // appended directly, not from a resource.
                inclinationText += "\u00B0";
                textVieworbital_inclination.setText(inclinationText);
            }
            if (nullOrNone(arg_of_periapsis).equals(getResources().getString(R.string.notrecorded))) {
                textViewarg_of_periapsis.setText(notRecordedText);
            } else {
                String periapsisText = arg_of_periapsis.toUpperCase(Locale.ENGLISH);
                periapsisText += "\u00B0";
                textViewarg_of_periapsis.setText(periapsisText);
            }
            if (nullOrNone(rotational_period).equals(getResources().getString(R.string.notrecorded))) {
                textViewrotational_period.setText(notRecordedText);
            } else {
                String rotationalPeriodText = rotational_period.toUpperCase(Locale.ENGLISH);
                rotationalPeriodText += getResources().getString(R.string.d);
                // The locked flag must be exactly "1". Any other text, including "true", leaves
                // the suffix off. The flag is not checked when the period itself is not recorded.
                if (is_rotational_period_tidally_locked.equals("1")) {
                    rotationalPeriodText += " - " + getResources().getString(R.string.tidallylocked);
                }
                textViewrotational_period.setText(rotationalPeriodText);
            }
            if (nullOrNone(axis_tilt).equals(getResources().getString(R.string.notrecorded))) {
                textViewaxis_tilt.setText(notRecordedText);
            } else {
                String axisTiltText = axis_tilt.toUpperCase(Locale.ENGLISH);
                axisTiltText += "\u00B0";
                textViewaxis_tilt.setText(axisTiltText);
            }

            // The same materials JSON is parsed three times: into display text, a list of shares
            // and a list of names. The chart pairs shares and names by index, so they line up only
            // when every element has both a share key and a name key. An element missing one key
            // is skipped in one list but not in the other.
            String materialsString = makeStringsFromJSON(materials, "material_name");
            ArrayList<Double> materialsShares = getSharesFromJSON(materials);
            ArrayList<String> materialNames = getMaterialNamesFromJSON(materials, "material_name");

            // A new chart helper is created on every render and draws into llchart with the
            // current typeface, which may be null.
            AChartEnginePieChartActivity pieChart = new AChartEnginePieChartActivity(getContext(), getActivity(), tf);
            pieChart.setupChart(materialsShares, materialNames);
            pieChart.createChart(llchart);

            // The text list is set after the chart is drawn. When there are no materials, the
            // string is "null", which shows as not recorded.
            textViewmaterials.setText(nullOrNone(materialsString.toUpperCase(Locale.ENGLISH)));
        }
    }

    /**
     * Maps the markers the server uses for missing data to the localised not-recorded text and
     * returns any other input unchanged. A real value of "0" is treated as missing too. A null
     * argument would throw, so callers pass only fields, which start as "-".
     */
    private String nullOrNone(String string) {
        if (string.equalsIgnoreCase("None") || string.equalsIgnoreCase("null") || string.equalsIgnoreCase("") || string.equalsIgnoreCase("0")) {
            try {
                string = getResources().getString(R.string.notrecorded);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                string = "not recorded";
            }
        }

        return string;
    }

    /**
     * Builds text with one line per array element in the form "translated name: share%". For
     * example, [{"material_name":"Iron","share":"20.5"}] gives "Iron: 20.5%" plus a newline, using
     * the translated name.
     */
    private String makeStringsFromJSON(String jsonArrayString, String innerKey) {
        String resultString = "";
        // Starts as an empty array so a parse failure falls through to the empty-result branch and
        // does not throw on the null check.
        JSONArray jsonResult = new JSONArray();
        try {
            jsonResult = new JSONArray(jsonArrayString);
            Log.d(LOG_TAG, jsonResult.length() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty array and JSON that cannot be parsed both return "null". An element missing a
        // key is skipped inside the loop, so a non-empty array can still give an empty string.
        if (jsonResult.length() != 0) {
            for (int i = 0; i < jsonResult.length(); i++) {
                try {
                    JSONObject jsonObject = jsonResult.getJSONObject(i);
                    String msg = "?";
                    // A share whose text is "null" is shown as "?" so the line still prints. A
                    // missing share key throws, and the whole element is skipped.
                    if (!jsonObject.getString("share").equals("null")) {
                        msg = jsonObject.getString("share");
                    }
                    String material = jsonObject.getString(innerKey);

                    // Looks the English name up in the elementnamesEnglish array and takes the
                    // entry from the localised elementnames array.
                    String translatedMaterial = utils.getTranslatedSingleText(material, R.array.elementnamesEnglish, R.array.elementnames);
                    resultString += translatedMaterial + ": " + msg + "%\n";
                    Log.d(LOG_TAG, resultString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return "null";
        }

        return resultString;
    }

    /**
     * Returns one number per element that has a share key, in array order. A "null" share and a
     * share that is not numeric both become 0.0, so the list length is set only by which elements
     * parse. Input that cannot be parsed gives an empty list.
     */
    private ArrayList<Double> getSharesFromJSON(String jsonArrayString) {
        JSONArray jsonResult = new JSONArray();
        ArrayList<Double> shares = new ArrayList<>();
        try {
            jsonResult = new JSONArray(jsonArrayString);
            Log.d(LOG_TAG, jsonResult.length() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonResult.length() != 0) {
            for (int i = 0; i < jsonResult.length(); i++) {
                try {
                    JSONObject jsonObject = jsonResult.getJSONObject(i);
                    String msg = "0";
                    if (!jsonObject.getString("share").equals("null")) {
                        msg = jsonObject.getString("share");
                        Log.d(LOG_TAG, msg + "");
                    }
                    // A nested try keeps a bad number from dropping the element, so it adds 0.0
                    // instead and keeps its slot next to the name list.
                    try {
                        double share = Double.parseDouble(msg);
                        shares.add(share);
                    } catch (NumberFormatException e) {
                        shares.add(0.0);
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return shares;
    }

    /**
     * Returns the translated names in array order, using the same lookup as makeStringsFromJSON,
     * so chart labels match the text list. Elements without innerKey are skipped.
     */
    private ArrayList<String> getMaterialNamesFromJSON(String jsonArrayString, String innerKey) {
        JSONArray jsonResult = new JSONArray();
        ArrayList<String> materialList = new ArrayList<>();
        try {
            jsonResult = new JSONArray(jsonArrayString);
            Log.d(LOG_TAG, jsonResult.length() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonResult.length() != 0) {
            for (int i = 0; i < jsonResult.length(); i++) {
                try {
                    JSONObject jsonObject = jsonResult.getJSONObject(i);
                    String material = jsonObject.getString(innerKey);

                    String translatedMaterial = utils.getTranslatedSingleText(material, R.array.elementnamesEnglish, R.array.elementnames);
                    materialList.add(translatedMaterial);
                    Log.d(LOG_TAG, material + ", " + translatedMaterial);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return materialList;
    }

    /**
     * Casts the host to AppCompatActivity, so hosting the fragment in any other activity type
     * would throw a ClassCastException here. It returns null only when the fragment is not
     * attached.
     */
    private ActionBar getActionBar() {
        return (getActivity() != null) ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    //############################################################
    //############### BACKGROUND TASK ############################
    //############################################################
    private final String listOfStations = "";
    private final String listOfBodies = "";
    private final double xx = 0.0;
    private final double yy = 0.0;
    private final double zz = 0.0;
    /**
     * Holds only the most recent task. A swipe replaces it while an earlier run may still be
     * posting its own result.
     */
    private BackgroundTask bodyBackgroundTask = null;
    /**
     * One fetch-and-render cycle. The constructor runs on the caller's thread and shows the
     * loading state. runnableDoInBackground runs on a private single-thread executor, and
     * runnableOnPostExecute is posted to the main looper to restore the UI and act on result.
     */
    private class BackgroundTask {
        private String result;
        private final ExecutorService executor;
        private final Handler handler;
        private final Runnable runnableOnPostExecute;
        private final Runnable runnableDoInBackground;

        private void backgroundTaskCancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        @SuppressLint("SetTextI18n")
        private void backgroundTaskExecute() {
            executor.execute(runnableDoInBackground);
        }

        /**
         * result starts as "Error" so any path that posts without setting a code shows the generic
         * error dialog. The UI calls below touch views directly, so the task must be built on the
         * main thread after onCreateView has bound them.
         */
        public BackgroundTask() {
            result = "Error";
            executor = Executors.newSingleThreadExecutor();
            handler = new Handler(Looper.getMainLooper());

            Log.d(LOG_TAG, "showing avi");
            // The content is dimmed to 30 percent opacity while loading, and the post-execute step
            // restores it to full opacity.
            rlBodyInfo.setAlpha(0.3f);
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            avi.setClickable(true);
            avi.setOnClickListener(v -> backgroundTaskCancel());
            avi.show();

            // Runs on the main thread. It always hides the indicator and stops the refresh spinner
            // first, so the UI leaves the loading state even when the fragment has been detached.
            runnableOnPostExecute = () -> {
                Log.d(LOG_TAG, "finishing");
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                rlBodyInfo.setAlpha(1f);
                swipeContainer.setRefreshing(false);

                // A result code that matches no case only resets the loading UI. The dialogs are
                // guarded by isAdded because getResources needs an attached fragment.
                switch (result) {
                    case "Executed": {
                        setTextViews();
                        break;
                    }
                    case "Error": {
                        if (isAdded()) {
                            utils.doDialogBuilderError(getResources().getString(R.string.errortitle), getResources().getString(R.string.errormessage), true, null);
                        }
                        break;
                    }
                    case "ErrorInternet": {
                        if (isAdded()) {
                            utils.doDialogBuilderError(getResources().getString(R.string.cannotconnecttitle), getResources().getString(R.string.cannotconnectmessage), true, null);
                        }
                        break;
                    }
                }
            };

            // Runs on the executor thread. It builds a client, requests the body by name, parses
            // the "export" object, and copies each array's value into the fragment fields. Each
            // exit path posts runnableOnPostExecute exactly once, either early with a code or at
            // the end based on success.
            runnableDoInBackground = () -> {
                String responseString = "";
                success = true;

                OkHttpClient client;
                // The disk cache from HttpUtil is attached only while an activity is available.
                // The detached case and any error creating the cache use an identical client
                // without a cache.
                try {
                    if (isAdded() && getActivity() != null) {
                        Cache cache = HttpUtil.cache(getActivity());
                        client = new OkHttpClient.Builder()
                                .cache(cache)
                                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .build();
                    } else {
                        client = new OkHttpClient.Builder()
                                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    client = new OkHttpClient.Builder()
                            .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .build();
                }
                // If the use-cache preference is absent, it counts as false, which sends noCache.
                CacheControl cacheControl;
                if(prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false)) {
                    cacheControl = new CacheControl.Builder()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                } else {
                    cacheControl = new CacheControl.Builder()
                            .noCache() // skip cache for current query
                            .maxStale(2, TimeUnit.HOURS) // accept cached responses up to two hours stale
                            .build();
                }

                // addQueryParameter percent-encodes the body name, so names with spaces or symbols
                // reach the server intact.
                HttpUrl url = HttpUrl.get(HttpUtil.serverUrl("https://data-host.example/app/queries/get-bodies-info.php"))
                        .newBuilder()
                        .addQueryParameter("bodyname", bodyName)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(cacheControl)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    // A non-2xx reply is a connectivity error only when Utils reports no working
                    // internet. Otherwise the body is still read, and the run ends as "Error"
                    // through success.
                    if (!response.isSuccessful()) {
                        if(!utils.isInternetWorking()) {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        }
                        success = false;
                    }

                    // The body is read only when present. If it is absent, responseString stays
                    // "", which fails JSON parsing below and is then reported through success.
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                    Log.d(LOG_TAG, responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Result stays "Error" unless connectivity is also down, and the connectivity
                    // dialog is shown only then.
                    if(!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    }
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // The text "-1" is taken as the server's not-found reply and skips parsing.
                if (responseString.equals("-1")) {
                    success = false;
                } else {
                    try {
                        // Expects an object with key "export" whose values are parallel arrays,
                        // one per field, all indexed the same way.
                        JSONObject json = new JSONObject(responseString);
                        JSONObject jsonData = json.getJSONObject("export");

                        // optJSONArray gives null for a missing or non-array key. The matching
                        // field then keeps its earlier value, and these locals shadow the fields,
                        // which is why the loop writes through BodyInfoWeb.this.
                        JSONArray name = jsonData.optJSONArray("name");
                        JSONArray system_name = jsonData.optJSONArray("system_name");
                        JSONArray group_name = jsonData.optJSONArray("group_name");
                        JSONArray type_name = jsonData.optJSONArray("type_name");
                        JSONArray distance_to_arrival = jsonData.optJSONArray("distance_to_arrival");
                        JSONArray full_spectral_class = jsonData.optJSONArray("full_spectral_class");
                        JSONArray spectral_class = jsonData.optJSONArray("spectral_class");
                        JSONArray spectral_sub_class = jsonData.optJSONArray("spectral_sub_class");
                        JSONArray luminosity_class = jsonData.optJSONArray("luminosity_class");
                        JSONArray luminosity_sub_class = jsonData.optJSONArray("luminosity_sub_class");
                        JSONArray surface_temperature = jsonData.optJSONArray("surface_temperature");
                        JSONArray is_main_star = jsonData.optJSONArray("is_main_star");
                        JSONArray age = jsonData.optJSONArray("age");
                        JSONArray solar_masses = jsonData.optJSONArray("solar_masses");
                        JSONArray solar_radius = jsonData.optJSONArray("solar_radius");
                        JSONArray volcanism_type_name = jsonData.optJSONArray("volcanism_type_name");
                        JSONArray atmosphere_type_name = jsonData.optJSONArray("atmosphere_type_name");
                        JSONArray terraforming_state_name = jsonData.optJSONArray("terraforming_state_name");
                        JSONArray earth_masses = jsonData.optJSONArray("earth_masses");
                        JSONArray radius = jsonData.optJSONArray("radius");
                        JSONArray gravity = jsonData.optJSONArray("gravity");
                        JSONArray surface_pressure = jsonData.optJSONArray("surface_pressure");
                        JSONArray orbital_period = jsonData.optJSONArray("orbital_period");
                        JSONArray semi_major_axis = jsonData.optJSONArray("semi_major_axis");
                        JSONArray orbital_eccentricity = jsonData.optJSONArray("orbital_eccentricity");
                        JSONArray orbital_inclination = jsonData.optJSONArray("orbital_inclination");
                        JSONArray arg_of_periapsis = jsonData.optJSONArray("arg_of_periapsis");
                        JSONArray rotational_period = jsonData.optJSONArray("rotational_period");
                        JSONArray is_rotational_period_tidally_locked = jsonData.optJSONArray("is_rotational_period_tidally_locked");
                        JSONArray axis_tilt = jsonData.optJSONArray("axis_tilt");
                        JSONArray belt_moon_masses = jsonData.optJSONArray("belt_moon_masses");
                        JSONArray rings = jsonData.optJSONArray("rings");
                        JSONArray atmosphere_composition = jsonData.optJSONArray("atmosphere_composition");
                        JSONArray solid_composition = jsonData.optJSONArray("solid_composition");
                        JSONArray materials = jsonData.optJSONArray("materials");

                        // Without a name array there is nothing to show, so the run ends as
                        // "Error" even though success is still true.
                        if (name == null || name.length() == 0) {
                            result = "Error";
                            handler.post(runnableOnPostExecute);
                            return;
                        }

                        // Every index writes over the same fields, so when several bodies come
                        // back, the fields hold the last element's values. body_name needs no
                        // qualifier because no local has that name.
                        for (int i = 0; i < name.length(); i++) {
                            body_name = name.getString(i);
                            // getString throws when an array is shorter than name. The catch below
                            // then leaves the fields already assigned and success unchanged, so
                            // the run still reports "Executed".
                            if (system_name != null) {
                                BodyInfoWeb.this.system_name = system_name.getString(i);
                            }
                            if (group_name != null) {
                                BodyInfoWeb.this.group_name = group_name.getString(i);
                            }
                            if (type_name != null) {
                                BodyInfoWeb.this.type_name = type_name.getString(i);
                            }
                            if (distance_to_arrival != null) {
                                BodyInfoWeb.this.distance_to_arrival = distance_to_arrival.getString(i);
                            }
                            if (full_spectral_class != null) {
                                BodyInfoWeb.this.full_spectral_class = full_spectral_class.getString(i);
                            }
                            if (spectral_class != null) {
                                BodyInfoWeb.this.spectral_class = spectral_class.getString(i);
                            }
                            if (spectral_sub_class != null) {
                                BodyInfoWeb.this.spectral_sub_class = spectral_sub_class.getString(i);
                            }
                            if (luminosity_class != null) {
                                BodyInfoWeb.this.luminosity_class = luminosity_class.getString(i);
                            }
                            if (luminosity_sub_class != null) {
                                BodyInfoWeb.this.luminosity_sub_class = luminosity_sub_class.getString(i);
                            }
                            if (surface_temperature != null) {
                                BodyInfoWeb.this.surface_temperature = surface_temperature.getString(i);
                            }
                            if (is_main_star != null) {
                                BodyInfoWeb.this.is_main_star = is_main_star.getString(i);
                            }
                            if (age != null) {
                                BodyInfoWeb.this.age = age.getString(i);
                            }
                            if (solar_masses != null) {
                                BodyInfoWeb.this.solar_masses = solar_masses.getString(i);
                            }
                            if (solar_radius != null) {
                                BodyInfoWeb.this.solar_radius = solar_radius.getString(i);
                            }
                            if (volcanism_type_name != null) {
                                BodyInfoWeb.this.volcanism_type_name = volcanism_type_name.getString(i);
                            }
                            if (atmosphere_type_name != null) {
                                BodyInfoWeb.this.atmosphere_type_name = atmosphere_type_name.getString(i);
                            }
                            if (terraforming_state_name != null) {
                                BodyInfoWeb.this.terraforming_state_name = terraforming_state_name.getString(i);
                            }
                            if (earth_masses != null) {
                                BodyInfoWeb.this.earth_masses = earth_masses.getString(i);
                            }
                            if (radius != null) {
                                BodyInfoWeb.this.radius = radius.getString(i);
                            }
                            if (gravity != null) {
                                BodyInfoWeb.this.gravity = gravity.getString(i);
                            }
                            if (surface_pressure != null) {
                                BodyInfoWeb.this.surface_pressure = surface_pressure.getString(i);
                            }
                            if (orbital_period != null) {
                                BodyInfoWeb.this.orbital_period = orbital_period.getString(i);
                            }
                            if (semi_major_axis != null) {
                                BodyInfoWeb.this.semi_major_axis = semi_major_axis.getString(i);
                            }
                            if (orbital_eccentricity != null) {
                                BodyInfoWeb.this.orbital_eccentricity = orbital_eccentricity.getString(i);
                            }
                            if (orbital_inclination != null) {
                                BodyInfoWeb.this.orbital_inclination = orbital_inclination.getString(i);
                            }
                            if (arg_of_periapsis != null) {
                                BodyInfoWeb.this.arg_of_periapsis = arg_of_periapsis.getString(i);
                            }
                            if (rotational_period != null) {
                                BodyInfoWeb.this.rotational_period = rotational_period.getString(i);
                            }
                            if (is_rotational_period_tidally_locked != null) {
                                BodyInfoWeb.this.is_rotational_period_tidally_locked = is_rotational_period_tidally_locked.getString(i);
                            }
                            if (axis_tilt != null) {
                                BodyInfoWeb.this.axis_tilt = axis_tilt.getString(i);
                            }
                            if (belt_moon_masses != null) {
                                BodyInfoWeb.this.belt_moon_masses = belt_moon_masses.getString(i);
                            }
                            if (rings != null) {
                                BodyInfoWeb.this.rings = rings.getString(i);
                            }
                            if (atmosphere_composition != null) {
                                BodyInfoWeb.this.atmosphere_composition = atmosphere_composition.getString(i);
                            }
                            if (solid_composition != null) {
                                BodyInfoWeb.this.solid_composition = solid_composition.getString(i);
                            }
                            if (materials != null) {
                                BodyInfoWeb.this.materials = materials.getString(i);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // success is a fragment field, reset at the start of each run of the task on the
                // same fragment instance.
                if (success)  {
                    result = "Executed";
                } else {
                    result = "Error";
                }
                // Posting to the main-looper handler moves rendering or the error dialog onto the
                // UI thread after all field writes in this run are done.
                handler.post(runnableOnPostExecute);
            };
        }
    }
    //############################################################
    //############## END OF BACKGROUND TASK ######################
    //############################################################
}
