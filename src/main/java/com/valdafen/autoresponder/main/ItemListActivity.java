/*
 * Runs the app's main screen: a sliding list of feature entries, a detail area showing the chosen
 * feature's fragment, and a shared title bar whose buttons are lent to that fragment.
 * onItemSelected is the hub. Each id either opens a dialog or popup, or builds a fragment,
 * registers it for the bar buttons, commits it and saves the id for the next launch. onClick then
 * forwards each press to whatever listener the current fragment registered. Each resume starts a
 * background task that moves old white and black list tables into contact groups. Until a flag is
 * set, that task also rewrites group-detail numbers.
 */
package com.valdafen.autoresponder.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valdafen.autoresponder.Ads;
import com.valdafen.autoresponder.AdsInterstitial;
import com.valdafen.autoresponder.AutoSmsInit;
import com.valdafen.autoresponder.BackupFragment;
import com.valdafen.autoresponder.HistoryFragment;
import com.valdafen.autoresponder.LicenceChecker;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.AutoReplyService;
import com.valdafen.autoresponder.autoreply.QuickSelectActivity;
import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autoresponder.diagnosis.fragment.DiagnosisFragment;
import com.valdafen.autoresponder.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autoresponder.instant.fragment.InstantMessageFragment;
import com.valdafen.autoresponder.main.dummy.DummyContent;
import com.valdafen.autoresponder.reader.fragment.SmsReaderFragment;
import com.valdafen.autoresponder.scheduler.fragment.ScheduleFragment;
import com.valdafen.autoresponder.slidingmenu.SlidingMenu;
import com.valdafen.autoresponder.template.fragment.GroupTemplateFragment;
import com.valdafen.autoresponder.template.fragment.MessageTemplateFragment;
import com.selraro.android.lib.newpopupmenu.MenuItem;
import com.selraro.android.lib.newpopupmenu.PopupMenu;

import java.util.ArrayList;

/**
 * An activity representing a list of Items. In single-pane mode, selecting an
 * item starts an {@link ItemDetailActivity} representing item details. In
 * two-pane mode, the activity presents the list of items and item details
 * side-by-side.
 * <p>
 * The list of items is a {@link ItemListFragment}.
 * <p>
 * This activity also implements the required {@link ItemListFragment.Callbacks}
 * interface to listen for item selections.
 */
@SuppressLint("NewApi")
public class ItemListActivity extends FragmentActivity implements ItemListFragment.Callbacks,
        ItemListFragment.SubMenuCallbacks, android.view.View.OnClickListener, PopupMenu.OnItemSelectedListener {

    /**
     * Intent extra key naming the entry to open at launch; the constants after it are the entry
     * ids, shared by createMenuList, onItemSelected, onSubItemSelected and the last-opened
     * preference.
     */
    public static final String FRAGMENT_NAME = "fragment_name";
    public static final String FRAGMENT_REPLY = "rply";
    public static final String FRAGMENT_FORWARD = "fwd";
    public static final String FRAGMENT_SCHEDULE = "schd";
    public static final String FRAGMENT_BIRTHDAY = "brthdy";
    public static final String FRAGMENT_INSTANT = "inst";
    public static final String FRAGMENT_READER = "rdr";
    public static final String FRAGMENT_MESSAGE = "msgtpl";
    public static final String FRAGMENT_GROUP = "grptpl";
    public static final String FRAGMENT_BACKUP = "backup";
    public static final String FRAGMENT_SHARE = "share";
    public static final String FRAGMENT_DIAG = "diagnosis";
    public static final String FRAGMENT_ABOUT = "about";
    public static final String FRAGMENT_LANGUAGE = "language";
    public static final String FRAGMENT_THEME = "theme";
	/**
	 * The three log ids are not added by createMenuList; onSubItemSelected reaches them by mapping
	 * the reply, forward and schedule entries.
	 */
	public static final String FRAGMENT_REPLY_HISTORY = "rplyhstry";
	public static final String FRAGMENT_FORWARD_HISTORY = "fwdhstry";
	public static final String FRAGMENT_SCHEDULE_HISTORY = "schdhstry";

    /**
     * Holds the id last committed by onItemSelected; onCreate opens it only when the launch intent
     * has no extras, and an empty value restores nothing.
     */
    private final String PREF_LAST_OPEN_FRAGMENT = "last_fragment";
    /**
     * Written as true only after updateGroupDetailNumbers returns, so that pass repeats on each
     * resume until it has once completed.
     */
    private final String PREF_GROUP_DETAIL_UPDATE_FLAG = "group_detail_update_flag";

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    /**
     * True when the layout contains an llMain view; the sliding menu is then built with null as
     * its host layout.
     */
    public boolean mPermanentTwoPanel;
    /**
     * Always this activity; used for dialogs, the database and the content resolver inside the
     * background task.
     */
    private Context ct;
    private AutoSmsInit autosmsInit;
    /**
     * Its visibility drives onBackPressed and the logo toggle, and onPause copies it into
     * bSlidingMenuState.
     */
    public SlidingMenu slidingMenu = null;

    private SharedPreferences sp;
    private Fragment fragment;

    private Activity mActivity;
    private LicenceChecker licence;
    private TextView tvAppTitle;
    private MyDatabase mDB;
    /**
     * Switches between the main title bar and the two alternative action bars, using the flip
     * animations loaded in onCreate.
     */
    private ViewFlipper MyViewFlipper;
    /**
     * Whether the menu should be reopened on resume; set from menu visibility in onPause or from
     * the saved "SlidingMenu" flag.
     */
    private boolean bSlidingMenuState = false;
    /**
     * Id of the entry shown in two-pane mode, saved under "SelectedItem" so a recreated activity
     * can reopen it.
     */
    private String strSelectedItem;
    private Animation animationFlipIn;
    private Animation animationFlipOut;

    /**
     * Extras of the launching intent; only InstantMessageFragment receives them as arguments, and
     * onItemSelected clears this field at the end of any selection that does not return early.
     */
    private Bundle requestBundle = null;
    private ImageButton btOverFlow;
    private ImageButton btTitleButtonAdd;
    private ImageButton btTitleButtonDelete;
    private ImageButton btTitleButtonSort;
    private Button btActionButton1;
    public Button btActionButton2;
    private ImageButton btActionButton3;
    private Button buttonSend;
    private ImageButton buttonEdit;
    private ImageButton buttonCopy;
    private ImageButton buttonPause;
    private ImageView imgLogo;
    /**
     * Main-thread handler passed to every Ads instance built in onCreate and onItemSelected.
     */
    public Handler h = new Handler();

    private Ads mAds;
    private AdsInterstitial mAdsInterstitial;
    private LinearLayout parent;
    /**
     * Counts onItemSelected calls that reach its end; from the second such call on, the Ads view
     * is rebuilt each time.
     */
    private int adsCnt;

    /**
     * Listener slots filled by the current fragment's init method and emptied by initUI; onClick
     * and onBackPressed call through a slot only when it is non-null.
     */
    private OnBackKeyPressedListener mBackKeyPressedListener;
    private OnOverFlowButtonClickListener mOverFlowButtonClickListener = null;
    private OnTitleButtonActClickListener mTitleButtonAddClickListener = null;
    private OnTitleButtonDeleteClickListener mActBarButtonDeleteClickListener = null;
    private OnTitleButtonSortClickListener mActBarButtonSortClickListener = null;
    private OnActionButtonSelectClickListener mActionButtonSelectClickListener = null;
    private OnActionButtonDeleteClickListener mActionButtonDeleteClickListener = null;
    private OnActionButton3ClickListener mActionButton3ClickListener = null;
    private OnActionButtonSendClickListener mActionButtonSendClickListener = null;
    private OnActionButtonEditClickListener mActionButtonEditClickListener = null;
    private OnActionButtonCopyClickListener mActionButtonCopyClickListener = null;
    private OnActionButtonPauseClickListener mActionButtonPauseClickListener = null;

    /**
     * Each title-bar or action-bar button has a one-method callback interface; a fragment
     * implements the ones it needs and registers itself, so the single onClick below can route a
     * tap to whichever screen is shown.
     */
    public interface OnTitleButtonActClickListener {
        public void onTitleButtonAddClick(View view);
    }

    public interface OnOverFlowButtonClickListener {
        public void onOverFlowButtonClick(View view);
    }

    public interface OnActionButtonSelectClickListener {
        public void onActionButtonSelectClick(View view);
    }

    public interface OnActionButtonDeleteClickListener {
        public void onActionButtonDeleteClick(View view);
    }

    public interface OnActionButton3ClickListener {
        public void onActionButton3Click(View view);
    }

    public interface OnActionButtonSendClickListener {
        public void onActionButtonSendClick(View view);
    }

    public interface OnActionButtonEditClickListener {
        public void onActionButtonEditClick(View view);
    }

    public interface OnActionButtonCopyClickListener {
        public void onActionButtonCopyClick(View view);
    }

    public interface OnActionButtonPauseClickListener {
        public void onActionButtonPauseClick(View view);
    }

    public interface OnTitleButtonDeleteClickListener {
        public void onTitleButtonDeleteClick(View view);
    }

    public interface OnTitleButtonSortClickListener {
        public void onTitleButtonSortClick(View view);
    }

    /**
     * The fragment returns true when it handled the back key itself; false lets onBackPressed open
     * the menu or leave.
     */
    public interface OnBackKeyPressedListener {
        public boolean onBackKeyPressed();
    }

    public void setOnBackKeyPressedListener(OnBackKeyPressedListener listener) {
        this.mBackKeyPressedListener = listener;
    }

    /**
     * Registering a listener also shows the overflow button and null hides it (GONE), so a screen
     * shows exactly the title buttons it registers for; the add, title-delete, sort and pause
     * setters follow the same rule.
     */
    public void setOnOverFlowButtonClickListener(OnOverFlowButtonClickListener listener) {
        this.mOverFlowButtonClickListener = listener;
        if (listener == null) {
            btOverFlow.setVisibility(View.GONE);
        } else {
            btOverFlow.setVisibility(View.VISIBLE);
        }
    }

    public void setOnActBarButtonAddClickListener(OnTitleButtonActClickListener listener) {
        this.mTitleButtonAddClickListener = listener;
        if (listener == null) {
            btTitleButtonAdd.setVisibility(View.GONE);
        } else {
            btTitleButtonAdd.setVisibility(View.VISIBLE);
        }
    }

    public void setOnTitleButtonDeleteClickListener(OnTitleButtonDeleteClickListener listener) {
        this.mActBarButtonDeleteClickListener = listener;
        if (listener == null) {
            btTitleButtonDelete.setVisibility(View.GONE);
        } else {
            btTitleButtonDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * resIcon is applied only together with a non-null listener; with null the button is just
     * hidden, which is why initUI can pass 0.
     */
    public void setOnTitleButtonSortClickListener(OnTitleButtonSortClickListener listener, int resIcon) {
        this.mActBarButtonSortClickListener = listener;
        if (listener == null) {
            btTitleButtonSort.setVisibility(View.GONE);
        } else {
            btTitleButtonSort.setImageResource(resIcon);
            btTitleButtonSort.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the title-bar setters, this and the other action-bar setters below only store the
     * listener and leave visibility alone, except the pause setter.
     */
    public void setOnActionButtonSelectClickListener(OnActionButtonSelectClickListener listener) {
        this.mActionButtonSelectClickListener = listener;
    }

    public void setOnActionButtonDeleteClickListener(OnActionButtonDeleteClickListener listener) {
        this.mActionButtonDeleteClickListener = listener;
    }

    public void setOnActionButton3ClickListener(OnActionButton3ClickListener listener) {
        this.mActionButton3ClickListener = listener;
    }

    public void setOnActionButtonSendClickListener(OnActionButtonSendClickListener listener) {
        this.mActionButtonSendClickListener = listener;
    }

    public void setOnActionButtonEditClickListener(OnActionButtonEditClickListener listener) {
        this.mActionButtonEditClickListener = listener;
    }

    public void setOnActionButtonCopyClickListener(OnActionButtonCopyClickListener listener) {
        this.mActionButtonCopyClickListener = listener;
    }

    /**
     * The pause button is the one action-bar button whose visibility follows its listener; only
     * initScheduleFragment sets one, so it shows on the schedule screen alone.
     */
    public void setOnActionButtonPauseClickListener(OnActionButtonPauseClickListener listener) {
        this.mActionButtonPauseClickListener = listener;
        if (listener == null) {
            buttonPause.setVisibility(View.GONE);
        } else {
            buttonPause.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the database and preferences, applies theme and locale, wires every bar button to
     * this activity, builds the sliding menu and finally opens one entry: the saved one after
     * recreation, else the requested or last-opened one with the menu hidden, else the reply
     * screen with the menu shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;
        mActivity = this;

        // This database stays open for the activity's whole life and is closed in onDestroy; the
        // resume task opens its own.
        mDB = new MyDatabase(this);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Theme
        Util.onActivityCreateSetTheme(this);
        // Locale
        Util.setLocale(this);
        // setContentView comes after the theme and locale calls above, so the layout is inflated
        // with them in effect.
        setContentView(R.layout.activity_item_list);

        parent = (LinearLayout) findViewById(R.id.llAdview);
        // The banner lives in llAdview; adsCnt starts at 0 and onItemSelected counts up from here.
        mAds = new Ads(this, h, parent, true);
        mAdsInterstitial = new AdsInterstitial(this);
        adsCnt = 0;

        // Launch extras win: their FRAGMENT_NAME value is the requested id and the whole bundle is
        // kept for InstantMessageFragment. Without extras the last-opened preference is used
        // unless empty. Extras lacking FRAGMENT_NAME leave requestFragment null without consulting
        // the preference. Example: extras with fragment_name "inst" open the instant screen with
        // those extras as its arguments.
        String requestFragment = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            requestFragment = extras.getString(FRAGMENT_NAME);
            requestBundle = extras;
        } else {
            if (!sp.getString(PREF_LAST_OPEN_FRAGMENT, "").equals("")) {
                requestFragment = sp.getString(PREF_LAST_OPEN_FRAGMENT, "");
            }
        }

        // mTwoPane depends only on whether the inflated layout contains item_detail_container;
        // when false, onItemSelected starts ItemDetailActivity instead of replacing fragments.
        if (findViewById(R.id.item_detail_container) != null) {
            // If the detail container view is present, the activity is in
            // two-pane mode.
            mTwoPane = true;
        }

        if (findViewById(R.id.llMain) != null) {
            mPermanentTwoPanel = true;
            Util.AutoLog("Permanent View");
        }

        // The list fragment comes from the layout and is handed to the sliding menu below;
        // createMenuList needs mDB, created above, for its log counts.
        ItemListFragment itemlistFrag = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);
        createMenuList();

        tvAppTitle = (TextView) findViewById(R.id.txtAppTitle);

        MyViewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
        animationFlipIn = AnimationUtils.loadAnimation(this, R.anim.flipin);
        animationFlipOut = AnimationUtils.loadAnimation(this, R.anim.flipout);
        MyViewFlipper.setInAnimation(animationFlipIn);
        MyViewFlipper.setOutAnimation(animationFlipOut);

        // Every bar button is looked up before any onItemSelected call, because the init methods
        // change these buttons' visibility through the listener setters.
        btOverFlow = (ImageButton) findViewById(R.id.btOverFlow);
        btOverFlow.setOnClickListener(this);

        btTitleButtonAdd = (ImageButton) findViewById(R.id.button2);
        btTitleButtonAdd.setOnClickListener(this);

        btTitleButtonDelete = (ImageButton) findViewById(R.id.button3);
        btTitleButtonDelete.setOnClickListener(this);

        btTitleButtonSort = (ImageButton) findViewById(R.id.button1);
        btTitleButtonSort.setOnClickListener(this);

        btActionButton1 = (Button) findViewById(R.id.btAction1);
        btActionButton1.setOnClickListener(this);

        btActionButton2 = (Button) findViewById(R.id.btAction2);
        btActionButton2.setOnClickListener(this);

        btActionButton3 = (ImageButton) findViewById(R.id.btAction3);
        btActionButton3.setOnClickListener(this);

        buttonSend = (Button) findViewById(R.id.button_send);
        buttonSend.setOnClickListener(this);

        buttonEdit = (ImageButton) findViewById(R.id.button_edit);
        buttonEdit.setOnClickListener(this);

        buttonCopy = (ImageButton) findViewById(R.id.button_copy);
        buttonCopy.setOnClickListener(this);

        buttonPause = (ImageButton) findViewById(R.id.button_pause);
        buttonPause.setOnClickListener(this);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgLogo.setOnClickListener(this);

        /* SlidingMenu */
        if (!mPermanentTwoPanel) {
            // Without a permanent panel the menu slides over LinearLayoutMain; with one it is
            // given null as its host.
            RelativeLayout llMain = (RelativeLayout) findViewById(R.id.LinearLayoutMain);
            slidingMenu = new SlidingMenu(getBaseContext(), llMain);
        } else {
            slidingMenu = new SlidingMenu(getBaseContext(), null);
        }
        slidingMenu.setMenuListFragment(itemlistFrag);

        // checkForFirstTimeUpdate runs before the first entry opens; request code 99 in
        // onActivityResult is routed back to this same AutoSmsInit object.
        autosmsInit = new AutoSmsInit(ct, mActivity);
        autosmsInit.checkForFirstTimeUpdate();

        // Priority is saved state, then the requested id, then the reply screen. With saved state
        // the menu flag is only recorded here, and onResume reopens the menu if it was open.
        if (savedInstanceState != null) {
            onItemSelected(savedInstanceState.getString("SelectedItem"));
            bSlidingMenuState = savedInstanceState.getBoolean("SlidingMenu");
        } else if (requestFragment != null) {
            onItemSelected(requestFragment);
            slidingMenu.hideMenu();
        } else {
            onItemSelected(FRAGMENT_REPLY);
            slidingMenu.showMenu();
        }

        Util.AutoLog("Main-OnCreate");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        boolean bSlidingMenuOpened;
        // MENU_CLOSING is saved as closed and MENU_OPENING as open. Any other value falls back to whether the
        // menu is currently visible.
        switch (slidingMenu.getMenuState()) {
            case SlidingMenu.MENU_CLOSING:
                bSlidingMenuOpened = false;
                Util.AutoLog("SlidingMenuSave = false");
                break;
            case SlidingMenu.MENU_OPENING:
                bSlidingMenuOpened = true;
                Util.AutoLog("SlidingMenuSave = true");
                break;
            default:
                if (slidingMenu.isVisible()) {
                    bSlidingMenuOpened = true;
                } else {
                    bSlidingMenuOpened = false;
                }
        }
        // These two keys are read back both in onCreate and in onRestoreInstanceState.
        outState.putBoolean("SlidingMenu", bSlidingMenuOpened);
        outState.putString("SelectedItem", strSelectedItem);
        super.onSaveInstanceState(outState);
        Util.AutoLog("Main-onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        if (inState != null) {

            // Runs after onCreate, which has already read the same keys, so the saved entry is
            // selected again here and the menu flag reloaded.
            onItemSelected(inState.getString("SelectedItem"));
            bSlidingMenuState = inState.getBoolean("SlidingMenu");
            Util.AutoLog("SlidingMenu " + bSlidingMenuState);
        }
        Util.AutoLog("Main-onRestoreInstanceState");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 99 goes to AutoSmsInit; every other code is passed to the fragment last built by an
        // init method, so fragment must already be set when such a result arrives.
        if (requestCode == 99) {
            autosmsInit.onActivityResult(requestCode, resultCode, data);
        } else {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        Util.AutoLog("ItemlistAct-onActivityResult-" + requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.AutoLog("Main-onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The QuickSelectActivity flag makes this activity close itself on resume; clearing the
        // flag first keeps the next instance from closing too.
        if (QuickSelectActivity.quickSelectActivityIsRunning) {
            QuickSelectActivity.quickSelectActivityIsRunning = false;
            finish();
        } else {
            // bSlidingMenuState came from menu visibility in onPause or from saved state, so the
            // menu reopens as it was left.
            if (bSlidingMenuState) {
                slidingMenu.restoreMenuState();
            }
            // A new task instance is started on every resume; any exception from starting it is
            // ignored so the rest of onResume still runs.
            try {
                new MoveWhiteBlackListTask().execute();
            } catch (Exception e) {

            }
            if (mAds != null) {
                mAds.OnResume();
            }

            Util.AutoLog("Main-onResume" + bSlidingMenuState);
        }
    }

    /**
     * Background migration started from onResume. It copies contacts from the old white and black
     * list tables into new groups and points the matching preference rows at those groups. It then
     * empties the old tables. Until the flag is set, it also rewrites group-detail numbers and
     * contact ids.
     */
    private class MoveWhiteBlackListTask extends AsyncTask<Void, Void, Void> {
        // The task's own database, closed when it is done; the activity's is closed at onDestroy.
        MyDatabase mDB = new MyDatabase(ct);
        /**
         * Contacts-provider cursor opened and closed inside getContactNumbers for each contact.
         */
        Cursor pCur;
        /**
         * Parallel lists filled by getContactNumbers: types.get(i) is the phone type of
         * numbers.get(i); both are reused and cleared for each contact.
         */
        ArrayList<String> numbers = null;
        ArrayList<Integer> types = null;

        @Override
        protected Void doInBackground(Void... params) {
            Util.AutoLog("MoveWhiteBlackListTask ***START");
            moveWhiteBlackListToGroup();
            Util.AutoLog("MoveWhiteBlackListTask ***END");

			/*
             * Update GroupDetail numbers and agg_contact_id
			 */
            if (!sp.getBoolean(PREF_GROUP_DETAIL_UPDATE_FLAG, false)) {
                Util.AutoLog("updateGroupDetailNumbers ***START");
                updateGroupDetailNumbers();
                // The flag is written only after updateGroupDetailNumbers returns, so if it
                // throws, the pass runs again on a later resume.
                sp.edit().putBoolean(PREF_GROUP_DETAIL_UPDATE_FLAG, true).commit();
                Util.AutoLog("updateGroupDetailNumbers ***END");
            }
            mDB.close();
            return null;
        }

        /**
         * Points the shared static MyDatabase.MYLIST_TABLE_NAME at listname and returns true when
         * getSelectedCount is above zero; with no database it returns false. The static stays set
         * to listname afterwards.
         */
        private boolean isWhiteBlackListExist(String listname) {
            if (mDB != null) {
                MyDatabase.MYLIST_TABLE_NAME = listname;
                if (mDB.getSelectedCount() > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each list the check, move, preference update and delete run in that order, so every
         * MyDatabase call for one list runs with MYLIST_TABLE_NAME set to that list's name.
         */
        private synchronized void moveWhiteBlackListToGroup() {
            if (mDB != null) {

                // for White List
                if (isWhiteBlackListExist("mylist")) {
                    long groupId = moveToGroup("mylist");
                    // groupId is -1 when no group was made; the preference row is then left
                    // unchanged, but the list is emptied all the same. For the white list,
                    // updatePref is given "data12" and "White List", and the row gets the new
                    // group id in data12 and "None" in data28.
                    if (groupId != -1) {
                        ContentValues values = new ContentValues();
                        values.put("data12", groupId);
                        values.put("data28", "None");
                        mDB.updatePref("data12", "White List", values);
                    }
                    mDB.deleteAllMyList();
                }

                // for Black List
                if (isWhiteBlackListExist("blacklist")) {
                    // The black list mirrors this with the fields swapped: data12 becomes "All"
                    // and data28 receives the new group id.
                    long groupId = moveToGroup("blacklist");
                    if (groupId != -1) {
                        ContentValues values = new ContentValues();
                        values.put("data12", "All");
                        values.put("data28", groupId);
                        mDB.updatePref("data12", "Black List", values);
                    }
                    mDB.deleteAllMyList();
                }
            }
        }

        /**
         * Sets the static table name and reads that list's selected contacts. If there are any, it
         * creates one group titled from a string resource and adds a detail row for every distinct
         * number of each contact. Example: two contacts with two and one numbers give one group
         * with three detail rows. Returns the new group id, or -1 when the list query has no rows.
         */
        private long moveToGroup(String listTableName) {
            long groupId = -1;
            MyDatabase.MYLIST_TABLE_NAME = listTableName;
            if (mDB != null) {
                Cursor c = mDB.querySelectedContactsFromMyList();
                // Reading starts at the first row; an empty list skips group creation, so groupId
                // stays -1.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // create Group
                    if (listTableName.equals("mylist")) {
                        groupId = mDB.insertGroup("??_" + getString(R.string.PTIT_WHITE_LIST));
                    } else {
                        groupId = mDB.insertGroup("??_" + getString(R.string.PTIT_BLACK_LIST));
                    }

                    // make group detail
                    int nameIdx = c.getColumnIndex("name");
                    int contactIDIdx = c.getColumnIndex("_id");
                    long contactId;
                    do {
                        contactId = c.getLong(contactIDIdx);
                        this.getContactNumbers(contactId);
                        // getContactNumbers has just refilled numbers and types for this contact;
                        // a contact with no phone rows leaves them empty and adds nothing.
                        for (int i = 0; i < numbers.size(); i++) {
                            mDB.insertGroupDetail(groupId, c.getString(nameIdx), numbers.get(i), types.get(i), 0L,
                                    contactId);
                        }

                    } while (c.moveToNext());
                }
                c.close();
            }
            return groupId;
        }

        /**
         * Loads one contact's phone numbers from the platform contacts provider into numbers and
         * types, creating the lists on first use and clearing them on later calls.
         */
        private void getContactNumbers(long contact_id) {

            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            if (numbers == null) {
                numbers = new ArrayList<String>();
                types = new ArrayList<Integer>();
            } else {
                numbers.clear();
                types.clear();
            }

            // Phone rows are selected by CONTACT_ID with a bound argument; each row is one number
            // of that contact.
            pCur = ct.getContentResolver().query(uri, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contact_id)}, null);

            int numberIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int typeIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            String no;
            int type;
            while (pCur.moveToNext()) {
                // Separators are stripped before the duplicate check, so "555-1234" and "555 1234"
                // both become "5551234" and are kept once, with the type of the first row seen.
                no = PhoneNumberUtils.stripSeparators(pCur.getString(numberIdx));
                type = pCur.getInt(typeIdx);
                if (!numbers.contains(no)) {
                    numbers.add(no);
                    types.add(type);
                }
            }

            pCur.close();
        }

        /**
         * Walks every group-detail row, stores its number with separators stripped and sets
         * agg_contact_id to the first element that AutoReplyService.getContactId_Name returns for
         * that number. A null cursor is skipped, and an empty table makes moveToFirst false so
         * nothing is written.
         */
        private synchronized void updateGroupDetailNumbers() {
            if (mDB != null) {
                Cursor gpDetailCursor = mDB.queryGroupDetail(null, null, null);

                if (gpDetailCursor != null) {
                    if (gpDetailCursor.moveToFirst()) {
                        int gpdetailIdColindex = gpDetailCursor.getColumnIndex("_id");
                        int gpnumberColindex = gpDetailCursor.getColumnIndex("number");
                        String groupDetailId;
                        String number;
                        do {
                            groupDetailId = gpDetailCursor.getString(gpdetailIdColindex);
                            number = PhoneNumberUtils.stripSeparators(gpDetailCursor.getString(gpnumberColindex));
                            String[] contactId = AutoReplyService.getContactId_Name(ct, number);

                            ContentValues values = new ContentValues();
                            values.put("number", number);
                            values.put("agg_contact_id", contactId[0]);
                            mDB.updateGroupDetail(groupDetailId, values);
                        } while (gpDetailCursor.moveToNext());
                    }
                    gpDetailCursor.close();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Taken before the activity is hidden so onResume can reopen the menu as it was.
        bSlidingMenuState = slidingMenu.isVisible();
        if (MyViewFlipper != null) {
            MyViewFlipper.clearAnimation();
        }

        if (mAds != null) {
            mAds.OnPause();
        }
        Util.AutoLog("Main-onPause");
    }

    @Override
    public void onDestroy() {
        // Each helper is released only if it was created; super.onDestroy runs last.
        if (mDB != null) {
            mDB.close();
        }

        if (licence != null) {
            licence.onDestroy();
        }

        if (MyViewFlipper != null) {
            MyViewFlipper.stopFlipping();
        }

        if (slidingMenu != null) {
            slidingMenu.onDestroy();
        }

        if (mAds != null) {
            mAds.OnDestroy();
        }

        if (mAdsInterstitial != null) {
            mAdsInterstitial.onDestory();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The fragment's back listener is asked first, and a true result ends handling. Otherwise
        // a hidden menu is shown, and only a back press with the menu already visible reaches the
        // default handling. Leaving a screen therefore takes one press to show the menu and one
        // more.
        if (mBackKeyPressedListener == null || !mBackKeyPressedListener.onBackKeyPressed()) {
            if (!slidingMenu.isVisible()) {
                slidingMenu.showMenu();
            } else {
                super.onBackPressed();
            }

            Util.AutoLog("Main-onBackPressed");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Util.AutoLog("onTouch");
        // Reports every touch that reaches the activity as consumed, after logging it.
        return true;
    }

    /**
     * Clears the listeners the init methods register, which also hides the overflow, add, delete,
     * sort and pause buttons, and flips back to the main title bar; every init method calls it
     * first so no callback or button from the previous screen survives.
     */
    private void initUI() {
        setOnOverFlowButtonClickListener(null);
        setOnActBarButtonAddClickListener(null);
        setOnTitleButtonDeleteClickListener(null);
        setOnTitleButtonSortClickListener(null, 0);
        setOnActionButtonSelectClickListener(null);
        setOnActionButtonDeleteClickListener(null);
        setOnBackKeyPressedListener(null);
        setOnActionButtonSendClickListener(null);
        setOnActionButtonEditClickListener(null);
        setOnActionButtonCopyClickListener(null);
        setOnActionButtonPauseClickListener(null);
        showMainTitleBar();
    }

    /**
     * The init methods below share one pattern: reset with initUI, build a new fragment into the
     * fragment field, register it for the buttons it supports and set the title; onItemSelected
     * commits it afterwards.
     */
    private void initReplyFragment() {
        initUI();
        fragment = new ProfilePrefFragment();
        setOnOverFlowButtonClickListener(((ProfilePrefFragment) fragment));
        setOnActBarButtonAddClickListener(((ProfilePrefFragment) fragment));
        setOnTitleButtonDeleteClickListener(((ProfilePrefFragment) fragment));
        setOnActionButtonSelectClickListener(((ProfilePrefFragment) fragment));
        setOnActionButtonDeleteClickListener(((ProfilePrefFragment) fragment));
        setOnBackKeyPressedListener(((ProfilePrefFragment) fragment));
        tvAppTitle.setText(R.string.BT_AUTO_REPLY);

    }

    /**
     * Reply and forward logs share HistoryFragment and differ only in the "type" argument (0 here,
     * 1 for forward) and the title; the sort slot is registered with a save icon.
     */
    private void initReplyHistoryFragment() {
        initUI();
        fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt("type", 0);
        fragment.setArguments(args);
        setOnActBarButtonAddClickListener(null);
        setOnTitleButtonDeleteClickListener(((HistoryFragment) fragment));
        setOnTitleButtonSortClickListener(((HistoryFragment) fragment), R.drawable.ic_menu_save);
        setOnActionButtonSelectClickListener(((HistoryFragment) fragment));
        setOnActionButtonDeleteClickListener(((HistoryFragment) fragment));
        setOnBackKeyPressedListener(((HistoryFragment) fragment));
        tvAppTitle.setText(getString(R.string.BT_AUTO_REPLY) + " - Log");
    }

    private void initForwardFragment() {
        initUI();
        fragment = new ForwarderPrefFragment();
        tvAppTitle.setText(R.string.BT_FORWARD);
    }

    private void initForwardHistoryFragment() {
        initUI();
        fragment = new HistoryFragment();
        Bundle args = new Bundle();
		args.putInt("type", 1);
        fragment.setArguments(args);
        setOnActBarButtonAddClickListener(null);
		setOnTitleButtonDeleteClickListener(((HistoryFragment) fragment));
		setOnTitleButtonSortClickListener(((HistoryFragment) fragment), R.drawable.ic_menu_save);
		setOnActionButtonSelectClickListener(((HistoryFragment) fragment));
		setOnActionButtonDeleteClickListener(((HistoryFragment) fragment));
		setOnBackKeyPressedListener(((HistoryFragment) fragment));
        tvAppTitle.setText(getString(R.string.BT_FORWARD) + " - Log");
    }

    /**
     * The schedule screen and its log share ScheduleFragment, told apart by the "type" argument
     * "schedule" or "history"; only the schedule screen registers overflow, add and pause.
     */
    private void initScheduleFragment() {
        initUI();
        fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString("type", "schedule");
        fragment.setArguments(args);
        setOnOverFlowButtonClickListener(((ScheduleFragment) fragment));
        setOnActBarButtonAddClickListener(((ScheduleFragment) fragment));
        setOnTitleButtonDeleteClickListener(((ScheduleFragment) fragment));
        setOnActionButtonSelectClickListener(((ScheduleFragment) fragment));
        setOnActionButtonDeleteClickListener(((ScheduleFragment) fragment));
        setOnBackKeyPressedListener(((ScheduleFragment) fragment));
        setOnActionButtonSendClickListener(((ScheduleFragment) fragment));
        setOnActionButtonEditClickListener(((ScheduleFragment) fragment));
        setOnActionButtonCopyClickListener(((ScheduleFragment) fragment));
        setOnActionButtonPauseClickListener(((ScheduleFragment) fragment));
        tvAppTitle.setText(R.string.BT_SCHEDULE_SMS);
    }

    private void initScheduleHistoryFragment() {
        initUI();
        fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString("type", "history");
        fragment.setArguments(args);
        setOnActBarButtonAddClickListener(null);
        setOnTitleButtonDeleteClickListener(((ScheduleFragment) fragment));
        setOnActionButtonSelectClickListener(((ScheduleFragment) fragment));
        setOnActionButtonDeleteClickListener(((ScheduleFragment) fragment));
        setOnBackKeyPressedListener(((ScheduleFragment) fragment));
        setOnActionButtonSendClickListener(((ScheduleFragment) fragment));
        setOnActionButtonEditClickListener(((ScheduleFragment) fragment));
        setOnActionButtonCopyClickListener(((ScheduleFragment) fragment));
        tvAppTitle.setText(getString(R.string.BT_SCHEDULE_SMS) + " - Log");
    }

    private void initInstantFragment() {
        initUI();
        fragment = new InstantMessageFragment();
        // Launch extras, if still held, become this fragment's arguments; since onItemSelected
        // clears requestBundle after any selection that builds a screen, later instant screens
        // open without them.
        if (requestBundle != null) {
            fragment.setArguments(requestBundle);
            Util.AutoLog("ItemList - requestBundle");
        }
        setOnOverFlowButtonClickListener(((InstantMessageFragment) fragment));
        setOnActBarButtonAddClickListener(((InstantMessageFragment) fragment));
        setOnTitleButtonDeleteClickListener(((InstantMessageFragment) fragment));
        setOnActionButtonSelectClickListener(((InstantMessageFragment) fragment));
        setOnActionButtonDeleteClickListener(((InstantMessageFragment) fragment));
        setOnBackKeyPressedListener(((InstantMessageFragment) fragment));
        tvAppTitle.setText(R.string.BT_INSTANT_SMS);
    }

    private void initReaderFragment() {
        initUI();
        // The reader registers only the overflow button.
        fragment = new SmsReaderFragment();
        setOnOverFlowButtonClickListener(((SmsReaderFragment) fragment));
        setOnTitleButtonDeleteClickListener(null);
        tvAppTitle.setText(R.string.BT_SMS_READER);
    }

    private void initMessageTemplateFragment() {
        initUI();
        fragment = new MessageTemplateFragment();
        Bundle args = new Bundle();
        args.putInt("Pick", 2);
        fragment.setArguments(args);
        setOnActBarButtonAddClickListener(((MessageTemplateFragment) fragment));
        setOnTitleButtonDeleteClickListener(((MessageTemplateFragment) fragment));
        setOnActionButtonSelectClickListener(((MessageTemplateFragment) fragment));
        setOnActionButtonDeleteClickListener(((MessageTemplateFragment) fragment));
        setOnBackKeyPressedListener(((MessageTemplateFragment) fragment));
        tvAppTitle.setText(R.string.TEXT_Message);
    }

    private void initGroupTemplateFragment() {
        initUI();
        // Group templates also use the sort slot, shown with an import icon, which message
        // templates leave hidden.
        fragment = new GroupTemplateFragment();
        setOnActBarButtonAddClickListener(((GroupTemplateFragment) fragment));
        setOnTitleButtonDeleteClickListener(((GroupTemplateFragment) fragment));
        setOnTitleButtonSortClickListener(((GroupTemplateFragment) fragment), R.drawable.ic_menu_import);
        setOnActionButtonSelectClickListener(((GroupTemplateFragment) fragment));
        setOnActionButtonDeleteClickListener(((GroupTemplateFragment) fragment));
        setOnBackKeyPressedListener(((GroupTemplateFragment) fragment));
        tvAppTitle.setText(R.string.TEXT_Group);
    }

    private void initBackFragment() {
        initUI();

        // Backup and diagnosis register no listeners, so after initUI their title bar shows none
        // of the optional buttons.
        fragment = new BackupFragment();
        tvAppTitle.setText(R.string.TEXT_Backup_and_Restore);
    }

    private void initDiagnosisFragment() {
        initUI();

        fragment = new DiagnosisFragment();
        tvAppTitle.setText(R.string.TEXT_DIAGNOSIS);
    }

    /**
     * In two-pane mode, matches id against the entry constants. Birthday, backup, share, language,
     * theme and about open a dialog, chooser or popup and return at once. They leave the shown
     * fragment, the saved id, requestBundle and the ad counter unchanged. The other entries build
     * a fragment, then the tail commits it into item_detail_container, saves the id and hides the
     * menu. In single-pane mode the id goes to ItemDetailActivity as "item_id".
     */
    @SuppressLint("NewApi")
    @Override
    public void onItemSelected(String id) {

        if (mTwoPane) {

            // reply
            if (id.equals(FRAGMENT_REPLY)) {
                initReplyFragment();
            }
			// reply log
			else if (id.equals(FRAGMENT_REPLY_HISTORY)) {
				initReplyHistoryFragment();
			}
            // forward
            else if (id.equals(FRAGMENT_FORWARD)) {
                initForwardFragment();
            }
			// fwd log
			else if (id.equals(FRAGMENT_FORWARD_HISTORY)) {
				initForwardHistoryFragment();
			}
            // schedule
            else if (id.equals(FRAGMENT_SCHEDULE)) {
                initScheduleFragment();
            }
            // birthday
            else if (id.equals(FRAGMENT_BIRTHDAY)) {
                showFeatureFullVersionDialog();
                return;
            }
			// schedule log
			else if (id.equals(FRAGMENT_SCHEDULE_HISTORY)) {
				initScheduleHistoryFragment();
			}
            // instant
            else if (id.equals(FRAGMENT_INSTANT)) {
                initInstantFragment();
            }
            // reader
            else if (id.equals(FRAGMENT_READER)) {
                initReaderFragment();
            }
            // message tpl
            else if (id.equals(FRAGMENT_MESSAGE)) {
                initMessageTemplateFragment();
            }
            // group tpl
            else if (id.equals(FRAGMENT_GROUP)) {
                initGroupTemplateFragment();
            }
            // backup
            else if (id.equals(FRAGMENT_BACKUP)) {
                showFeatureFullVersionDialog();
                return;
            }
            // share
            else if (id.equals(FRAGMENT_SHARE)) {
				Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
				intentShare.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.TEXT_SHARE_APP_MESSAGE));
				intentShare.setType("text/plain");
				startActivity(Intent.createChooser(intentShare, getString(R.string.TEXT_SHARE_THIS_APP_WITH_FIRENDS)));
				return;
            }
            // language
            else if (id.equals(FRAGMENT_LANGUAGE)) {
                showPopupMenuLanguage();
				return;
            } else if (id.equals(FRAGMENT_THEME)) {
                showPopupMenuTheme();
				return;
            }
            // diag
            else if (id.equals(FRAGMENT_DIAG)) {
                initDiagnosisFragment();
            }
            // about
            else if (id.equals(FRAGMENT_ABOUT)) {
                showAboutDialog();
				return;
			}
            // An id matching no branch, such as the "home", "tpl" or "blank" rows, reaches this
            // block with fragment still holding the previous screen, and that id is saved as last
            // opened.
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
                // Saved only here, so a cold launch can reopen screen entries but never the dialog
                // ones.
                sp.edit().putString(PREF_LAST_OPEN_FRAGMENT, id).commit();
            }
            strSelectedItem = id;
            if (slidingMenu != null) {
                slidingMenu.hideMenu();
            }

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, ItemDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
        // Example: the selection made in onCreate brings adsCnt to 1 and keeps the Ads built
        // there; the next brings it to 2, and from then on each selection destroys the Ads and
        // builds a new one in the same parent.
        requestBundle = null;
        if (mAds != null) {
            adsCnt++;
            if (adsCnt > 1) {
                mAds.OnDestroy();
                mAds = new Ads(this, h, parent, true);
            }
        }
    }

    /**
     * Maps a parent entry to its log screen; ids other than reply, forward and schedule are
     * ignored.
     */
    @Override
    public void onSubItemSelected(String id) {
        // reply log
        if (id.equals(FRAGMENT_REPLY)) {
            ItemListActivity.this.onItemSelected(FRAGMENT_REPLY_HISTORY);
        }
        // fwd log
        else if (id.equals(FRAGMENT_FORWARD)) {
            ItemListActivity.this.onItemSelected(FRAGMENT_FORWARD_HISTORY);
        }
        // sch log
        else if (id.equals(FRAGMENT_SCHEDULE)) {
            ItemListActivity.this.onItemSelected(FRAGMENT_SCHEDULE_HISTORY);
        }
    }

    @Override
    public void onClick(View v) {
        Util.AutoLog("MainOnClick" + v.toString());
        // Routes by view identity to the registered listener and does nothing when that slot is
        // empty; the logo toggles the sliding menu and the third action button acts as the back
        // key.
        if (v == btOverFlow) {
            if (mOverFlowButtonClickListener != null) {
                mOverFlowButtonClickListener.onOverFlowButtonClick(v);
            }
        } else if (v == imgLogo) {
            if (slidingMenu.isVisible()) {
                slidingMenu.hideMenu();
            } else {
                slidingMenu.showMenu();
            }
        } else if (v == btTitleButtonAdd) {
            if (mTitleButtonAddClickListener != null) {
                mTitleButtonAddClickListener.onTitleButtonAddClick(v);
            }
        } else if (v == btTitleButtonDelete) {
            if (mActBarButtonDeleteClickListener != null) {
                mActBarButtonDeleteClickListener.onTitleButtonDeleteClick(v);
            }
        } else if (v == btTitleButtonSort) {
            if (mActBarButtonSortClickListener != null) {
                mActBarButtonSortClickListener.onTitleButtonSortClick(v);
            }
        } else if (v == btActionButton1) {
            if (mActionButtonSelectClickListener != null) {
                mActionButtonSelectClickListener.onActionButtonSelectClick(v);
            }
        } else if (v == btActionButton2) {
            if (mActionButtonDeleteClickListener != null) {
                mActionButtonDeleteClickListener.onActionButtonDeleteClick(v);
            }
        } else if (v == btActionButton3) {
            onBackPressed();
        } else if (v == buttonSend) {
            if (mActionButtonSendClickListener != null) {
                mActionButtonSendClickListener.onActionButtonSendClick(v);
            }
        } else if (v == buttonEdit) {
            if (mActionButtonEditClickListener != null) {
                mActionButtonEditClickListener.onActionButtonEditClick(v);
            }
        } else if (v == buttonCopy) {
            if (mActionButtonCopyClickListener != null) {
                mActionButtonCopyClickListener.onActionButtonCopyClick(v);
            }
        } else if (v == buttonPause) {
            Util.AutoLog("ButtonPause Click");
            if (mActionButtonPauseClickListener != null) {
                mActionButtonPauseClickListener.onActionButtonPauseClick(v);
            }
        }
    }

    /**
     * Rebuilds the shared DummyContent list from scratch in display order. Reply, forward and
     * schedule rows carry their log counts as the third value and the rest an empty string. The
     * "home", "tpl" and "blank" ids match no branch of onItemSelected.
     */
    public void createMenuList() {
        DummyContent.clearItem();
        DummyContent.addItem(new DummyContent.DummyItem("home", getString(R.string.app_name), "", R.drawable.icon_error));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_REPLY, getString(R.string.BT_AUTO_REPLY),
                getSentHistoryCount(), R.drawable.ic_rply));

        // The static HISTORY_TABLE_NAME is shared state; each count method sets its own table
        // before querying, so the order of these calls does not change the counts, and
        // "fwd_history" is left set afterwards.
        MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_FORWARD, getString(R.string.BT_FORWARD),
                getForwardHistoryCount(), R.drawable.ic_fwd));

        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_SCHEDULE, getString(R.string.BT_SCHEDULE_SMS),
                getScheduleHistoryCount(), R.drawable.ic_schd));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_BIRTHDAY, getString(R.string.TEXT_Birthday), "",
                R.drawable.full_version));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_INSTANT, getString(R.string.BT_INSTANT_SMS), "",
                R.drawable.ic_inst));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_READER, getString(R.string.BT_SMS_READER), "", R.drawable.ic_rdr));

        DummyContent.addItem(new DummyContent.DummyItem("tpl", getString(R.string.TEXT_Template), "", R.drawable.icon_error));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_MESSAGE, getString(R.string.TEXT_Message), "", R.drawable.ic_msg));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_GROUP, getString(R.string.TEXT_Group), "", R.drawable.ic_menu_allfriends));

        DummyContent.addItem(new DummyContent.DummyItem("blank", " ", "", R.drawable.icon_error));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_BACKUP, getString(R.string.TEXT_Backup_and_Restore), "",
                R.drawable.full_version));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_LANGUAGE, getString(R.string.TEXT_Language), "",
                R.drawable.ic_menu_more));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_THEME, getString(R.string.TEXT_Theme), "", R.drawable.ic_menu_more));

        DummyContent.addItem(new DummyContent.DummyItem("blank", " ", "", R.drawable.icon_error));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_SHARE, getString(R.string.MTIT_SHARE_APP), "",
                R.drawable.ic_menu_share));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_DIAG, getString(R.string.TEXT_DIAGNOSIS), "",
                R.drawable.ic_menu_help));
        DummyContent.addItem(new DummyContent.DummyItem(FRAGMENT_ABOUT, getString(R.string.BT_ABOUT), "",
                R.drawable.ic_menu_info_details));
    }

    /**
     * Points the static history table at "history" and returns the row count as text, or "" when
     * empty, so zero yields an empty string rather than "0"; for example 12 rows give "12".
     */
    public String getSentHistoryCount() {
        String retVal = "";
        MyDatabase.HISTORY_TABLE_NAME = "history";
        Cursor c = mDB.queryAllHistory();
        if (c.getCount() > 0) {
            c.moveToFirst();
            retVal = Integer.toString(c.getCount());
        }
        c.close();

        return retVal;
    }

    /**
     * Same as above for "fwd_history"; the static table name stays set to it afterwards.
     */
    public String getForwardHistoryCount() {
        String retVal = "";
        MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
        Cursor c = mDB.queryAllHistory();
        if (c.getCount() > 0) {
            c.moveToFirst();
            retVal = Integer.toString(c.getCount());
        }
        c.close();

        return retVal;
    }

    /**
     * Counts scheduler rows whose status is "Failed" or "Sent", so two failed and three sent give
     * "5"; rows with any other status are not counted, and none gives "".
     */
    public String getScheduleHistoryCount() {
        String retVal = "";
        String selection = "status = ? OR status = ?";
        String[] selectionArgs = {"Failed", "Sent"};
        Cursor c = mDB.queryScheduler(selection, selectionArgs, null, "time DESC");
        if (c.getCount() > 0) {
            c.moveToFirst();
            retVal = Integer.toString(c.getCount());
        }
        c.close();

        return retVal;
    }

    /**
     * The flipper's children are the bars: index 2 here, 1 for the delete bar and 0 for the main
     * title; each of these methods changes the child only when a different one is shown.
     */
    public void showMoreActionBar() {
        Util.AutoLog("showDeleteActionBar" + MyViewFlipper.getDisplayedChild());
        if (MyViewFlipper.getDisplayedChild() != 2) {
            MyViewFlipper.setDisplayedChild(2);
            Util.AutoLog("showDeleteActionBar");
        }
    }

    public void showDeleteActionBar() {
        Util.AutoLog("showDeleteActionBar" + MyViewFlipper.getDisplayedChild());
        if (MyViewFlipper.getDisplayedChild() != 1) {
            MyViewFlipper.setDisplayedChild(1);
            Util.AutoLog("showDeleteActionBar");
        }
    }

    public void showMainTitleBar() {
        Util.AutoLog("hideDeleteActionBar" + MyViewFlipper.getDisplayedChild());
        if (MyViewFlipper.getDisplayedChild() != 0) {
            MyViewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Shows a bundled revision page from the app assets in a WebView inside a dialog, titled with
     * the installed versionName; if the package lookup throws, the title is the version label
     * alone.
     */
    public void showAboutDialog() {
        View view = View.inflate(ct, R.layout.help_layout_webview, null);
        WebView wvHelp = (WebView) view.findViewById(R.id.wvHelp);

        wvHelp.loadUrl("file:///android_asset/revision-en.html");

        AlertDialog.Builder builder = new AlertDialog.Builder(ct);
        builder.setView(view);
        builder.setPositiveButton(R.string.TEXT_OK, null);

        try {
            PackageInfo pki = ct.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            builder.setTitle(getString(R.string.TEXT_VERSION) + " " + pki.versionName);
        } catch (Exception e) {
            builder.setTitle(getString(R.string.TEXT_VERSION));
        }
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.create().show();
    }

    /**
     * Shown for the birthday and backup entries instead of a screen; the positive button opens a
     * store listing through ACTION_VIEW, and cancel just closes the dialog.
     */
    public void showFeatureFullVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ct);

        builder.setPositiveButton("PlayStore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.valdafen.autosms"));
                startActivity(intent);

            }
        });

        builder.setNegativeButton(R.string.TEXT_CANCEL, null);
        builder.setTitle("Buy Full Version");
        builder.setMessage(R.string.TEXT_Feature_Not_Available);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.create().show();
    }

    /**
     * Finishes this instance and starts a new one, whose onCreate calls the theme and locale setup
     * again; used after a language change.
     */
    public void restartActivity() {
        finish();
        Intent intent = new Intent(this, ItemListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Menu ids for the language popup; they need only be distinct from each other and from the
     * theme ids below, because one onItemSelected(MenuItem) switch serves both popups.
     */
    private final int ENGLISH = 20;
    private final int JAPANESE = 21;
    private final int GERMAN = 22;
    private final int ITALY = 23;
    private final int FRENCH = 24;
    private final int RUSSIAN = 25;
    private final int DANISH = 26;
    private final int CHINESE = 27;
    private final int PORTUGUESE = 28;
    private final int NORWEGIAN = 29;
    private final int CZECH = 210;
    private final int SWEDISH = 211;
    private final int DUTCH = 212;
    private final int POLISH = 213;
    private final int SPANISH = 214;
    private final int TURKISH = 215;

    /**
     * Language codes written under the PKEY_LOCALE preference and set as item tags, so the popup
     * can mark the stored one.
     */
    private final String strENGLISH = "en";
    private final String strJAPANESE = "ja";
    private final String strGERMAN = "de";
    private final String strITALY = "it";
    private final String strFRENCH = "fr";
    private final String strRUSSIAN = "ru";
    private final String strDANISH = "da";
    private final String strCHINESE = "zh";
    private final String strPORTUGUESE = "pt";
    private final String strNORWEGIAN = "no";
    private final String strCZECH = "cs";
    private final String strSWEDISH = "sv";
    private final String strDUTCH = "nl";
    private final String strPOLISH = "pl";
    private final String strSPANISH = "es";
    private final String strTURKISH = "tr";

    private void showPopupMenuLanguage() {

        PopupMenu pMenu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
        pMenu.setOnItemSelectedListener(this);
        pMenu.add(ENGLISH, R.string.English).setTag(strENGLISH);
        pMenu.add(JAPANESE, R.string.Japanese).setTag(strJAPANESE);
        pMenu.add(GERMAN, R.string.German).setTag(strGERMAN);
        pMenu.add(ITALY, R.string.Italian).setTag(strITALY);
        pMenu.add(FRENCH, R.string.French).setTag(strFRENCH);
        pMenu.add(RUSSIAN, R.string.Russian).setTag(strRUSSIAN);
        pMenu.add(DANISH, R.string.Danish).setTag(strDANISH);
        pMenu.add(CHINESE, R.string.Chinese).setTag(strCHINESE);
        pMenu.add(PORTUGUESE, R.string.Portuguese).setTag(strPORTUGUESE);
        pMenu.add(NORWEGIAN, R.string.Norwegian).setTag(strNORWEGIAN);
        pMenu.add(CZECH, R.string.Czech).setTag(strCZECH);
        pMenu.add(SWEDISH, R.string.Swedish).setTag(strSWEDISH);
        pMenu.add(DUTCH, R.string.Dutch).setTag(strDUTCH);
        pMenu.add(POLISH, R.string.Polish).setTag(strPOLISH);
        pMenu.add(SPANISH, R.string.Spanish).setTag(strSPANISH);
        pMenu.add(TURKISH, R.string.Turkish).setTag(strTURKISH);

        // The stored locale, empty when none was ever chosen, is passed to setSelectedItemTag to
        // mark the matching item.
        String sLocale = sp.getString(getString(R.string.PKEY_LOCALE), "");
        pMenu.setSelectedItemTag(sLocale);
        pMenu.show(null, 1);
    }

    /**
     * Theme ids; their item tags "0", "1" and "2" are the values written to pkey_theme and
     * compared with Util.iPopMenuPanelBgIndex.
     */
    private final int GREEN = 30;
    private final int BLACK = 31;
    private final int PINK = 32;

    private void showPopupMenuTheme() {

        PopupMenu pMenu = new PopupMenu(this, Util.iPopMenuPanelBgIndex);
        pMenu.setOnItemSelectedListener(this);
        pMenu.add(GREEN, R.string.TEXT_Green).setTag("0");
        pMenu.add(BLACK, R.string.TEXT_Black).setTag("1");
        pMenu.add(PINK, R.string.TEXT_Pink).setTag("2");
        // The current index serves both as the popup's background index in the constructor and as
        // the selected tag.
        pMenu.setSelectedItemTag(Integer.toString(Util.iPopMenuPanelBgIndex));
        pMenu.show(null, 1);
    }

    /**
     * Handles both popups. A language pick commits its code under PKEY_LOCALE and restarts the
     * activity, and commit writes synchronously, so the value is stored before the new instance
     * starts. A theme pick writes its index to pkey_theme and passes the same index to
     * Util.changeToTheme. Unknown ids do nothing.
     */
    @Override
    public void onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ENGLISH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strENGLISH).commit();
                restartActivity();
                break;
            case JAPANESE:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strJAPANESE).commit();
                restartActivity();
                break;
            case GERMAN:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strGERMAN).commit();
                restartActivity();
                break;
            case ITALY:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strITALY).commit();
                restartActivity();
                break;
            case FRENCH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strFRENCH).commit();
                restartActivity();
                break;
            case RUSSIAN:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strRUSSIAN).commit();
                restartActivity();
                break;
            case DANISH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strDANISH).commit();
                restartActivity();
                break;
            case CHINESE:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strCHINESE).commit();
                restartActivity();
                break;
            case PORTUGUESE:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strPORTUGUESE).commit();
                restartActivity();
                break;
            case NORWEGIAN:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strNORWEGIAN).commit();
                restartActivity();
                break;
            case CZECH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strCZECH).commit();
                restartActivity();
                break;
            case SWEDISH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strSWEDISH).commit();
                restartActivity();
                break;
            case DUTCH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strDUTCH).commit();
                restartActivity();
                break;
            case POLISH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strPOLISH).commit();
                restartActivity();
                break;
            case SPANISH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strSPANISH).commit();
                restartActivity();
                break;
            case TURKISH:
                sp.edit().putString(getString(R.string.PKEY_LOCALE), strTURKISH).commit();
                restartActivity();
                break;
            case GREEN:
                sp.edit().putString("pkey_theme", "0").commit();
                Util.changeToTheme(this, 0);
                break;
            case BLACK:
                sp.edit().putString("pkey_theme", "1").commit();
                Util.changeToTheme(this, 1);
                break;
            case PINK:
                sp.edit().putString("pkey_theme", "2").commit();
                Util.changeToTheme(this, 2);
                break;
        }
    }
}
