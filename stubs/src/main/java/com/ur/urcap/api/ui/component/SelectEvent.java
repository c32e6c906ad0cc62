// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.ui.component;

public class SelectEvent {
	public enum EventType {
		ON_SELECT
	}

	private final EventType event;

	public SelectEvent(EventType event) {
		this.event = event;
	}

	public EventType getEvent() {
		return event;
	}
}
