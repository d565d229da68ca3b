/*
 * The current uid can move away from the uid the screen was opened with when a fragment is shown
 * with another extra_p2p_uid. Rename and remove always act on the current uid. replaceFragment is
 * the one place that switches screens: it updates the uid, name, current tag and fragment, toolbar
 * and title, then commits. The settings button and back both go through it. The camera is cached
 * and dropped whenever the uid changes.
 */
package com.zaldefen.ulifeplus.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.goscam.anc.AncApi;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.TutkCamera;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.dialog.ConfirmDialog;
import com.zaldefen.ulifeplus.dialog.RenameDialog;
import com.zaldefen.ulifeplus.fragment.DevSettingsFragment;
import com.zaldefen.ulifeplus.fragment.EventListFragment;
import com.zaldefen.ulifeplus.fragment.MediaBaseFragment;
import com.zaldefen.ulifeplus.fragment.player.MediaPlayerFragment;
import com.zaldefen.ulifeplus.fragment.player.MultiPlayerFragment;

/**
 * The player screen of one camera, opened from the device list with extra_user, extra_p2p_uid and
 * extra_device_name. It hosts one fragment at a time in content_frame: 0 the live player, 1 the
 * device settings, 4 the four-camera view, 5 the SD-card events. Camera events reach the fragment
 * whose tag is in the message's what. It also takes the settings' rename and remove results.
 */
public class PlayerActivityBase extends ActivityBase implements RenameDialog.OnRenameDialogListener,
        ConfirmDialog.OnConfirmDlgResultListener {
    public static final int TAG_PLAYER = 0;
    public static final int TAG_SETTINGS = 1;
    public static final int TAG_MULTI_PLAYER = 4;
    public static final int TAG_EVENT_LIST = 5;

    private String mP2PUid;
    /**
     * Set once from the intent and never changed; mP2PUid follows the camera being shown.
     */
    private String mP2PUidOrigin;
    private String mDeviceName;
    /**
     * Null until setIpCamera. It is cleared when the uid changes, and getIpCamera then looks the
     * camera up in AppLocal.
     */
    private TutkCamera mIpCamera;
    private int mLastOrientation;
    /**
     * -1 until the first replaceFragment.
     */
    private int mCurrentTag = -1;
    /**
     * Kept in step with mCurrentTag; null before the first fragment.
     */
    private MediaBaseFragment mCurrentFragment;
    private View mToolbar;
    private TextView mTxtTitle;

    @Override
    public void preOnCreateContentView() {
        Intent intent = getIntent();
        mP2PUidOrigin = intent.getStringExtra("extra_p2p_uid");
        mP2PUid = mP2PUidOrigin;
        mDeviceName = intent.getStringExtra("extra_device_name");
        // The orientation at start; onConfigurationChanged keeps it current.
        mLastOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar = findViewById(R.id.layout_player_toolbar);
        mTxtTitle = (TextView) findViewById(R.id.txt_playertitle);
        findViewById(R.id.btn_backspace).setOnClickListener(this);
        findViewById(R.id.btn_player_settings).setOnClickListener(this);
        // Runs on every creation, including after a recreation, so the screen always starts at the
        // player. The replace takes out any fragment restored into content_frame.
        replaceFragment(TAG_PLAYER, null);
    }

    public String getP2PUid() {
        return mP2PUid;
    }

    /** A camera set before for another uid is dropped. */
    public void setP2PUid(String uid) {
        mP2PUid = uid;
        // A camera cached for "A" is dropped by setP2PUid("B") or by null, so the next getIpCamera
        // looks up B. The same uid keeps the cache.
        if (mIpCamera != null && (uid == null || !uid.equals(mIpCamera.p2pId))) {
            mIpCamera = null;
        }
    }

    /** The uid the player was opened with; the four-camera slots are kept under it. */
    public String getP2PUidOrigin() {
        return mP2PUidOrigin;
    }

    public TutkCamera getIpCamera() {
        // The looked-up camera is not stored, so every call looks it up again until setIpCamera is
        // used.
        return mIpCamera != null ? mIpCamera : AppLocal.getIpCamera(mP2PUid);
    }

    public void setIpCamera(TutkCamera camera) {
        mIpCamera = camera;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getUsrName() {
        return getUser_2();
    }

    /** A Configuration.ORIENTATION_* value. */
    public int getLastOrientation() {
        return mLastOrientation;
    }

    public static String getFragmentTagName(int tag) {
        switch (tag) {
            case TAG_PLAYER:
                return "MediaPlayerFragment";
            case TAG_SETTINGS:
                return "DevSettingsFragment";
            case TAG_MULTI_PLAYER:
                return "MultiPlayerFragment";
            case TAG_EVENT_LIST:
                return "EventListFragment";
            default:
                // These names are also the fragment manager tags; an unknown tag 2 gives
                // "Fragment-2".
                return "Fragment-" + tag;
        }
    }

    public static String getOrientationName(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                // Values other than portrait and landscape show their number, for example
                // "undefined(0)".
                return "undefined(" + orientation + ")";
        }
    }

    public void replaceFragment(int tag, Bundle args) {
        // A plain commit, which throws if the activity's state has already been saved.
        replaceFragment(tag, false, args);
    }

    /**
     * Shows the fragment of the tag. An extra_p2p_uid in args becomes the current uid, with its
     * saved name. With allowStateLoss the change is committed even after the state was saved.
     */
    public void replaceFragment(int tag, boolean allowStateLoss, Bundle args) {
        if (args != null && args.containsKey("extra_p2p_uid")) {
            // Only when the key is present. A null value under the key sets the uid to null and
            // drops the cached camera.
            setP2PUid(args.getString("extra_p2p_uid"));
            // The name comes from the database for the new uid and replaces the intent's name.
            mDeviceName = getDbHelper().getDeviceName(mP2PUid);
        }
        MediaBaseFragment fragment;
        switch (tag) {
            case TAG_PLAYER:
                fragment = MediaPlayerFragment.newInstance(args);
                break;
            case TAG_SETTINGS:
                fragment = DevSettingsFragment.newInstance(args);
                break;
            case TAG_MULTI_PLAYER:
                fragment = MultiPlayerFragment.newInstance(args);
                break;
            case TAG_EVENT_LIST:
                fragment = EventListFragment.newInstance(args);
                break;
            default:
                dbg.w("no fragment for tag " + tag);
                // An unknown tag returns before any state changes, so the current fragment stays.
                return;
        }
        dbg.i("show " + getFragmentTagName(tag), mP2PUid);
        // Updated before the commit, which runs later, so UI messages already reach the new
        // fragment.
        mCurrentTag = tag;
        mCurrentFragment = fragment;
        // The toolbar is hidden only for the four-camera view.
        mToolbar.setVisibility(tag == TAG_MULTI_PLAYER ? View.GONE : View.VISIBLE);
        if (tag == TAG_PLAYER) {
            // Only the player sets the title; other fragments leave it as it was.
            mTxtTitle.setText(mDeviceName);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, getFragmentTagName(tag));
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
        MediaBaseFragment fragment = mCurrentFragment;
        // Messages whose what is not the current fragment's tag are dropped.
        if (fragment != null && msg.what == fragment.getFragmentTag()) {
            // This holds only when the instance is a PlayerActivity; otherwise the cast throws
            // ClassCastException.
            fragment.onHandleFragmentUiMessage((PlayerActivity) this, msg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                onBackPressed();
                break;
            case R.id.btn_player_settings:
                Bundle args = new Bundle();
                // Settings open for the current uid, and replaceFragment reloads its name from the
                // database.
                args.putString("extra_p2p_uid", mP2PUid);
                replaceFragment(TAG_SETTINGS, args);
                break;
            default:
                break;
        }
    }

    /** The player closes the screen; another fragment goes back to the player when it allows. */
    @Override
    public void onBackPressed() {
        // Back closes the screen from the player, or when no fragment has been shown yet.
        if (mCurrentTag == TAG_PLAYER || mCurrentFragment == null) {
            super.onBackPressed();
        } else if (mCurrentFragment.onBackPressed()) {
            replaceFragment(TAG_PLAYER, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fragments read this through getLastOrientation.
        mLastOrientation = newConfig.orientation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** A new name from the settings' rename dialog: saved locally, in the list and the account. */
    @Override
    public void onRenameDialogYes(Bundle bundle, String newName) {
        String uid = getP2PUid();
        // Saved in the database, then in AppLocal's list, and in the account only when user
        // management is on and the single mode is off.
        getDbHelper().setDeviceName(uid, newName);
        AppLocal.updateDeviceName(uid, newName);
        if (getResources().getBoolean(R.bool.hasUserManager) && !AppLocal.isCyuLifeSingle()) {
            AncApi.updateDeviceInfo(uid, newName);
        }
        mDeviceName = newName;
        if (mCurrentFragment instanceof DevSettingsFragment) {
            ((DevSettingsFragment) mCurrentFragment).getItemInfo().setDescription(newName);
        }
    }

    /** Removing the camera was confirmed: it is deleted, unbound, the list reloads, the player closes. */
    @Override
    public void onConfirmDialogYes(Bundle args) {
        String uid = getP2PUid();
        getDbHelper().removeDevice(getUsrName(), uid);
        if (getResources().getBoolean(R.bool.hasUserManager) && !AppLocal.isCyuLifeSingle()) {
            // The second argument is true when the device is not from sharing.
            AncApi.unbind(uid, !AppLocal.isDeviceFromShared(uid));
        }
        // The broadcast lets device-list screens reload before this screen closes.
        sendBroadcast(new Intent("action_devlist_changed"));
        finish();
    }

    @Override
    public void onConfirmDialogNo(Bundle args) {
    }
}
