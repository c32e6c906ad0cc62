// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.domain.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps typed values. A typed getter returns the value stored under the key with that type, and the
 * default when the key is missing or holds another type: text stored with set(key, String) reads as
 * the default through get(key, 0).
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

	private <T> T get(String key, T defaultValue, Class<T> type) {
		Object value = values.get(key);
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	public String get(String key, String defaultValue) {
		return get(key, defaultValue, String.class);
	}

	public boolean get(String key, boolean defaultValue) {
		return get(key, defaultValue, Boolean.class);
	}

	public int get(String key, int defaultValue) {
		return get(key, defaultValue, Integer.class);
	}
}
