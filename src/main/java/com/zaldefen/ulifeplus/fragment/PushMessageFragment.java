/*
 * Lists stored push messages for the user's devices and opens a tapped message's picture in
 * PictureDialog, marking it read. The list is re-read from the database on every resume, and a
 * MainActivity host is then told to show its message flag. Taps on the push-control item and other
 * views go only to the listener set through setViewClickListener, if any.
 */
package com.zaldefen.ulifeplus.fragment;

import android.zaldefen.view.CommonItemView;
import android.goscam.view.SilderListView;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.AdapterView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.adpter.PushMsgAdapter;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.zaldefen.ulifeplus.db.PushMessage;
import com.zaldefen.ulifeplus.dialog.PictureDialog;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;

/**
 * push message list
 */
public class PushMessageFragment extends FragmentBase<ActivityBase> implements AdapterView.OnItemClickListener {

    private PushMsgAdapter mAdapter;
    private String mUser;
    private SilderListView mListView;
    private String mUid;
    private CommonItemView mItemPushCtrl;

    public static String EXTRA_URL = "extra_url";
    public static String EXTRA_ID = "extra_id";
    private MainPageViewClickListener mViewClickListener;

    public static PushMessageFragment newInstance(Bundle arguments) {
        PushMessageFragment fragment = new PushMessageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_push_message_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUser = getBaseActivity().getUser_2();
        mDbHelper = getBaseActivity().getDbHelper();
        mAdapter = new PushMsgAdapter(getBaseActivity());

        mListView = (SilderListView) view.findViewById(R.id.list_pushlist);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mItemPushCtrl = (CommonItemView) view.findViewById(R.id.item_apns);
        // Clicks on this item reach onClick, which forwards only the view id.
        mItemPushCtrl.setOnClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        final PushMessage pMessage = mAdapter.getItem(position);
        // changeRead is true only for an unread message, so the database write happens on the
        // first open alone. The flag is then set in memory, so the row shows as read without
        // reloading from the database.
        openUrl(pMessage.id, pMessage.url, !pMessage.isRead);
        pMessage.isRead = true;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (mViewClickListener != null) {
            // Does nothing if no listener has been set.
            mViewClickListener.onViewClick(id, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads from the database on each resume, so messages that arrived meanwhile appear.
        updateList();

        // 通知一下, 有推送信息
        ActivityBase baseActivity = getBaseActivity();
        if (baseActivity instanceof MainActivity) {
            ((MainActivity) baseActivity).showMessageFlag();
        }
    }

    /**
     * 更新消息列表
     */
    public void updateList() {
        // getDevices(true) selects which devices' messages are loaded, and the adapter's content
        // is replaced with the result.
        mAdapter.update(mDbHelper.getPushMessageList(getBaseActivity().getDevices(true)));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdapter = null;
        super.onDestroy();
    }

    /**
     * Always returns true, with no handling of its own.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * 打开消息
     *
     * @param id
     * @param url
     */
    public void openUrl(long id, String url, boolean changeRead) {
        if (changeRead) {
            mDbHelper.setPushMessageToRead(id);
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        PictureDialog.show(getBaseActivity(), bundle);
    }

    public void setViewClickListener(MainPageViewClickListener l) {
        mViewClickListener = l;
    }

}
