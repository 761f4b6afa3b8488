/*
 * Reads the device's contact groups and their phone numbers through the contacts provider.
 * getGroupList returns the groups sorted by title and fills each size by running
 * getGroupMemberList for that group. getGroupMemberList first finds the group's raw contacts from
 * membership rows, then queries the phone rows of each raw contact one by one.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contact groups (ContactsContract.Groups) and their members' phone numbers, for the
 * group import of GroupTemplateFragment.
 */
public class GoogleGroup
{

	public static class GroupItem {
		public int _id;
		public String name;
		/** Phone numbers in the group, the rows an import copies. */
		public int size;
	}

	public static class GroupMember {
		public String name;
		public String number;
		public int type;
		public long rawcontactId;
		public long contactId;
	}

	private ContentResolver cr;

	public GoogleGroup(Activity activity) {
		cr = activity.getContentResolver();
	}

	public List<GroupItem> getGroupList() {
		List<GroupItem> list = new ArrayList<GroupItem>();
		Cursor c = cr.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE }, null, null, Groups.TITLE);
		// A null cursor from the provider yields an empty list.
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			GroupItem item = new GroupItem();
			item._id = c.getInt(0);
			item.name = c.getString(1);
			// size counts phone rows, not contacts: a contact with two numbers counts twice, and
			// one with no number adds nothing.
			item.size = getGroupMemberList(item._id).size();
			list.add(item);
		}
		c.close();
		return list;
	}

	/** One entry per phone number of each contact in the group. */
	public List<GroupMember> getGroupMemberList(int groupId) {
		List<GroupMember> list = new ArrayList<GroupMember>();
		// Membership rows live in the Data table under the group-membership MIME type, and
		// GROUP_ROW_ID matches the _id read by getGroupList.
		Cursor m = cr.query(Data.CONTENT_URI, new String[] { GroupMembership.RAW_CONTACT_ID }, Data.MIMETYPE + " = ? AND "
				+ GroupMembership.GROUP_ROW_ID + " = ?", new String[] { GroupMembership.CONTENT_ITEM_TYPE,
				Integer.toString(groupId) }, null);
		if (m == null) {
			return list;
		}
		while (m.moveToNext()) {
			// One query per raw contact, each returning zero or more phone rows.
			Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
					Phone.RAW_CONTACT_ID, Phone.CONTACT_ID }, Phone.RAW_CONTACT_ID + " = ?",
					new String[] { m.getString(0) }, null);
			// A null phone cursor skips the loop, and its close is guarded the same way.
			while (c != null && c.moveToNext()) {
				GroupMember member = new GroupMember();
				// Same form as ContactPicker stores: no ',' in names, number without separators.
				member.name = c.getString(0) == null ? "" : c.getString(0).replace(',', '.');
				// stripSeparators keeps digits and dialable characters, so "12-34 56" becomes
				// "123456".
				member.number = PhoneNumberUtils.stripSeparators(c.getString(1));
				member.type = c.getInt(2);
				member.rawcontactId = c.getLong(3);
				member.contactId = c.getLong(4);
				list.add(member);
			}
			if (c != null) {
				c.close();
			}
		}
		m.close();
		return list;
	}
}
