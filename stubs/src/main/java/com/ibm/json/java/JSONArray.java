// Stand-in for the JSON library of the application server (JSON4J), written over Jackson 1.9.
package com.ibm.json.java;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A JSON array of String, Number, Boolean, JSONObject, JSONArray or null. toString() gives the
 * JSON text.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class JSONArray extends ArrayList {

	public static JSONArray parse(String text) throws IOException {
		Object o = JSONObject.read(text);
		if (!(o instanceof JSONArray))
			throw new IOException("JSON text is not an array");
		return (JSONArray) o;
	}

	/** Reads UTF-8 JSON text from the stream (not closed). */
	public static JSONArray parse(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return parse(new String(out.toByteArray(), "UTF-8"));
	}

	@Override
	public boolean add(Object value) {
		return super.add(JSONObject.checkType(value));
	}

	public String serialize() throws IOException {
		return JSONObject.serialize(this);
	}

	@Override
	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
