// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.ui.component;

public class InputEvent {
	public enum EventType {
		ON_CHANGE
	}

	private final EventType eventType;

	public InputEvent(EventType eventType) {
		this.eventType = eventType;
	}

	public EventType getEventType() {
		return eventType;
	}
}
