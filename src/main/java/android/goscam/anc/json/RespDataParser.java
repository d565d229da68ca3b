/*
 * Base for JSON response parsers. The constructor runs parse(String), which cleans the text, reads
 * five common header ints and then calls the subclass's parse(JSONObject). Subclasses pull typed
 * fields with checkParseField, which logs and returns null instead of throwing. toJsonString
 * writes the header back out and lets a subclass append more through buildExtraJsonStr. The
 * setters return this so they can be chained.
 */
package android.goscam.anc.json;

import android.goscam.dbg.dbg;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RespDataParser implements IJsonParser {
	protected static final String ERR_NO_SUCH_FIELD = "json obj doesn't hava field called %s";
	protected static final String ERR_PARSE_ERROR = "parse failed %s to type %d";
	protected static final String ERR_PARSE_FAILED = "parse failed %s";
	protected static final String ERR_INVALID_JOBJ = "json string can't be parsed to json object...";

	/**
	 * Selectors for checkParseField; any other value falls back to an untyped get.
	 */
	protected final static byte TYPE_BOOL = 0;
	protected final static byte TYPE_DOUBLE = 1;
	protected final static byte TYPE_INT = 2;
	protected final static byte TYPE_JARR = 3;
	protected final static byte TYPE_JOBJ = 4;
	protected final static byte TYPE_LONG = 5;
	protected final static byte TYPE_STR = 6;

	/**
	 * API event type
	 */
	protected int mEventType;
	/**
	 * data type of the response
	 */
	protected int mDataType;
	/**
	 * handle of the object the response belongs to
	 */
	protected int mHandle;
	/**
	 * call result or status
	 */
	protected int mStatus;
	/**
	 * the integral user parameter of this call
	 */
	private int mUserParam;

	/**
	 * parse is overridable and runs before the subclass constructor body and field initializers,
	 * so subclass state set there must not be reset by an initializer.
	 */
	public RespDataParser(String jsonMesg) {
		parse(jsonMesg);
	}

	public int getEventType() {
		return mEventType;
	}

	public RespDataParser setEventType(int x) {
		mEventType = x;
		return this;
	}

	public int getDataType() {
		return mDataType;
	}

	public RespDataParser setDataType(int x) {
		mDataType = x;
		return this;
	}

	public int getHandle() {
		return mHandle;
	}

	public RespDataParser setHandle(int x) {
		mHandle = x;
		return this;
	}

	public int getStatus() {
		return mStatus;
	}

	public RespDataParser setStatus(int x) {
		mStatus = x;
		return this;
	}

	@Override
	public void parse(String str) {
		// Empty input returns before parse(JSONObject), so the subclass receives no object at all.
		if(TextUtils.isEmpty(str)){
			dbg.e("json string from http server is empty!!!");
			return;
		}
		// A leading U+FEFF byte-order mark would make JSONObject reject the text.
		if(str.startsWith("\ufeff")){
			dbg.e("json string from http server contains BOM(json file edited in Windows OS?)!!!");
			str = str.substring(1);
		}
		try {
			// URL-decoding turns %xx escapes into characters and "+" into a space before the JSON
			// is parsed.
			str = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			dbg.e("UnsupportedEncodingException", e1);
			e1.printStackTrace();
		}
		JSONObject jobj = null ; try { jobj = new JSONObject(str); } catch (JSONException e) {
			dbg.e("json string cannot be parsed to json object!!!", e);
			e.printStackTrace();
		} finally {
			// On unparseable text the subclass still gets an empty object, and the header fields
			// keep their current values (0 on a fresh instance).
			if (jobj == null) {
				dbg.e(ERR_INVALID_JOBJ);
				parse(new JSONObject());
				return;
			} else {
				// Header fields are read before parse(jobj), so the subclass already sees them
				// set.
				mEventType = (Integer) checkParseField(jobj, "eventType", TYPE_INT);
				mDataType = (Integer) checkParseField(jobj, "dataType", TYPE_INT);
				mHandle = (Integer) checkParseField(jobj, "handle", TYPE_INT);
				mStatus = (Integer) checkParseField(jobj, "status", TYPE_INT);
				mUserParam = (Integer) checkParseField(jobj, "userparam", TYPE_INT);
				parse(jobj);
			}
		}
	}

	/**
	 * Returns null when jobj lacks the key or the value cannot be read as the requested type. A
	 * null jobj also yields null through the general Exception catch. Results are boxed, so
	 * TYPE_INT yields an Integer.
	 */
	protected Object checkParseField(JSONObject jobj, String key, byte type) {
		Object val = null;
		try {
			if (jobj.has(key)) {
				switch (type) {
				case TYPE_BOOL:
					val = jobj.getBoolean(key);
					break;
				case TYPE_DOUBLE:
					val = jobj.getDouble(key);
					break;
				case TYPE_INT:
					val = jobj.getInt(key);
					break;
				case TYPE_JARR:
					val = jobj.getJSONArray(key);
					break;
				case TYPE_JOBJ:
					val = jobj.getJSONObject(key);
					break;
				case TYPE_LONG:
					val = jobj.getLong(key);
					break;
				case TYPE_STR:
					val = jobj.getString(key);
					break;
				default:
					dbg.e("unfound str for: " + key);
					val = jobj.get(key);
					break;
				}
			} else {
				dbg.e(String.format(ERR_NO_SUCH_FIELD, key));
			}
		} catch (JSONException e) {
			dbg.e(String.format(ERR_PARSE_ERROR, key, type));
			e.printStackTrace();
		} catch (Exception e){
			dbg.e(String.format(ERR_PARSE_ERROR, key, type));
			e.printStackTrace();
		}
		return val;
	}

	protected StringBuilder buildExtraJsonStr(StringBuilder jsonStrBuilder) {
		return jsonStrBuilder;
	}

	public String toJsonString() {
		StringBuilder jsonStrBuilder = new StringBuilder();
		jsonStrBuilder.append("{");
		// Values are written quoted, so eventType 5 becomes "eventType":"5". Each entry ends with
		// a comma so that text from buildExtraJsonStr follows on directly.
		jsonStrBuilder.append("\"eventType\"").append(":\"").append(mEventType).append("\",");
		jsonStrBuilder.append("\"dataType\"").append(":\"").append(mDataType).append("\",");
		jsonStrBuilder.append("\"handle\"").append(":\"").append(mHandle).append("\",");
		jsonStrBuilder.append("\"status\"").append(":\"").append(mStatus).append("\",");
		jsonStrBuilder.append("\"userparam\"").append(":\"").append(mUserParam).append("\",");
		buildExtraJsonStr(jsonStrBuilder);
		jsonStrBuilder.append("}");
		return jsonStrBuilder.toString();
	}

	public String toString() {
		return "resp-json: " + toJsonString();
	}

	public int getUserParam() {
		return mUserParam;
	}

	public RespDataParser setUserParam(int x) {
		mUserParam = x;
		return this;
	}
}
