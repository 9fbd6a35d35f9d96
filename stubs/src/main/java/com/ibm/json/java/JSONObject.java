// Stand-in for the JSON library of the application server (JSON4J), written over Jackson 1.9.
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A JSON object: a map of String keys to String, Number, Boolean, JSONObject, JSONArray or null.
 * toString() gives the JSON text.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class JSONObject extends HashMap {

	static final JsonFactory factory = new JsonFactory();

	public static JSONObject parse(String text) throws IOException {
		Object o = read(text);
		if (!(o instanceof JSONObject))
			throw new IOException("JSON text is not an object");
		return (JSONObject) o;
	}

	/** True when o is a JSON value whose members are all JSON values. */
	public static boolean isValidObject(Object o) {
		if (o instanceof JSONObject) {
			for (Object e : ((JSONObject) o).entrySet()) {
				Map.Entry me = (Map.Entry) e;
				if (!(me.getKey() instanceof String) || (me.getValue() != null && !isValidObject(me.getValue())))
					return false;
			}
			return true;
		}
		if (o instanceof JSONArray) {
			for (Object e : (JSONArray) o)
				if (e != null && !isValidObject(e))
					return false;
			return true;
		}
		return o instanceof String || o instanceof Number || o instanceof Boolean;
	}

	static Object checkType(Object value) {
		if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray))
			throw new IllegalArgumentException("not a JSON type: " + value.getClass().getName());
		return value;
	}

	@Override
	public Object put(Object key, Object value) {
		if (!(key instanceof String))
			throw new IllegalArgumentException("key is not a String: " + key);
		return super.put(key, checkType(value));
	}

	public String serialize() throws IOException {
		return serialize(this);
	}

	@Override
	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- shared by JSONArray ----

	static String serialize(Object o) throws IOException {
		StringWriter w = new StringWriter();
		JsonGenerator g = factory.createJsonGenerator(w);
		write(g, o);
		g.close();
		return w.toString();
	}

	static void write(JsonGenerator g, Object o) throws IOException {
		if (o == null) {
			g.writeNull();
		} else if (o instanceof JSONObject) {
			g.writeStartObject();
			for (Object e : ((JSONObject) o).entrySet()) {
				Map.Entry me = (Map.Entry) e;
				g.writeFieldName((String) me.getKey());
				write(g, me.getValue());
			}
			g.writeEndObject();
		} else if (o instanceof JSONArray) {
			g.writeStartArray();
			for (Object e : (JSONArray) o)
				write(g, e);
			g.writeEndArray();
		} else if (o instanceof Boolean) {
			g.writeBoolean((Boolean) o);
		} else if (o instanceof Number) {
			g.writeNumber(o.toString());
		} else {
			g.writeString(o.toString());
		}
	}

	/** Parses JSON text; a comma before a closing ']' or '}' is tolerated. */
	static Object read(String text) throws IOException {
		if (text == null)
			throw new IOException("no JSON text");
		JsonParser p = factory.createJsonParser(dropTrailingCommas(text));
		try {
			if (p.nextToken() == null)
				throw new IOException("empty JSON text");
			Object o = value(p);
			if (p.nextToken() != null)
				throw new IOException("text after the JSON value");
			return o;
		} finally {
			p.close();
		}
	}

	private static Object value(JsonParser p) throws IOException {
		JsonToken t = p.getCurrentToken();
		switch (t) {
		case START_OBJECT:
			JSONObject o = new JSONObject();
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String name = p.getCurrentName();
				p.nextToken();
				o.put(name, value(p));
			}
			return o;
		case START_ARRAY:
			JSONArray a = new JSONArray();
			while (p.nextToken() != JsonToken.END_ARRAY)
				a.add(value(p));
			return a;
		case VALUE_STRING:
			return p.getText();
		case VALUE_NUMBER_INT:
			return p.getNumberType() == JsonParser.NumberType.BIG_INTEGER ? (Object) p.getBigIntegerValue() : (Object) p.getLongValue();
		case VALUE_NUMBER_FLOAT:
			return p.getDoubleValue();
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return null;
		default:
			throw new IOException("unexpected JSON token " + t);
		}
	}

	private static String dropTrailingCommas(String s) {
		StringBuilder b = new StringBuilder(s.length());
		boolean inString = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (inString) {
				if (c == '\\' && i + 1 < s.length())
					b.append(c).append(s.charAt(++i));
				else {
					if (c == '"')
						inString = false;
					b.append(c);
				}
				continue;
			}
			if (c == '"')
				inString = true;
			else if (c == ',') {
				int j = i + 1;
				while (j < s.length() && Character.isWhitespace(s.charAt(j)))
					j++;
				if (j < s.length() && (s.charAt(j) == ']' || s.charAt(j) == '}'))
					continue;
			}
			b.append(c);
		}
		return b.toString();
	}
}
