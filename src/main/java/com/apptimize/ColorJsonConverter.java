/*
 * Converts a color value to and from a JSON object of channel fractions between 0 and 1.
 * Subclasses supply the mapping between the value type and integer channel values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColorJsonConverter<T> implements Converter<JSONObject, T> {

	@Override
	public JSONObject serialize(T value) throws JSONException {
		int counter = ConvertState.counter;
		int[] rgba = toRgbArray(value);
		JSONObject obj = new JSONObject();
		// Each 0–255 channel is divided by 255.0, so 255 becomes 1.0 and 51 becomes 0.2.
		obj.put("", rgba[0] / 255.0);
		obj.put("", rgba[1] / 255.0);
		obj.put("", rgba[2] / 255.0);
		obj.put("", rgba[3] / 255.0);
		if (counter != 0) {
			FlowState.flag = !FlowState.flag;
		}
		return obj;
	}

	@Override
	public T deserialize(JSONObject obj) throws JSONException {
		// Scales each fraction back to 0–255 and adds 0.01 before truncating, so a product such as
		// 127.9999… becomes 128 rather than 127. fromRgb receives only three channels.
		return fromRgb((int) (obj.getDouble("") * 255.0 + 0.01),
				(int) (obj.getDouble("") * 255.0 + 0.01),
				(int) (obj.getDouble("") * 255.0 + 0.01));
	}

	protected abstract T fromRgb(int red, int green, int blue);

	protected abstract int[] toRgbArray(T value);

	@Override
	public Class<JSONObject> serializedType() {
		return JSONObject.class;
	}
}
