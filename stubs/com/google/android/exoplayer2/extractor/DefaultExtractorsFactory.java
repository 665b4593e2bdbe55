// Stand-in for ExoPlayer (not served from any registry here): only what the app calls.
package com.google.android.exoplayer2.extractor;

/**
 * Chooses the container format's reader; in this stand-in MediaPlayer reads every format itself.
 */
public final class DefaultExtractorsFactory {
}
