package com.selraro.android.lib.newpopupmenu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal popup list shown as a dialog on a panel coloured by the theme index (0 green, 1 black,
 * 2 pink, other plain). Mode 1 shows a single-choice list with the item whose tag equals the
 * selected tag checked; other modes show plain rows. Tapping a row dismisses the popup and calls
 * the listener.
 */
public class PopupMenu {

	public interface OnItemSelectedListener {
		public void onItemSelected(MenuItem item);
	}

	private static final int[] PANEL_BG = { R.drawable.popup_menu_panel_background_green,
			R.drawable.popup_menu_panel_background_black, R.drawable.popup_menu_panel_background_pink };

	private Context mContext;
	private int mPanelBgIndex;
	private List<MenuItem> mItems = new ArrayList<MenuItem>();
	private String mSelectedTag;
	private OnItemSelectedListener mListener;
	private Dialog mDialog;

	public PopupMenu(Context context, int panelBgIndex) {
		mContext = context;
		mPanelBgIndex = panelBgIndex;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	public MenuItem add(int itemId, int titleRes) {
		MenuItem item = new MenuItem(itemId, titleRes);
		mItems.add(item);
		return item;
	}

	public void setSelectedItemTag(String tag) {
		mSelectedTag = tag;
	}

	/** The popup is centred on the screen; the anchor is not used for placing it. */
	public void show(View anchor, final int mode) {
		View panel = View.inflate(mContext, R.layout.popup_menu, null);
		panel.setBackgroundResource(mPanelBgIndex >= 0 && mPanelBgIndex < PANEL_BG.length ? PANEL_BG[mPanelBgIndex]
				: R.drawable.panel_background);
		ListView lv = (ListView) panel.findViewById(R.id.items);
		lv.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mItems.size();
			}

			public Object getItem(int position) {
				return mItems.get(position);
			}

			public long getItemId(int position) {
				return mItems.get(position).getItemId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : View.inflate(mContext,
						mode == 1 ? R.layout.menu_single_list_item : R.layout.menu_list_item, null);
				MenuItem item = mItems.get(position);
				((TextView) row.findViewById(R.id.title)).setText(item.getTitleRes());
				if (mode == 1) {
					((RadioButton) row.findViewById(R.id.radioButton1)).setChecked(item.getTag() != null
							&& item.getTag().equals(mSelectedTag));
				}
				return row;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDialog.dismiss();
				if (mListener != null) {
					mListener.onItemSelected(mItems.get(position));
				}
			}
		});
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(panel);
		mDialog.show();
	}
}
