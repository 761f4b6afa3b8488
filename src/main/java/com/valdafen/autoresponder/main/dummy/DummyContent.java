package com.valdafen.autoresponder.main.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the sliding menu, filled by ItemListActivity.createMenuList. A list, not a map: the
 * "blank" spacer id occurs twice. It is cleared in place so the menu's adapter keeps seeing it.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static void addItem(DummyItem item) {
		ITEMS.add(item);
	}

	public static void clearItem() {
		ITEMS.clear();
	}

	public static class DummyItem {
		public String id;
		public String title;
		public String count;
		public int icon;

		public DummyItem(String id, String title, String count, int icon) {
			this.id = id;
			this.title = title;
			this.count = count;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return title;
		}
	}
}
