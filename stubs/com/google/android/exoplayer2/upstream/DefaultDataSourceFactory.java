// Stand-in for ExoPlayer (not served from any registry here): only what the app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;

/**
 * Opens the app's asset:/// URIs, e.g. asset:///video/a%20b.mp4 opens the asset video/a b.mp4.
 */
public final class DefaultDataSourceFactory {
    private final Context context;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
    }

    public AssetFileDescriptor open(Uri uri) throws IOException {
        return context.getAssets().openFd(uri.getPath().substring(1));
    }
}
