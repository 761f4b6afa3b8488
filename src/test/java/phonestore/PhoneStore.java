package phonestore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

/** Test-side helpers for the phone store stand-in (stubs/phonestore/PhoneStoreProvider). */
public final class PhoneStore {
	private PhoneStore() {
	}

	/**
	 * Registers the stand-in for the "sms", "mms" and contacts authorities (one instance each), and a
	 * stand-in for the phone's SMS service ("isms"), which SmsManager.divideMessage asks for the
	 * subscription: it answers subscription 1, false, and a binder for asBinder. SmsManager's shadow
	 * outlives a test, so what an earlier test sent is dropped.
	 */
	public static void register() {
		for (String authority : new String[] { "sms", "mms", ContactsContract.AUTHORITY })
			Robolectric.setupContentProvider(PhoneStoreProvider.class, authority);
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (p, m, a) -> m.getReturnType() == int.class
						? (Object) 1 : m.getReturnType() == boolean.class ? (Object) false : new Binder()));
		Shadows.shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Inserts a contact with one mobile number, as the phone's contacts app would; returns its contact _id. */
	public static long addContact(ContentResolver cr, String name, String number) {
		long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		return id;
	}
}
