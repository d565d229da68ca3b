/*
 * Base for player fragments that receive camera media events. It keeps the host activity's two P2P
 * uid values current, and it turns each event into a Message whose what is the subclass tag, arg1
 * the event code and obj the response. That message passes through preSendUiThreadMediaEvent on
 * its way to send. Audio and video frames are ignored here.
 */
package com.zaldefen.ulifeplus.fragment;

import android.goscam.dbg.dbg;
import android.goscam.media.OnMediaEventCallback;
import android.os.Bundle;
import android.os.Message;

import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * abstract fragment
 * 
 */
public abstract class MediaBaseFragment extends FragmentBase<PlayerActivity> implements OnMediaEventCallback {

	protected String mP2PUid;// 修改过的UID
	protected String mP2PUidOrigin;
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mP2PUid=getBaseActivity().getP2PUid();
		mP2PUidOrigin=getBaseActivity().getP2PUidOrigin();
	}
	@Override
	public void onResume() {
		// Refreshed before super.onResume, so a subclass that calls super first sees current
		// values in the rest of its own onResume.
		mP2PUid=getBaseActivity().getP2PUid();
		mP2PUidOrigin=getBaseActivity().getP2PUidOrigin();
		super.onResume();
	}

	@Override
	public void onNewAudioFrame(String uid, AVFrame frame) {

	}

	@Override
	public void onNewVideoFrame(String uid, AVFrame frame) {

	}

	@Override
	public abstract int getFragmentTag();

	@Override
	public void onP2PMediaEvent(String uid, int event, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp baseResp, Object... obj) {
		Message msg = Message.obtain();
		msg.what = getFragmentTag();
		// The extra obj arguments are not stored in the message; only the hook receives them.
		msg.arg1 = event;
		msg.obj = baseResp;
		// handler message to ui thread before
		 dbg.w("uid: " + uid, "event: " + event, PlayerActivity.getFragmentTagName(getFragmentTag()));
		preSendUiThreadMediaEvent(msg, uid, event, baseResp, obj);
	}

	/**
	 * Hook where a subclass can inspect or change the message before it is sent, or hold it back;
	 * by default it sends the message unchanged.
	 */
	protected void preSendUiThreadMediaEvent(Message msg, String uid, int event, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp baseResp, Object... obj) {
		send(msg);
	}


}
