/*
 * Holds the list behind the message RecyclerView. refreshData replaces the list, addData merges
 * into it by id, and both redraw everything. msgRead updates a single row in place. The click and
 * height listeners given to the constructor are passed to each holder it creates.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.recyclerview.viewholder.*;

import java.util.ArrayList;

/**
 * Message rows, or NoPurchaseHolder's row (type 1); none before the first data, so that the first
 * layout keeps a restored rvLastPosition.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<Message> messages = new ArrayList<>();
    private boolean loaded;
    private final MessageHolder.OnMsgClickListener msgClickListener;
    private final NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;

    public MessageAdapter(Activity activity, boolean screenIsLand, MessageHolder.OnMsgClickListener msgClickListener,
                          NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener) {
        this.msgClickListener = msgClickListener;
        this.noPurchaseHeightListener = noPurchaseHeightListener;
    }

    public void refreshData(ArrayList<Message> list) {
        messages.clear();
        addData(list);
    }

    /** A message already shown is replaced. */
    public void addData(ArrayList<Message> list) {
        for (Message msg : list) {
            // A message already shown moves to the end: shown [1,2,3] plus [2,4] gives [1,3,2,4].
            messages.removeIf(shown -> shown.id == msg.id);
        }
        messages.addAll(list);
        // Set even for an empty list, so an empty first load shows the placeholder row.
        loaded = true;
        notifyDataSetChanged();
    }

    public void msgRead(int position) {
        // Changes only the adapter's copy; position must be a message row, because on the
        // placeholder row get() throws.
        messages.get(position).readStatus = 0;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // Not loaded gives 0; loaded but empty gives 1 (the placeholder); 3 messages give 3.
        return !loaded ? 0 : messages.isEmpty() ? 1 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.isEmpty() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new NoPurchaseHolder(parent.getContext(), noPurchaseHeightListener);
        }
        return new MessageHolder(parent.getContext(), msgClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder has nothing to bind.
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bind(messages.get(position));
        }
    }
}
