/*
 * Shows the diagnosis entries revealed so far, one row each: the step's title and a mark for its
 * status (0 running, 1 passed, 2 failed, 3 not yet run).
 */
package com.garsavel.pushservice;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ZDListAdapter extends RecyclerView.Adapter<ZDListAdapter.ViewHolder> {
    /**
     * STATUS_TEXT and STATUS_COLOR are both indexed by the item's status, so the status must lie
     * in 0..3. Any other value throws ArrayIndexOutOfBoundsException in onBindViewHolder.
     */
    private static final String[] STATUS_TEXT = {"检测中", "正常", "异常", "待检测"};
    private static final int[] STATUS_COLOR = {Color.BLUE, 0xFF2E7D32, Color.RED, Color.GRAY};
    private final Context context;
    /**
     * The row layout inflated for every row. It must contain zd_item_title and zd_item_status,
     * which ViewHolder looks up.
     */
    private final int layoutId;
    private List<ZDItemEntity> data;

    public ZDListAdapter(Context context, List<ZDItemEntity> data, int layoutId) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
    }

    /**
     * Keeps the caller's list reference and redraws all rows. Changes made to that list later
     * appear only after another notify.
     */
    public void setData(List<ZDItemEntity> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ZDItemEntity item = data.get(position);
        holder.title.setText(item.getZdTitle());
        holder.status.setText(STATUS_TEXT[item.getStatus()]);
        holder.status.setTextColor(STATUS_COLOR[item.getStatus()]);
    }

    @Override
    public int getItemCount() {
        // data must not be null here or in onBindViewHolder.
        return data.size();
    }

    /**
     * Finds both TextViews once per row view, so binding does not search the view tree each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.zd_item_title);
            status = itemView.findViewById(R.id.zd_item_status);
        }
    }
}
