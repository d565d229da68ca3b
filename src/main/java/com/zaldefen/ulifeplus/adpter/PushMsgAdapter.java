/*
 * Lists alarm messages from a private copy that update replaces as a whole. Each row is a
 * SliderView wrapping the item layout, reused through a ViewHolder kept in its tag. The alarm text
 * comes from the hosting activity's DbHelper. A click on a row's holder view deletes the message
 * tagged on it from the database and the list, then redraws.
 */
package com.zaldefen.ulifeplus.adpter;

import android.goscam.view.SliderView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.AdapterBase;
import com.zaldefen.ulifeplus.db.PushMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Alarm messages, one sliding row each: camera name, alarm text, time and an unread dot; the
 * row's menu deletes the message.
 */
public class PushMsgAdapter extends AdapterBase<ActivityBase> implements View.OnClickListener {
    /**
     * The adapter keeps its own list: update copies into it, and a null argument just empties it.
     */
    private final List<PushMessage> mMessages = new ArrayList<>();
    /**
     * The format is used only in getView, on the list's thread, and renders times in the device's
     * default locale.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public PushMsgAdapter(ActivityBase activity) {
        super(activity);
    }

    public void update(List<PushMessage> messages) {
        mMessages.clear();
        if (messages != null) {
            mMessages.addAll(messages);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public PushMessage getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the message's database id, the same id used for deletion.
        return mMessages.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SliderView row = (SliderView) convertView;
        ViewHolder vh;
        if (row == null) {
            row = new SliderView(parent.getContext());
            row.setContentView(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_push_message, null));
            vh = new ViewHolder(row);
            // The listener is attached once when a row is created; the message it acts on is
            // re-tagged on every bind.
            vh.holder.setOnClickListener(this);
            row.setTag(vh);
        } else {
            vh = (ViewHolder) row.getTag();
            row.shrink();
        }
        PushMessage msg = mMessages.get(position);
        vh.txtName.setText(msg.name);
        if (getBaseActivity() != null) {
            vh.txtMessage.setText(getBaseActivity().getDbHelper().parsePushMessage(msg.type, msg.uid, msg.name));
        }
        // tsDisplay is read as milliseconds since the epoch, as Date expects.
        vh.txtTime.setText(mTimeFormat.format(new Date(msg.tsDisplay)));
        vh.imgUnread.setVisibility(msg.isRead ? View.GONE : View.VISIBLE);
        vh.holder.setTag(msg);
        return row;
    }

    /** The row menu: deletes its message. */
    @Override
    public void onClick(View v) {
        PushMessage msg = (PushMessage) v.getTag();
        if (msg != null && getBaseActivity() != null) {
            // The database row is removed before the in-memory entry, and only when an activity is
            // available to reach the DbHelper.
            getBaseActivity().getDbHelper().removePushMessage(msg.id);
            // Removal from the list uses PushMessage's equals.
            mMessages.remove(msg);
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        final TextView txtName, txtMessage, txtTime;
        final ImageView imgUnread;
        final View holder;

        ViewHolder(View root) {
            txtName = (TextView) root.findViewById(R.id.txt_push_name);
            txtMessage = (TextView) root.findViewById(R.id.txt_push_message);
            txtTime = (TextView) root.findViewById(R.id.txt_push_time);
            imgUnread = (ImageView) root.findViewById(R.id.img_push_unread);
            holder = root.findViewById(R.id.holder);
        }
    }
}
