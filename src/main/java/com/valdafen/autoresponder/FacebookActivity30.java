/*
 * Imports friends' birthdays from Facebook into the birthday table. onCreate opens a Facebook
 * session for reading and starts RequestFacebookTask, which waits on a background thread until the
 * session is open and pendingRequest is set, then calls sendRequests to run one Graph request for
 * the user's friends with name and birthday. The response callback turns each friend that has a
 * birthday into a row through MyDatabase.insertBirthday, holding the mDB lock that onDestroy also
 * takes. It then closes the progress dialog and the activity. Back and onDestroy cancel the task
 * so its wait loop can end.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity30 extends Activity {
    String FILENAME = "AndroidSSO_data";

    /**
     * Key under which onSaveInstanceState stores pendingRequest and onRestoreInstanceState reads
     * it back.
     */
    static final String PENDING_REQUEST_BUNDLE_KEY = "com.facebook.samples.graphapi:PendingRequest";
    /**
     * Application id given to Session.Builder when createSession has to build a new session.
     */
    static final String applicationId = "YOUR_FACEBOOK_APP_ID";

    // Used to determine whether there is a call to sendRequests pending for
    // after Session opens. Volatile: the request task reads it on its own thread.
    volatile boolean pendingRequest;

    /**
     * The session the task polls and the requests run on; openSession's failure callback replaces
     * it through createSession.
     */
    Session session;

    /**
     * Receives the imported rows; its monitor is the lock shared by the insert callback and
     * onDestroy.
     */
    private MyDatabase mDB = null;
    /**
     * Opened with the extra true argument in onCreate and closed in onDestroy.
     */
    private MyDatabase myMemoryDB = null;
    private ProgressDialog pd;
    private String BDayMessage;

    Context ct;

    Handler handler = new Handler();
    /**
     * Checks the session once a second: sends the requests when it is open, otherwise posts itself
     * to handler again after 1000 ms.
     */
    Runnable r = new Runnable() {

        @Override
        public void run() {
            if (session.getState().isOpened()) {
                sendRequests();
            } else
                FacebookActivity30.this.handler.postDelayed(r, 1000);
        }
    };

    // Must be started from a UI-thread
    private class RequestFacebookTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loops until the session is open and a request is pending, or the task is cancelled (back
         * or onDestroy). sendRequests therefore runs on this background thread, and
         * executeBatchAndWait blocks that thread until the batch answers.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Busy-wait until the session is open and a request is pending
            while ((!session.getState().isOpened() || !pendingRequest) && !isCancelled()) {
            }
            // The loop also ends on cancel; returning here keeps a cancelled task from sending
            // requests.
            if (isCancelled())
                return null;
            // now we have logon and got a valid session
            sendRequests();
            Util.AutoLog("doinbackground");

            return null;
        }

    }

    RequestFacebookTask newTask;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The current field value is the default when the bundle lacks the key.
        pendingRequest = savedInstanceState.getBoolean(
                PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        mDB = new MyDatabase(this);
        myMemoryDB = new MyDatabase(this, true);

        // Read once here so every imported row gets the same message text.
        BDayMessage = getString(R.string.TEXT_Happy_Birthday);

        session = createSession();

        try {
            // If opening throws, the task below still starts and waits for an open session.
            openSession();
        } catch (Exception e) {

        }

        // send and wait for requests to be started after session is opened
        newTask = new RequestFacebookTask(){};
        // Started after openSession has set pendingRequest, so the loop waits only for the session
        // to open.
        newTask.execute(new Void[] {});
        pd = new ProgressDialog(this);
        pd.setMessage("Importing data from Facebook");
        pd.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here, as the window goes with the activity; a later dismiss does nothing.
        if (pd != null)
            pd.dismiss();

        if (mDB != null) {
            // Under the lock the import's callback inserts under, so no insert is cut off.
            synchronized (mDB) {
                mDB.close();
            }
        }
        if (myMemoryDB != null) {
            myMemoryDB.close();
        }
        // cancel(true) makes isCancelled true, which ends the task's wait loop if it is still
        // spinning.
        if (newTask != null)
            newTask.cancel(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling here ends the wait loop when the user leaves before the session opens.
        if (newTask != null)
            newTask.cancel(true);
    }

    private void openSession() {
        // Only failures are acted on: with a null exception the callback does nothing, and the
        // task notices a successful open by polling the session state.
        Session.StatusCallback callback = new Session.StatusCallback() {

            /**
             * Callback method for session state changes. Receives the exception
             * if login failed.
             */
            @Override
            public void call(Session session, SessionState state,
                             Exception exception) {
                if (exception != null) {
                    new AlertDialog.Builder(FacebookActivity30.this)
                            .setTitle("Logon Failed.")
                            .setMessage(exception.getMessage())
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            if (pd != null)
                                                pd.dismiss();
                                            finish();

                                        }

                                    }).show();
                    // Replaces the failed session; createSession reuses the active session unless
                    // it is null or closed.
                    FacebookActivity30.this.session = createSession();
                }

            }

        };

        // Explicitly open the session. Will display the OAuth dialog if
        // necessary.

        pendingRequest = true;

        // Login may show the OAuth dialog; its result comes back through onActivityResult, which
        // hands it to the session.
        session.openForRead(new Session.OpenRequest(this).setCallback(callback));
    }

    private void sendRequests() {
        // Splitting "me" yields one id, so the batch holds a single request.
        String[] requestIds = "me".split(",");
        List<Request> requests = new ArrayList<Request>();
        Bundle para = new Bundle();
        // Asks the Graph API for the user's friends list with only each friend's name and
        // birthday.
        para.putString("fields", "friends.fields(name,birthday)");
        for (String requestId : requestIds) {
            requests.add(new Request(session, requestId, para, null,
                    new Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            GraphObject graphObject = response.getGraphObject();
                            FacebookRequestError error = response.getError();
                            String s = "";
                            // Without the friends permission the answer has no friends property.
                            if (graphObject != null && graphObject.getProperty("friends") != null) {
                                graphObject.getProperty("friends").toString();
                                JSONObject json = (JSONObject) graphObject
                                        .getProperty("friends");
                                JSONArray array = null;
                                try {
                                    // A missing data array leaves array null and nothing is
                                    // imported.
                                    array = json.getJSONArray("data");
                                } catch (JSONException e) {
                                }
                                if (array != null) {
                                    for (int i = 0; i < array.length(); i++) {
                                        String name = null;
                                        try {
                                            // A friend without a name still gets a row if a
                                            // birthday is present; name is then null.
                                            name = array.getJSONObject(i)
                                                    .getString("name");
                                        } catch (JSONException e) {
                                        }
                                        String birthday_date = null;
                                        try {
                                            birthday_date = array
                                                    .getJSONObject(i)
                                                    .getString("birthday");
                                        } catch (JSONException e) {
                                        }
                                        if (birthday_date != null) {
                                            // A five-character birthday such as "03/14" has no
                                            // year, so 1900 is added; "03/14" becomes
                                            // "03/14/1900/07/00/00", the
                                            // month/day/year/hour/minute/second layout that
                                            // BirthdayAdd.getBirtdayString writes, with the send
                                            // time 07:00:00.
                                            if (birthday_date.length() == 5)
                                                birthday_date += "/1900";
                                            birthday_date += "/07/00/00";
                                            // Locks mDB so onDestroy cannot close the database in
                                            // the middle of an insert.
                                            synchronized (mDB) {
                                                mDB.insertBirthday(0, name,
                                                        birthday_date, "",
                                                        BDayMessage, 0);
                                            }
                                        }

                                    }
                                }
                            } else if (error != null) {
                                s += String.format("Error: %s",
                                        error.getErrorMessage());
                                // This callback runs on the request task's thread.
                                final String message = s;
                                // handler was created with the activity on the UI thread, so the
                                // Toast is shown there.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), message,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });

                            }

                            // Reached after every response, whether it held friends, an error, or
                            // neither.
                            pd.dismiss();
                            finish();
                        }// end onCompleted

                    }));
        }
        // Cleared before the blocking call so a state saved meanwhile no longer records a pending
        // send.
        pendingRequest = false;
        // Blocks the calling thread until the batch has answered.
        Request.executeBatchAndWait(requests);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the login result to the session, which updates the state the task is polling.
        if (session.onActivityResult(this, requestCode, resultCode, data)) {
            if (pendingRequest && session.getState().isOpened()) {

            }
        }
    }

    private Session createSession() {
        Session newSession = Session.getActiveSession();
        // An existing session is reused unless it is missing or closed, so a failed login leads to
        // a new one.
        if (newSession == null || newSession.getState().isClosed()) {

            // the following code line creates a new session.
            newSession = new Session.Builder(this).setApplicationId(
                    applicationId).build();
            // Registered as active so the next createSession call returns it while it stays open.
            Session.setActiveSession(newSession);

        }
        return newSession;
    }

}
