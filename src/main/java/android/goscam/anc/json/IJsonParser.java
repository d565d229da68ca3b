/*
 * Parses either raw JSON text or an already built JSONObject.
 */
package android.goscam.anc.json;

import org.json.JSONObject;

public interface IJsonParser {
	public void parse(String str);

	public void parse(JSONObject jobj);
}
