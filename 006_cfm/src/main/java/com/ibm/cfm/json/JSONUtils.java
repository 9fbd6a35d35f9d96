package com.ibm.cfm.json;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * JSON helpers: the shared Jackson mapper and JSONObject parsing, copying and rewriting.
 */
public class JSONUtils {

	/** Shared mapper; unknown properties are skipped when reading. */
	public static final ObjectMapper objectMapper = new ObjectMapper();

	static {
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private JSONUtils() {
		super();
	}

	/**
	 * Parses a JSON object; null or blank text gives an empty object.
	 */
	public static JSONObject parse(String s) throws IOException {
		if (s == null || s.trim().isEmpty())
			return new JSONObject();
		return JSONObject.parse(s);
	}

	/**
	 * Parses a JSON object; text that is not one gives null when nullOnError, else an empty object.
	 */
	public static JSONObject parse(String s, boolean nullOnError) {
		try {
			return parse(s);
		} catch (Exception e) {
			return nullOnError ? null : new JSONObject();
		}
	}

	public static String convertToString(JSONObject json) {
		return (json == null) ? null : json.toString();
	}

	/**
	 * Deep copy.
	 */
	public static JSONObject clone(JSONObject json) {
		return (json == null) ? null : (JSONObject) copy(json, null, null);
	}

	/**
	 * Deep copy in which every string value has regex replaced by replacement
	 * (String.replaceAll).
	 */
	public static JSONObject substitute(JSONObject json, String regex, String replacement) {
		return (json == null) ? null : (JSONObject) copy(json, regex, replacement);
	}

	@SuppressWarnings("unchecked")
	public static JSONArray toJsonArray(List<String> list) {
		JSONArray array = new JSONArray();
		if (list != null)
			array.addAll(list);
		return array;
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object value, String regex, String replacement) {
		if (value instanceof JSONObject) {
			JSONObject result = new JSONObject();
			for (Object o : ((JSONObject) value).entrySet()) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				result.put(e.getKey(), copy(e.getValue(), regex, replacement));
			}
			return result;
		}
		if (value instanceof JSONArray) {
			JSONArray result = new JSONArray();
			for (Object o : (JSONArray) value)
				result.add(copy(o, regex, replacement));
			return result;
		}
		if (value instanceof String && regex != null)
			return ((String) value).replaceAll(regex, replacement);
		return value;
	}
}
