// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.ui.component;

import java.util.ArrayList;
import java.util.List;

public class SelectDropDownList extends BaseComponent {
	private final List<Object> items = new ArrayList<Object>();
	private int selectedIndex = -1;

	public void addItem(Object item) {
		items.add(item);
	}

	public void removeAllItems() {
		items.clear();
		selectedIndex = -1;
	}

	public int getItemCount() {
		return items.size();
	}

	/** An index of -1 clears the selection. */
	public void selectItemAtIndex(int index) {
		selectedIndex = index;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Object getSelectedItem() {
		return selectedIndex < 0 ? null : items.get(selectedIndex);
	}

	@Override
	public String toString() {
		return super.toString() + " items=" + items + " selectedIndex=" + selectedIndex;
	}
}
