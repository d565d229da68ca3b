/*
 * Shows the user's cameras in a swipe-to-refresh list and opens the player for a tapped camera.
 * The list comes from one of three sources, depending on the app mode: the Elife cloud camera
 * query, AncApi's device list (merged in reloadDeviceList or reloadAncDevices), or the activity's
 * local devices after forced reconnects. A pull starts mRefreshRunnable on its own thread, and the
 * UI work is wrapped in Runnables handed to send or sendDelayed. On voox builds a separate thread
 * sets canWakeUp on the same Device objects the adapter holds. onViewCreated must run first,
 * because it sets mAdapter, mRefresh and mListView, which the other methods use.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.bin.AncDevice;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.FloatingActionButton;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;
import com.zaldefen.ulifeplus.net.DeviceWakenApi;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.net.cyulife.GosgamCallBack;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeCamera;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeGetCameraListResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备列表fragment
 */
public class DeviceListFragment extends FragmentBase<ActivityBase> implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created once and kept when the view is recreated. Every load path replaces its contents
     * through update, and refreshDevWakeState changes the Device objects it returns.
     */
    private DevicePickerDialog.DeviceAdapter<ActivityBase> mAdapter;

    private SwipeRefreshLayout mRefresh;
    /**
     * The only refresh thread. onRefresh interrupts and drops the previous one before starting a
     * new one.
     */
    private Thread mRefreshThread;
    /**
     * Runs on the refresh thread. In Elife mode, or in builds with a user manager, it reloads from
     * the cache without a network fetch and then, on voox builds, queries wake states. Otherwise
     * it loads public-version devices, unless the app is the single CyuLife variant; in that
     * variant nothing is sent, so the spinner is not cleared here.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The fragment is detached, so it only stops the spinner.
            if (getBaseActivity() == null) {
                send(new Runnable() {
                    @Override
                    public void run() {
                        mRefresh.setRefreshing(false);
                    }
                });
                return;
            }
            boolean isFromElife = mAppLocal.isFromElife();

            if (isFromElife || getResources().getBoolean(R.bool.hasUserManager)) {
                send(new Runnable() {
                    @Override
                    public void run() {
                        reloadDeviceList(false);

                        if (mAdapter != null) {
                            if(getResources().getBoolean(R.bool.is_voox)){
                                refreshDevWakeState(mAdapter.getDevices());

                            }

                        }

                    }
                });
                return;
            }

            if(!AppLocal.isCyuLifeSingle()) {
                send(new Runnable() {

                    @Override
                    public void run() {
                        loadPublicVerDevices();
                    }
                });
            }

        }

        // With hasUserManager false, as it is when the runnable above gets here, it asks for a
        // reconnect of each disconnected device. Example: three devices with one disconnected give
        // one forceReconnect and connectCount 1, so the adapter update and the spinner stop come
        // 1000 ms later instead of at once.
        private void loadPublicVerDevices() {
            boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
            if(hasUserManager&&!AppLocal.isCyuLifeSingle()) {
                AncApi.getDeviceList();
                mRefresh.setRefreshing(true);
            }else {
                final List<Device> devices = getBaseActivity().getDevices(false);

                int connectCount = 0;
                for (int i = 0; i < devices.size(); i++) {
                    Device dev = devices.get(i);
                    if (!dev.isConnected) {
                        AppLocal.forceReconnect(dev.uid);
                        connectCount ++;
                    }
                }

                if(connectCount>0){
                    sendDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dbg.d("york&& loadPublicVerDevices0:" + devices.size());
                            mAdapter.update(devices);

                            mRefresh.setRefreshing(false);
                        }
                    }, 1000);

                }else {

                    send(new Runnable() {
                        @Override
                        public void run() {
                            dbg.d("york&& loadPublicVerDevices:" + devices.size());
                            mAdapter.update(devices);
                            mRefresh.setRefreshing(false);
                        }
                    });

                }

            }
        }
    };

    /**
     * Rebuilds the user's stored devices from AncApi's cached AncDevice list. All database rows
     * for the user are removed before the null or empty check, so an empty result leaves the
     * database emptied while the adapter keeps its old list. When the adapter already holds
     * devices, each AncDevice matched by uid keeps the cached name and push setting. Otherwise
     * push defaults to true.
     */
    public void reloadAncDevices() {
        if (mAdapter != null) {
            // The spinner is stopped at once, before any result is known.
            mRefresh.setRefreshing(false);

            List<AncDevice> ancDevices = AncApi.getInstance().getAncDevices();
            CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<Device> cacheDevices = mAdapter.getDevices();
            String user = getBaseActivity().getUser_2();
            getBaseActivity().getDbHelper().removeDevices(user);

            if (ancDevices != null && ancDevices.size() != 0) {
                if (cacheDevices != null && cacheDevices.size() != 0) {
                    for (AncDevice ancDevice : ancDevices) {
                        Device ancDev = new Device(user, ancDevice);
                        ancDev.pushEnable = true;

                        // Match by uid. If the names differ, the owner flag is set from rights,
                        // where 0 means owner, and the cached name replaces the incoming one.
                        // Example: incoming "Door", cached "Front door", rights 0 give owner true
                        // and the name "Front door". When the names match, ownership stays as the
                        // Device constructor set it.
                        for (Device device : cacheDevices) {
                            if (ancDev.uid.equals(device.uid)) {
                                //名字变化了，将新名字记录下来
                                if (!ancDev.name.equals(device.name)) {
                                    //是否为设备主人
                                    if (ancDevice.getRights() == 0) {
                                        ancDev.setOwner(true);
                                    } else {
                                        ancDev.setOwner(false);
                                    }
                                    ancDev.setName(device.name);
                                }
                                ancDev.pushEnable = device.pushEnable;
                                break;
                            }
                        }
                        devices.add(ancDev);

                        // Non-owners are stored with the fixed marker string as owner, and owners
                        // with the user name. Only this branch passes pushEnable to the database.
                        String owner = !ancDev.isOwner() ? "[ZALDEFEN-Ulifeplus-device]" : user;
                        getBaseActivity().getDbHelper().addDevice(user, ancDev.uid, ancDev.name, owner, ancDev.pushEnable);
                    }
                } else {
                    for (AncDevice ancDevice : ancDevices) {
                        Device ancDev = new Device(user, ancDevice);

                        // With no cached list, ownership comes straight from rights: 0 stores the
                        // user as owner.
                        String owner = ancDevice.getRights() == 0 ? user : "[ZALDEFEN-Ulifeplus-device]";

                        ancDev.pushEnable = true;
                        devices.add(ancDev);

                        getBaseActivity().getDbHelper().addDevice(user, ancDev.uid, ancDev.name, owner);
                    }
                }
                // The merged list goes to AppLocal.refreshDevices before the adapter shows it.
                AppLocal.refreshDevices(devices, mDbHelper, true);
                dbg.d("york&& reloadAncDevices:" + devices.size());
                mAdapter.update(devices);
                boolean isvoox = getResources().getBoolean(R.bool.is_voox);
                if(isvoox){
                    refreshDevWakeState(mAdapter.getDevices());
                }
            }
        }
    }
    /**
     * Returns at once unless this is a voox build with at least one device. Otherwise each call
     * starts its own thread, which asks DeviceWakenApi for each device's status. A status of 4
     * sets canWakeUp. The flag is only ever set, never cleared, and the thread does not notify the
     * adapter, so changes appear on the next redraw.
     */
    public void refreshDevWakeState(final CopyOnWriteArrayList<Device> devices) {
        boolean isvoox = getResources().getBoolean(R.bool.is_voox);
        if (!isvoox || devices == null || devices.size() <= 0)
            return;

        new Thread(new Runnable() {
            private DeviceWakenApi mWakenApi;

            @Override
            public void run() {
                if (mWakenApi == null) {
                    mWakenApi = new DeviceWakenApi();
                }
                for (Device device : devices) {
                    if (device != null) {
                        // 状态 4 表示设备可唤醒
                        int devStatus = mWakenApi.reqDevStatus(device.uid);
                        if (devStatus == 4) {
                            device.canWakeUp = true;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Creates the fragment and stores args as its arguments.
     */
    public static DeviceListFragment newInstance(Bundle args) {
        DeviceListFragment pane = new DeviceListFragment();
        pane.setArguments(args);
        return pane;
    }

    @Override
    protected
    @LayoutRes
    int getLayoutResource() {
        return R.layout.fragment_devicelist;
    }

    private MainPageViewClickListener mViewClickListener;
    private ListView mListView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is reused if it exists, but views are looked up again every time the view is
        // created.
        if (mAdapter == null) {
            mAdapter = new DevicePickerDialog.DeviceAdapter<>(getBaseActivity());
        }

        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_devicelist);

        mListView = (ListView) view.findViewById(R.id.list_devices);
        mListView.setEmptyView(view.findViewById(R.id.emptyview));
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        FloatingActionButton btn = (FloatingActionButton) view.findViewById(R.id.btn_float_adddev);
        // The fragment itself handles the add-device button; onClick forwards the press.
        btn.setOnClickListener(this);

        mRefresh.setOnRefreshListener(this);

        // The first load passes true so that an AncApi fetch is requested.
        reloadDeviceList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    /**
     * Empties the adapter; the database and AppLocal are left untouched.
     */
    public void clearDeviceList() {
        if (mAdapter != null) {
            dbg.d("york&& clearDeviceList:");
            mAdapter.update(Collections.<Device> emptyList());
        }
    }

    /**
     * In Elife mode it shows the activity's cached devices at once, then queries the cloud. On ret
     * 0 each camera is converted, saved with the user as both user and owner, passed to AppLocal
     * and shown. Otherwise, unless the app is the single CyuLife variant, it either requests an
     * AncApi fetch or only stops the spinner, and shows the cached devices in both cases. In the
     * single variant it does nothing.
     */
    public void reloadDeviceList(boolean needLoadNet) {
        if (getBaseActivity() == null) {
            return;
        }
        AppLocal app=(AppLocal) getBaseActivity().getApplication();
        if (app.isFromElife()) {
            mAdapter.update(getBaseActivity().getDevices(true));
            CyuLifeApi.queryCameraList(new GosgamCallBack<CyuLifeGetCameraListResponse>() {
                @Override
                public void onSuccess(CyuLifeGetCameraListResponse response) {
                    if(0==response.getRet()) {
                        List<CyuLifeCamera> camera_list = response.getCamera_list();
                        CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<Device>();
                        for (CyuLifeCamera camera : camera_list) {
                            final Device dev = camera2Device(camera);
                            // camera2Device returns null for a null camera or a detached fragment,
                            // and such entries are skipped.
                            if (dev != null) {
                                devices.add(dev);
                                getBaseActivity().getDbHelper().addDevice(getBaseActivity().getUser_2(), dev.uid, dev.name, getBaseActivity().getUser_2());
                            }
                        }
                        AppLocal.refreshDevices(devices, mDbHelper, true);

                        mAdapter.update(devices);
                        if(mRefresh != null) {
                            mRefresh.setRefreshing(false);
                        }
                    }
                }

                @Override
                public void onFail(String errMsg) {
                    dbg.e("queryCameraList failed:" + errMsg);
                    if(mRefresh!=null) {
                        mRefresh.setRefreshing(false);
                    }
                }
            });
        }else if (getBaseActivity() != null && !AppLocal.isCyuLifeSingle()) {
            if (needLoadNet) {
                AncApi.getDeviceList();
            } else {
                if (mRefresh != null) {
                    mRefresh.setRefreshing(false);
                }
            }
            dbg.d("york&& reloadDeviceList:" + getBaseActivity().getDevices(true).size());
            mAdapter.update(getBaseActivity().getDevices(true));
        }

    }
    /**
     * The user field is set only when the activity's user is non-empty. Otherwise it stays as the
     * two-argument constructor left it.
     */
    private Device camera2Device(CyuLifeCamera camera) {
        if (camera == null) {
            dbg.e("Get no device from elife-clound");
            return null;
        }

        Device device = new Device(camera.getId(), camera.getName());
        if (getBaseActivity() == null) {
            return null;
        }else if (!TextUtils.isEmpty(getBaseActivity().getUser_2())) {
            device.user = getBaseActivity().getUser_2();
        }

        return device;
    }

    /**
     * Redraws the rows without changing the list, through the adapter's refresh and
     * invalidateViews.
     */
    public void reloadDeviceState() {
        if (getBaseActivity() == null) {
            return;
        }
        mAdapter.refresh();
        mListView.invalidateViews();
    }

    /**
     * Shows the spinner and starts a fresh thread running mRefreshRunnable. The result paths in
     * that runnable stop the spinner again.
     */
    @Override
    public void onRefresh() {
        mRefresh.setRefreshing(true);

        if (mRefreshThread != null) {
            mRefreshThread.interrupt();
            mRefreshThread = null;
        }
        mRefreshThread = new Thread(mRefreshRunnable, "refreshThread-list");
        mRefreshThread.start();
    }
    /**
     * Ignored while finishing. Only the add-device id is forwarded, with null as the second
     * argument.
     */
    @Override
    public void onClick(View v) {
        if (isFinishing()) {
            return;
        }
        int i = v.getId();
        if (R.id.btn_float_adddev == i) {
            if (mViewClickListener != null) {
                mViewClickListener.onViewClick(i, null);
            }
        }
    }

    /**
     * Looks up the camera for the tapped uid and forces a reconnect if it is not connected or has
     * timed out. isOffline is then checked in the same call; only an online camera opens the
     * player. In Elife mode the player opens only after cloud authorization returns ret 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Device device = (Device) mAdapter.getItem(position);
        TutkCamera mCamera = AppLocal.getIpCamera(device.uid);
        boolean isConn = mCamera.isConnected();
        if (!isConn || AppLocal.isTutkTimeout(device.uid)) {
            AppLocal.forceReconnect(device.uid);
        }
        if (!mCamera.isOffline()) {
            if (mAppLocal.isFromElife()) {
                authCyuLifeDevice(device);
            } else {
                toPlayerActivity(device);
            }

        }
    }

    /**
     * PlayerActivity reads the user, the P2P uid and the display name from these three extras.
     */
    private void toPlayerActivity(Device device){
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("extra_user", getBaseActivity().getUser_2());
        intent.putExtra("extra_p2p_uid", device.uid);
        intent.putExtra("extra_device_name", device.name);
        getContext().startActivity(intent);
    }

    /**
     * A null device or an empty uid does nothing. A failed request shows a short toast saying
     * authentication failed, and a non-zero ret does nothing.
     */
    private void authCyuLifeDevice(final Device device){
        if (device != null) {
            String uid = device.uid;

            if (TextUtils.isEmpty(uid)) {
                return;
            }
            CyuLifeApi.authCamera(uid, new GosgamCallBack<CyuLifeBaseResponse>() {
                @Override
                public void onSuccess(CyuLifeBaseResponse response) {
                    if (response.getRet() == 0) {
                        dbg.d("auth camera success");
                        toPlayerActivity(device);
                    }
                }

                @Override
                public void onFail(String errMsg) {
                    Toast.makeText(getContext(),"鉴权失败",Toast.LENGTH_SHORT).show();
                    dbg.d("auth camera error,error msg->>>" + errMsg);
                }
            });
        }
    }

    /**
     * Without a listener, the add-device button press is ignored.
     */
    public void setViewClickListener(MainPageViewClickListener viewClickListener) {
        mViewClickListener = viewClickListener;
    }
}
