/*
 * Turns a server response into typed results. The base class decodes the text and reads the header
 * fields, then hands the whole JSONObject to parse(JSONObject), which stores it. The parseXxx
 * calls read from that stored object, so they work only after construction. The private
 * constructors build a synthetic response with genResp and feed the text back through the same
 * string path.
 */
package android.goscam.anc.json;

import android.goscam.anc.AncApi;
import android.goscam.anc.bin.AncDevice;
import android.goscam.dbg.dbg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonRespParser extends RespDataParser {

	/**
	 * Set from inside the base constructor through parse. It has no initializer because one would
	 * run after super() and overwrite it. It stays null when the input text was empty.
	 */
	private JSONObject mJSONObject;

	private CommonRespParser(int evtType, int dataType, int handle, int status, int userParam) {
		this(evtType, dataType, handle, status, userParam, null, null);
	}

	private CommonRespParser(int evtType, int dataType, int handle, int status, int userParam, String evtName, String desc) {
		this(genResp(evtType, dataType, handle, status, userParam, evtName, desc));
	}

	public CommonRespParser(String jsonMesg) {
		super(jsonMesg);
	}

	@Override
	public void parse(JSONObject jobj) {
		mJSONObject = jobj;
	}

	@Override
	protected StringBuilder buildExtraJsonStr(StringBuilder sb) {
		return super.buildExtraJsonStr(sb);
	}

	/**
	 * account creation prepare response
	 *
	 * @return user id and verification code
	 */
	public Object[] parseCreateAccountPrepare() {
		String userId = (String) checkParseField(mJSONObject, "userid", TYPE_STR);
		String smsCode = (String) checkParseField(mJSONObject, "code", TYPE_STR);
		// Either element is null when its key is missing or cannot be read as a string.
		return new Object[] { userId, smsCode };
	}

	/**
	 * query user device info
	 *
	 * @return device list
	 */
	public AncDevice[] parseDeviceList() {
		//routerlist
		JSONArray jarr = (JSONArray) checkParseField(mJSONObject, "iRouterList", TYPE_JARR);
		// The result is null when "iRouterList" is missing, not an array or empty. Otherwise it
		// has one slot per entry, and an entry that is not an object is logged and leaves its slot
		// null, so callers must check each element. The string fields of a device may also be
		// null.
		AncDevice[] devs = null;
		if (jarr != null && jarr.length() != 0) {
			devs = new AncDevice[jarr.length()];
			for (int i = 0; i < devs.length; i++) {
				try {
					JSONObject jo = jarr.getJSONObject(i);
					String p2pDomain = (String) checkParseField(jo, "p2pIp", TYPE_STR);
					String deviceUID = (String) checkParseField(jo, "devId", TYPE_STR);
					String deviceName = (String) checkParseField(jo, "devName", TYPE_STR);
					String devUsr = (String) checkParseField(jo, "devUsr", TYPE_STR);
					String devPass = (String) checkParseField(jo, "devPasswd", TYPE_STR);
					// An entry missing "service", "enable" or "rights" is skipped and its slot
					// left null, like a bad entry.
					Integer deviceClass = (Integer) checkParseField(jo, "service", TYPE_INT);
					Integer enableService = (Integer) checkParseField(jo, "enable", TYPE_INT);
					Integer userPermission = (Integer) checkParseField(jo, "rights", TYPE_INT);
					if (deviceClass == null || enableService == null || userPermission == null) {
						continue;
					}
					devs[i] = new AncDevice(p2pDomain, deviceUID, deviceName, devUsr, devPass, deviceClass, enableService, userPermission);
				} catch (JSONException e) {
					dbg.e(e);
					e.printStackTrace();
				}
			}
		}
		return devs;
	}

	/**
	 * JSONObject.put drops keys whose value is null, so a null evtName or desc is left out. The
	 * text is URL-decoded again on the way in, so a "+" or "%" in desc would change.
	 */
	private static final String genResp(int evtType, int dataType, int handle, int status, int userParam, String evtName, String desc) {
		JSONObject json = new JSONObject();
		try {
			json.put("eventType", evtType);
			json.put("dataType", dataType);
			json.put("handle", handle);
			json.put("status", status);
			json.put("userparam", userParam);
			json.put("evtname", evtName);
			json.put("desc", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public static final CommonRespParser genForgetPassVerifyErrResp() {
		// Both dataType and handle are -271 (-257 - 14), and status is 0.
		return new CommonRespParser(9999008, -257 - 14, -257 - 14, 0,
				AncApi.EAncApi.ForgetPasswd.CODE);
	}
}
