// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.domain.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps typed values. A typed getter reads a value stored as text by parsing it, and falls back
 * to the default when it does not parse.
 */
public class DataModel {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void set(String key, String value) {
		values.put(key, value);
	}

	public void set(String key, boolean value) {
		values.put(key, value);
	}

	public void set(String key, int value) {
		values.put(key, value);
	}

	public String get(String key, String defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public boolean get(String key, boolean defaultValue) {
		String value = get(key, "").trim();
		return value.equalsIgnoreCase("true") || !value.equalsIgnoreCase("false") && defaultValue;
	}

	public int get(String key, int defaultValue) {
		try {
			return Integer.parseInt(get(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public double get(String key, double defaultValue) {
		try {
			return Double.parseDouble(get(key, ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
