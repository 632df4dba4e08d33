/*
 * Lets the user pick an origin star system by name, with suggestions fetched from a server, and
 * hands the chosen name to the host activity. Once three or more characters are typed, the text
 * watcher asks CallServerSystems for matches. The reply comes back through
 * updateFromServerSystems, which refills the suggestion adapter on the UI thread. Three flags link
 * the watcher, the server callback and the delayed "searching" label: ignoreTextChangeOrigin,
 * serverBeingCalled and hasSelectedOriginSystem. The picked name is stored in default shared
 * preferences and put back on create and resume when names are remembered; onPause empties the
 * field when they are not.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement OnFragmentInteractionListener, because onAttach throws a
 * ClassCastException otherwise.
 */
public class Submit_SystemInfo extends Fragment {

    private OnFragmentInteractionListener mListener;
    private static final String LOG_TAG = "Submit_SystemInfo_Log";
    private AutoCompleteTextView actvOriginSystem;
    private ArrayList<String> arrayListAutoCompleteOriginSystems;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;
    private CallServerSystems callServerSystems;
    /**
     * Static, so every instance shares it. It is set true before the field is filled from
     * preferences, and the watcher sets it back to false only when the field becomes empty, so no
     * searches start until then.
     */
    public static boolean ignoreTextChangeOrigin;
    private Utils utils;
    private TextView textViewOriginSystemSearching;
    /**
     * Allows only one lookup at a time. It is cleared when a reply arrives or when the field is
     * emptied.
     */
    private boolean serverBeingCalled = false;
    /**
     * True after a dropdown pick or a restore from preferences, and it keeps the searching label
     * hidden.
     */
    private boolean hasSelectedOriginSystem = false;
    private SharedPreferences prefs;
    public static final String TAG = "Submit_SystemInfo";
    // Required empty public constructor
    public Submit_SystemInfo() {
    }
    /**
     * The bundle is left empty, and nothing in this class reads arguments.
     */
    public static Submit_SystemInfo newInstance() {
        Submit_SystemInfo fragment = new Submit_SystemInfo();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_systeminfo, container, false);
        setTitle(getResources().getString(R.string.navviewsysteminfo));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        callServerSystems = new CallServerSystems(getContext(), getActivity(), Submit_SystemInfo.TAG);
        if (getActivity() != null)
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        // UI elements
        TextView textViewTitle = rootView.findViewById(R.id.textViewTitle);
        TextView textViewOriginSystem = rootView.findViewById(R.id.textViewOriginSystem);
        textViewOriginSystemSearching = rootView.findViewById(R.id.textViewOriginSystemSearching);
        ImageButton imageButtonClear = rootView.findViewById(R.id.imageButtonClear);
        textViewOriginSystemSearching.setVisibility(View.GONE);
        hasSelectedOriginSystem = false;
        // prefs must be set here because the restore below and onResume and onPause all read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        imageButtonClear.setOnClickListener(view -> {
            actvOriginSystem.setText(null);
            actvOriginSystem.requestFocus();
        });

        arrayListAutoCompleteOriginSystems = new ArrayList<String>();
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);

        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);

        actvOriginSystem = rootView.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The widget treats a threshold below 1 as 1, so filtering can start from the first
        // character.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // Remember names/current locations from prefs
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString(utils.getTAG_ORIGINSYSTEM(), null));
            hasSelectedOriginSystem = true;
        }
        // With no stored name, setText(null) leaves the field empty, and clearing the flag here
        // lets the first typing start a search.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
        }

        // Watches the AutoCompleteTextViews for text changes
        actvOriginSystem.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field is the one place that resets all three flags and drops old
                // suggestions. Resetting serverBeingCalled also means an unanswered request no
                // longer blocks new searches.
                if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                    ignoreTextChangeOrigin = false;
                    serverBeingCalled = false;
                    autoCompleteAdapterOriginSystem.clear();
                    arrayListAutoCompleteOriginSystems.clear();
                    hasSelectedOriginSystem = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Submit_SystemInfo.this.isAdded() && getContext() != null) {
                    // Called on every edit. The label update itself runs 300 ms later on the main
                    // looper.
                    showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                    // A search starts only when restored text is not being ignored, at least 3
                    // characters are typed, and no call is already in flight. serverBeingCalled
                    // goes back to false when the answer comes or the field is emptied.
                    if (!ignoreTextChangeOrigin && actvOriginSystem.getText().toString().length() >= 3 && !serverBeingCalled) {
                        serverBeingCalled = true;
                        callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                    }
                }
            }
        });

        // i is the position in the adapter's current, possibly filtered, items, so getItem(i)
        // returns the suggestion the user tapped. That value is saved as the origin system.
        actvOriginSystem.setOnItemClickListener((adapterView, view, i, l) -> {
            hasSelectedOriginSystem = true;
            if (Submit_SystemInfo.this.isAdded() && getContext() != null) {
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }
            try {
                prefs.edit().putString(utils.getTAG_ORIGINSYSTEM(), autoCompleteAdapterOriginSystem.getItem(i)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Submit_SystemInfo.this.isAdded()) {
                actvOriginSystem.dismissDropDown();
            }
        });


        // Use the custom font unless 'simple font' is chosen in preferences
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface mTypeface = utils.getTypeface();

            // Set fonts
            textViewTitle.setTypeface(mTypeface);
            textViewOriginSystem.setTypeface(mTypeface);
            actvOriginSystem.setTypeface(mTypeface);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reapplies the stored system on resume when names are remembered. The ignore flag
            // keeps this setText from starting a search in the text watcher.
            if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
                // onResume runs after onCreateView, so on first display the field is restored a
                // second time, now with the watcher attached. If the stored name is null, the
                // field ends up empty and onTextChanged clears the ignore flag again.
                ignoreTextChangeOrigin = true;
                actvOriginSystem.setText(prefs.getString(utils.getTAG_ORIGINSYSTEM(), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
        try {
            // Keeps the host as the receiver for the submit callback. onDetach sets it back to
            // null.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Clears serverBeingCalled first, so a reply that fails to parse still allows the next search.
     * A response of "-1" only changes the label text to no matches. Otherwise the expected shape
     * is {"export": {"system_names": [...]}}.
     */
    public void updateFromServerSystems(String response, boolean callFromGo) {
        serverBeingCalled = false;
        if (!response.equals("-1")) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                final JSONObject finalJsonObject = jsonObject.getJSONObject("export");

                // The adapter and views are changed only inside this UI-thread runnable, since the
                // reply may arrive on another thread.
                requireActivity().runOnUiThread(() -> {
                    JSONArray jArray;
                    try {
                        jArray = finalJsonObject.getJSONArray("system_names");
                        autoCompleteAdapterOriginSystem.clear();
                        arrayListAutoCompleteOriginSystems.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            // Locale.ENGLISH keeps the upper-casing the same whatever the device
                            // locale, for example an "i" never becomes a dotted capital.
                            autoCompleteAdapterOriginSystem.add(jArray.get(i).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginSystems.add(jArray.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Filtering again on the current text makes the new items show in the
                        // dropdown without waiting for another keystroke.
                        autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                });

            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            requireActivity().runOnUiThread(() -> textViewOriginSystemSearching.setText(getResources().getString(R.string.searchingnomatches)));
        }
    }

    private ActionBar getActionBar() {
        // Returns null when detached. The cast requires the host to be an AppCompatActivity.
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void goGetEm() {
        utils.hideKeyboard(getView());
        // Trims the text, so "  SOL " is passed on as "SOL".
        String originSystem = actvOriginSystem.getText().toString().trim();
        mListener.onFragmentInteractionSystemInfoSubmit(originSystem);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field here fires the watcher, which resets the flags and the suggestion
        // list.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
        }
    }

    private void setTitle(String title) {
        // Upper-cases the title and spans the Eurostile asset font over its full length. The title
        // is set only when an action bar exists.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps only the items from menu_go. The title is applied again each time
        // the menu is built.
        menu.clear();
        setTitle(getResources().getString(R.string.navviewsysteminfo));
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.save_item) {
                utils.hideKeyboard(getView());
                // An empty field shows an error dialog instead of submitting, and the item is
                // reported as handled either way.
                if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                    utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldssystem), false, null);
                } else {
                    goGetEm();
                }
                return true;
            }
        // Items other than save_item are returned as unhandled.
        return false;
    }

    /**
     * hasSelected is captured when the call is made, but the text, popup state and list are read
     * when the runnable runs 300 ms later. The label hides when the field is empty, the popup is
     * open or a name is selected, and is visible otherwise.
     */
    private void showHideSearching(final AutoCompleteTextView actv, final TextView tv, final ArrayList<String> acArrayList, final boolean hasSelected) {
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");
                if (TextUtils.isEmpty(actv.getText())) {
                    try {
                        if (getActivity() != null) {
                            tv.setText(getActivity().getString(R.string.searching));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                } else {

                    if (actv.isPopupShowing()) {
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");

                    } else if (hasSelected) {
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");

                    } else {
                        tv.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                    }

                    // "No matches" text needs a non-empty list, more than two characters and no
                    // exact match. Example: the list holds "SOL" and "SOLX" is typed, so the text
                    // is no matches; typing "SOL" gives searching. The check is case-sensitive,
                    // and stored names are upper-case.
                    if (acArrayList.size() > 0 && actv.getText().length() > 2 && !acArrayList.contains(actv.getText().toString())) {
                        try {
                            if (getActivity() != null) {
                                tv.setText(getActivity().getString(R.string.searchingnomatches));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (getActivity() != null) {
                                tv.setText(getActivity().getString(R.string.searching));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Both log lines label two different counts with the same text: the first is the
                // backing list size, the second the adapter's filtered count.
                Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteOriginSystems.size());
                Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterOriginSystem.getCount());
            }
        }, 300);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the trimmed text of the field, and it is called only when that text is not
         * empty.
         */
        void onFragmentInteractionSystemInfoSubmit(String passedOriginSystem);
    }
}
