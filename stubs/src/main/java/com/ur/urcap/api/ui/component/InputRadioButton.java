// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.ui.component;

import java.util.ArrayList;
import java.util.List;

/** Selecting a radio button deselects the others of its group (the buttons that share its name). */
public class InputRadioButton extends BaseComponent {
	private boolean selected;
	private List<InputRadioButton> group = new ArrayList<InputRadioButton>();

	public void joinGroup(List<InputRadioButton> group) {
		group.add(this);
		this.group = group;
	}

	public List<InputRadioButton> getGroup() {
		return group;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected() {
		for (InputRadioButton button : group) {
			button.selected = false;
		}
		selected = true;
	}

	@Override
	public String toString() {
		return super.toString() + " selected=" + selected;
	}
}
