/*
 * Shows one help page by loading an HTML asset into a WebView. The "fileName" argument names a
 * file under the assets descriptions folder.
 */
package com.torrinix.speechsounds.help_menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.torrinix.speechsounds.R;

public class HelpDetailsFragment extends Fragment {
    // Requires empty public constructor
    public HelpDetailsFragment() {
    }

    // Inflate view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments with "fileName" must be supplied, otherwise getArguments() is null and this
        // throws.
        String fileUrl = getArguments().getString("fileName");
        View v = inflater.inflate(R.layout.fragment_help_details, container, false);
        loadContent(v, fileUrl);

        return v;
    }

    // Load content from html file associated with this fragment
    private void loadContent(View v, String fileUrl) {
        String webUrl = "file:///android_asset/descriptions/" + fileUrl;
        WebView webView = v.findViewById(R.id.webView);
        webView.loadUrl(webUrl);
    }
}
