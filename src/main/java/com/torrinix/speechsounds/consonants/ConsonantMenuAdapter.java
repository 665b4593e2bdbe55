/*
 * Binds SoundItem records to grid cards. Each card shows the sound and the title with part of it
 * coloured. A card is dimmed or trial-marked depending on Utilities.unlocked and the item's
 * availableInTrial flag. Taps go to the ClickListener. On tablets the adapter also paints the
 * tapped card as selected and remembers its holder in lastHolder, so the next tap or a rebind of
 * that holder can clear it.
 */
package com.torrinix.speechsounds.consonants;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.util.List;

/**
 * One grid cell per consonant: the sound and its highlighted example; locked items are dimmed.
 */
public class ConsonantMenuAdapter extends RecyclerView.Adapter<ConsonantMenuAdapter.ViewHolder> {

    interface ClickListener {
        void onItemClicked(SoundItem soundItem);
    }

    private final List<SoundItem> listItems;
    private final String deviceType;
    private final ClickListener clickListener;
    /**
     * Holder of the card currently painted as selected on a tablet, or null. It is shared across
     * binds because holders are recycled.
     */
    private ViewHolder lastHolder;

    ConsonantMenuAdapter(List<SoundItem> listItems, String device, ClickListener clickListener) {
        this.listItems = listItems;
        deviceType = device;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item_consonant, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final SoundItem listItem = listItems.get(position);
        // a recycled card drops the selection of the sound it showed before
        if (holder == lastHolder) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getContext(), R.color.colorPanel));
            lastHolder = null;
        }
        // The mask drops the alpha byte so only RGB reaches the HTML. For example, 0xFF3F51B5
        // becomes "#3f51b5".
        String hexColor = "#" + Integer.toHexString(ContextCompat.getColor(MyApp.getContext(), R.color.colorPrimaryDark) & 0x00ffffff);
        holder.textViewTitle.setText(Html.fromHtml(Utilities.highlightText(listItem.title,
                listItem.highlightStart, listItem.highlightLength, hexColor)));
        holder.soundTitle.setText(listItem.sound);

        // Items count as locked only while the app is not unlocked and the item is not in the
        // trial. Locked items stay tappable; the fragment decides what a tap does.
        boolean locked = !Utilities.unlocked && !listItem.availableInTrial;
        holder.relativeLayout.setAlpha(locked ? 0.4f : 1.0f);
        // INVISIBLE rather than GONE keeps the card's layout the same whether the trial mark shows
        // or not.
        holder.trialHighlight.setVisibility(!Utilities.unlocked && listItem.availableInTrial ? View.VISIBLE : View.INVISIBLE);

        // The listener is replaced on every bind and captures this position's item and holder.
        holder.relativeLayout.setOnClickListener(view -> {
            // on a tablet the chosen cell stays marked while its details show
            if (deviceType.equals("tablet")) {
                if (lastHolder != null) {
                    // Clears the previously selected card before marking the new one, so at most
                    // one card looks selected.
                    lastHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getContext(), R.color.colorPanel));
                }
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getContext(), R.color.colorSelection));
                lastHolder = holder;
            }
            clickListener.onItemClicked(listItem);
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        RelativeLayout relativeLayout;
        RelativeLayout trialHighlight;
        TextView soundTitle;
        TextView textViewTitle;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            trialHighlight = itemView.findViewById(R.id.trialHighlight);
            soundTitle = itemView.findViewById(R.id.letterTitle);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
        }
    }
}
