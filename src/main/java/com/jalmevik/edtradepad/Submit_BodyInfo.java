/*
 * Shows a single body-name field with server-backed autocomplete and hands the entered name to the
 * host activity. Typing two or more characters starts a CallServerBodies request, and
 * serverBeingCalled allows only one request at a time until updateFromServerBodies receives the
 * reply, clears the flag and refills the suggestions on the UI thread. The static
 * ignoreTextChangeOrigin flag holds back queries while restored text is in the field and is
 * cleared when the field becomes empty. A picked suggestion is saved under the originbody
 * preference. The menu's save item checks the field before goGetEm passes the trimmed text to
 * OnFragmentInteractionListener.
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
import android.text.SpannableString;
import android.text.Spanned;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class Submit_BodyInfo extends Fragment{

    public static final String TAG = "Submit_BodyInfo";
    private static final String LOG_TAG = "Submit_BodyInfo_Log";
    /**
     * Static, so it outlives this instance; while true, afterTextChanged sends no server query,
     * and it is reset to false only when the field is empty at creation or becomes empty.
     */
    public static boolean ignoreTextChangeOrigin;
    private SharedPreferences prefs;
    private CallServerBodies callServerBodies;
    /**
     * Set just before callServer and cleared in updateFromServerBodies, including the -1 case, so
     * requests never overlap.
     */
    private boolean serverBeingCalled = false;
    private AutoCompleteTextView actvOriginBody;
    /**
     * Passed to showHideSearching so the searching hint stays hidden after a pick or a restore.
     */
    private boolean hasSelectedOriginBody = false;
    private ArrayList<String> arrayListAutoCompleteOriginBody;
    private ArrayAdapter<String> autoCompleteAdapterOriginBody;
    private TextView textViewOriginBodySearching;
    private OnFragmentInteractionListener mListener;
    private Utils utils;

    /**
     * Attaches an empty arguments bundle, so no values are passed in.
     */
    public static Submit_BodyInfo newInstance() {
        Submit_BodyInfo fragment = new Submit_BodyInfo();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submit_bodyinfo, container, false);

        setTitle(getResources().getString(R.string.navviewbodyinfo));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // set up our interface to the server for getting body names
        callServerBodies = new CallServerBodies(getContext(), getActivity(), TAG);

        if (getActivity() != null) {
            // Utils takes the activity's fragment manager, so it is only built while attached.
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        TextView tvTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewOriginBody = view.findViewById(R.id.textViewOriginBody);


        textViewOriginBodySearching = view.findViewById(R.id.textViewOriginBodySearching);
        // Hidden until showHideSearching decides otherwise.
        textViewOriginBodySearching.setVisibility(View.GONE);

        hasSelectedOriginBody = false;

        // get our prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        ImageButton imageButtonClear = view.findViewById(R.id.imageButtonClear);
        imageButtonClear.setOnClickListener(v -> {
            // Clearing fires the text watcher, which resets the selection flag and both suggestion
            // lists.
            actvOriginBody.setText(null);
            actvOriginBody.requestFocus();
        });



        // create our ArrayList and Adapter for the autocomplete to show body names as the user types
        arrayListAutoCompleteOriginBody = new ArrayList<>();

        autoCompleteAdapterOriginBody = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginBody);
        autoCompleteAdapterOriginBody.setNotifyOnChange(true);
        autoCompleteAdapterOriginBody.setDropDownViewResource(R.layout.spinner_item_dropdown);

        actvOriginBody = view.findViewById(R.id.actvOriginBody);
        actvOriginBody.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AutoCompleteTextView applies a threshold of 1 for values of 0 or less, so the dropdown
        // filters from the first character, while server queries still wait for two.
        actvOriginBody.setThreshold(0);
        actvOriginBody.setAdapter(autoCompleteAdapterOriginBody);


        // set the text in our actv from a saved sharedpref if the setting is on, OR we came here from a Back button press
        if(MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(),true)) {
            // The watcher is not attached yet, so this setText fires nothing; the flag instead
            // keeps later edits of the restored name from querying the server until the field is
            // cleared.
            ignoreTextChangeOrigin = true;
            // A missing preference gives null, which leaves the field empty, and the check below
            // catches that case.
            actvOriginBody.setText(prefs.getString("originbody", null));
            hasSelectedOriginBody = true;
        }
        // nothing was restored, so let text changes query the server again
        if(TextUtils.isEmpty(actvOriginBody.getText())){
            ignoreTextChangeOrigin = false;
        }


        // ATTACH TEXTCHANGE LISTENER
        actvOriginBody.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the whole field, not the changed range: only an empty field resets the
                // ignore flag, the selection flag and both suggestion lists.
                if(TextUtils.isEmpty(actvOriginBody.getText())){
                    ignoreTextChangeOrigin = false;
                    autoCompleteAdapterOriginBody.clear();
                    arrayListAutoCompleteOriginBody.clear();
                    hasSelectedOriginBody = false;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // If this fragment is no longer attached to the activity then we cannot perform this task
                if(isAdded() && getContext() != null) {
                    // Runs on every change using the current hasSelectedOriginBody, while the hint
                    // itself only updates 300 ms later.
                    showHideSearching(actvOriginBody, textViewOriginBodySearching, arrayListAutoCompleteOriginBody, hasSelectedOriginBody);

                    // Example: typing S and then O sends one query, for SO, because S alone is
                    // under two characters; letters typed before updateFromServerBodies runs are
                    // not sent.
                    if (!ignoreTextChangeOrigin && actvOriginBody.getText().toString().length() >= 2) {
                        if (!serverBeingCalled) {
                            serverBeingCalled = true;
                            callServerBodies.callServer(actvOriginBody.getText().toString(), false);
                        }
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {}
        });

        // A pick marks the field as selected so the searching hint hides, and stores the name so
        // that a later visit can restore it.
        actvOriginBody.setOnItemClickListener((parent, view1, position, id) -> {
           hasSelectedOriginBody = true;
                if (isAdded() && getContext() != null) {
                    showHideSearching(actvOriginBody, textViewOriginBodySearching, arrayListAutoCompleteOriginBody, hasSelectedOriginBody);
                }
            // getItem reads the adapter's filtered list, so position matches the row the user saw.
            prefs.edit().putString("originbody", autoCompleteAdapterOriginBody.getItem(position)).apply();
                if (isAdded()) {
                    actvOriginBody.dismissDropDown();
                }
        });


        // Read once when the view is built, so a change to the setting shows the next time the
        // view is created.
        boolean userSimpleFont = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
        if(!userSimpleFont){
            Typeface tf = utils.getTypeface();
            tvTitle.setTypeface(tf);
            textViewOriginBody.setTypeface(tf);
            actvOriginBody.setTypeface(tf);
        }


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        try {
            // The host activity must implement OnFragmentInteractionListener; if it does not,
            // attaching fails with a ClassCastException that names the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }


    /**
     * Expects a JSON object whose export object holds a body_names array; the string -1 skips
     * parsing, and a parse failure is only printed, but serverBeingCalled is cleared in every case
     * so that typing can start the next request.
     */
    void updateFromServerBodies(final String result) {
        JSONObject jO = null;

        if(!result.equals("-1")) {
            try {
                jO = new JSONObject(result);
                jO = jO.getJSONObject("export");
                final JSONObject finalJO = jO;

                // Only the outer parse runs on the calling thread, and the adapter behind the
                // dropdown is changed on the UI thread.
                requireActivity().runOnUiThread(() -> {
                    JSONArray jArr;
                    try {
                        jArr = finalJO.getJSONArray("body_names");
                        autoCompleteAdapterOriginBody.clear();
                        arrayListAutoCompleteOriginBody.clear();
                        for (int i = 0; i < jArr.length(); i++) {
                            // Upper-cased with Locale.ENGLISH, so "Sol A" becomes "SOL A", and
                            // showHideSearching's exact-match test compares against these
                            // upper-case entries.
                            autoCompleteAdapterOriginBody.add(jArr.get(i).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginBody.add(jArr.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Re-filters with the current text so the dropdown shows the new names
                        // without waiting for another keystroke.
                        autoCompleteAdapterOriginBody.getFilter().filter(actvOriginBody.getText());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Runs on the calling thread right after posting, so the flag can be cleared before the UI
        // update above has run.
        serverBeingCalled = false;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteractionBodyInfoSubmit(String originBody);
    }

    private ActionBar getActionBar(){
        // Returns null when detached; the cast expects the host to be an AppCompatActivity.
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void goGetEm(){

        utils.hideKeyboard(getView());
        // Trimmed after the keyboard is hidden, so "  SOL A " is submitted as "SOL A".
        String originBody = actvOriginBody.getText().toString().trim();

        mListener.onFragmentInteractionBodyInfoSubmit(originBody);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With remember-names off (it defaults to on), leaving the screen clears the field, and
        // the watcher then resets the flags and suggestions.
        if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(),true)){
            actvOriginBody.setText(null);
        }
    }

    private void setTitle(String title){
        // Upper-cases with Locale.ENGLISH and spans the whole title, from 0 to its length, with
        // the font asset; no title is set while there is no action bar.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Removes items already in the menu so that only menu_go's items show for this fragment,
        // and applies the title again.
        menu.clear();
        setTitle(getResources().getString(R.string.navviewbodyinfo));
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the save item whether or not the field was empty, so the tap counts as
        // handled either way; other items return false so others can handle them.
        if (item.getItemId() == R.id.save_item) {
            utils.hideKeyboard(getView());
            if (TextUtils.isEmpty(actvOriginBody.getText())) {
                utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldsbody), false, null);
            }
            else {
                goGetEm();
            }
            return true;
        }
        return false;
    }


    /**
     * Sets the searching hint 300 ms after a change, reading the field text, popup state and list
     * at that moment but using hasSelected as passed in; the hint is hidden when the field is
     * empty, the popup is showing or a name was selected, and shown otherwise.
     */
    private void showHideSearching(final AutoCompleteTextView actv, final TextView tv, final ArrayList<String> arrayList, final boolean hasSelected){
        // Each call posts its own delayed check, so quick typing queues one check per change.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");
                if(TextUtils.isEmpty(actv.getText())) {
                    try {
                        // getActivity is null once detached, which skips the text update.
                        if (getActivity() != null) {
                            tv.setText(getActivity().getString(R.string.searching));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                }
                else {
                    if(actv.isPopupShowing()){
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE ispopupshowing");
                    }
                    else if(hasSelected){
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE hasselected = true");
                    }
                    else{
                        tv.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                    }
                    // Example: with "SOL A" in the list and the field reading "SOL" or "sol a",
                    // the length is over 1 and no entry matches exactly, so the no-matches text is
                    // used, while "SOL A" itself gets the plain searching text.
                    if(arrayList.size() > 0 && actv.getText().length() > 1 && !arrayList.contains(actv.getText().toString())){
                        try {
                            if (getActivity() != null) {
                                tv.setText(getActivity().getString(R.string.searchingnomatches));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        try {
                            if (getActivity() != null) {
                                tv.setText(getActivity().getString(R.string.searching));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteOriginBody.size());
                Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterOriginBody.getCount());
            }
        }, 300);
    }
}
