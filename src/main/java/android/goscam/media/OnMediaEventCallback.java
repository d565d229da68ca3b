package android.goscam.media;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

public interface OnMediaEventCallback {

	/**
	 * Callbacks come from the P2P session layer and are keyed by device uid.
	 */
	void onNewVideoFrame(String uid, AVFrame frame); /** video frame reaches */

	void onNewAudioFrame(String uid, AVFrame frame); /** audio frame reaches */

	int P2P_CONNECT_OK = 1; /** P2P connect ok */
	int P2P_CONNECT_FAIL = 2; /** P2P connect failure */
	int P2P_VIDEO_START_TIMEOUT = 3; /** Video start time out */
	int P2P_VIDEO_START_OK = 4; /** Video start ok */
	int P2P_VIDEO_START_FAIL = 5; /** P2P video start failure */
	int P2P_VIDEO_STOP_OK = 6; /** Video stop_ok */
	int P2P_VIDEO_STOP_FAIL = 7; /** video stop fail */

	int P2P_AUDIO_START_TIMEOUT = 8; /** Audio start time out */
	int P2P_AUDIO_START_OK = 9; /** Audio start ok */
	int P2P_AUDIO_START_FAIL = 10; /** Audio start fail */
	int P2P_AUDIO_STOP_OK = 11; /** Audio stop_ok */
	int P2P_AUDIO_STOP_FAIL = 12; /** Audio stop fail */

	int P2P_SPEAK_START_TIMEOUT = 13; /** Speaker start time out */
	int P2P_SPEAKER_START_OK = 14; /** Speaker start ok */
	int P2P_SPEAKER_START_FAIL = 15; /** Speaker start fail */
	int P2P_SPEAKER_STOP_OK = 16; /** Speaker stop_ok */
	int P2P_SPEAKER_STOP_FAIL = 17; /** Speaker stop fail */
	int P2P_VIDEO_QUALITY_CHANGED = 18; /** video quality changed */
	int P2P_VIDEO_QUALITY_UNCHANGED = 19; /** video quality unchanged */
	int P2P_VIDEO_PTZ_MOVED = 20; /** ptz moved */

	int P2P_VIDEO_CONNECTED_ERROR = 21; /** video connect exception */
	int P2P_AUDIO_CONNECTED_ERROR = 22; /** audio connect exception */
	int P2P_CMD_RECEIVER_TIME_OUT = 23; /** cmd receiver time out */
	int P2P_DOWNLOAD_START_TIMEOUT = 24; /** download start timeout */

	int P2P_DOWNLOAD_CONNECTED_ERROR = 25; /** download connect exception */
	int P2P_DOWNLOAD_PROGRESS_UPDATE = 26; /** download progress */
	int P2P_DOWNLOAD_OVER = 27; /** download over */
	int P2P_DOWNLOAD_FAIL = 28; /** download fail */
	/**
	 * The same value as P2P_DOWNLOAD_FAIL, so a state of 28 cannot tell the two apart.
	 */
	int P2P_RECEIVER_CONNECTED_ERROR = 28;/** receiver connect exception */

	int P2P_CONNECTED_ERROR = 29; /** connect exception of common */
	/**
	 * The same value as P2P_CONNECTED_ERROR, so a switch on state cannot have separate cases for
	 * both.
	 */
	int P2P_DOWNLOAD_RESTART_CONTINUE = 29; /** download and restart for
											 * old version */
	int P2P_DOWNLOAD_RESTART_CONTINUE_VER2 = 30; /*
												 * download and restart for
												 * version 2
												 */

	/**
	 * P2P状态回调
	 * 
	 * @param uid
	 * 
	 * @param STATE
	 *            状态 <br>
	 *            如下：<br>
	 *            {@link #P2P_CONNECT_OK} p2p连接成功<br>
	 *            {@link #P2P_CONNECT_FAIL} p2p连接失败<br>
	 *            {@link #P2P_VIDEO_START_TIMEOUT} video启动超时<br>
	 *            {@link #P2P_VIDEO_START_OK} video启动成功<br>
	 *            {@link #P2P_VIDEO_START_FAIL} video启动失败<br>
	 *            {@link #P2P_VIDEO_STOP_OK} video停止成功<br>
	 *            {@link #P2P_VIDEO_STOP_FAIL} video停止失败<br>
	 *            {@link #P2P_AUDIO_START_OK} audio监听启动成功<br>
	 *            {@link #P2P_AUDIO_START_FAIL} audio监听启动失败<br>
	 *            {@link #P2P_AUDIO_STOP_OK} audio监听停止成功<br>
	 *            {@link #P2P_AUDIO_STOP_FAIL} audio监听停止失败<br>
	 *            {@link #P2P_SPEAK_START_TIMEOUT} speak启动超时<br>
	 *            {@link #P2P_SPEAKER_START_OK} speak启动成功 <br>
	 *            {@link #P2P_SPEAKER_START_FAIL} speak启动失败<br>
	 *            {@link #P2P_SPEAKER_STOP_OK} speak停止成功<br>
	 *            {@link #P2P_SPEAKER_STOP_FAIL} speak停止失败<br>
	 *            {@link #P2P_VIDEO_QUALITY_CHANGED} video品质改变<br>
	 *            {@link #P2P_VIDEO_QUALITY_UNCHANGED} video 品质不变<br>
	 *            {@link #P2P_AUDIO_CONNECTED_ERROR} audio 连接异常<br>
	 *            {@link #P2P_VIDEO_CONNECTED_ERROR} video 连接异常<br>
	 *            {@link #P2P_CMD_RECEIVER_TIME_OUT} cmd receiver 超时<br>
	 *            {@link #P2P_DOWNLOAD_START_TIMEOUT} download start 超时<br>
	 *            {@link #P2P_DOWNLOAD_CONNECTED_ERROR} download 连接异常<br>
	 *            {@link #P2P_DOWNLOAD_PROGRESS_UPDATE} download 进度更新<br>
	 *            {@link #P2P_DOWNLOAD_OVER} download 结束<br>
	 *            {@link #P2P_DOWNLOAD_FAIL} download 失败<br>
	 *            {@link #P2P_RECEIVER_CONNECTED_ERROR} receiver 连接异常<br>
	 *            {@link #P2P_DOWNLOAD_RESTART_CONTINUE_VER2} 下载连接异常<br>
	 *            {@link #P2P_DOWNLOAD_RESTART_CONTINUE} (老版本用)下载断开，尝试重新连接并继续下载
	 * 
	 */
	void onP2PMediaEvent(String uid, int state, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp res,
			Object... args);

}
