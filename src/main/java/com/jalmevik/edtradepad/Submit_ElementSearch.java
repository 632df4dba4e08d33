/*
 * A fragment that collects an origin system name and an element name, each with autocomplete, and
 * passes both to the host activity when the menu's go item is tapped. Typing in the system field
 * sends a query through CallServerSystems. The answer arrives in updateFromServerSystems, which
 * refills that dropdown on the UI thread. The element field takes its suggestions from string
 * array resources and switches to the English list once Latin letters appear. Both choices are
 * saved to shared preferences and restored in onCreateView, and a delayed check shows or hides a
 * "searching" hint beside each field.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal"})
public class Submit_ElementSearch extends Fragment{

    // Passed to CallServerSystems when it is built in onCreateView.
    public static final String TAG = "Submit_ElementSearch";
    private OnFragmentInteractionListener mListener;
    // serverBeingCalled allows at most one pending system query at a time. changedLanguageAdapters
    // records that the element suggestions were switched to the English list. The two hasSelected
    // flags tell showHideSearching to keep the hint hidden.
    private boolean serverBeingCalled = false, changedLanguageAdapters = false, hasSelectedOriginSystem = false,
            hasSelectedElement=false;

    private CallServerSystems callServerSystems;

    private Utils utils;

    private static final String LOG_TAG = "Submit_ElementSearch_Log";
    private SharedPreferences prefs;
    private TextView textViewOriginSystemSearching, textViewElementSearching;
    // Set when the origin field is restored from preferences, so the restored text does not start
    // server queries. It is only cleared when the field becomes empty. Being static and public, it
    // is shared by every instance and can be changed by other classes.
    public static boolean ignoreTextChangeOrigin = false;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;

    // Holds the system names from the last server answer. showHideSearching uses it to decide
    // whether the typed text matches nothing.
    ArrayList<String> arrayListAutoCompleteOriginSystems;
    private ArrayList<String> arrayListAutoCompleteElements;
    private AutoCompleteTextView actvOriginSystem, actvElementType;

    public Submit_ElementSearch() {
        // Required empty public constructor
    }

    // The arguments bundle is created empty, so the fragment needs no inputs from its caller.
    public static Submit_ElementSearch newInstance() {
        Submit_ElementSearch fragment = new Submit_ElementSearch();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_elementsearch, container, false);
        setTitle(getResources().getString(R.string.elementsearch));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);

        }
        callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);

        if (getActivity() != null) utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        textViewOriginSystemSearching = rootView.findViewById(R.id.textViewOriginSystemSearching);
        textViewOriginSystemSearching.setVisibility(View.INVISIBLE);
        textViewElementSearching = rootView.findViewById(R.id.textViewElementSearching);
        textViewElementSearching.setVisibility(View.INVISIBLE);
        hasSelectedOriginSystem = false;
        hasSelectedElement = false;
        TextView textViewTitle = rootView.findViewById(R.id.textViewTitle),
                textViewOriginSystem = rootView.findViewById(R.id.textViewOriginSystem),
                textViewElementType = rootView.findViewById(R.id.textViewElementType),
                textViewOrigin = rootView.findViewById(R.id.textViewOrigin),
                textViewElementRequired = rootView.findViewById(R.id.textViewElementRequired);


        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Element suggestions start from the localized element names resource. The watcher below
        // may swap in the English list.
        arrayListAutoCompleteElements = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.elementnames)));
        ArrayAdapter<String> autoCompleteAdapterElementType = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteElements);
        autoCompleteAdapterElementType.setNotifyOnChange(true);
        autoCompleteAdapterElementType.setDropDownViewResource(R.layout.spinner_item_dropdown);

        ImageButton imageButtonClear = rootView.findViewById(R.id.imageButtonClear);
        // Emptying the field fires the origin watcher, which clears the suggestions, the
        // pending-call flag and the ignore flag.
        imageButtonClear.setOnClickListener(v -> {
            actvOriginSystem.setText(null);
            actvOriginSystem.requestFocus();
        });
        ImageButton imageButtonClearElement = rootView.findViewById(R.id.imageButtonClearElement);
        // Resets the language switch so the next Latin letter typed can load the English list
        // again.
        imageButtonClearElement.setOnClickListener(v -> {
            actvElementType.setText(null);
            changedLanguageAdapters = false;
            actvElementType.requestFocus();
        });

        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);

        actvOriginSystem = rootView.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so the dropdown can open from
        // the first character once server names are present.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // Restores the last chosen system if back was pressed or name remembering is on, which is
        // the default. The watcher is attached only after this setText, so the restore never runs
        // the watcher.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeOrigin=true;
            String originSystem = prefs.getString("originsystem", null);
            actvOriginSystem.setText(originSystem);
            hasSelectedOriginSystem = true;
        }
        // An empty or missing saved value clears the ignore flag, so typing queries the server
        // straight away.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
        }

        actvOriginSystem.addTextChangedListener(new TextWatcher() {

            // Runs whenever the field is emptied, whether by typing, the clear button or onPause.
            // It returns the origin field to its initial state.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //if textbox text is empty, reset arraylists etc
                if (TextUtils.isEmpty(actvOriginSystem.getText())){
                    ignoreTextChangeOrigin=false;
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
                // Text callbacks can fire while the fragment is detaching, and the code below
                // needs a context and resources.
                if (isAdded() && getContext() != null) {
                    showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                    // Only queries the server once the field holds at least two characters, and
                    // never while a previous call is pending or while the text was restored from
                    // prefs; serverBeingCalled is reset when the answer comes or the field is
                    // emptied.
                    if (!ignoreTextChangeOrigin && (actvOriginSystem.getText().toString().length() >= 2) && !serverBeingCalled) {
                        serverBeingCalled = true;
                        callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                    }
                }
            }
        });
        // Choosing a dropdown entry marks the field as selected, which hides the hint. The chosen
        // name is saved under "originsystem" for the next restore.
        actvOriginSystem.setOnItemClickListener((parent, view, position, id) -> {
            hasSelectedOriginSystem = true;
            if (isAdded() && getContext() != null){
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }
            try {
                prefs.edit().putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isAdded()) actvOriginSystem.dismissDropDown();
        });


        actvElementType = rootView.findViewById(R.id.actvElementType);
        actvElementType.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Element suggestions are local, so the dropdown opens only after two characters.
        actvElementType.setThreshold(2);
        actvElementType.setAdapter(autoCompleteAdapterElementType);
        // Restores the element the same way as the system. No ignore flag is needed because typing
        // here makes no server call.
        if (MainActivity.backPressed
                || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            String elementType = prefs.getString("submitelementtype", null);
            actvElementType.setText(elementType);
            hasSelectedElement = true;
        }

        // The choice is saved under "submitelementtype". The keyboard is then hidden, because the
        // element is the last field to fill.
        actvElementType.setOnItemClickListener((parent, view, position, id) -> {
            hasSelectedElement = true;
            if (isAdded() && getContext() != null) showHideSearching(actvElementType, textViewElementSearching, arrayListAutoCompleteElements, hasSelectedElement);
            try {
                prefs.edit().putString("submitelementtype", autoCompleteAdapterElementType.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            utils.hideKeyboard(getView());
        });

        actvElementType.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //if textbox text is empty, reset arraylists etc
                if (TextUtils.isEmpty(actvElementType.getText())){
                    arrayListAutoCompleteElements.clear();
                    hasSelectedElement = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isAdded() && getContext() != null){
                    showHideSearching(actvElementType, textViewElementSearching, arrayListAutoCompleteElements, hasSelectedElement);
                    // When emptied, the localized names are reloaded and the language flag is
                    // reset, so a later Latin entry can switch lists again.
                    if (TextUtils.isEmpty(actvElementType.getText())){
                        changedLanguageAdapters = false;
                        autoCompleteAdapterElementType.clear();
                        arrayListAutoCompleteElements = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.elementnames)));
                        autoCompleteAdapterElementType.addAll(arrayListAutoCompleteElements);
                        autoCompleteAdapterElementType.notifyDataSetChanged();
                    }else if (!changedLanguageAdapters && actvElementType.getText().toString().matches(".*[a-zA-Z].*")){
                        // Latin letters typed: switch suggestions to the English element names
                        autoCompleteAdapterElementType.clear();
                        arrayListAutoCompleteElements = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.elementnamesEnglish)));
                        autoCompleteAdapterElementType.addAll(arrayListAutoCompleteElements);
                        autoCompleteAdapterElementType.notifyDataSetChanged();
                        changedLanguageAdapters = true;
                    }
                }

            }
        });

        // The custom typeface is applied to all labels and inputs unless the simple font setting
        // is on, which is off by default.
        if (!(prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false))){
            Typeface typeface = utils.getTypeface();
            textViewTitle.setTypeface(typeface);
            textViewOriginSystem.setTypeface(typeface);
            textViewElementType.setTypeface(typeface);
            textViewOrigin.setTypeface(typeface);
            textViewElementRequired.setTypeface(typeface);
            actvOriginSystem.setTypeface(typeface);
            actvElementType.setTypeface(typeface);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without this, onCreateOptionsMenu is never called and the go item never appears.
        setHasOptionsMenu(true);

        try {
            // The host activity must implement the listener. Otherwise attaching fails at once
            // with a descriptive ClassCastException.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Receives the raw server reply for a system query. The pending flag is cleared first, so the
    // next keystroke can query again even when the reply is the "-1" marker or fails to parse. The
    // list is read from export.system_names.
    void updateFromServerSystems(String data, boolean manualSearch){
        serverBeingCalled = false;
        if (data.equals("-1")) return;
        try {
            JSONObject exportJSONObject = new JSONObject(data).getJSONObject("export");
            // Adapter and view changes must happen on the main thread.
            requireActivity().runOnUiThread(() -> {
                JSONArray origSysArray;
                try {
                    origSysArray = exportJSONObject.getJSONArray("system_names");
                    autoCompleteAdapterOriginSystem.clear();
                    arrayListAutoCompleteOriginSystems.clear();
                    for (int s = 0; s < origSysArray.length(); s++) {
                        // Upper-casing with Locale.ENGLISH keeps names the same on every device
                        // locale. For example, under a Turkish locale, "i" would otherwise become
                        // a dotted capital.
                        autoCompleteAdapterOriginSystem.add(origSysArray.get(s).toString().toUpperCase(Locale.ENGLISH));
                        arrayListAutoCompleteOriginSystems.add(origSysArray.get(s).toString().toUpperCase(Locale.ENGLISH));

                    }
                    // Re-filters against the text as it is now, since the user may have typed more
                    // while the request was running.
                    autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            });


        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Implemented by the host activity to receive the trimmed system and element names from
    // goGetEm.
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionSubmit_ElementSearch(String systemName, String elementType);
    }

    // Returns null when detached. Otherwise it assumes the host is an AppCompatActivity.
    private ActionBar getActionBar(){
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When remembering is off, the fields are cleared on leaving. The watchers then reset the
        // suggestion lists and flags.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
            actvElementType.setText(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    // Only called once both fields are non-empty. Text made only of spaces still passes that check
    // and arrives here as an empty string after trimming.
    private void goGetEm() {
        utils.hideKeyboard(getView());

        String systemName = actvOriginSystem.getText().toString().trim(),
                elementType = actvElementType.getText().toString().trim();
        mListener.onFragmentInteractionSubmit_ElementSearch(systemName, elementType);
    }

    private void setTitle(String title){
        // The title is upper-cased and drawn in the Eurostile font from the app's assets.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Update the action bar title with the TypefaceSpan instance
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items added by the activity or other fragments from appearing
        // beside the go item. The title is set again here because the menu is rebuilt when this
        // fragment returns.
        menu.clear();
        if (isAdded()) setTitle(getResources().getString(R.string.elementsearch));
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both fields must be filled before submitting. Otherwise an error dialog lists the
        // missing fields.
        if (id == R.id.save_item) {
            utils.hideKeyboard(getView());
            if (!TextUtils.isEmpty(actvOriginSystem.getText()) && !TextUtils.isEmpty(actvElementType.getText())) goGetEm();
            else utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldselements), false, null);
            return true;
        }

        // Returning false passes any other item on to the activity.
        return false;
    }
    // Runs 300 ms later on the main looper, after the dropdown has had time to filter and open.
    // The text and popup state are read when the check runs, but hasSelectedAuto is the value at
    // call time. The hint is hidden when the field is empty, the popup is open or an entry was
    // selected, and shown otherwise.
    private void showHideSearching(final AutoCompleteTextView actv, final TextView textView, final ArrayList<String> arrayList, final boolean hasSelectedAuto) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");
                if (TextUtils.isEmpty(actv.getText())){
                    try {
                        if (getActivity() != null) textView.setText(getActivity().getString(R.string.searching));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    textView.setVisibility(View.INVISIBLE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                }else {
                    if (actv.isPopupShowing()) {
                        textView.setVisibility(View.INVISIBLE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    }else if (hasSelectedAuto){
                        textView.setVisibility(View.INVISIBLE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    }else {
                        textView.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                    }

                    // Shows "no matches" when suggestions exist, at least two characters are typed
                    // and the text is not exactly one of the suggestions. For example, with
                    // suggestions ["SOL"], "SOLX" gives no matches, but "SOL" gives searching. The
                    // comparison is case-sensitive.
                    if (arrayList.size() > 0 && actv.getText().length() > 1 && !arrayList.contains(actv.getText().toString())){
                        try {
                            if (getActivity() != null) textView.setText(getActivity().getString(R.string.searchingnomatches));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            if (getActivity() != null) textView.setText(getActivity().getString(R.string.searching));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Debug logging of both suggestion counts after each check.
                Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteElements.size());
                Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterOriginSystem.getCount());

            }
        }, 300);
    }

}
