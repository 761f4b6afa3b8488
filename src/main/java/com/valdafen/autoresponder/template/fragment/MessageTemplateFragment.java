/*
 * Lists the msg_template rows through a CursorAdapter and re-queries them after every resume,
 * dialog save and delete. A tap on a row's text either returns the text or opens the edit dialog
 * with the row id taken from the view's tag. Delete mode shows check boxes and gathers the checked
 * row ids in selection. The bAllSelected flag then decides whether delete clears the whole table
 * or removes only those ids. myDB is opened in onCreateView and closed only in onDestroy, so every
 * handler in between uses the same connection.
 */
package com.valdafen.autoresponder.template.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.Ani;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.main.ItemListActivity;

/**
 * Saved messages (table msg_template). Argument "Pick" 1: a tap returns the text to the caller of
 * MessageTemplateFragActivity; otherwise (2, from the menu) a tap edits it, and the title buttons of
 * ItemListActivity add and delete, as in GroupTemplateFragment.
 */
public class MessageTemplateFragment extends Fragment implements ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener, ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener, ItemListActivity.OnBackKeyPressedListener
{

	public MessageTemplateFragment() {
	}

	private Activity mActivity;
	private Context ct;
	private MyDatabase myDB = null;

	private ListView lvMsgTemplate = null;
	private Cursor csListView = null;
	private LayoutAnimationController listLayoutAniController;
	EditText etMessage;
	/**
	 * Defaults to 2, so a tap edits the template when there are no arguments or no "Pick" key.
	 */
	private int iPick = 2;
	private SparseBooleanArray selection = new SparseBooleanArray();
	private boolean bAllSelected = false;
	private boolean bDeleteMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base context serves the database and locale, while mActivity serves dialogs, the
		// adapter and the title bar.
		ct = getActivity().getBaseContext();
		mActivity = getActivity();
		myDB = new MyDatabase(ct);

		Util.onActivityCreateSetTheme(mActivity);
		Util.setLocale(ct);

		if (getArguments() != null) {
			iPick = getArguments().getInt("Pick", 2);
		}

		View v = inflater.inflate(R.layout.group_template_layout, null);
		lvMsgTemplate = (ListView) v.findViewById(R.id.lvMsgTemplate);
		listLayoutAniController = Ani.getListLayoutAniController();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-querying on each resume keeps the list current after the screen is shown again.
		refreshListView();
	}

	@Override
	public void onDestroy() {
		if (csListView != null) {
			csListView.close();
		}
		if (myDB != null) {
			myDB.close();
		}
		super.onDestroy();
	}

	/** id -1 adds a new template, any other id edits that one. */
	private void showInputMessageDlg(Context context, final long id, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.msg_template_dialog_layout, null);
		// The OK handler reads this field, so the text saved is whatever the most recently opened
		// dialog holds.
		etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
		etMessage.setText(text);
		AlertDialog.Builder alb = new AlertDialog.Builder(context);
		alb.setTitle(R.string.TEXT_Template);
		alb.setView(view);
		alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				// -1 comes only from onTitleButtonAddClick; row clicks pass the id stored in the
				// row's tag.
				if (id == -1) {
					myDB.insertMessageTemplate(etMessage.getText().toString());
				} else {
					myDB.updateMessageTemplate(id, etMessage.getText().toString());
				}
				refreshListView();
			}
		});
		alb.setNegativeButton(R.string.TEXT_CANCEL, null);
		alb.create().show();
	}

	private void refreshListView() {
		// The old cursor is closed before a new one is queried and wrapped in a fresh adapter.
		if (csListView != null) {
			csListView.close();
		}
		csListView = myDB.queryMessageTemplate(null, null, null);
		lvMsgTemplate.setAdapter(new CustomCursorAdapter(mActivity, csListView));
		lvMsgTemplate.setLayoutAnimation(listLayoutAniController);
	}

	private class CustomCursorAdapter extends CursorAdapter
	{

		public CustomCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView title = (TextView) view.findViewById(R.id.text1);
			ViewGroup rlText = (ViewGroup) view.findViewById(R.id.RL_Text);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox1);

			title.setText(cursor.getString(cursor.getColumnIndex("msg")));
			// Column 0 is read as the row id, which relies on the column order returned by
			// queryMessageTemplate; mTitleOnClickListener reads this tag back as the id to edit.
			rlText.setTag(cursor.getInt(0));

			// Rows are recycled, so each bind sets the check box visibility again for both modes.
			if (!bDeleteMode) {
				checkbox.setVisibility(View.GONE);
				rlText.setOnClickListener(mTitleOnClickListener);
			} else {
				checkbox.setVisibility(View.VISIBLE);
				rlText.setEnabled(false);
				checkbox.setOnClickListener(checkboxOnClickListener);
				checkbox.setTag(cursor.getInt(0));
				// The checked state comes from selection, so a checked row stays checked after
				// scrolling or a refresh.
				checkbox.setChecked(selection.get(cursor.getInt(0), false));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.group_item_layout, null);
		}

		private OnClickListener mTitleOnClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String text = ((TextView) v.findViewById(R.id.text1)).getText().toString();
				if (iPick == 1) {
					// Picker: hand the text to the screen that opened MessageTemplateFragActivity.
					Intent data = new Intent();
					data.putExtra("text", text);
					mActivity.setResult(Activity.RESULT_OK, data);
					mActivity.finish();
				} else {
					// The Integer tag is widened to the long id, so an existing row is updated
					// rather than inserted.
					showInputMessageDlg(mActivity, (Integer) v.getTag(), text);
				}
			}
		};

		private OnClickListener checkboxOnClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				int key = (Integer) v.getTag();
				if (((CheckBox) v).isChecked()) {
					selection.put(key, true);
				} else {
					selection.delete(key);
				}
				// Any manual toggle turns off select-all, so delete then removes only the ids
				// still checked.
				bAllSelected = false;
				updateSelectionCount();
			}
		};
	}

	@Override
	public void onTitleButtonAddClick(View v) {
		showInputMessageDlg(mActivity, -1, "");
	}

	private void updateSelectionCount() {
		String tmp = getString(R.string.TEXT_Delete);
		if (selection.size() > 0) {
			// For example, two checked rows show as "Delete 2".
			tmp += " " + selection.size();
		}
		((ItemListActivity) mActivity).btActionButton2.setText(tmp);
	}

	private void exitDeleteMode() {
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();
		((ItemListActivity) mActivity).showMainTitleBar();
		refreshListView();
	}

	@Override
	public void onTitleButtonDeleteClick(View v) {
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonSelectClick(View v) {
		bAllSelected = true;
		// The whole cursor is walked, so every listed id is marked; the refresh that follows
		// redraws the boxes as checked.
		for (csListView.moveToFirst(); !csListView.isAfterLast(); csListView.moveToNext()) {
			selection.put(csListView.getInt(0), true);
		}
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		if (bAllSelected) {
			// Select-all empties the table in one call instead of deleting ids one by one.
			myDB.deleteAllMessageTemplate();
		} else {
			for (int i = 0; i < selection.size(); i++) {
				myDB.deleteMessageTemplate(selection.keyAt(i));
			}
		}
		exitDeleteMode();
	}

	@Override
	public boolean onBackKeyPressed() {
		// True tells the activity the key was consumed; outside delete mode it returns false and
		// the activity handles back itself.
		if (bDeleteMode) {
			exitDeleteMode();
			return true;
		}
		return false;
	}
}
