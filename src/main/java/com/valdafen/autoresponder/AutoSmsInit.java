/*
 * Runs the one-time setup shown after install or upgrade. checkForFirstTimeUpdate compares the
 * stored version code with the installed one, and on a mismatch shows a disclaimer. Agree saves
 * the new code and runs initForFirstTime; Disagree finishes the activity. initForFirstTime starts
 * the boot service, seeds default preferences, a first profile and schedule alarms, then opens the
 * reply screen. A separate import path launches another package's backup activity with request
 * code 99. It relies on the owning activity forwarding onActivityResult here, which chains backup,
 * restore and an uninstall prompt.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.valdafen.autoresponder.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autoresponder.main.ItemListActivity;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.scheduler.ScheduleSmsService;

import java.util.List;

public class AutoSmsInit {

	public static final String PKEY_FREE_JAP_VER = "pkey_free_jap_ver";

	private Context mContext;

	private Activity mActivity;

	private SharedPreferences sp;

	/**
	 * Set by checkForFirstTimeUpdate before the disclaimer appears and stored by the Agree
	 * handler; OLD_VERSION_CODE is the value read in the constructor, 0 when nothing is stored.
	 */
	private int CURRENT_VERSION_CODE = 0;
	private int OLD_VERSION_CODE = 0;

	/**
	 * Picks which package the import and uninstall dialogs target; only
	 * checkAutoResponderInstalledOrNot sets it.
	 */
	private boolean bFoundJapanVersion = false;
	/**
	 * Default reply texts; initForFirstTime seeds three old-message slots from these, so its loop
	 * bound of 3 must match this length.
	 */
	private final int[] Msg_Res = { R.string.AUTO_REPLY_MSG_DEFAULT, R.string.AUTO_REPLY_MSG_DEFAULT_2,
			R.string.AUTO_REPLY_MSG_DEFAULT_3 };

	public AutoSmsInit(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
		sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		OLD_VERSION_CODE = sp.getInt(mContext.getString(R.string.PKEY_VERSION_CODE), 0);
	}

	public boolean checkForFirstTimeUpdate() {
		boolean retVal = false;
		try {
			PackageInfo pki = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			CURRENT_VERSION_CODE = pki.versionCode;
		} catch (Exception e) {
			// A failed lookup gives 0, which equals the default stored value, so with nothing
			// stored no disclaimer is shown.
			CURRENT_VERSION_CODE = 0;
		}

		// Any difference, upgrade or downgrade, shows the disclaimer. For example, stored 0
		// against installed 12 returns true.
		if (OLD_VERSION_CODE != CURRENT_VERSION_CODE) {
			showTermAndConditionDlg();

			retVal = true;
		}

		return retVal;
	}

	private void showTermAndConditionDlg() {
		View view = View.inflate(mContext, R.layout.help_layout_webview, null);
		WebView wv = (WebView) view.findViewById(R.id.wvHelp);
		wv.loadUrl("file:///android_asset/" + "disclaimer.html");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		builder.setPositiveButton(R.string.TEXT_Agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The version code is saved only on agreement, so declining keeps the old value
				// and the disclaimer appears again on the next check.
				sp.edit().putInt(mContext.getString(R.string.PKEY_VERSION_CODE), CURRENT_VERSION_CODE).commit();
				StartInitForFistTime();
			}
		});
		builder.setNegativeButton(R.string.TEXT_DisAgree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mActivity.finish();
			}
		});
		builder.setTitle(R.string.TEXT_Disclaimer);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

	/**
	 * Each step has its own try block, so a failure during setup still lets the package check run.
	 */
	private void StartInitForFistTime() {
		try {
			initForFirstTime();
		} catch (Exception e1) {
		}

		try {
			// The package warning is only considered below KitKat.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				if (findInstalledPackage(mContext, "com.jb.gosms")) {
					showWarningMsgForGoSms();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Linear scan over every installed package, matching the name exactly; it returns false if the
	 * list is null.
	 */
	public static boolean findInstalledPackage(Context context, String pkName) {
		boolean found = false;

		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		if (packages != null) {
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.packageName.equals(pkName)) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	private void showWarningMsgForGoSms() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(R.string.TEXT_AUTO_SMS_WARNING_TITLE);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_GOSMS_WARNING);
		b.setPositiveButton(R.string.TEXT_OK, null);
		AlertDialog al = b.create();
		al.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		al.show();
	}

	@SuppressWarnings("unused")
	private void checkAutoResponderInstalledOrNot() {
		boolean found = false;
		try {
			found = findInstalledPackage(mContext, "com.valdafen.autoresponder");
		} catch (Exception e) {
		}

		// Falls back to the second package name only when the first is absent; the flag then
		// points the import and uninstall dialogs at that package.
		if (!found) {
			try {
				found = findInstalledPackage(mContext, "com.valdafen.autosmsjp");
				bFoundJapanVersion = true;
			} catch (Exception e) {
			}
		}

		if (found) {
			showImportDbDialog();
		}
	}

	public void showImportDbDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(R.string.app_name);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_Comfirm_Import_data_from_Free_Version);
		b.setPositiveButton(R.string.TEXT_Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// Explicitly targets the other package's backup activity with action backup;
					// its result arrives in onActivityResult under request code 99.
					ComponentName componentToLaunch = new ComponentName("com.valdafen.autoresponder",
							"com.valdafen.autoresponder.BackupActivity");
					if (bFoundJapanVersion) {
						componentToLaunch = new ComponentName("com.valdafen.autosmsjp",
								"com.valdafen.autosmsjp.BackupActivity");
					}

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setComponent(componentToLaunch);
					intent.putExtra("action", "backup");
					mActivity.startActivityForResult(intent, 99);
				} catch (ActivityNotFoundException e) {
					// Thrown when the target package or activity is not present.
					Toast.makeText(mContext, R.string.TEXT_Free_Version_Not_Found, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}

			}
		});
		b.setNegativeButton(R.string.TEXT_No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.create().show();
	}

	public void initForFirstTime() {
		// Starting the boot service here re-arms profile alarms without waiting for a reboot.
		Intent iAlarm = new Intent(mContext, AfterBootService.class);
		mContext.startService(iAlarm);

		sp.edit().putInt("pkey_menu_opened", 0).commit();

		MyDatabase myDB = new MyDatabase(mContext);
		ContentValues values = new ContentValues();
		values.put("data12", "All");
		values.put("data28", "Contacts Only");
		myDB.updatePref("data12", "ExcludeContacts", values);

		Cursor profileCursor = myDB.queryProfile(null, null, null, null);
		// A first profile is created only when the profile table is empty, so reruns after an
		// upgrade keep existing profiles.
		if (profileCursor.getCount() < 1) {
			long profile_id = myDB.insertProfile(0, mContext.getString(R.string.TEXT_PROFILE_1), 0, "0", 0, 0, 0, 0);
			Util.newProfile(mContext, profile_id);
		}

		if (profileCursor != null) {
			profileCursor.close();
		}

		Cursor c = null;
		try {
			// One setScheduleAlarm call is made if any schedule row is Pending or Birthday,
			// however many rows match.
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = { "Pending", "Birthday" };
			c = myDB.queryScheduler(selection, selectionArgs, null, "time");
			if (c.getCount() > 0) {
				ScheduleSmsService.setScheduleAlarm(mContext);
			}
		} catch (Exception e) {

		}

		if (c != null) {
			c.close();
		}

		if (myDB != null) {
			myDB.close();
		}

		// Each notification is restored only when its feature and its notification preference are
		// both on; the forwarding notification defaults to on, the reader one to off.
		boolean bFwdSms = sp.getBoolean(mContext.getString(R.string.PKEY_FORWARD_SMS), false);
		boolean bShowNoti = sp.getBoolean(mContext.getString(R.string.PKEY_SHOW_FWD_NOTI), true);
		if (bFwdSms && bShowNoti) {
			ForwarderPrefFragment.showNotification(mContext, true);
		}

		boolean bAutoReading = sp.getBoolean(mContext.getString(R.string.PKEY_AUTO_READING), false);
		boolean bShowReaderNoti = sp.getBoolean(mContext.getString(R.string.PKEY_SHOW_READER_NOTI), false);
		if (bAutoReading && bShowReaderNoti) {
			SmsReaderSettingPref.showNotification(mContext, true);
		}

		try {
			// Missing or empty sender prefix and suffix get default strings, and values already
			// set are kept.
			String strBeforeSender = sp.getString(mContext.getString(R.string.PKEY_BEFORE_SENDER), "");
			if (strBeforeSender.equals("")) {
				strBeforeSender = mContext.getString(R.string.TEXT_YOU_HAVE_A_MESSAGE_FROM);
				sp.edit().putString(mContext.getString(R.string.PKEY_BEFORE_SENDER), strBeforeSender).commit();
			}

			String strAfterSender = sp.getString(mContext.getString(R.string.PKEY_AFTER_SENDER), "");
			if (strAfterSender.equals("")) {
				strAfterSender = mContext.getString(R.string.TEXT_AND_THE_MESSAGE_READ);
				sp.edit().putString(mContext.getString(R.string.PKEY_AFTER_SENDER), strAfterSender).commit();
			}
		} catch (Exception e) {

		}

		try {
			String strText = sp.getString(mContext.getString(R.string.PKEY_REPLY_MSG), "");
			if (strText.equals("")) {
				// Runs only when no reply text is stored. It fills old-message keys with suffixes
				// 0 to 2 from Msg_Res and makes the first one the current reply.
				for (int i = 0; i < 3; i++) {
					sp.edit().putString(mContext.getString(R.string.PKEY_OLD_MSG) + i, mContext.getString(Msg_Res[i]))
							.commit();
				}
				sp.edit().putString(mContext.getString(R.string.PKEY_REPLY_MSG), mContext.getString(Msg_Res[0]))
						.commit();
			}
		} catch (Exception e) {

		}

		try {
			// The cast requires the activity to be an ItemListActivity; any exception here is
			// swallowed, so the menu simply does not open.
			if (mActivity != null) {
				((ItemListActivity) mActivity).onItemSelected("rply");
				((ItemListActivity) mActivity).slidingMenu.showMenu();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Must be called from the owning activity's onActivityResult. A backup result starts the local
	 * BackupActivity with action restore under the same code 99. That restore result then shows
	 * the done dialog, which leads to the uninstall offer.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.AutoLog("AutoSMSFull-Autosmsini-OnActResult-" + requestCode);
		if (requestCode == 99) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String sAction = data.getExtras().getString("action");
				Util.AutoLog("AutoSMSFull-Autosmsini-sAction-" + sAction);
				if (sAction != null) {
					if (sAction.equals("backup")) {
						try {
							Intent intent = new Intent(mContext, BackupActivity.class);
							intent.putExtra("action", "restore");
							mActivity.startActivityForResult(intent, 99);
						} catch (Exception e) {
						}
					} else if (sAction.equals("restore")) {
						AlertDialog.Builder b = new AlertDialog.Builder(mContext);
						b.setTitle(R.string.app_name);
						b.setIcon(android.R.drawable.ic_dialog_alert);
						b.setMessage(R.string.TEXT_Data_Import_Done);
						b.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showUninstallOldVersionAlertDialog();
							}
						});
						b.show();
					}
				}
			}
		}
	}

	public void showUninstallOldVersionAlertDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(R.string.app_name);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_UNINSTALL_FREE_VER_MSG);
		b.setPositiveButton(R.string.TEXT_Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Targets the package chosen by the flag; ACTION_DELETE hands the removal to the
				// system uninstall screen.
				Uri packageURI = Uri.parse("package:com.valdafen.autoresponder");
				if (bFoundJapanVersion) {
					packageURI = Uri.parse("package:com.valdafen.autosmsjp");
				}
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				mActivity.startActivity(uninstallIntent);
			}
		});
		b.setNegativeButton(R.string.TEXT_No, null);
		b.create().show();
	}
}
