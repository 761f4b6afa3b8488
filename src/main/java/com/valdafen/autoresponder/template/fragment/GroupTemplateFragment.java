/*
 * Lists all stored contact groups with their member counts and reacts to ItemListActivity's title,
 * action and back callbacks. Add opens a name dialog that inserts a group. Delete switches to a
 * mode where rows show checkboxes and the ticked group ids are collected in a shared
 * SparseBooleanArray until the delete action removes them; the back key leaves that mode. Sort
 * imports groups chosen from GoogleGroup together with their members. Each change ends in
 * refreshListView, which closes the old cursor, requeries every group and binds a new adapter, so
 * rows always reflect the mode flags at that moment.
 */
package com.valdafen.autoresponder.template.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.valdafen.autoresponder.GoogleGroup;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.main.ItemListActivity;
import com.valdafen.autoresponder.template.GroupDetailAdd;

import java.util.List;

/**
 * Fragment listing the contact groups, with support for adding, deleting and importing groups.
 */
public class GroupTemplateFragment extends Fragment implements ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener, ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener, ItemListActivity.OnBackKeyPressedListener,
		ItemListActivity.OnTitleButtonSortClickListener
{

	/**
	 * Fragments need a public no-argument constructor so that the framework can recreate them.
	 */
	public GroupTemplateFragment() {
	}

	private Activity mActivity;
	private Context ct;
	private MyDatabase myDB = null;

	private ListView lvMsgTemplate = null;
	/**
	 * Cursor over all groups; replaced on each refresh and closed in onDestroy.
	 */
	private Cursor csListView = null;
	private LayoutAnimationController listLayoutAniController;
	EditText etMessage;
	/**
	 * Starts true, and onTitleButtonAddClick is the only place that sets it (to true), so the name
	 * dialog inserts a new group.
	 */
	boolean bCreateNew = true;
	/**
	 * Group ids ticked in delete mode, each mapped to true. It is created by the first adapter and
	 * kept across refreshes, so ticks survive the list being rebuilt.
	 */
	private SparseBooleanArray selection = null;

	long group_id;
	/**
	 * Set only by select-all. Any single checkbox click clears it, so delete then removes the
	 * ticked ids one by one.
	 */
	private boolean bAllSelected = false;
	/**
	 * Read in bindView to choose between normal rows and rows with checkboxes.
	 */
	private boolean bDeleteMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ct = getActivity().getBaseContext();
		mActivity = getActivity();
		PreferenceManager.getDefaultSharedPreferences(ct);

		myDB = new MyDatabase(ct);

		Util.onActivityCreateSetTheme(mActivity);
		Util.setLocale(ct);

		View v = inflater.inflate(R.layout.group_template_layout, null);

		lvMsgTemplate = (ListView) v.findViewById(R.id.lvMsgTemplate);
		

		// Animation
		listLayoutAniController = Ani.getListLayoutAniController();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on each resume brings member counts up to date after GroupDetailAdd.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void showInputGroupNameDlg(Context context) {
		if (csListView != null) {
			LayoutInflater li = LayoutInflater.from(context);
			View view = li.inflate(R.layout.msg_template_dialog_layout, null);
			etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
			if (bCreateNew) {
				etMessage.setText("");
			} else {
				etMessage.setText(csListView.getString(csListView.getColumnIndex("name")));
			}
			AlertDialog.Builder alb = new AlertDialog.Builder(context);
			 if (bCreateNew) {
				alb.setTitle(R.string.TEXT_Group_Name);
			} else {
				alb.setTitle(R.string.TEXT_Edit_Group_Name);
			}
			alb.setView(view);
			alb.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					if (bCreateNew) {
						myDB.insertGroup(etMessage.getText().toString());
					} else {
						myDB.updateGroupName(group_id,etMessage.getText().toString());
					}
					// Requerying makes the new or renamed group appear in the list.
					refreshListView();
				}
			});

			alb.setNegativeButton(R.string.TEXT_CANCEL, null);
			alb.create().show();
		}
	}

	
	
	private void refreshListView() {
		if (myDB == null) {
			myDB = new MyDatabase(ct);
		}
		if (csListView != null) {
			csListView.close();
		}
		// All groups, with no filter and no explicit order.
		csListView = myDB.queryGroup(null, null, null);
		CustomCursorAdapter adp = new CustomCursorAdapter(mActivity, csListView, lvMsgTemplate);
		lvMsgTemplate.setAdapter(adp);
		lvMsgTemplate.setLayoutAnimation(listLayoutAniController);
	}

	private class CustomCursorAdapter extends CursorAdapter
	{
		Context ct;

		public CustomCursorAdapter(Context context, Cursor c, ListView lv) {
			super(context, c);
			ct = context;
			if (selection == null) {
				selection = new SparseBooleanArray();
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RowViewHolder holder = new RowViewHolder();
			holder.mTitle = (TextView) view.findViewById(R.id.text1);
			holder.rlText = (ViewGroup) view.findViewById(R.id.RL_Text);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox1);

			// Column 1 is shown as the name and column 0 is used as the group id for the count,
			// e.g. "Work (4)".
			holder.mTitle.setText(cursor.getString(1)+" ("+myDB.getGroupDetailCount(cursor.getLong(0))+")");

			// The group id is stored as an Integer tag, which both click listeners read back.
			holder.rlText.setTag(cursor.getInt(0));

			// In normal mode a row click opens the group's details. In delete mode the row is
			// disabled and its checkbox takes its state from selection.
			if (!bDeleteMode) {
				holder.checkbox.setVisibility(View.GONE);
				holder.rlText.setOnClickListener(mTitleOnClickListener);
			} else {
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.rlText.setEnabled(false);
				
				holder.checkbox.setOnClickListener(checkboxOnClickListener);
				holder.checkbox.setTag(cursor.getInt(0));
				holder.checkbox.setChecked(selection.get(cursor.getInt(0), false));
			}


		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.group_item_layout, null);
		}

		protected class RowViewHolder {
			public TextView mTitle;
			public CheckBox checkbox;
			public ViewGroup rlText;
		}

		private OnClickListener mTitleOnClickListener = new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				int groupId = (Integer) v.getTag();

				if (csListView != null) {
					
					Intent i = new Intent(ct, GroupDetailAdd.class);
					// Widened to long because GroupDetailAdd reads the extra with getLong.
					i.putExtra(GroupDetailAdd.EXTRA_GROUP_ID, (long) groupId);
					mActivity.startActivity(i);
				}

			}

		};
		
		

		private OnClickListener checkboxOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				int key = (Integer) v.getTag();
				// Unticked ids are removed rather than stored as false, so selection.size() equals
				// the number of ticked groups shown on the button.
				if (isChecked) {
					selection.put(key, isChecked);
				} else {
					selection.delete(key);
				}
				bAllSelected = false;
				updateSelectionCount();
			}
		};

	}

	

	@Override
	public void onTitleButtonAddClick(View v) {
		bCreateNew = true;
		showInputGroupNameDlg(mActivity);
	}

	private void updateSelectionCount() {
		String tmp = getString(R.string.TEXT_Delete);
		// The label becomes, e.g., "Delete 3" with three ticked groups, or just the plain delete
		// text when none are ticked.
		if (selection.size() > 0) {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp + " " + selection.size());
		} else {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp);

		}
	}

	/**
	 * Only resets state; callers refresh the list and restore the title bar themselves.
	 */
	private void exitDeleteMode() {
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();
	}

	@Override
	public void onTitleButtonDeleteClick(View v) {

		// The mode is set before the refresh so that the rebuilt rows show checkboxes.
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();

		updateSelectionCount();

		refreshListView();

	}

	@Override
	public void onActionButtonSelectClick(View v) {
		
		// Every group id is marked as ticked, and the delete action then calls deleteAllGroup
		// instead of walking the map.
		bAllSelected = true;
		Cursor cursor = myDB.queryGroup(null, null, null);
		// Guarded because the do-while reads the cursor before checking for a next row.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				selection.put(cursor.getInt(cursor.getColumnIndex("_id")), true);
			} while (cursor.moveToNext());
		}
		cursor.close();
		updateSelectionCount();

		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		if (bAllSelected) {
			myDB.deleteAllGroup();
		} else {
			for (int i = 0; i < selection.size(); i++) {
				if (selection.valueAt(i)) {
					myDB.deleteGroup(selection.keyAt(i));
				}
			}
		}

		// Leaving delete mode before the refresh brings the rows back to their normal form.
		exitDeleteMode();
		((ItemListActivity) mActivity).showMainTitleBar();
		refreshListView();
	}

	@Override
	public boolean onBackKeyPressed() {
		// Returning true tells the activity that the key was handled; outside delete mode it falls
		// through.
		boolean bRet = false;
		if (bDeleteMode) {
			exitDeleteMode();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Import state kept as fields so the dialog's OK listener can use the list, the GoogleGroup
	 * instance and the ticks.
	 */
	GoogleGroup ggp ;
	List<GoogleGroup.GroupItem> groupList;
	boolean[] checkedItems;

	
	/**
	 * Lets the user pick contact groups and imports each chosen group with its members.
	 */
	@Override
	public void onTitleButtonSortClick(View v) {
		 ggp = new GoogleGroup(mActivity);
		groupList = ggp.getGroupList();
		
		CharSequence[] groupName = new CharSequence[groupList.size()];
		checkedItems = new boolean[groupList.size()];
		
		for (int i = 0; i < groupList.size(); i++) {
			// Each choice is labelled "name : size".
			groupName[i] = groupList.get(i).name+" : "+ groupList.get(i).size;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Select Group");
		builder.setMultiChoiceItems(groupName, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// checkedItems is the same array given to the builder, so it records each toggle
				// for the OK handler.
				checkedItems[which] = isChecked;
			}
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						int contactGroupId = groupList.get(i)._id;
						// The new local group id returned by insertGroup becomes the group id for
						// each member row inserted below.
						int groupId = (int)myDB.insertGroup(groupList.get(i).name);
						
						// Members are fetched by the contacts-side group id, not the new local id.
						List<GoogleGroup.GroupMember> groupMembers = ggp.getGroupMemberList(contactGroupId);
						for (int j = 0; j < groupMembers.size(); j++) {
							GoogleGroup.GroupMember member = groupMembers.get(j);
							myDB.insertGroupDetail(groupId, member.name, member.number, member.type, member.rawcontactId,member.contactId);
						}
					}
				}
				refreshListView();
				
			}
		});
		builder.create().show();
		
		
	}

}
