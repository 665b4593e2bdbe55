package com.torrinix.speechsounds.utilities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds no view references; a header row needs only its root view.
 */
public final class HeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Construct the holder for a header row
     *
     * @param view root of the view for this Header
     */
    public HeaderViewHolder(View view) {
        super(view);
    }
}
