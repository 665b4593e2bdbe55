/*
 * Shows a list of WordItem entries in a RecyclerView with one span of each title colored and hands
 * row taps to a listener. onCreateViewHolder inflates a row and caches its title, container and
 * speaker views, and onBindViewHolder builds HTML from the item's highlight offsets and attaches a
 * tap handler. The tap handler passes the item's plain title and the row's speaker image to the
 * ClickListener. The adapter keeps the list reference it was given.
 */
package com.torrinix.speechsounds.details;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.data_objects.WordItem;

import java.util.List;

public class DetailsMenuAdapter extends RecyclerView.Adapter<DetailsMenuAdapter.ViewHolder> {
    private List<WordItem> listItems;
    private Context context;
    private final ClickListener clickListener;

    // Interface between DetailsMenuAdapter and WordListFragment/SentenceListFragment
    interface ClickListener {
        /**
         * Receives the item's bare title, without its punctuation mark, which the listeners use as
         * the audio asset name, plus the tapped row's speaker icon so it can be tinted during
         * playback.
         */
        void onItemClicked(String soundFile, ImageView speakerImage);
    }

    // Constructor
    public DetailsMenuAdapter(List<WordItem> listItems, Context context, ClickListener itemClickListener) {
        this.listItems = listItems;
        this.context = context;
        this.clickListener = itemClickListener;
    }

    // Set up viewholder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item_details, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    // Inject data into viewholder
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final WordItem item = listItems.get(position);

        // Populate viewholder with data
        String title = item.title;
        // highlightStart and highlightStart + highlightLength must lie within the title, or
        // substring throws StringIndexOutOfBoundsException. For example, title "cat" with start 0
        // and length 1 gives prefix "", highlighted "c" and postfix "at".
        String prefix = title.substring(0, item.highlightStart);
        String highlighted = title.substring(item.highlightStart, item.highlightStart + item.highlightLength);
        String consonant = "<font color=#6A976F>" + highlighted + "</font>";
        String postfix = title.substring(item.highlightStart + item.highlightLength);
        // The punctuation mark goes after the postfix, outside the colored span, so "cat" with "?"
        // becomes the colored "c" followed by "at?".
        String formattedItemTitle = prefix + consonant + postfix + item.punctuationMark;
        // Html.fromHtml turns the font tag into a colored span, so the TextView shows styled text
        // rather than the raw tags.
        holder.textViewTitle.setText(Html.fromHtml(formattedItemTitle));

        // Response to list item being pressed
        holder.linearLayout.setOnClickListener(v -> clickListener.onItemClicked(item.title, holder.speakerImage));
    }

    // Return number of items in recyclerview
    @Override
    public int getItemCount() {
        // The row count follows the list's current size.
        return listItems.size();
    }

    // Holds data to be put into recyclerview
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewTitle;
        public LinearLayout linearLayout;
        public ImageView speakerImage;
        public ViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            linearLayout = itemView.findViewById(R.id.linearLayout);
            speakerImage = itemView.findViewById(R.id.speakerImage);
        }
    }
}
