package com.valdafen.autoresponder.main;

import android.app.Activity;

/** Named only by ItemListActivity's single-pane branch; every layout of this app is two-pane. */
public class ItemDetailActivity extends Activity {
}
