/*
 * Turns the shared list of TicketHistoryModel items into rows of the item_ticket_history layout.
 * The list is held by reference, so the owner changes it and calls notifyDataSetChanged. Each bind
 * shows issue, date and remark as given. The status is colored by its text, and the solution row
 * is hidden when it has no content.
 */
package com.belletro.app;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TicketHistoryAdapter extends RecyclerView.Adapter<TicketHistoryAdapter.ViewHolder> {

    /**
     * The same list object the activity fills; the adapter never changes it.
     */
    private List<TicketHistoryModel> historyList;

    public TicketHistoryAdapter(List<TicketHistoryModel> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, which is the list size.
        TicketHistoryModel item = historyList.get(position);

        holder.tvIssue.setText(item.getIssue());
        holder.tvDate.setText("แจ้งเมื่อ: " + item.getDate());
        holder.tvRemark.setText(item.getRemark());

        // ═══ Status Text + Color ═══
        if (item.getStatus() != null && !item.getStatus().trim().isEmpty()) {
            holder.tvStatus.setText(item.getStatus());
            holder.tvStatus.setVisibility(View.VISIBLE);

            // เปลี่ยนสีสถานะอัตโนมัติ
            if (item.getStatus().equalsIgnoreCase("Fully Complete")) {
                holder.tvStatus.setTextColor(Color.parseColor("#4CAF50")); // Green
                holder.tvStatus.setBackgroundColor(Color.parseColor("#E8F5E9"));
            } else if (item.getStatus().equalsIgnoreCase("cancel")) {
                holder.tvStatus.setTextColor(Color.parseColor("#F44336")); // Red
                holder.tvStatus.setBackgroundColor(Color.parseColor("#FFEBEE"));
            } else {
                holder.tvStatus.setTextColor(Color.parseColor("#FF9800")); // Orange
                holder.tvStatus.setBackgroundColor(Color.parseColor("#FFF3E0"));
            }
        } else {
            holder.tvStatus.setText("รอดำเนินการ");
            // The same text and background setters run in every branch, so a recycled row never
            // keeps colors from an earlier item.
            holder.tvStatus.setTextColor(Color.parseColor("#555555"));
            holder.tvStatus.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }

        // ═══ Solution Text ═══
        if (item.getSolution() != null && !item.getSolution().trim().isEmpty() && !item.getSolution().equals("-")) {
            holder.tvSolution.setText("การแก้ไข: " + item.getSolution());
            holder.tvSolution.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the row's space, so rows without a solution are shorter.
            holder.tvSolution.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Holds the five TextViews looked up once per inflated row, so binding does no findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIssue;
        TextView tvStatus;
        TextView tvDate;
        TextView tvRemark;
        TextView tvSolution;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIssue = itemView.findViewById(R.id.tvIssue);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvRemark = itemView.findViewById(R.id.tvRemark);
            tvSolution = itemView.findViewById(R.id.tvSolution);
        }
    }
}
