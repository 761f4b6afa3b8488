package com.valdafen.autoresponder.instant.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.instant.InstantMessageInput;
import com.valdafen.autoresponder.instant.InstantOptions;
import com.valdafen.autoresponder.main.ItemListActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fragment listing the instant contacts (table instant_msg) with photo and name. A tap opens
 * InstantMessageInput for the contact; the launch extras of ItemListActivity (contact_id from the
 * widget, or number and received_msg from SmsReaderReceiver) open it at once.
 */
public class InstantMessageFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener,
		ItemListActivity.OnTitleButtonActClickListener, ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener, ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener
{
	public static final String RECEIVED_MSG = "received_msg";

	/** Started through the activity, which hands every result but 99 to the shown fragment once. */
	private static final int PICK_CONTACT = 1;

	public InstantMessageFragment() {
	}

	private Activity mActivity;
	private Context ct;
	private MyDatabase myDB = null;

	private ListView lvInstant = null;
	private Cursor csListView = null;
	private SparseBooleanArray selection = new SparseBooleanArray();
	private boolean bAllSelected = false;
	private boolean bDeleteMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ct = getActivity().getBaseContext();
		mActivity = getActivity();

		myDB = new MyDatabase(ct);

		Util.onActivityCreateSetTheme(mActivity);
		Util.setLocale(ct);

		View v = inflater.inflate(R.layout.instant_message_fragment_layout, null);
		lvInstant = (ListView) v.findViewById(R.id.lvInstant);

		// The launch extras are acted on once, not again when the fragment is re-created.
		if (savedInstanceState == null && getArguments() != null) {
			openFromArguments(getArguments());
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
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

	/**
	 * The contact's photo, or null when it has none or it cannot be read.
	 */
	public static InputStream openPhoto(Context context, long contactId) {
		try {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
		} catch (Exception e) {
			return null;
		}
	}

	private static Bitmap getPhotoBitmap(Context context, long contactId) {
		Bitmap bm = null;
		InputStream is = openPhoto(context, contactId);
		if (is != null) {
			bm = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (bm == null) {
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_logo);
		}
		return bm;
	}

	/**
	 * contact_id (a long, from the widget) opens that contact; from SmsReaderReceiver contact_id is
	 * the int -1, which getLong does not read, and number and received_msg are set.
	 */
	private void openFromArguments(Bundle args) {
		long contactId = args.getLong(ContactsContract.Data.CONTACT_ID, -1);
		final String number = args.getString(ContactsContract.PhoneLookup.NUMBER);
		if (contactId > 0) {
			startActivity(composeIntent(contactId, getContactName(contactId), getNumbers(contactId)));
		} else if (number != null) {
			String name = number;
			contactId = 0;
			Cursor c = ct.getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					contactId = c.getLong(0);
					name = c.getString(1);
				}
				c.close();
			}
			ArrayList<String> numbers = new ArrayList<String>();
			numbers.add(number);
			final Intent i = composeIntent(contactId, name, numbers);

			AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
			b.setTitle(name);
			b.setMessage(args.getString(RECEIVED_MSG));
			b.setPositiveButton(R.string.TEXT_REPLY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(i);
				}
			});
			b.setNegativeButton(R.string.TEXT_CANCEL, null);
			b.create().show();
		}
	}

	private Intent composeIntent(long contactId, String name, ArrayList<String> numbers) {
		ArrayList<Bitmap> photo = new ArrayList<Bitmap>();
		photo.add(getPhotoBitmap(ct, contactId));
		Intent i = new Intent(ct, InstantMessageInput.class);
		i.putExtra(InstantMessageInput.CONTACT_ID, contactId);
		i.putExtra(InstantMessageInput.CONTACT_NAME, name);
		i.putStringArrayListExtra(InstantMessageInput.NUMBERS, numbers);
		i.putParcelableArrayListExtra("Bitmap", photo);
		return i;
	}

	private String getContactName(long contactId) {
		String name = "";
		Cursor c = ct.getContentResolver().query(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	private ArrayList<String> getNumbers(long contactId) {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor c = ct.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);
		if (c != null) {
			while (c.moveToNext()) {
				numbers.add(c.getString(0));
			}
			c.close();
		}
		return numbers;
	}

	private void refreshListView() {
		if (myDB == null) {
			myDB = new MyDatabase(ct);
		}
		if (csListView != null) {
			csListView.close();
		}
		csListView = myDB.queryInstantContact(null, null, null, null);
		lvInstant.setAdapter(new CustomCursorAdapter(mActivity, csListView));
	}

	private class CustomCursorAdapter extends CursorAdapter
	{
		public CustomCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvName = (TextView) view.findViewById(R.id.text1);
			ImageView imgContact = (ImageView) view.findViewById(R.id.imgContact);
			View rlText = view.findViewById(R.id.RL_Text);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox1);

			int rowId = cursor.getInt(0);
			long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
			String name = cursor.getString(cursor.getColumnIndex("disp_name"));
			tvName.setText(name);
			imgContact.setImageBitmap(getPhotoBitmap(context, contactId));

			// Rows are recycled, so both modes set every state again.
			if (!bDeleteMode) {
				checkbox.setVisibility(View.GONE);
				rlText.setEnabled(true);
				rlText.setTag(new Object[] { contactId, name });
				rlText.setOnClickListener(mTitleOnClickListener);
			} else {
				checkbox.setVisibility(View.VISIBLE);
				rlText.setEnabled(false);
				checkbox.setOnClickListener(checkboxOnClickListener);
				checkbox.setTag(rowId);
				checkbox.setChecked(selection.get(rowId, false));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.instant_message_fragment_item, null);
		}
	}

	private OnClickListener mTitleOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Object[] contact = (Object[]) v.getTag();
			long contactId = (Long) contact[0];
			startActivity(composeIntent(contactId, (String) contact[1], getNumbers(contactId)));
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
			bAllSelected = false;
			updateSelectionCount();
		}
	};

	@Override
	public void onOverFlowButtonClick(View v) {
		startActivity(new Intent(ct, InstantOptions.class));
	}

	@Override
	public void onTitleButtonAddClick(View v) {
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		mActivity.startActivityForResult(i, PICK_CONTACT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK && data != null) {
			Cursor c = ct.getContentResolver().query(data.getData(),
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					myDB.insertInstantContact(c.getLong(0), c.getString(1));
				}
				c.close();
			}
			refreshListView();
		}
	}

	private void updateSelectionCount() {
		String tmp = getString(R.string.TEXT_Delete);
		if (selection.size() > 0) {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp + " " + selection.size());
		} else {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp);
		}
	}

	private void exitDeleteMode() {
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();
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
		Cursor cursor = myDB.queryInstantContact(null, null, null, null);
		while (cursor.moveToNext()) {
			selection.put(cursor.getInt(0), true);
		}
		cursor.close();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		if (bAllSelected) {
			myDB.deleteAllInstantContact();
		} else {
			for (int i = 0; i < selection.size(); i++) {
				myDB.deleteInstantContact(selection.keyAt(i));
			}
		}
		exitDeleteMode();
		((ItemListActivity) mActivity).showMainTitleBar();
		refreshListView();
	}

	@Override
	public boolean onBackKeyPressed() {
		if (bDeleteMode) {
			exitDeleteMode();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			return true;
		}
		return false;
	}
}
