/*
 * Binds a list of Filter objects to RecyclerView rows inflated from filter_layout. Each row shows
 * the filter's name, and its pressed state follows Filter.isSelected(). The adapter keeps the list
 * reference it is given, so the row count and row contents always read from that same list.
 */
package com.allefen.remo.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.remo.R;
import com.allefen.remo.feature.Filter;

import java.util.List;

class FiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<Filter> filterList;

    public FiltersAdapter(Context context, List<Filter> filterList) {
        this.context = context;
        this.filterList = filterList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to its parent itself; attaching
        // it here as well would add the view twice.
        View view = layoutInflater.inflate(R.layout.filter_layout, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The adapter is typed for any ViewHolder, so the cast is guarded, although
        // onCreateViewHolder only ever creates FilterViewHolder instances.
        if (holder instanceof FilterViewHolder) {
            Filter filter = filterList.get(position);
            FilterViewHolder viewHolder = (FilterViewHolder) holder;
            viewHolder.filterName.setText(filter.getName());
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Rows are recycled, so the pressed state is set again on every bind; otherwise a
            // reused row would keep the previous filter's highlight.
            viewHolder.rootView.setPressed(filter.isSelected());
        }

    }

    @Override
    public int getItemCount() {
        // The position passed to onBindViewHolder indexes this same list, so it stays within 0 to
        // size minus 1.
        return filterList.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final TextView filterName;
        private final ImageView filterIcon;
        private final View rootView;

        public FilterViewHolder(View viewItem) {

            super(viewItem);



            rootView = viewItem;
            filterName = (TextView) viewItem.findViewById(R.id.filter_name);
            filterIcon = (ImageView) viewItem.findViewById(R.id.filter_icon);

        }
    }

}
