package com.valdafen.autoresponder;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Placeholder until its own issue lands: the phone's contact groups GroupTemplateFragment imports. */
public class GoogleGroup {

	public static class GroupItem {
		public int _id;
		public String name;
		public int size;
	}

	public static class GroupMember {
		public String name;
		public String number;
		public int type;
		public long rawcontactId;
		public long contactId;
	}

	public GoogleGroup(Activity activity) {
	}

	public List<GroupItem> getGroupList() {
		return new ArrayList<GroupItem>();
	}

	public List<GroupMember> getGroupMemberList(int groupId) {
		return new ArrayList<GroupMember>();
	}
}
