/*
 * Hosts the app's main screen: a content frame that swaps between a device list, a message list,
 * user settings and a help page, with a title bar and a foot bar kept in step with the page shown.
 * The current page is tracked as an integer tag in mCurrentTag. replaceFragment is the one path
 * that changes it, and it redraws both bars before it swaps the fragment. Device-list refreshes
 * come from three sources: device-service callbacks, a broadcast receiver and onResume. They only
 * reach the fragment when the device-list page is current, so the mNeedReloadDevList flag lets a
 * later resume catch up.
 */
package com.zaldefen.ulifeplus.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.um.LoginActivity;
import com.zaldefen.ulifeplus.activity.um.ResetPasswordActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.zaldefen.ulifeplus.commen.Constant;
import com.zaldefen.ulifeplus.db.Account;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.AboutDialog;
import com.zaldefen.ulifeplus.dialog.ContactDialog;
import com.zaldefen.ulifeplus.dialog.PictureDialog;
import com.zaldefen.ulifeplus.dialog.PushEnableDialog;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep1Dialog;
import com.zaldefen.ulifeplus.fragment.DeviceListFragment;
import com.zaldefen.ulifeplus.fragment.FAQFragment;
import com.zaldefen.ulifeplus.fragment.PushMessageFragment;
import com.zaldefen.ulifeplus.fragment.UserSettingsFragment;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;
import com.zaldefen.ulifeplus.utils.SPUtils;
import com.zaldefen.ulifeplus.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class MainActivityBase extends ActivityBase
		implements AppLocal.OnAlarmListener, MainPageViewClickListener, AncApi.IAncApiCallback {
	/**
	 * Page tags. The value of the current tag is saved under "current_tag" and restored in
	 * initData. The setup step tags must stay consecutive, because step-by-step back navigation
	 * reaches the previous step by subtracting one.
	 */
	public static final int TAG_MESSAGE = 2;
	private static final int TAG_DEVLIST = 0;
	private static final int TAG_USRSETTINGS = 1;
	private static final int TAG_WEB = 3;

	private static final int TAG_DEVSETUP_STEP1 = 4;
	private static final int TAG_DEVSETUP_STEP2 = 5;
	private static final int TAG_DEVSETUP_STEP4 = 6;
	private static final int TAG_DEVSETUP_STEP5 = 7;

	private static final int TAG_RESETPASSWORD = 8;

	private String mELifeUser = null; // C+ELift时，自定义的user
	private boolean mELifeStartError; // 出现了C+ELift启动错误

	private View toolbar;

	private int mLastRootTag = -1;// 上次的根页面Tag,针对setup页面
	private int mCurrentTag = -1;// 当前Fragment的Tag
	/**
	 * Set by LocalEventReceiver whenever device data changes, so that onResume reloads the list
	 * from local data.
	 */
	private boolean mNeedReloadDevList = false;
	private TextView tv_push_msg_edit;

	private LocalEventReceiver mLocalEventReceiver;

	private String mUidToAdd;// 要添加的设备UID
	private String mNameToAdd;// 要添加的设备名称

	@Override
	public void preOnCreateContentView() {
		
	}
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A start with no logged-in user outside single-app mode only forwards to the login page
		// and finishes. It returns before the service callback and broadcast receiver are set up.
		super.onCreate(savedInstanceState);
		// With a user manager, a start while no one is logged in shows the login page instead.
		if (!AppLocal.isLogined && !AppLocal.isCyuLifeSingle()) {
			startLoginPage((String) SPUtils.getValue("latest_logined_user", AppLocal.USER_TEST));
			finish();
			return;
		}
		AncApi.addCallback(this);

		// initData must run before replaceFragment, because it sets mUser and chooses the tag to
		// restore.
		int lastTag = initData(savedInstanceState);

		// 初始化 titleBar
		initTitleBar();
		replaceFragment(lastTag);// 选择显示碎片

		toolbar = findViewById(R.id.layout_toolbar);

	}

	private int initData(Bundle savedInstanceState) {
		// The receiver is created once and kept, so onDestroy can unregister the same instance.
		if (mLocalEventReceiver == null) {
			mLocalEventReceiver = new LocalEventReceiver(this);
		}

		try {
			// A registration failure is only logged. The page still opens but will not react to
			// device broadcasts.
			registerReceiver(mLocalEventReceiver, LocalEventReceiver.getIntentFilter());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// In companion-launch mode the user name is generated rather than stored: "ELIFE" plus the
		// current time in milliseconds, for example ELIFE1700000000000.
		if (mAppLocal.isFromElife()) {// C+E
			mELifeUser = "ELIFE" + System.currentTimeMillis();
			mUser = mELifeUser;
		}
		// 初始化user
		if (TextUtils.isEmpty(getUser_2())) {
			// Falls back to the last logged-in user saved in preferences, or to AppLocal.USER_TEST
			// if none was saved.
			mUser = (String) SPUtils.getValue("latest_logined_user", AppLocal.USER_TEST);
		}
		dbg.w("user=" + getUser_2(), "mLoginedUser=" + mAppLocal.mLoginedUser);

		// 显示Tag碎片
		int lastTag = TAG_DEVLIST;
		// After a recreation, the page saved by onSaveInstanceState is shown again; otherwise the
		// device list is shown.
		if (savedInstanceState != null && savedInstanceState.containsKey("current_tag")) {
			lastTag = savedInstanceState.getInt("current_tag", TAG_DEVLIST);
		}
		return lastTag;

	}

	/**
	 * 初始化TitleBar
	 */
	protected void initTitleBar() {
		// 初始化按钮
		findViewById(R.id.btn_backspace).setOnClickListener(this);
		findViewById(R.id.btn_add_device).setOnClickListener(this);
		findViewById(R.id.btn_devlist).setOnClickListener(this);
		findViewById(R.id.btn_usrsettings).setOnClickListener(this);
		findViewById(R.id.btn_message).setOnClickListener(this);

	}

	private void initELifeData() {
		// Keeps an existing generated user name across repeated starts, so the same session user
		// is reused until the activity is recreated.
		if (TextUtils.isEmpty(mELifeUser))
			mELifeUser = "ELIFE" + System.currentTimeMillis();
		mAppLocal.mLoginedUser = mELifeUser;
		mUser = mELifeUser;
		mAppLocal.setIsFromElife(true);
		// Empties the visible list, because onStart has just removed all devices for the new
		// session user.
		clearFragmentDeviceList();
		findViewById(R.id.rl_elife_error).setVisibility(View.GONE);

	}

	private void showELifeStartError() {
		// Clears the launch flag and wires both the error text and the icon to startElifeApp, so
		// tapping either opens the companion app.
		mELifeStartError = true;
		mAppLocal.setIsFromElife(false);
		findViewById(R.id.txt_elife_error).setOnClickListener(this);
		findViewById(R.id.img_elife_icon).setOnClickListener(this);
		findViewById(R.id.rl_elife_error).setVisibility(View.VISIBLE);
	}

	private void startElifeApp() {
		// The launch intent is null when that package is not installed, and then the tap does
		// nothing.
		Intent i = getPackageManager().getLaunchIntentForPackage("com.elife.mobile");
		if (i != null)
			startActivity(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-checked on every start, not just on creation, so coming back without a companion
		// launch switches the screen to the error banner.
		if (AppLocal.isCyuLifeSingle()) {// C+E单应用
			if (mAppLocal.isFromElife()) {
				AppLocal.removeAllDevices();
				mELifeStartError = false;
				mAppLocal.setIsFromElife(true);
				initELifeData();
			} else {// 显示启动错误提示
				showELifeStartError();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		mAppLocal.setOnAlarmListener(this);

		// 如果是推送消息，跳转到此页面
		Intent i = getIntent();
		// Only an intent carrying a push-message id is treated as a notification tap. It opens the
		// requested page and the picture dialog, and marks the message read; an id of -1 is passed
		// when the extra is absent.
		if (i != null && i.hasExtra(PushMessageFragment.EXTRA_ID)) {
			replaceFragment(i.getIntExtra("current_tag", TAG_DEVLIST), i.getExtras());
			PictureDialog.show(MainActivityBase.this, i.getExtras()).setNeedExitApp(true);
			getDbHelper().setPushMessageToRead(i.getLongExtra(PushMessageFragment.EXTRA_ID, -1));
			// Clearing the intent stops the same notification from being replayed on the next
			// resume.
			this.setIntent(null);

		} else if (mNeedReloadDevList) {// 判断设备状态是否改变
			// Passing false reloads without a network fetch, because the receiver already asked
			// for one when the list changed.
			reloadFragmentDeviceList(false);
		}
	}

	@Override
	public void onAlarmListener() {
		// The unread badge is refreshed on every alarm. The open message list is refreshed only
		// when it is the fragment currently shown.
		showMessageFlag();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

		if (fragment instanceof PushMessageFragment) {
			PushMessageFragment messageFragment = (PushMessageFragment) fragment;
			messageFragment.updateList();
		}
	}

	public void showMessageFlag() {
		ImageView flag = (ImageView) findViewById(R.id.img_main_flag);

		List<Device> devices = getDevices(true);
		// With no device list the badge keeps its current state.
		if (devices == null)
			return;

		int count = getDbHelper().getUnReadMessageCount(devices);
		dbg.d("count=" + count);

		// Any count of one or more shows the badge, and zero or a negative count hides it.
		flag.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent lets onResume, which runs after this, handle a notification
		// tapped while the activity already existed.
		super.onNewIntent(intent);
		// 处理推送过来的消息
		this.setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addCallback in onCreate, so the service stops calling into a destroyed
		// activity.
		AncApi.removeCallback(this);
		try {
			if (mLocalEventReceiver != null) {
				unregisterReceiver(mLocalEventReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
		// Only integer codes are captured for the posted runnable. A null api maps to the Unknown
		// code and a null response to -101, which handleAncResult treats as failure.
		final int ancApiCode = api == null ? AncApi.EAncApi.Unknown.CODE : api.CODE;
		final int ancRetCode = resp == null ? -101 : resp.getDataType();

		// Bind, Unbind and UpdateDevice are logged and posted, but handleAncResult acts only on
		// GetDeviceList.
		if (api == AncApi.EAncApi.Bind || api == AncApi.EAncApi.Unbind || api == AncApi.EAncApi.UpdateDevice
				|| api == AncApi.EAncApi.GetDeviceList) {
			dbg.d(api, resp);
			// The result is handled on the UI thread, because it ends in fragment and view
			// updates.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleAncResult(ancApiCode, ancRetCode);
				}
			});

		}
	}

	private void handleAncResult(int ancApiCode, int ancRetCode) {
		switch (AncApi.EAncApi.parse(ancApiCode)) {
			case GetDeviceList:
				// Only a return code of 0 reloads. For example, -101 from a null response leaves
				// the list unchanged.
				if (ancRetCode == 0) {
					reloadAncDevices();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		onBackPressed(false);
	}

	/**
	 * 判断是否要退出
	 *
	 * @param stepByStep true: 要求一步一步退, false：直接退回到根页面
	 */
	private void onBackPressed(boolean stepByStep) {
		// Root pages finish the activity; sub-pages return to their parent page.
		switch (mCurrentTag) {
			case TAG_USRSETTINGS:
			case TAG_DEVLIST:
				finish();
				break;
			case TAG_MESSAGE:
				FragmentBase f = (FragmentBase) getSupportFragmentManager().findFragmentById(R.id.content_frame);
				// The message fragment may consume the back press itself. Only when it returns
				// true does the screen switch to the device list.
				if (f.onBackPressed()) {
					Map<String, Boolean> map = getDbHelper().getPushNoticeEnable(getUser_2());
					dbg.d("dev", "map=" + map);

					replaceFragment(TAG_DEVLIST);
				}
				break;
			case TAG_WEB:
				replaceFragment(TAG_USRSETTINGS);
				break;
			case TAG_DEVSETUP_STEP1: // 设置step1，返回到上级页面
				replaceFragment(mLastRootTag);
				break;
			case TAG_RESETPASSWORD:
				replaceFragment(TAG_USRSETTINGS);
				break;
			case TAG_DEVSETUP_STEP2:
			case TAG_DEVSETUP_STEP4:
			case TAG_DEVSETUP_STEP5:
				if (stepByStep) {// 返回到上一步页面
					// From STEP4 (6) this goes to STEP2 (5), which is why the step tags must stay
					// consecutive.
					replaceFragment(mCurrentTag - 1);
				} else {// 直接回到根页面
					replaceFragment(mLastRootTag);
				}
				break;
			default:
				super.onBackPressed();
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// Read back by initData after recreation.
			outState.putInt("current_tag", mCurrentTag);
			outState.putBoolean("reload_on_resume", mNeedReloadDevList);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * 重新加载设备列表
	 */
	private void reloadAncDevices() {
		// Like the other reload helpers below, this touches the fragment only when the device list
		// is the current page and the frame really holds a DeviceListFragment. Otherwise the call
		// is a no-op.
		if (mCurrentTag == TAG_DEVLIST) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment != null && fragment instanceof DeviceListFragment) {
				((DeviceListFragment) fragment).reloadAncDevices();
			}
		}
	}

	/**
	 * 重新加载设备列表
	 *
	 * @param needLoadNet 是否需要重新加载网络中的列表
	 */
	private void reloadFragmentDeviceList(boolean needLoadNet) {
		if (mCurrentTag == TAG_DEVLIST) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment != null && fragment instanceof DeviceListFragment) {
				DeviceListFragment deviceListFragment1 = (DeviceListFragment) fragment;
				// true also fetches the list from the network, false reloads without a network
				// fetch.
				deviceListFragment1.reloadDeviceList(needLoadNet);
			}
		}
	}

	private void clearFragmentDeviceList() {
		if (mCurrentTag == TAG_DEVLIST) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment != null && fragment instanceof DeviceListFragment) {
				DeviceListFragment deviceListFragment = (DeviceListFragment) fragment;
				deviceListFragment.clearDeviceList();
			}
		}
	}

	/**
	 * 重新加载设备状态
	 */
	private void reloadFragmentDevicesState() {
		if (mCurrentTag == TAG_DEVLIST) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment != null && fragment instanceof DeviceListFragment) {
				((DeviceListFragment) fragment).reloadDeviceState();
			}
		}
	}

	/**
	 * 切换fragment
	 *
	 * @param tag 参阅TAG_属性
	 * @return true:为切换碎片成功，false：切换失败
	 */
	private boolean replaceFragment(int tag) {
		return replaceFragment(tag, new Bundle());
	}

	protected boolean replaceFragment(int tag, Bundle args) {
		// Re-selecting the current page or passing -1 does nothing and returns false, so repeated
		// foot-bar taps do not rebuild the fragment.
		if (mCurrentTag == tag || -1 == tag)
			return false;

		FragmentBase<ActivityBase> fragment;
		// 处理标题栏
		updateTitleBar(tag);
		updateFootBar(tag);

		switch (tag) {
			case TAG_DEVLIST:
				// Each root page records itself as mLastRootTag, so back navigation from setup
				// pages knows where to return.
				mLastRootTag = TAG_DEVLIST;
				fragment = DeviceListFragment.newInstance(args);
				if (fragment == null)
					return false;
				DeviceListFragment deviceListFragment = (DeviceListFragment) fragment;
				deviceListFragment.setViewClickListener(this);
				break;
			case TAG_USRSETTINGS:
				mLastRootTag = TAG_USRSETTINGS;
				fragment = UserSettingsFragment.newInstance(args);
				if (fragment == null)
					return false;
				UserSettingsFragment usersettingsFragment = (UserSettingsFragment) fragment;
				usersettingsFragment.setViewClickListener(this);
				break;
			case TAG_MESSAGE:

				mLastRootTag = TAG_MESSAGE;


				// The message list is always scoped to the current user, and opening it clears all
				// notifications.
				args.putString("extra_user", getUser_2());
				fragment = PushMessageFragment.newInstance(args);
				if (fragment == null)
					return false;
				PushMessageFragment pushMessageFragment = (PushMessageFragment) fragment;
				pushMessageFragment.setViewClickListener(this);

				//这里做清除消息处理
				AppLocal.clearAllNotification();
				break;

			// The help page does not change mLastRootTag, and its back action leads to user
			// settings.
			case TAG_WEB:
				fragment = FAQFragment.newInstance(args);
				if (fragment == null) {
					return false;
				}
				break;
			default:
				return false;
		}

		// mCurrentTag changes only after a fragment was built, so a failed switch leaves the
		// recorded page as it was.
		mCurrentTag = tag;
		// commitAllowingStateLoss lets a switch go through even after state was saved, such as
		// from a callback arriving in the background, at the cost of that change possibly not
		// being restored.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

		return true;
	}


	private void resetPassword(Account account) {
		int ret = getDbHelper().resetPassword(account);
		int resId;
		// Maps the database result to a toast: -1 means failure, 0 means success, and any other
		// value shows the generic error.
		switch (ret) {
			case -1:// 失败
				resId = R.string.password_reset_failed;
				break;
			case 0:// 成功
				resId = R.string.password_reset_done;
				break;
			default:
				resId = R.string.password_reset_error;
				break;
		}

		// 显示提示框，提示用户
		toast(resId);
	}

	private String genUid() {
		// Builds a 20-character id: 16 characters picked at random from these 36 letters and
		// digits, then the fixed suffix "111A".
		String hex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder uid = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			int hexIdx = (int) (Math.random() * hex.length());
			uid.append(hex.charAt(hexIdx));
		}

		return uid.append("111" + "A").toString(); // "111A"
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Foot bar按钮事件
			case R.id.btn_devlist:// 设备列表
				replaceFragment(TAG_DEVLIST);
				break;

			case R.id.btn_message:// 消息列表
				replaceFragment(TAG_MESSAGE);
				break;
			case R.id.btn_usrsettings:// 设置列表
				replaceFragment(TAG_USRSETTINGS);
				break;
			case R.id.img_elife_icon:
			case R.id.txt_elife_error:
				startElifeApp();
				break;
			// title bar按钮事件
			case R.id.btn_backspace:
				// The title-bar back button steps back one setup step at a time, while the system
				// back button jumps straight to the root page.
				onBackPressed(true);
				break;
			case R.id.btn_float_adddev:
			// The floating add button and the title-bar add button open the same first setup
			// dialog.
			case R.id.btn_add_device:
				// 弹框进入添加设备流程
				SetupStep1Dialog.show(this, getUser_2());
				break;

		}
	}

	private void updateTitleBar(int tag) {
		TextView txtTitle = (TextView) findViewById(R.id.txt_maintitle);
		// update title & button
		// 隐藏所有按钮
		int btnAddDevVisibility = View.GONE;
		int btnBackspaceVisibility = View.GONE;
		int txtTileVisibility = View.VISIBLE;

		// -1 means no title, and the text is cleared below.
		int resTitle = -1;// needn't show title
		int elifeStartErrorVisibility = View.GONE;
		switch (tag) {
			case TAG_DEVLIST://default
				btnAddDevVisibility = View.VISIBLE;
				resTitle = R.string.device_list;
				// C+E启动错误时显示提示
				if (mELifeStartError) {
					elifeStartErrorVisibility = View.VISIBLE;
				}
				break;

			case TAG_USRSETTINGS:// 隐藏标题
				txtTileVisibility = View.GONE;
				break;
			case TAG_MESSAGE:
				resTitle = R.string.message;
				break;
			case TAG_WEB:
				resTitle = R.string.common_problms;
				btnBackspaceVisibility = View.VISIBLE;
				break;
			case TAG_DEVSETUP_STEP1:
				resTitle = R.string.add_device;
				btnBackspaceVisibility = View.VISIBLE;
				break;
			case TAG_DEVSETUP_STEP2:
				resTitle = R.string.add_device;
				btnBackspaceVisibility = View.VISIBLE;
				break;

			case TAG_DEVSETUP_STEP4:
				resTitle = R.string.add_device;
				btnBackspaceVisibility = View.VISIBLE;
				break;
			case TAG_DEVSETUP_STEP5:
				resTitle = R.string.add_device;
				btnBackspaceVisibility = View.VISIBLE;
				break;
			case TAG_RESETPASSWORD:
				resTitle = R.string.reset_password;
				btnBackspaceVisibility = View.VISIBLE;
				break;
			default:
				// An unknown tag returns before any view is touched, leaving the title bar as it
				// was.
				return;
		}
		if (resTitle != -1) {
			txtTitle.setText(resTitle);
		} else {
			txtTitle.setText(null);
		}

		findViewById(R.id.rl_elife_error).setVisibility(elifeStartErrorVisibility);
		findViewById(R.id.btn_backspace).setVisibility(btnBackspaceVisibility);
		findViewById(R.id.btn_add_device).setVisibility(btnAddDevVisibility);
		txtTitle.setVisibility(txtTileVisibility);
	}

	private void updateFootBar(int tag) {
		// The active page gets its highlighted icon and text color; every other entry keeps the
		// default icon and the _555555 color.
		int footbarVisibility = View.VISIBLE;

		ImageView imgDevLists = (ImageView) findViewById(R.id.img_devlist);
		ImageView imgUsrSettings = (ImageView) findViewById(R.id.img_usrsettings);
		ImageView imgMessage = (ImageView) findViewById(R.id.img_message);

		TextView txtDevLists = (TextView) findViewById(R.id.txt_devlist);
		TextView txtMessage = (TextView) findViewById(R.id.txt_message);
		TextView txtUsrSettings = (TextView) findViewById(R.id.txt_usrsettings);

		int resDevList = R.drawable.devlist_def;
		int resUsrSettings = R.drawable.usrsettings_def;
		int resMessage = R.drawable.message_def;

		int txtColorDevLists = R.color._555555;
		int txtColorUsrSettings = R.color._555555;
		int txtColorMessage = R.color._555555;
		switch (tag) {
			case TAG_DEVLIST:
				resDevList = R.drawable.devlist_hl;

				// The highlighted text is white when the Qilive flag or the is_videolight resource
				// is set, and main_footer_text_color otherwise.
				if (AppLocal.isQilive() || getResources().getBoolean(R.bool.is_videolight)) {
					txtColorDevLists = R.color.white;
				} else {
					txtColorDevLists = R.color.main_footer_text_color;
				}
				break;
			case TAG_USRSETTINGS:
				resUsrSettings = R.drawable.usrsettings_hl;
				if (AppLocal.isQilive() || getResources().getBoolean(R.bool.is_videolight)) {
					txtColorUsrSettings = R.color.white;
				} else {
					txtColorUsrSettings = R.color.main_footer_text_color;
				}

				break;
			case TAG_MESSAGE:
				if (AppLocal.isQilive() || getResources().getBoolean(R.bool.is_videolight)) {
					txtColorMessage = R.color.white;
				} else {
					txtColorMessage = R.color.main_footer_text_color;
				}
				resMessage = R.drawable.message_hl;

				break;
			case TAG_DEVSETUP_STEP1:
			case TAG_DEVSETUP_STEP2:
			case TAG_DEVSETUP_STEP4:
			case TAG_DEVSETUP_STEP5:
				// Setup and password-reset pages hide the whole foot bar.
				footbarVisibility = View.GONE;
				break;
			case TAG_RESETPASSWORD:
				footbarVisibility = View.GONE;
				break;
			default:
				// Unknown tags leave the foot bar untouched and skip the badge refresh.
				return;
		}
		// Each foot-bar view is null-checked because a layout may omit some of them.
		if (imgDevLists != null)
			imgDevLists.setBackgroundResource(resDevList);
		if (imgUsrSettings != null)
			imgUsrSettings.setBackgroundResource(resUsrSettings);
		if (imgMessage != null)
			imgMessage.setBackgroundResource(resMessage);
		if (txtDevLists != null)
			txtDevLists.setTextColor(getResources().getColor(txtColorDevLists));
		if (txtMessage != null)
			txtMessage.setTextColor(getResources().getColor(txtColorMessage));
		if (txtUsrSettings != null)
			txtUsrSettings.setTextColor(getResources().getColor(txtColorUsrSettings));
		// Switching pages also refreshes the unread badge, since opening the message list clears
		// notifications.
		showMessageFlag();

		findViewById(R.id.pnl_footer).setVisibility(footbarVisibility);
	}

	@Override
	public void onViewClick(int viewId, Account account) {
		switch (viewId) {

			case R.id.item_apns:// 推送设置
				PushEnableDialog.show(MainActivityBase.this, new Bundle());
				break;
			case R.id.btn_float_adddev://悬浮
				SetupStep1Dialog.show(this, getUser_2());//step1
				break;
			case R.id.btn_logout:// 退出登录
				logout();
				break;
			case R.id.item_about:// 关于我们
				AboutDialog.show(this, null);
				break;
			case R.id.item_contact_us:// 联系我们
				ContactDialog.show(this, null);
				break;
			case R.id.item_common_problems:// 常见问题
				// The first matching flavor flag decides the FAQ page. In the default case, the
				// Chinese page is used only for a Chinese locale in the zaldefen app.
				boolean isZaldefen = getResources().getBoolean(R.bool.is_zaldefen_app);
				Bundle args = new Bundle();
				if (getResources().getBoolean(R.bool.is_netciti)) {
					// Each flavor's FAQ address is passed to the help fragment as "extra_url".
					args.putString("extra_url", "http://faq.partner.example/mobile/faq-id.html");
					replaceFragment(TAG_WEB, args);
				}else if (getResources().getBoolean(R.bool.is_voox)) {
					args.putString("extra_url", "http://help.vendor.example/faq-en.html");
					replaceFragment(TAG_WEB, args);
				}
				else {//加载网页到这里面
					if (Tools.isChinese() && isZaldefen) {
						args.putString("extra_url", "http://help.vendor.example/faq.html");
					} else {
						args.putString("extra_url", "http://help.vendor.example/faq-en.html");
					}
					replaceFragment(TAG_WEB, args);//显示
				}

				break;
			case R.id.item_find_pwd:
				// 找回密码
				Intent forgetIntent = new Intent(this, ResetPasswordActivity.class);
				startActivity(forgetIntent);
				break;
		}
	}

	/**
	 * 处理用户退出登录
	 */
	private void logout() {
		// Logging out does nothing in single-app mode, since that mode has no login of its own.
		if (AppLocal.isCyuLifeSingle())
			return;
		boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);

		AppLocal.removeAllDevices();
		String user = mUser;
		// The user is saved so the login page can prefill it, and the stored password is cleared.
		SPUtils.setValue("latest_logined_user", user);
		// 清除登录密码
		SPUtils.setValue("last_auth_pwd", "");
		// With a user manager, logout also signs out of the device service, cancels every
		// notification, clears the logged-in flags and opens the login page. Without one, it only
		// stores "logined" as true and closes the screen.
		if (hasUserManager) {
			AncApi.logout();
			AppLocal.removeAllDevices();
			// 关闭所有通知
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			// 进入登录页面
			AppLocal.isLogined = false;
			SPUtils.setValue("logined", false);
			startLoginPage(user);
		} else {
			SPUtils.setValue("logined", true);
		}
		this.finish();
	}

	/** Opens the login page with the account filled in. */
	private void startLoginPage(String user) {
		Intent i = new Intent();
		i.setClass(this, LoginActivity.class);
		i.putExtra("extra_page", Constant.START_ACTIVITY_PAGE.LOGIN.name());
		i.putExtra("extra_user", user);
		startActivity(i);
	}

	/**
	 * 监听局部广播来更新界面
	 */
	private static class LocalEventReceiver extends BroadcastReceiver {
		/**
		 * Holding the activity weakly keeps the registered receiver from keeping a destroyed
		 * activity in memory.
		 */
		private final WeakReference<MainActivityBase> mWeakActivity;// 弱引用，避免造成内存泄露

		public LocalEventReceiver(MainActivityBase activity) {
			mWeakActivity = new WeakReference<MainActivityBase>(activity);
		}

		@Override
		public void onReceive(Context p1, Intent intent) {
			MainActivityBase activity = mWeakActivity == null ? null : mWeakActivity.get();
			// Broadcasts that arrive after the activity was collected or while it is finishing are
			// ignored.
			if (activity == null || activity.isFinishing())
				return;

			String action = intent.getAction();

			// Thumbnail and online/offline changes only refresh device states; a changed device
			// list reloads the list, including from the network.
			if ("action_thumb_saved".equals(action)) {
				activity.mNeedReloadDevList = true;
				activity.reloadFragmentDevicesState();
			} else if ("action_online_offline".equals(action)) {
				activity.mNeedReloadDevList = true;
				activity.reloadFragmentDevicesState();
			} else if ("action_devlist_changed".equals(action)) {
				activity.mNeedReloadDevList = true;
				activity.reloadFragmentDeviceList(true);
			}
		}

		private static IntentFilter getIntentFilter() {
			// These three actions are the only ones handled in onReceive.
			IntentFilter f = new IntentFilter();
			f.addAction("action_thumb_saved");
			f.addAction("action_online_offline");
			f.addAction("action_devlist_changed");

			return f;
		}
	}

	@Override
	public void onHandleUiMessage(ActivityBase activity, Message msg) {

	}
}
