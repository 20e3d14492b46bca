// Stand-in for StickyHeaders (org.zakariya.stickyheaders), which no registry serves: a
// RecyclerView adapter over sections, each an optional header followed by its items, mapped to
// adapter positions. Headers scroll with the list (no sticky layout manager); no footers.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {
    private static final int TYPE_HEADER = -1;

    /** Per adapter position: {section, item index or -1 for the header}. */
    private List<int[]> positions;

    public int getNumberOfSections() { return 0; }

    public int getNumberOfItemsInSection(int sectionIndex) { return 0; }

    public boolean doesSectionHaveHeader(int sectionIndex) { return false; }

    /** Footers are not supported by this stand-in; a section reporting one shows none. */
    public boolean doesSectionHaveFooter(int sectionIndex) { return false; }

    /** The user type of an item (0 or more), handed to onCreate/onBindItemViewHolder. */
    public int getSectionItemUserType(int sectionIndex, int itemIndex) { return 0; }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) { return null; }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) { return null; }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {}

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {}

    /** Rebuilds the position map from the section counts and redraws the list. */
    public void notifyAllSectionsDataSetChanged() {
        positions = null;
        notifyDataSetChanged();
    }

    private List<int[]> positions() {
        if (positions == null) {
            positions = new ArrayList<>();
            for (int s = 0; s < getNumberOfSections(); s++) {
                if (doesSectionHaveHeader(s)) positions.add(new int[] {s, -1});
                for (int i = 0; i < getNumberOfItemsInSection(s); i++) positions.add(new int[] {s, i});
            }
        }
        return positions;
    }

    @Override
    public int getItemCount() { return positions().size(); }

    @Override
    public int getItemViewType(int position) {
        int[] at = positions().get(position);
        return at[1] < 0 ? TYPE_HEADER : getSectionItemUserType(at[0], at[1]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent, 0) : onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int[] at = positions().get(position);
        if (at[1] < 0) onBindHeaderViewHolder((HeaderViewHolder) holder, at[0], 0);
        else onBindItemViewHolder((ItemViewHolder) holder, at[0], at[1], holder.getItemViewType());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) { super(itemView); }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) { super(itemView); }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) { super(itemView); }
    }
}
