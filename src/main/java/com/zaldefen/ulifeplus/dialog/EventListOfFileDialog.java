/*
 * Shows a device's event files for one day, as either videos or pictures, and lets the user open,
 * download, stop or delete each one. onViewCreated builds the views and the empty entry list and
 * local-file map. onActivityCreated then reads the path, device uid and suffix, binds the adapter
 * to that list and map, scans the local folder and asks the camera for the list. Camera replies
 * come in through onP2PMediaEvent by event type, and most list and row changes are handed to send
 * as Runnables. A download takes two steps: getRecordFileStart, then downloadEvent or a restart
 * call once the start reply comes back.
 */
package com.zaldefen.ulifeplus.dialog;

import android.content.Context;
import android.content.Intent;
import android.goscam.app.AppImpl;
import android.goscam.dbg.dbg;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.AndroidUtils;
import android.goscam.view.CoverView;
import android.zaldefen.view.MarqueeTextView;
import android.goscam.view.RoundProgressBar;
import android.goscam.view.SilderListView;
import android.goscam.view.SliderView;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.listener.SwipeListViewOnScrollListener;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * T is the hosting activity type that show receives. The dialog registers itself as the camera's
 * media event callback in requestData and unregisters in onDestroy.
 */
public class EventListOfFileDialog<T extends ActivityBase> extends DialogBase<T>
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnMediaEventCallback {
    /**
     * Row of the latest download request; the handler for event 978 reuses it when a start request
     * has to be sent again.
     */
    private int mCurrentPosition = -1;
    /**
     * Day folder name; loadNativeFiles removes every '/' and stores the result back, so later list
     * requests and saved state use the stripped form.
     */
    private String mPath;
    private String mP2pid;
    /**
     * ".mp4" selects video mode; any other value is treated as pictures: list type 1, jpg icon, KB
     * sizes and the image/jpg viewer type.
     */
    private String mSuffix;
    private String mDir;
    private SwipeRefreshLayout mRefreshLayout;
    private CoverView mCoverView;
    private TutkCamera mIpCamera;
    private MarqueeTextView mTxtTitle;
    private SilderListView mListView;
    private EventFileAdpater mAdapter;
    /**
     * Entries from the device, each "name@size" or a bare name; the part before the first '@' is
     * the key used in mNativeFiles and in device requests.
     */
    private ArrayList<String> mInfos;
    /**
     * Maps a bare file name to the absolute path of its local copy; the adapter holds the same
     * map, so entries put here appear on the next bind.
     */
    private HashMap<String, String> mNativeFiles;
    private String mCurrentDownloadName;
    private UpdateRunnable mDownloadUpdate;
    /**
     * Makes only the first failure event of a download delete the partial file and post the
     * failure runnable; it is reset whenever a new start request is sent.
     */
    private boolean hasSendDownloadFail;
    /**
     * Set by loadData so that the first list reply clears mInfos before pages are appended.
     */
    private boolean isRequestList;
    private SwipeListViewOnScrollListener mSwipeListViewOnScrollListener;
    /**
     * Resume data from events 29 and 30; each is used and cleared once the start reply for the
     * same file name arrives.
     */
    private TutkCamera.RestartDownloadInfo mRestartInfo;
    private TutkCamera.RestartDownloadInfoVer2 mRestartInfoVer2;
    /**
     * True while a start request still has to be sent; the 978 handler sends it and clears the
     * flag.
     */
    private boolean mNeedStart;
    private Runnable mHideLoadingTask;
    private final int HIDE_LOADING_DELAY_TIME = 2000;
    /**
     * Counters that are only written to log lines.
     */
    int time = 0;
    int i = 0;

    // 点击删除菜单, 请求设备删除录像文件
    private EventFileAdpater.OnHolderCallback mCallback = new EventFileAdpater.OnHolderCallback() {
        @Override
        public void onHolderClick(int position) {
            String name = mInfos.get(position);
            mIpCamera.delRecordFile(name.split("\\@")[0]);
            mDeleteRecordName = name;
            mCoverView.showLoading();
        }
    };

    /**
     * The bundle keys extra_path, extra_p2p_uid and extra_event_type are read in
     * onActivityCreated; the dialog is tagged with the class's simple name.
     */
    public static <T extends ActivityBase> EventListOfFileDialog<T> show(T activity, Bundle bundle) {
        EventListOfFileDialog<T> dlg = new EventListOfFileDialog<>();
        dlg.setArguments(bundle);
        dlg.show(activity.getSupportFragmentManager(), EventListOfFileDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state comes first, and each argument only fills a field still null; mSuffix must
        // end up non-null because equals is called on it just below.
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString("extra_path");
            mP2pid = savedInstanceState.getString("extra_p2p_uid");
            mSuffix = savedInstanceState.getString("extra_event_type");
        }

        Bundle args = getArguments();
        if (args != null) {
            if (mPath == null) {
                mPath = args.getString("extra_path");
            }

            if (mP2pid == null) {
                mP2pid = args.getString("extra_p2p_uid");
            }

            if (mSuffix == null) {
                mSuffix = args.getString("extra_event_type");
            }
        }

        // The camera may be null; requestData, loadData and the download paths check for that.
        mIpCamera = AppLocal.getIpCamera(mP2pid);
        mDir = AppImpl.getWorkingDir("event_list" + File.separator + mP2pid);

        // onViewCreated has already created mInfos and mNativeFiles, since a fragment gets
        // onViewCreated before onActivityCreated, so the adapter shares those exact objects.
        mAdapter = new EventFileAdpater(mInfos, getBaseActivity(), mCallback, this, mNativeFiles,
                mSuffix.equals(".mp4"));
        mListView.setAdapter(mAdapter);

        // Local files are scanned before the list request, so rows bound from the reply already
        // show the play icon for files stored on the phone.
        loadNativeFiles();
        requestData();
    }

    private void loadNativeFiles() {
        // Removing every '/' makes the path a single folder name under mDir, for example "a/b"
        // becomes "ab".
        mPath = mPath.replace("/", "");
        File dirFile = new File(mDir + File.separator + mPath);
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(mSuffix);
            }
        };

        // listFiles returns null when the folder does not exist, which leaves the map empty; keys
        // are bare file names that match list entries.
        File[] files = dirFile.listFiles(filter);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                mNativeFiles.put(files[i].getName(), files[i].getAbsolutePath());
            }
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_eventlist_file;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // The list and map are created here, and later code keeps the same objects; the adapter
        // and the event handlers depend on that.
        mInfos = new ArrayList<String>();
        mNativeFiles = new HashMap<String, String>();
        mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refreshlayout_eventlist);
        mListView = (SilderListView) root.findViewById(R.id.list_eventlist);
        mCoverView = (CoverView) root.findViewById(R.id.coverview);
        mRefreshLayout.setOnRefreshListener(this);

        mTxtTitle = (MarqueeTextView) root.findViewById(R.id.txt_device_info);

        // 返回键
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);

        // The scroll listener is given the refresh layout.
        mSwipeListViewOnScrollListener = new SwipeListViewOnScrollListener(mRefreshLayout);
        mListView.setOnScrollListener(mSwipeListViewOnScrollListener);

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is refused while any row is downloading; only the spinner is stopped, so
        // the list is not cleared during a transfer.
        if (mAdapter.mDownloadIndex != -1) {
            mRefreshLayout.setRefreshing(false);
        } else {
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void releaseRunnable() {
        // The three shared runnables are passed to remove before the dialog goes, so none of them
        // touches the adapter or views after destroy.
        release(mUpdateListRunnable);
        release(mDownloadOverRunnable);
        release(mDownLoadFailRunnable);
    }

    private void release(Runnable r) {
        remove(r);
    }

    @Override
    public void onDestroy() {
        releaseRunnable();
        // Unregistering before stopping the download means no more progress or fail events reach
        // this dialog.
        if (mIpCamera != null) {
            mIpCamera.removeEventCallback(this);
            mIpCamera.stopDownloadEvent();
        }

        // 取消常亮
        this.getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    /**
     * Always registers the callback, but reloads only when the list is empty; the keep-screen-on
     * flag set here is cleared in onDestroy.
     */
    public void requestData() {
        if (mIpCamera != null) {
            mIpCamera.addEventCallback(this);
        }

        // 刷新数据
        if (mInfos != null && mInfos.size() < 1) loadData();

        dbg.i("事件列表: " + mSuffix);
        mTxtTitle.setText(mSuffix.equals(".mp4") ? R.string.event_type_video : R.string.event_type_pic);

        // 设置常亮
        this.getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        if (mIpCamera != null) {
            // List type 0 asks for videos and 1 for pictures; the flag is set before the reply, so
            // the first reply page clears the list again.
            mIpCamera.getEventListByDay(mPath, mSuffix.equals(".mp4") ? 0 : 1);
            isRequestList = true;
            mInfos.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged(mInfos);
            }

            // The loading cover is hidden by mUpdateListRunnable, which is posted after each list
            // reply.
            Log.i("ABCD", "time=" + (++time));
        }
        mCoverView.showLoading();
    }

    /**
     * 操作事件
     */
    @Override
    public void onClick(View v) {
        ViewHolder hold = null;
        View convertView = null;
        switch (v.getId()) {
            // 返回键
            case R.id.btn_backspace:
                // Back dismisses the dialog and also stops any running download on the camera.
                dismiss();
                mIpCamera.stopDownloadEvent();
                break;

            // 操作
            case R.id.img_eventfile_operation:
                // Only one download runs at a time; while mDownloadIndex is set, a tap only shows
                // a toast.
                if (mAdapter.mDownloadIndex != -1) {
                    toast(R.string.download_start_fail);
                    break;
                }
                // 从进度条的tag中取得位置
                int position = (Integer) ((RoundProgressBar)v.getTag(R.id.operation_item_event_list)).getTag();
                // Null when the row is off screen; updateProgress and the later progress events
                // then skip the row view.
                convertView = getConvertView(position);
                String name = mInfos.get(position).split("\\@")[0];
                // 不存在本地,则下载,反之播放
                if (mNativeFiles.containsKey(name)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File nativeFile = new File(mNativeFiles.get(name));
                    Uri uri = Uri.fromFile(nativeFile);
                    intent.setDataAndType(uri, mSuffix.equals(".mp4") ? "video/mp4" : "image/jpg");
                    getBaseActivity().startActivity(intent);
                } else {
                    // A name that is not a plain file name is refused before it can become part of
                    // a local save path.
                    if (!isPlainFileName(name)) {
                        toast(R.string.download_start_fail);
                        break;
                    }
                    // If the camera is null the flag stays true and only the name and position are
                    // recorded; no request is sent.
                    mNeedStart = true;
                    mCurrentDownloadName = name;
                    // 获取文件的信息
                    if (mIpCamera != null) {
                        mIpCamera.getRecordFileStart(mCurrentDownloadName);
                        mNeedStart = false;
                        // Progress restarts at 0 and the row is marked as downloading; refresh is
                        // disabled until the success or failure runnable re-enables it.
                        mAdapter.mProgress = 0;
                        hasSendDownloadFail = false;
                        mAdapter.updateProgress(convertView != null ? (ViewHolder) convertView.getTag() : null);
                        mAdapter.mDownloadIndex = position;
                        mRefreshLayout.setEnabled(false);
                        // One UpdateRunnable is created lazily and reused for every progress
                        // event.
                        if (mDownloadUpdate == null) {
                            mDownloadUpdate = new UpdateRunnable(mAdapter);
                        }
                    }
                    mCurrentPosition = position;
                }
                break;

            // 停止下载
            case R.id.rbar_eventfile_progress:
                if (mIpCamera != null) {
                    // mIsStop makes the failure runnable skip its toast, because the device
                    // reports the stop as a failed download.
                    mIsStop = true;
                    mIpCamera.stopDownloadEvent();
                }

                convertView = getConvertView(mAdapter.mDownloadIndex);
                if (convertView != null) {
                    hold = (ViewHolder) convertView.getTag();
                }

                // Only the progress bar of a visible row is hidden; other rows lose it on their
                // next bind, because mDownloadIndex is cleared here.
                mAdapter.showProgress(hold, false);
                mAdapter.mDownloadIndex = -1;
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three keys are the ones onActivityCreated reads back, so a recreated dialog
        // restores the same day, device and type.
        if (outState == null) {
            outState = new Bundle();
        }

        outState.putString("extra_path", mPath);
        outState.putString("extra_p2p_uid", mP2pid);
        outState.putString("extra_event_type", mSuffix);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewVideoFrame(String fileName, AVFrame frame) {

    }

    @Override
    public void onNewAudioFrame(String fileName, AVFrame frame) {

    }

    /**
     * Rebinds the adapter to mInfos and ends both the refresh spinner and the loading cover; it is
     * posted after each list reply, empty ones included.
     */
    private Runnable mUpdateListRunnable = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged(mInfos);
            dbg.i("data size:" + mInfos.size(), "getcount:" + mAdapter.getCount());
            mRefreshLayout.setRefreshing(false);
            mCoverView.hide();
        }
    };

    private Runnable mDownloadOverRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 clears the downloading row, and getView clamps a negative progress to 0 when it
            // binds that row again.
            mAdapter.mDownloadIndex = -1;
            mAdapter.mProgress = -1;
            mAdapter.notifyDataSetChanged();
            mRefreshLayout.setEnabled(true);
            // getString needs an attached fragment, so the toast is skipped once the dialog has
            // been detached.
            if (isAdded()) {
                toast(String.format(getString(R.string.download_event_success), mCurrentDownloadName));
            }
        }
    };

    private Runnable mDownLoadFailRunnable = new Runnable() {
        @Override
        public void run() {
            mAdapter.mDownloadIndex = -1;
            mAdapter.mProgress = -1;
            mAdapter.notifyDataSetChanged();
            mRefreshLayout.setEnabled(true);
            if (isAdded()) {
                // Stops requested by the user set mIsStop, so they show no error toast; the flag
                // is reset only on this attached path.
                if (!mIsStop) {
                    int  resId = R.string.download_event_fail;
                    toast(String.format(getResources().getString(resId), mCurrentDownloadName));
                    mCurrentDownloadName = null;
                }
                mIsStop = false;
            }
        }
    };

    @Override
    public void onP2PMediaEvent(String ID, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... objects) {
        switch (eventType) {
            // 更新下载进度
            case 26:
                dbg.d("P2P_DOWNLOAD_PROGRESS_UPDATE");
                // objects[0] carries the progress as an Integer; the visible row view is stored in
                // the shared runnable, so an off-screen row is updated only on its next bind.
                int progress = (Integer) objects[0];
                mDownloadUpdate.convertView = getConvertView(mAdapter.mDownloadIndex);
                dbg.i("convertView:", mDownloadUpdate.convertView);
                mAdapter.mProgress = progress;
                send(mDownloadUpdate);
                break;

            // 下载完成
            case 27:
                // The local file is expected at mDir/<first 8 chars of name>/<name>, which is the
                // same folder built for savePath in the 976 handler; for "abcdefgh1.mp4" the
                // folder is "abcdefgh".
                mAdapter.mDownloadIndex = -1;
                dbg.d("P2P_DOWNLOAD_OVER");
                // 下载完成后,将文件名添加至本地文件映射中
                File newFile = new File(mDir + File.separator + mCurrentDownloadName.substring(0, 8),
                        mCurrentDownloadName);
                // Success is recorded and posted only when the file exists; otherwise nothing is
                // posted for this event.
                if (newFile.exists()) {
                    mNativeFiles.put(mCurrentDownloadName, newFile.getAbsolutePath());
                    send(mDownloadOverRunnable);
                    mAdapter.mProgress = 100;
                    send(mDownloadUpdate);
                }
                break;
            // 下载失败
            case 28:
                dbg.e("P2P_DOWNLOAD_FAIL");
                // objects[0] is the partial file path, deleted if present; the flag stops repeated
                // failure events from posting the failure runnable again.
                if (!hasSendDownloadFail) {
                    hasSendDownloadFail = true;
                    String path = (String) objects[0];
                    if (path != null) {
                        new File(path).delete();
                    }
                    send(mDownLoadFailRunnable);
                }
                break;
            // 回放录像有关
            case 29:
                // The resume data is stored and a new start is requested for that file, so the 976
                // reply can call restartdownload.
                if (objects != null && objects.length >= 1){
                    mRestartInfo = (TutkCamera.RestartDownloadInfo) objects[0];
                    if (mIpCamera != null && mRestartInfo != null) {
                        mIpCamera.getRecordFileStart(mRestartInfo.getFileName());
                    }
                }
                break;
            case 30:
                // The second form is only stored here; the 978 handler sends its start request,
                // and the 976 reply resumes it.
                if (objects != null && objects.length >= 1) {
                    mRestartInfoVer2 = (TutkCamera.RestartDownloadInfoVer2) objects[0];
                }
                break;

            // 删除媒体文件回调
            case 982:
                dbg.d("IOTYPE_USER_IPCAM_DEL_RECORDFILE_RESP");
                final AVIOCTRLDEFs.SMsgAVIoctrlDelRecordFileResp delResp =
                        (AVIOCTRLDEFs.SMsgAVIoctrlDelRecordFileResp) resp;
                // The entry is captured now, so a later delete request does not change which row
                // this response removes. Its row is looked up again when the response is handled,
                // as the list may have been reloaded in between.
                final String delName = mDeleteRecordName;
                send(new Runnable() {
                    public void run() {
                        String name = delName.split("\\@")[0];
                        // A result of 0 means the device deleted the file; the whole entry is
                        // removed from mInfos and any local copy, looked up by the bare name, is
                        // deleted too.
                        if (delResp.result == 0) {
                            mInfos.remove(delName);
                            if (mNativeFiles.containsKey(name)) {
                                File delFile = new File(mNativeFiles.get(name));
                                delFile.delete();
                            }
                            mAdapter.notifyDataSetChanged();
                            mCoverView.hide();
                            toast(String.format(getString(R.string.del_event_success), name));
                        } else {
                            String mess = String.format(getString(R.string.del_event_fail), name);
                            toast(mess);
                        }
                    }
                });

                break;

            // 服务器返回的录像文件列表的特定涵数
            case 974:
                dbg.d("IOTYPE_USER_IPCAM_GET_DAY_EVENT_LIST_RESP");
                // Clearing is posted, not done inline, so it stays in order with the page appends
                // posted after it.
                send(new Runnable() {
                    @Override
                    public void run() {
                        if (isRequestList) {
                            mInfos.clear();
                            isRequestList = false;
                        }
                    }
                });
                final AVIOCTRLDEFs.SMsgAVIoctrlGetDayEventListResp dayResp =
                        (AVIOCTRLDEFs.SMsgAVIoctrlGetDayEventListResp) resp;
                // Each reply is one page: total_num pages in all, curr_no the index of this one.
                if (dayResp.total_num > 0) {
                    if (dayResp.fileList != null) {
                        send(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String threadName = Thread.currentThread().getName();
                                    Log.i("ABCD", threadName + ":调用次数=" + (++i) + ": 数据长度=" + dayResp.fileList.length);
                                    Log.i("ABCDE", "总回调次数=" + dayResp.total_num + ":当前次数=" + dayResp.curr_no);
                                    // Pages are appended, then the whole list is sorted and
                                    // reversed, which gives descending string order; with names
                                    // that start with a 14-digit stamp, the largest stamp comes
                                    // first.
                                    mInfos.addAll(Arrays.asList(dayResp.fileList));
                                    Collections.sort(mInfos);
                                    Collections.reverse(mInfos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Progress is shown in the activity title only when there is more than one
                        // page; the percentage uses integer division, so page 1 of 3 shows 33% and
                        // page 3 of 3 shows 100% and stops loading.
                        if (dayResp.total_num > 0 && dayResp.total_num != 1) {
                            getBaseActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dayResp.curr_no == 1) {
                                        getBaseActivity().show();
                                    }
                                    getBaseActivity().showTitle(
                                            ((dayResp.curr_no * 100) / dayResp.total_num) + "%");
                                    if (dayResp.total_num == dayResp.curr_no) {
                                        getBaseActivity().stopLoading();
                                    }
                                }
                            });

                        }
                    }
                }
                send(mUpdateListRunnable);
                break;

            // 当请求远程服务器文件名称的时候
            case 976:
                dbg.d("IOTYPE_USER_IPCAM_GET_RECORDFILE_START_RESP");
                // Start replies are ignored when no download name has been set.
                if (mCurrentDownloadName != null) {
                    AVIOCTRLDEFs.SMsgAVIoctrlGetRecordFileStartResp startResp =
                            (AVIOCTRLDEFs.SMsgAVIoctrlGetRecordFileStartResp) resp;
                    // Results 0 and 1 are accepted; anything else sets mNeedStart and sends a
                    // stop, and the 978 handler then repeats the start.
                    if (startResp.result != 0 && startResp.result != 1) {
                        mNeedStart = true;
                        mIpCamera.getRecordFileStop();
                    } else {
                        // Resume data is used only when its name matches the current download, and
                        // is cleared after use so it resumes only once.
                        if (mRestartInfo != null && mCurrentDownloadName.equals(mRestartInfo.getFileName())) {
                            mIpCamera.restartdownload(mRestartInfo.getFileName(), mRestartInfo.getFilePath(),
                                                        mRestartInfo.getCount(), mRestartInfo.getNum());
                            mRestartInfo = null;
                        } else if (mRestartInfoVer2 != null && mCurrentDownloadName.equals(mRestartInfoVer2.getFileName())) {
                            mIpCamera.restartdownloadVer(mRestartInfoVer2.getFileName(), mRestartInfoVer2.getFilePath(),
                                                            mRestartInfoVer2.getCount(), mRestartInfoVer2.getLoses());
                            mRestartInfoVer2 = null;
                        } else {
                            boolean isTCPDownload = false;
                            // A result of 1 selects the TCP transfer mode passed to downloadEvent.
                            if (startResp.result == 1) {
                                isTCPDownload = true;
                            }
                            // Folder event_list/<uid>/<first 8 chars of name> matches the folder
                            // the 27 handler checks for the finished file.
                            String dir = ("event_list" + File.separator + mP2pid + File.separator + mCurrentDownloadName.substring(0, 8));
                            String savePath = AndroidUtils.getFilePath(dir, mCurrentDownloadName);
                            mIpCamera.downloadEvent(mCurrentDownloadName, savePath, isTCPDownload);
                            dbg.i("download:", mCurrentDownloadName);
                        }
                    }

                    dbg.i("GET_RECORDFILE_START_RESP: ", startResp.result == 0);
                }
                break;

            // 获取录像文件结束
            case 978:
                // Pending second-form resume data leads to a new start request for its file, whose
                // 976 reply resumes it.
                if (mRestartInfoVer2 != null && mIpCamera != null) {
                    mIpCamera.getRecordFileStart(mRestartInfoVer2.getFileName());
                }
                ActivityBase.UiHandler<?> handler = getHandler();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The same steps onClick takes after sending a start request, using
                            // the name and position saved by that click.
                            if (mNeedStart) {
                                mIpCamera.getRecordFileStart(mCurrentDownloadName);
                                mNeedStart = false;
                                mAdapter.mProgress = 0;
                                hasSendDownloadFail = false;
                                View convertView = getConvertView(mCurrentPosition);
                                mAdapter.updateProgress(convertView != null ? (ViewHolder) convertView.getTag()
                                        : null);
                                mAdapter.mDownloadIndex = mCurrentPosition;
                                mRefreshLayout.setEnabled(false);
                                if (mDownloadUpdate == null) {
                                    mDownloadUpdate = new UpdateRunnable(mAdapter);
                                }
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Written by the sub menu callback and read when the delete reply arrives.
     */
    private volatile String mDeleteRecordName;
    private boolean mIsStop = false;

    // 文件名只能是单个文件名, 不能包含目录
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && name.equals(new File(name).getName())
                && name.indexOf('\\') == -1 && !name.equals(".") && !name.equals("..");
    }

    // 获取ViewHolder
    private View getConvertView(int index) {
        // Maps an adapter position to a child index: with first visible 5, index 7 gives child 2;
        // off-screen positions, and -1, give null.
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        int lastVisiblePosition = mListView.getLastVisiblePosition();
        dbg.i("chk-idx:", firstVisiblePosition, mAdapter.mDownloadIndex, lastVisiblePosition, mAdapter.getCount());
        if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
            return mListView.getChildAt(index - firstVisiblePosition);
        }

        return null;
    }

    /**
     * Shares the entry list and local-file map with the dialog; the dialog also writes
     * mDownloadIndex and mProgress directly. The Context is held through a WeakReference.
     */
    public static class EventFileAdpater extends BaseAdapter {
        private List<String> mdata;
        private WeakReference<Context> weak;
        private EventFileAdpater.OnHolderCallback mCallback;
        private View.OnClickListener mListener;
        private HashMap<String, String> mNativeFiles;

        // 视频标记,false,则为图片
        private boolean isVideo;

        // 判断是否正在下载
        public volatile int mDownloadIndex = -1;

        // 下载进度
        private int mProgress = 0;

        public EventFileAdpater(List<String> data, Context context, EventFileAdpater.OnHolderCallback callback,
                View.OnClickListener listener, HashMap<String, String> nativeFiles, boolean isMp4) {
            mdata = data;
            weak = new WeakReference<Context>(context);
            mCallback = callback;
            mListener = listener;
            mNativeFiles = nativeFiles;
            isVideo = isMp4;
        }

        @Override
        public int getCount() {
            return mdata != null ? mdata.size() : 0;
        }

        @Override
        public String getItem(int i) {
            return mdata != null ? mdata.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Points the adapter at the given list, then refreshes.
         */
        public void notifyDataSetChanged(List<String> src) {
            this.mdata = src;
            super.notifyDataSetChanged();
        }

        public void showProgress(ViewHolder holder, boolean showProgress) {
            if (holder != null) {
                holder.showProgress(showProgress);
            }
        }

        public void updateProgress(ViewHolder holder) {
            if (holder != null) {
                holder.setProgress(mProgress);
            }

        }

        @Override
        public View getView(int i, View convertView, ViewGroup group) {
            SliderView sliderView = (SliderView) convertView;
            ViewHolder holder;
            // A new row wraps the inflated item in a SliderView with its ViewHolder stored as the
            // tag; reused rows take the holder back from that tag.
            if (sliderView == null) {
                View v = LayoutInflater.from(weak.get()).inflate(R.layout.item_eventlist_file, group, false);
                sliderView = new SliderView(weak.get());
                sliderView.setContentView(v);
                holder = new ViewHolder(sliderView);
                sliderView.setTag(holder);
            } else {
                holder = (ViewHolder) sliderView.getTag();
            }
            // Listeners are set again on every bind, and the sub menu reads its row index from the
            // tag set below.
            holder.img_opreation.setOnClickListener(this.mListener);
            holder.rbar_porgress.setOnClickListener(this.mListener);
            holder.subMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onHolderClick((Integer) v.getTag());
                    }
                }
            });

            if (isVideo) {
                holder.img_type.setImageResource(R.drawable.file_mp4);
            } else {
                holder.img_type.setImageResource(R.drawable.file_jpg);
            }

            sliderView.shrink();
            holder.reset();
            String content = getItem(i);
            dbg.i("event->", content);
            if (content.indexOf("@") == -1) {
                String name = "";
                int index = content.indexOf(isVideo ? "mp4" : "jpg");
                if (index != -1) {
                    name = content.substring(0, index + 2);
                } else {
                    name = content;
                }
                holder.txt_name.setText(name);
            }

            // item[0] is the bare name, used for the local lookup; item[1], if present, is the
            // size text.
            String[] item = content.split("\\@");
            String key = item[0];
            // A local copy shows the play icon, so a tap opens it; otherwise the download icon
            // shows and a tap starts a download.
            if (mNativeFiles.containsKey(key)) {
                holder.img_opreation.setImageResource(R.drawable.file_play);
            } else {
                holder.img_opreation.setImageResource(R.drawable.file_download);
            }

            // Only the row at mDownloadIndex shows the progress bar; a negative mProgress, left
            // after success or failure, is stored back as 0.
            if (i == mDownloadIndex) {
                if (mProgress < 0) {
                    mProgress = 0;
                }
                holder.rbar_porgress.setProgress(mProgress);
                holder.showProgress(true);
            } else {
                holder.showProgress(false);
            }

            // These three tags form the chain onClick and the delete callback use to find a row's
            // position.
            holder.subMenu.setTag(i);
            holder.img_opreation.setTag(R.id.operation_item_event_list, holder.rbar_porgress);
            holder.rbar_porgress.setTag(i);
            holder.txt_name.setText(item[0]);

            if (item.length > 1) {
                StringBuilder storage = new StringBuilder(item[1]);

                // Strip leading zeros from the size text, restoring one zero when the text would
                // start with a dot; "005.20" becomes "5.20" and "00.5" becomes "0.5". The loop
                // ends at a "0." start (stripping it would restore it for ever) or once the first
                // character is not '0'; on empty text indexOf returns -1.
                while(storage.indexOf("0") == 0 && storage.indexOf(".") != 1) {
                    storage.replace(0, 1, "");
                    if (storage.indexOf(".")== 0) {
                        storage.insert(0, "0");
                    }
                }
                // Size units depend only on the mode: MB for videos and KB for pictures.
                if (isVideo) {
                    storage.append("MB");
                } else {
                    storage.append("KB");
                }
                holder.txt_store.setText(storage);
            }

            // The first 14 characters of the bare name are formatted by getTime.
            String time = item[0].substring(0, 14);
            holder.txt_time.setText(getTime(time));
            return sliderView;
        }

        // 格式化录像时间
        private String getTime(String src) {
            // For example "12345678901234" becomes "1234/56/78/ 90:12:34".
            String str =
                    src.substring(0, 4) + "/" + src.substring(4, 6) + "/" + src.substring(6, 8) + "/ "
                            + src.substring(8, 10) + ":" + src.substring(10, 12) + ":" + src.substring(12,
                            14);
            return str;
        }

        /**
         * Receives the row index of the tapped sub menu.
         */
        public interface OnHolderCallback {
            void onHolderClick(int index);
        }

    }

    /**
     * Holds each row's child views, looked up once when the row is created.
     */
    private static class ViewHolder {
        public TextView txt_time;
        public TextView txt_store;
        public ImageView img_type;
        public ImageView img_opreation;
        public MarqueeTextView txt_name;
        public RoundProgressBar rbar_porgress;
        public ViewGroup subMenu;

        // 重置
        public void reset() {
            // Clearing the text keeps a reused row from showing the previous entry's time, size or
            // name.
            txt_time.setText(null);
            txt_store.setText(null);
            txt_name.setText(null);
        }

        public ViewHolder(View root) {
            this.txt_time = (TextView) root.findViewById(R.id.txt_eventfile_time);
            this.txt_store = (TextView) root.findViewById(R.id.txt_eventfile_store);
            this.img_type = (ImageView) root.findViewById(R.id.img_eventfile_type);
            this.img_opreation = (ImageView) root.findViewById(R.id.img_eventfile_operation);
            this.txt_name = (MarqueeTextView) root.findViewById(R.id.txt_eventfile_name);
            this.rbar_porgress = (RoundProgressBar) root.findViewById(R.id.rbar_eventfile_progress);
            this.subMenu = (ViewGroup) root.findViewById(R.id.holder);
        }

        // 设置进度
        public void setProgress(int progress) {
            showProgress(true);
            rbar_porgress.setProgress(progress);
            dbg.d("max=" + rbar_porgress.getMax() + ",progress=" + progress);
            // Hides the bar when progress reaches the bar's max, for example 100 of 100, or is -1,
            // which brings back the operation icon.
            if (progress == rbar_porgress.getMax() || progress == -1) {
                showProgress(false);
            }
        }

        // 显示进度条
        public void showProgress(boolean showProgress) {
            // The progress bar and operation image are never visible together; the hidden one is
            // set to GONE.
            changeState(rbar_porgress, showProgress);
            changeState(img_opreation, !showProgress);
        }

        private void changeState(View v, boolean show) {
            if (show) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by every progress event: convertView is set before each send and cleared after one
     * update, so the same row is not updated twice.
     */
    static class UpdateRunnable implements Runnable {
        public View convertView;
        private WeakReference<EventFileAdpater> adapter;

        public UpdateRunnable(EventFileAdpater adapter) {
            this.adapter = new WeakReference<EventFileAdpater>(adapter);
        }

        @Override
        public void run() {
            // Does nothing when the adapter has been collected or the row was off screen when the
            // event arrived.
            if (adapter.get() != null && convertView != null) {
                adapter.get().updateProgress((ViewHolder) convertView.getTag());
                convertView = null;
            }
        }
    }
}
