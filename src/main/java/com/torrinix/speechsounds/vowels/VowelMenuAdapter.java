/*
 * Binds parsed sound entries to cards in a RecyclerView, showing each entry's sound or its symbol
 * according to the current format, with part of the title highlighted through HTML. Touch and
 * click listeners change card colors and forward clicks to the ClickListener given at
 * construction. On tablets the clicked card stays highlighted and its holder is kept in lastHolder
 * until another card is clicked or that holder is rebound. While the shared unlocked flag is
 * false, rows outside the trial are dimmed.
 */
package com.torrinix.speechsounds.vowels;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class VowelMenuAdapter extends RecyclerView.Adapter<VowelMenuAdapter.ViewHolder> {

    /**
     * Receives the entry of a clicked card; the fragment implements it to gate access and open the
     * sound.
     */
    interface ClickListener {
        void onItemClicked(SoundItem soundItem);
    }

    public List<SoundItem> listItems;
    private Context context;
    private String symbolFormat;
    private String deviceType;
    private final ClickListener clickListener;
    /**
     * Holder of the card currently shown as selected; set only on tablets and null when nothing is
     * selected.
     */
    private ViewHolder lastHolder;

    VowelMenuAdapter(List<SoundItem> listItems, Context ctx, String format, String device, ClickListener clickListener) {
        this.listItems = listItems;
        context = ctx;
        symbolFormat = format;
        deviceType = device;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item_vowel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final SoundItem listItem = listItems.get(position);
        // a recycled card drops the selection of the sound it showed before
        if (holder == lastHolder) {
            holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources().getColor(R.color.colorPanel));
            lastHolder = null;
        }
        int start = listItem.highlightStart;
        int len = listItem.highlightLength;
        // Masking with 0x00ffffff drops the alpha byte, so only the RGB part of the theme color
        // goes into the HTML color string.
        String hexColor = "#" + Integer.toHexString(ContextCompat.getColor(this.context, R.color.colorPrimaryDark) & 0x00ffffff);
        String highlightedText = Utilities.highlightText(listItem.title, start, len, hexColor);
        holder.textViewTitle.setText(Html.fromHtml(highlightedText));
        // Any format other than "Standard" shows the symbol, so the fragment's "Symbol" value
        // takes the else branch.
        if (symbolFormat.equals("Standard")) {
            holder.soundTitle.setText(listItem.sound);
        }
        else {
            holder.soundTitle.setText(listItem.symbol);
        }

        // When unlocked, every row shows at full opacity without the trial mark; otherwise trial
        // rows are marked and the rest are dimmed to 40%.
        if (!Utilities.unlocked) {
            if (listItem.availableInTrial) {
                holder.relativeLayout.setAlpha((float) 1.0);
                holder.trialHighlight.setVisibility(View.VISIBLE);
            } else {
                holder.relativeLayout.setAlpha((float) 0.4);
                holder.trialHighlight.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            holder.relativeLayout.setAlpha((float) 1.0);
            holder.trialHighlight.setVisibility(View.INVISIBLE);
        }

        // Gives press feedback; returning false leaves the event unconsumed, so the click listener
        // below still fires.
        holder.relativeLayout.setOnTouchListener((view, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources().getColor(R.color.colorSelection));
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                // On phones the press color is cleared when the finger lifts, because no selection
                // is kept there.
                if (deviceType.equals("phone")) {
                    holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources().getColor(R.color.colorPanel));
                }
            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch, such as the start of a scroll, restores the panel color
                // unless this card is the kept selection.
                if(holder != lastHolder) {
                    holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources().getColor(R.color.colorPanel));
                }
            }
            return false;
        });

        holder.relativeLayout.setOnClickListener(view -> {
            // Clicking the card that is already selected does nothing, so the listener is not
            // called twice for the same sound.
            if(lastHolder == holder)
            {
                return;
            }
            if(lastHolder != null) {
                lastHolder.cardView.setCardBackgroundColor(MyApp.getContext().getResources().getColor(R.color.colorPanel));
            }
            // Only tablets keep the clicked card highlighted and remember it; on phones lastHolder
            // stays null.
            if(deviceType.equals("tablet"))
            {
                holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources().getColor(R.color.colorSelection));
                lastHolder = holder;
            }
            clickListener.onItemClicked(listItem);
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Only stores the format; existing rows show it once they are rebound, which the fragment
     * triggers for each item.
     */
    public void switchSymbolFormat(String format)
    {
        symbolFormat = format;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout relativeLayout;
        TextView soundTitle;
        TextView textViewTitle;
        CardView cardView;
        RelativeLayout trialHighlight;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            soundTitle = itemView.findViewById(R.id.letterTitle);
            trialHighlight = itemView.findViewById(R.id.trialHighlight);
        }
    }
}
