package com.selraro.android.lib.newpopupmenu;

/**
 * One row of a {@link PopupMenu}: an id for the listener, a title string resource and a tag that
 * {@link PopupMenu#setSelectedItemTag(String)} compares to mark the current choice.
 */
public class MenuItem {
	private int itemId;
	private int titleRes;
	private String tag;

	public MenuItem(int itemId, int titleRes) {
		this.itemId = itemId;
		this.titleRes = titleRes;
	}

	public int getItemId() {
		return itemId;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public String getTag() {
		return tag;
	}

	public MenuItem setTag(String tag) {
		this.tag = tag;
		return this;
	}
}
