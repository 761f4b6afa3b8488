/*
 * Shows one group's members from the database and lets the user remove members or rename the
 * group. onCreate reads the group id from the launching intent, looks up the group's name and
 * opens MyDatabase. onResume then calls refreshListView, which closes any earlier cursor, queries
 * the group's member rows sorted by name and binds them through the inner CursorAdapter. Tapping a
 * row's delete area removes that member and refreshes the list again, and tapping the header opens
 * a rename dialog. The add button starts ContactPicker for a result with the group id, and the
 * header text (name plus member count) is rebuilt after each change.
 */
package com.valdafen.autoresponder.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdafen.autoresponder.Ani;
import com.valdafen.autoresponder.ContactPicker;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

/**
 * Shows the members of a single group and lets the user add members, remove them and rename the group.
 */
public class GroupDetailAdd extends Activity implements OnClickListener
{


	/**
	 * Intent extra key for the group id, passed as a long; GroupTemplateFragment sets it when a
	 * group row is tapped.
	 */
	public static final String EXTRA_GROUP_ID = "extra_group_id";
	public static final String EXTRA_GROUP_NAME = "extra_group_name";
	private final int REQUEST_CODE_1 = 1;
	/**
	 * Request code passed to startActivityForResult for ContactPicker and matched again in
	 * onActivityResult.
	 */
	private final int REQUEST_CODE_CONTACT_PICKER = 2;
	private ImageButton btAdd;
	private ListView lvGroupDetail = null;
	private MyDatabase myDB = null;
	/**
	 * Cursor over the current group's member rows. Each refresh replaces it and closes the old
	 * one, and the delete listener repositions it to find the row to remove.
	 */
	private Cursor csListView = null;
	private LayoutAnimationController listLayoutAniController;
	EditText etMessage;
	/**
	 * Stays -1 when the activity starts without extras, and queries then run with that value.
	 */
	private long groupId = -1;
	private String groupName = "";
	/**
	 * Nothing in this class sets this to true, so the name dialog prefills the current name and OK
	 * renames the group.
	 */
	boolean bCreateNew = false;
	private Activity act;
	private TextView tvGroupName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		
		setContentView(R.layout.group_layout);
		act = this;
		myDB = new MyDatabase(this);


		btAdd = (ImageButton) findViewById(R.id.btAdd);
		btAdd.setOnClickListener(this);

		lvGroupDetail = (ListView) findViewById(R.id.lvGroup);


		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If extras exist but lack this key, Bundle.getLong returns 0.
			groupId = extras.getLong(EXTRA_GROUP_ID);
			groupName = myDB.getGroupName(groupId);
		}
		
		tvGroupName = (TextView)findViewById(R.id.tvGroupName);
		// Header format, e.g. "Family (3)" for a group named Family with three member rows.
		tvGroupName.setText(groupName+" ("+ myDB.getGroupDetailCount(groupId)+")");
		tvGroupName.setOnClickListener(this);
		
		// Animation
		listLayoutAniController = Ani.getListLayoutAniController();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume means the list and count are current again when the user
		// comes back from ContactPicker.
		refreshListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database that produced it.
		if (csListView != null) {
			csListView.close();
		}
		if (myDB != null) {
			myDB.close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btAdd) {
			Intent intent = new Intent(this, ContactPicker.class);
			// The picker gets the group id under the plain key "group_id", not under
			// EXTRA_GROUP_ID.
			intent.putExtra("group_id", groupId);
			act.startActivityForResult(intent, REQUEST_CODE_CONTACT_PICKER);
		} else if (v == tvGroupName) {
				showInputGroupNameDlg(this);
		}
	}

	private void showInputGroupNameDlg(Context context) {
		// The dialog only opens once a cursor exists, that is after the first onResume.
		if (csListView != null) {
			LayoutInflater li = LayoutInflater.from(context);
			View view = li.inflate(R.layout.msg_template_dialog_layout, null);
			etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
			if (bCreateNew) {
				etMessage.setText("");
			} else {
				etMessage.setText(myDB.getGroupName(groupId));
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
					// Kept in groupName so that later refreshes rebuild the header with the new
					// name.
					groupName = etMessage.getText().toString();
					if (bCreateNew) {
						myDB.insertGroup(groupName);
					} else {
						myDB.updateGroupName(groupId,groupName);
					}
					// Only the header is updated here; the member list does not depend on the
					// name.
					tvGroupName.setText(groupName+" ("+ myDB.getGroupDetailCount(groupId)+")");
				}
			});

			alb.setNegativeButton(R.string.TEXT_CANCEL, null);
			alb.create().show();
		}
	}

	private void refreshListView() {
		
		if (myDB == null) {
			myDB = new MyDatabase(this);
		}
		
		if (csListView != null) {
			csListView.close();
		}
		
		// The selection is built by concatenation, e.g. "group_id = 5", and rows are ordered by
		// the name column.
		csListView = myDB.queryGroupDetail("group_id = "+groupId, null, "name");
		// Fallback lookup used only if the field was never set.
		if (lvGroupDetail == null) {
			lvGroupDetail = (ListView) findViewById(R.id.lvMsgTemplate);
		}
		// Each refresh binds a new adapter, which keeps the ListView so that delete clicks can be
		// mapped back to list positions.
		CustomCursorAdapter adp = new CustomCursorAdapter(this, csListView, lvGroupDetail);
		lvGroupDetail.setAdapter(adp);
		
		tvGroupName.setText(groupName+" ("+ myDB.getGroupDetailCount(groupId)+")");
		Util.AutoLog("GroupId "+groupId);
		
		lvGroupDetail.setLayoutAnimation(listLayoutAniController);
	}

	private class CustomCursorAdapter extends CursorAdapter
	{
		protected ListView mListView;
		

		public CustomCursorAdapter(Context context, Cursor c, ListView lv) {
			super(context, c);
			mListView = lv;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Views are looked up again on every bind; the holder is not stored on the row view.
			RowViewHolder holder = new RowViewHolder();
			holder.mTitle = (TextView) view.findViewById(R.id.text1);
			holder.mNumber = (TextView) view.findViewById(R.id.text2);
			holder.rlDelete = (RelativeLayout) view.findViewById(R.id.RL_Delete);

			holder.mTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
			int numberType = cursor.getInt(cursor.getColumnIndex("ph_type"));
			String number = PhoneNumberUtils.formatNumber(cursor.getString(cursor
					.getColumnIndex("number")));
			
			// Shows the type label followed by the formatted number, e.g. type 2 gives "Mobile "
			// and then the number.
			holder.mNumber.setText(getNumberType(numberType)+number);

			holder.rlDelete.setOnClickListener(mOnbtDeleteClickListener);

		}

		/**
		 * Maps 1, 2 and 3 to Home, Mobile and Work and any other value to Other, always with a
		 * trailing space.
		 */
		private String getNumberType(int type) {
			String retVal = "";
			switch (type) {
				case 1:
					retVal = "Home";
					break;
				case 2:
					retVal = "Mobile";
					break;
				case 3:
					retVal = "Work";
					break;
				default:
					retVal = "Other";
			}
			
			return retVal +" ";
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);

			return inflater.inflate(R.layout.group_detail_item_layout, null);
		}

		protected class RowViewHolder {
			public TextView mTitle;
			public TextView mNumber;
			public RelativeLayout rlDelete;
			
		}

		private OnClickListener mOnbtDeleteClickListener = new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Remove the member shown in the row that holds the clicked button
				int position = mListView.getPositionForView((View) v.getParent());

				if (csListView != null) {
					csListView.moveToFirst();
 
					// Columns 0 and 1 of the row at that position are the two values passed to
					// deleteGroupDetail.
					csListView.moveToPosition(position);

					myDB.deleteGroupDetail(csListView.getLong(0),csListView.getLong(1));
					// Requerying rebuilds both the list and the header count after the deletion.
					refreshListView();
				}
			}
		};



	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are cancelled or not OK are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				
				case REQUEST_CODE_CONTACT_PICKER:
					onContactPickerResult(data);
					break;
				default:
					break;
			}
		}

	}

	private void onContactPickerResult(Intent data) {
	}

}
