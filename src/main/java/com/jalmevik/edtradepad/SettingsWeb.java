/*
 * Settings screen that loads stored preferences into text fields and checkboxes, writes each edit
 * straight back to the default SharedPreferences, and offers database backup and restore through
 * the system document picker. onCreateView inflates the layout and builds the Utils helper that
 * supplies preference keys and the custom typeface. It then fills each control from prefs before
 * attaching its listener, and wires the clickable rows to the rate, about, commander-name, backup
 * and restore actions. Backup and restore start a picker with a request code, and onActivityResult
 * copies the app's database file to the chosen document or overwrites it from the chosen one.
 * setTypeface and the dialog code read the simple-font preference to choose between the custom
 * typeface and the default.
 */
package com.jalmevik.edtradepad;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.Objects;

/**
 * Fragment whose view fields are assigned in onCreateView; they stay null until then, so
 * setTypeface, the listeners and onResume all rely on onCreateView having run first.
 */
public class SettingsWeb extends Fragment {

    public static final String TAG = "Settings";
    private TextView textViewTitle;
    private TextView textViewNumberofEntries;
    private TextView textViewCreditLimit;
    private TextView textViewCargoCapacity;
    private TextView textViewMaxDFS;
    private TextView textViewRate;
    private TextView textViewAbout;
    private TextView textViewCmdrName;
    private TextView textViewIsPlanetary;
    private TextView textViewRememberNames;
    private TextView textViewUseCache;
    private TextView textViewBackup;
    private TextView textViewRestore;
    private TextView textViewUseNormalFont;
    private EditText editTextNumberEntries;
    private EditText editTextCreditLimit;
    private EditText editTextMaxDFS;
    private EditText editTextCargoCapacity;
    /**
     * Default shared preferences of the app, assigned in onCreateView and read by every listener
     * and by onResume.
     */
    private SharedPreferences prefs;
    /**
     * Helper created only when an activity is attached; every later preference key lookup and the
     * custom typeface go through it.
     */
    private Utils utils;
    /**
     * Literal key that onResume uses to reload the credit limit; the credit-limit watcher writes
     * through the key returned by utils instead.
     */
    private final String TAG_PREFSSETTINGSCREDITLIMIT = "crcreditlimit";
    private TextView textViewUseEnglish;
    private final String LOG_TAG = "SettingsWeb_Log";
    /**
     * Starts true and is set to false on the failed backup and restore paths; nothing in this
     * class sets it back to true.
     */
    private boolean backupSuccessful = true;
    private String packageName;
    /**
     * Built in onCreateView from packageNameStatic and only written to the log in
     * onActivityResult; the actual copies use the picked document URI.
     */
    private String backupDBPath;
    private String packageNameStatic;
    /**
     * Database file name joined to the app's databases directory when backing up or restoring.
     */
    private final String DBItemName = "DBItemsNotes";
    /**
     * Request codes that onActivityResult compares against to tell a backup result (12) from a
     * restore result (13).
     */
    private final static int FILE_BACKUP_REQUEST_CODE = 12;
    private final static int FILE_RESTORE_REQUEST_CODE = 13;
    /**
     * Non-cancelable loading dialog built once in onCreateView from layout_loading_dialog.
     */
    private AlertDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_web, container, false);

        //this changes the title shown in the actionbar
        setTitle(getResources().getString(R.string.settings));

        //this configures how the actionbar is displayed
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Utils needs the activity and its fragment manager; utils is used unguarded from here on,
        // so this method expects an attached activity.
        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        // Labels are kept in fields so setTypeface can restyle all of them later, not only during
        // this call.
        textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewNumberofEntries = view.findViewById(R.id.textViewNumberofEntries);
        textViewCreditLimit = view.findViewById(R.id.textViewCreditLimit);
        textViewCargoCapacity = view.findViewById(R.id.textViewCargoCapacity);
        textViewMaxDFS = view.findViewById(R.id.textViewMaxDFS);
        textViewRate = view.findViewById(R.id.textViewRate);
        textViewAbout = view.findViewById(R.id.textViewAbout);
        textViewCmdrName = view.findViewById(R.id.textViewCmdrName);
        textViewIsPlanetary = view.findViewById(R.id.textViewIsPlanetary);
        textViewRememberNames = view.findViewById(R.id.textViewRememberNames);
        textViewUseCache = view.findViewById(R.id.textViewUseCache);
        textViewBackup = view.findViewById(R.id.textViewBackup);
        textViewRestore = view.findViewById(R.id.textViewRestore);
        textViewUseNormalFont = view.findViewById(R.id.textViewUseNormalFont);


        // requireContext throws IllegalStateException when no context is attached, matching the
        // same expectation of an attached fragment.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        editTextNumberEntries = view.findViewById(R.id.editTextNumberEntries);
        // The stored int is shown as text, with 40 as the default when the key has never been
        // written.
        String numberEntries = String.valueOf(prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40));
        // Text is set before any watcher is attached, so filling the field here does not write the
        // value back to prefs.
        editTextNumberEntries.setText(numberEntries);
        editTextNumberEntries.setGravity(Gravity.CENTER);

        editTextCreditLimit = view.findViewById(R.id.editTextCreditLimit);
        String creditLimit = String.valueOf(prefs.getInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), 0));
        editTextCreditLimit.setText(creditLimit);
        editTextCreditLimit.setGravity(Gravity.CENTER);

        editTextMaxDFS = view.findViewById(R.id.editTextMaxDFS);
        String maxDFS = String.valueOf(prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000));
        editTextMaxDFS.setText(maxDFS);
        editTextMaxDFS.setGravity(Gravity.CENTER);


        // Saves on every keystroke. An empty field shows an error and keeps the last stored value,
        // a parsable number is stored as is, and text that Integer.parseInt rejects, such as
        // 99999999999 which overflows int, stores the default 40 instead.
        editTextNumberEntries.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String entries = editTextNumberEntries.getText().toString();

                if (TextUtils.isEmpty(entries)) {
                    editTextNumberEntries.setError(getResources().getString(R.string.entrieserror));
                    return;
                }
                try {
                    int entriesInt = Integer.parseInt(entries);
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), entriesInt).apply();
                } catch (NumberFormatException exception) {
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40).apply(); //set this as default
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This watcher works in afterTextChanged, once the edit is applied, while the others use
        // onTextChanged; the outcome per input has the same shape, with 0 as the fallback for
        // unparsable text.
        editTextCreditLimit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String creditLimit = editTextCreditLimit.getText().toString();

                if (TextUtils.isEmpty(creditLimit)) {
                    editTextCreditLimit.setError(getResources().getString(R.string.creditserror));
                    return;
                }

                try {
                    int creditLimitInt = Integer.parseInt(creditLimit);
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), creditLimitInt).apply();
                } catch (NumberFormatException exception) {
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), 0).apply(); //set this as default
                }

            }
        });


        // Same save-on-keystroke rule for MaxDFS with 1000 as the fallback; an empty field reuses
        // the entries error string.
        editTextMaxDFS.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String maxDFS = editTextMaxDFS.getText().toString();

                if (TextUtils.isEmpty(maxDFS)) {
                    editTextMaxDFS.setError(getResources().getString(R.string.entrieserror));
                    return;
                }

                try {
                    int maxDFSInt = Integer.parseInt(maxDFS);
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), maxDFSInt).apply();
                } catch (NumberFormatException exception) {
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000).apply(); //set this as default
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Asking PackageManager about this app's own package yields its package name, which
        // rateApp and the database path in onActivityResult both use.
        try {
            packageName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            //If it fails then fall back to the default package name
            packageName = "com.jalmevik.edtradepad";
            e.printStackTrace();
        }

        AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(requireContext());
        progressDialogBuilder.setCancelable(false);
        progressDialogBuilder.setView(R.layout.layout_loading_dialog);
        progressDialog = progressDialogBuilder.create();

        // The backup folder path is built from this fixed name rather than from packageName.
        packageNameStatic = "com.jalmevik.edtradepad";

        backupDBPath = "/Backups/" + packageNameStatic + "/backup/";

        // Each row acts as a button; the restore row asks for confirmation before any picker
        // opens.
        textViewBackup.setOnClickListener(v -> doBackup());

        textViewRestore.setOnClickListener(v -> doRestoreWarning());

        textViewRate.setOnClickListener(v -> rateApp());

        textViewAbout.setOnClickListener(v -> aboutAppAlert());

        textViewCmdrName.setOnClickListener(v -> {


            // The saved commander name, or the jameson string when none is saved, pre-fills the
            // input.
            String cmdrName = prefs.getString(utils.getTAG_PREFSSETTINGSCMDRNAME(), getResources().getString(R.string.jameson));

            final EditText editTextCommenderName = new EditText(getContext());
            editTextCommenderName.setMaxLines(1);
            editTextCommenderName.setText(cmdrName);

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(getResources().getString(R.string.commandername))
                    .setMessage(getResources().getString(R.string.entercommandername))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                        // Input is trimmed and upper-cased with the English locale, so " jameson "
                        // becomes "JAMESON" regardless of device language.
                        String commanderName = editTextCommenderName.getText().toString().trim().toUpperCase(Locale.ENGLISH);

                        // AlertDialog buttons dismiss the dialog after the click, so the toast is
                        // what the user still sees when the name is blank; nothing is saved in
                        // that case.
                        if (TextUtils.isEmpty(commanderName)) {
                            editTextCommenderName.setError(getResources().getString(R.string.commandererror));
                            Toast.makeText(getContext(), getResources().getString(R.string.commandererror), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        prefs.edit().putString(utils.getTAG_PREFSSETTINGSCMDRNAME(), commanderName).apply();

                        // The navigation drawer header is refreshed right away with the new name
                        // and the avatar drawable, when the drawer fragment is present.
                        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);

                        // Re-reads the value just written; apply() updates the in-memory
                        // preferences at once, so this returns the new name.
                        String commenderName = prefs.getString(utils.getTAG_PREFSSETTINGSCMDRNAME(), getResources().getString(R.string.jameson));

                        if (drawerFragment != null) {
                            drawerFragment.setUserData(getResources().getString(R.string.cmdr), commenderName, BitmapFactory.decodeResource(getResources(), R.drawable.avatar));
                        }

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editTextCommenderName.getWindowToken(), 0); //This removes the keyboard
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());

            AlertDialog alert = builder.create();


            // The input is placed with 50 pixels of padding on each side; the view is set on the
            // created dialog before show().
            alert.setView(editTextCommenderName, 50, 0, 50, 0);
            alert.show();
            // Custom fonts are applied only after show(), because the dialog's title and button
            // views exist only once its window is built; any lookup failure is caught and logged.
            if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                try {
                    if (alert.getWindow() != null && alert.getWindow() != null) {

                        TextView textViewAlertTitle = alert.getWindow().findViewById(R.id.alertTitle);
                        Button buttonYes = alert.getWindow().findViewById(android.R.id.button1);
                        Button buttonNo = alert.getWindow().findViewById(android.R.id.button2);

                        textViewAlertTitle.setTypeface(utils.getTypeface());
                        buttonYes.setTypeface(utils.getTypeface());
                        buttonNo.setTypeface(utils.getTypeface());
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        // Each checkbox starts from its stored boolean and writes every change back; calling
        // setChecked with the same state does not fire the listener again, so there is no loop.
        CheckBox checkBoxIsPlanetary = view.findViewById(R.id.checkBoxIsPlanetary);
        checkBoxIsPlanetary.setChecked(prefs.getBoolean(utils.getTAG_PREFSSETTINGSISPLANETARY(), false));
        checkBoxIsPlanetary.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIsPlanetary.setChecked(isChecked);
            prefs.edit().putBoolean(utils.getTAG_PREFSSETTINGSISPLANETARY(), isChecked).apply();
        });


        CheckBox checkBoxRememberNames = view.findViewById(R.id.checkBoxRememberNames);
        // Unlike the other checkboxes, remembering names defaults to on when nothing is stored.
        checkBoxRememberNames.setChecked(prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true));
        checkBoxRememberNames.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxRememberNames.setChecked(isChecked);
            prefs.edit().putBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), isChecked).apply();
        });

        CheckBox checkBoxUseCache = view.findViewById(R.id.checkBoxUseCache);
        checkBoxUseCache.setChecked(prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false));
        checkBoxUseCache.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxUseCache.setChecked(isChecked);
            prefs.edit().putBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), isChecked).apply();
        });


        //the English text option is hidden on English devices unless it is already enabled
        RelativeLayout relativeLayoutUseEnglishText = view.findViewById(R.id.rlUseEnglishText);
        View viewLine = view.findViewById(R.id.viewLine);
        // Example: device language "de" shows the row, while "en" shows it only if the option was
        // turned on earlier, so it can still be turned off.
        if (!Locale.getDefault().getLanguage().equals("en") || prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), false)) {
            relativeLayoutUseEnglishText.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);

        } else {
            relativeLayoutUseEnglishText.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }

        CheckBox checkBoxUseEnglishText = view.findViewById(R.id.checkBoxUseEnglishText);
        checkBoxUseEnglishText.setChecked(prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), false));
        checkBoxUseEnglishText.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxUseEnglishText.setChecked(isChecked);
            prefs.edit().putBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), isChecked).apply();

            // Switching sets the JVM default locale and updates this context's resource
            // configuration; the toast asks for a restart because text already on screen is not
            // reloaded.
            if (isChecked) {
                Locale appLocale = new Locale("en");
                Locale.setDefault(appLocale);
                Configuration appConfiguration = new Configuration();
                appConfiguration.setLocale(appLocale);
                requireContext().getResources().updateConfiguration(appConfiguration, requireContext().getResources().getDisplayMetrics());
            } else {

                // Turning it off goes back to the language held in
                // ApplicationSystemLanguage.sDefSystemLanguage, not to the current default, which
                // the English branch overwrote.
                String lang = ApplicationSystemLanguage.sDefSystemLanguage;
                Log.d(LOG_TAG, "lang " + lang);
                Locale appLocale = new Locale(lang);
                Locale.setDefault(appLocale);
                Configuration appConfiguration = new Configuration();
                appConfiguration.setLocale(appLocale);
                requireContext().getResources().updateConfiguration(appConfiguration, requireContext().getResources().getDisplayMetrics());


            }
            Toast.makeText(getContext(), getResources().getString(R.string.restartapp), Toast.LENGTH_SHORT).show();
        });

        editTextCargoCapacity = view.findViewById(R.id.editTextCargoCapacity);
        editTextCargoCapacity.setGravity(Gravity.CENTER);

        // 0 is shown when no cargo capacity has been saved.
        String cargoCapacity = String.valueOf(prefs.getInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0));
        editTextCargoCapacity.setText(cargoCapacity);

        // Same save rule with 0 as the fallback; the outer catch also logs anything thrown while
        // reading resources or writing prefs.
        editTextCargoCapacity.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                try {
                    String cargoCapacity = editTextCargoCapacity.getText().toString();

                    if (TextUtils.isEmpty(cargoCapacity)) {
                        editTextCargoCapacity.setError(getResources().getString(R.string.emptyfield));
                        return;
                    }

                    try {
                        int cargoCapacityInt = Integer.parseInt(cargoCapacity);
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), cargoCapacityInt).apply();
                    } catch (NumberFormatException exception) {
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0).apply(); //set this as default
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        CheckBox checkBoxUseNormalFont = view.findViewById(R.id.checkBoxUseNormalFont);
        checkBoxUseNormalFont.setChecked(prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false));
        checkBoxUseNormalFont.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxUseNormalFont.setChecked(isChecked);
            prefs.edit().putBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), isChecked).apply();
            // Re-applies fonts at once so the screen shows the new choice without being reopened.
            setTypeface();
        });

        textViewUseEnglish = view.findViewById(R.id.textViewUseEnglishText);

        // Runs after every view field above is assigned, including textViewUseEnglish just before
        // it, since setTypeface touches them all.
        setTypeface();

        return view;
    }

    /**
     * Applies the custom typeface from utils to every label and input when the simple-font
     * preference is off, and null, which restores the default typeface, when it is on.
     */
    private void setTypeface() {
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface typeface = utils.getTypeface();
            textViewTitle.setTypeface(typeface);
            textViewTitle.setTypeface(typeface);
            textViewNumberofEntries.setTypeface(typeface);
            textViewCreditLimit.setTypeface(typeface);
            textViewMaxDFS.setTypeface(typeface);
            textViewCargoCapacity.setTypeface(typeface);
            textViewRate.setTypeface(typeface);
            textViewAbout.setTypeface(typeface);
            textViewCmdrName.setTypeface(typeface);
            textViewIsPlanetary.setTypeface(typeface);
            textViewRememberNames.setTypeface(typeface);
            textViewUseCache.setTypeface(typeface);
            textViewBackup.setTypeface(typeface);
            textViewRestore.setTypeface(typeface);
            textViewUseNormalFont.setTypeface(typeface);
            editTextNumberEntries.setTypeface(typeface);
            editTextCreditLimit.setTypeface(typeface);
            editTextMaxDFS.setTypeface(typeface);
            editTextCargoCapacity.setTypeface(typeface);
            textViewUseEnglish.setTypeface(typeface);

        } else {

            textViewTitle.setTypeface(null);
            textViewTitle.setTypeface(null);
            textViewNumberofEntries.setTypeface(null);
            textViewCreditLimit.setTypeface(null);
            textViewMaxDFS.setTypeface(null);
            textViewCargoCapacity.setTypeface(null);
            textViewRate.setTypeface(null);
            textViewAbout.setTypeface(null);
            textViewCmdrName.setTypeface(null);
            textViewIsPlanetary.setTypeface(null);
            textViewRememberNames.setTypeface(null);
            textViewUseCache.setTypeface(null);
            textViewBackup.setTypeface(null);
            textViewRestore.setTypeface(null);
            textViewUseNormalFont.setTypeface(null);
            editTextNumberEntries.setTypeface(null);
            editTextCreditLimit.setTypeface(null);
            editTextMaxDFS.setTypeface(null);
            editTextCargoCapacity.setTypeface(null);
            textViewUseEnglish.setTypeface(null);
        }
    }

    /**
     * Reloads the credit limit text each time the fragment resumes; the watcher is attached by
     * then, so setText also fires afterTextChanged, which stores the parsed value under the utils
     * key.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {


        super.onResume();

        String credLim = String.valueOf(prefs.getInt(TAG_PREFSSETTINGSCREDITLIMIT, 0)); // 0 is the default
        if (editTextCreditLimit != null) {
            editTextCreditLimit.setText(credLim);
        }
    }

    /**
     * Returns the host activity's support action bar, or null when detached; the cast expects an
     * AppCompatActivity host.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null) {
            AppCompatActivity ac = (AppCompatActivity) getActivity();
            return ac.getSupportActionBar();
        }
        return null;
    }


    //Opens the app page in the Android store

    private void rateApp() {
        // The market scheme opens the store app; when no app handles it, ActivityNotFoundException
        // sends the same package id to the store's web page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    //Shows an alert dialog if you push on the about this app button
    private void aboutAppAlert() {

        // The single OK button is set as the negative button with an empty handler, so it only
        // dismisses.
        AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                .setTitle(getResources().getString(R.string.aboutapptitle))
                .setMessage(getResources().getString(R.string.aboutapp))
                .setNegativeButton(getResources().getString(R.string.ok), (dialogInterface, i) -> {
                })
                .create();

        alertDialog.show();

        // Same post-show font styling as the commander dialog; requireNonNull turns a missing
        // window into an exception that the catch logs.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            try {

                TextView textViewAlertTitle = Objects.requireNonNull(alertDialog.getWindow()).findViewById(R.id.alertTitle);
                Button buttonYes = alertDialog.getWindow().findViewById(android.R.id.button1);
                Button buttonNo = alertDialog.getWindow().findViewById(android.R.id.button2);

                textViewAlertTitle.setTypeface(utils.getTypeface());
                buttonYes.setTypeface(utils.getTypeface());
                buttonNo.setTypeface(utils.getTypeface());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }

    /**
     * Asks the system to create a new document with an SQLite MIME type and a suggested name; the
     * copy itself happens in onActivityResult once a destination is chosen.
     */
    private void doBackup() {

        try {
            // Example: an app_name of "Trade Pad Pro" and a backuptask string of "Backup" give
            // "TradePadPro", then "TradePad", then "TradePadBackup.db".
            String suggestedName = getResources().getString(R.string.app_name).replace(" ", "").replace("Pro", "") + getResources().getString(R.string.backuptask) + ".db";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/vnd.sqlite3");
            intent.putExtra(Intent.EXTRA_TITLE, suggestedName);

            if (getActivity() != null) {
                // Started from the host activity with the backup request code, which
                // onActivityResult matches to pick the backup branch.
                getActivity().startActivityForResult(intent, FILE_BACKUP_REQUEST_CODE);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            // The failure toast appears only while the fragment is added, because getResources
            // needs an attached context.
            requireActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.backupfailed), Toast.LENGTH_LONG).show();
                }
                backupSuccessful = false;
            });
        }
    }

    /**
     * The branch is chosen by request code alone and resultCode is not read; a null resultData
     * makes getData throw inside the try, which ends in the failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (requestCode == FILE_BACKUP_REQUEST_CODE) {

            try {

                Log.d(LOG_TAG, "backupDBPathOnAR: " + backupDBPath);

                // Environment.getDataDirectory is /data, so this resolves to
                // /data/data/<packageName>/databases/DBItemsNotes, the app's private database
                // file.
                File currentDB = new File(Environment.getDataDirectory(), "/data/" + packageName + "/databases/" + DBItemName);

                // The source is opened before the picked URI is checked, so a missing database
                // file throws FileNotFoundException here and goes to the catch.
                FileInputStream currentDBFileInputStream = new FileInputStream(currentDB);
                FileChannel currentDBFileChannel = currentDBFileInputStream.getChannel();

                if (getContext() != null && resultData.getData() != null) {
                    // The content resolver stream is cast to FileOutputStream to reach its
                    // channel; if the provider returns another stream type, the cast throws and
                    // the catch reports failure.
                    FileOutputStream out = (FileOutputStream) getContext().getContentResolver().openOutputStream(resultData.getData());
                    if (out != null) {
                        @SuppressWarnings("resource")
                        FileChannel outputChannel = out.getChannel();
                        // Copies the whole database in one transfer, writing from position 0 of
                        // the destination.
                        outputChannel.transferFrom(currentDBFileChannel, 0, currentDBFileChannel.size());
                        outputChannel.close();

                        out.flush();
                        out.close();
                    }

                    // The input side is closed only on this branch; the else branch and the catch
                    // leave it open.
                    currentDBFileChannel.close();
                    currentDBFileInputStream.close();

                    Log.d(LOG_TAG, "backupDBPath4: " + backupDBPath);

                    String message = getResources().getString(R.string.backuptask) + getResources().getString(R.string.successful);
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.backupfailed), Toast.LENGTH_SHORT).show();
                    }
                    backupSuccessful = false;
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                if (isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.backupfailed), Toast.LENGTH_LONG).show();
                }
                backupSuccessful = false;
            }
        }


        if (requestCode == FILE_RESTORE_REQUEST_CODE) {

            try {

                Log.d(LOG_TAG, "backupDBPathOnAR: " + backupDBPath);

                File currentDB = new File(Environment.getDataDirectory(), "/data/" + packageName + "/databases/" + DBItemName);

                // Restore needs both a context and a picked URI; without them only the failure
                // toast is shown.
                if (getContext() != null && resultData.getData() != null) {
                    FileInputStream in = (FileInputStream) getContext().getContentResolver().openInputStream(resultData.getData());

                    FileChannel inChannel = null;
                    if (in != null) {
                        inChannel = in.getChannel();
                    }

                    // Opening a FileOutputStream on the database truncates it at once, so the
                    // file's old contents are replaced by the chosen file's bytes.
                    FileOutputStream out = new FileOutputStream(currentDB);
                    @SuppressWarnings("resource")
                    FileChannel outChannel = out.getChannel();

                    if (inChannel != null) {
                        // Copies inChannel.size() bytes from the picked file into the database
                        // starting at byte 0.
                        outChannel.transferFrom(inChannel, 0, inChannel.size());
                        inChannel.close();
                    }

                    outChannel.close();

                    if (in != null) {
                        in.close();
                    }

                    out.flush();
                    out.close();

                    String message = getResources().getString(R.string.restoretask) + getResources().getString(R.string.successful);
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.restorefailed), Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                if (isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.restorefailed), Toast.LENGTH_LONG).show();
                }
                backupSuccessful = false;
            }

        }
    }


    /**
     * Confirms before restoring, because restore overwrites the current database; only Yes goes on
     * to the picker, and No just closes the dialog.
     */
    private void doRestoreWarning() {

        AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());

        // Title, message and buttons are set and the dialog is shown only while the fragment is
        // added, since the strings come from getResources.
        if (isAdded()) {
            alert.setTitle(getResources().getString(R.string.warning));
            alert.setMessage(getResources().getString(R.string.erasecurrentdata));
            alert.setNegativeButton(getResources().getString(R.string.no), (dialog, whichButton) -> {

            });
            alert.setPositiveButton(getResources().getString(R.string.yes), (dialog, whichButton) -> {

                if (isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.selectfile), Toast.LENGTH_SHORT).show();
                }
                doRestore();
            });

            alert.show();
        }

    }

    //Lets the user pick a database file to restore from
    private void doRestore() {

        try {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The primary type is vnd.sqlite3, while EXTRA_MIME_TYPES widens the picker to all
            // listed types, so files saved with a generic or other SQLite type can still be
            // chosen.
            String[] mimeTypes = {"application/x-sqlite3",
                        "application/vnd.sqlite3",
                            "application/octet-stream" ,
                            "application/x-trash"      };

            intent.setType("application/vnd.sqlite3");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, FILE_RESTORE_REQUEST_CODE);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            requireActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.restorefailed), Toast.LENGTH_LONG).show();
                }
                backupSuccessful = false;
            });
        }

    }

    /**
     * Upper-cases with the English locale so the result does not vary with device language, then
     * spans the whole string with this package's TypefaceSpan using the Eurostile font asset path.
     */
    private void setTitle(String title) {

        //make title uppercase
        title = title.toUpperCase(Locale.ENGLISH);
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getActionBar() != null) {
            getActionBar().setTitle(spannableString);
        }
    }

    //Clears the menu and resets the actionbar title
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Removes items already in the menu so none appear while settings is shown; the title is
        // reset only while the fragment is attached.
        menu.clear();

        if (isAdded()) {
            setTitle(getResources().getString(R.string.settings));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
}
