/*
 * Shows the camera's recorded events as a two-level list: first the days the camera reports, then,
 * once a day is tapped, a video or picture choice that opens EventListOfFileDialog for that day
 * and file extension. onResume registers for camera events and, while the list is empty, getDate
 * sends the request and arms a timeout message. Replies come back through
 * onHandleFragmentUiMessage, which fills mDirList and cancels the timeout. The isDir flag records
 * which level is shown and gates refresh, back handling and row taps. One adapter serves both
 * levels: updateList hands it either mDirList or mTypeList.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.Context;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.CoverView;
import android.zaldefen.view.MarqueeTextView;
import android.goscam.view.SilderListView;
import android.goscam.view.ViewsUtils;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.dialog.EventListOfFileDialog;
import com.zaldefen.ulifeplus.listener.SwipeListViewOnScrollListener;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listens for pull-to-refresh and for taps on list rows and on the not_tf confirm button; the
 * adapter sends every row tap back here.
 */
public class EventListFragment extends MediaBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /** list */
    private List<String> mDirList;
    /** type */
    private List<String> mTypeList;
    /** refresh layout */
    private SwipeRefreshLayout mRefreshLayout;
    /** listview */
    private SilderListView mListView;
    /** loading view */
    private CoverView mCoverView;
    /** adapter */
    private EventDirAdpater<String> mAdapter;

    /** path */
    private String mPath;
    /** tag variables */
    private boolean isDir;
    /**
     * True from sending a request until the first 972 reply, which then empties the list and
     * cancels the timeout; a later null or empty reply therefore leaves the current entries in
     * place.
     */
    private boolean isRequestList;

    /**
     * Also serves as the list's empty view, so the no-record or timeout text set on it shows only
     * while the adapter has no rows.
     */
    private TextView mTxtMess;
    /**
     * Negative so it can't clash with a real response code: the timeout travels in msg.arg1 like
     * the replies, with this fragment's tag in msg.what and the fragment itself as msg.obj.
     */
    private final int EVENT_REQUEST_TIMEOUT = -11;
    /**
     * Milliseconds before the timeout message fires: 5 * 1000 = 5000.
     */
    private final long REQUEST_TIMEOUT = 5 * 1000;

    /** cameras */
    private TutkCamera mIpCamera;
    private SwipeListViewOnScrollListener mListViewOnScrollListener;
    private MarqueeTextView mTxtTitle;
    /**
     * Loaded once in onViewCreated and used as texts for the empty view.
     */
    private String mEmpty;
    private String mTimeout;
    /**
     * Stub for the not_tf panel, inflated only when a 972 reply carries result 3.
     */
    private ViewStub mStubNotTF;

    public static EventListFragment newInstance(Bundle arguments) {
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_eventlist_file;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDirList = new ArrayList<String>();
        mTypeList = new ArrayList<String>();
        view.findViewById(R.id.pnl_titlebar).setVisibility(View.GONE);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshlayout_eventlist);
        mListView = (SilderListView) view.findViewById(R.id.list_eventlist);
        mCoverView = (CoverView) view.findViewById(R.id.coverview);
        mRefreshLayout.setOnRefreshListener(this);

        mAdapter = new EventDirAdpater<String>(mDirList, getBaseActivity(), mCallback, this);
        mTxtMess = (TextView) view.findViewById(R.id.txt_event_empty);

        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mTxtMess);
        // The title view belongs to the host activity, not to this fragment's layout, so it is
        // looked up through getActivity().
        mTxtTitle = (MarqueeTextView) getActivity().findViewById(R.id.txt_playertitle);
        mTxtTitle.setText(R.string.video_replay);
        mListViewOnScrollListener = new SwipeListViewOnScrollListener(mRefreshLayout);
        mListView.setOnScrollListener(mListViewOnScrollListener);

        mEmpty = getString(R.string.event_no_record);
        mTimeout = getString(R.string.request_timeout);

        // Order matters: onClick decides by position alone, so row 0 is video and opens .mp4
        // files, and row 1 is picture and opens .jpg files.
        mTypeList.add(getString(R.string.event_type_video));
        mTypeList.add(getString(R.string.event_type_pic));
        mStubNotTF = (ViewStub) view.findViewById(R.id.stub_not_tf);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIpCamera = getBaseActivity().getIpCamera();
        if (mIpCamera != null) {
            mIpCamera.addEventCallback(this);
            // Requests only while nothing is listed, so coming back to the fragment keeps the last
            // list instead of fetching again; pull-to-refresh fetches anew.
            if (mAdapter.getCount() < 1) {
                getDate();
                mCoverView.showLoading();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIpCamera != null) {
            mIpCamera.setBytesCalculator(null);
            mIpCamera.removeEventCallback(this);
            // Removes pending messages that have this fragment's tag and this fragment as obj,
            // which matches the timeout from getDate; replies carry their response object as obj
            // and are not matched.
            getHandler().removeMessages(getFragmentTag(), this);
        }
    }

    private void testAPI() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_path", "20160420");
        bundle.putString("extra_p2p_uid", mIpCamera.p2pId);
        bundle.putString("extra_event_type", ".mp4");
        EventListOfFileDialog.show(getBaseActivity(), bundle);
    }

    private void getDate() {
        mIpCamera.getEventList();
        mCoverView.showLoading();
        // Armed after the request is sent; the first 972 reply cancels it through isRequestList.
        sendDelayed(Message.obtain(getHandler(), getFragmentTag(), EVENT_REQUEST_TIMEOUT, 0, this), REQUEST_TIMEOUT);
        // Sets day-list mode and marks the request as outstanding, so the next 972 reply is
        // treated as its first.
        isDir = true;
        isRequestList = true;
    }

    @Override
    public void onRefresh() {
        // Only the day list can be refreshed; in the type view the spinner is just stopped, and
        // onClick has also disabled refresh there.
        if (isDir)
            getDate();
        else {
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // In the day list it returns true at once. In the type view it goes back to the day list,
        // re-enables refresh and returns false. mDirList already holds slash dates, so updateList
        // leaves its entries as they are.
        if (isDir) {
            dbg.e("===> 这里返回播放界面", mPath);
            return true;
        } else {
            dbg.e("===> 图片/视频=>录像回放", getString(R.string.video_replay), mPath);
            mTxtTitle.setText(R.string.video_replay);
            updateList(mDirList);
            isDir = true;
            mRefreshLayout.setEnabled(true);
            return false;
        }
    }

    @Override
    public void onHandleFragmentUiMessage(PlayerActivity activity, Message msg) {
        super.onHandleFragmentUiMessage(activity, msg);
        dbg.i("got-resp: " + msg.arg1);
        // Dispatches on msg.arg1, which holds the event code set by onP2PMediaEvent, or
        // EVENT_REQUEST_TIMEOUT for the timeout.
        switch (msg.arg1) {
            case 972:

                AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp monthResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp) msg.obj;

                // Result 3 replaces the whole list with the not_tf panel and returns early,
                // skipping the shared cleanup after the switch; nothing here makes the refresh
                // layout visible again.
                if (monthResp.result == 3) {
                    mCoverView.hide();
                    // Inflates the stub on the first result-3 reply; later replies just show the
                    // panel already inflated.
                    mStubNotTF.setVisibility(View.VISIBLE);
                    ImageView img = (ImageView) getView().findViewById(R.id.iv_not_tf);
                    ViewsUtils.getRealSize(getBaseActivity());
                    // A fixed 442 by 239 pixel size is set on the image before Glide loads into
                    // it.
                    int width = 442;
                    int height = 239;
                    ViewGroup.LayoutParams params = img.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    Glide.with(getBaseActivity()).load(R.drawable.not_tf).into(img);
                    getView().findViewById(R.id.btn_not_tf_confirm).setOnClickListener(this);
                    mRefreshLayout.setVisibility(View.GONE);
                    return;
                }

                if (isRequestList) {
                    mDirList.clear();
                    mAdapter.notifyDataSetChanged();
                    getHandler().removeMessages(getFragmentTag(), this);
                    isRequestList = false;
                }

                // A null list and an empty list both show the no-record text and fall through to
                // stop the spinner; the list itself is cleared only when this was the first reply
                // to the request.
                if (monthResp.monthevent_list == null) {
                    mTxtMess.setText(mEmpty);
                    break;
                }
                if (monthResp.monthevent_list.length == 0) {
                    mTxtMess.setText(mEmpty);
                    break;
                }

                // A non-empty reply replaces mDirList wholesale. In the type view the adapter is
                // left alone, and the new days appear when back returns to the day list.
                mDirList.clear();
                mDirList.addAll(Arrays.asList(monthResp.monthevent_list));
                dbg.i("update size:", mDirList.size());
                if (isDir) {
                    updateList(mDirList);
                    mCoverView.hide();
                }
                break;
            case EVENT_REQUEST_TIMEOUT:
                mTxtMess.setText(mTimeout);
                break;
            default:
                dbg.i("default: " + msg.arg1);
                break;
        }

        // Shared cleanup for every case except result 3: stop the refresh spinner and hide the
        // loading cover.
        mRefreshLayout.setRefreshing(false);
        mCoverView.hide();
    }

    @Override
    public int getFragmentTag() {
        // Tag 5 is the msg.what value for both this fragment's replies and its timeout, and it is
        // the key removeMessages matches on.
        return 5;
    }

    /**
     * Rewrites each yyyyMMdd entry in place as yyyy/MM/dd, then hands that same list to the
     * adapter, which shows it from then on. Example: "20160718" splits at 0-4, 4-6 and 6-8 into
     * "2016", "07" and "18". Entries that already contain a slash are skipped, so repeat calls on
     * mDirList change nothing. The first entry shorter than eight characters ends the loop,
     * leaving it and every later entry unchanged. Because the list is edited in place, mDirList
     * ends up holding the display form.
     */
    private void updateList(List<String> src) {
        for (int i = 0; i < src.size(); i++) {
            String time = src.get(i);
            if (time.length() < 8) {
                break;
            }

            if (time.contains("/") == false) {
                String year = time.substring(0, 4);
                String month = time.substring(4, 6);
                String day = time.substring(6, 8);
                // 2016/07/18
                src.set(i, String.format("%s/%s/%s", year, month, day));
            }
        }

        if (src == null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.notifyDataSetChangedOfData(src);
        }
    }

    /**
     * Removes the row at the given position from mDirList and refreshes the adapter.
     */
    private final EventDirAdpater.OnHolderCallback mCallback = new EventDirAdpater.OnHolderCallback() {

        @Override
        public void onHolderClick(int position) {
            mDirList.remove(position);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            // This button exists only once the not_tf panel is shown; it leaves through the
            // activity's back handling.
            case R.id.btn_not_tf_confirm:
                getBaseActivity().onBackPressed();
                break;
            case R.id.img_eventfile_type:
            case R.id.img_eventfile_operation:
            case R.id.txt_eventfile_name:
                // The row position comes from the tag that getView sets on each clickable child.
                int position = (Integer) v.getTag();
                if (isDir) {
                    // In the day list, a tap stores the slash-formatted day as mPath, shows it as
                    // the title, switches the adapter to the two type rows and disables
                    // pull-to-refresh.
                    mPath = mDirList.get(position);
                    dbg.e("===> 录像回放->图片/视频,标题为:" + mPath);
                    mTxtTitle.setText(mPath);
                    updateList(mTypeList);
                    isDir = false;
                    mRefreshLayout.setEnabled(false);
                } else {
                    // In the type view, a tap opens the file dialog for mPath with the camera's
                    // P2P id, using .mp4 for row 0 and .jpg for any other row.
                    dbg.e("===> 图片/视频, 跳转, 标题仍为:" + mPath, position, getString(position == 0 ? R.string.event_type_video : R.string.event_type_pic));
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_path", mPath);
                    bundle.putString("extra_p2p_uid", mIpCamera.p2pId);
                    bundle.putString("extra_event_type", position == 0 ? ".mp4" : ".jpg");
                    EventListOfFileDialog.show(getBaseActivity(), bundle);

                }
                break;
        }
    }

    /**
     * Generic adapter whose rows are one name text plus two images, all three sending taps to the
     * fragment. It keeps the list reference it is given, so edits to mDirList show after
     * notifyDataSetChanged, while notifyDataSetChangedOfData swaps in another list.
     */
    static class EventDirAdpater<T> extends BaseAdapter {

        private List<T> mdata;
        /**
         * The context is held through a WeakReference and used only to inflate rows.
         */
        private final WeakReference<Context> weak;
        private final OnHolderCallback mCallback;
        private final View.OnClickListener onCListener;

        public EventDirAdpater(List<T> mdata, Context context, OnHolderCallback l, View.OnClickListener listener) {
            this.mdata = mdata;
            this.weak = new WeakReference<Context>(context);
            mCallback = l;
            onCListener = listener;
        }

        public void notifyDataSetChangedOfData(List<T> list) {
            this.mdata = list;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return mdata != null ? mdata.size() : 0;
        }

        @Override
        public T getItem(int i) {
            return mdata != null ? mdata.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int i, View convertView, ViewGroup group) {
            // Listeners are attached once, when a row is first inflated; recycled rows keep them.
            if (convertView == null) {
                convertView = LayoutInflater.from(weak.get()).inflate(R.layout.item_eventlist_dir, null);
                ViewHolde holder = new ViewHolde(convertView);
                convertView.setTag(holder);

                // listener
                holder.img_operation.setOnClickListener(onCListener);
                holder.img_type.setOnClickListener(onCListener);
                holder.txt_name.setOnClickListener(onCListener);
            }
            ViewHolde holder = (ViewHolde) convertView.getTag();
            // Positions are tagged again on every bind, because a recycled row may now show a
            // different position.
            holder.img_operation.setTag(i);
            holder.img_type.setTag(i);
            holder.txt_name.setTag(i);

            // Appending "" turns a null item into the text "null" instead of throwing.
            holder.txt_name.setText(getItem(i) + "");
            return convertView;
        }

        public interface OnHolderCallback {
            void onHolderClick(int position);
        }

    }

    /**
     * Caches a row's three child views so getView doesn't look them up on every bind.
     */
    private static class ViewHolde {
        public MarqueeTextView txt_name;
        public ImageView img_operation;
        public ImageView img_type;

        public ViewHolde(View root) {
            txt_name = (MarqueeTextView) root.findViewById(R.id.txt_eventfile_name);
            img_type = (ImageView) root.findViewById(R.id.img_eventfile_type);
            img_operation = (ImageView) root.findViewById(R.id.img_eventfile_operation);
        }
    }

}
