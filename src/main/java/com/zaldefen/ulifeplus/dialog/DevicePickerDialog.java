/*
 * Shows a list of devices in a dialog and reports the tapped device to a listener supplied by the
 * caller. The static show method packs the source uid, a uid whitelist, a target index and a
 * requested orientation into arguments, and onActivityCreated reads them back into fields.
 * onResume forces the requested orientation and reloads the list, and onPause restores the
 * orientation captured in onResume. DeviceAdapter holds a copy-on-write device list and a weak
 * reference to the dialog, and its row click handler reads the dialog's whitelist, uid, index and
 * listener through that reference. Outside picker mode, the adapter instead opens the player for
 * the tapped device.
 */
package com.zaldefen.ulifeplus.dialog;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.goscam.dbg.dbg;
import android.zaldefen.view.DeviceItemView;
import android.goscam.view.FloatingActionButton;
import android.zaldefen.view.MarqueeTextView;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.AdapterBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.net.DeviceWakenApi;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备选择器对话框
 */
public class DevicePickerDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Argument keys shared by show and onActivityCreated; the source uid uses the literal
     * "extra_p2p_uid" in both places.
     */
    private static final String EXTRA_DEVIDX = "extra_dev_idx";
    private static final String EXTRA_SCREEN_ORIENTATION = "force_landscape";
    private static final String EXTRA_UID_WHITELIST = "extra_uid_whitelist";
    /**
     * Target index echoed back to the listener as currentIdx; it is -1 when the arguments lack it.
     */
    private int mToIndex;
    /**
     * Uids that may not be picked; null entries are skipped during the check.
     */
    private String[] mWhiteList;
    private String mFromUid; //选中一个设备之前的设备uid
    private DeviceAdapter<T> mAdapter;
    private ListView mListView;

    /**
     * Orientation forced while the dialog is resumed; it stays portrait unless onActivityCreated
     * overwrites it from the arguments.
     */
    private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Orientation captured in onResume and restored in onPause, as a Configuration.ORIENTATION_*
     * value.
     */
    private int mLastScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set only by show and never stored in the arguments.
     */
    private OnDevicePickerListener mOnDevicePickerListener;

    /**
     * Same as the full overload, with the orientation fixed to portrait.
     */
    public static final <T extends ActivityBase> DevicePickerDialog<T> show(T activity, String fromUid,
                                                                            String[] whitelist, int index, OnDevicePickerListener listener) {
        return show(activity, fromUid, whitelist, index, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, listener);
    }

    public static final <T extends ActivityBase> DevicePickerDialog<T> show(T activity, String fromUid,
                                                                            String[] whitelist, int index, int screenOrientation, OnDevicePickerListener listener) {
        Bundle args = new Bundle();
        args.putString("extra_p2p_uid", fromUid);
        args.putStringArray(EXTRA_UID_WHITELIST, whitelist);
        args.putInt(EXTRA_DEVIDX, index);
        args.putInt(EXTRA_SCREEN_ORIENTATION, screenOrientation);
        DevicePickerDialog<T> dlg = newInstance(args);
        // The listener is assigned before show, so it is already in place when any click can
        // arrive.
        dlg.mOnDevicePickerListener = listener;
        // The fragment tag is the simple class name.
        dlg.show(activity.getSupportFragmentManager(), DevicePickerDialog.class.getSimpleName());
        return dlg;
    }

    @SuppressWarnings("all")
    public static final <T extends ActivityBase> DevicePickerDialog<T> newInstance(Bundle args) {
        DevicePickerDialog<T> dlg = new DevicePickerDialog<T>();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    protected @LayoutRes
    int getLayoutResource() {
        return R.layout.fragment_devicelist;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The adapter is created once and kept if the view is rebuilt, so its device list survives
        // the rebuild.
        if (mAdapter == null) {
            mAdapter = new DeviceAdapter<T>(getBaseActivity(), true);
        }
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh_devicelist);
        // Pull-to-refresh is turned off; the list changes only through reloadDeviceList.
        refresh.setEnabled(false);
        RelativeLayout rlTitle = (RelativeLayout) root.findViewById(R.id.layout_devpicker_toolbar);
        rlTitle.setVisibility(View.VISIBLE);
        rlTitle.findViewById(R.id.btn_backspace).setOnClickListener(this);
        ((MarqueeTextView) rlTitle.findViewById(R.id.txt_device_info)).setText(R.string.setup_camera);
        // Gives the adapter a weak reference so its row clicks can read this dialog's fields and
        // dismiss it.
        mAdapter.setupPicker(this);
        mListView = (ListView) root.findViewById(R.id.list_devices);
        // The empty view shows while the adapter count is 0, for example before the first reload.
        mListView.setEmptyView(root.findViewById(R.id.emptyview));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        FloatingActionButton btn = (FloatingActionButton) root.findViewById(R.id.btn_float_adddev);
        btn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onViewCreated, so the fields are unset while the views are built but are
        // set before onResume reloads the list.
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mWhiteList = getArguments().getStringArray(EXTRA_UID_WHITELIST);
            mFromUid = getArguments().getString("extra_p2p_uid");
            mScreenOrientation = getArguments().getInt(EXTRA_SCREEN_ORIENTATION);
            mToIndex = getArguments().getInt(EXTRA_DEVIDX, -1);
        }
    }

    private void reloadDeviceList() {
        // update clears the list passed to it after copying, so getDevices must hand over a list
        // that no one else still needs.
        if (getBaseActivity() != null)
            mAdapter.update(getBaseActivity().getDevices(false));
    }


    @Override
    public void onClick(View v) {
        // Clicks are ignored once isFinishing reports true.
        if (!isFinishing()) {
            int id = v.getId();
            if (R.id.btn_float_adddev == id) {

            } else if (R.id.btn_backspace == id) {
                dismiss();
            }
        }
    }

    /**
     * 选择设备回调接口
     */
    public interface OnDevicePickerListener {
        /**
         * fromUid and currentIdx are the values given to show, returned unchanged alongside the
         * chosen device.
         */
        void onDevicePicked(String fromUid, int currentIdx, Device picked);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        Device devPicked = (Device) mAdapter.getItem(position);
        if (mOnDevicePickerListener != null) {
            mOnDevicePickerListener.onDevicePicked(mFromUid, mToIndex, devPicked);
        }
        dismiss();
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // Consumes long presses without doing anything.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getBaseActivity() != null && getBaseActivity() instanceof PlayerActivity) {
            mLastScreenOrientation = ((PlayerActivity) getBaseActivity()).getLastOrientation();
            dbg.i(" if setRequestedOrientation: " + mLastScreenOrientation);
        } else {
            mLastScreenOrientation = getResources().getConfiguration().orientation;
            dbg.i(" else setRequestedOrientation: " + mLastScreenOrientation);
        }
        dbg.i("setRequestedOrientation: " + mLastScreenOrientation);
        getBaseActivity().setRequestedOrientation(mScreenOrientation);
        // The list reload is skipped whenever AppLocal.isCyuLifeSingle() returns true.
        if(!AppLocal.isCyuLifeSingle()){
            reloadDeviceList();
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        switch (mLastScreenOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                getBaseActivity().setRequestedOrientation(mLastScreenOrientation);
                break;
        }
        super.onPause();
    }

    /**
     * 设备适配器
     */
    public static class DeviceAdapter<T extends ActivityBase> extends AdapterBase<T> implements
            View.OnClickListener, View.OnLongClickListener {

        /**
         * Weak so the adapter does not keep the dialog alive; it is cleared after the first
         * accepted pick.
         */
        private WeakReference<DevicePickerDialog<T>> mWeakDlg;
        private boolean mIsPicker = false;
        /**
         * Copy-on-write so reads during layout see a consistent snapshot; update also synchronizes
         * on it.
         */
        private CopyOnWriteArrayList<Device> mDevices = new CopyOnWriteArrayList<Device>();

        public DeviceAdapter(T activity, boolean isPicker) {
            super(activity);
            this.mIsPicker = isPicker;
        }

        public DeviceAdapter(T activity) {
            this(activity, false);
        }

        /**
         * Returns the live list, not a copy.
         */
        public CopyOnWriteArrayList<Device> getDevices() {
            return this.mDevices;
        }

        private void setupPicker(DevicePickerDialog<T> dlg) {
            mWeakDlg = new WeakReference<DevicePickerDialog<T>>(dlg);
        }

        public void update(List<Device> devices) {
            // Device info is reloaded on the incoming list before it is copied. A null list leaves
            // the adapter empty, and the list is still redrawn.
            AppLocal.reloadDeviceInfos(devices);
            synchronized (mDevices) {
                mDevices.clear();
                if (devices != null) {
                    mDevices.addAll(devices);
                    devices.clear();
                }
				/* Always update list View */
                notifyDataSetChanged();
            }
        }

        public void refresh() {
            // Refreshes the adapter's own list in place and then redraws it.
            AppLocal.refreshDevices(mDevices, null, false);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across updates.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Device device = mDevices.get(position);
            DeviceViewHolder vh;
            if (convertView == null) {
                vh = new DeviceViewHolder();
                convertView = getBaseActivity().getLayoutInflater().inflate(R.layout.device_item, null);
                vh.devItemView = (DeviceItemView) convertView.findViewById(R.id.item_device);
                vh.devItemView = (DeviceItemView) convertView.findViewById(R.id.item_device);
                convertView.setTag(vh);
            } else {
                vh = (DeviceViewHolder) convertView.getTag();
            }
            vh.position = position;
            // The image is faded when connState is anything other than 32769 and the device cannot
            // be woken.
            vh.devItemView.setImageTransparency(device.connState != 32769 && !device.canWakeUp);
            vh.devItemView.setState(device.connState);
            vh.devItemView.setHid(device.uid);
            vh.devItemView.setName(device.name);
            // Clears any info left over from a recycled row.
            vh.devItemView.setDevInfo(null);
            vh.devItemView.loadSnapshot(device.uid);
            // The row carries its own click listener, so taps are handled by this adapter's
            // onClick.
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (!isFinishing()) {
                DeviceViewHolder vh = (DeviceViewHolder) v.getTag();
                final Device device = mDevices.get(vh.position);
                if (mIsPicker) {
                    if (mWeakDlg != null) {
                        DevicePickerDialog<T> dlg = mWeakDlg.get();
                        if (dlg != null) {
                            if (dlg.mWhiteList != null) {
                                for (String uid : dlg.mWhiteList) {
                                    if (uid == null) {
                                        continue;
                                    } else if (device.uid.equals(uid)) {
                                        toast(formatString(R.string.pick_camera_in_whitelist, uid));
                                        return;
                                    }
                                }
                            }
                            if (dlg.mOnDevicePickerListener != null) {
                                dlg.mOnDevicePickerListener.onDevicePicked(dlg.mFromUid, dlg.mToIndex, device);
                            }
                            dlg.dismiss();
                            // Dropping the reference makes later picker taps on this adapter do
                            // nothing.
                            mWeakDlg.clear();
                            mWeakDlg = null;
                        }
                    }
                } else {
                    // The wake request runs on its own thread and is not waited for; the player
                    // starts right away.
                    if (device.canWakeUp && !device.isConnected) {
                        final DeviceWakenApi api = new DeviceWakenApi();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                api.wakeDev(device.uid);
                            }
                        }).start();
                    }
                    String user = getBaseActivity().getUser_2();
                    // The player receives the user plus the device's uid and name as extras.
                    Intent intent = new Intent(getBaseActivity(), PlayerActivity.class);
                    intent.putExtra("extra_user", user);
                    intent.putExtra("extra_p2p_uid", device.uid);
                    intent.putExtra("extra_device_name", device.name);
                    dbg.w("intent to play: " + device, vh.position);
                    getBaseActivity().startActivity(intent);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            DeviceViewHolder vh = (DeviceViewHolder) v.getTag();
            Device device = mDevices.get(vh.position);
            toast(device + " on long click");
            return true;
        }
    }


    /**
     * Caches the row's DeviceItemView and the position it was last bound to.
     */
    public static class DeviceViewHolder {
        int position;
        DeviceItemView devItemView;

        DeviceViewHolder() {}
    }

}
