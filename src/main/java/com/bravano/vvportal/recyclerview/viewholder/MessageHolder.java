/*
 * One message row: content that is bold while unread, and a pay button. A row click reports the
 * read first, then dispatches on accessoryType to the matching listener method. The pay button
 * calls onMsgPayClick. Both handlers read the msg field, so bind must run before a click.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Message;

public class MessageHolder extends RecyclerView.ViewHolder {

    public interface OnMsgClickListener {
        void onMsgRead(int position, Message msg);

        void onMsgSeriesClick(Message msg);

        void onMsgBookClick(Message msg, int bookChargeType);

        void onMsgUrlClick(Message msg);

        void onMsgServiceClick(Message msg);

        void onMsgPayClick(Message msg);

        void onMsgLoginClick(Message msg);
    }

    private final TextView content;
    private final Button pay;
    private Message msg;

    public MessageHolder(Context context, OnMsgClickListener listener) {
        super(new LinearLayout(context));
        content = new TextView(context);
        pay = new Button(context);
        pay.setText(R.string.pay);
        ((LinearLayout) itemView).addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout) itemView).addView(pay);
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout changes are
        // pending; it is passed on unchanged.
        itemView.setOnClickListener(v -> {
            listener.onMsgRead(getAdapterPosition(), msg);
            switch (msg.accessoryType) {
                case 1:
                    // Requires goods for type 1 and passes its payed value as the charge type.
                    listener.onMsgBookClick(msg, msg.goods.payed);
                    break;
                case 2:
                    listener.onMsgSeriesClick(msg);
                    break;
                case 3:
                    listener.onMsgUrlClick(msg);
                    break;
                case 4:
                    listener.onMsgServiceClick(msg);
                    break;
                case 5:
                    listener.onMsgLoginClick(msg);
                    // Any type outside 1 to 5 gets only the read callback.
                    break;
            }
        });
        pay.setOnClickListener(v -> listener.onMsgPayClick(msg));
    }

    public void bind(Message msg) {
        this.msg = msg;
        content.setText(msg.content);
        // readStatus 1 draws bold; 0 draws normal.
        content.setTypeface(Typeface.defaultFromStyle(msg.readStatus == 1 ? Typeface.BOLD : Typeface.NORMAL));
        // No goods hides the button, payed 0 shows it, and any other payed value hides it.
        pay.setVisibility(msg.goods != null && msg.goods.payed == 0 ? View.VISIBLE : View.GONE);
    }
}
