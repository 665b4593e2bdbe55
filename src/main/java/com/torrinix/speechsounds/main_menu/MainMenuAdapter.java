/*
 * Shows each SoundItem title as a tappable card in a RecyclerView and reports the tapped title to
 * the ClickListener passed in. onCreateViewHolder inflates a row, and its ViewHolder looks up the
 * card, title and touch area once. onBindViewHolder then fills in the title and attaches listeners
 * to that row. The touch listener tints the card while it is pressed and returns false, so the
 * same gesture still reaches the click listener that forwards the title.
 */
package com.torrinix.speechsounds.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.util.List;

public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference, so the item count and binding follow that list as it
     * stands.
     */
    private List<SoundItem> listItems;
    private final ClickListener clickListener;
    private Context context;

    /* Interface for handling taps on cards to navigate */
    interface ClickListener {
        /**
         * Receives the item's title rather than its position, so the receiver must tell items
         * apart by their title text.
         */
        void onItemClicked(String title);
    }

    /* Constructor */
    MainMenuAdapter(List<SoundItem> listItems, Context context, ClickListener onClickListener) {
        this.listItems = listItems;
        this.context = context;
        this.clickListener = onClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_main, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Rows are recycled, so each bind replaces the row's touch and click listeners with ones that
     * capture the current item; keeping older listeners would report an earlier item's title.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Get item at position
        final SoundItem soundItem = listItems.get(position);
        // Assign title text view content
        holder.textViewTitle.setText(soundItem.title);

        // Handle touch events
        holder.relativeLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources()
                        .getColor(R.color.colorSelection));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources()
                        .getColor(R.color.colorPanel));
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Cancel arrives when the gesture is taken away, for example when the list starts
                // scrolling; without this reset the card would stay tinted.
                holder.cardView.setCardBackgroundColor(MyApp.getContext().getResources()
                        .getColor(R.color.colorPanel));
            }

            // Return false so the click listener still receives the tap
            return false;
        });

        // Handle clicks
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Call onItemClicked of the calling Fragment when the card is clicked
                clickListener.onItemClicked(soundItem.title);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /* Helper class for holding views */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView textViewTitle;
        RelativeLayout relativeLayout;
        /**
         * Finds the three child views once per inflated row, so every later bind reuses them
         * without searching again.
         */
        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
        }
    }

}
