/*
 * Shows help menu rows, one per SoundItem title, and passes the whole tapped item to the
 * ClickListener. Rows are inflated from menu_item_main. The ViewHolder caches the title and
 * container views so that binding a recycled row needs no further view lookups.
 */
package com.torrinix.speechsounds.help_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.util.List;

public class HelpMenuAdapter extends RecyclerView.Adapter<HelpMenuAdapter.ViewHolder> {
    private List<SoundItem> listItems;
    private Context context;
    private final ClickListener clickListener;

    // Interface between HelpMenuAdapter and HelpMenuFragment
    interface ClickListener {
        /**
         * Hands over the complete SoundItem, not just its title, so the receiver has everything
         * the item holds.
         */
        void onItemClicked(SoundItem item);
    }

    // Constructor
    HelpMenuAdapter(List<SoundItem> listItems, Context context, ClickListener itemClickListener) {
        this.listItems = listItems;
        this.context = context;
        this.clickListener = itemClickListener;
    }

    // Set up viewholder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_main, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    // Inject data into viewholder
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each bind looks up the item for this position and sets a new tap handler. A recycled row
        // therefore always reports the item it currently shows.
        final SoundItem item = listItems.get(position);

        // Populate viewholder with data
        holder.textViewTitle.setText(item.title);
        // Response to item being pressed
        holder.relativeLayout.setOnClickListener(v -> clickListener.onItemClicked(item));
    }

    // Return number of items in recyclerview
    @Override
    public int getItemCount() {
        // The row count follows the list's current size.
        return listItems.size();
    }

    // Holds data to be put into recyclerview
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        RelativeLayout relativeLayout;
        ViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
        }
    }
}
