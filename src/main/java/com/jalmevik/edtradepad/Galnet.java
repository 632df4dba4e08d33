/*
 * Shows a news web page in a WebView with a loading indicator that hides once the page finishes.
 * onCreateView sets the action bar title and picks the URL from the English-only preference and
 * the device language. It then starts loading and wires a reload button to a fixed English
 * address. The options menu hook removes existing menu items and resets the title each time the
 * menu is built.
 */
package com.jalmevik.edtradepad;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.Locale;

public class Galnet extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private WebView webView1;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading;
    public static final String TAG = "Galnet";

    public Galnet() {}

    /**
     * Stores the two strings as fragment arguments.
     */
    public static Galnet newInstance(String param1, String param2) {
        Galnet fragment = new Galnet();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View rootView = inflater.inflate(R.layout.fragment_galnet, container, false);
        // The title is set here and again in onCreateOptionsMenu, which replaces it whenever the
        // menu is rebuilt.
        setTitle(getResources().getString(R.string.galnetnews));

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // The reload panel starts hidden; its button hides it again when reloading.
        final LinearLayout llReloadWebView = rootView.findViewById(R.id.llReloadWebView);
        llReloadWebView.setVisibility(View.GONE);

        final Utils utils = new Utils(getContext());

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);

        webView1 = rootView.findViewById(R.id.webView);
        webView1.getSettings().setJavaScriptEnabled(true);
        webView1.setWebViewClient(new WebViewClient());
        webView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView1.setBackgroundColor(Color.TRANSPARENT);
        webView1.setVisibility(View.VISIBLE);

        webView1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        // enable navigation links
        webView1.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
            }
        });

        // The indicator is shown before loadUrl so it covers the whole load; onPageFinished hides
        // it.
        avi.setVisibility(View.VISIBLE);
        textViewLoading.setVisibility(View.VISIBLE);
        avi.show();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean useEnglish = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), false);

        // The English preference wins. Otherwise only a German device language (language code
        // "de", e.g. from a de_DE locale) switches to the German path, and every other language
        // gets the English page.
        String urlToLoad;
        if (useEnglish) {
            urlToLoad = "https://community.elitedangerous.com/galnet";
        } else {
            if (Locale.getDefault().getLanguage().equals("de")) {
                urlToLoad = "https://community.elitedangerous.com/de";
            } else {
                urlToLoad = "https://community.elitedangerous.com/galnet";
            }
        }

        String urlStr = Uri.parse(urlToLoad).toString();
        webView1.loadUrl(urlStr);

        Button buttonReloadWebview = rootView.findViewById(R.id.buttonReloadWebview);
        // Reload shows the web view and indicator again and loads a fixed English address over
        // plain http, whatever URL was chosen above.
        buttonReloadWebview.setOnClickListener(v -> {
            webView1.setVisibility(View.VISIBLE);
            llReloadWebView.setVisibility(View.GONE);
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            avi.show();
            String urlGalnetEN = "http://www.elitedangerous.com/en/galnet";
            String urlStr1 = Uri.parse(urlGalnetEN).toString();
            webView1.loadUrl(urlStr1);
        });

        // The preference defaults to false, so the custom typeface is used for the loading text
        // unless the simple font was chosen.
        boolean useSimpleFont = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
        if (!useSimpleFont) {
            Typeface typeface = utils.getTypeface();
            textViewLoading.setTypeface(typeface);
        }




        return rootView;

    }

    private ActionBar getActionBar() {

        if (getActivity() != null) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        } else {
            return null;
        }

    }

    /**
     * Upper-cases with an English locale so case mapping ignores the device language, then spans
     * the whole string with the custom font before setting it on the action bar, if one exists.
     */
    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(this.getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Removes menu items added before this call; nothing new is inflated, so this screen only
        // resets its title.
        menu.clear();
        setTitle(getResources().getString(R.string.galnetnews));
        super.onCreateOptionsMenu(menu, inflater);
    }

}
