/*
 * Lists message frames in five kinds (text, binary, ping, pong, close), each outgoing or incoming.
 * FrameListener callbacks post an add method to the UI thread. That method wraps the event in a
 * FrameItem subclass with a type code (0 text, 1 binary, 2 pong, 3 ping, 4 close) and a direction,
 * appends it and refreshes the list. getLayoutId and getItemViewType map type and direction to one
 * of ten layouts and view types. bindView sets side padding by direction and edge padding by
 * position, writes a relative time, and fills content that depends on the type.
 */
package com.torrorio.httpcanary.ui.capture;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.httpcanary.wire.FrameListener;
import com.torrorio.httpcanary.utils.TimeFormatter;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.SpannableBuilder;
import com.httpcanary.pro.R;

public final class FrameListAdapter
        extends BaseItemAdapter implements FrameListener
{
    /**
     * Used only to post listener callbacks onto the UI thread.
     */
    private final Activity activity;

    public FrameListAdapter(Activity activity2)
    {
        super(activity2);
        activity = activity2;
    }

    @Override
    protected int getLayoutId(int position)
    {
        // Each type has separate outgoing and incoming layouts; any type other than 0 to 3 falls
        // through to the close layouts. For example, an incoming type 2 item gets layout00b3.
        FrameItem item = (FrameItem) getItem(position);
        if (item.type == 0)
        {
            if (item.outgoing)
            {
                return R.layout.layout00b6; /* TextFrameItem */
            }
            else
            {
                return R.layout.layout00b7;
            }
        }
        else if (item.type == 1)
        {
            if (item.outgoing)
            {
                return R.layout.layout00ae; /* BinaryFrameItem */
            }
            else
            {
                return R.layout.layout00af;
            }
        }
        else if (item.type == 2)
        {
            if (item.outgoing)
            {
                return R.layout.layout00b2; /* PongFrameItem */
            }
            else
            {
                return R.layout.layout00b3;
            }
        }
        else if (item.type == 3)
        {
            if (item.outgoing)
            {
                return R.layout.layout00b4; /* PingFrameItem */
            }
            else
            {
                return R.layout.layout00b5;
            }
        }
        else
        {
            if (item.outgoing)
            {
                return R.layout.layout00b0; /* CloseFrameItem */
            }
            else
            {
                return R.layout.layout00b1;
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Maps type t to 2t (outgoing) or 2t+1 (incoming); an outgoing ping (type 3) gives 6, and
        // types 0 to 4 fill 0 to 9, which matches getViewTypeCount.
        FrameItem item = (FrameItem) getItem(position);
        /* two view types per item type: outgoing and incoming */
        if (item.outgoing)
        {
            return 2 * item.type;
        }
        else
        {
            return 2 * item.type + 1;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return 10; /* five item types, each outgoing or incoming */
    }

    @Override
    protected void bindView(View view, Object item0, int position)
    {
        FrameItem item = (FrameItem) item0;
        LinearLayout layout = (LinearLayout) view;

        // Outgoing and incoming rows swap the dimen0152 and dimen0153 insets, so the two
        // directions sit offset toward opposite sides.
        final int paddingLeft;
        final int paddingRight;
        if (item.outgoing)
        {
            paddingLeft = getDimensionOffset(R.dimen.dimen0153);
            paddingRight = getDimensionOffset(R.dimen.dimen0152);
        }
        else
        {
            paddingLeft = getDimensionOffset(R.dimen.dimen0152);
            paddingRight = getDimensionOffset(R.dimen.dimen0153);
        }
        // The first row uses dimen0155 on top and the last row uses it on the bottom; inner edges
        // use dimen0154.
        final int paddingTop;
        if (position == 0)
        {
            paddingTop = getDimensionOffset(R.dimen.dimen0155);
        }
        else
        {
            paddingTop = getDimensionOffset(R.dimen.dimen0154);
        }
        final int paddingBottom;
        if (position == getCount() - 1)
        {
            paddingBottom = getDimensionOffset(R.dimen.dimen0155);
        }
        else
        {
            paddingBottom = getDimensionOffset(R.dimen.dimen0154);
        }
        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        ((TextView) findView(view, R.id.id016a)).setText(TimeFormatter.formatRelativeTime(context, item.timestamp));

        // Type 1 (binary) has no branch, so a binary row shows only its time. Ping and pong
        // payloads are turned into text with the platform default charset.
        FrameItem frameItem = (FrameItem) getItem(position);
        if (frameItem.type == 0)
        {
            ((TextView) findView(view, R.id.id0169)).setText(
                    ((TextFrameItem) item).text);
        }
        else if (frameItem.type == 2)
        {
            ((TextView) findView(view, R.id.id0167)).setText(
                    new SpannableBuilder(
                            decode(0, 4, -9191))
                            .style()
                            .append(new StringBuilder(
                                    decode(4, 5, -8055))
                                    .append(new String(((PongFrameItem) item).data))
                                    .toString()).spannable);
        }
        else if (frameItem.type == 3)
        {
            ((TextView) findView(view, R.id.id0168)).setText(
                    new SpannableBuilder(
                            decode(5, 9, -7196))
                            .style()
                            .append(new StringBuilder(
                                    decode(9, 10, -635))
                                    .append(new String(((PingFrameItem) item).data))
                                    .toString()).spannable);
        }
        else if (frameItem.type == 4)
        {
            ((TextView) findView(view, R.id.id0166)).setText(
                    ((CloseFrameItem) item).code + decode(10, 11, -5509) + ((CloseFrameItem) item).reason);
        }
    }

    private int getDimensionOffset(int resId)
    {
        return context.getResources().getDimensionPixelOffset(resId);
    }

    @Override
    public void onText(boolean outgoing, long time, String str)
    {
        // All five callbacks post to the UI thread; byte arrays and strings are stored in items as
        // passed.
        activity.runOnUiThread(() -> addTextFrame(str, time, outgoing));
    }

    @Override
    public void onBinary(boolean outgoing, long time, byte[] raw)
    {
        activity.runOnUiThread(() -> addBinaryFrame(raw, time, outgoing));
    }

    @Override
    public void onPing(boolean outgoing, long time, byte[] raw)
    {
        activity.runOnUiThread(() -> addPingFrame(raw, time, outgoing));
    }

    @Override
    public void onPong(boolean outgoing, long time, byte[] raw)
    {
        activity.runOnUiThread(() -> addPongFrame(raw, time, outgoing));
    }

    @Override
    public void onClose(boolean outgoing, long time, int code,
                             String reason)
    {
        activity.runOnUiThread(() -> addCloseFrame(code, reason, time, outgoing));
    }

    private void addBinaryFrame(byte[] raw, long time, boolean outgoing)
    {
        // Every add method appends one item and then refreshes the whole list.
        addItem(new BinaryFrameItem(raw, time, outgoing));
        notifyDataSetChanged();
    }

    private void addTextFrame(String str, long time, boolean outgoing)
    {
        addItem(new TextFrameItem(str, time, outgoing));
        notifyDataSetChanged();
    }

    private void addPingFrame(byte[] raw, long time, boolean outgoing)
    {
        addItem(new PingFrameItem(raw, time, outgoing));
        notifyDataSetChanged();
    }

    private void addPongFrame(byte[] raw, long time, boolean outgoing)
    {
        addItem(new PongFrameItem(raw, time, outgoing));
        notifyDataSetChanged();
    }

    private void addCloseFrame(int code, String reason, long time,
                               boolean outgoing)
    {
        addItem(new CloseFrameItem(code, reason, time, outgoing));
        notifyDataSetChanged();
    }

    /**
     * Slices for the outer decode: 0 to 3 and 4 are the pong prefix and separator, 5 to 8 and 9
     * the ping ones, and 10 the close separator, each XORed with the key given at its call.
     */
    private static short[] encodedChars = {
            -9143, -9104, -9097, -9090, -8023, -7244,
            -7285, -7286, -7293, -603, -5541
    };

    /**
     * XORs each short in [start, end) with key and keeps the low 16 bits as a char; decode(5, 9,
     * -7196) gives four chars.
     */
    private static String decode(int start, int end, int key)
    {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
        {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    public static final class TextFrameItem
            extends FrameItem
    {
        public final String text;

        /**
         * Type 0; bindView displays text directly.
         */
        private TextFrameItem(String str, long time, boolean out)
        {
            super(0, time, out);
            text = str;
        }
    }

    public static final class PongFrameItem
            extends FrameItem
    {
        public final byte[] data;

        /**
         * Type 2; the raw payload is kept for the pong row.
         */
        private PongFrameItem(byte[] raw, long time, boolean out)
        {
            super(2, time, out);
            data = raw;
        }
    }

    public static final class PingFrameItem
            extends FrameItem
    {
        public final byte[] data;

        /**
         * Type 3; the raw payload is kept for the ping row.
         */
        private PingFrameItem(byte[] raw, long time, boolean out)
        {
            super(3, time, out);
            data = raw;
        }
    }

    public static final class BinaryFrameItem
            extends FrameItem
    {
        public final byte[] data;

        /**
         * Type 1; the payload is kept, though bindView shows none of it.
         */
        private BinaryFrameItem(byte[] raw, long time, boolean out)
        {
            super(1, time, out);
            data = raw;
        }
    }

    /**
     * Type 4 event carrying a close code and a reason.
     */
    public static final class CloseFrameItem
            extends FrameItem
    {
        /**
         * Package-private so bindView can read them for the close row.
         */
        final int code;
        final String reason;

        private CloseFrameItem(int code2, String reason2,
                               long timestamp2, boolean outgoing2)
        {
            super(4, timestamp2, outgoing2);
            code = code2;
            reason = reason2;
        }

        @Override
        public String toString()
        {
            // Joins three pieces from the nested table around code and reason: slices 0 to 13 (key
            // 20799), 14 to 30 (key 29412) and 31 to 33 (key 29110).
            return
                    decode(0, 14, 20799) + code + decode(14, 31, 29412) + reason + decode(31, 34, 29110);
        }

        /**
         * This table shadows the outer encodedChars. Only CloseFrameItem.decode reads it, and it
         * holds 34 entries.
         */
        private static short[] encodedChars = {
                20804, 20789, 20767, 20767, 20767, 20767,
                20765, 20828, 20816, 20827, 20826, 20765, 20741, 20767,
                29384, 29422, 29380, 29380, 29380, 29380, 29382, 29334,
                29313, 29317, 29335, 29323, 29322, 29382, 29406, 29380,
                29382, 29076, 29116, 29131
        };

        /**
         * The unqualified names here resolve to the nested table and method; for example,
         * decode(14, 31, 29412) yields 17 chars.
         */
        private static String decode(int start, int end, int key)
        {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++)
            {
                chars[i] = (char) (encodedChars[start + i] ^ key);
            }
            return new String(chars);
        }
    }

    /**
     * Its private constructor lets only code inside FrameListAdapter create items, so type stays
     * one of the five codes set by the subclasses.
     */
    public static class FrameItem
    {
        final int type;
        final long timestamp;
        final boolean outgoing;

        private FrameItem(int type, long timestamp, boolean outgoing)
        {
            this.type = type;
            this.timestamp = timestamp;
            this.outgoing = outgoing;
        }
    }
}
