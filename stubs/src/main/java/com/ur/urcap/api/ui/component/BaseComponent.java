// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.ui.component;

/** The state that every element of a page holds; toString shows it. */
public abstract class BaseComponent {
	private String text = "";
	private boolean enabled = true, visible = true;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " text=\"" + text + "\" enabled=" + enabled + " visible=" + visible;
	}
}
