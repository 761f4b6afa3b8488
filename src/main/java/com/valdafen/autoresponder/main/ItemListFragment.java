/*
 * Builds the menu rows straight from the static DummyContent.ITEMS list, which the hosting
 * ItemListActivity fills in createMenuList. onRefreshMenu has the activity rebuild that list in
 * place and then tells the adapter to re-read it. The host context must implement both callback
 * interfaces, because onAttach casts to each. Row taps go to Callbacks and badge taps go to
 * SubMenuCallbacks.
 */
package com.valdafen.autoresponder.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.dummy.DummyContent;

/**
 * The sliding menu: a list of {@link DummyContent} rows (icon, title, count badge). A row tap
 * selects its screen through {@link Callbacks}; a tap on the log count of the reply, forward and
 * schedule rows opens that log through {@link SubMenuCallbacks}. Header and spacer rows select
 * nothing.
 */
public class ItemListFragment extends ListFragment {

	public interface Callbacks {
		public void onItemSelected(String id);
	}

	public interface SubMenuCallbacks {
		public void onSubItemSelected(String id);
	}

	private Callbacks mCallbacks;
	private SubMenuCallbacks mSubMenuCallbacks;
	private MenuAdapter mAdapter;

	public ItemListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MenuAdapter();
		setListAdapter(mAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundResource(R.color.menu_background);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// If the host context does not implement both interfaces, these casts throw
		// ClassCastException during attach.
		mCallbacks = (Callbacks) context;
		mSubMenuCallbacks = (SubMenuCallbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
		mSubMenuCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position indexes DummyContent.ITEMS directly, as getView does. Header and spacer
		// rows never get here, because isEnabled returns false for them.
		mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
	}

	/** Called by the sliding menu each time it opens: re-reads the rows and their counts. */
	public void onRefreshMenu() {
		((ItemListActivity) getActivity()).createMenuList();
		mAdapter.notifyDataSetChanged();
	}

	private static boolean isHeader(String id) {
		// All three ids are drawn as headers. "blank" appears twice in the list, so the check goes
		// by id, not by position.
		return id.equals("home") || id.equals("tpl") || id.equals("blank");
	}

	private class MenuAdapter extends BaseAdapter {
		public int getCount() {
			return DummyContent.ITEMS.size();
		}

		public Object getItem(int position) {
			return DummyContent.ITEMS.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// A disabled row fires no onListItemClick, which is how header rows select nothing.
			return !isHeader(DummyContent.ITEMS.get(position).id);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is safe to reuse because every view in it is set again below,
			// including background, icon visibility and the click listener.
			View row = convertView != null ? convertView
					: View.inflate(getActivity(), R.layout.item_list_fragment_row, null);
			final DummyContent.DummyItem item = DummyContent.ITEMS.get(position);
			boolean header = isHeader(item.id);
			row.setBackgroundResource(header ? R.color.menu_header : R.color.menu_background);
			ImageView icon = (ImageView) row.findViewById(R.id.imgMenuIcon);
			icon.setImageResource(item.icon);
			icon.setVisibility(header ? View.GONE : View.VISIBLE);
			((TextView) row.findViewById(R.id.txtMenuTitle)).setText(item.title);
			TextView count = (TextView) row.findViewById(R.id.txtMenuCount);
			count.setText(item.count);
			// An empty count string hides the badge. For example, a header with count "" shows no
			// badge and cannot be tapped.
			count.setVisibility(item.count.equals("") ? View.GONE : View.VISIBLE);
			// A new listener is set on every bind, so a recycled row reports the id of the item it
			// now shows.
			count.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSubMenuCallbacks.onSubItemSelected(item.id);
				}
			});
			return row;
		}
	}
}
