/*
 * Placeholder row showing no_message. Its height is read from the listener once, when the holder
 * is created, so a later height change applies only to holders built after it.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravano.vvportal.R;

public class NoPurchaseHolder extends RecyclerView.ViewHolder {

    public interface NoPurchaseHeightListener {
        int getNoPurchaseHeight();
    }

    public NoPurchaseHolder(Context context, NoPurchaseHeightListener listener) {
        super(new TextView(context));
        ((TextView) itemView).setText(R.string.no_message);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, listener.getNoPurchaseHeight()));
    }
}
