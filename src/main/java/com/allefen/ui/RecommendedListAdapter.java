/*
 * Feeds a vertical list of ribbon rows from a list of program groups. onCreateViewHolder inflates
 * a row and gives its inner list a horizontal layout manager. onBindViewHolder sets the row's
 * title and hands that group's airings to a fresh TileAdapter. TileAdapter is an inner, non-static
 * class, so it inflates tiles with the outer adapter's context. The groups list is kept by
 * reference, so its size and order drive getItemCount and every position lookup.
 */
package com.allefen.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.content.model.ReminderType;

import java.util.List;

/**
 * The recommendations list: one ribbon row per group, a horizontal list of program tiles. Rows of
 * live airings are view type 3, rows of on-demand programs view type 4. Each tile carries its
 * airing (tile_listing), its reminder state (reminder_view_tag) and a reminder badge.
 */
public class RecommendedListAdapter extends RecyclerView.Adapter<RecommendedListAdapter.RibbonViewHolder> {

    public static final int TYPE_LIVE_RIBBON = 3;
    public static final int TYPE_ON_DEMAND_RIBBON = 4;

    /** A ribbon row: its title and its horizontal list of tiles. */
    public static class RibbonViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final RecyclerView ribbonList;

        RibbonViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.ribbon_title);
            ribbonList = row.findViewById(R.id.ribbon_list);
        }
    }

    private final Context context;
    private final List<ProgramGroup> groups;

    public RecommendedListAdapter(Context context, List<ProgramGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getItemViewType(int position) {
        List<ProgramAiring> airings = groups.get(position).getProgramAirings();
        // Only the first airing is checked, so a group that mixes scheduled and unscheduled
        // airings takes its type from whichever one comes first. The isEmpty test runs first, so
        // get(0) is never called on an empty group, and an empty group becomes type 4.
        return !airings.isEmpty() && airings.get(0).getSchedule() != null ? TYPE_LIVE_RIBBON : TYPE_ON_DEMAND_RIBBON;
    }

    @Override
    public RibbonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same ribbon_row layout and viewType is not read here, so the
        // two types differ only in being recycled from separate pools.
        RibbonViewHolder holder = new RibbonViewHolder(LayoutInflater.from(context).inflate(R.layout.ribbon_row, parent, false));
        // The layout manager is set once, when the holder is created, because a RecyclerView
        // cannot lay out children without one; binding only swaps the adapter.
        holder.ribbonList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RibbonViewHolder holder, int position) {
        ProgramGroup group = groups.get(position);
        holder.title.setText(group.getTitle());
        // A new TileAdapter is built on every bind, so a recycled row drops the tiles of the group
        // it showed before.
        holder.ribbonList.setAdapter(new TileAdapter(group.getProgramAirings()));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    private class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ProgramAiring> airings;

        TileAdapter(List<ProgramAiring> airings) {
            this.airings = airings;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed; it
            // adds no fields, and binding finds the tile's views through itemView.
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.ribbon_tile, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProgramAiring airing = airings.get(position);
            View tile = holder.itemView;
            ((TextView) tile.findViewById(R.id.tile_title)).setText(airing.getProgram().getTitle());
            tile.setTag(R.id.tile_listing, airing);
            // Every bind resets the reminder tag to NO_REMINDER and hides the badge, so a recycled
            // tile never keeps the reminder state of the airing it held before.
            tile.setTag(R.id.reminder_view_tag, ReminderType.NO_REMINDER);
            tile.findViewById(R.id.reminder_badge).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return airings.size();
        }
    }
}
