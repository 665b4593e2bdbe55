/*
 * Shows a sound's description by inflating a layout, then reading an HTML fragment named by the
 * "html" argument from the descriptions asset folder, prefixing a fixed style block, and rendering
 * the result in a transparent WebView.
 */
package com.torrinix.speechsounds.details;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;

/*
Fragment - description of sound, shown as HTML loaded from the app's assets
 */

public class DescriptionFragment extends Fragment {
    /*** Fragment lifecycle ***/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Expects arguments carrying an "html" file name, set before the fragment is shown.
        String fileName = getArguments().getString("html");
        loadContent(fileName, view);
    }

    private void loadContent(String fileName, View rootView) {
        // Styling applies to every description; the touch-callout and user-select rules block text
        // selection.
        String headStyle = "<style type='text/css'>body,td,th {font-size:18px; font-family:Futura-Medium; color:#555555; -webkit-touch-callout:none; -webkit-user-select:none;} ul {padding-left:1.2em;}\u200b</style>";
        String body = Utilities.loadAssetTextAsString(MyApp.getContext(), "descriptions/" + fileName);
        String html = headStyle + body;
        WebView wv = rootView.findViewById(R.id.webView);
        // Transparent so the layout's background shows behind the text.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
}
