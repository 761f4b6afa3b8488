package com.valdafen.autoresponder;

import android.support.v4.app.FragmentActivity;

/** Placeholder until its own issue lands: named by AutoSmsInit's data import. */
public class BackupActivity extends FragmentActivity {
}
